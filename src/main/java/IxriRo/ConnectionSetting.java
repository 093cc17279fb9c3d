package IxriRo;

public class ConnectionSetting extends NamedSetting {

	public ConnectionSetting()
	{
		super();
	}

	public ConnectionSetting(String key, String value)
	{
		super(key, value);
	}

}
