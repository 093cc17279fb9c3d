package IxriRo;

/**
 * The OFTP description of a virtual file (its SFID fields): name, date and time, user data,
 * destination, originator and, from OFTP 2, attributes.
 */
public class VirtualFileDescription
{
  private String fileName = "";
  private String date = "";
  private String time = "";
  private String userData = "";
  private String destination = "";
  private String originator = "";
  private byte[] attributes = new byte[0];

  public String getFileName() { return fileName; }
  public void setFileName(String v) { fileName = v; }
  public String getDate() { return date; }
  public void setDate(String v) { date = v; }
  public String getTime() { return time; }
  public void setTime(String v) { time = v; }
  public String getUserData() { return userData; }
  public void setUserData(String v) { userData = v; }
  public String getDestination() { return destination; }
  public void setDestination(String v) { destination = v; }
  public String getOriginator() { return originator; }
  public void setOriginator(String v) { originator = v; }
  public byte[] getAttributes() { return attributes; }
  public void setAttributes(byte[] v) { attributes = v; }

  /**
   * A date and time as OFTP writes them: from version 2 CCYYMMDD and HHMMSScccc (18 digits), below
   * it YYMMDD and HHMMSS (12). Separators are dropped; missing digits are zeros.
   */
  public static String toDateTimeString(String dateTime, int tpVersion)
  {
    String digits = dateTime == null ? "" : dateTime.replaceAll("[^0-9]", "");
    if(tpVersion < 2)
    {
      if(digits.length() >= 14)
        digits = digits.substring(2);
      return pad(digits, 12);
    }
    if(digits.length() == 12)
      digits = "20" + digits;
    return pad(digits, 18);
  }

  private static String pad(String digits, int width)
  {
    StringBuilder sb = new StringBuilder(digits.length() > width ? digits.substring(0, width) : digits);
    while(sb.length() < width)
      sb.append('0');
    return sb.toString();
  }

  /**
   * An OFTP date and time as readable text, "2024-03-05 13:45:01" (two-digit years taken as
   * 20YY); with a country code of "US" the date is written MM/dd/yyyy.
   */
  public static String formatDateTime(String date, String time, String countryCode)
  {
    String d = date.length() == 6 ? "20" + date : date;
    if(d.length() < 8 || time.length() < 6)
      return (date + " " + time).trim();
    String day = "US".equalsIgnoreCase(countryCode)
        ? d.substring(4, 6) + "/" + d.substring(6, 8) + "/" + d.substring(0, 4)
        : d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8);
    return day + " " + time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);
  }
}
