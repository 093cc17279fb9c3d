package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.DriverException;
import cdata.sql.ErrorCodes;
import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;

import java.sql.SQLClientInfoException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLNonTransientException;

import org.junit.jupiter.api.Test;

class CoreErrorsTest {

  private static ErrorRecord.Builder record(int code, String message) {
    return new ErrorRecord.Builder().withCode(code).withMessage(message);
  }

  @Test
  void errorRecordBecomesSqlExceptionWithCodeMessageAndState() {
    DriverException e = ErrorFactory.toDriverException(record(196609, "Cannot reach the server.").build());
    SQLException sql = SqlErrors.toSqlException(e);
    assertInstanceOf(SQLClientInfoException.class, sql);
    assertEquals("08001", sql.getSQLState());
    assertEquals(196609, sql.getErrorCode());
    assertTrue(sql.getMessage().contains("Cannot reach the server."), sql.getMessage());
    assertSame(e, sql.getCause());

    // A record's own SQLSTATE and vendor code are passed on.
    DriverException server = ErrorFactory.toDriverException(record(ErrorCodes.SQL_SYNTAX_ERROR, "Bad SQL.")
        .withProperty(ErrorRecord.PRP_EXCEPTION_SQLSTATE, "42000")
        .withProperty(ErrorRecord.PRP_EXCEPTION_VENDOR_CODE, "1064").build());
    SQLException s2 = SqlErrors.toSqlException(server);
    assertEquals("42000", s2.getSQLState());
    assertEquals(1064, s2.getErrorCode());
  }

  @Test
  void recordsWithoutStateFallBackAndSpecialCodesMap() {
    // No SQLSTATE anywhere: HY000 with the exception's code.
    SQLException plain = SqlErrors.toSqlException(ErrorFactory.toDriverException(record(ErrorCodes.CORE_TIMEOUT, "Timed out.").build()));
    assertEquals("HY000", plain.getSQLState());
    assertEquals(ErrorCodes.CORE_TIMEOUT, plain.getErrorCode());

    // Missing required columns: a data exception with 07007.
    SQLException missing = SqlErrors.toSqlException(ErrorFactory.toDriverException(record(393218, "Column X is required.")
        .withProperty(ErrorRecord.PRP_EXCEPTION_REQUIRED_COLUMNS, "X").build()));
    assertInstanceOf(SQLDataException.class, missing);
    assertEquals("07007", missing.getSQLState());

    // Access denied codes are non-transient.
    SQLException denied = SqlErrors.toSqlException(ErrorFactory.toDriverException(record(65539, "Denied.").build()));
    assertInstanceOf(SQLNonTransientException.class, denied);
    assertEquals("42506", denied.getSQLState());

    assertNull(SqlErrors.toSqlException(null));
  }

  @Test
  void retryableAndOAuthErrorsAreToldApart() {
    RetryableException busy = new RetryableException("429", "Too many requests.");
    busy.setRetryWaitTimeMs(2000);
    DriverException retry = ErrorFactory.wrap(busy, ErrorSource.HTTP);
    assertTrue(DriverErrors.isRetryable(retry));
    assertFalse(DriverErrors.isRefreshOAuth(retry));
    assertEquals(2000, DriverErrors.getRetryWaitTimeMs(retry));

    DriverException oauth = ErrorFactory.wrap(new OAuthException("Token expired.", "28000"), ErrorSource.OAUTH);
    assertTrue(DriverErrors.isRefreshOAuth(oauth));
    assertFalse(DriverErrors.isRetryable(oauth));
    assertSame(oauth, ErrorFactory.getAuthenticationError(oauth));

    // Outside a DriverException the OAuth error is found among the causes.
    CodedException wrapped = new CodedException("x", "wrapper", new OAuthException("Token expired.", "28000"));
    assertFalse(DriverErrors.isRefreshOAuth(wrapped));
    assertInstanceOf(OAuthException.class, ErrorFactory.getAuthenticationError(wrapped));

    // Clearing the retry behavior leaves the error no longer retryable.
    assertFalse(DriverErrors.isRetryable(DriverErrors.clearRetryBehavior(retry)));
  }

  @Test
  void engineWarningsAreChainedAfterExistingOnes() {
    java.sql.SQLWarning start = new java.sql.SQLWarning("first");
    java.sql.SQLWarning head = SqlErrors.chainWarnings(start, java.util.List.of(
        new cdata.sql.SQLWarning("second", "01004", 7, null), new cdata.sql.SQLWarning("third")));
    assertSame(start, head);
    assertEquals("second", head.getNextWarning().getMessage());
    assertEquals("01004", head.getNextWarning().getSQLState());
    assertEquals(7, head.getNextWarning().getErrorCode());
    assertEquals("third", head.getNextWarning().getNextWarning().getMessage());

    java.sql.SQLWarning only = SqlErrors.chainWarnings(null, java.util.List.of(new cdata.sql.SQLWarning("alone")));
    assertEquals("alone", only.getMessage());
    assertNull(SqlErrors.chainWarnings(null, null));
  }

  @Test
  void codeLookupPrefersTheRecordProperty() {
    CodedException coded = new CodedException("E1", "m");
    assertEquals("E1", DriverErrors.errorCode(null, coded));
    ErrorRecord r = new ErrorRecord.Builder().withProperty(ErrorRecord.PRP_EXCEPTION_CODE, "E2").withMessage("m2").build();
    assertEquals("E2", DriverErrors.errorCode(r, coded));
    assertEquals("m2", DriverErrors.errorMessage(r, coded));
    assertEquals("", DriverErrors.errorCode(null, new RuntimeException()));
  }
}
