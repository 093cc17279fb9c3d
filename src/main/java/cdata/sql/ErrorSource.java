/*
 * Names where an error arose; format prints it first on each record's line.
 */
package cdata.sql;

public enum ErrorSource {
	HTTP,
	TCP,
	TLS,
	SQL,
	STMT,
	OAUTH,
	METADATA,
	CLUSTER,
	STORAGE,
	DATA_SOURCE,
	RSB,
	BULK,
	CORE,
}
