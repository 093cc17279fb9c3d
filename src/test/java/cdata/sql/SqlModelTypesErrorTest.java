package cdata.sql;

import static org.junit.jupiter.api.Assertions.*;

import IxriRo.OAuthException;
import IxriRo.QueryException;
import IxriRo.RetryRule;
import IxriRo.RetryableException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SqlModelTypesErrorTest {

	@Test
	void refiningKeepsTheOlderVendorCodeAndLetsTheNewerPropertyWin() throws Exception {
		DriverException ex = new DriverException(new ErrorRecord.Builder()
				.withSource(ErrorSource.DATA_SOURCE).withMessage("Access denied")
				.withProperty(ErrorRecord.PRP_EXCEPTION_VENDOR_CODE, "1045")
				.withProperty(ErrorRecord.PRP_EXCEPTION_SQLSTATE, "28000").build());
		DriverException same = DriverException.refine(ex, new ErrorRecord.Builder()
				.withCode(ErrorCodes.TCP_AUTH_FAILED).withMessage("Login failed")
				.withProperty(ErrorRecord.PRP_EXCEPTION_SQLSTATE, "08004").buildDefaults());

		assertSame(ex, same);
		assertEquals(1045, ex.code());
		assertEquals("08004", ex.findFirstProperty(ErrorRecord.PRP_EXCEPTION_SQLSTATE));
		assertEquals("Login failed", ex.getMessage());
		assertEquals(ErrorSource.TCP, ex.top().source());

		List<String> visited = new ArrayList<String>();
		ex.visit(new IDriverExceptionVisitor() {
			public void exceptionInfo(String message) { visited.add("info:" + message); }
			public void nextRecordFromTop(String source, int code, String message, String frame, Map<String, String> p) {
				visited.add(source + ":" + message);
			}
		});
		assertEquals(List.of("info:Login failed", "TCP:Login failed", "DATA_SOURCE:Access denied"), visited);
	}

	@Test
	void refiningForeignExceptionsPicksTheBehavior() {
		ErrorRecord record = new ErrorRecord(ErrorSource.HTTP, "failed");
		assertTrue(DriverException.refine(new QueryException("q", "HY000"), record).getBehavior()
				instanceof ErrorBehavior.RefreshCredentialFile);
		ErrorBehavior oauth = DriverException.refine(new OAuthException("token expired", "28000"), record).getBehavior();
		assertTrue(oauth instanceof ErrorBehavior.RefreshOAuth);
		assertNull(DriverException.refine(new IllegalStateException("x"), record).getBehavior());

		RetryRule rule = new RetryRule();
		rule.setValue("rate limit");
		rule.setMatch("contains");
		rule.setWaitTime(250);
		RetryableException retryable = new RetryableException("429", "Too many requests");
		rule.applyTo(retryable);
		ErrorBehavior behavior = DriverException.refine(retryable, record).getBehavior();
		ErrorBehavior.Retry retry = assertInstanceOf(ErrorBehavior.Retry.class, behavior);
		assertEquals(250, retry.retryWaitTimeMs);
		assertEquals(-1, retry.maximumRequests);
		assertSame(rule, retry.matchedRetryConfig);
	}
}
