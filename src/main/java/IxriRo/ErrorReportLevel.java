package IxriRo;

/** Which metadata errors stop a listing (ReportMetadataExceptions): none, fatal ones, or all. */
public enum ErrorReportLevel
{
  None, Fatal, All
}
