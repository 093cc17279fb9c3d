package IxriRo;

/**
 * Adds nothing to BaseStatement beyond passing the context on.
 */
public class WrappedStatement extends BaseStatement {

	public WrappedStatement(QueryContext context) {
		super(context);
	}
}
