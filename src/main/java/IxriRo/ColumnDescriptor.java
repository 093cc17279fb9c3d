/*
 * Holds descriptive column metadata as twelve text fields, plus five numeric values: row count,
 * batch size, offset, fetch size and timeout. Text is kept in buffer objects that are created once
 * and written in place by the setters. reset returns the whole descriptor to its empty state so it
 * can be reused. clone gives the copy its own buffers so the two objects never share text storage.
 */
package IxriRo;

public class ColumnDescriptor implements Cloneable {
    private long rowCount;
    private long batchSize;
    private long offset;
    private int fetchSize;
    private long timeoutMs;

    /**
     * These buffers are allocated once per instance and never replaced, except in clone. The
     * setters overwrite their content, and reset clears it.
     */
    private ByteTextBuffer catalog = new ByteTextBuffer();
    private ByteTextBuffer schema = new ByteTextBuffer();
    private ByteTextBuffer table = new ByteTextBuffer();
    private ByteTextBuffer column = new ByteTextBuffer();
    private ByteTextBuffer typeName = new ByteTextBuffer();
    private ByteTextBuffer remarks = new ByteTextBuffer();
    private ByteTextBuffer columnDef = new ByteTextBuffer();
    private ByteTextBuffer sqlType = new ByteTextBuffer();
    private ByteTextBuffer isNullable = new ByteTextBuffer();
    private ByteTextBuffer isAutoIncrement = new ByteTextBuffer();
    private ByteTextBuffer ordinal = new ByteTextBuffer();
    private ByteTextBuffer scope = new ByteTextBuffer();

    /**
     * Numeric fields already start at zero. The reset call is what clears the twelve text buffers
     * on construction.
     */
    public ColumnDescriptor() {
        reset();
    }

    /**
     * Zeroes every numeric field and clears every text buffer while keeping the same buffer
     * objects. Any reference a caller holds to this descriptor sees the cleared state.
     */
    public void reset() {
        rowCount = 0;
        batchSize = 0;
        offset = 0;
        fetchSize = 0;
        timeoutMs = 0;

        catalog.clear();
        schema.clear();
        table.clear();
        column.clear();
        typeName.clear();
        remarks.clear();
        columnDef.clear();
        sqlType.clear();
        isNullable.clear();
        isAutoIncrement.clear();
        ordinal.clear();
        scope.clear();
    }

    /**
     * Each text getter returns whatever its buffer currently reports. Each setter replaces that
     * content, so the last call wins.
     */
    public String getCatalog() {
        return catalog.getText();
    }

    public void setCatalog(String catalog) {
        this.catalog.setText(catalog);
    }

    public String getSchema() {
        return schema.getText();
    }

    public void setSchema(String schema) {
        this.schema.setText(schema);
    }

    public String getTable() {
        return table.getText();
    }

    public void setTable(String table) {
        this.table.setText(table);
    }

    public String getColumn() {
        return column.getText();
    }

    public void setColumn(String column) {
        this.column.setText(column);
    }

    public String getTypeName() {
        return typeName.getText();
    }

    public void setTypeName(String typeName) {
        this.typeName.setText(typeName);
    }

    public String getRemarks() {
        return remarks.getText();
    }

    public void setRemarks(String remarks) {
        this.remarks.setText(remarks);
    }

    public String getColumnDef() {
        return columnDef.getText();
    }

    public void setColumnDef(String columnDef) {
        this.columnDef.setText(columnDef);
    }

    public String getSqlType() {
        return sqlType.getText();
    }

    public void setSqlType(String sqlType) {
        this.sqlType.setText(sqlType);
    }

    public String getIsNullable() {
        return isNullable.getText();
    }

    public void setIsNullable(String isNullable) {
        this.isNullable.setText(isNullable);
    }

    public String getIsAutoIncrement() {
        return isAutoIncrement.getText();
    }

    public void setIsAutoIncrement(String isAutoIncrement) {
        this.isAutoIncrement.setText(isAutoIncrement);
    }

    public String getOrdinal() {
        return ordinal.getText();
    }

    public void setOrdinal(String ordinal) {
        this.ordinal.setText(ordinal);
    }

    public String getScope() {
        return scope.getText();
    }

    public void setScope(String scope) {
        this.scope.setText(scope);
    }

    /**
     * The numeric accessors are plain field reads and writes with no range checks. Negative values
     * are stored as given.
     */
    public long getRowCount() {
        return rowCount;
    }

    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    public long getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(long batchSize) {
        this.batchSize = batchSize;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    /**
     * fetchSize is the only numeric field of type int; the other four are long.
     */
    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the five numeric fields by value but would share the twelve buffer
        // references. Each buffer is therefore swapped for a fresh one below.
        ColumnDescriptor copy = (ColumnDescriptor) super.clone();
        // Without these replacements, setCatalog on the copy would also change the original, since
        // both would point at one buffer.
        copy.catalog = copyOf(catalog);
        copy.schema = copyOf(schema);
        copy.table = copyOf(table);
        copy.column = copyOf(column);
        copy.typeName = copyOf(typeName);
        copy.remarks = copyOf(remarks);
        copy.columnDef = copyOf(columnDef);
        copy.sqlType = copyOf(sqlType);
        copy.isNullable = copyOf(isNullable);
        copy.isAutoIncrement = copyOf(isAutoIncrement);
        copy.ordinal = copyOf(ordinal);
        copy.scope = copyOf(scope);
        return copy;
    }

    /**
     * Copies through getText and setText, so the new buffer holds exactly the text the source
     * reports, not its internal state.
     */
    private static ByteTextBuffer copyOf(ByteTextBuffer source) {
        ByteTextBuffer copy = new ByteTextBuffer();
        copy.setText(source.getText());
        return copy;
    }
}
