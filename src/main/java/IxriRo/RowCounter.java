/*
 * Counts the entries passed to onEntry and ignores all of their fields. getCount returns the total
 * since construction.
 */
package IxriRo;

class RowCounter implements ParserConfig {
    private int count = 0;

    public RowCounter() {
    }

    @Override
    public void onEntry(int type, String name, int ordinal, String schema, String table, String column, String label, int size, int precision, int scale) {
        ++this.count;
    }

    public int getCount() {
        return this.count;
    }
}
