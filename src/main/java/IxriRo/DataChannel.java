/*
 * Declares id-tagged block reads and writes over array ranges, plus status and event notification.
 */
package IxriRo;

public interface DataChannel
{
    void writeBlock(String id, byte[] data, int offset, int length);
    boolean isOpen();

    void readBlock(String id, byte[] data, int offset, int length);
    int available();
    void notifyEvent(int type, String subType, String param);
 }
