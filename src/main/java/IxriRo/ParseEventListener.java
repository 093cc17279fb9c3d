/*
 * Callback interface through which an implementer receives status messages, segment positions,
 * error details, data blocks and references, with one method per event.
 */
package IxriRo;

public interface ParseEventListener {
	public void onStatus(int eventId, String text);

	public void onSegmentStatus(int segmentNumber, String segmentPattern, int position, String tag, boolean isLoop);
	
	public void onDetail(int errorCode, String errorText, String contextString);
	
	public void onData(String offset, int size, byte[] sourceData, String mimeType,
			String contentId, String fileName, boolean[] startAt);
	
	public void onReference(String refType, int id, String sourceText);
}
