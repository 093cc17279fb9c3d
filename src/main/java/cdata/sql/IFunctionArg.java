package cdata.sql;

/**
 * An argument of a function as known before it runs: the column it reads (dynamic binding) or
 * its constant value (static binding); either may be null.
 */
public interface IFunctionArg {
	ColumnInfo getDynamicBinding();

	SqlValue getStaticBinding();
}
