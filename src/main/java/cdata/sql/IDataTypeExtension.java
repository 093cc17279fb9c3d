package cdata.sql;

/**
 * Marks a provider's data type extension, which the connection loads by class name and registers.
 */
public interface IDataTypeExtension {
}
