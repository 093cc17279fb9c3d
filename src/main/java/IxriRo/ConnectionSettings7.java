package IxriRo;

public class ConnectionSettings7 extends NamedSetting {

	public ConnectionSettings7()
	{
		super();
	}

	public ConnectionSettings7(String key, String value)
	{
		super(key, value);
	}

}
