package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ErrorSource;
import cdata.sql.MetaInfo;

/**
 * <p>
 * Description: List of ColumnInfo objects.
 * </p>
 */
public class ColumnInfoList extends InfoList<ColumnInfo> {

    /**
     * Initialize list
     */
    public ColumnInfoList(ColumnInfo[] columnInfos) {
        // The constructors only take ColumnInfo objects, which the casts in getColumnInfo and the
        // adapter overrides rely on.
        super (columnInfos);
    }

    /**
     * Single-arg constructor for column info list
     * @param columnInfo info
     */
    public ColumnInfoList(ColumnInfo columnInfo) {
        super (columnInfo);
    }

    /**
     * Default constructor for a new column info list
     */
    public ColumnInfoList() {
        // Starts empty; items are added later through addItem, as filterColumns does.
        super (new ColumnInfo[0]);
    }

    /**
     * Return column metadata for a column.
     * 
     * @param columnIndex
     *            Parameter column index
     * @return Parameter column metadata
     * @throws CodedException
     *             Invalid column index
     */
    public ColumnInfo getColumnInfo(int columnIndex) throws CodedException {
        return (ColumnInfo) getItemAt(columnIndex);
    }

    /**
     * Return column metadata for a column.
     * 
     * @param columnName
     *            Column name
     * @return Parameter column metadata
     * @throws CodedException
     *             Invalid column name
     */
    public ColumnInfo getColumnInfo(String columnName) throws CodedException {
        return (ColumnInfo) getItemByName(columnName);
    }

    /**
     * Returns column ordinal value for the column at the specified index
     * 
     * Parameters:
     * columnIndex 
     * The index of the column
     * Returns:
     * the position of the selected column in the parent table
     * Throws:
     * CodedException 
     * if the index is not valid
     */
    public int getOrdinal(int columnIndex) throws CodedException {
        // Each per-column getter below looks up the ColumnInfo first and then reads one property.
        // A bad index or name therefore throws before any property is read.
        return getColumnInfo(columnIndex).getOrdinal();
    }

    /**
     * Returns column ordinal value for the specified column
     * 
     * Parameters:
     * columnName 
     * The name of the column
     * Returns:
     * the position of the selected column in the parent table
     * Throws:
     * CodedException 
     * if the column name is not valid
     */
    public int getOrdinal(String columnName) throws CodedException {
        return getColumnInfo(columnName).getOrdinal();
    }

    /**
     * Return the name of the catalog containing the parameter table.
     * 
     * @param columnIndex
     *            Parameter column index
     * @return Name of the catalog containing the parameter table
     * @exception CodedException
     *                Invalid column index
     */
    public String getCatalogName(int columnIndex) throws CodedException {
        return getColumnInfo(columnIndex).getCatalogName();
    }

	/**
	 * Return the name of the catalog containing the specified column's table.
	 * 
	 * @param columnName
	 *            Column name
	 * @return Name of the catalog containing the specified column's table
	 * @throws CodedException
	 *             Invalid column name
	 */
	public String getCatalogName(String columnName) throws CodedException {
		return getColumnInfo(columnName).getCatalogName();
	}

	/**
	 * Return the name of the schema containing the parameter table.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return Name of the schema containing the parameter table
	 * @throws CodedException
	 *             Invalid column index
	 */
	public String getSchemaName(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getSchemaName();
	}

	/**
	 * Return the name of the schema containing the specified column's table.
	 * 
	 * @param columnName
	 *            Column name
	 * @return Name of the schema containing the specified column's table
	 * @throws CodedException
	 *             Invalid column name
	 */
	public String getSchemaName(String columnName) throws CodedException {
		return getColumnInfo(columnName).getSchemaName();
	}

	/**
	 * Return the name of the table containing the parameter column.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return Name of the table containing the parameter column
	 * @throws CodedException
	 *             Invalid column index
	 */
	public String getTableName(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getTableName();
	}

	/**
	 * Return the name of the table containing the specified column.
	 * 
	 * @param columnName
	 *            Column name
	 * @return Name of the table containing the specified column.
	 * @throws CodedException
	 *             Invalid column name
	 */
	public String getTableName(String columnName) throws CodedException {
		return getColumnInfo(columnName).getTableName();
	}

	/**
	 * Return the name of the parameter column.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return Name of the parameter column
	 * @throws CodedException
	 *             Invalid column index
	 */
	public String getColumnName(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getColumnName();
	}

	/**
	 * Return the name of the specified column.
	 * 
	 * @param columnName
	 *            Column name
	 * @return Name of the specified column
	 * @throws CodedException
	 *             Invalid column name
	 */
	public String getColumnName(String columnName) throws CodedException {
		return getColumnInfo(columnName).getColumnName();
	}

	/**
	 * Return the alias of the parameter column.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return Alias of the parameter column
	 * @throws CodedException
	 *             Invalid column index
	 */
	public String getColumnAlias(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getColumnAlias();
	}

	/**
	 * Return the alias of the specified column.
	 * 
	 * @param columnName
	 *            Column name
	 * @return Alias of the specified column
	 * @throws CodedException
	 *             Invalid column name
	 */
	public String getColumnAlias(String columnName) throws CodedException {
		return getColumnInfo(columnName).getColumnAlias();
	}

	/**
	 * Return the SQL type of the parameter column.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return SQL type of the parameter column
	 * @throws CodedException
	 *             Invalid column index
	 */
	public int getDataType(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getDataType();
	}

	/**
	 * Return the SQL type of the specified column.
	 * 
	 * @param columnName
	 *            Column name
	 * @return SQL type of the specified column
	 * @throws CodedException
	 *             Invalid column name
	 */
	public int getDataType(String columnName) throws CodedException {
		return getColumnInfo(columnName).getDataType();
	}

	/**
	 * Return the name of the type of the parameter column.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return Name of the type of the parameter column
	 * @throws CodedException
	 *             Invalid column index
	 */
	public String getDataTypeName(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getDataTypeName();
	}

	/**
	 * Return the name of the type of the specified column.
	 * 
	 * @param columnName
	 *            Column name
	 * @return Name of the type of the specified column
	 * @throws CodedException
	 *             Invalid column name
	 */
	public String getDataTypeName(String columnName) throws CodedException {
		return getColumnInfo(columnName).getDataTypeName();
	}

	/**
	 * Return the maximal size of the parameter column.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return Maximal size of the parameter column
	 * @throws CodedException
	 *             Invalid column index
	 */
	public int getColumnSize(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getColumnSize();
	}

	/**
	 * Return the maximal size of the specified column.
	 * 
	 * @param columnName
	 *            Column name
	 * @return Maximal size of the specified column
	 * @throws CodedException
	 *             Invalid column name
	 */
	public int getColumnSize(String columnName) throws CodedException {
		return getColumnInfo(columnName).getColumnSize();
	}

	/**
	 * Return the precision of the parameter column.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return Precision of the parameter column
	 * @throws CodedException
	 *             Invalid column index
	 */
	public int getPrecision(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getPrecision();
	}

	/**
	 * Return the precision of the specified column.
	 * 
	 * @param columnName
	 *            Column name
	 * @return Precision of the specified column
	 * @throws CodedException
	 *             Invalid column name
	 */
	public int getPrecision(String columnName) throws CodedException {
		return getColumnInfo(columnName).getPrecision();
	}

	/**
	 * Return the scale of the parameter column.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return Scale of the parameter column
	 * @throws CodedException
	 *             Invalid column index
	 */
	public int getScale(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getScale();
	}

	/**
	 * Return the scale of the specified column.
	 * 
	 * @param columnName
	 *            Column name
	 * @return Scale of the specified column
	 * @throws CodedException
	 *             Invalid column name
	 */
	public int getScale(String columnName) throws CodedException {
		return getColumnInfo(columnName).getScale();
	}

	/**
	 * Return the description of the parameter column.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return Description of the parameter column
	 * @throws CodedException
	 *             Invalid column index
	 */
	public String getDescription(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getDescription();
	}

	/**
	 * Return the description of the specified column.
	 * 
	 * @param columnName
	 *            Column name
	 * @return Description of the specified column
	 * @throws CodedException
	 *             Invalid column name
	 */
	public String getDescription(String columnName) throws CodedException {
		return getColumnInfo(columnName).getDescription();
	}

	/**
	 * Return whether the parameter column's value is DB-generated.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return
	 *            <code>true</code> iff the parameter column's value is
	 *            DB-generated
	 * @throws CodedException
	 *             Invalid column index
	 */
	public boolean isDbGenerated(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getIsDbGenerated();
	}

	/**
	 * Return whether the specified column's value is DB-generated.
	 * 
	 * @param columnName
	 *            Column name
	 * @return <code>true</code> iff the specified column's value is DB-generated
	 * @throws CodedException
	 *             Invalid column name
	 */
	public boolean isDbGenerated(String columnName) throws CodedException {
		return getColumnInfo(columnName).getIsDbGenerated();
	}

	/**
	 * Return whether the parameter column is owned by the DB.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return
	 *            <code>true</code> iff the parameter column is owned by the DB
	 * @throws CodedException
	 *             Invalid column index
	 */
	public boolean isOwnedByDB(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getIsOwnedByDB();
	}

	/**
	 * Return whether the specified column is owned by the DB.
	 * 
	 * @param columnName
	 *            Column name
	 * @return <code>true</code> iff the specified column is owned by the DB
	 * @throws CodedException
	 *             Invalid column name
	 */
	public boolean isOwnedByDB(String columnName) throws CodedException {
		return getColumnInfo(columnName).getIsOwnedByDB();
	}

	/**
	 * Return whether the parameter column is hidden.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return
	 *            <code>true</code> iff the parameter column is hidden
	 * @throws CodedException
	 *             Invalid column index
	 */
	public boolean isHidden(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getIsHidden();
	}

	/**
	 * Return whether the specified column is hidden.
	 * 
	 * @param columnName
	 *            Column name
	 * @return <code>true</code> iff the specified column is hidden
	 * @throws CodedException
	 *             Invalid column name
	 */
	public boolean isHidden(String columnName) throws CodedException {
		return getColumnInfo(columnName).getIsHidden();
	}

	/**
	 * Return whether the value of the parameter column can be set to NULL.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return
	 *            <code>true</code> iff the value of the parameter column can be
	 *            set to NULL
	 * @throws CodedException
	 *             Invalid column index
	 */
	public boolean isNullable(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getIsNullable();
	}

	/**
	 * Return whether the value of the specified column can be set to NULL.
	 * 
	 * @param columnName
	 *            Column name
	 * @return <code>true</code> iff the value of the specified column can be
	 *         set to NULL
	 * @throws CodedException
	 *             Invalid column name
	 */
	public boolean isNullable(String columnName) throws CodedException {
		return getColumnInfo(columnName).getIsNullable();
	}

	/**
	 * Return whether the value of the parameter column is read-only.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return <code>true</code> iff the value of the parameter column is
	 *         read-only
	 * @throws CodedException
	 *             Invalid column index
	 */
	public boolean isReadonly(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getIsReadonly();
	}

	/**
	 * Return whether the value of the specified column is read-only.
	 * 
	 * @param columnName
	 *            Column name
	 * @return
	 *            <code>true</code> iff the value of the specified column is
	 *            read-only
	 * @throws CodedException
	 *             Invalid column name
	 */
	public boolean isReadonly(String columnName) throws CodedException {
		return getColumnInfo(columnName).getIsReadonly();
	}

	/**
	 * Return whether the parameter column is a key column or part of a key.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return Whether the parameter is a key column or part of a key
	 * @throws CodedException
	 *             Invalid column index
	 */
	public boolean isKey(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getIsKey();
	}

	/**
	 * Return whether the specified column is a key column or part of a key.
	 * 
	 * @param columnName
	 *            Column name
	 * @return
	 *            Whether the specified column is a key column or part of a key
	 * @throws CodedException
	 *             Invalid column name
	 */
	public boolean isKey(String columnName) throws CodedException {
		return getColumnInfo(columnName).getIsKey();
	}

	/**
	 * Return whether the parameter column records are automatically
	 * incremented when inserted.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return
	 *            <code>true</code> iff the parameter column records are
	 *            automatically incremented when inserted
	 * @throws CodedException
	 *             Invalid column index
	 */
	public boolean isAutoIncrement(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getIsAutoIncrement();
	}

	/**
	 * Return whether the specified column records are automatically
	 * incremented when inserted.
	 * 
	 * @param columnName
	 *            Column name
	 * @return
	 *            <code>true</code> iff the specified column records are
	 *            automatically incremented when inserted
	 * @throws CodedException
	 *             Invalid column name
	 */
	public boolean isAutoIncrement(String columnName) throws CodedException {
		return getColumnInfo(columnName).getIsAutoIncrement();
	}

	/**
	 * Return reference information for a column.
	 * 
	 * @param columnIndex
	 *            Parameter column index
	 * @return Reference information
	 * @throws CodedException
	 *             Invalid column index
	 */
	public String getReference(int columnIndex) throws CodedException {
		return getColumnInfo(columnIndex).getReference();
	}

	/**
	 * Return reference information for a column.
	 * 
	 * @param columnName
	 *            Column name
	 * @return Reference information
	 * @throws CodedException
	 *             Invalid column name
	 */
	public String getReference(String columnName) throws CodedException {
		return getColumnInfo(columnName).getReference();
	}

    /**
     * Return whether {@link #findColumnInfo(String, String)} finds a matching
     * column in this list.
     * 
     * @return <code>true</code> iff a matching column exists
     */
    public boolean hasColumn(String table, String column) {
        // Uses the two-argument search, so the catalog and table-alias tests are off; see
        // searchColumnIndex for how the two arguments are matched.
        return findColumnInfo(table, column) != null;
    }

    /**
     * Part types are compared with CoreUtil.namesEqual against the four literals below. Any other
     * part type, including null, yields the table name.
     */
    protected String getPartName(ColumnInfo o, String partType) {
        if (CoreUtil.namesEqual("CatalogName", partType)) {
            return o.getCatalogName();
        }
        if (CoreUtil.namesEqual("SchemaName", partType)) {
            return o.getSchemaName();
        }
        if (CoreUtil.namesEqual("TableName", partType)) {
            return o.getTableName();
        }
        if (CoreUtil.namesEqual("ColumnName", partType)) {
            return o.getColumnName();
        }
        // any other part type falls back to the table name
        return o.getTableName();
    }

    /**
     * Returns null when nothing matches or the found index cannot be read; it never throws
     * CodedException.
     */
    public ColumnInfo findColumn(String table, String column, String alias) {
        int index = findColumnIndex(table, column, alias);

        try {
            return index > -1 ? (ColumnInfo) getItemAt(index) : null;
        } catch (CodedException e) {
            return null;
        }
    }

    /**
     * Returns null when nothing matches or the found index cannot be read; it never throws
     * CodedException.
     */
    public ColumnInfo findColumnInfo(String table, String column) {
        int index = findColumnIndex(table, column);

        try {
            return index > -1 ? (ColumnInfo) getItemAt(index) : null;
        } catch (CodedException e) {
            return null;
        }
    }

    /**
     * (table, column) becomes searchColumnIndex(null, null, table, column). That leaves only the
     * column-name and column-alias tests active.
     */
    public int findColumnIndex(String table, String column) {
        return findColumnIndex(null, table, column);

    }

    public int findColumnIndex(String schema, String table, String column) {
        return searchColumnIndex (null, schema, table, column);
    }

    /**
     * Matching is by position. If the second argument is non-empty and differs from the first,
     * ignoring case, a column qualifies only when its table alias equals that argument. Otherwise
     * it qualifies when the first argument is null or equals its table name. If the fourth
     * argument is non-empty and differs from the third, it must equal the column alias. Otherwise
     * the third must equal the column name, and a null third argument matches nothing. All
     * comparisons ignore case, and the first qualifying column in list order wins.
     */
    public int searchColumnIndex(String catalog, String schema, String table, String column) {
        try {
            // the aliases are only used when given and different from the names
            boolean hasTableAlias = !CoreUtil.isNullOrEmpty(schema) && !schema.equalsIgnoreCase(catalog);
            boolean hasColumnAlias = !CoreUtil.isNullOrEmpty(column)  && !column.equalsIgnoreCase(table);

            // Example: (null, null, "ID", "id") matches the column named id, because the fourth
            // argument equals the third and the alias test is skipped. (null, null, "ID",
            // "CustId") matches only a column aliased CustId.
            for (int i = 0; i < getCount(); i++) {
                ColumnInfo colInfo = (ColumnInfo) getItemAt (i);

                // skip columns that belong to another table
                if ( (hasTableAlias)
                                ? schema.equalsIgnoreCase(colInfo.getTableAlias()) :
                                catalog == null || catalog.equalsIgnoreCase(colInfo.getTableName())) {

                    if (hasColumnAlias) {
                        if (column.equalsIgnoreCase(colInfo.getColumnAlias())) {
                            return i;
                        }
                    } else {
                        if (table != null && table.equalsIgnoreCase(colInfo.getColumnName())) {
                            return i;
                        }
                    }
                }
            }

            return -1;
        } catch (Exception e) {
            // Any failure while reading items is reported as not found (-1) rather than thrown.
            return -1;
        }
    }

	public void addColumn(ColumnInfo column) {
		add(column);
	}

	public ColumnInfo[] getColumnInfos() {
		// The array is newly allocated in list order, but its elements are the same ColumnInfo
		// objects the list holds.
		return items.toArray(new ColumnInfo[items.size()]);
	}

    /**
     * Returns a new list of the column info objects, leaving out hidden columns
     * unless requested and pseudo columns the context does not accept.
     * @param defaultTableName table name used for pseudo columns without one
     * @return filtered column info list
     * @throws Exception on error
     */
	public ColumnInfoList filterColumns(String defaultTableName, boolean includeHidden, PseudoColumnList context) throws Exception {
		// The result shares the ColumnInfo objects with this list; nothing is copied, and this
		// list is left unchanged.
		ColumnInfoList filteredColumns = new ColumnInfoList();
		for (int i = 0; i < items.size(); i++) {
			ColumnInfo columnInfo = items.get(i);

			// check for removals from full information list
			boolean removeColumn = false;
			// Hidden columns are dropped before the pseudo-column test, so a hidden pseudo column
			// never reaches the context.
			if (!includeHidden && columnInfo.getIsHidden())
			    removeColumn = true;

			// check for removals from available filter column list
			else if (CoreUtil.toBoolean(columnInfo.getExtraInfo("IsPseudoColumn"), false)) {
				String tableName = columnInfo.getTableName();
				// A pseudo column without a table name is checked under defaultTableName. For
				// example, a pseudo column with a null table and defaultTableName "Orders" is
				// tested as ("Orders", its column name).
				if (tableName == null)
					tableName = defaultTableName;
				// context is consulted only for pseudo columns that are still candidates, so it
				// may be null when the list holds none.
				removeColumn = !context.includesColumn(tableName, columnInfo.getColumnName());
			}

			if (!removeColumn) {
				filteredColumns.addItem(columnInfo);
			}
		}
		return filteredColumns;
	}

	/********************* UTILITY METHODS *****************************/

	@Override
    public String getExtraInfoAt(int rowIndex, String columnName) throws CodedException {
		// Here a row is a column of this list, and columnName is the key into that column's extra
		// info.
		return getColumnInfo(rowIndex).getExtraInfo(columnName);
	}

	@Override
    public String getExtraInfoByName(String rowName, String columnName) throws CodedException {
		return getColumnInfo(rowName).getExtraInfo(columnName);
	}

	@Override
    public String[] listExtraInfoNamesAt(int rowIndex, String columnName)
			throws CodedException {
		// columnName is not used; all extra-info names of the column at rowIndex are returned.
		return getColumnInfo(rowIndex).listExtraInfoNames();
	}

	@Override
    public String[] listExtraInfoNamesByName(String rowName) throws CodedException {
		return getColumnInfo(rowName).listExtraInfoNames();
	}

    /**
     * Orders by catalog, then schema, then table, then column name, and the first non-zero
     * comparison decides. Null entries sort before non-null ones, and two nulls are equal. For
     * example, two columns in the same catalog and schema but in tables "A" and "B" take their
     * order from the table names alone. Column names only break ties.
     */
    public int compareColumns(ColumnInfo kv1, ColumnInfo kv2) {
        if (kv1 != null) {
            if (kv2 != null) {
                int diff = compareNames (kv1.getCatalogName(), kv2.getCatalogName());
                if (diff != 0) return diff;

                diff = compareNames (kv1.getSchemaName(), kv2.getSchemaName());
                if (diff != 0) return diff;

                diff = compareNames (kv1.getTableName(), kv2.getTableName());
                if (diff != 0) return diff;

                return compareNames (kv1.getColumnName(), kv2.getColumnName());
            }
            else {
                // A non-null entry sorts after a null one.
                return 1;
            }
        } else if (kv2 != null) {
            return -1;
        } else {
            return 0;
        }
    }

    protected String getColumnName(ColumnInfo o) {
        return o.getColumnName();
    }

    @Override
    protected void throwInvalidIndex (int index) throws CodedException {
        if (getCount() > 0) {
            // getTableName(0) can be read here because the list has at least one item. The message
            // always names the table of the first column.
            throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid column index [{0}] for table '{1}'.", index, getTableName(0));
        } else {
            // An empty list has no table to name, so the message gives only the index.
            throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid column index [{0}]", index);
        }
    }

    @Override
    protected void throwInvalidName (String name) throws CodedException {
        if (getCount() > 0) {
            throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid column name '{0}' for table '{1}'.", name, getTableName(0));
        } else {
            // An empty list has no table to name, so the message gives only the name.
            throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid column name '{0}'.", name);
        }
    }

    /**
     * Properties 1001 and 1002 are handled here. Every other property goes to the base class.
     */
    protected boolean matchesFilter(ColumnInfo source, int property, String filterValue, String filterOp) {
        // 1001: only columns that are not hidden
        if (property == 1001) {
            return !source.getIsHidden();
        } else if (property == 1002) {
            try {
                // 1002: leave out pseudo columns
                return !CoreUtil.toBoolean(source.getExtraInfo("IsPseudoColumn"), false);
            } catch (Exception e) {
                // A column whose extra info cannot be read is treated as not matching.
                return false;
            }
        } else {
            // This calls the base implementation directly. This class's matchesProperty forwards
            // back to matchesFilter and would recurse.
            return super.matchesProperty(source, property, filterValue, filterOp);
        }
    }

    /**
     * <p>
     * Copy each column information object of an array with the given context.
     * </p>
     * 
     * @param columns
     *            Column information list 
     * 
     * @return Copies of the column information objects, or null for a null array
     */
    public static ColumnInfo[] copyColumnInfos(ColumnInfo[] columns, int context) {
        // A null array yields null, and an empty array yields an empty array. Otherwise the length
        // and order are kept.
        if (columns == null) {
            return null;
        }

        ColumnInfo[] columnCopies = new ColumnInfo[columns.length];

        for (int i = 0; i < columns.length; i ++) {
            ColumnInfo columnInfo = columns[i];

            // MetaInfo objects are copied through MetaInfo.createFrom. Everything else, including
            // a null element, goes through ColumnInfo.createFrom.
            if (columnInfo instanceof MetaInfo) {
                columnCopies[i] = MetaInfo.createFrom((MetaInfo) columnInfo, context);
            } else {
                columnCopies[i] = ColumnInfo.createFrom(columnInfo, context);
            }
        }

        return columnCopies;
    }

    /**
     * These adapters cast to ColumnInfo, so passing any other type throws ClassCastException.
     */
    @Override
    protected boolean matchesProperty(Object o, int property, String filterValue, String filterOp) {
        return matchesFilter ((ColumnInfo)o, property, filterValue, filterOp);
    }

    @Override
    protected String getPart(Object o, String partType) {
        return getPartName ((ColumnInfo)o, partType);
    }

    @Override
    protected String getItemName(Object o) {
        return getColumnName ((ColumnInfo)o);
    }

    @Override
    public int compare(Object kv1, Object kv2) {
        return compareColumns ((ColumnInfo)kv1, (ColumnInfo)kv2);
    }
}
