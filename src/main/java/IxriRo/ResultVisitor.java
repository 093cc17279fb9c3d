/*
 * Single-method callback that receives a ResultContext and may throw any exception.
 */
package IxriRo;

public interface ResultVisitor
{
	public void accept(ResultContext resultContext) throws Exception;

}
