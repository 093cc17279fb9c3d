package IxriRo;

/**
 * Element that is not strict and validates through validateChildren.
 */
class DefaultSequence extends Element {

	public DefaultSequence() {
		super();
		// Non-strict; validation checks only the children.
		strict = false;
	}

	@Override
	protected void validate() {
		validateChildren();
	}
}
