package cdata.sql;

import java.util.ArrayList;

/**
 * The parameters of one statement execution, in position order; also found by name.
 */
public class QueryParameterCollection extends ArrayList<QueryParameter> {
	private static final long serialVersionUID = 1L;

	public QueryParameterCollection() {
	}

	public QueryParameterCollection(int capacity) {
		super(capacity);
	}

	/**
	 * The parameter with the given name ("@p1" and "p1" match), or null.
	 */
	public QueryParameter get(String name) {
		for (QueryParameter p : this) {
			if (p != null && p.hasName(name)) return p;
		}
		return null;
	}
}
