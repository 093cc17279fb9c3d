package IxriRo;

/**
 * Base of DriverContract. No file of the first commit calls a member of either, so it declares
 * none.
 */
public interface BaseContract {
}
