package IxriRo;

public class ObjectPair2 extends NumericField {
	/**
	 * Passes both objects on, with 0 as the third argument.
	 */
	public ObjectPair2(Object one, Object two) {
		super(one, two, 0);
	}
}
