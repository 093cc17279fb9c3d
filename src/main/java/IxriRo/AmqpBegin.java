package IxriRo;

/**
 * Field slots: 0 remote-channel, 1 next-outgoing-id, 2 incoming-window, 3 outgoing-window,
 * 4 handle-max. Missing fields read as 0, except handle-max, which reads as -1.
 */
class AmqpBegin extends AmqpComposite {
	
	public int getRemoteChannel() { return toInt(getField(0), 0); }

	public long getNextOutgoingId() { return toLong(getField(1), 0); }
	
	public long getIncomingWindow() { return toLong(getField(2), 0); }
	
	public long getOutgoingWindow() { return toLong(getField(3), 0); }

	public long getHandleMax() { return toLong(getField(4), -1); }
	
	public void setNextOutgoingId(long value) { setField(toValue(value), 1); }
	
	public void setIncomingWindow(long value) { setField(toValue(value), 2); }
	
	public void setOutgoingWindow(long value) { setField(toValue(value), 3); }
	
	public void setHandleMax(long value) { setField(toValue(value), 4); }
	
	public AmqpBegin() {
		// The descriptor (17, begin) is set before the list type, 16 * 12 = 192.
		this.setStructure(this.createStructure(17L));
		this.setCapacity(16 * 12);
	}
}
