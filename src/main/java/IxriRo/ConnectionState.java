/*
 * A plain mutable holder for a certificate handler, a byte buffer and four strings; the strings
 * start empty and the handler starts null.
 */
package IxriRo;

class ConnectionState {
    public CertificateWithKey handler = null;
    public byte[] buffer = EmptyBytes.EMPTY_BYTE_ARRAY;
    public String name = "";
    public String path = "";
    public String keyword = "";
    public String value = "";
}
