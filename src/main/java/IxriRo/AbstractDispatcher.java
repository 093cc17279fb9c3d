/*
 * Base query handler: its constructor hands the parameters to the subclass's configure, and handle
 * sends each query to executeQuery when it has no target, otherwise to execute, letting any
 * exception propagate unchanged.
 */
package IxriRo;

public abstract class AbstractDispatcher <R, P>
	implements QueryHandler<R,P>
{
	protected AbstractDispatcher(P parameters)
	{
		// configure runs inside this constructor, before any subclass field initializers or
		// constructor body, so it cannot rely on subclass state.
		initialize(parameters);
	}

	public abstract R newResult();

	private R executeChecked(Query<P> query, P params)
		throws Exception
	{
		try{return execute(query, params);}catch(Exception e){throw e;}
	}

	private R executeTracked(DirectQuery<P> query, P params)
		throws Exception
	{
		try{return executeQuery(query, params);}catch(Exception e){throw e;}
	}

	protected abstract R execute(Query<P> query, P params)
		throws Exception;

	protected abstract R executeQuery(DirectQuery<P> query, P params)
		throws Exception;

	@Override
	public R handle(Query<P> query, P params)
		throws Exception
	{
		R result = null;
		
		// a query without a target is handled directly
		if(query.getTarget() == null)
		{
			// Such a query must be a DirectQuery, or this cast throws ClassCastException.
			result = executeTracked((DirectQuery<P>)query, params);
		}
		else if(query instanceof Query)
		{
			result = executeChecked(query, params);
		}
		return result;
	}

	private void initialize(P parameters)
	{
		configure(parameters);
	}

	protected abstract void configure(P parameters);
}
