/*
 * Receives tabular data piece by piece: column descriptions, names, null flags by index, a count,
 * string values by index and blob byte ranges.
 */
package IxriRo;

public interface BinaryDataSink {
    public void setColumnInfo(String name, int type, int size, String typeName, boolean[] flags);

    public void setNames(String[] names, boolean[] flags);

    public void setNullFlags(int index, boolean[] flags);

    public void setCount(int count);

    public void setStrings(int index, String[] values);

    public void writeBlob(byte[] data, String name, long offset, int length);
}
