/*
 * Declares a receiver for named string, boolean, binary and indexed values, plus removal;
 * implementers must also provide CertificateListener's methods.
 */
package IxriRo;

public interface DataSink extends CertificateListener {
    void setStringValue(String name, int index, String value);
    void setBooleanValues(String name, int index, boolean[] values);
    void setBinaryValue(String name, byte[] value);
    void setIndexedString(String name, int index, String value);
    void setIndexedValue(String name, int index, String value);

    void remove(String name);
    void setValue(String name, String value);
}
