package IxriRo;

import java.util.Hashtable;

/**
 * The extensions a session can load by name (see ExtensionLoader): operations, formatters, item
 * and feed formatters, compiled scripts. A new registry holds the script formatters of this
 * program under ExtensionLoader.FORMATTER_PREFIX plus their lower-case name.
 */
public class ExtensionRegistry {
  private static final String[][] FORMATTERS = {
      {"allownull", "AllowNullFunction"}, {"print", "AttributeJoinFormatter"}, {"csvescape", "CsvEscapeFormatter"},
      {"psvescape", "PsvEscapeFunction"}, {"def", "DefaultValueFormatter"}, {"endswith", "EndsWithFormatter"},
      {"startswith", "StartsWithFormatter"}, {"divide", "EvalDivideFunction"}, {"expr", "CalcFormatter"},
      {"googleqrcode", "GoogleQrFormatter"}, {"isalphanumeric", "IsAlphanumericFunction"}, {"isspace", "IsSpaceFunction"},
      {"getlength", "LengthFormatter"}, {"lettersonly", "LettersOnlyFormatter"}, {"arraymax", "MaxFunction"},
      {"arraymin", "MinFormatter"}, {"split", "SplitFunction"}, {"style", "StyleFormatter"}, {"tobool", "ToBoolFunction"},
      {"todate", "ToDateFunction"}, {"trim", "TrimFunction"}, {"urlencode", "UrlEncodeFormatter"}, {"utcnow", "UtcNowFunction"},
      {"xmldecode", "XmlDecodeFunction"}, {"year", "YearFunction"}, {"datecompare", "DateCompareFormatter"},
      {"directoryname", "DirectoryNameFormatter"}, {"pathroot", "PathRootFunction"}, {"s3link", "S3LinkFormatter"},
      // SQL-style functions used as formatters
      {"abs", "AbsFunction"}, {"cot", "CotFunction"}, {"json_avg", "JsonAvgFunction"}, {"json_count", "JsonCountFunction"},
      {"len", "LenFunction"}, {"log10", "Log10Function"}, {"lower", "LowerFormatter"}, {"sin", "SinFunction"},
      {"smalldatetimefromparts", "SmallDateTimeFromPartsFunction"}, {"tostring", "ToStringFunction"},
      {"xml_extract", "XmlExtractFunction"}};

  /** ExtensionLoader.FORMATTER_PREFIX and ExtensionLoader.TYPE_FORMATTER. */
  private static final String FORMATTER_PREFIX = "rssbus.formatters.";
  private static final int TYPE_FORMATTER = 2;

  private final Hashtable<String, ExtensionEntry> entries = new Hashtable<String, ExtensionEntry>();

  public ExtensionRegistry() {
    for (String[] f : FORMATTERS) {
      try {
        register(FORMATTER_PREFIX + f[0], TYPE_FORMATTER, Class.forName("IxriRo." + f[1]));
      } catch (ClassNotFoundException e) {
        // not part of this build
      }
    }
  }

  public void register(String name, int type, Class extensionClass) {
    entries.put(type + ":" + name, new ExtensionEntry(name, type, extensionClass));
  }

  /** The entry registered under exactly this name and type, or null. */
  public ExtensionEntry findExtension(String name, int type) {
    return name == null ? null : entries.get(type + ":" + name);
  }
}
