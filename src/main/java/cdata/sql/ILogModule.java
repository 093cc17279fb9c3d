package cdata.sql;

/**
 * A logging module: a name and sub-name, plus the ids and code that decorate a log line. The with*
 * methods return an annotated module.
 */
public interface ILogModule {
	String lookupName();

	ILogModule withQryId(String extra);

	ILogModule withConnId(String extra);

	ILogModule withThreadId(long threadId);

	ILogModule withModExtra(String extra);

	ILogModule withCode(String code);

	String qryId();

	String connId();

	String threadId();

	String sub();

	String name();

	String code();

	String build();

	void build(StringBuilder builder);
}
