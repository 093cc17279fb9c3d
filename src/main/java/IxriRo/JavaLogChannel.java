package IxriRo;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A JavaLogChannel is a log channel that writes to a java.util.logging.Logger
 */
class JavaLogChannel extends LogChannel
{
	private Logger logger;

	/**
	 * Constructor - initializes a JavaLogChannel.	
	 * @param provider driver.
	 * @param file log target whose part after "JAVALOG://" is the logger name.	
	 * @param logInfoCategories log info categories.	
	 */
	public JavaLogChannel(String provider, String file, Vector logInfoCategories)
	{
		super(provider, file, logInfoCategories);
		String loggerName = file.substring("JAVALOG://".length());
		
		if (loggerName.length() == 0)
		{
			// An empty name would select the root logger, so a fixed name is used instead.
			loggerName = "CData";
		}

		logger = Logger.getLogger(loggerName);
	}

	/**
	 * Writes a log message to the channel.
	 * @param level log message category level.
	 * @param message log message.
	 * @param flush if this logChannel should be flushed.	
	 * @throws Exception exception thrown when writing to the log channel.
	 */
	@Override
	protected void write(int level, String message, boolean flush) throws Exception
	{
        Level l = toLevel(level);
		// flush is ignored. The source class is always "driver", and the source method is the
		// channel's source name.
		logger.logp(l, "driver", getSourceName(), message);
	}

	/**
	 * Opens the log - nop.
	 * @throws Exception exception thrown when opening the log channel.	
	 */
	@Override
	protected void open() throws Exception
	{
	}

	/**
	 * Closes the log - nop.
	 * @throws Exception exception thrown when closing the log channel.	
	 */
	@Override
	protected void close() throws Exception
	{
	}

	/**
	 * Returns an equivalent Java util Level for a level.
	 * @param level log level.
	 * @return Java util Level for the provided log level.
	 */
	private Level toLevel(int level) 
	{
		// Level 0 maps to WARNING, and higher numbers map to finer levels. Any other value maps to
		// OFF.
		switch (level) 
		{
			case 0: return Level.WARNING;
			case 1: return Level.INFO;
			case 2: return Level.CONFIG;
			case 3: return Level.FINE;
			case 4: return Level.FINER;
			case 5: return Level.FINEST;
			default: return Level.OFF;
		}
	}
}
