package cdata.sql;

/** OVER (PARTITION BY ... ORDER BY ... frame). */
public class SqlOverClause {
    private final SqlCollection<SqlExpression> partitionClause;
    private final SqlCollection<SqlOrderSpec> orderClause;
    private final SqlFrameClause frameClause;

    public SqlOverClause(SqlExpression[] partition, SqlOrderSpec[] order, SqlFrameClause frame) {
        this.partitionClause = partition == null ? new SqlCollection<SqlExpression>() : SqlCollection.of(partition);
        this.orderClause = order == null ? new SqlCollection<SqlOrderSpec>() : SqlCollection.of(order);
        this.frameClause = frame;
    }

    public SqlCollection<SqlExpression> getPartitionClause() {
        return partitionClause;
    }

    public SqlCollection<SqlOrderSpec> getOrderClause() {
        return orderClause;
    }

    public SqlFrameClause getFrameClause() {
        return frameClause;
    }
}
