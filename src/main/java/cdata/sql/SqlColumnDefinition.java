package cdata.sql;

/** One column of CREATE TABLE or ALTER TABLE: name, type, size and constraints. */
public class SqlColumnDefinition implements ISqlCloneable {
    public String ColumnName;
    public String DataType;
    public String ProviderDataType;
    public String ColumnSize;
    public String Scale;
    public boolean IsNullable = true;
    public boolean IsKey;
    public boolean AutoIncrement;
    public String DefaultValue;

    public SqlColumnDefinition() {
    }

    @Override
    public Object clone() {
        SqlColumnDefinition c = new SqlColumnDefinition();
        c.ColumnName = ColumnName;
        c.DataType = DataType;
        c.ProviderDataType = ProviderDataType;
        c.ColumnSize = ColumnSize;
        c.Scale = Scale;
        c.IsNullable = IsNullable;
        c.IsKey = IsKey;
        c.AutoIncrement = AutoIncrement;
        c.DefaultValue = DefaultValue;
        return c;
    }
}
