package cdata.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class SqlModelTypesInfoTest {

	@Test
	void extraInfoPairsOverrideAndSurviveCopies() {
		ColumnInfo column = new ColumnInfo(1, "cat", "dbo", "Orders", "Id", Types.INTEGER, 0, 10, 10, 0, false,
				false, false, false, false, true, true, null, null,
				Arrays.asList("InternalTableName", "orders_v2", "IsPseudoColumn", "false", "InternalTableName", ""));

		assertEquals("", column.getExtraInfo("internaltablename"));
		assertArrayEquals(new String[] { "InternalTableName", "IsPseudoColumn" }, column.listExtraInfoNames());
		assertNull(column.getExtraInfo("Missing"));

		Hashtable<String, String> mark = new Hashtable<String, String>();
		mark.put("IsPseudoColumn", "true");
		ColumnInfo marked = ColumnInfo.createFrom(column, mark);
		assertEquals("true", marked.getExtraInfo("IsPseudoColumn"));
		assertEquals("false", column.getExtraInfo("IsPseudoColumn"));

		ColumnInfo[] metas = InfoUtilities.convertToMetaInfos(new ColumnInfo[] { marked });
		assertTrue(metas[0] instanceof MetaInfo);
		assertEquals("true", metas[0].getExtraInfo("IsPseudoColumn"));
		assertEquals("Orders", metas[0].getTableAlias());
		assertTrue(metas[0].getIsKey());
	}
}
