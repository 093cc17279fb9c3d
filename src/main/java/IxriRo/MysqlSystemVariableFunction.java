/*
 * Reads a MySQL system variable. The arguments are the variable name, the scope and the connection
 * id, and the connection's global or session variable map supplies the value.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

class MysqlSystemVariableFunction extends AbstractSqlFunction {
	public static final String FUNCTION_NAME = "MYSQL_SYSTEM_VARIABLE";

	public MysqlSystemVariableFunction(FunctionContext context) {
		super(context, FUNCTION_NAME, Types.VARCHAR, 3, 3);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
		
		String connectionId = (String) args[ 2 ], scope = (String) args[ 1 ];
		String varName = (String) args[ 0 ];
		
		VariableMap vars = null;
		BaseCharsetInfo cns = (BaseCharsetInfo) SessionRegistry.getConnection(connectionId);
		// Only a scope equal to GLOBAL selects the global map; any other scope, null included,
		// reads the session map.
		if(StringUtils.isEqual("GLOBAL", scope)){
			vars = cns.getVariables().global;
		}else{
			vars = cns.getVariables().session;
		}
		Object o = vars.getValue(varName);
		return o;
	}
	
}
