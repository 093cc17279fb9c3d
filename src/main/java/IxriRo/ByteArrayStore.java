/*
 * Maps string keys to byte arrays in a Hashtable; get returns null for a key that was never
 * stored.
 */
package IxriRo;

import java.util.Hashtable;

class ByteArrayStore {
    private Hashtable entries = new Hashtable();

    public void put(String key, byte[] data) {
        entries.put(key, data);
    }

    public byte[] get(String key) {
        if (entries.containsKey(key))
            return (byte[])entries.get(key);
        else
            return null;
    }
}
