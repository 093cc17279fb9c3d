package IxriRo;

import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Listens to a streamed response and collects values whose paths match configured error code,
 * error message, success code, property and retry paths, then turns them into exceptions. Paths
 * may be exact, compared ignoring case, or LIKE patterns, with '*' accepted as '%'.
 */
public class ErrorResponseParser implements StreamListener {
  protected static final String defaultStatusCode = "500";
  private static final String jsonFormat = "json";

  /**
   * Set when a retry rule matches. It wins over collected messages in a single error and comes
   * first in an error list.
   */
  private CodedException pendingError = null;
  private boolean inErrorSection = false;
  /**
   * Values are JSON-unescaped unless errormessageencoding names another format, in which case they
   * are XML-unescaped.
   */
  private boolean jsonEncodedMessages = true;

  /**
   * Common leading path of the error code and message paths, without a trailing slash. It stays
   * null when none are configured, and then any path opens the error section.
   */
  private String errorStartPrefix;
  /**
   * Path that opened the current error section; the section closes when that same path ends.
   */
  private String errorEndMarker;
  private final Vector<String> errorCodes = new Vector<>();
  private final Vector<String> successCodes = new Vector<>();
  private final Vector<String> errorMessages = new Vector<>();
  private final Hashtable<String, Vector<String>> errorProperties = new Hashtable<>();

  protected Vector<String> successPaths = new Vector<>();
  protected Vector<String> errorCodePaths = new Vector<>();
  protected Vector<String> errorMessagePaths = new Vector<>();
  private final Hashtable<String, Vector<String>> propertyPaths = new Hashtable<>();

  protected Vector<String> successPathPatterns = new Vector<>();
  protected Vector<String> errorCodePatterns = new Vector<>();
  protected Vector<String> errorMessagePatterns = new Vector<>();
  private final Hashtable<String, Vector<String>> propertyPatterns = new Hashtable<>();

  protected Vector<String> retryPaths = new Vector<>();
  protected Vector<RetryRule> retryRules = new Vector<>();

  public ErrorResponseParser(CursorListener listener) throws CodedException {
    parseConfig(listener.getRow());
  }

  public ErrorResponseParser(Row row) throws CodedException {
    parseConfig(row);
  }

  /**
   * Reads the same keys as the Row form. Only the first retrymatch and errormessageencoding values
   * are used.
   */
  public ErrorResponseParser(Hashtable<String, String[]> config) throws CodedException {
    String[] errorMessagePath = config.get("errormessagepath");
    String[] errorCodePath = config.get("errorcodepath");
    String[] errorRetryPath = config.get("errorretrypath");
    String[] errorRetryValue = config.get("errorretryvalue");
    String retryMatch = null;
    if (config.get("retrymatch") != null && config.get("retrymatch").length > 0)
      retryMatch = config.get("retrymatch")[0];
    String[] maxReqRetries = config.get("errormaxreqretries");
    String[] retryWaitTimes = config.get("errorretrywaittime");
    String[] successCodePaths = config.get("successcodepath");

    String[] jsonEncodings = config.get("errormessageencoding");
    // An absent or empty encoding keeps the JSON default.
    if (jsonEncodings != null && jsonEncodings.length > 0 && !StringUtils.isNullOrEmpty(jsonEncodings[0])) {
      jsonEncodedMessages = StringUtils.equalsIgnoreCase(jsonEncodings[0], jsonFormat);
    }

    initFromArrays(errorMessagePath, errorCodePath, errorRetryPath, errorRetryValue, retryMatch, maxReqRetries,
        retryWaitTimes, successCodePaths);
  }

  public ErrorResponseParser(String[] errorMessagePath, String[] errorCodePath, String[] errorRetryPath,
      String[] errorRetryValue, String retryMatch, String[] errorMaxReqRetries, String[] errorRetryWaitTime,
      String[] successCodePath) throws CodedException {
    initFromArrays(errorMessagePath, errorCodePath, errorRetryPath, errorRetryValue, retryMatch, errorMaxReqRetries,
        errorRetryWaitTime, successCodePath);
  }

  public ErrorResponseParser(String[] errorMessagePath, String[] errorCodePath, String[] errorRetryPath,
      String[] errorRetryValue, String retryMatch, String[] errorMaxReqRetries, String[] errorRetryWaitTime,
      String[] successCodePath, Hashtable<String, String[]> errorProperties) throws CodedException {
    initFromArrays(errorMessagePath, errorCodePath, errorRetryPath, errorRetryValue, retryMatch, errorMaxReqRetries,
        errorRetryWaitTime, successCodePath);
    initPropertyPaths(errorProperties);
  }

  /**
   * Returns the pending retry error if there is one, otherwise one exception joining all
   * non-success messages, otherwise null.
   */
  public CodedException buildError() {
    return (CodedException) collectResult(new SingleErrorCollector());
  }

  /**
   * Returns one exception per non-success message, preceded by the pending retry error, or null
   * when there are none.
   */
  @SuppressWarnings("unchecked")
  public ArrayList<CodedException> buildErrors() {
    return (ArrayList<CodedException>) collectResult(new ErrorListCollector(this));
  }

  private Object collectResult(ResultCollector collector) {
    if (pendingError != null) {
      collector.setError(pendingError);
    }

    // With no messages, only the pending retry error, if any, is returned.
    if (errorMessages.size() == 0)
      return collector.build2();

    String defaultCode = defaultStatusCode;
    if (errorCodes.size() > 0) {
      // Collect multiple errors
      int count = Math.min(errorCodes.size(), errorMessages.size());
      for (int i = 0; i < count; i++) {
        // report only non-success codes
        String code = errorMessages.size() * 2 == errorCodes.size() ? errorCodes.get(i * 2) : errorCodes.get(i);
        String msg = errorMessages.get(i);
        // Code 404 and "Not found" give "[404] Not found. ". A message already ending in '.' only
        // gets a space.
        String codedMsg = "[" + code + "] " + msg + (msg.endsWith(".") ? " " : ". ");

        // A code equal to any collected success code, ignoring case, is not reported.
        boolean foundSuccess = false;
        for (String successCode : successCodes) {
          if (StringUtils.equalsIgnoreCase(code, successCode)) {
            foundSuccess = true;
            break;
          }
        }
        if (!foundSuccess) {
          collector.addMessage(codedMsg, code, i);
        }
      }
    } else {
      // Collect multiple messages
      for (int i = 0; i < errorMessages.size(); i++) {
        String msg = errorMessages.get(i);
        String codedMsg = "";
        // A single error leaves out the default code prefix, but its status code is still the
        // default.
        if (!(collector instanceof SingleErrorCollector))
          codedMsg += "[" + defaultCode + "] ";
        codedMsg += msg + (msg.endsWith(".") ? " " : ". ");
        collector.addMessage(codedMsg, defaultCode, i);
      }
    }
    return collector.build2();
  }

  /**
   * Adds each captured property's value at the message's index. A property list holding fewer than
   * index + 1 entries adds nothing for that property.
   */
  private ErrorRecord.Builder addProperties(int index, ErrorRecord.Builder builder) {
    if (errorProperties.size() == 0)
      return builder;

    @SuppressWarnings("unchecked")
    Enumeration<String> keys = (Enumeration<String>) StringUtils.keyEnumeration(errorProperties);
    while (keys.hasMoreElements()) {
      String key = keys.nextElement();
      Vector<String> values = errorProperties.get(key);
      if (index < values.size())
        builder.withProperty(key, values.get(index));
    }
    return builder;
  }

  /**
   * Clears per-response state so the parser can be reused; configured paths and retry rules are
   * kept.
   */
  public void reset() {
    pendingError = null;
    inErrorSection = false;
    errorCodes.clear();
    successCodes.clear();
    errorMessages.clear();
    errorProperties.clear();
  }

  @Override
  public void onStart(StringBuilder path) {
    String value = path.toString();
    // Only the first matching start opens a section; further starts are ignored until it closes.
    if (!inErrorSection && (errorStartPrefix == null || value.startsWith(errorStartPrefix))) {
      inErrorSection = true;
      errorEndMarker = value;
    }
  }

  @Override
  public void onEnd(StringBuilder path, String value) {
    if (inErrorSection) {
      String currentPath = path.toString();
      // Values are matched before the close check, so the closing element's own value is still
      // captured.
      if (value != null)
        matchError(currentPath, value);

      if (currentPath.equals(errorEndMarker)) {
        inErrorSection = false;
      }
    }
  }

  private void matchError(String currentPath, String value) {
    // retryPaths and retryRules are parallel by index. A path may appear more than once, and its
    // rules are tried in order until one matches.
    if (retryPaths != null && retryPaths.contains(currentPath)) {
      for (int index = retryPaths.indexOf(currentPath); index < retryPaths.size()
          && index != -1; index = retryPaths.indexOf(currentPath, index + 1)) {
        RetryRule retryRule = retryRules.get(index);
        if (retryRule.matches(value)) {
          // A later matching value replaces an earlier pending retry error.
          pendingError = ErrorFactory.toRetryException(new ErrorRecord.Builder().withMessage(value)
              .withSource(ErrorSource.HTTP).withCode(262149).build(), retryRule);
          break;
        }
      }
    }
    // Retry rules also see empty values, but empty values are never captured as codes, messages or
    // properties.
    if (value.length() > 0) {
      // One value can land in several lists when its path matches more than one kind.
      if (!StringUtils.isNullOrEmpty(findMatch(currentPath, errorCodePaths, errorCodePatterns)))
        if (jsonEncodedMessages)
          errorCodes.add(StringUtils.unescapeJson(value));
        else
          errorCodes.add(StringUtils.unescapeXml(value));
      if (!StringUtils.isNullOrEmpty(findMatch(currentPath, successPaths, successPathPatterns)))
        if (jsonEncodedMessages)
          successCodes.add(StringUtils.unescapeJson(value));
        else
          successCodes.add(StringUtils.unescapeXml(value));
      if (!StringUtils.isNullOrEmpty(findMatch(currentPath, errorMessagePaths, errorMessagePatterns)))
        if (jsonEncodedMessages)
          errorMessages.add(StringUtils.unescapeJson(value));
        else
          errorMessages.add(StringUtils.unescapeXml(value));
      if (propertyPaths.size() > 0) {
        Enumeration<String> keys = propertyPaths.keys();
        while (keys.hasMoreElements()) {
          String name = keys.nextElement();
          if (!StringUtils.isNullOrEmpty(findMatch(currentPath, propertyPaths.get(name), propertyPatterns.get(name)))) {
            if (!errorProperties.containsKey(name))
              errorProperties.put(name, new Vector<String>());
            if (jsonEncodedMessages)
              errorProperties.get(name).add(StringUtils.unescapeJson(value));
            else
              errorProperties.get(name).add(StringUtils.unescapeXml(value));
          }
        }
      }
    }
  }

  private void parseConfig(Row row) throws CodedException {
    if (row.getValueCount("errormessagepath") > 0) {
      for (int i = 0; i < row.getValueCount("errormessagepath"); i++)
        addPath(row.getValueAt("errormessagepath", i), errorMessagePaths, errorMessagePatterns);
    }
    if (row.getValueCount("errorcodepath") > 0) {
      for (int i = 0; i < row.getValueCount("errorcodepath"); i++)
        addPath(row.getValueAt("errorcodepath", i), errorCodePaths, errorCodePatterns);
    }
    if (row.getValueCount("successcodepath") > 0) {
      for (int i = 0; i < row.getValueCount("successcodepath"); i++)
        addPath(row.getValueAt("successcodepath", i), successPaths, successPathPatterns);
    }
    // The section prefix is built only from error message and code paths. Success, retry and
    // property paths are seen only when they fall under it.
    updateErrorStartPrefix();
    // Retry rules are built only when paths and values are both present and equal in number;
    // otherwise there are none.
    if (row.getValueCount("errorretrypath") > 0 && row.getValueCount("errorretryvalue") > 0
        && row.getValueCount("errorretrypath") == row.getValueCount("errorretryvalue")) {
      String retryMatch = row.getValue("retrymatch");
      for (int i = 0; i < row.getValueCount("errorretrypath"); i++) {
        RetryRule retryRule = new RetryRule();
        retryRule.setPath(row.getValueAt("errorretrypath", i));
        retryRule.setValue(row.getValueAt("errorretryvalue", i));
        if (row.getValueCount("errormaxreqretries") > i)
          retryRule.setMaxRetries(StringUtils.toInt(row.getValueAt("errormaxreqretries", i), -1));
        if (row.getValueCount("errorretrywaittime") > i)
          retryRule.setWaitTime(StringUtils.toInt(row.getValueAt("errorretrywaittime", i), -1));
        // The same retrymatch applies to every rule.
        retryRule.setMatch(retryMatch);
        retryPaths.add(retryRule.getPath());
        retryRules.add(retryRule);
      }
    }
    if (!StringUtils.isNullOrEmpty(row.getValue("errormessageencoding")))
      jsonEncodedMessages = StringUtils.equalsIgnoreCase(row.getValue("errormessageencoding"), jsonFormat);
  }

  /**
   * Retry path, value, max retries and wait time are paired by index. A missing entry leaves that
   * setting unset, and an unparsable one sets -1.
   */
  private void initFromArrays(String[] errorMessagePath, String[] errorCodePath, String[] errorRetryPath,
      String[] errorRetryValue, String globalRetryMatch, String[] maxReqRetries, String[] retryWaitTime,
      String[] successCodePath) throws CodedException {
    if (errorMessagePath != null) {
      for (String s : errorMessagePath)
        addPath(s, errorMessagePaths, errorMessagePatterns);
    }
    if (errorCodePath != null) {
      for (String s : errorCodePath)
        addPath(s, errorCodePaths, errorCodePatterns);
    }
    if (successCodePath != null) {
      for (String s : successCodePath)
        addPath(s, successPaths, successPathPatterns);
    }
    updateErrorStartPrefix();
    if (errorRetryPath != null && errorRetryValue != null && errorRetryPath.length == errorRetryValue.length) {
      for (int i = 0; i < errorRetryPath.length; i++) {
        RetryRule retryRule = new RetryRule();
        retryRule.setPath(errorRetryPath[i]);
        retryRule.setValue(errorRetryValue[i]);
        if (maxReqRetries != null && i < maxReqRetries.length)
          retryRule.setMaxRetries(StringUtils.toInt(maxReqRetries[i], -1));
        if (retryWaitTime != null && i < retryWaitTime.length)
          retryRule.setWaitTime(StringUtils.toInt(retryWaitTime[i], -1));
        retryRule.setMatch(globalRetryMatch);
        retryPaths.add(retryRule.getPath());
        retryRules.add(retryRule);
      }
    }
  }

  /**
   * Each key is a property name. Its paths are split into exact paths and patterns the same way as
   * the other kinds.
   */
  private void initPropertyPaths(Hashtable<String, String[]> errorProperties) {
    if (errorProperties == null || errorProperties.size() == 0)
      return;

    @SuppressWarnings("unchecked")
    Enumeration<String> keys = (Enumeration<String>) StringUtils.keyEnumeration(errorProperties);

    while (keys.hasMoreElements()) {
      String key = keys.nextElement();
      String[] paths = errorProperties.get(key);
      propertyPaths.put(key, new Vector<String>());
      propertyPatterns.put(key, new Vector<String>());
      for (String s : paths)
        addPath(s, propertyPaths.get(key), propertyPatterns.get(key));
    }
  }

  /**
   * After '*' becomes '%', anything StringUtils.isLikePattern accepts is stored as a pattern and
   * everything else as an exact path.
   */
  private void addPath(String pathOrPattern, Vector<String> paths, Vector<String> patterns) {
    String pattern = toLikePattern(pathOrPattern);
    if (StringUtils.isLikePattern(pattern)) {
      patterns.add(pattern);
    } else {
      paths.add(pattern);
    }
  }

  /**
   * Returns the index of the first '_', '%' or '\\', or the length when there is none; "/error/%"
   * gives 7.
   */
  private static int indexOfWildcard(String pattern) {
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (c == '_' || c == '%' || c == '\\')
        return i;
    }
    return pattern.length();
  }

  /**
   * Shortens prefix to the part shared with every value; for patterns, only the text before the
   * first wildcard counts. A null prefix takes the first value as it is.
   */
  private static String commonPrefix(String prefix, Vector<String> values, boolean pattern) {
    for (String value : values) {
      int valueLength = (pattern ? indexOfWildcard(value) : value.length());
      if (prefix == null) {
        prefix = (valueLength == value.length()) ? value : value.substring(0, valueLength);
        continue;
      }
      int len = Math.min(prefix.length(), valueLength);
      for (int i = 0; i < len; i++) {
        if (prefix.charAt(i) != value.charAt(i)) {
          prefix = prefix.substring(0, i);
          break;
        }
      }
      // Keeps the prefix from running past a shorter value or past the literal part of a pattern.
      if (prefix.length() > len) {
        prefix = prefix.substring(0, len);
      }
    }
    if (StringUtils.endsWith(prefix, "/", true)) {
      // Drop trailing slash
      prefix = prefix.substring(0, prefix.length() - 1);
    }
    return prefix;
  }

  private static String toLikePattern(String s) {
    return s.replaceAll("\\*", "%");
  }

  /**
   * Exact paths are tried first, ignoring case, then LIKE patterns. Returns the matching entry, or
   * null.
   */
  private static String findMatch(String value, Vector<String> patterns, Vector<String> likePatterns) {
    for (String pattern : patterns)
      if (StringUtils.equalsIgnoreCase(pattern, value))
        return pattern;
    for (String pattern : likePatterns)
      if (StringUtils.matchesLike(pattern, value))
        return pattern;
    return null;
  }

  /**
   * Replaces all success paths and patterns, whereas the add methods keep the existing ones.
   */
  public void setSuccessPaths(Vector<String> successPaths) {
    this.successPaths.clear();
    this.successPathPatterns.clear();
    for (String successPath : successPaths)
      addPath(successPath, this.successPaths, this.successPathPatterns);
  }

  public void addSuccessPath(String successPath) {
    addPath(successPath, this.successPaths, this.successPathPatterns);
  }

  public void setErrorCodePaths(Vector<String> errorCodePaths) {
    this.errorCodePaths.clear();
    this.errorCodePatterns.clear();
    for (String errorCodePath : errorCodePaths)
      addPath(errorCodePath, this.errorCodePaths, this.errorCodePatterns);
    updateErrorStartPrefix();
  }

  public void addErrorCodePath(String errorCodePath) {
    addPath(errorCodePath, this.errorCodePaths, this.errorCodePatterns);
    updateErrorStartPrefix();
  }

  public void setErrorMessagePaths(Vector<String> errorMessagePaths) {
    this.errorMessagePaths.clear();
    this.errorMessagePatterns.clear();
    for (String errorMessagePath : errorMessagePaths)
      addPath(errorMessagePath, this.errorMessagePaths, this.errorMessagePatterns);
    updateErrorStartPrefix();
  }

  public void addErrorMessagePath(String errorMessagePath) {
    addPath(errorMessagePath, this.errorMessagePaths, this.errorMessagePatterns);
    updateErrorStartPrefix();
  }

  private void updateErrorStartPrefix() {
    errorStartPrefix = null;
    if (errorMessagePaths.size() > 0 || errorMessagePatterns.size() > 0 || errorCodePaths.size() > 0
        || errorCodePatterns.size() > 0) {
      errorStartPrefix = commonPrefix(null, errorMessagePaths, false);
      errorStartPrefix = commonPrefix(errorStartPrefix, errorMessagePatterns, true);
      errorStartPrefix = commonPrefix(errorStartPrefix, errorCodePaths, false);
      errorStartPrefix = commonPrefix(errorStartPrefix, errorCodePatterns, true);
    }
  }

  interface ResultCollector {
    void setError(CodedException error);

    void addMessage(String message, String statusCode, int index);

    Object build2();

  }

  /**
   * Joins all messages into one exception whose status code comes from the first message. A
   * pending retry error wins over the messages.
   */
  class SingleErrorCollector implements ResultCollector {

    private CodedException error;
    private final StringBuilder messages = new StringBuilder();
    private String statusCode = defaultStatusCode;

    private SingleErrorCollector() {
    }

    @Override
    public void setError(CodedException error) {
      this.error = error;
    }

    @Override
    public void addMessage(String message, String statusCode, int index) {
      if (messages.length() == 0) {
        this.statusCode = statusCode;
      }
      messages.append(message);
    }

    @Override
    public Object build2() {
      if (error != null)
        return error;
      // Gives null when nothing was collected and no error is pending.
      if (messages.length() == 0)
        return null;
      return ErrorFactory.toDriverException(new ErrorRecord.Builder().withSource(ErrorSource.HTTP)
          .withCode(262149).withMessage(messages.toString())
          .withProperty("http.status_code", statusCode)
          .withProperty("exception.code", statusCode).withSavedMessage().build());
    }
  }

  /**
   * Builds one exception per message, each carrying the captured properties at that message's
   * index.
   */
  class ErrorListCollector implements ResultCollector {

    private final ArrayList<CodedException> errors = new ArrayList<>();
    private final ErrorResponseParser parent;

    public ErrorListCollector(ErrorResponseParser parent) {
      this.parent = parent;
    }

    @Override
    public void setError(CodedException error) {
      errors.add(error);
    }

    @Override
    public void addMessage(String message, String statusCode, int index) {
      errors.add(ErrorFactory
          .toDriverException(parent.addProperties(index, new ErrorRecord.Builder().withSource(ErrorSource.HTTP)
              .withCode(262149).withMessage(message)
              .withProperty("http.status_code", statusCode)
              .withProperty("exception.code", statusCode).withSavedMessage())
              .build()));
    }

    @Override
    public Object build2() {
      // Returns null rather than an empty list when nothing was collected.
      return errors.isEmpty() ? null : errors;
    }
  }

}
