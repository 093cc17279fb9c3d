package IxriRo;

/** Progress of a transfer against its total size. */
class TransferProgress {
    private long totalBytes = 0L;

    public void setTotalBytes(long total) { this.totalBytes = total; }
    public long getTotalBytes() { return totalBytes; }

    /** The count as an int (a transfer past 2 GiB reports Integer.MAX_VALUE). */
    protected int computeProgress(long bytes) {
        return (int) Math.min(bytes, Integer.MAX_VALUE);
    }

    /** Percent done, or 0 while the total is unknown. */
    public int getPercentDone(long bytes) {
        return totalBytes <= 0 ? 0 : (int) Math.min(100, bytes * 100 / totalBytes);
    }
}
