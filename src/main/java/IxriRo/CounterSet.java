package IxriRo;

public class CounterSet
	implements Cloneable
{
	private ByteTextBuffer firstStats =
		new ByteTextBuffer();
	private ByteTextBuffer secondStats =
		new ByteTextBuffer();
	private ByteTextBuffer thirdStats =
		new ByteTextBuffer();
	private ByteTextBuffer fourthStats =
		new ByteTextBuffer();

	public void resetAll()
	{
		firstStats.clear();
		secondStats.clear();
		thirdStats.clear();
		fourthStats.clear();
	}

	/**
	 * Object.clone is shallow, so a clone shares the four ByteTextBuffer instances. resetAll on
	 * either copy clears both.
	 */
	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		return super.clone();
	}
}
