/*
 * Callback that receives the start and end values of a reported range.
 */
package IxriRo;

public abstract interface RangeListener
{
    public abstract void onRange(long start, long end);
}
