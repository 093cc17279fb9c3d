/*
 * A marker interface that adds no members to BaseContract.
 */
package IxriRo;

public interface DriverContract extends BaseContract {
}
