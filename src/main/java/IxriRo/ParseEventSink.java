/*
 * Receives parse results one at a time: each command with its raw bytes and decoded details, plus
 * each line, field, entry or piece of text.
 */
package IxriRo;

public interface ParseEventSink {
  public void onCommand(byte abData[], String sESCPOSCommand, String sESCPOSName, String sESCPOSText, int nESCPOSCommandType, int nESCPOSParameters);

  public void onTextCommand(byte abData[], String sESCPOSCommand, String sESCPOSName, String sESCPOSText, boolean bESCPOSBold);

  public void onLine(int nNumber, String sLine);

  public void onField(String sKey, int nIndex, String sValue, int nLength);

  public void onEntry(int nNumber, String sKey, String sValue);

  public void onText(String sData);

}
