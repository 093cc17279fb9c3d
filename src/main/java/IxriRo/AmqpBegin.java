package IxriRo;

/**
 * Field slots: 0 count, 1 start, 2 end, 3 step, 4 limit. Missing fields read as 0, except the
 * limit, which reads as -1.
 */
class AmqpBegin extends AmqpComposite {
	
	public int getCount() { return toInt(getField(0), 0); }

	public long getStartTime() { return toLong(getField(1), 0); }
	
	public long getEndTime() { return toLong(getField(2), 0); }
	
	public long getStep() { return toLong(getField(3), 0); }

	public long getLimit() { return toLong(getField(4), -1); }
	
	public void setStartTime(long value) { setField(toValue(value), 1); }
	
	public void setEndTime(long value) { setField(toValue(value), 2); }
	
	public void setStep(long value) { setField(toValue(value), 3); }
	
	public void setLimit(long value) { setField(toValue(value), 4); }
	
	public AmqpBegin() {
		// The descriptor (17, begin) is set before the list type, 16 * 12 = 192.
		this.setStructure(this.createStructure(17L));
		this.setCapacity(16 * 12);
	}
}
