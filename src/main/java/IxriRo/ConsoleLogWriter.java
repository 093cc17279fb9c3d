/*
 * Log writer that prints each non-null message as one line on standard output, ignoring level and
 * thread flag; opening and closing need no work.
 */
package IxriRo;

import java.util.Vector;

class ConsoleLogWriter
	extends LogWriterBase
{
	public ConsoleLogWriter(String name, String settings,
			Vector ignoredPrefixes)
	{
		super(name, settings, ignoredPrefixes);
	}

	@Override
	protected void writeMessage(int level, String message, boolean threadSpecific)
		throws Exception
	{
		synchronized (writeLock)
		{
			if(message != null)
			if(System.out != null)
				System.out.println(message);
		}
	}

	@Override
	protected void open() throws Exception {}
	@Override
	protected void close() throws Exception {}
}
