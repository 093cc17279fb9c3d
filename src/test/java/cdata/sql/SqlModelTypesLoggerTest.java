package cdata.sql;

import static org.junit.jupiter.api.Assertions.*;

import IxriRo.LogCategory;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SqlModelTypesLoggerTest {

	static class ListLogger extends BaseCoreLogger {
		final List<String> lines = new ArrayList<String>();

		ListLogger() {
			super("7");
		}

		public boolean isReady() { return true; }

		public void writeMessage(int level, String message) { lines.add(message); }
	}

	@Test
	void modulesFilterWhatIsWrittenAndVerbosityCapsIt() {
		ListLogger logger = new ListLogger();
		logger.verbosity = 2;
		logger.setModules("DEFAULT;-SQL");

		logger.log(1, LogCategory.sqlCache, "hidden");
		logger.log(3, LogCategory.exec, "too verbose");
		logger.log(2, LogCategory.exec, "Query {0} took {1} ms", "q1", 5);

		assertEquals(1, logger.lines.size(), logger.lines.toString());
		String line = logger.lines.get(0);
		assertTrue(line.endsWith("Query q1 took 5 ms"), line);
		assertTrue(line.contains("7"), line);
		assertTrue(logger.isEnabled(1, LogCategory.meta));
		assertFalse(logger.isEnabled(1, LogCategory.sql));
	}
}
