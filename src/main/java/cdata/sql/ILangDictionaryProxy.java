package cdata.sql;

/**
 * Looks up the localized form of a message format.
 */
public interface ILangDictionaryProxy {
	String localizedFormat(String format);
}
