package IxriRo;

import cdata.sql.IDataConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DynamicsCrmDataAccess extends BaseDataAccess {
    public static final String CONNECTION_CLASS_NAME = "cdata.jdbc.dynamicscrm.DynamicsCRMConnection";
    public static final String DRIVER_CLASS_NAME = "cdata.jdbc.dynamicscrm.DynamicsCRMDriver";

    public DynamicsCrmDataAccess(IDataConnection ioconnection) {
        super(ioconnection);
    }

    @Override
    public String getProviderName() {
        return "DynamicsCRM";
    }

    @Override
    protected void open(boolean flag) throws Exception {
        super.open(flag);
        enableRealDb();
    }

    public static boolean matchesProvider(String provider) {
        return !StringUtils.isNullOrEmpty(provider) && (StringUtils.equalsIgnoreCase(provider, "DynamicsCRM") || StringUtils.equalsIgnoreCase(provider, DRIVER_CLASS_NAME));
    }

    private void enableRealDb() {
        realDbOptions = getRealDbOptions();
        realDbOptions.IsRealDb = true;
    }

    @Override
    public String getDataAccessName() {
        return "CDATADynamicsCRMDataAccess";
    }

    @Override
    protected Vector getTypeInfo2() throws SQLException {
        Vector vector = new Vector();
        DataTypeInfo datatypeinfo = new DataTypeInfo();
        datatypeinfo.name = "VARCHAR";
        datatypeinfo.sqlType = 12;
        datatypeinfo.maxPrecision = 0x7FFFFFFF;
        datatypeinfo.createFormat = "VARCHAR({0})";
        datatypeinfo.createParams = "length";
        datatypeinfo.typeName = "VARCHAR";
        datatypeinfo.fixedSize = false;
        datatypeinfo.mappable = true;
        datatypeinfo.defaultPrecision = null;
        datatypeinfo.defaultScale = null;
        vector.add(datatypeinfo);
        DataTypeInfo datatypeinfo1 = new DataTypeInfo();
        datatypeinfo1.name = "CHAR";
        datatypeinfo1.sqlType = 1;
        datatypeinfo1.maxPrecision = 0x7FFFFFFF;
        datatypeinfo1.createFormat = "CHAR({0})";
        datatypeinfo1.createParams = "length";
        datatypeinfo1.typeName = "CHAR";
        datatypeinfo1.fixedSize = false;
        datatypeinfo1.mappable = true;
        datatypeinfo1.defaultPrecision = null;
        datatypeinfo1.defaultScale = null;
        vector.add(datatypeinfo1);
        DataTypeInfo datatypeinfo2 = new DataTypeInfo();
        datatypeinfo2.name = "BIT";
        datatypeinfo2.sqlType = 16;
        datatypeinfo2.maxPrecision = 1;
        datatypeinfo2.createFormat = "BIT";
        datatypeinfo2.createParams = null;
        datatypeinfo2.typeName = "BIT";
        datatypeinfo2.fixedSize = true;
        datatypeinfo2.mappable = true;
        datatypeinfo2.defaultPrecision = null;
        datatypeinfo2.defaultScale = null;
        vector.add(datatypeinfo2);
        DataTypeInfo datatypeinfo3 = new DataTypeInfo();
        datatypeinfo3.name = "BINARY";
        datatypeinfo3.sqlType = -2;
        datatypeinfo3.maxPrecision = 0x7FFFFFFF;
        datatypeinfo3.createFormat = "BINARY({0})";
        datatypeinfo3.createParams = "length";
        datatypeinfo3.typeName = "BINARY";
        datatypeinfo3.fixedSize = false;
        datatypeinfo3.mappable = true;
        datatypeinfo3.defaultPrecision = null;
        datatypeinfo3.defaultScale = null;
        vector.add(datatypeinfo3);
        DataTypeInfo datatypeinfo4 = new DataTypeInfo();
        datatypeinfo4.name = "VARBINARY";
        datatypeinfo4.sqlType = -3;
        datatypeinfo4.maxPrecision = 0x7FFFFFFF;
        datatypeinfo4.createFormat = "VARBINARY({0})";
        datatypeinfo4.createParams = "length";
        datatypeinfo4.typeName = "VARBINARY";
        datatypeinfo4.fixedSize = false;
        datatypeinfo4.mappable = true;
        datatypeinfo4.defaultPrecision = null;
        datatypeinfo4.defaultScale = null;
        vector.add(datatypeinfo4);
        DataTypeInfo datatypeinfo5 = new DataTypeInfo();
        datatypeinfo5.name = "BIGINT";
        datatypeinfo5.sqlType = -5;
        datatypeinfo5.maxPrecision = 19;
        datatypeinfo5.createFormat = "BIGINT";
        datatypeinfo5.createParams = null;
        datatypeinfo5.typeName = "BIGINT";
        datatypeinfo5.fixedSize = true;
        datatypeinfo5.mappable = true;
        datatypeinfo5.defaultPrecision = null;
        datatypeinfo5.defaultScale = null;
        vector.add(datatypeinfo5);
        DataTypeInfo datatypeinfo6 = new DataTypeInfo();
        datatypeinfo6.name = "INTEGER";
        datatypeinfo6.sqlType = 4;
        datatypeinfo6.maxPrecision = 10;
        datatypeinfo6.createFormat = "INTEGER";
        datatypeinfo6.createParams = null;
        datatypeinfo6.typeName = "INTEGER";
        datatypeinfo6.fixedSize = true;
        datatypeinfo6.mappable = true;
        datatypeinfo6.defaultPrecision = null;
        datatypeinfo6.defaultScale = null;
        vector.add(datatypeinfo6);
        DataTypeInfo datatypeinfo7 = new DataTypeInfo();
        datatypeinfo7.name = "SMALLINT";
        datatypeinfo7.sqlType = 5;
        datatypeinfo7.maxPrecision = 5;
        datatypeinfo7.createFormat = "SMALLINT";
        datatypeinfo7.createParams = null;
        datatypeinfo7.typeName = "SMALLINT";
        datatypeinfo7.fixedSize = true;
        datatypeinfo7.mappable = true;
        datatypeinfo7.defaultPrecision = null;
        datatypeinfo7.defaultScale = null;
        vector.add(datatypeinfo7);
        DataTypeInfo datatypeinfo8 = new DataTypeInfo();
        datatypeinfo8.name = "FLOAT";
        datatypeinfo8.sqlType = 6;
        datatypeinfo8.maxPrecision = 24;
        datatypeinfo8.createFormat = "FLOAT";
        datatypeinfo8.createParams = null;
        datatypeinfo8.typeName = "FLOAT";
        datatypeinfo8.fixedSize = true;
        datatypeinfo8.mappable = true;
        datatypeinfo8.defaultPrecision = null;
        datatypeinfo8.defaultScale = null;
        vector.add(datatypeinfo8);
        DataTypeInfo datatypeinfo9 = new DataTypeInfo();
        datatypeinfo9.name = "DOUBLE";
        datatypeinfo9.sqlType = 8;
        datatypeinfo9.maxPrecision = 53;
        datatypeinfo9.createFormat = "DOUBLE";
        datatypeinfo9.createParams = null;
        datatypeinfo9.typeName = "DOUBLE";
        datatypeinfo9.fixedSize = true;
        datatypeinfo9.mappable = true;
        datatypeinfo9.defaultPrecision = null;
        datatypeinfo9.defaultScale = null;
        vector.add(datatypeinfo9);
        DataTypeInfo datatypeinfo10 = new DataTypeInfo();
        datatypeinfo10.name = "DECIMAL";
        datatypeinfo10.sqlType = 3;
        datatypeinfo10.maxPrecision = 38;
        datatypeinfo10.createFormat = "DECIMAL({0},{1})";
        datatypeinfo10.createParams = "precision, scale";
        datatypeinfo10.typeName = "DECIMAL";
        datatypeinfo10.fixedSize = true;
        datatypeinfo10.mappable = false;
        datatypeinfo10.defaultPrecision = "38";
        datatypeinfo10.defaultScale = "0";
        vector.add(datatypeinfo10);
        DataTypeInfo datatypeinfo11 = new DataTypeInfo();
        datatypeinfo11.name = "DATE";
        datatypeinfo11.sqlType = 91;
        datatypeinfo11.maxPrecision = 3;
        datatypeinfo11.createFormat = "DATE";
        datatypeinfo11.createParams = null;
        datatypeinfo11.typeName = "DATE";
        datatypeinfo11.fixedSize = true;
        datatypeinfo11.mappable = true;
        datatypeinfo11.defaultPrecision = null;
        datatypeinfo11.defaultScale = null;
        vector.add(datatypeinfo11);
        DataTypeInfo datatypeinfo12 = new DataTypeInfo();
        datatypeinfo12.name = "TIME";
        datatypeinfo12.sqlType = 92;
        datatypeinfo12.maxPrecision = 5;
        datatypeinfo12.createFormat = "TIME";
        datatypeinfo12.createParams = null;
        datatypeinfo12.typeName = "TIME";
        datatypeinfo12.fixedSize = true;
        datatypeinfo12.mappable = true;
        datatypeinfo12.defaultPrecision = null;
        datatypeinfo12.defaultScale = null;
        vector.add(datatypeinfo12);
        DataTypeInfo datatypeinfo13 = new DataTypeInfo();
        datatypeinfo13.name = "TimeZoneIndependent";
        datatypeinfo13.sqlType = 93;
        datatypeinfo13.baseType = 93;
        datatypeinfo13.maxPrecision = 8;
        datatypeinfo13.createFormat = "TIMESTAMP";
        datatypeinfo13.createParams = null;
        datatypeinfo13.typeName = "TIMESTAMP";
        datatypeinfo13.fixedSize = true;
        datatypeinfo13.mappable = true;
        datatypeinfo13.defaultPrecision = null;
        datatypeinfo13.defaultScale = null;
        vector.add(datatypeinfo13);
        DataTypeInfo datatypeinfo14 = new DataTypeInfo();
        datatypeinfo14.name = "TIMESTAMP";
        datatypeinfo14.sqlType = 132184;
        datatypeinfo14.baseType = 93;
        datatypeinfo14.maxPrecision = 8;
        datatypeinfo14.createFormat = "TIMESTAMP";
        datatypeinfo14.createParams = null;
        datatypeinfo14.typeName = "TIMESTAMP_TZ";
        datatypeinfo14.fixedSize = true;
        datatypeinfo14.mappable = true;
        datatypeinfo14.defaultPrecision = null;
        datatypeinfo14.defaultScale = null;
        vector.add(datatypeinfo14);

        ResultSet resultset;
        try {
            resultset = jdbcConnection.getMetaData().getTypeInfo();
        } catch(Exception exception1) {
            return vector;
        }

        List list = new ArrayList();
        if(resultset != null) {
            try {
                while(resultset.next())
                    list.add(resultset.getString("TYPE_NAME").toUpperCase());
            } finally {
                resultset.close();
            }

        }
        if(list.contains("UUID")) {
            DataTypeInfo datatypeinfo15 = new DataTypeInfo();
            datatypeinfo15.name = "UUID";
            datatypeinfo15.sqlType = 66647;
            datatypeinfo15.maxPrecision = 16;
            datatypeinfo15.createFormat = "UUID";
            datatypeinfo15.createParams = null;
            datatypeinfo15.typeName = "UUID";
            datatypeinfo15.fixedSize = false;
            datatypeinfo15.mappable = false;
            datatypeinfo15.defaultPrecision = null;
            datatypeinfo15.defaultScale = null;
            vector.add(datatypeinfo15);
        }
        return vector;
    }
}
