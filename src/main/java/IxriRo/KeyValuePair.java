/*
 * Mutable key-value pair whose key and value live in ByteTextBuffer objects and are read and
 * written as strings.
 */
package IxriRo;

public class KeyValuePair implements Cloneable {

    private ByteTextBuffer key = new ByteTextBuffer();
    private ByteTextBuffer value = new ByteTextBuffer();

    public KeyValuePair() {

    }

    public KeyValuePair(String key, String value) {
        this.key.setText(key);
        this.value.setText(value);
    }

    public String getKey() {
        return key.getText();
    }

    public void setKey(String key) {
        this.key.setText(key);
    }

    public String getValue() {
        return value.getText();
    }

    public void setValue(String value) {
        this.value.setText(value);
    }

    /**
     * Object.clone copies field references, so a clone shares the original's two buffer objects
     * rather than copies of them.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
