package cdata.sql;

import java.util.Map;

/**
 * Receives a DriverException's message, then each of its error records from the top down.
 */
public interface IDriverExceptionVisitor {
	void exceptionInfo(String message) throws Exception;

	void nextRecordFromTop(String source, int code, String message, String stackFrame,
			Map<String, String> properties) throws Exception;
}
