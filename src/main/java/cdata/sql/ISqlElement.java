package cdata.sql;

/** Marks a node of the statement model. */
public interface ISqlElement {
}
