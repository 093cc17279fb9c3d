/*
 * Single-method callback that receives one int argument, named start.
 */
package IxriRo;

public interface IntCallback
{
    void accept(int start);
}
