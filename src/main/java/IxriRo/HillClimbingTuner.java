package IxriRo;

/**
 * Picks the next value of a tuning parameter (a thread count) from the time the last value took:
 * while a step makes things faster it goes on in the same direction, after a slower step it turns
 * back. Values stay inside the bounds set for each output.
 */
public class HillClimbingTuner {
	private final int inputs;
	private final int outputs;
	private double[][] bounds;
	private double lastTime = -1;
	private double[] last;
	private double[] direction;

	/**
	 * inputs: the measured quantities (the time); outputs: the number of values a bound pair gives.
	 */
	public HillClimbingTuner(int inputs, int outputs) {
		this.inputs = inputs;
		this.outputs = outputs;
	}

	/**
	 * One {low, high} pair per tuned value.
	 */
	public void setBounds(double[][] bounds) {
		this.bounds = bounds;
		this.last = null;
		this.lastTime = -1;
	}

	/**
	 * time: what the current values took (negative when not measured yet); current: the values in
	 * use. Returns the values to use next.
	 */
	public double[] evaluate(double time, double[] current) {
		double[] next = current.clone();
		if (direction == null) {
			direction = new double[current.length];
			java.util.Arrays.fill(direction, 1);
		}
		if (time >= 0 && last != null && lastTime >= 0 && time > lastTime) {
			for (int i = 0; i < direction.length; i++)
				direction[i] = -direction[i];
		}
		for (int i = 0; i < next.length; i++) {
			double low = bounds != null && i < bounds.length ? bounds[i][0] : Double.NEGATIVE_INFINITY;
			double high = bounds != null && i < bounds.length ? bounds[i][Math.min(1, bounds[i].length - 1)] : Double.POSITIVE_INFINITY;
			double step = Double.isInfinite(high - low) ? 1 : Math.max(1, Math.abs(high - low) / 4);
			next[i] = Math.max(low, Math.min(high, current[i] + direction[i] * step));
		}
		if (time >= 0) {
			lastTime = time;
			last = current.clone();
		}
		return next;
	}
}
