package IxriRo;

/**
 * SqlErrors2 (and DriverErrors) under the name most callers use.
 */
public class ErrorFactory extends SqlErrors2 {
}
