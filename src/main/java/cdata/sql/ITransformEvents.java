package cdata.sql;

/**
 * Marks the handler a bulk transfer calls while it transforms a result on its way to a cache
 * table; the cache part's EventResultSet decides the calls.
 */
public interface ITransformEvents {
}
