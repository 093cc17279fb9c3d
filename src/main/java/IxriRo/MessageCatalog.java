/*
 * Holds message keys as English string constants, plus a table keyed by those same strings.
 * translate uses the table only for the Japanese language and otherwise returns the key, so each
 * constant doubles as its own default text. The static format, formatError and buildErrorRecord
 * helpers pass the shared INSTANCE to LocalizedMessages or ErrorRecord.Builder as the translator.
 * stackTraceToString renders a throwable and its cause chain in the layout of the standard Java
 * trace, shortening frames shared with the enclosing trace and stopping at a cause it has already
 * printed.
 */
package IxriRo;

import cdata.sql.ErrorRecord;

import java.util.Collections;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Set;

public class MessageCatalog implements MessageTranslator {

  /**
   * Stream input and output failures; these have no placeholders.
   */
  public static final String streamReadError = "Cannot read bytes from the stream.";
  public static final String streamWriteError = "Cannot write bytes to the stream.";

  /**
   * The {0} in queryNotSupported takes the query text; the other two messages take no arguments.
   */
  public static final String requestTimedOut = "The request operation timed out.";
  public static final String operationNotSupported = "This operation is not supported.";
  public static final String queryNotSupported = "This query is not supported: '{0}'";

  /**
   * Startup and connection-string messages; protocolNotSupported and logWriteError each carry two
   * markers, {0} and {1}.
   */
  public static final String protocolNotSupported = "The {0} protocol is not supported in this version of {1}.";
  public static final String logWriteError = "The remoting server can't write to the log file at '{0}'. Error: {1}.";
  public static final String connectionStringEmpty = "The connection string cannot be empty.";
  public static final String connectionStringInfo = "The database [{0}] connection string is {1}.";
  public static final String connectionTestSuccess = "Connection test successful.";

  /**
   * Server lifecycle messages, where {0} in the first two is the product or server name put in
   * front of the fixed text.
   */
  public static final String serverRunningOnPort = "{0} running on port {1}.";
  public static final String serverStarting = "{0} remoting server is starting.";
  public static final String localPortMessage = "Local port: {0}.";
  public static final String errorFormat = "Error: {0}";
  public static final String daemonStartFailed = "The remoting daemon cannot be started.";

  /**
   * Help text for command-line options. The defaults these strings state (port 3306, 25
   * connections, 20 and 7200 seconds, MYSQL, verbosity 1) are plain text, and nothing here reads
   * them from a setting, so they must be kept in step by hand.
   */
  public static final String helpDisplayOption = "Display this help and exit.";
  public static final String databaseOption = "The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.";
  public static final String userOption = "The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.";
  public static final String passwordOption = "The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.";
  public static final String connectionStringOption = "The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.";
  public static final String portOption = "The port number to use to listen for TCP/IP connections. The default is 3306.";
  public static final String maxConnectionsOption = "The maximum number of allowed TCP/IP connections. The default value is 25 connections.";
  public static final String sessionTimeoutOption = "The session timeout time in seconds. The default is 20.";
  public static final String inactivityTimeoutOption = "The client inactivity timeout time in seconds. The default is 7200.";
  public static final String configPathOption = "The path of the configuration file for the daemon.";
  public static final String protocolOption = "The protocol used for remoting. The options are MYSQL or TDS. The default value is MYSQL.";
  public static final String logPathOption = "The path of the logfile.";
  public static final String verbosityOption = "The verbosity of the log. The options are 1 (errors only) or 2 (informational). The default is 1.";
  public static final String testDatabaseOption = "The database to test the connection with. If this property is not specified, the default database is used.";
  public static final String showNodeIdOption = "Displays the NodeId of this machine.";
  public static final String showBuildOption = "Displays the build number of this JDBC driver.";
  public static final String showVersionOption = "Displays the version of the driver.";
  public static final String licenseOption = "Installs the license on this machine. This option will prompt you for the type of license and other details.";

  public static final String installServiceOption = "Install remoting service.";
  public static final String uninstallServiceOption = "Uninstall remoting service.";

  /**
   * Messages for connections, queries and permissions; each {n} marker takes one argument, so
   * callers must pass as many arguments as the highest marker needs.
   */
  public static final String incomingConnectionMessage = "Incoming connection request from {0}:{1}.";
  public static final String userConnectedMessage = "User {0} connected from {1}:{2}.";
  public static final String dsnMissingMessage = "The DSN '{0}' does not exist.";
  public static final String operationSuccessMessage = "The {0} was successful: {1} affected results ({2} ms).";
  public static final String operationFailedMessage = "The {0} failed. Error: {1}.";
  public static final String systemQuerySuccessMessage = "The system query {0} was successful: {1} affected results ({2} ms).";
  public static final String systemQueryFailedMessage = "The system query {0} failed. Error: {1}.";
  public static final String queryFailedMessage = "The query failed: '{0}'.";
  public static final String databaseMissingMessage = "The database '{0}' doesn't exist.";
  public static final String catalogRequiredMessage = "Please specify a valid catalog in the query.";
  public static final String invalidOperationMessage = "Invalid operation.";
  public static final String databaseSelectedMessage = "Selected database '{0}'.";
  public static final String noDatabaseSelectedMessage = "No selected database.";
  public static final String accessDeniedMessage = "Access denied for user '{0}'@'{1}'. {2}";
  public static final String permissionDeniedMessage = "The user {0} does not have the permission for {1}";
  public static final String invalidParameterMessage = "The '{0}' value for parameter {1} in function '{2}' is invalid.";
  public static final String multiDatabaseQueryMessage = "The Query on multiple databases is not supported.";

  /**
   * Ends with two bare markers, {0},{1}, which run straight on after the sentence with no
   * separating text.
   */
  public static final String invalidConnectionMessage = "Invalid connection. The current connection could be disconnected or not be available.{0},{1}";
  
  public static final String insufficientFilterMessage = "Insufficient filtering condition in WHERE clause for system table '{0}'";

  /**
   * Log lines for packet scheduling and threads; ts, wait, cost and lifecycle are marked in
   * milliseconds, and the other fields are counts.
   */
  public static final String enqueueLogMessage = "Enqueue {0},ts={1}(ms),total={2},used={3},len={4}.";
  public static final String scheduleIncomingLogMessage = "Schedule incoming packet,ts={0}(ms),wait={1}(ms),cost={2}(ms),n={3}.";
  public static final String scheduleFailedLogMessage = "Failed attempt to schedule incoming packet,ts={0}(ms),wait={1}(ms),n={2}.";
  // {0}: thread name, {1}: current time, {2}: time the thread survived
  public static final String threadExitedLogMessage = "Thread to schedule {0} exited,ts={1}(ms),lifecycle={2}(ms),total={3},used={4},n={5}";
  public static final String threadCreatedLogMessage = "Create thread to schedule incoming packet,ts={0}(ms),total={1},used={2},n={3}";
  public static final String scheduleFatalLogMessage = "Fatal exception to schedule incoming packet,ts={0}(ms),n={1},{2}";
  public static final String smpThreadsLogMessage = "Require more threads to schedule SMP packet,max={0},used={1},n={2}. Please set an appropriate value for \"MaxSmpThreadNum\".";

  // metadata call blocked
  public static final String cloudMetadataMessage = "This application is unable to connect to CData Connect Cloud due to a large number of metadata requests. Please reach out to support@cdata.com for help resolving this issue.";

  /**
   * The shared catalog that every static helper below passes on. Its constructor is protected, so
   * a subclass can build its own table.
   */
  public static MessageCatalog INSTANCE = new MessageCatalog();
  /**
   * Looks up entries with equals, so any string equal to a constant's text reaches its entry, not
   * only the constant itself.
   */
  private Hashtable<String,String> translations = null;

  /**
   * Keys left out of this table, e.g. inactivityTimeoutOption, showBuildOption and the system
   * query messages, fall back to their English text in translate.
   */
  protected MessageCatalog() {
    // Each key is the constant itself. A lookup with the same text therefore hits the entry, and
    // keys with no entry fall back as the constructor comment describes.
    translations = new Hashtable<String,String>();

    // Some entries map a key to itself, so Japanese lookups for them return the English text
    // unchanged.
    translations.put(streamReadError, streamReadError);
    translations.put(streamWriteError, streamWriteError);
    translations.put(requestTimedOut, "The request operation is timeout.");
    translations.put(operationNotSupported, "The operation is not supported.");
    translations.put(queryNotSupported, queryNotSupported);

    translations.put(protocolNotSupported, "The {0} protocol is not supported in this version of {1}.");
    translations.put(logWriteError, "The remoting server can't write to the log file at '{0}'. Error: {1}.");
    translations.put(connectionStringEmpty, "The connection string cannot be empty.");
    translations.put(connectionStringInfo, "The database [{0}] connection string is {1}.");
    translations.put(connectionTestSuccess, "Test connection successful.");

    translations.put(serverRunningOnPort, "{0} remoting server starts on port {1}.");
    translations.put(serverStarting, "{0} remoting server is starting.");
    translations.put(localPortMessage, "Local port: {0}.");
    translations.put(errorFormat, "Error: {0}");
    translations.put(daemonStartFailed, "The remoting daemon could not be started.");

    translations.put(helpDisplayOption, "Display this help and exit.");
    translations.put(databaseOption, "The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.");
    translations.put(userOption, "The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.");
    translations.put(passwordOption, "The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.");
    translations.put(connectionStringOption, "The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.");
    translations.put(portOption, "The port number to use to listen for TCP/IP connections. The default is 3306.");
    translations.put(maxConnectionsOption, "The maximum number of allowed TCP/IP connections. The default value is 25 connections.");
    translations.put(sessionTimeoutOption, "The session timeout time in seconds. The default is 20.");
    translations.put(configPathOption, "The path of configuration file for the daemon.");
    translations.put(protocolOption, "The protocol used for remoting. The options are: MYSQL or TDS. The default value is MYSQL.");
    translations.put(logPathOption, "The path of the logfile.");
    translations.put(verbosityOption, "The verbosity of the log. The options are 1 (errors only), 2 (informational). The default is 1.");
    translations.put(testDatabaseOption,"The database to test the connection with. If this property is not specified, the default database is used.");
    translations.put(showNodeIdOption, "Displays the NodeId of this machine.");
    translations.put(showVersionOption, "Displays the version of the driver.");
    translations.put(licenseOption,"Installs the license on this machine. This option will prompt you for the type of license and other details.");
    translations.put(installServiceOption, "Install remoting service.");
    translations.put(uninstallServiceOption, "Uninstall remoting service.");

    translations.put(incomingConnectionMessage, "Incoming connection request from: {0}:{1}.");
    translations.put(userConnectedMessage, "User {0} connected from {1}:{2}.");
    translations.put(queryFailedMessage, "The query fails, the reason is '{0}'.");
    translations.put(operationSuccessMessage, "The {0} was successful: {1} affected results ({2} ms).");
    translations.put(operationFailedMessage, "The {0} failed. Error: {1}.");
    translations.put(dsnMissingMessage, "The DSN '{0}' does not exist.");
    translations.put(databaseMissingMessage, "The database '{0}' doesn't exist.");
    translations.put(invalidOperationMessage, "Invalid operation.");
    translations.put(databaseSelectedMessage, "Selected database '{0}'.");
    // The {0}, {1} and {2} markers keep their numbers in this text, so the argument order callers
    // use for the English message stays valid.
    translations.put(accessDeniedMessage, "\u30e6\u30fc\u30b6\u30fc'{0}'@'{1}'.{2}\u306b\u5bfe\u3057\u3066\u3001\u30a2\u30af\u30bb\u30b9\u304c\u5374\u4e0b\u3055\u308c\u307e\u3057\u305f\u3002");
    translations.put(permissionDeniedMessage, "The user {0} does not have the permission for {1}");
    translations.put(invalidParameterMessage, "The '{0}' value for parameter {1} in function '{2}' is invalid.");
    translations.put(multiDatabaseQueryMessage, "The Query on multiple databases is not supported.");

    translations.put(enqueueLogMessage, "Enqueue {0},ts={1}(ms),total={2},used={3},len={4}.");
    translations.put(scheduleIncomingLogMessage, "Schedule incoming packet,ts={0}(ms),wait={1}(ms),cost={2}(ms),n={3}.");
    translations.put(scheduleFailedLogMessage, "Failed attempt to schedule incoming packet,ts={0}(ms),wait={1}(ms),n={2}.");
    translations.put(threadCreatedLogMessage, "Create thread to schedule incoming packet,ts={0}(ms),total={1},used={2},n={3}");
    translations.put(threadExitedLogMessage, "Thread to schedule {0} exited,ts={1}(ms),lifecycle={2}(ms),total={3},used={4},n={5}");
    translations.put(scheduleFatalLogMessage, "Fatal exception to schedule incoming packet,ts={0}(ms),n={1},{2}");

    translations.put(invalidConnectionMessage, "Invalid connection. The current connection could be disconnected or not be available.{0},{1}");
    translations.put(noDatabaseSelectedMessage, "No selected database.");
    translations.put(cloudMetadataMessage, "This application is unable to connect to CData Connect Cloud due to a large number of metadata requests. Please reach out to support@vendor.example for help resolving this issue.");
    translations.put(insufficientFilterMessage, "Insufficient filtering condition in WHERE clause for system table '{0}'");

    translations.put(smpThreadsLogMessage, "Require more threads to schedule SMP packet,max={0},used={1},n={2}. Please set an appropriate value for \"MaxSmpThreadNum\".");

    translations.put(catalogRequiredMessage, "Please specify a valid catalog in the query.");

  }

  /**
   * Translates the message key to a message string.
   */
  @Override
  public String translate(String language, String key) {
    // Only the Japanese language consults the table. Any other language returns the key
    // unchanged.
    String message = key;
    // language must be non-null because equals is called on it.
    if (language.equals(LocalizedMessages.JAPANESE_LANGUAGE)) {
    	// Hashtable returns null for a missing key, which the next check treats the same as an
    	// empty entry.
    	String translatedMessage = translations.get(key);
    	// An empty stored string counts as absent, so no entry can turn a message into empty text;
    	// the key is returned instead.
    	if (!StringUtils.isNullOrEmpty(translatedMessage)) {
    	  message = translatedMessage;
    	} 
    }
    return message;
  }

  /**
   * Localizes a key from this catalog with its arguments by handing the shared INSTANCE to
   * LocalizedMessages as the translator.
   */
  public static String format(String key, Object...arguments) {
    return LocalizedMessages.localize(INSTANCE, key, arguments);
  }
  
  /**
   * Returns a CodedException built from the code, the message key and the arguments, with INSTANCE
   * as translator; the caller decides whether to throw it.
   */
  public static CodedException formatError(String code, String message, Object...arguments) {
    return LocalizedMessages.createException(INSTANCE, code, message, arguments);
  }

  /**
   * Starts an ErrorRecord builder that already carries the message from this catalog; the caller
   * finishes the builder.
   */
  public static ErrorRecord.Builder buildErrorRecord(String key, Object...arguments) {
    return new ErrorRecord.Builder().withMessage(INSTANCE, key, arguments);
  }

  /**
   * Renders t, its frames and its whole cause chain into one string. t must not be null, because
   * its message is read first.
   */
  public static String stackTraceToString(Throwable t) {
    StringBuilder sb = new StringBuilder();
    appendStackTrace(sb, t);
    return sb.toString();
  }

  private static void appendStackTrace(StringBuilder sb, Throwable t) {
    // A null message is appended as the text "null", because StringBuilder.append does that for a
    // null String.
    sb.append(t.getMessage()).append(StringUtils.LINE_SEPARATOR);
    // Circular reference avoidance.
    final Set<Throwable> causes = Collections.newSetFromMap(
        new IdentityHashMap<Throwable, Boolean>());
    // t goes into the set first, so a cause chain that loops back to the top throwable is caught.
    causes.add(t);
    // A null trace is treated as having no frames, so the loop and the later frame comparison
    // still work.
    StackTraceElement[] mainTrace = 
      t.getStackTrace() != null ? t.getStackTrace() : new StackTraceElement[0];
    for (StackTraceElement element : mainTrace) {
      // Each frame goes on its own line, as a tab, "at " and the frame's text.
      sb.append("\tat " + element).append(StringUtils.LINE_SEPARATOR);
    }
    Throwable ourCause = t.getCause();
    if (ourCause != null) {
      // Passes the top trace so the cause's frames can be trimmed against it.
      appendCauseTrace(sb, ourCause, "Caused by: ", mainTrace, causes);
    }
  }

  /**
   * The caption used for every nested cause below the first.
   */
  private static final String causedByPrefix = "Caused by: ";

  /**
   * Recursive, with one call per cause, so the recursion depth equals the length of the cause
   * chain.
   */
  private static void appendCauseTrace(StringBuilder sb, Throwable t, String caption,
      StackTraceElement[] mainTrace, Set<Throwable> causes) {
    // The set compares by identity, so only the same throwable object counts as seen. Printing the
    // marker and returning ends the recursion on a cycle.
    if(causes.contains(t)) {
      sb.append("\t[CIRCULAR REFERENCE:" + t.getMessage() + "]").append(
          StringUtils.LINE_SEPARATOR);
      return;
    }
    causes.add(t);
    StackTraceElement[] trace = t.getStackTrace() != null ? t.getStackTrace()
        : new StackTraceElement[0];
    // Walks both traces from their last frames while the frames are equal. For example, with 5
    // frames against 8 and the last 3 equal, m stops at 1, framesInCommon is 5 - 1 - 1 = 3, frames
    // 0 and 1 are printed, then "... 3 more".
    int m = trace.length - 1;
    int n = mainTrace.length - 1;
    while (m >= 0 && n >= 0 && trace[m].equals(mainTrace[n])) {
      m--;
      n--;
    }
    int framesInCommon = trace.length - 1 - m;
    sb.append(caption).append(t.getMessage()).append(StringUtils.LINE_SEPARATOR);
    for (int i = 0; i <= m; i++) {
      sb.append("\tat " + trace[i]).append(StringUtils.LINE_SEPARATOR);
    }
    // When no trailing frames match, no "more" line is written.
    if (framesInCommon != 0) {
      sb.append("\t... " + framesInCommon + " more").append(
          StringUtils.LINE_SEPARATOR);
    }
    Throwable ourCause = t.getCause();
    if (ourCause != null) {
      // Passes this cause's own trace, not the top one, so each level is trimmed only against its
      // direct parent.
      appendCauseTrace(sb, ourCause, causedByPrefix, trace, causes);
    }
  }

}
