/*
 * Backs the SCHEMA function: it looks up database info by the string in its first argument and
 * returns that info's schema.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

class SchemaFunction extends SystemVariableFunctionBase
{
    public final static String NAME = "SCHEMA";
   
    public SchemaFunction(FunctionContext context)
    {
    	super (context, NAME, 12, 1, 1);
    }
   
   
    @Override
    public Object evaluate(FunctionEvaluationContext cxt, Object[] arg) throws Exception
    {
   		// Returns null if there is no argument, the first argument is null, or no database info is
   		// found. A non-String first argument throws ClassCastException.
   		if (arg != null && arg.length > 0)
   		{
   			String cnprop = (String)arg[0];

   			if (cnprop != null)
   			{
   				DatabaseInfo schema = functionContext.getDatabaseInfo(cnprop);
   				if (schema != null)
   					return schema.getSchema();
   			}
   		}
   		
    	return null;
    }
}
