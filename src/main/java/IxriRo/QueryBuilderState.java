/*
 * Wraps a named QueryState and forwards each add and put straight into that state's lists and
 * maps, so the changes are visible through getState and to anyone else holding the same
 * QueryState.
 */
package IxriRo;

import java.util.Hashtable;
import java.util.Vector;

class QueryBuilderState {

	String name;
	String alias;
	QueryState state;

	QueryBuilderState(String name, QueryState definition) {
		this.name = name;
		this.state = definition;
		// aliasName must be non-null; an empty alias falls back to the name.
		alias = (definition.aliasName.equals(""))?name:definition.aliasName;
	}

	public void addInnerQuery(QueryState qs) {
		state.innerQueries.add(qs);
		
	}

	public void addOuterQuery(QueryState qs) {
		state.outerQueries.add(qs);
	}

	public void putNamedQuery(String name, QueryState qs) {
		state.namedQueries.put(name, qs);
		
	}

	public void addUnion(QueryState qs) {
		state.unions.add(qs);
	}

	public void addHaving(QueryState qs) {
		state.havingClauses.add(qs);		
	}

	public void addWhere(QueryState qs) {
		state.whereClauses.add(qs);
	}

	public void addGroupBy(QueryState qs) {
		state.groupByClauses.add(qs);
	}

	public void addOrderBy(QueryState qs) {
		state.orderByClauses.add(qs);
	}

	public void addSelectItem(QueryState qs) {
		state.selectItems.add(qs);		
	}

	/**
	 * Replaces the mappings table reference outright rather than merging into the existing one.
	 */
	public void setMappings(Hashtable<String, Vector<String>> mappings) {
		state.mappings = mappings;		
	}

	public void putAlias(String k, String v) {
		state.aliases.put(k, v);		
	}

	public void putAliasType(String k, String v) {
		state.aliasTypes.put(k, v);		
	}

	public String getName() {
		return name;
	}

	public QueryState getState() {
		return state;
	}
	
	

}
