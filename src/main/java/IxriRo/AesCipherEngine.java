/*
 * Builds a NumericField from two values, always passing zero as the third argument.
 */
package IxriRo;

public class AesCipherEngine extends NumericField {
	public AesCipherEngine(Object one, Object two) {
		super(one, two, 0);
	}
}
