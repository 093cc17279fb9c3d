package cdata.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;

import org.junit.jupiter.api.Test;

class SqlModelTypesParameterTest {

	@Test
	void parametersAreFoundByPositionAndByName() {
		QueryParameterCollection parameters = new QueryParameterCollection(2);
		parameters.add(new QueryParameter("@p1", Types.INTEGER, 7));
		parameters.add(new QueryParameter("Name", "x"));

		assertEquals(7, parameters.get(0).getOriginalValue());
		assertSame(parameters.get(0), parameters.get("p1"));
		assertSame(parameters.get(1), parameters.get("@name"));
		assertNull(parameters.get("p3"));
		assertEquals(Types.VARCHAR, parameters.get(1).getDataType());
		assertEquals(0, parameters.get(1).getDirection());
	}
}
