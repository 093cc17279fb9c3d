/*
 * Callback that receives two certificates plus text, string-list and byte data.
 */
package IxriRo;

import java.util.Vector;

interface MetadataCallback
{
  public abstract void onMetadata(Certificate primary, Certificate secondary, String text1, String text2, Vector<String> strings, byte[] bytes, Vector<byte[]> byteArrays);
}
