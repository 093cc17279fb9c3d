/*
 * Maps a numeric type code plus an optional column size, precision and scale to a ResultDataType,
 * where -1 in any of these means the caller did not supply it. Missing values are filled from
 * defaults, and limits read from connection properties are applied. A subclass instance built with
 * a null connection holds the baseline types and must be stored in the static defaults field; the
 * resolve methods and the getColumnSize, getPrecision and getScale lookups all read from it. A
 * connection-backed instance starts with empty type caches and keeps the first type it builds for
 * each cached code. It hands back that same object when a later request matches its sizes, and a
 * new one otherwise. resolveType throws when a required size is missing, while resolveObjectType
 * fills it from the defaults instead.
 */
package IxriRo;

import cdata.sql.DbOptions;
import cdata.sql.ErrorSource;
import cdata.sql.ResultDataType;

/**
 * Subclasses supply getDefaultPrecision, getDefaultScale and getProviderName; the first two also
 * feed the baseline types built in the constructor.
 */
public abstract class DataTypeMapperBase
  extends DataTypeMapper
{
  /**
   * Shared baseline instance read by every resolve and lookup method. It must hold an instance
   * built with a null connection before any of them run, because only that constructor branch
   * fills the type fields.
   */
  public static DataTypeMapperBase defaults;
  /**
   * Per-instance caches, one per type code. They are null on a connection-backed instance until
   * the first resolve for that code, and prefilled with the baselines on the instance built
   * without a connection.
   */
  private ResultDataType tinyIntType;
  private ResultDataType unsignedSmallIntType;
  private ResultDataType smallIntType;
  private ResultDataType unsignedIntType;
  private ResultDataType intType;
  private ResultDataType unsignedBigIntType;
  private ResultDataType bigIntType;
  private ResultDataType unsignedDecimalType;
  private ResultDataType floatType;
  private ResultDataType doubleType;
  private ResultDataType decimalType;
  private ResultDataType numericType;
  private ResultDataType booleanType;
  private ResultDataType timeType;
  private ResultDataType dateType;
  private ResultDataType timestampType;
  private ResultDataType varcharType;
  private ResultDataType charType;
  private ResultDataType shortVarcharType;
  private ResultDataType shortCharType;
  private ResultDataType binaryType;
  /**
   * Set by the constructor when the ignoretypes property lists UUID or uniqueidentifier. It makes
   * code 66647 resolve in resolveType to code 12 with column size 32.
   */
  private boolean ignoreUuidType = false;
  /**
   * Limits and defaults read from connection properties. A value of -1 marks a limit or default
   * that is not in force, and each clamp below skips a limit equal to -1. On the baseline instance
   * these fields are never assigned and stay at 0.
   */
  protected int defaultCharColumnSize;
  protected int maxColumnSize;
  protected int defaultBinarySize;
  protected int maxBinarySize;
  protected int booleanColumnSize;
  protected int dateTimeColumnSize;
  protected int defaultTimestampScale;
  protected int dateColumnSize;
  protected int timeColumnSize;
  protected int defaultDecimalPrecision;
  protected int defaultDecimalScale;
  protected int minimumDecimalScale;
  protected int defaultDecimalDisplaySize;
  protected int maxPrecision;
  protected int maxKeyColumnSize;
  
  /**
   * A non-null connection only loads settings and leaves every type cache null. A null connection
   * only builds the baseline types and reads no settings.
   */
  protected DataTypeMapperBase(JdbcConnection conn)
  {
    if (conn != null) {
      maxColumnSize = getIntProperty(conn, "MaximumColumnSize");
      // A maximum of 0 is treated like an unset one, so 0 and -1 both mean that no column-size cap
      // applies afterwards.
      if (maxColumnSize == 0) {
        maxColumnSize = -1;
      }
      defaultCharColumnSize = getIntProperty(conn, "defaultcolumnsize");
      // Keeps the default char size within the cap; e.g. defaultcolumnsize 4000 with
      // MaximumColumnSize 1000 leaves defaultCharColumnSize at 1000.
      if ((maxColumnSize != -1) && (maxColumnSize < defaultCharColumnSize)) {
        defaultCharColumnSize = maxColumnSize;
      }
      maxBinarySize = getIntProperty(conn, "maxbinarysize");
      defaultBinarySize = getIntProperty(conn, "defaultbinarysize");
      // Same clamp for binary sizes; e.g. defaultbinarysize 8000 with maxbinarysize 4000 leaves
      // defaultBinarySize at 4000.
      if ((maxBinarySize != -1) && (maxBinarySize < defaultBinarySize)) {
        defaultBinarySize = maxBinarySize;
      }
      defaultDecimalPrecision = getIntProperty(conn, "defaultdecimalprecision");
      defaultDecimalScale = getIntProperty(conn, "defaultdecimalscale");
      // minimumdecimalscale and maxprecision pass 6 and 38 as the fallback to StringUtils.toInt,
      // while every other property here passes -1.
      minimumDecimalScale = getIntProperty(conn, "minimumdecimalscale", 6);
      defaultDecimalDisplaySize = getIntProperty(conn, "defaultdecimaldisplaysize");
      maxPrecision = getIntProperty(conn, "maxprecision", 38);
      
      defaultTimestampScale = getIntProperty(conn, "defaulttimestampscale");
      
      dateTimeColumnSize = getIntProperty(conn, "datetimecolumnsize");
      dateColumnSize = getIntProperty(conn, "datecolumnsize");
      timeColumnSize = getIntProperty(conn, "timecolumnsize");
      
      booleanColumnSize = getIntProperty(conn, "booleancolumnsize");
      
      maxKeyColumnSize = getIntProperty(conn, "MaxKeyColumnSize");
      // A MaxKeyColumnSize property of -1 falls back to the connection's
      // DbOptions.MaxKeyColumnSize option, with -1 as its own fallback. The result bounds the
      // short string forms through getDefaultVarcharSize.
      if (maxKeyColumnSize == -1) {
        maxKeyColumnSize = conn.getIntOption(DbOptions.MaxKeyColumnSize, -1);
      }
      String ignoreTypesString = conn.getConnectionProperty("ignoretypes");
      // ignoretypes is split on commas. The loop stops at the first entry equal, ignoring case, to
      // UUID or uniqueidentifier; no other entry changes any state here.
      if (!StringUtils.isNullOrEmpty(ignoreTypesString))
      {
        String[] ignoredTypeList = StringUtils.split(ignoreTypesString, ',');
        for (int i = 0; i < ignoredTypeList.length; i++) {
          if ((StringUtils.equalsIgnoreCase(ignoredTypeList[i], "UUID")) || (StringUtils.equalsIgnoreCase(ignoredTypeList[i], "uniqueidentifier")))
          {
            ignoreUuidType = true;
            break;
          }
        }
      }
    }
    else
    {
      // Without a connection, build the shared default types
      tinyIntType = new ResultDataType(-6, 1, getDefaultPrecision(-6), 0);
      
      smallIntType = new ResultDataType(5, 2, getDefaultPrecision(5), 0);
      
      intType = new ResultDataType(4, 4, getDefaultPrecision(4), 0);
      
      bigIntType = new ResultDataType(-5, 8, getDefaultPrecision(-5), 0);
      
      floatType = new ResultDataType(6, 4, getDefaultPrecision(6), 0);
      
      doubleType = new ResultDataType(8, 8, getDefaultPrecision(8), 0);
      
      // Both decimal-style baselines carry column size 17 with precision and scale chosen by the
      // subclass. The integer-style baselines above all get scale 0.
      decimalType = new ResultDataType(3, 17, getDefaultPrecision(3), getDefaultScale(3));
      
      numericType = new ResultDataType(2, 17, getDefaultPrecision(2), getDefaultScale(2));
      
      booleanType = new ResultDataType(16, 1, getDefaultPrecision(16), 0);
      
      // Date-time baselines store precision 0 and keep their fractional digits in the scale; the
      // date baseline uses scale 0.
      timeType = new ResultDataType(92, 5, 0, getDefaultScale(92));
      
      dateType = new ResultDataType(91, 3, 0, 0);
      
      timestampType = new ResultDataType(93, 8, 0, getDefaultScale(93));
      
      // String and binary baselines are sized 2000 and the short string ones 255. The resolve
      // methods compare against exactly these sizes when deciding whether a baseline can be
      // returned as is.
      varcharType = new ResultDataType(12, 2000, 0, 0);
      
      charType = new ResultDataType(1, 2000, 0, 0);
      
      shortVarcharType = new ResultDataType(12, 255, 0, 0);
      
      shortCharType = new ResultDataType(1, 255, 0, 0);
      
      binaryType = new ResultDataType(-2, 2000, 0, 0);
      
      // Codes 5000 to 5003 get column sizes 2, 4, 8 and 17, matching getDefaultColumnSize, and
      // scale 0 throughout, including 5003.
      unsignedSmallIntType = new ResultDataType(5000, 2, getDefaultPrecision(5000), 0);
      
      unsignedIntType = new ResultDataType(5001, 4, getDefaultPrecision(5001), 0);
      
      unsignedBigIntType = new ResultDataType(5002, 8, getDefaultPrecision(5002), 0);
      
      unsignedDecimalType = new ResultDataType(5003, 17, getDefaultPrecision(5003), 0);
    }
  }
  
  /**
   * Shorthand for the Object overload with useAlt false. Both paths end in the int overload after
   * toInteger has turned any null into -1.
   */
  @Override
  public ResultDataType resolveType(int dataType, Object columnSize, Object precision, Object scale)
    throws Exception
  {
    return resolveType(dataType, columnSize, precision, scale, false);
  }
  
  /**
   * Each Object is converted with toInteger first. A null becomes -1, and an unsupported type such
   * as Long throws before any resolving starts.
   */
  @Override
  public ResultDataType resolveType(int dataType, Object columnSize, Object precision, Object scale, boolean useAlt)
    throws Exception
  {
    return resolveType(dataType, toInteger(columnSize), toInteger(precision), toInteger(scale), useAlt);
  }
  
  /**
   * Int shorthand with useAltType false.
   */
  @Override
  public ResultDataType resolveType(int dataType, int columnSize, int precision, int scale)
    throws Exception
  {
    return resolveType(dataType, columnSize, precision, scale, false);
  }
  
  /**
   * Each case returns a baseline from defaults when nothing was supplied. Otherwise it validates,
   * fills and clamps the values, then reuses this instance's cached type when its sizes match.
   * useAltType picks the short string forms bounded by getDefaultVarcharSize.
   */
  @Override
  public ResultDataType resolveType(int dataType, int columnSize, int precision, int scale, boolean useAltType)
    throws Exception
  {
    switch (dataType)
    {
    case -6: 
      // With neither size given, the shared baseline is returned. A column size without precision
      // fails in checkPrecision, while a precision without column size takes the default size;
      // e.g. code -6 with precision 3 gets column size 1.
      if ((columnSize == -1) && (precision == -1)) {
        return defaults.tinyIntType;
      }
      checkPrecision(precision, dataType);
      if (columnSize == -1) {
        columnSize = getDefaultColumnSize(dataType);
      }
      // The cache is filled on first use and only requests with exactly its sizes share it
      // afterwards. For example, size 1 with precision 3 and then size 1 with precision 5 give the
      // cached type and then a new object, and the cache keeps precision 3.
      if (tinyIntType == null) {
        tinyIntType = new ResultDataType(dataType, columnSize, precision, 0);
      }
      if ((tinyIntType.ColumnSize == columnSize) && (tinyIntType.Precision == precision)) {
        return tinyIntType;
      }
      return new ResultDataType(dataType, columnSize, precision, 0);
    // Same flow as code -6, using the bigIntType cache and default column size 8.
    case -5: 
      if ((columnSize == -1) && (precision == -1)) {
        return defaults.bigIntType;
      }
      checkPrecision(precision, dataType);
      if (columnSize == -1) {
        columnSize = getDefaultColumnSize(dataType);
      }
      if (bigIntType == null) {
        bigIntType = new ResultDataType(dataType, columnSize, precision, 0);
      }
      if ((bigIntType.ColumnSize == columnSize) && (bigIntType.Precision == precision)) {
        return bigIntType;
      }
      return new ResultDataType(dataType, columnSize, precision, 0);
    case -2: 
      // Binary with no size prefers a configured defaultBinarySize, clipped again by
      // maxBinarySize; e.g. default 8000 with max 4000 gives a new type of size 4000. Types made
      // on this branch are not cached.
      if (columnSize == -1)
      {
        if (defaultBinarySize != -1)
        {
          int binarySize = defaultBinarySize;
          if ((maxBinarySize != -1) && (binarySize > maxBinarySize)) {
            binarySize = maxBinarySize;
          }
          return new ResultDataType(dataType, binarySize, 0, 0);
        }
        // Without a default size, the 2000-wide baseline is returned unless maxBinarySize is
        // smaller; e.g. max 1000 gives a new type of size 1000.
        if ((maxBinarySize != -1) && (defaults.binaryType.ColumnSize > maxBinarySize)) {
          return new ResultDataType(dataType, maxBinarySize, 0, 0);
        }
        return defaults.binaryType;
      }
      // An explicit size is validated and then capped, so size 5000 with maxBinarySize 4000
      // reaches the cache check as 4000.
      checkColumnSize(columnSize, dataType);
      if ((maxBinarySize != -1) && (maxBinarySize < columnSize)) {
        columnSize = maxBinarySize;
      }
      if (binaryType == null) {
        binaryType = new ResultDataType(dataType, columnSize, 0, 0);
      }
      if (binaryType.ColumnSize == columnSize) {
        return binaryType;
      }
      return new ResultDataType(dataType, columnSize, 0, 0);
    case 1: 
    {
      // defaultVarcharSize is maxKeyColumnSize, or 255 when that is -1. It is the upper bound for
      // the short form requested through useAltType.
      int defaultVarcharSize = getDefaultVarcharSize();
      if (columnSize == -1)
      {
        // With no column size, a configured defaultcolumnsize is used, capped by maxColumnSize.
        // None of the types returned on this branch come from or go into this instance's cache.
        if (defaultCharColumnSize != -1)
        {
          int charSize = defaultCharColumnSize;
          if ((maxColumnSize != -1) && (charSize > maxColumnSize)) {
            charSize = maxColumnSize;
          }
          // Under useAltType the size is further limited to defaultVarcharSize. For example,
          // default 4000 with no cap and no key size exceeds 255, and since the baseline short
          // char type is 255 wide it is returned unchanged.
          if (useAltType) {
            if (charSize > defaultVarcharSize)
            {
              if (defaults.shortCharType.ColumnSize == defaultVarcharSize) {
                return defaults.shortCharType;
              }
              return new ResultDataType(dataType, defaultVarcharSize, 0, 0);
            }
            return new ResultDataType(dataType, charSize, 0, 0);
          }
          return new ResultDataType(dataType, charSize, 0, 0);
        }
        // Without a default size, the alternate form starts from maxKeyColumnSize, or else the
        // short varchar baseline's 255, and caps it by maxColumnSize. For example, key size 900
        // with cap 500 gives a new type of size 500, not the short char baseline.
        if (useAltType)
        {
          int varcharSize = maxKeyColumnSize == -1 ? defaults.shortVarcharType.ColumnSize : maxKeyColumnSize;
          if ((maxColumnSize != -1) && (varcharSize > maxColumnSize)) {
            varcharSize = maxColumnSize;
          }
          if (varcharSize == defaults.shortCharType.ColumnSize) {
            return defaults.shortCharType;
          }
          return new ResultDataType(dataType, varcharSize, 0, 0);
        }
        // Otherwise the 2000-wide char baseline is returned unless maxColumnSize is smaller; e.g.
        // cap 1000 yields a new type of size 1000.
        if ((maxColumnSize != -1) && (defaults.charType.ColumnSize > maxColumnSize)) {
          return new ResultDataType(dataType, maxColumnSize, 0, 0);
        }
        return defaults.charType;
      }
      checkColumnSize(columnSize, dataType);
      // An explicit size is capped by maxColumnSize and, under useAltType, also by
      // defaultVarcharSize. For example, 1000 with no caps and useAltType becomes 255.
      if ((maxColumnSize != -1) && (maxColumnSize < columnSize)) {
        columnSize = maxColumnSize;
      }
      if (useAltType)
      {
        if (columnSize > defaultVarcharSize) {
          columnSize = defaultVarcharSize;
        }
        // The short and plain forms use separate caches, so an alternate request is only ever
        // matched against shortCharType.
        if (shortCharType == null) {
          shortCharType = new ResultDataType(dataType, columnSize, 0, 0);
        }
        if (shortCharType.ColumnSize == columnSize) {
          return shortCharType;
        }
        return new ResultDataType(dataType, columnSize, 0, 0);
      }
      if (charType == null) {
        charType = new ResultDataType(dataType, columnSize, 0, 0);
      }
      if (charType.ColumnSize == columnSize) {
        return charType;
      }
      return new ResultDataType(dataType, columnSize, 0, 0);
    }
    case 2: 
      // With nothing supplied, code 2 starts from the baseline and overrides precision or scale
      // only where a configured default differs from it. The maxPrecision test then checks the
      // baseline's own precision and can replace a configured default; e.g. baseline 40,
      // defaultdecimalprecision 20 and maxprecision 38 give precision 38.
      if ((columnSize == -1) && (precision == -1) && (scale == -1))
      {
        // This local shadows the numericType field only inside this block; the cache checks
        // further down use the field.
        ResultDataType numericType = defaults.numericType;
        if ((defaultDecimalPrecision > -1) && (numericType.Precision != defaultDecimalPrecision)) {
          precision = defaultDecimalPrecision;
        }
        if ((defaultDecimalScale > -1) && (numericType.Scale != defaultDecimalScale)) {
          scale = defaultDecimalScale;
        }
        if ((maxPrecision != -1) && (numericType.Precision > maxPrecision)) {
          precision = maxPrecision;
        }
        // If no setting applied, the baseline is returned untouched. Otherwise each part still
        // missing is filled; e.g. only defaultdecimalscale 4 gives column size 17, the subclass
        // default precision and scale 4.
        if ((columnSize == -1) && (precision == -1) && (scale == -1)) {
          return numericType;
        }
        if (columnSize == -1) {
          columnSize = getDefaultColumnSize(2);
        }
        if (precision == -1) {
          precision = getDefaultPrecision(2);
        }
        if (scale == -1) {
          scale = getDefaultScale(2);
        }
      }
      // Values supplied by the caller must include both precision and scale, while a missing
      // column size alone is filled with 17.
      checkPrecisionAndScale(precision, scale, dataType);
      if (columnSize == -1) {
        columnSize = getDefaultColumnSize(dataType);
      }
      // A precision above maxPrecision is cut to it and the excess comes off the scale, but only
      // when the scale was above minimumDecimalScale and never below it. With max 38 and minimum
      // 6, precision 40 and scale 10 become 38 and 8, scale 7 becomes 6, and scale 4 stays 4.
      if ((maxPrecision != -1) && (precision > maxPrecision))
      {
        int diff = precision - maxPrecision;
        precision = maxPrecision;
        if (scale > minimumDecimalScale)
        {
          scale -= diff;
          if (scale < minimumDecimalScale) {
            scale = minimumDecimalScale;
          }
        }
      }
      // For code 2, getMaxPrecision returns the subclass default precision, so the scale is
      // finally bounded by that value rather than by the maxPrecision setting.
      if (scale > getMaxPrecision(dataType)) {
        scale = getMaxPrecision(dataType);
      }
      if (numericType == null) {
        numericType = new ResultDataType(dataType, columnSize, precision, scale);
      }
      if ((numericType.ColumnSize == columnSize) && (numericType.Precision == precision) && (numericType.Scale == scale)) {
        return numericType;
      }
      return new ResultDataType(dataType, columnSize, precision, scale);
    case 3: 
      // Decimal follows the numeric flow step for step, with its own baseline and cache.
      if ((columnSize == -1) && (precision == -1) && (scale == -1))
      {
        // Block-local shadow of the decimalType field; the cache checks below use the field.
        ResultDataType decimalType = defaults.decimalType;
        if ((defaultDecimalPrecision > -1) && (decimalType.Precision != defaultDecimalPrecision)) {
          precision = defaultDecimalPrecision;
        }
        if ((defaultDecimalScale > -1) && (decimalType.Scale != defaultDecimalScale)) {
          scale = defaultDecimalScale;
        }
        if ((maxPrecision != -1) && (decimalType.Precision > maxPrecision)) {
          precision = maxPrecision;
        }
        if ((columnSize == -1) && (precision == -1) && (scale == -1)) {
          return decimalType;
        }
        if (columnSize == -1) {
          columnSize = getDefaultColumnSize(3);
        }
        if (precision == -1) {
          precision = getDefaultPrecision(3);
        }
        if (scale == -1) {
          scale = getDefaultScale(3);
        }
      }
      checkPrecisionAndScale(precision, scale, dataType);
      if (columnSize == -1) {
        columnSize = getDefaultColumnSize(dataType);
      }
      if ((maxPrecision != -1) && (precision > maxPrecision))
      {
        int diff = precision - maxPrecision;
        precision = maxPrecision;
        if (scale > minimumDecimalScale)
        {
          scale -= diff;
          if (scale < minimumDecimalScale) {
            scale = minimumDecimalScale;
          }
        }
      }
      // For code 3, getMaxPrecision returns the maxPrecision setting, so the scale can never end
      // above it.
      if (scale > getMaxPrecision(dataType)) {
        scale = getMaxPrecision(dataType);
      }
      if (decimalType == null) {
        decimalType = new ResultDataType(dataType, columnSize, precision, scale);
      }
      if ((decimalType.ColumnSize == columnSize) && (decimalType.Precision == precision) && (decimalType.Scale == scale)) {
        return decimalType;
      }
      return new ResultDataType(dataType, columnSize, precision, scale);
    case 4: 
      // Same flow as code -6, using the intType cache and default column size 4.
      if ((columnSize == -1) && (precision == -1)) {
        return defaults.intType;
      }
      checkPrecision(precision, dataType);
      if (columnSize == -1) {
        columnSize = getDefaultColumnSize(dataType);
      }
      if (intType == null) {
        intType = new ResultDataType(dataType, columnSize, precision, 0);
      }
      if ((intType.ColumnSize == columnSize) && (intType.Precision == precision)) {
        return intType;
      }
      return new ResultDataType(dataType, columnSize, precision, 0);
    case 5: 
      // Same flow as code -6, using the smallIntType cache and default column size 2.
      if ((columnSize == -1) && (precision == -1)) {
        return defaults.smallIntType;
      }
      checkPrecision(precision, dataType);
      if (columnSize == -1) {
        columnSize = getDefaultColumnSize(dataType);
      }
      if (smallIntType == null) {
        smallIntType = new ResultDataType(dataType, columnSize, precision, 0);
      }
      if ((smallIntType.ColumnSize == columnSize) && (smallIntType.Precision == precision)) {
        return smallIntType;
      }
      return new ResultDataType(dataType, columnSize, precision, 0);
    case 6: 
      // Float with nothing supplied returns the baseline unless its precision exceeds
      // maxPrecision. In that case the baseline column size is kept, precision is set to the cap,
      // and the result is built and cached below.
      if ((columnSize == -1) && (precision == -1))
      {
        ResultDataType resolvedType = defaults.floatType;
        if ((maxPrecision == -1) || (resolvedType.Precision <= maxPrecision)) {
          return resolvedType;
        }
        columnSize = resolvedType.ColumnSize;
        precision = maxPrecision;
      }
      // A caller-supplied precision is required and then capped; e.g. precision 53 with
      // maxPrecision 38 is stored as 38.
      checkPrecision(precision, dataType);
      if (columnSize == -1) {
        columnSize = getDefaultColumnSize(dataType);
      }
      if ((maxPrecision != -1) && (precision > maxPrecision)) {
        precision = maxPrecision;
      }
      if (floatType == null) {
        floatType = new ResultDataType(dataType, columnSize, precision, 0);
      }
      if ((floatType.ColumnSize == columnSize) && (floatType.Precision == precision)) {
        return floatType;
      }
      return new ResultDataType(dataType, columnSize, precision, 0);
    case 8: 
      // Double mirrors the float case, with the doubleType baseline and cache and default column
      // size 8.
      if ((columnSize == -1) && (precision == -1))
      {
        ResultDataType resolvedType = defaults.doubleType;
        if ((maxPrecision == -1) || (resolvedType.Precision <= maxPrecision)) {
          return resolvedType;
        }
        columnSize = resolvedType.ColumnSize;
        precision = maxPrecision;
      }
      checkPrecision(precision, dataType);
      if (columnSize == -1) {
        columnSize = getDefaultColumnSize(dataType);
      }
      if ((maxPrecision != -1) && (precision > maxPrecision)) {
        precision = maxPrecision;
      }
      if (doubleType == null) {
        doubleType = new ResultDataType(dataType, columnSize, precision, 0);
      }
      if ((doubleType.ColumnSize == columnSize) && (doubleType.Precision == precision)) {
        return doubleType;
      }
      return new ResultDataType(dataType, columnSize, precision, 0);
    case 12: 
    {
      // Variable-length strings mirror code 1, but they compare against and return the short
      // varchar and varchar baselines and caches.
      int defaultVarcharSize = getDefaultVarcharSize();
      if (columnSize == -1)
      {
        if (defaultCharColumnSize != -1)
        {
          int charSize = defaultCharColumnSize;
          if ((maxColumnSize != -1) && (charSize > maxColumnSize)) {
            charSize = maxColumnSize;
          }
          if (useAltType) {
            if (charSize > defaultVarcharSize)
            {
              if (defaults.shortVarcharType.ColumnSize == defaultVarcharSize) {
                return defaults.shortVarcharType;
              }
              return new ResultDataType(dataType, defaultVarcharSize, 0, 0);
            }
            return new ResultDataType(dataType, charSize, 0, 0);
          }
          return new ResultDataType(dataType, charSize, 0, 0);
        }
        if (useAltType)
        {
          int varcharSize = maxKeyColumnSize == -1 ? defaults.shortVarcharType.ColumnSize : maxKeyColumnSize;
          if ((maxColumnSize != -1) && (varcharSize > maxColumnSize)) {
            varcharSize = maxColumnSize;
          }
          // Here the comparison uses the short varchar baseline, so key size -1 with no cap
          // returns that shared 255-wide object.
          if (varcharSize == defaults.shortVarcharType.ColumnSize) {
            return defaults.shortVarcharType;
          }
          return new ResultDataType(dataType, varcharSize, 0, 0);
        }
        if ((maxColumnSize != -1) && (defaults.varcharType.ColumnSize > maxColumnSize)) {
          return new ResultDataType(dataType, maxColumnSize, 0, 0);
        }
        return defaults.varcharType;
      }
      checkColumnSize(columnSize, dataType);
      if ((maxColumnSize != -1) && (maxColumnSize < columnSize)) {
        columnSize = maxColumnSize;
      }
      if (useAltType)
      {
        if (columnSize > defaultVarcharSize) {
          columnSize = defaultVarcharSize;
        }
        if (shortVarcharType == null) {
          shortVarcharType = new ResultDataType(dataType, columnSize, 0, 0);
        }
        if (shortVarcharType.ColumnSize == columnSize) {
          return shortVarcharType;
        }
        return new ResultDataType(dataType, columnSize, 0, 0);
      }
      if (varcharType == null) {
        varcharType = new ResultDataType(dataType, columnSize, 0, 0);
      }
      if (varcharType.ColumnSize == columnSize) {
        return varcharType;
      }
      return new ResultDataType(dataType, columnSize, 0, 0);
    }
    case 16: 
      // Boolean requires a column size whenever precision is given, so column size -1 with
      // precision 1 throws. A missing precision is filled from the subclass default.
      if ((columnSize == -1) && (precision == -1)) {
        return defaults.booleanType;
      }
      checkColumnSize(columnSize, dataType);
      if (precision == -1) {
        precision = getDefaultPrecision(dataType);
      }
      if (booleanType == null) {
        booleanType = new ResultDataType(dataType, columnSize, precision, 0);
      }
      if ((booleanType.ColumnSize == columnSize) && (booleanType.Precision == precision)) {
        return booleanType;
      }
      return new ResultDataType(dataType, columnSize, precision, 0);
    case 91: 
      // Date checks the column size rather than the scale and fills a missing scale from
      // getDefaultScale. Precision is stored as 0 on every date type built here.
      if ((columnSize == -1) && (scale == -1)) {
        return defaults.dateType;
      }
      checkColumnSize(columnSize, dataType);
      if (scale == -1) {
        scale = getDefaultScale(dataType);
      }
      if (dateType == null) {
        dateType = new ResultDataType(dataType, columnSize, 0, scale);
      }
      if ((dateType.ColumnSize == columnSize) && (dateType.Scale == scale)) {
        return dateType;
      }
      return new ResultDataType(dataType, columnSize, 0, scale);
    case 92: 
      // Time instead requires a scale and fills a missing column size with 5.
      if ((columnSize == -1) && (scale == -1)) {
        return defaults.timeType;
      }
      checkScale(scale, dataType);
      if (columnSize == -1) {
        columnSize = getDefaultColumnSize(dataType);
      }
      if (timeType == null) {
        timeType = new ResultDataType(dataType, columnSize, 0, scale);
      }
      if ((timeType.ColumnSize == columnSize) && (timeType.Scale == scale)) {
        return timeType;
      }
      return new ResultDataType(dataType, columnSize, 0, scale);
    case 93: 
      // Timestamp with nothing supplied returns the baseline unless defaulttimestampscale is set.
      // In that case the baseline column size 8 is paired with that scale, e.g. 3, and the pair
      // goes through the cache check below.
      if ((columnSize == -1) && (scale == -1))
      {
        // Block-local shadow of the timestampType field; the cache checks below use the field.
        ResultDataType timestampType = defaults.timestampType;
        if (defaultTimestampScale > -1)
        {
          columnSize = timestampType.ColumnSize;
          scale = defaultTimestampScale;
        }
        else
        {
          return defaults.timestampType;
        }
      }
      // Supplied values must include a scale, while a missing column size becomes 8.
      checkScale(scale, dataType);
      if (columnSize == -1) {
        columnSize = getDefaultColumnSize(dataType);
      }
      if (timestampType == null) {
        timestampType = new ResultDataType(dataType, columnSize, 0, scale);
      }
      if ((timestampType.ColumnSize == columnSize) && (timestampType.Scale == scale)) {
        return timestampType;
      }
      return new ResultDataType(dataType, columnSize, 0, scale);
    case 5000: 
      // Codes 5000 to 5003 follow the integer flow with their own caches and scale 0.
      if ((columnSize == -1) && (precision == -1)) {
        return defaults.unsignedSmallIntType;
      }
      checkPrecision(precision, dataType);
      if (columnSize == -1) {
        columnSize = getDefaultColumnSize(dataType);
      }
      if (unsignedSmallIntType == null) {
        unsignedSmallIntType = new ResultDataType(dataType, columnSize, precision, 0);
      }
      if ((unsignedSmallIntType.ColumnSize == columnSize) && (unsignedSmallIntType.Precision == precision)) {
        return unsignedSmallIntType;
      }
      return new ResultDataType(dataType, columnSize, precision, 0);
    case 5001: 
      if ((columnSize == -1) && (precision == -1)) {
        return defaults.unsignedIntType;
      }
      checkPrecision(precision, dataType);
      if (columnSize == -1) {
        columnSize = getDefaultColumnSize(dataType);
      }
      if (unsignedIntType == null) {
        unsignedIntType = new ResultDataType(dataType, columnSize, precision, 0);
      }
      if ((unsignedIntType.ColumnSize == columnSize) && (unsignedIntType.Precision == precision)) {
        return unsignedIntType;
      }
      return new ResultDataType(dataType, columnSize, precision, 0);
    case 5002: 
      if ((columnSize == -1) && (precision == -1)) {
        return defaults.unsignedBigIntType;
      }
      checkPrecision(precision, dataType);
      if (columnSize == -1) {
        columnSize = getDefaultColumnSize(dataType);
      }
      if (unsignedBigIntType == null) {
        unsignedBigIntType = new ResultDataType(dataType, columnSize, precision, 0);
      }
      if ((unsignedBigIntType.ColumnSize == columnSize) && (unsignedBigIntType.Precision == precision)) {
        return unsignedBigIntType;
      }
      return new ResultDataType(dataType, columnSize, precision, 0);
    case 5003: 
      if ((columnSize == -1) && (precision == -1)) {
        return defaults.unsignedDecimalType;
      }
      checkPrecision(precision, dataType);
      if (columnSize == -1) {
        columnSize = getDefaultColumnSize(dataType);
      }
      if (unsignedDecimalType == null) {
        unsignedDecimalType = new ResultDataType(dataType, columnSize, precision, 0);
      }
      if ((unsignedDecimalType.ColumnSize == columnSize) && (unsignedDecimalType.Precision == precision)) {
        return unsignedDecimalType;
      }
      return new ResultDataType(dataType, columnSize, precision, 0);
    case 66647: 
      // When ignoreUuidType is set, this code becomes code 12 with size 32 whatever the arguments.
      // Otherwise missing parts come from the default lookups. Neither result is cached.
      if (ignoreUuidType) {
        return new ResultDataType(12, 32, 0, 0);
      }
      if (columnSize == -1) {
        columnSize = getDefaultColumnSize(dataType);
      }
      if (precision == -1) {
        precision = getDefaultPrecision(dataType);
      }
      if (scale == -1) {
        scale = getDefaultScale(dataType);
      }
      return new ResultDataType(dataType, columnSize, precision, scale);
    }
    // A code without a case gets each missing part from the default lookups, e.g. column size 2000
    // from getDefaultColumnSize, and a new uncached type on every call.
    if (columnSize == -1) {
      columnSize = getDefaultColumnSize(dataType);
    }
    if (precision == -1) {
      precision = getDefaultPrecision(dataType);
    }
    if (scale == -1) {
      scale = getDefaultScale(dataType);
    }
    return new ResultDataType(dataType, columnSize, precision, scale);
  }
  
  /**
   * Lenient counterpart of resolveType: every missing part is filled from defaults and no check
   * method is called. It also skips the binary size settings and the ignoreUuidType handling, so
   * code 66647 falls to the generic path here.
   */
  @Override
  public ResultDataType resolveObjectType(int dataType, Object columnSize, Object precision, Object scale, boolean useAltType)
    throws Exception
  {
    // toInteger still throws here for unsupported value types such as Long.
    int columnSizeValue = toInteger(columnSize);
    int precisionValue = toInteger(precision);
    int scaleValue = toInteger(scale);
    
    switch (dataType)
    {
    case -6: 
      if ((columnSizeValue == -1) && (precisionValue == -1)) {
        return defaults.tinyIntType;
      }
      // Unlike resolveType, a missing precision is filled from getDefaultPrecision; e.g. code -6
      // with column size 1 and no precision gets the subclass default.
      if (precisionValue == -1) {
        precisionValue = getDefaultPrecision(dataType);
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if (tinyIntType == null) {
        tinyIntType = new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
      }
      if ((tinyIntType.ColumnSize == columnSizeValue) && (tinyIntType.Precision == precisionValue)) {
        return tinyIntType;
      }
      return new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
    case -5: 
      if ((columnSizeValue == -1) && (precisionValue == -1)) {
        return defaults.bigIntType;
      }
      if (precisionValue == -1) {
        precisionValue = getDefaultPrecision(dataType);
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if (bigIntType == null) {
        bigIntType = new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
      }
      if ((bigIntType.ColumnSize == columnSizeValue) && (bigIntType.Precision == precisionValue)) {
        return bigIntType;
      }
      return new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
    case -2: 
      // Binary with no size returns the 2000-wide baseline even when maxBinarySize is smaller, and
      // an explicit size is used as given.
      if (columnSizeValue == -1) {
        return defaults.binaryType;
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if (binaryType == null) {
        binaryType = new ResultDataType(dataType, columnSizeValue, 0, 0);
      }
      if (binaryType.ColumnSize == columnSizeValue) {
        return binaryType;
      }
      return new ResultDataType(dataType, columnSizeValue, 0, 0);
    case 1: 
    {
      // Same choices as code 1 in resolveType, except that an explicit size is not run through
      // checkColumnSize.
      int defaultVarcharSize = getDefaultVarcharSize();
      if (columnSizeValue == -1)
      {
        if (defaultCharColumnSize != -1)
        {
          int charSize = defaultCharColumnSize;
          if ((maxColumnSize != -1) && (charSize > maxColumnSize)) {
            charSize = maxColumnSize;
          }
          if (useAltType) {
            if (charSize > defaultVarcharSize)
            {
              if (defaults.shortCharType.ColumnSize == defaultVarcharSize) {
                return defaults.shortCharType;
              }
              return new ResultDataType(dataType, defaultVarcharSize, 0, 0);
            }
            return new ResultDataType(dataType, charSize, 0, 0);
          }
          return new ResultDataType(dataType, charSize, 0, 0);
        }
        if (useAltType)
        {
          int varcharSize = maxKeyColumnSize == -1 ? defaults.shortVarcharType.ColumnSize : maxKeyColumnSize;
          if ((maxColumnSize != -1) && (varcharSize > maxColumnSize)) {
            varcharSize = maxColumnSize;
          }
          if (varcharSize == defaults.shortCharType.ColumnSize) {
            return defaults.shortCharType;
          }
          return new ResultDataType(dataType, varcharSize, 0, 0);
        }
        if ((maxColumnSize != -1) && (defaults.charType.ColumnSize > maxColumnSize)) {
          return new ResultDataType(dataType, maxColumnSize, 0, 0);
        }
        return defaults.charType;
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if ((maxColumnSize != -1) && (maxColumnSize < columnSizeValue)) {
        columnSizeValue = maxColumnSize;
      }
      if (useAltType)
      {
        if (columnSizeValue > defaultVarcharSize) {
          columnSizeValue = defaultVarcharSize;
        }
        if (shortCharType == null) {
          shortCharType = new ResultDataType(dataType, columnSizeValue, 0, 0);
        }
        if (shortCharType.ColumnSize == columnSizeValue) {
          return shortCharType;
        }
        return new ResultDataType(dataType, columnSizeValue, 0, 0);
      }
      if (charType == null) {
        charType = new ResultDataType(dataType, columnSizeValue, 0, 0);
      }
      if (charType.ColumnSize == columnSizeValue) {
        return charType;
      }
      return new ResultDataType(dataType, columnSizeValue, 0, 0);
    }
    case 2: 
      // Numeric runs the same default block. Afterwards each missing part is filled on its own, so
      // a caller giving only scale 2 gets the subclass default precision and column size 17 before
      // the same maxPrecision trim as resolveType.
      if ((columnSizeValue == -1) && (precisionValue == -1) && (scaleValue == -1))
      {
        // Block-local shadow of the numericType field; the cache checks below use the field.
        ResultDataType numericType = defaults.numericType;
        if ((defaultDecimalPrecision > -1) && (numericType.Precision != defaultDecimalPrecision)) {
          precisionValue = defaultDecimalPrecision;
        }
        if ((defaultDecimalScale > -1) && (numericType.Scale != defaultDecimalScale)) {
          scaleValue = defaultDecimalScale;
        }
        if ((maxPrecision != -1) && (numericType.Precision > maxPrecision)) {
          precisionValue = maxPrecision;
        }
        if ((columnSizeValue == -1) && (precisionValue == -1) && (scaleValue == -1)) {
          return numericType;
        }
      }
      if (precisionValue == -1) {
        precisionValue = getDefaultPrecision(dataType);
      }
      if (scaleValue == -1) {
        scaleValue = getDefaultScale(dataType);
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if ((maxPrecision != -1) && (precisionValue > maxPrecision))
      {
        int diff = precisionValue - maxPrecision;
        precisionValue = maxPrecision;
        if (scaleValue > minimumDecimalScale)
        {
          scaleValue -= diff;
          if (scaleValue < minimumDecimalScale) {
            scaleValue = minimumDecimalScale;
          }
        }
      }
      if (scaleValue > getMaxPrecision(dataType)) {
        scaleValue = getMaxPrecision(dataType);
      }
      if (numericType == null) {
        numericType = new ResultDataType(dataType, columnSizeValue, precisionValue, scaleValue);
      }
      if ((numericType.ColumnSize == columnSizeValue) && (numericType.Precision == precisionValue) && (numericType.Scale == scaleValue)) {
        return numericType;
      }
      return new ResultDataType(dataType, columnSizeValue, precisionValue, scaleValue);
    case 3: 
      // Decimal mirrors the numeric case, and its final scale bound is the maxPrecision setting.
      if ((columnSizeValue == -1) && (precisionValue == -1) && (scaleValue == -1))
      {
        // Block-local shadow of the decimalType field; the cache checks below use the field.
        ResultDataType decimalType = defaults.decimalType;
        if ((defaultDecimalPrecision > -1) && (decimalType.Precision != defaultDecimalPrecision)) {
          precisionValue = defaultDecimalPrecision;
        }
        if ((defaultDecimalScale > -1) && (decimalType.Scale != defaultDecimalScale)) {
          scaleValue = defaultDecimalScale;
        }
        if ((maxPrecision != -1) && (decimalType.Precision > maxPrecision)) {
          precisionValue = maxPrecision;
        }
        if ((columnSizeValue == -1) && (precisionValue == -1) && (scaleValue == -1)) {
          return decimalType;
        }
      }
      if (precisionValue == -1) {
        precisionValue = getDefaultPrecision(dataType);
      }
      if (scaleValue == -1) {
        scaleValue = getDefaultScale(dataType);
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if ((maxPrecision != -1) && (precisionValue > maxPrecision))
      {
        int diff = precisionValue - maxPrecision;
        precisionValue = maxPrecision;
        if (scaleValue > minimumDecimalScale)
        {
          scaleValue -= diff;
          if (scaleValue < minimumDecimalScale) {
            scaleValue = minimumDecimalScale;
          }
        }
      }
      if (scaleValue > getMaxPrecision(dataType)) {
        scaleValue = getMaxPrecision(dataType);
      }
      if (decimalType == null) {
        decimalType = new ResultDataType(dataType, columnSizeValue, precisionValue, scaleValue);
      }
      if ((decimalType.ColumnSize == columnSizeValue) && (decimalType.Precision == precisionValue) && (decimalType.Scale == scaleValue)) {
        return decimalType;
      }
      return new ResultDataType(dataType, columnSizeValue, precisionValue, scaleValue);
    case 4: 
      if ((columnSizeValue == -1) && (precisionValue == -1)) {
        return defaults.intType;
      }
      if (precisionValue == -1) {
        precisionValue = getDefaultPrecision(dataType);
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if (intType == null) {
        intType = new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
      }
      if ((intType.ColumnSize == columnSizeValue) && (intType.Precision == precisionValue)) {
        return intType;
      }
      return new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
    case 5: 
      if ((columnSizeValue == -1) && (precisionValue == -1)) {
        return defaults.smallIntType;
      }
      if (precisionValue == -1) {
        precisionValue = getDefaultPrecision(dataType);
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if (smallIntType == null) {
        smallIntType = new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
      }
      if ((smallIntType.ColumnSize == columnSizeValue) && (smallIntType.Precision == precisionValue)) {
        return smallIntType;
      }
      return new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
    case 6: 
      // Same default and cap handling as float in resolveType, except that a missing precision is
      // filled rather than rejected.
      if ((columnSizeValue == -1) && (precisionValue == -1))
      {
        // This local floatType shadows the field only inside the block; the cache checks below use
        // the field.
        ResultDataType floatType = defaults.floatType;
        if ((maxPrecision == -1) || (floatType.Precision <= maxPrecision)) {
          return floatType;
        }
        columnSizeValue = floatType.ColumnSize;
        precisionValue = maxPrecision;
      }
      if (precisionValue == -1) {
        precisionValue = getDefaultPrecision(dataType);
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if ((maxPrecision != -1) && (precisionValue > maxPrecision)) {
        precisionValue = maxPrecision;
      }
      if (floatType == null) {
        floatType = new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
      }
      if ((floatType.ColumnSize == columnSizeValue) && (floatType.Precision == precisionValue)) {
        return floatType;
      }
      return new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
    case 8: 
      if ((columnSizeValue == -1) && (precisionValue == -1))
      {
        // Block-local shadow of the doubleType field; the cache checks below use the field.
        ResultDataType doubleType = defaults.doubleType;
        if ((maxPrecision == -1) || (doubleType.Precision <= maxPrecision)) {
          return doubleType;
        }
        columnSizeValue = doubleType.ColumnSize;
        precisionValue = maxPrecision;
      }
      if (precisionValue == -1) {
        precisionValue = getDefaultPrecision(dataType);
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if ((maxPrecision != -1) && (precisionValue > maxPrecision)) {
        precisionValue = maxPrecision;
      }
      if (doubleType == null) {
        doubleType = new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
      }
      if ((doubleType.ColumnSize == columnSizeValue) && (doubleType.Precision == precisionValue)) {
        return doubleType;
      }
      return new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
    case 12: 
    {
      // Mirrors code 12 in resolveType, without validating an explicit size.
      int defaultVarcharSize = getDefaultVarcharSize();
      if (columnSizeValue == -1)
      {
        if (defaultCharColumnSize != -1)
        {
          int charSize = defaultCharColumnSize;
          if ((maxColumnSize != -1) && (charSize > maxColumnSize)) {
            charSize = maxColumnSize;
          }
          if (useAltType) {
            if (charSize > defaultVarcharSize)
            {
              if (defaults.shortVarcharType.ColumnSize == defaultVarcharSize) {
                return defaults.shortVarcharType;
              }
              return new ResultDataType(dataType, defaultVarcharSize, 0, 0);
            }
            return new ResultDataType(dataType, charSize, 0, 0);
          }
          return new ResultDataType(dataType, charSize, 0, 0);
        }
        if (useAltType)
        {
          int varcharSize = maxKeyColumnSize == -1 ? defaults.shortVarcharType.ColumnSize : maxKeyColumnSize;
          if ((maxColumnSize != -1) && (varcharSize > maxColumnSize)) {
            varcharSize = maxColumnSize;
          }
          if (varcharSize == defaults.shortVarcharType.ColumnSize) {
            return defaults.shortVarcharType;
          }
          return new ResultDataType(dataType, varcharSize, 0, 0);
        }
        if ((maxColumnSize != -1) && (defaults.varcharType.ColumnSize > maxColumnSize)) {
          return new ResultDataType(dataType, maxColumnSize, 0, 0);
        }
        return defaults.varcharType;
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if ((maxColumnSize != -1) && (maxColumnSize < columnSizeValue)) {
        columnSizeValue = maxColumnSize;
      }
      if (useAltType)
      {
        if (columnSizeValue > defaultVarcharSize) {
          columnSizeValue = defaultVarcharSize;
        }
        if (shortVarcharType == null) {
          shortVarcharType = new ResultDataType(dataType, columnSizeValue, 0, 0);
        }
        if (shortVarcharType.ColumnSize == columnSizeValue) {
          return shortVarcharType;
        }
        return new ResultDataType(dataType, columnSizeValue, 0, 0);
      }
      if (varcharType == null) {
        varcharType = new ResultDataType(dataType, columnSizeValue, 0, 0);
      }
      if (varcharType.ColumnSize == columnSizeValue) {
        return varcharType;
      }
      return new ResultDataType(dataType, columnSizeValue, 0, 0);
    }
    case 16: 
      // Boolean fills either missing part instead of requiring a column size; column size defaults
      // to 1.
      if ((columnSizeValue == -1) && (precisionValue == -1)) {
        return defaults.booleanType;
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if (precisionValue == -1) {
        precisionValue = getDefaultPrecision(dataType);
      }
      if (booleanType == null) {
        booleanType = new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
      }
      if ((booleanType.ColumnSize == columnSizeValue) && (booleanType.Precision == precisionValue)) {
        return booleanType;
      }
      return new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
    case 91: 
      // Date fills a missing column size, 3, and a missing scale instead of throwing.
      if ((columnSizeValue == -1) && (scaleValue == -1)) {
        return defaults.dateType;
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if (scaleValue == -1) {
        scaleValue = getDefaultScale(dataType);
      }
      if (dateType == null) {
        dateType = new ResultDataType(dataType, columnSizeValue, 0, scaleValue);
      }
      if ((dateType.ColumnSize == columnSizeValue) && (dateType.Scale == scaleValue)) {
        return dateType;
      }
      return new ResultDataType(dataType, columnSizeValue, 0, scaleValue);
    case 92: 
      // Time fills a missing scale from getDefaultScale and a missing column size with 5.
      if ((columnSizeValue == -1) && (scaleValue == -1)) {
        return defaults.timeType;
      }
      if (scaleValue == -1) {
        scaleValue = getDefaultScale(dataType);
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if (timeType == null) {
        timeType = new ResultDataType(dataType, columnSizeValue, 0, scaleValue);
      }
      if ((timeType.ColumnSize == columnSizeValue) && (timeType.Scale == scaleValue)) {
        return timeType;
      }
      return new ResultDataType(dataType, columnSizeValue, 0, scaleValue);
    case 93: 
      // Same timestamp default handling as resolveType, with a missing scale filled rather than
      // rejected.
      if ((columnSizeValue == -1) && (scaleValue == -1))
      {
        ResultDataType timestampType = defaults.timestampType;
        if (defaultTimestampScale > -1)
        {
          columnSizeValue = timestampType.ColumnSize;
          scaleValue = defaultTimestampScale;
        }
        else
        {
          return defaults.timestampType;
        }
      }
      if (scaleValue == -1) {
        scaleValue = getDefaultScale(dataType);
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if (timestampType == null) {
        timestampType = new ResultDataType(dataType, columnSizeValue, 0, scaleValue);
      }
      if ((timestampType.ColumnSize == columnSizeValue) && (timestampType.Scale == scaleValue)) {
        return timestampType;
      }
      return new ResultDataType(dataType, columnSizeValue, 0, scaleValue);
    case 5000: 
      // Codes 5000 to 5003 fill missing parts from the defaults and keep scale 0.
      if ((columnSizeValue == -1) && (precisionValue == -1)) {
        return defaults.unsignedSmallIntType;
      }
      if (precisionValue == -1) {
        precisionValue = getDefaultPrecision(dataType);
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if (unsignedSmallIntType == null) {
        unsignedSmallIntType = new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
      }
      if ((unsignedSmallIntType.ColumnSize == columnSizeValue) && (unsignedSmallIntType.Precision == precisionValue)) {
        return unsignedSmallIntType;
      }
      return new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
    case 5001: 
      if ((columnSizeValue == -1) && (precisionValue == -1)) {
        return defaults.unsignedIntType;
      }
      if (precisionValue == -1) {
        precisionValue = getDefaultPrecision(dataType);
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if (unsignedIntType == null) {
        unsignedIntType = new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
      }
      if ((unsignedIntType.ColumnSize == columnSizeValue) && (unsignedIntType.Precision == precisionValue)) {
        return unsignedIntType;
      }
      return new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
    case 5002: 
      if ((columnSizeValue == -1) && (precisionValue == -1)) {
        return defaults.unsignedBigIntType;
      }
      if (precisionValue == -1) {
        precisionValue = getDefaultPrecision(dataType);
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if (unsignedBigIntType == null) {
        unsignedBigIntType = new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
      }
      if ((unsignedBigIntType.ColumnSize == columnSizeValue) && (unsignedBigIntType.Precision == precisionValue)) {
        return unsignedBigIntType;
      }
      return new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
    case 5003: 
      if ((columnSizeValue == -1) && (precisionValue == -1)) {
        return defaults.unsignedDecimalType;
      }
      if (precisionValue == -1) {
        precisionValue = getDefaultPrecision(dataType);
      }
      if (columnSizeValue == -1) {
        columnSizeValue = getDefaultColumnSize(dataType);
      }
      if (unsignedDecimalType == null) {
        unsignedDecimalType = new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
      }
      if ((unsignedDecimalType.ColumnSize == columnSizeValue) && (unsignedDecimalType.Precision == precisionValue)) {
        return unsignedDecimalType;
      }
      return new ResultDataType(dataType, columnSizeValue, precisionValue, 0);
    }
    // Unlisted codes, 66647 included, get each missing part from the default lookups and a new
    // uncached type.
    if (columnSizeValue == -1) {
      columnSizeValue = getDefaultColumnSize(dataType);
    }
    if (precisionValue == -1) {
      precisionValue = getDefaultPrecision(dataType);
    }
    if (scaleValue == -1) {
      scaleValue = getDefaultScale(dataType);
    }
    return new ResultDataType(dataType, columnSizeValue, precisionValue, scaleValue);
  }
  
  @Override
  public int getMaxPrecision(int dataType)
  {
    // Only code 3 is bounded by the maxPrecision setting; every other code reports its subclass
    // default precision, which the resolve methods then use as the cap on scale.
    switch (dataType)
    {
    case 3: 
      return maxPrecision;
    }
    return getDefaultPrecision(dataType);
  }
  
  @Override
  public int getColumnSize(int dataType)
  {
    // Reads baseline sizes from defaults, so defaults must already be set. Code 1 and any unlisted
    // code give 2000, which matches the char baseline.
    switch (dataType)
    {
    case -5: 
      return defaults.bigIntType.ColumnSize;
    case -6: 
      return defaults.tinyIntType.ColumnSize;
    case 5: 
      return defaults.smallIntType.ColumnSize;
    case 5000: 
      return defaults.unsignedSmallIntType.ColumnSize;
    case 4: 
      return defaults.intType.ColumnSize;
    case 5001: 
      return defaults.unsignedIntType.ColumnSize;
    case 5002: 
      return defaults.unsignedBigIntType.ColumnSize;
    case 2: 
      return defaults.numericType.ColumnSize;
    case 5003: 
      return defaults.unsignedDecimalType.ColumnSize;
    case 3: 
      return defaults.decimalType.ColumnSize;
    case 6: 
      return defaults.floatType.ColumnSize;
    case 8: 
      return defaults.doubleType.ColumnSize;
    case 12: 
      return defaults.varcharType.ColumnSize;
    case 93: 
      return defaults.timestampType.ColumnSize;
    case 91: 
      return defaults.dateType.ColumnSize;
    case 92: 
      return defaults.timeType.ColumnSize;
    case -2: 
      return defaults.binaryType.ColumnSize;
    case 16: 
      return defaults.booleanType.ColumnSize;
    }
    return 2000;
  }
  
  @Override
  public int getPrecision(int dataType)
  {
    // Unlisted codes, including 1, give 0. The string, binary and date-time baselines also hold
    // precision 0.
    switch (dataType)
    {
    case -5: 
      return defaults.bigIntType.Precision;
    case -6: 
      return defaults.tinyIntType.Precision;
    case 5: 
      return defaults.smallIntType.Precision;
    case 5000: 
      return defaults.unsignedSmallIntType.Precision;
    case 4: 
      return defaults.intType.Precision;
    case 5001: 
      return defaults.unsignedIntType.Precision;
    case 5002: 
      return defaults.unsignedBigIntType.Precision;
    case 2: 
      return defaults.numericType.Precision;
    case 5003: 
      return defaults.unsignedDecimalType.Precision;
    case 3: 
      return defaults.decimalType.Precision;
    case 6: 
      return defaults.floatType.Precision;
    case 8: 
      return defaults.doubleType.Precision;
    case 12: 
      return defaults.varcharType.Precision;
    case 93: 
      return defaults.timestampType.Precision;
    case 91: 
      return defaults.dateType.Precision;
    case 92: 
      return defaults.timeType.Precision;
    case -2: 
      return defaults.binaryType.Precision;
    case 16: 
      return defaults.booleanType.Precision;
    }
    return 0;
  }
  
  @Override
  public int getScale(int dataType)
  {
    // Unlisted codes give 0. For the decimal-style and time or timestamp codes, the value is
    // whatever getDefaultScale returned when the baseline was built.
    switch (dataType)
    {
    case -5: 
      return defaults.bigIntType.Scale;
    case -6: 
      return defaults.tinyIntType.Scale;
    case 5: 
      return defaults.smallIntType.Scale;
    case 5000: 
      return defaults.unsignedSmallIntType.Scale;
    case 4: 
      return defaults.intType.Scale;
    case 5001: 
      return defaults.unsignedIntType.Scale;
    case 5002: 
      return defaults.unsignedBigIntType.Scale;
    case 2: 
      return defaults.numericType.Scale;
    case 5003: 
      return defaults.unsignedDecimalType.Scale;
    case 3: 
      return defaults.decimalType.Scale;
    case 6: 
      return defaults.floatType.Scale;
    case 8: 
      return defaults.doubleType.Scale;
    case 12: 
      return defaults.varcharType.Scale;
    case 93: 
      return defaults.timestampType.Scale;
    case 91: 
      return defaults.dateType.Scale;
    case 92: 
      return defaults.timeType.Scale;
    case -2: 
      return defaults.binaryType.Scale;
    case 16: 
      return defaults.booleanType.Scale;
    }
    return 0;
  }
  
  @Override
  public int getDefaultColumnSize(int dataType)
  {
    // Fixed table independent of connection settings. It matches the baseline sizes; code -2 is
    // absent and so takes the 2000 fallback, the same as the binary baseline.
    switch (dataType)
    {
    case -6: 
      return 1;
    case 5: 
      return 2;
    case 5000: 
      return 2;
    case 4: 
      return 4;
    case 5001: 
      return 4;
    case -5: 
      return 8;
    case 5002: 
      return 8;
    case 2: 
      return 17;
    case 3: 
      return 17;
    case 5003: 
      return 17;
    case 6: 
      return 4;
    case 8: 
      return 8;
    case 12: 
      return 2000;
    case 1: 
      return 2000;
    case 93: 
      return 8;
    case 91: 
      return 3;
    case 92: 
      return 5;
    case 16: 
      return 1;
    }
    return 2000;
  }
  
  protected int getDefaultVarcharSize()
  {
    // Upper bound for the short string forms: 255 unless a key column size was configured, e.g.
    // 900 gives 900.
    return maxKeyColumnSize == -1 ? 255 : maxKeyColumnSize;
  }
  
  protected abstract String getProviderName();
  
  /**
   * Default precision per type code, used to build baselines, to fill missing precision and as the
   * scale cap in getMaxPrecision for codes other than 3.
   */
  protected abstract int getDefaultPrecision(int paramInt);
  
  /**
   * Default scale per type code, used to build baselines and to fill a missing scale in the
   * resolve methods.
   */
  protected abstract int getDefaultScale(int paramInt);
  
  private static int toInteger(Object value)
    throws Exception
  {
    // Null maps to the -1 marker for a value not supplied; Integer, Short and Byte are widened. A
    // String goes through StringUtils.toInt with -1 as fallback, and any exception it throws is
    // wrapped with the original as cause. Any other type, e.g. Long or BigDecimal, throws.
    if (value == null) {
      return -1;
    }
    if ((value instanceof Integer)) {
      return ((Integer)value).intValue();
    }
    if ((value instanceof String)) {
      try
      {
        return StringUtils.toInt((String)value, -1);
      }
      catch (Exception e)
      {
        throw ErrorFactory.createErrorWithCause(ErrorSource.CORE, e, "The input columnSize, precison or scale can't be convert to Integer value.", new Object[0]);
      }
    }
    if ((value instanceof Short)) {
      return ((Short)value).shortValue();
    }
    if ((value instanceof Byte)) {
      return ((Byte)value).byteValue();
    }
    throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "The input columnSize, precison or scale can't be convert to Integer value.");
  }
  
  private static void checkColumnSize(int columnSize, int dataType)
    throws CodedException
  {
    // Only -1 is rejected, and other negative values pass. The message names the type through
    // DataTypes.getTypeName.
    if (columnSize == -1) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "The provider doesn't specify the columnsize value for type '{0}'", new Object[] { DataTypes.getTypeName(dataType) });
    }
  }
  
  private static void checkPrecision(int precision, int dataType)
    throws CodedException
  {
    // Only -1 is rejected, and the error names the type through DataTypes.getTypeName.
    if (precision == -1) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "The provider doesn't specify the precision value for type '{0}'", new Object[] { DataTypes.getTypeName(dataType) });
    }
  }
  
  private static void checkScale(int scale, int dataType)
    throws CodedException
  {
    // Only -1 is rejected; time and timestamp use this check when the caller gives a column size
    // without a scale.
    if (scale == -1) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "The provider doesn't specify the scale value for type '{0}'", new Object[] { DataTypes.getTypeName(dataType) });
    }
  }
  
  private static void checkPrecisionAndScale(int precision, int scale, int dataType)
    throws CodedException
  {
    // Precision is checked first, so when both are missing the error names precision.
    if (precision == -1) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "The provider doesn't specify the precision value for type '{0}'", new Object[] { DataTypes.getTypeName(dataType) });
    }
    if (scale == -1) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "The provider doesn't specify the scale value for type '{0}'", new Object[] { DataTypes.getTypeName(dataType) });
    }
  }
  
  private int getIntProperty(JdbcConnection conn, String property)
  {
    // Reads a connection property as an int with -1 as the StringUtils.toInt fallback; an
    // exception from parsing also gives -1.
    String s = conn.getConnectionProperty(property);
    try
    {
      return StringUtils.toInt(s, -1);
    }
    catch (Exception e) {}
    return -1;
  }
  
  private int getIntProperty(JdbcConnection conn, String property, int defaultValue)
  {
    // Passes defaultValue as the fallback to StringUtils.toInt; if parsing throws, the result is
    // -1 rather than defaultValue.
    String s = conn.getConnectionProperty(property);
    try
    {
      return StringUtils.toInt(s, defaultValue);
    }
    catch (Exception e) {}
    return -1;
  }
}
