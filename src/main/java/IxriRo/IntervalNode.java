/*
 * A doubly linked list node carrying an index, sequence, deadline and size; a deadline of -1 means
 * it is unset.
 */
package IxriRo;

class IntervalNode extends AbstractSpec {

	public	IntervalNode	prev, next;
	public	int			index;
	public	long		sequence;
	public	long		deadline;
	public	int			size;

	public boolean isUnset() {
		return deadline == -1;
	}

	public IntervalNode() {
		prev = next = null;
	}


}
