/*
 * Holds four Counter instances as public fields, each created with the group.
 */
package IxriRo;

class StatsGroup
{
    public Counter alpha = new Counter();
    public Counter beta = new Counter();
    public Counter gamma = new Counter();
    public Counter delta = new Counter();
}
