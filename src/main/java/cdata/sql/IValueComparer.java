package cdata.sql;

/**
 * Compares two values; the result is a Boolean, or null when the comparison is unknown.
 */
public interface IValueComparer {
	Object compare(Object left, Object right, ComparisonType comparisonType) throws Exception;
}
