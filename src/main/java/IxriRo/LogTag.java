package IxriRo;

/**
 * LogCategory's constants under the names some callers use.
 */
public final class LogTag {
  public static final LogCategory info = LogCategory.info;
  public static final LogCategory infoConnect = LogCategory.infoConnect;
  public static final LogCategory execOrigin = LogCategory.execOrigin;
  public static final LogCategory auth = LogCategory.auth;
  public static final LogCategory AUTH = LogCategory.AUTH;
  public static final LogCategory sslCertificate = LogCategory.sslCertificate;
  public static final LogCategory sqlCache = LogCategory.sqlCache;
  public static final LogCategory sqlTransaction = LogCategory.sqlTransaction;
  public static final LogCategory metaSchema = LogCategory.metaSchema;
  public static final LogCategory funcErrorMessage = LogCategory.funcErrorMessage;
  public static final LogCategory tcp = LogCategory.tcp;
  public static final LogCategory GENERAL = LogCategory.GENERAL;
  public static final LogCategory EXCEPTION = LogCategory.EXCEPTION;
  public static final LogCategory TRANSFER = LogCategory.TRANSFER;
  /** The category of the metadata cache's table clean-up. */
  public static final LogCategory D = LogCategory.metaCache;

  private LogTag() {
  }
}
