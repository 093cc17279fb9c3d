package IxriRo;

import java.util.concurrent.ThreadFactory;

/**
 * Configures the thread factory the engine uses to create threads.
 */
public class ThreadFactoryConfig {
	/**
	 * Sets the thread factory used by the engine.
	 * 
	 * @param factory The factory that will be used by the engine.
	 */
	public static void setThreadFactory(ThreadFactory factory) {
		// This is a static field, so the factory applies to every engine in the process.
		Constants.threadFactory = factory;
	}
}
