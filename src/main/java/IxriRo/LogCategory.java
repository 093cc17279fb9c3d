/*
 * Defines log categories as shared static constants. Each category is a module name with an
 * optional sub name, and each constant's lookup name is recorded in a static registry that
 * registeredNames exposes. The with* methods add a query id, connection id, thread id, extra text
 * or error code through detach. On a shared constant, detach returns a new unregistered copy; on a
 * copy it returns the copy itself, so chained calls fill one object. build turns these values into
 * a log line prefix made of padded ids, the module and sub names, and the code.
 */
package IxriRo;

import cdata.sql.ILogModule;

import java.util.ArrayList;

public class LogCategory
    implements ILogModule {

  /**
   * This field must be declared before the constants: static initializers run in textual order,
   * and each registering constructor adds to this list. It holds lookup names in creation order.
   * The upper-case aliases reuse existing objects and add no entry.
   */
  private static final ArrayList<String> registry = new ArrayList<String>();
  /**
   * Most module names are four characters and most sub names six, padded with spaces, such as "SQL
   * " and "Page  ". build writes them exactly as given, except that a sub name is trimmed when
   * extra text follows it.
   */
  public static final LogCategory info = new LogCategory("INFO");
  public static final LogCategory infoConnect = new LogCategory("INFO", "Connec");
  public static final LogCategory infoMessage = new LogCategory("INFO", "Messag");

  public static final LogCategory exec = new LogCategory("EXEC");
  public static final LogCategory execMessage = new LogCategory("EXEC", "Messag");
  public static final LogCategory execNormalize = new LogCategory("EXEC", "Normlz");
  public static final LogCategory execOrigin = new LogCategory("EXEC", "Origin");
  public static final LogCategory execPage = new LogCategory("EXEC", "Page  ");
  public static final LogCategory execParsed = new LogCategory("EXEC", "Parsed");


  public static final LogCategory http = new LogCategory("HTTP");
  public static final LogCategory httpKerberos = new LogCategory("HTTP", "KERB  ");
  public static final LogCategory httpMessage = new LogCategory("HTTP", "Messag");
  public static final LogCategory httpUnpack = new LogCategory("HTTP", "Unpack");
  public static final LogCategory httpResponse = new LogCategory("HTTP", "Res   ");
  public static final LogCategory httpRequest = new LogCategory("HTTP", "Req   ");
  public static final LogCategory wsdl = new LogCategory("WSDL");
  public static final LogCategory ssl = new LogCategory("SSL ");
  public static final LogCategory sslCertificate = new LogCategory("SSL ", "Certif");

  public static final LogCategory auth = new LogCategory("AUTH");
  public static final LogCategory authMessage = new LogCategory("AUTH", "Messag");
  public static final LogCategory authOauth = new LogCategory("AUTH", "OAUTH ");
  public static final LogCategory authKerberos = new LogCategory("AUTH", "KRBROS");

  public static final LogCategory sql = new LogCategory("SQL ");
  public static final LogCategory sqlBulk = new LogCategory("SQL ", "Bulk  ");
  public static final LogCategory sqlCache = new LogCategory("SQL ", "Cache ");
  public static final LogCategory sqlMessage = new LogCategory("SQL ", "Messag");
  public static final LogCategory sqlResultSet = new LogCategory("SQL ", "ResSet");
  public static final LogCategory sqlTransaction = new LogCategory("SQL ", "Transc");

  public static final LogCategory meta = new LogCategory("META");
  public static final LogCategory metaCache = new LogCategory("META", "Cache ");
  public static final LogCategory metaSchema = new LogCategory("META", "Schema");
  public static final LogCategory metaMemStore = new LogCategory("META", "MemSto");
  public static final LogCategory metaStorage = new LogCategory("META", "Storag");

  // Upper-case names some callers use: most are the constants above under a second name.
  public static final LogCategory GENERAL = info;
  public static final LogCategory AUTH = auth;
  public static final LogCategory METADATA = meta;
  public static final LogCategory QUERY = exec;
  /**
   * These four are new instances rather than aliases, so each of them does get its own registry
   * entry.
   */
  public static final LogCategory EXCEPTION = new LogCategory("INFO", "Except");
  public static final LogCategory PARAMETER = new LogCategory("EXEC", "Param ");
  public static final LogCategory STATEMENT = new LogCategory("EXEC", "Stmt  ");
  public static final LogCategory TRANSFER = new LogCategory("SQL ", "Transf");

  public static final LogCategory func = new LogCategory("FUNC");
  public static final LogCategory funcErrorMessage = new LogCategory("FUNC", "Errmsg");

  public static final LogCategory tcp = new LogCategory("TCP ");
  public static final LogCategory tcpSend = new LogCategory("TCP ", "Send  ");
  public static final LogCategory tcpReceive = new LogCategory("TCP ", "Receiv");

  public static final LogCategory ftp = new LogCategory("FTP ");
  public static final LogCategory ftpInfo = new LogCategory("FTP ", "Info");
  public static final LogCategory ftpClient = new LogCategory("FTP ", "Client");
  public static final LogCategory ftpServer = new LogCategory("FTP ", "Server");

  public static final LogCategory sftp = new LogCategory("SFTP");
  public static final LogCategory sftpInfo = new LogCategory("SFTP", "INFO");
  public static final LogCategory sftpToServer = new LogCategory("SFTP", "TO_SERVER");
  public static final LogCategory sftpFromServer = new LogCategory("SFTP", "FROM_SERVER");

  public static final LogCategory pop = new LogCategory("POP ");
  public static final LogCategory popClient = new LogCategory("POP ", "Client");
  public static final LogCategory popServer = new LogCategory("POP ", "Server");
  public static final LogCategory popStatus = new LogCategory("POP ", "Status");

  public static final LogCategory smtp = new LogCategory("SMTP ");
  public static final LogCategory smtpClient = new LogCategory("SMTP ", "Client");
  public static final LogCategory smtpServer = new LogCategory("SMTP ", "Server");
  public static final LogCategory smtpStatus = new LogCategory("SMTP ", "Status");

  public static final LogCategory odbc = new LogCategory("ODBC");
  public static final LogCategory odbcDebug = new LogCategory("ODBC", "DEBUG");

  public static final LogCategory core = new LogCategory("CORE");
  public static final LogCategory coreTlClient = new LogCategory("CORE", "TLCLNT");

  public static final LogCategory daemon = new LogCategory("DEMN");
  public static final LogCategory storage = new LogCategory("STRG");
  public static final LogCategory cloudJob = new LogCategory("CLJB");
  public static final LogCategory cloudJobCommit = new LogCategory("CLJB", "COMMIT");
  public static final LogCategory source = new LogCategory("SRCE");
  public static final LogCategory kafka = new LogCategory("KFKA");
  public static final LogCategory transform = new LogCategory("TRFT");
  public static final LogCategory drda = new LogCategory("DRDA");
  public static final LogCategory mongo = new LogCategory("MNGO");
  public static final LogCategory cbas = new LogCategory("CBAS");
  public static final LogCategory imap = new LogCategory("IMAP");
  public static final LogCategory hive = new LogCategory("HIVE");
  public static final LogCategory real = new LogCategory("REAL");
  public static final LogCategory zokp = new LogCategory("ZOKP");
  public static final LogCategory ssis = new LogCategory("SSIS");
  public static final LogCategory ssisLookup = new LogCategory("SSIS", "LOOKUP");
  public static final LogCategory ssisSource = new LogCategory("SSIS", "SOURCE");
  public static final LogCategory ssisDestination = new LogCategory("SSIS", "DESTNA");
  public static final LogCategory ssisExecute = new LogCategory("SSIS", "EXECUT");
  public static final LogCategory tpje = new LogCategory("TPJE");
  public static final LogCategory tpjeTrace = new LogCategory("TPJE", "TRACE ");

  /**
   * Both names are final and are passed unchanged into every copy made by detach.
   */
  protected final String moduleName;
  protected final String subName;

  /**
   * These per-line context values are filled by the with* methods. build writes its defaulted and
   * padded forms back into these fields, so they change after the first build.
   */
  protected String queryId;
  protected String connectionId;
  protected String threadId;

  protected String extra;
  protected String errorCode;

  /**
   * This is false for every constant built by the constructors and true only for objects returned
   * by detach.
   */
  private boolean isCopy;
  /**
   * This is the lookup name computed once in the constructor and returned by lookupName.
   */
  private String fullName;

  private LogCategory(String module) {
    this(module, null);
  }

  private LogCategory(String module, String sub) {
    this(module, sub, true);
  }

  /**
   * Only detach passes register as false, so copies never add to the registry. The full name is
   * the converted module name, followed by a dot and the converted sub name when a sub name is
   * given.
   */
  private LogCategory(String module, String sub, boolean register) {
    this.moduleName = module;
    this.subName = sub;
    this.isCopy = false;
    this.fullName = StringUtils.toLookupForm(StringUtils.normalizeName(module))
                    + (sub != null ? "." + StringUtils.toLookupForm(StringUtils.normalizeName(sub))
                                   : "");
    if (register)
      registry.add(fullName);
  }

  @Override
  public String lookupName() {
    return fullName;
  }

  /**
   * Returns the names registered so far as an array. Once class initialization has finished, this
   * covers every registering constant.
   */
  public static String[] registeredNames() {
    return StringUtils.toStringArray(registry);
  }

  @Override
  public ILogModule withQryId(String extra) {
    LogCategory copy = detach();
    copy.queryId = extra;
    return copy;
  }

  @Override
  public ILogModule withConnId(String extra) {
    LogCategory copy = detach();
    copy.connectionId = extra;
    return copy;
  }

  @Override
  public ILogModule withThreadId(long threadId) {
    // The numeric thread id is stored as text so that build can pad it like the other ids.
    LogCategory copy = detach();
    copy.threadId = StringUtils.longToString(threadId);
    return copy;
  }

  @Override
  public ILogModule withModExtra(String extra) {
    LogCategory copy = detach();
    copy.extra = extra;
    return copy;
  }

  @Override
  public ILogModule withCode(String code) {
    LogCategory copy = detach();
    copy.errorCode = code;
    return copy;
  }

  @Override
  public String qryId() {
    return this.queryId;
  }

  @Override
  public String connId() {
    return this.connectionId;
  }

  @Override
  public String threadId() {
    return this.threadId;
  }

  @Override
  public String sub() {
    return this.subName;
  }

  @Override
  public String name() {
    return this.moduleName;
  }

  @Override
  public String code() {
    return this.errorCode;
  }

  @Override
  public String build() {
    // Builds the prefix in a fresh StringBuilder and returns it.
    StringBuilder builder = new StringBuilder();
    build(builder);
    return builder.toString();
  }

  @Override
  public void build(StringBuilder builder) {
    // With a null builder nothing is written and no field changes.
    if (builder == null) return;
    // Empty or null ids are replaced with defaults: query "0", connection " " and thread "T-Id".
    // Each id is then padded to width 5 by StringUtils.pad.
    if (queryId == null || queryId.length() == 0) queryId = "0";
    if (connectionId == null || connectionId.length() == 0) connectionId = " ";
    if (threadId == null || threadId.length() == 0) threadId = "T-Id";
    connectionId = StringUtils.pad(connectionId, 5, true);
    queryId = StringUtils.pad(queryId, 5, true);
    threadId = StringUtils.pad(threadId, 5, true);
    // The ids come first, in the form [connection|query|thread] followed by a tab.
    builder.append("[").append(connectionId).append("|")
        .append(queryId).append("|")
        .append(threadId).append("]\t");
    // With a sub name the block is "[SQL |Cache ] ", or "[SQL |Cache: text] " when extra is set.
    // Without a sub name it is "[SQL ] " or "[SQL : text] ".
    if (moduleName != null && subName != null) {
      builder.append("[").append(moduleName).append("|");
      if (extra != null) {
        builder.append(subName.trim()).append(": ").append(extra);
      } else {
        builder.append(subName);
      }
      builder.append("] ");
    } else if (moduleName != null) {
      builder.append("[").append(moduleName);
      if (extra != null) {
        builder.append(": ").append(extra);
      }
      builder.append("] ");
    }
    // A set error code is appended last, followed by a space.
    if (errorCode != null) {
      builder.append(errorCode).append(" ");
    }
  }

  // Shared categories are never modified by the with* methods; they work on an unregistered copy.
  private LogCategory detach() {
    // Calling this on a copy returns the copy itself, so values set by earlier with* calls on it
    // are kept.
    if (isCopy) return this;
    // The copy takes the query id, connection id, extra text and error code from this object.
    LogCategory copy = new LogCategory(moduleName, subName, false);
    copy.queryId = queryId;
    copy.connectionId = connectionId;
    copy.extra = extra;
    copy.errorCode = errorCode;
    copy.isCopy = true;
    return copy;
  }

}
