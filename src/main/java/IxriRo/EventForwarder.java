/*
 * Relays protocol events to an optional ProtocolListener and does nothing when the target is null.
 * Subclasses override isSuppressed to mute the count, status-code and packet events only.
 * Messages, named entries, ranges, blobs and text are forwarded regardless, and onFlags and onPair
 * are empty hooks for subclasses.
 */
package IxriRo;

abstract class EventForwarder {
	protected ProtocolListener target;
	
	public EventForwarder(ProtocolListener target) {
		this.target = target;
	}
	
	/**
	 * The default never suppresses; it is consulted afresh on each forwardCount, forwardCode and
	 * forwardPacket call, so an override may change the answer between calls.
	 */
	protected boolean isSuppressed() {
		return false;
	}
	
	public void forwardCount(int count) {		
		if(target != null && !isSuppressed()) {
			target.onCount(count);
		}
	}
	
	public void forwardMessage(int code, String json) {
		if(target != null) {
			target.onNamedValue(code, json);
		}
	}
	
	public void onFlags(int first, int second, boolean[] flags) {}

	public void onPair(String first, String second) {}

	public void forwardNamedEntry(int name, String value, String metadata) {	
		if(target != null) {
			target.onNamedPair(name, value, metadata);
		}
	}
	
	public void forwardRange(int id, long offset, long length, int count) {
		if(target != null) {
			target.onRange(id, offset, length, count);
		}
	}
	
	public void forwardBlob(byte[] data, String name, String mime, String text, boolean[] flags) {
		if(target != null) {
			target.onKeyData(data, name, mime, text, flags);
		}
	}
	
	public void forwardText(String value) {
		if(target != null) {
			target.onText(value);
		}
	}
	
	public void forwardCode(int code)
	{
		if(target != null && !this.isSuppressed()) {
			target.onStatus(code);
		}
	}

	public void forwardPacket(int id, long offset, int trim, byte[] data) {
		if(target != null && !isSuppressed()) {
			target.onBlock(id, offset, trim, data);
		}
	}
}
