/*
 * Gets and sets an int count on a NumericField built with the value 7.
 */
package IxriRo;

public class IntCounter extends NumericField
{
    public IntCounter(final Object first, final Object second) {
        super(first, second, 7);
    }
    
    public void setCount(final int count) {
        this.setInt(count);
    }
    
    public int getCount() {
        return this.getInt();
    }
}
