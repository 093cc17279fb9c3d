package IxriRo;

import cdata.sql.SqlParser;
import cdata.sql.SqlModifier;

/**
 * The rewrite for a query whose merge join could not be done: the query itself stays as it is and
 * runs again with the merge join turned off, which ExecModel records on the statement
 * ("disable_merge_join"). modify reports the query as ready to run again.
 */
public class MergeJoinDisabler extends SqlModifier {
	@Override
	public boolean modify(SqlParser parser) throws Exception {
		return parser != null && parser.getStatement() != null;
	}
}
