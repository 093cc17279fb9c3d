package IxriRo;

import java.util.ArrayList;
import java.util.List;

/**
 * Ties a derived table or correlated sub-query to the query around it. It holds the outer columns
 * the sub-query reads (its parameters), the evaluator items bound in it, the outer row whose values
 * the parameters take while it runs, and the evaluation context it runs under. The sub-query's
 * DataStore carries it (setTransaction), and its QueryEngineContext hands it on (getTableInfo).
 */
public class SubQueryBinding {
	private final List<SubQueryParameter> parameters;
	private List items = new ArrayList();
	private EvaluatorRow values;
	private EvaluatorContext context;

	public SubQueryBinding(List<SubQueryParameter> parameters) {
		this.parameters = parameters == null ? new ArrayList<SubQueryParameter>() : parameters;
	}

	public List<SubQueryParameter> getParameters() {
		return parameters;
	}

	public List getItems() {
		return items;
	}

	public void setItems(List items) {
		this.items = items == null ? new ArrayList() : items;
	}

	/**
	 * The current outer row, or null before the first one.
	 */
	public EvaluatorRow getValues() {
		return values;
	}

	public void setValues(EvaluatorRow values) {
		this.values = values;
	}

	public EvaluatorContext getContext() {
		return context;
	}

	public void setContext(EvaluatorContext context) {
		this.context = context;
	}
}
