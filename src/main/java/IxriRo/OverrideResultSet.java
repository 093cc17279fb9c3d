/*
 * Wraps another result set and rewrites its column metadata. Per-column definitions can change the
 * key flag, data type, size and scale, an override index can change the key flag, and a reset flag
 * clears every key; text and binary columns longer than the configured limits are reported with
 * size Integer.MAX_VALUE. Metadata is built once and cached, while cursor moves, counts and
 * closing go straight to the inner set. Type changes register value converters while the metadata
 * is built, so getValue converts values only after getMetadata has run.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.InfoUtilities;
import cdata.sql.MetaInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class OverrideResultSet implements IResultSet
{
	private ColumnInfoIndex columnOverrides;
	private SqlCollection<SqlColumnDefinition> columnDefinitions;
	/**
	 * Cached result of getMetadata; null until the first call.
	 */
	private ColumnInfo[] metadata;
	private IResultSet resultSet;

	/**
	 * Per-column conversion handlers, created only when a definition changes some column's data
	 * type.
	 */
	private ColumnConverters valueConverters;

	/**
	 * When true, every column is rebuilt with isKey false, whatever the definitions or overrides
	 * say.
	 */
	private boolean clearKeys;

	private ExecutionOptions options;

    private LocaleTypeConverter converter;

	public OverrideResultSet(IResultSet resultSet, ColumnInfoIndex definition, SqlCollection<SqlColumnDefinition> defs, ExecutionOptions options, boolean reset)
	{
		this.resultSet = resultSet;
		this.columnOverrides = definition;
		this.columnDefinitions = defs;
		this.metadata = null;

		this.options = options;

		this.clearKeys = reset;
	}

    public boolean previous() throws Exception
    {
        return resultSet.previous();
    }

	public boolean next() throws Exception
	{
		return resultSet.next();
	}

    public boolean absolute(int row) throws Exception
    {
        return resultSet.absolute(row);
    }

	public void close() throws Exception
	{
		resultSet.close();
	}

	public ColumnInfo[] getMetadata() throws Exception
	{
		if (metadata == null)
		{
            if (columnOverrides != null || columnDefinitions != null)
			{
				List elements = new ArrayList();
				ColumnInfo[] innerMeta = resultSet.getMetadata();

				ColumnInfo info;
				SqlColumnDefinition definition;
				ColumnInfo override;
                boolean isKey;

                int dataType, columnSize, precision, scale;

				for (int a = 0; a < innerMeta.length; a++)
				{
					info = innerMeta[a];
					definition = findColumnDefinition(info.getColumnName());
                    override = null;

                    if (columnOverrides != null)
                    {
                        override = columnOverrides.containsColumn(info.getColumnName()) ? columnOverrides.getOverride(info.getColumnName()) : null;
                    }

					// A column is rebuilt only if it has a definition, an override whose key flag
					// differs, or keys are being cleared; otherwise the inner ColumnInfo is reused
					// unchanged.
					if (definition != null || (override != null && info.getIsKey() != override.getIsKey()) || clearKeys)
					{
                        // Key precedence is the definition, then the override, then the inner
                        // value, and clearKeys overrides all of them.
                        isKey = info.getIsKey();
                        if (definition != null)
                            isKey = definition.IsKey;
                        else if (override != null)
                            isKey = override.getIsKey();

                        if (clearKeys)
                            isKey = false;

						List extraInfo = InfoUtilities.cloneExtraInfo(info);
                        dataType = info.getDataType();

						// A definition type takes effect only when it maps to a different SQL
						// type. The handler converts from the inner type to the new one and is
						// stored at the column's position a.
						if (definition != null && !StringUtils.isNullOrEmpty(definition.DataType) && dataType != DataTypes.toSqlType(definition.DataType))
						{
							dataType = DataTypes.toSqlType(definition.DataType);

							if (valueConverters == null)
							{
                                valueConverters = new ColumnConverters(innerMeta.length);
							}

							valueConverters.setHandler(a, dataType, HandlerFactory.createHandler(info.getDataType(), dataType, getConverter()));

							// Marks the column's extra info as carrying a type set by a
							// definition.
							extraInfo.add("IsSpecifiedColumnDataType");
							extraInfo.add("true");
						}

						//allow overrides of column length and scale to be converted
                        columnSize = info.getColumnSize();
                        precision = info.getPrecision();
                        scale = info.getScale();

						// For large types, size and precision are fixed at 0xFF and a definition's
						// ColumnSize goes to scale instead; for example, ColumnSize 4000 gives
						// scale 4000.
						if (TypeUtil.isLargeType(dataType))
						{
							columnSize = 0xFF;
							precision = 0xFF;

							if (definition != null && !StringUtils.isNullOrEmpty(definition.ColumnSize))
								scale = StringUtils.parseIntOrDefault(definition.ColumnSize, 0);
						}
						else
						{
							if (definition != null && !StringUtils.isNullOrEmpty(definition.ColumnSize))
							{
								// An unparsable ColumnSize falls back to 0xFF for both size and
								// precision, and an unparsable Scale falls back to 0.
								columnSize = StringUtils.parseIntOrDefault(definition.ColumnSize, 0xFF);
								precision = StringUtils.parseIntOrDefault(definition.ColumnSize, 0xFF);
							}

							if (definition != null && !StringUtils.isNullOrEmpty(definition.Scale))
								scale = StringUtils.parseIntOrDefault(definition.Scale, 0);
						}

						elements.add(new MetaInfo(info.getOrdinal(), info.getCatalogName(), info.getSchemaName(), info.getTableName(), info.getTableAlias(), info.getColumnName(), info.getColumnAlias(), dataType, info.getBinaryDataType(), columnSize, precision, scale, info.getIsDbGenerated(), info.getIsOwnedByDB(), info.getIsHidden(), info.getIsNullable(), info.getIsReadonly(), isKey, info.getIsAutoIncrement(), info.getDescription(), info.getReference(), extraInfo));
					}
					else
					{
						elements.add(info);
					}
				}

				this.metadata = (ColumnInfo[])elements.toArray(new ColumnInfo[elements.size()]);
			}
			else
			{
				this.metadata = resultSet.getMetadata();
			}

			//filter for textData reporting

			if (options.maxTextLength > 0)
			{
				// With maxTextLength above zero, non-key VARCHAR, CHAR and CLOB columns longer
				// than it get size Integer.MAX_VALUE; for example, a limit of 4000 turns
				// VARCHAR(8000) into MAX_VALUE and leaves VARCHAR(100) alone. A limit of zero or
				// less skips this pass.
				List elements = new ArrayList();

				for (ColumnInfo info : this.metadata)
				{
					if ((info.getDataType() == Types.VARCHAR || info.getDataType() == Types.CHAR || info.getDataType() == Types.CLOB)
						&& !info.getIsKey() && info.getColumnSize() > options.maxTextLength)
					{
						elements.add(new MetaInfo(info.getOrdinal(), info.getCatalogName(), info.getSchemaName(), info.getTableName(), info.getTableAlias(), info.getColumnName(), info.getColumnAlias(), info.getDataType(), info.getBinaryDataType(), Integer.MAX_VALUE, info.getPrecision(), info.getScale(), info.getIsDbGenerated(), info.getIsOwnedByDB(), info.getIsHidden(), info.getIsNullable(), info.getIsReadonly(), info.getIsKey(), info.getIsAutoIncrement(), info.getDescription(), info.getReference(), InfoUtilities.cloneExtraInfo(info)));
					}
					else
					{
						elements.add(info);
					}
				}

				this.metadata = (ColumnInfo[])elements.toArray(new ColumnInfo[elements.size()]);
			}

			if (options.maxBinaryLength > 0)
			{
				// The same pass for non-key BINARY and VARBINARY columns against maxBinaryLength;
				// it runs on the output of the text pass.
				List elements = new ArrayList();

				for (ColumnInfo info : this.metadata)
				{
					if ((info.getDataType() == Types.BINARY || info.getDataType() == Types.VARBINARY)
						&& !info.getIsKey() && info.getColumnSize() > options.maxBinaryLength)
					{
						elements.add(new MetaInfo(info.getOrdinal(), info.getCatalogName(), info.getSchemaName(), info.getTableName(), info.getTableAlias(), info.getColumnName(), info.getColumnAlias(), info.getDataType(), info.getBinaryDataType(), Integer.MAX_VALUE, info.getPrecision(), info.getScale(), info.getIsDbGenerated(), info.getIsOwnedByDB(), info.getIsHidden(), info.getIsNullable(), info.getIsReadonly(), info.getIsKey(), info.getIsAutoIncrement(), info.getDescription(), info.getReference(), InfoUtilities.cloneExtraInfo(info)));
					}
					else
					{
						elements.add(info);
					}
				}

				this.metadata = (ColumnInfo[])elements.toArray(new ColumnInfo[elements.size()]);
			}
		}

		return metadata;
	}

	public Object getValue(int column) throws Exception
	{
		if (valueConverters != null)
		{
			// Handlers are looked up by the column's reported, possibly overridden, type. The
			// default handler asks the inner set for that type, any other handler converts the raw
			// value with the options, and with no handler the raw value is returned.
			ColumnInfo[] columns = getMetadata();
			Handler handler = valueConverters.getHandler(column, columns[column].getDataType());

			if (handler != null)
			{
				if (HandlerFactory.defaultHandler.equals(handler))
				{
					return resultSet.getValue(column, columns[column].getDataType());
				}
				else
				{
					Object value = resultSet.getValue(column);

                    return handler.convert(value, options);
				}
			}
		}

		return resultSet.getValue(column);
	}

	public Object getValue(int column, int expectedType) throws Exception
	{
		if (valueConverters != null)
		{
			// Here the caller's expected type selects the handler instead of the metadata type.
			Handler handler = valueConverters.getHandler(column, expectedType);

			if (handler != null)
			{
				if (HandlerFactory.defaultHandler.equals(handler))
				{
					return resultSet.getValue(column, expectedType);
				}
				else
				{
					Object value = resultSet.getValue(column);

                    return handler.convert(value, options);
				}
			}
		}

		return resultSet.getValue(column, expectedType);
	}

	public int getColumnCount()
	{
		return resultSet.getColumnCount();
	}

	public int getRowsAffected() throws Exception
	{
		return resultSet.getRowsAffected();
	}

	public void addNextPageWatcher(INextPageWatcher watcher)
	{
		resultSet.addNextPageWatcher(watcher);
	}

	private SqlColumnDefinition findColumnDefinition(String columnName)
	{
		// The first definition whose name matches case-insensitively wins; the result is null when
		// there are no definitions.
		if (columnDefinitions != null)
		{
			for (SqlColumnDefinition definition : columnDefinitions)
			{
				if (StringUtils.equalsIgnoreCase(columnName, definition.ColumnName))
				{
					return definition;
				}
			}
		}

		return null;
	}

    /**
     * Created on the first type conversion from a copy of LocaleTypeConverter.DEFAULT, then reused for
     * later handlers.
     */
    private LocaleTypeConverter getConverter()
    {
        if (converter == null)
        {
            converter = LocaleTypeConverter.DEFAULT.copy();
        }

        return converter;
    }
}
