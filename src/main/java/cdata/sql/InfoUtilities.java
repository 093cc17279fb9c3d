package cdata.sql;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Helpers for metadata entries and their extra info, which is a flat list of name/value pairs.
 */
public class InfoUtilities {
	/**
	 * The value of the last pair with the given name (names compare ignoring case), or null.
	 */
	public static String findExtraInfo(List<String> pairs, String name) {
		if (pairs == null || name == null) return null;
		String value = null;
		for (int i = 0; i + 1 < pairs.size(); i += 2) {
			if (name.equalsIgnoreCase(pairs.get(i))) value = pairs.get(i + 1);
		}
		return value;
	}

	public static String[] listExtraInfoNames(List<String> pairs) {
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		if (pairs != null) {
			for (int i = 0; i + 1 < pairs.size(); i += 2) names.add(pairs.get(i));
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * A new list holding the entry's extra info as name/value pairs.
	 */
	public static List cloneExtraInfo(IExtraInfo info) {
		List<String> pairs = new ArrayList<String>();
		if (info == null) return pairs;
		for (String name : info.listExtraInfoNames()) {
			pairs.add(name);
			pairs.add(info.getExtraInfo(name));
		}
		return pairs;
	}

	/**
	 * Each column as a result set column named as in its table; null stays null.
	 */
	public static ColumnInfo[] convertToMetaInfos(ColumnInfo[] columns) {
		if (columns == null) return null;
		ColumnInfo[] infos = new ColumnInfo[columns.length];
		for (int i = 0; i < columns.length; i++) {
			ColumnInfo c = columns[i];
			infos[i] = c instanceof MetaInfo ? c
					: MetaInfo.createFrom(c.getOrdinal(), c.getTableName(), c.getTableAlias(), c.getColumnName(),
							c.getColumnAlias(), c);
		}
		return infos;
	}
}
