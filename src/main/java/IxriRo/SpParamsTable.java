/*
 * Describes the cached metadata table of stored-procedure parameters and builds the statements
 * that read, delete and insert its rows. The constructor defines the columns and three templates;
 * selectParams and deleteParams copy a template's table, plus the column list and ordering for
 * selects, into a fresh statement and add equality filters for whichever of catalog, schema and
 * procedure names are non-null. readParameters turns the rows of that select into SpParameterInfo
 * objects by column position, so the select column list and the read indexes must change together.
 */
package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.List;

class SpParamsTable extends CachedTable
{
	public static final String TABLE_NAME = "sys_metadata_spparams";
	public static final String INDEX = "Index";
	public static final String ORDINAL = "Ordinal";
	public static final String ID = "Id";
	public static final String CATALOG_NAME = "CatalogName";
	public static final String SCHEMA_NAME = "SchemaName";
	public static final String PROCEDURE_NAME = "ProcedureName";
	public static final String PARAMETER_NAME = "ParameterName";
	public static final String PARAM_TYPE = "ParamType";
	public static final String DATA_TYPE = "DataType";
	public static final String COLUMN_SIZE = "ColumnSize";
	public static final String PRECISION = "Precision";
	public static final String SCALE = "Scale";
	public static final String IS_NULLABLE = "IsNullable";
	public static final String IS_REQUIRED = "IsRequired";
	public static final String DATA_TYPE_NAME = "DataTypeName";
	public static final String DESCRIPTION = "Description";
	public static final String EXTRA_INFO = "ExtraInfo";
	public static final String CREATE_TIME = "CreateTime";
	public static final String VERSION = "Version";
	public static final String EDITION = "Edition";

	private SqlSelectStatement selectTemplate;
	private SqlDeleteStatement deleteTemplate;
	private SqlInsertStatement insertTemplate;

	public SpParamsTable(SqlTable parent)
	{
		super();

		// The 20 here equals the number of columns defined below.
		initTable( parent, 20);

		columnDefinitions.add(defineColumn( INDEX, "INTEGER", null));
		columnDefinitions.add(defineColumn( ORDINAL, "INTEGER", null));
		columnDefinitions.add(defineColumn( ID, "VARCHAR", "2000"));
		columnDefinitions.add(defineColumn( CATALOG_NAME, "VARCHAR", "512"));
		columnDefinitions.add(defineColumn( SCHEMA_NAME, "VARCHAR", "512"));
		columnDefinitions.add(defineColumn( PROCEDURE_NAME, "VARCHAR", "512"));
		columnDefinitions.add(defineColumn( PARAMETER_NAME, "VARCHAR", "512"));
		columnDefinitions.add(defineColumn( PARAM_TYPE, "INTEGER", null));
		columnDefinitions.add(defineColumn( DATA_TYPE, "INTEGER", null));
		columnDefinitions.add(defineColumn( COLUMN_SIZE, "INTEGER", null));
		columnDefinitions.add(defineColumn( PRECISION, "INTEGER", null));
		columnDefinitions.add(defineColumn( SCALE, "INTEGER", null));
		columnDefinitions.add(defineColumn( IS_NULLABLE, "BIT", null));
		columnDefinitions.add(defineColumn( IS_REQUIRED, "BIT", null));
		columnDefinitions.add(defineColumn( DATA_TYPE_NAME, "VARCHAR", "512"));
		columnDefinitions.add(defineColumn( DESCRIPTION, "TEXT", "5000"));
		columnDefinitions.add(defineColumn( EXTRA_INFO, "TEXT", "10000"));
		columnDefinitions.add(defineColumn( CREATE_TIME, "TIMESTAMP", null));
		columnDefinitions.add(defineColumn( VERSION, "VARCHAR", "50"));
		columnDefinitions.add(defineColumn( EDITION, "VARCHAR", "50"));

		// Index, Version and Edition are not selected, so result position 0 is Ordinal and 16 is
		// CreateTime; rows come back ordered by Index.
		selectTemplate =
			buildSelect(
				new String[] {
					ORDINAL,
					ID,
					CATALOG_NAME,
					SCHEMA_NAME,
					PROCEDURE_NAME,
					PARAMETER_NAME,
					PARAM_TYPE,
					DATA_TYPE,
					COLUMN_SIZE,
					PRECISION,
					SCALE,
					IS_NULLABLE,
					IS_REQUIRED,
					DATA_TYPE_NAME,
					DESCRIPTION,
					EXTRA_INFO,
					CREATE_TIME },
				null,
				null,
				new String[] { INDEX });

		// Supplies the table and the leading criteria that deleteParams copies into each delete.
		deleteTemplate =
			buildDelete(
				(String[])null,
				(Object[])null);

		// Values line up with the column list: @p0 is Index, @p2 Id and @p17 CreateTime, so users
		// of getInsertParser bind eighteen parameters in column order, while Version and Edition
		// take versionValue and editionValue instead of a parameter.
		insertTemplate =
			buildInsert(
				new String[] {
					INDEX,
					ORDINAL,
					ID,
					CATALOG_NAME,
					SCHEMA_NAME,
					PROCEDURE_NAME,
					PARAMETER_NAME,
					PARAM_TYPE,
					DATA_TYPE,
					COLUMN_SIZE,
					PRECISION,
					SCALE,
					IS_NULLABLE,
					IS_REQUIRED,
					DATA_TYPE_NAME,
					DESCRIPTION,
					EXTRA_INFO,
					CREATE_TIME,
					VERSION,
					EDITION },
				new Object[] {
					new SqlValueExpression("@p0"),
					new SqlValueExpression("@p1"),
					new SqlValueExpression("@p2"),
					new SqlValueExpression("@p3"),
					new SqlValueExpression("@p4"),
					new SqlValueExpression("@p5"),
					new SqlValueExpression("@p6"),
					new SqlValueExpression("@p7"),
					new SqlValueExpression("@p8"),
					new SqlValueExpression("@p9"),
					new SqlValueExpression("@p10"),
					new SqlValueExpression("@p11"),
					new SqlValueExpression("@p12"),
					new SqlValueExpression("@p13"),
					new SqlValueExpression("@p14"),
					new SqlValueExpression("@p15"),
					new SqlValueExpression("@p16"),
					new SqlValueExpression("@p17"),
					versionValue, editionValue });
	}

	public StatementExecutor selectParams(String catalogName, String schemaName, String procedureName)
	{
		SqlSelectStatement stmt =
			new SqlSelectStatement(null);
		// Only this new statement receives criteria; selectTemplate itself is given none here.
		stmt.setTable(selectTemplate.getTable());
		stmt.setColumns(selectTemplate.getColumns());

		QueryParameterCollection sqlParameters = 
			new QueryParameterCollection();

		ArrayList conditions = new ArrayList();
		// Each given name adds both a criterion and its named value; the parameter name is the
		// placeholder without its @.
		if (catalogName != null)
		{
			conditions.add(
				new SqlCriteria(
					new SqlGeneralColumn("CatalogName"),
					ComparisonType.EQUAL,
					new SqlValueExpression("@CatalogName")));
			sqlParameters.add(new QueryParameter("CatalogName", catalogName));
		}
		if (schemaName != null)
		{
			conditions.add(
				new SqlCriteria(
					new SqlGeneralColumn("SchemaName"),
					ComparisonType.EQUAL,
					new SqlValueExpression("@SchemaName")));
			sqlParameters.add(new QueryParameter("SchemaName", schemaName));
		}
		if (procedureName != null)
		{
			conditions.add(
				new SqlCriteria(
					new SqlGeneralColumn("ProcedureName"),
					ComparisonType.EQUAL,
					new SqlValueExpression("@ProcedureName")));
			sqlParameters.add(new QueryParameter("ProcedureName", procedureName));
		}
		if (conditions.size() > 0)
		{
			stmt.setCriteria(SqlUtilities.joinConditions(conditions, SqlLogicalOperator.And));
		}

		stmt.setOrderBy(selectTemplate.getOrderBy());

		return new StatementExecutor(new SqlParser(stmt), bindParameters(stmt, sqlParameters));
	}

	/**
	 * Unlike selectParams, names are embedded as string literals and the executor gets an empty
	 * parameter collection; the template's own criteria are always the first item ANDed in, even
	 * when every name is null.
	 */
	public StatementExecutor deleteParams(String catalogName, String schemaName, String procedureName)
	{
		SqlDeleteStatement stmt =
			new SqlDeleteStatement(null);
		stmt.setTable(deleteTemplate.getTable());

		List criteria = new ArrayList();
		criteria.add(deleteTemplate.getCriteria());
		if (catalogName != null)
			criteria.add(new SqlCriteria(
				new SqlGeneralColumn("CatalogName"),
				ComparisonType.EQUAL,
				new SqlValueExpression(SqlValueType.STRING, catalogName)));
		if (schemaName != null)
			criteria.add(new SqlCriteria(
				new SqlGeneralColumn("SchemaName"),
				ComparisonType.EQUAL,
				new SqlValueExpression(SqlValueType.STRING, schemaName)));
		if (procedureName != null)
			criteria.add(new SqlCriteria(
				new SqlGeneralColumn("ProcedureName"),
				ComparisonType.EQUAL,
				new SqlValueExpression(SqlValueType.STRING, procedureName)));
		stmt.setCriteria(SqlUtilities.joinConditions(criteria, SqlLogicalOperator.And));

		return new StatementExecutor(new SqlParser(stmt), new QueryParameterCollection());
	}

	/**
	 * Each call builds a new parser over the same insertTemplate.
	 */
	public SqlParser getInsertParser()
	{
		return new SqlParser(insertTemplate);
	}

	/**
	 * Collects one SpParameterInfo per row in Index order; with no rows the loop never runs and
	 * checkCreateTime is never called.
	 */
	public SpParameterInfo[] readParameters(IResultSet rs)
		throws Exception
	{
		ProcedureParameterList params =
			new ProcedureParameterList();
		InfoSerializer infoSerializer = new InfoSerializer();
		boolean firstRow = true;
		while (rs.next())
		{
			// the CreateTime column is only checked on the first row
			if (firstRow)
			{
				// Position 16 is CreateTime in the select column list.
				checkCreateTime(rs.getValue(16, java.sql.Types.TIMESTAMP));
				firstRow = false;
			}

			// Positions 0 to 15 follow the select list from Ordinal to ExtraInfo; Index is not
			// selected, so each position is one lower than in the insert list, where Ordinal is
			// @p1.
			int ordinal = readInt(rs, 0, 0);
			String id = readString(rs, 1, null);
			String catalogName = readString(rs, 2, null);
			String schemaName = readString(rs, 3, null);
			String procedureName = readString(rs, 4, null);
			String parameterName = readString(rs, 5, null);
			int paramType = readInt(rs, 6, 0);
			int dataType = readInt(rs, 7, java.sql.Types.VARCHAR);
			int columnSize = readInt(rs, 8, 255);
			int precision = readInt(rs, 9, 255);
			int scale = readInt(rs, 10, 0);
			boolean isNullable = readBoolean(rs, 11, true);
			boolean isRequired = readBoolean(rs, 12, false);
			String dataTypeName = readString(rs, 13, null);
			String description = readString(rs, 14, null);
			String extraInfo = readString(rs, 15, null);
			// ExtraInfo text is turned back into an object by the one serializer reused for every
			// row.
			SpParameterInfo info =
				new SpParameterInfo(
					ordinal, id, catalogName, schemaName, procedureName, parameterName,
					paramType, dataType, columnSize, precision,
					scale, isNullable, isRequired, dataTypeName, description,
					infoSerializer.deserialize(extraInfo));
			params.addItem(info);
		}
		return params.getParameters();
	}
}
