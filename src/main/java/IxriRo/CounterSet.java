package IxriRo;

public class CounterSet
	implements Cloneable
{
	private ByteBuffer3 firstStats =
		new ByteBuffer3();
	private ByteBuffer3 secondStats =
		new ByteBuffer3();
	private ByteBuffer3 thirdStats =
		new ByteBuffer3();
	private ByteBuffer3 fourthStats =
		new ByteBuffer3();

	public void resetAll()
	{
		firstStats.clear();
		secondStats.clear();
		thirdStats.clear();
		fourthStats.clear();
	}

	/**
	 * Object.clone is shallow, so a clone shares the four ByteBuffer3 instances. resetAll on
	 * either copy clears both.
	 */
	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		return super.clone();
	}
}
