package cdata.sql;

import IxriRo.SqlParseHelpers;

/**
 * INSERT or UPSERT: keyword INTO table [(columns)] VALUES (row), ... | query. With a column list
 * and one row, each column carries its value expression; values always holds every row.
 */
public abstract class SqlXsertStatement extends SqlStatement {
    protected String keyword = "INSERT";
    protected SqlCollection<SqlExpression[]> values;
    protected SqlQueryStatement select;

    protected SqlXsertStatement(Dialect dialect) {
        super(dialect);
    }

    protected SqlXsertStatement(SqlTokenizer tokenizer, Dialect dialect) throws Exception {
        super(dialect);
        SqlParseHelpers.parseXsert(this, tokenizer);
    }

    public String getKeyword() {
        return keyword;
    }

    public SqlCollection<SqlExpression[]> getValues() {
        return values;
    }

    public void setValues(SqlCollection<SqlExpression[]> values) {
        this.values = values;
    }

    public SqlQueryStatement getSelect() {
        return select;
    }

    public void setSelect(SqlQueryStatement select) {
        this.select = select;
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        visitor.visit(this);
        if (table != null) table.accept(visitor);
        for (SqlColumn c : columns) visitor.visit(c);
        if (select != null) select.accept(visitor);
    }

    @Override
    protected void copyFrom(SqlStatement stmt) {
        super.copyFrom(stmt);
        SqlXsertStatement o = (SqlXsertStatement) stmt;
        this.keyword = o.keyword;
        if (o.values != null) {
            this.values = new SqlCollection<SqlExpression[]>();
            for (SqlExpression[] row : o.values) {
                SqlExpression[] r = new SqlExpression[row.length];
                for (int i = 0; i < row.length; i++) r[i] = row[i] == null ? null : (SqlExpression) row[i].clone();
                this.values.add(r);
            }
        }
        this.select = o.select == null ? null : (SqlQueryStatement) o.select.clone();
    }
}
