package IxriRo;

/**
 * The level a trace was started with and its name (null for an unnamed trace).
 */
public class TracerConfig {
	private final int level;
	private final String name;

	public TracerConfig(int level, String name) {
		this.level = level;
		this.name = name;
	}

	public int getLevel() {
		return level;
	}

	public String getName() {
		return name;
	}
}
