package IxriRo;

/**
 * A node that can have other nodes attached to it
 */
interface NestedFeedNode extends FeedNode {
    /**
     * Attaches a node to this node
     */
    public void attachNode(FeedNode node);
}
