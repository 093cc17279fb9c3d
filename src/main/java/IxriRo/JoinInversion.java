package IxriRo;

import cdata.sql.JoinType;
import cdata.sql.SqlJoin;
import cdata.sql.SqlParser;
import cdata.sql.SqlModifier;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

/**
 * The rewrite the planner asks for when a join can be planned only the other way round: the two
 * tables of the query's join change places (A LEFT JOIN B becomes B RIGHT JOIN A, and the other
 * way; INNER, FULL and CROSS joins keep their type). Only a join of two tables is inverted.
 */
public class JoinInversion extends SqlModifier {
	private final SqlStatement statement;
	private final PushdownException request;
	private final QueryTracer tracer;

	public JoinInversion(SqlStatement statement, PushdownException request, QueryTracer tracer) {
		this.statement = statement;
		this.request = request;
		this.tracer = tracer;
	}

	private static JoinType inverted(JoinType type) {
		switch (type) {
			case LEFT:
				return JoinType.RIGHT;
			case RIGHT:
				return JoinType.LEFT;
			case INNER:
			case FULL:
			case CROSS:
				return type;
			default:
				return null;
		}
	}

	@Override
	public boolean modify(SqlParser parser) throws Exception {
		SqlQueryStatement query = parser.getSelect();
		if (!(query instanceof SqlSelectStatement) || query.getTable() == null)
			return false;
		SqlTable left = query.getTable();
		SqlJoin join = left.getJoin();
		if (join == null || join.getTable() == null || join.getTable().getJoin() != null)
			return false;
		JoinType type = inverted(join.getJoinType());
		if (type == null)
			return false;
		SqlTable right = join.getTable();
		SqlTable newRight = SqlTable.createBuilder(left).setJoin(null).build();
		SqlTable newLeft = SqlTable.createBuilder(right)
				.setJoin(new SqlJoin(type, newRight, join.getCondition(), join.isEach(), join.hasOuter())).build();
		((SqlSelectStatement) query).setTable(newLeft);
		tracer.log("Join of " + left.getAlias() + " and " + right.getAlias() + " inverted to " + type, LogLevel.COMMENTS);
		return true;
	}
}
