/*
 * Holds one sample's timing and delivery values in public fields that start at zero or false;
 * toString prints only the first sent time, sent time, rtt and delivered count.
 */
package IxriRo;

class RateSample {

	public double deliveryRate = 0;

	public double sentTime = 0;

	public double ackTime = 0;

	public long delivered = 0;

	public double firstSentTime = 0;

	public boolean isAppLimited = false;

	public double rtt = 0;

	public int getSize() {
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("first_sent_time=").append(firstSentTime).append(", sent_time=").append(sentTime).append(", p.rtt=")
				.append(rtt).append(", p.delivered=").append(delivered);
		return sb.toString();
	}
}
