package cdata.sql;

import java.util.List;

/**
 * A catalog of the data source.
 */
public class CatalogInfo extends InfoBase {
	private final String catalogName;

	public CatalogInfo(String catalogName, List extraInfo) {
		super(extraInfo);
		this.catalogName = catalogName;
	}

	public String getCatalogName() { return catalogName; }
}
