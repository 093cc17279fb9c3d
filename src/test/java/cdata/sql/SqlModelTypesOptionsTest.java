package cdata.sql;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SqlModelTypesOptionsTest {

	@Test
	void firstConfiguredValueWinsAndGettersCheckTheType() {
		DbOptionBuilder options = new DbOptionBuilder()
				.config(DbOptions.CaseSensitive, true)
				.config(DbOptions.CaseSensitive, false)
				.config(DbOptions.CatalogProperty, new String[] { "a", "b" })
				.config(DbOptions.APICallLimit, "10")
				.config(DbOptions.AllowDateLiterals, null)
				.config(DbOptions.AllowDateLiterals, true);

		assertTrue(options.getConfigAsBoolean(DbOptions.CaseSensitive));
		assertEquals("a,b", options.getConfigAsString(DbOptions.CatalogProperty));
		assertEquals(-1, options.getConfigAsInteger(DbOptions.APICallLimit));
		assertFalse(options.getConfigAsBoolean(DbOptions.AllowDateLiterals, false));
		assertEquals("dflt", options.getConfigAsObject(DbOptions.AllowDateLiterals, "dflt"));

		DbOptionBuilder copy = new DbOptionBuilder().config(DbOptions.CaseSensitive, false);
		copy.copy(options);
		assertTrue(copy.getConfigAsBoolean(DbOptions.CaseSensitive));
		options.clear();
		assertEquals("", options.getConfigAsString(DbOptions.CatalogProperty));
	}
}
