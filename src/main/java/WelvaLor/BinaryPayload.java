/*
 * A Payload variant whose content is a raw byte array.
 */
package WelvaLor;

public interface BinaryPayload extends Payload {
    public byte[] getData();
    public void setData(byte[] data);
}
