package cdata.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * What the data source reports when it prepares a statement: the statement's parameters.
 */
public class PreparedResult {
	private final List<PreparedParameterInfo> parameters = new ArrayList<PreparedParameterInfo>();

	public PreparedResult(List<PreparedParameterInfo> parameters) {
		if (parameters != null) this.parameters.addAll(parameters);
	}

	public List<PreparedParameterInfo> getParameters() {
		return parameters;
	}
}
