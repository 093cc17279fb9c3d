/*
 * Data access class for one provider. It recognizes the provider by name or by driver class, turns
 * on the real-database option each time a connection opens, and reports a table of SQL data types.
 * The type list always holds the same fifteen entries. It gains a UUID entry only when the
 * connected driver's own type metadata lists a type named UUID. Reading that metadata is best
 * effort: if the call that fetches it throws, the fixed list is returned alone.
 */
package IxriRo;

import cdata.sql.IDataConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DynamicsCrmDataAccess extends BaseDataAccess {
    /**
     * Fully qualified JDBC class names for the provider; matchesProvider accepts DRIVER_CLASS_NAME
     * as an alternative to the short provider name.
     */
    public static final String CONNECTION_CLASS_NAME = "cdata.jdbc.dynamicscrm.DynamicsCRMConnection";
    public static final String DRIVER_CLASS_NAME = "cdata.jdbc.dynamicscrm.DynamicsCRMDriver";

    public DynamicsCrmDataAccess(IDataConnection ioconnection) {
        super(ioconnection);
    }

    @Override
    public String getProviderName() {
        return "DynamicsCRM";
    }

    /**
     * The base open runs first, and the real-database flag is set only if it returns without
     * throwing; this repeats on every open call.
     */
    @Override
    protected void open(boolean flag) throws Exception {
        super.open(flag);
        enableRealDb();
    }

    /**
     * Returns false for null or empty input. Otherwise it does a case-insensitive match against
     * the short name that getProviderName returns or against DRIVER_CLASS_NAME, so an
     * all-lowercase spelling of either also matches.
     */
    public static boolean matchesProvider(String provider) {
        return !StringUtils.isNullOrEmpty(provider) && (StringUtils.equalsIgnoreCase(provider, "DynamicsCRM") || StringUtils.equalsIgnoreCase(provider, DRIVER_CLASS_NAME));
    }

    /**
     * Stores the object from getRealDbOptions in the realDbOptions field before setting IsRealDb,
     * so the flag is set on the object the field now holds.
     */
    private void enableRealDb() {
        realDbOptions = getRealDbOptions();
        realDbOptions.IsRealDb = true;
    }

    @Override
    public String getDataAccessName() {
        return "CDATADynamicsCRMDataAccess";
    }

    /**
     * Builds one DataTypeInfo per supported type and fills every field explicitly: name, type
     * code, maximum precision, create format, create parameters, fixed-size and mappable flags,
     * and default precision and scale.
     */
    @Override
    protected Vector getTypeInfo2() throws SQLException {
        Vector types = new Vector();
        DataTypeInfo varcharInfo = new DataTypeInfo();
        varcharInfo.name = "VARCHAR";
        varcharInfo.sqlType = 12;
        // 0x7FFFFFFF is Integer.MAX_VALUE, 2147483647, used as the length ceiling for all four
        // variable-length text and binary types.
        varcharInfo.maxPrecision = 0x7FFFFFFF;
        // The {0} placeholder lines up with the single entry "length" in createParams; entries
        // with a null createParams have no placeholder in their createFormat.
        varcharInfo.createFormat = "VARCHAR({0})";
        varcharInfo.createParams = "length";
        varcharInfo.typeName = "VARCHAR";
        varcharInfo.fixedSize = false;
        varcharInfo.mappable = true;
        varcharInfo.defaultPrecision = null;
        varcharInfo.defaultScale = null;
        types.add(varcharInfo);
        DataTypeInfo charInfo = new DataTypeInfo();
        charInfo.name = "CHAR";
        charInfo.sqlType = 1;
        charInfo.maxPrecision = 0x7FFFFFFF;
        charInfo.createFormat = "CHAR({0})";
        charInfo.createParams = "length";
        charInfo.typeName = "CHAR";
        charInfo.fixedSize = false;
        charInfo.mappable = true;
        charInfo.defaultPrecision = null;
        charInfo.defaultScale = null;
        types.add(charInfo);
        DataTypeInfo bitInfo = new DataTypeInfo();
        bitInfo.name = "BIT";
        bitInfo.sqlType = 16;
        bitInfo.maxPrecision = 1;
        bitInfo.createFormat = "BIT";
        bitInfo.createParams = null;
        bitInfo.typeName = "BIT";
        bitInfo.fixedSize = true;
        bitInfo.mappable = true;
        bitInfo.defaultPrecision = null;
        bitInfo.defaultScale = null;
        types.add(bitInfo);
        DataTypeInfo binaryInfo = new DataTypeInfo();
        binaryInfo.name = "BINARY";
        binaryInfo.sqlType = -2;
        binaryInfo.maxPrecision = 0x7FFFFFFF;
        binaryInfo.createFormat = "BINARY({0})";
        binaryInfo.createParams = "length";
        binaryInfo.typeName = "BINARY";
        binaryInfo.fixedSize = false;
        binaryInfo.mappable = true;
        binaryInfo.defaultPrecision = null;
        binaryInfo.defaultScale = null;
        types.add(binaryInfo);
        DataTypeInfo varbinaryInfo = new DataTypeInfo();
        varbinaryInfo.name = "VARBINARY";
        varbinaryInfo.sqlType = -3;
        varbinaryInfo.maxPrecision = 0x7FFFFFFF;
        varbinaryInfo.createFormat = "VARBINARY({0})";
        varbinaryInfo.createParams = "length";
        varbinaryInfo.typeName = "VARBINARY";
        varbinaryInfo.fixedSize = false;
        varbinaryInfo.mappable = true;
        varbinaryInfo.defaultPrecision = null;
        varbinaryInfo.defaultScale = null;
        types.add(varbinaryInfo);
        DataTypeInfo bigintInfo = new DataTypeInfo();
        bigintInfo.name = "BIGINT";
        bigintInfo.sqlType = -5;
        bigintInfo.maxPrecision = 19;
        bigintInfo.createFormat = "BIGINT";
        bigintInfo.createParams = null;
        bigintInfo.typeName = "BIGINT";
        bigintInfo.fixedSize = true;
        bigintInfo.mappable = true;
        bigintInfo.defaultPrecision = null;
        bigintInfo.defaultScale = null;
        types.add(bigintInfo);
        DataTypeInfo integerInfo = new DataTypeInfo();
        integerInfo.name = "INTEGER";
        integerInfo.sqlType = 4;
        integerInfo.maxPrecision = 10;
        integerInfo.createFormat = "INTEGER";
        integerInfo.createParams = null;
        integerInfo.typeName = "INTEGER";
        integerInfo.fixedSize = true;
        integerInfo.mappable = true;
        integerInfo.defaultPrecision = null;
        integerInfo.defaultScale = null;
        types.add(integerInfo);
        DataTypeInfo smallintInfo = new DataTypeInfo();
        smallintInfo.name = "SMALLINT";
        smallintInfo.sqlType = 5;
        smallintInfo.maxPrecision = 5;
        smallintInfo.createFormat = "SMALLINT";
        smallintInfo.createParams = null;
        smallintInfo.typeName = "SMALLINT";
        smallintInfo.fixedSize = true;
        smallintInfo.mappable = true;
        smallintInfo.defaultPrecision = null;
        smallintInfo.defaultScale = null;
        types.add(smallintInfo);
        DataTypeInfo floatInfo = new DataTypeInfo();
        floatInfo.name = "FLOAT";
        floatInfo.sqlType = 6;
        floatInfo.maxPrecision = 24;
        floatInfo.createFormat = "FLOAT";
        floatInfo.createParams = null;
        floatInfo.typeName = "FLOAT";
        floatInfo.fixedSize = true;
        floatInfo.mappable = true;
        floatInfo.defaultPrecision = null;
        floatInfo.defaultScale = null;
        types.add(floatInfo);
        DataTypeInfo doubleInfo = new DataTypeInfo();
        doubleInfo.name = "DOUBLE";
        doubleInfo.sqlType = 8;
        doubleInfo.maxPrecision = 53;
        doubleInfo.createFormat = "DOUBLE";
        doubleInfo.createParams = null;
        doubleInfo.typeName = "DOUBLE";
        doubleInfo.fixedSize = true;
        doubleInfo.mappable = true;
        doubleInfo.defaultPrecision = null;
        doubleInfo.defaultScale = null;
        types.add(doubleInfo);
        DataTypeInfo decimalInfo = new DataTypeInfo();
        decimalInfo.name = "DECIMAL";
        decimalInfo.sqlType = 3;
        decimalInfo.maxPrecision = 38;
        // The only format with two placeholders, {0} and {1}, in the order given by createParams,
        // precision then scale.
        decimalInfo.createFormat = "DECIMAL({0},{1})";
        decimalInfo.createParams = "precision, scale";
        decimalInfo.typeName = "DECIMAL";
        decimalInfo.fixedSize = true;
        // Along with the optional UUID entry, this is the only type marked not mappable, and its
        // defaults of precision 38 and scale 0 are the only non-null defaults in the list.
        decimalInfo.mappable = false;
        decimalInfo.defaultPrecision = "38";
        decimalInfo.defaultScale = "0";
        types.add(decimalInfo);
        DataTypeInfo dateInfo = new DataTypeInfo();
        dateInfo.name = "DATE";
        dateInfo.sqlType = 91;
        dateInfo.maxPrecision = 3;
        dateInfo.createFormat = "DATE";
        dateInfo.createParams = null;
        dateInfo.typeName = "DATE";
        dateInfo.fixedSize = true;
        dateInfo.mappable = true;
        dateInfo.defaultPrecision = null;
        dateInfo.defaultScale = null;
        types.add(dateInfo);
        DataTypeInfo timeInfo = new DataTypeInfo();
        timeInfo.name = "TIME";
        timeInfo.sqlType = 92;
        timeInfo.maxPrecision = 5;
        timeInfo.createFormat = "TIME";
        timeInfo.createParams = null;
        timeInfo.typeName = "TIME";
        timeInfo.fixedSize = true;
        timeInfo.mappable = true;
        timeInfo.defaultPrecision = null;
        timeInfo.defaultScale = null;
        types.add(timeInfo);
        // Two entries share the TIMESTAMP create format and base type 93. This one is named
        // TimeZoneIndependent with type name TIMESTAMP; the next is named TIMESTAMP with type name
        // TIMESTAMP_TZ and its own type code. Only these two set baseType.
        DataTypeInfo timeZoneIndependentInfo = new DataTypeInfo();
        timeZoneIndependentInfo.name = "TimeZoneIndependent";
        timeZoneIndependentInfo.sqlType = 93;
        timeZoneIndependentInfo.baseType = 93;
        timeZoneIndependentInfo.maxPrecision = 8;
        timeZoneIndependentInfo.createFormat = "TIMESTAMP";
        timeZoneIndependentInfo.createParams = null;
        timeZoneIndependentInfo.typeName = "TIMESTAMP";
        timeZoneIndependentInfo.fixedSize = true;
        timeZoneIndependentInfo.mappable = true;
        timeZoneIndependentInfo.defaultPrecision = null;
        timeZoneIndependentInfo.defaultScale = null;
        types.add(timeZoneIndependentInfo);
        DataTypeInfo timestampTzInfo = new DataTypeInfo();
        timestampTzInfo.name = "TIMESTAMP";
        timestampTzInfo.sqlType = 132184;
        timestampTzInfo.baseType = 93;
        timestampTzInfo.maxPrecision = 8;
        timestampTzInfo.createFormat = "TIMESTAMP";
        timestampTzInfo.createParams = null;
        timestampTzInfo.typeName = "TIMESTAMP_TZ";
        timestampTzInfo.fixedSize = true;
        timestampTzInfo.mappable = true;
        timestampTzInfo.defaultPrecision = null;
        timestampTzInfo.defaultScale = null;
        types.add(timestampTzInfo);

        ResultSet sourceTypes;
        try {
            // Reads the driver's own type list through standard JDBC metadata on jdbcConnection.
            // Any exception here, including a null connection, returns the fixed list.
            sourceTypes = jdbcConnection.getMetaData().getTypeInfo();
        } catch(Exception e) {
            return types;
        }

        // Names are upper-cased as they are collected, so the UUID check below matches however the
        // driver cases the name.
        List sourceTypeNames = new ArrayList();
        // A null result is treated as an empty type list.
        if(sourceTypes != null) {
            try {
                // Unlike the metadata call above, an SQLException while reading rows propagates to
                // the caller; the finally block still closes the result set.
                while(sourceTypes.next())
                    sourceTypeNames.add(sourceTypes.getString("TYPE_NAME").toUpperCase());
            } finally {
                sourceTypes.close();
            }

        }
        // For example, a driver that lists uuid or UUID yields sixteen entries; otherwise there
        // are fifteen.
        if(sourceTypeNames.contains("UUID")) {
            DataTypeInfo uuidInfo = new DataTypeInfo();
            uuidInfo.name = "UUID";
            uuidInfo.sqlType = 66647;
            uuidInfo.maxPrecision = 16;
            uuidInfo.createFormat = "UUID";
            uuidInfo.createParams = null;
            uuidInfo.typeName = "UUID";
            uuidInfo.fixedSize = false;
            uuidInfo.mappable = false;
            uuidInfo.defaultPrecision = null;
            uuidInfo.defaultScale = null;
            types.add(uuidInfo);
        }
        return types;
    }
}
