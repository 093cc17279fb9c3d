package IxriRo;

/**
 * Given to a verbose trace: entries of every LogLevel are kept, COMMENTS included.
 */
public class TracerLevelConfig {
	private final int level;

	public TracerLevelConfig(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}
}
