package IxriRo;

public interface ValueListener {
	
	public void addParameter(String param, int type, String value);

}
