package IxriRo;

public class TraceText implements TraceResult {
	private final String text;

	public TraceText(String text) {
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}
