package cdata.sql;

/**
 * A FROM item: a named table [catalog.][schema.]name, a nested query (derived table), a nested
 * join in parentheses, or a table-valued function, each with an optional alias. A join to the
 * next item, a CROSS/OUTER APPLY chain and a PIVOT hang off it. Tables are immutable; the builders
 * make changed copies.
 */
public class SqlTable implements ISqlCloneable, ISqlElement {
    public static final String NESTED_QUERY = "NESTED_QUERY";

    private final String catalog;
    private final String schema;
    private final String name;
    private final String alias;
    private final SqlJoin join;
    private final SqlTable nestedJoin;
    private final SqlQueryStatement query;
    private final SqlTableValues tableValueFunction;
    private final SqlCrossApply crossApply;
    private final SqlPIVOT pivot;

    private SqlTable(Builder b) {
        this.catalog = b.catalog;
        this.schema = b.schema;
        this.name = b.name;
        this.alias = b.alias;
        this.join = b.join;
        this.nestedJoin = b.nestedJoin;
        this.query = b.query;
        this.tableValueFunction = b.tableValueFunction;
        this.crossApply = b.crossApply;
        this.pivot = b.pivot;
    }

    public static Builder createBuilder(String name) {
        return new Builder(name);
    }

    /** A builder holding every part of table, to change some of them. */
    public static Builder createBuilder(SqlTable table) {
        return new Builder(table.catalog, table.schema, table.name).setAlias(table.alias).setJoin(table.join)
                .setNestedJoin(table.nestedJoin).setQuery(table.query).setTableValueFunction(table.tableValueFunction)
                .setCrossApply(table.crossApply).setPivot(table.pivot);
    }

    public static Builder createBuilder(String catalog, String schema, String name) {
        return new Builder(catalog, schema, name);
    }

    /** A derived table; its name is NESTED_QUERY until an alias is set. */
    public static Builder createNestedQueryBuilder(SqlQueryStatement query) {
        return new Builder(NESTED_QUERY).setQuery(query);
    }

    public static SqlTable createPseudoTable(String alias) {
        return new Builder(alias).setAlias(alias).build();
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public boolean hasAlias() {
        return alias != null && !alias.isEmpty() && !alias.equals(name);
    }

    /** The alias when there is one, else the name. */
    public String getValidName() {
        return alias != null && !alias.isEmpty() ? alias : name;
    }

    /** catalog.schema.name with the empty parts left out. */
    public String getFullName() {
        StringBuilder sb = new StringBuilder();
        if (catalog != null && !catalog.isEmpty()) sb.append(catalog).append('.');
        if (schema != null && !schema.isEmpty()) sb.append(schema).append('.');
        else if (sb.length() > 0) sb.append('.');
        return sb.append(name == null ? "" : name).toString();
    }

    /** The full name with each part between open and close, e.g. [cat].[schema].[name]. */
    public String getFullName(char open, char close) {
        StringBuilder sb = new StringBuilder();
        if (catalog != null && !catalog.isEmpty()) sb.append(open).append(catalog).append(close).append('.');
        if (schema != null && !schema.isEmpty()) sb.append(open).append(schema).append(close).append('.');
        else if (sb.length() > 0) sb.append('.');
        return sb.append(open).append(name == null ? "" : name).append(close).toString();
    }

    public SqlJoin getJoin() {
        return join;
    }

    public boolean hasJoin() {
        return join != null;
    }

    public SqlTable getNestedJoin() {
        return nestedJoin;
    }

    public boolean isNestedJoinTable() {
        return nestedJoin != null;
    }

    public SqlQueryStatement getQuery() {
        return query;
    }

    public boolean isNestedQueryTable() {
        return query != null;
    }

    public SqlTableValues getTableValueFunction() {
        return tableValueFunction;
    }

    public boolean isFunctionValueTable() {
        return tableValueFunction != null;
    }

    /** A plain named table: no nested query, nested join or table-valued function. */
    public boolean isSourceTable() {
        return query == null && nestedJoin == null && tableValueFunction == null;
    }

    public SqlCrossApply getCrossApply() {
        return crossApply;
    }

    public SqlPIVOT getPivot() {
        return pivot;
    }

    public boolean hasCrossApply() {
        return crossApply != null;
    }

    /** The table a name stands for; a parsed table is already itself. */
    public SqlTable resolve() {
        return this;
    }

    /** What the planner knows of the table; null until it is set. */
    public static class Metadata {
        public boolean isMaster;

        public Metadata(boolean isMaster) {
            this.isMaster = isMaster;
        }
    }

    private Metadata metadata;

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public void accept(ISqlQueryVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    @Override
    public Object clone() {
        return new Builder(catalog, schema, name).setAlias(alias)
                .setJoin(join == null ? null : (SqlJoin) join.clone())
                .setNestedJoin(nestedJoin == null ? null : (SqlTable) nestedJoin.clone())
                .setQuery(query == null ? null : (SqlQueryStatement) query.clone())
                .setTableValueFunction(tableValueFunction == null ? null : (SqlTableValues) tableValueFunction.clone())
                .setCrossApply(crossApply).setPivot(pivot).build();
    }

    @Override
    public String toString() {
        return getFullName() + (alias != null ? " AS " + alias : "");
    }

    public static class Builder {
        private String catalog;
        private String schema;
        private final String name;
        private String alias;
        private SqlJoin join;
        private SqlTable nestedJoin;
        private SqlQueryStatement query;
        private SqlTableValues tableValueFunction;
        private SqlCrossApply crossApply;
        private SqlPIVOT pivot;

        public Builder(String name) {
            this(null, null, name);
        }

        public Builder(String catalog, String schema, String name) {
            this.catalog = catalog;
            this.schema = schema;
            this.name = name;
        }

        public Builder setCatalog(String catalog) {
            this.catalog = catalog;
            return this;
        }

        public Builder setSchema(String schema) {
            this.schema = schema;
            return this;
        }

        public Builder setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder setJoin(SqlJoin join) {
            this.join = join;
            return this;
        }

        public Builder setNestedJoin(SqlTable nestedJoin) {
            this.nestedJoin = nestedJoin;
            return this;
        }

        public Builder setQuery(SqlQueryStatement query) {
            this.query = query;
            return this;
        }

        public Builder setTableValueFunction(SqlTableValues tableValueFunction) {
            this.tableValueFunction = tableValueFunction;
            return this;
        }

        public Builder setCrossApply(SqlCrossApply crossApply) {
            this.crossApply = crossApply;
            return this;
        }

        public Builder setPivot(SqlPIVOT pivot) {
            this.pivot = pivot;
            return this;
        }

        public SqlTable build() {
            return new SqlTable(this);
        }
    }
}
