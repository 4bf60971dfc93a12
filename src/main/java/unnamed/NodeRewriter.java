package unnamed;

import java.util.Iterator;

/**
 * Rewrites call-graph nodes of one kind of call into the method bodies they stand for.
 */
public abstract class NodeRewriter {

    /**
     * Returns a RewriteResult, a narrower type than the RewriteOutput of rewriteNode.
     */
    public abstract RewriteResult transformNode(GraphNode node);

    public abstract RewriteOutput rewriteNode(GraphNode node);

    public abstract boolean isNewInstanceCall(GraphNode node);

    public abstract Iterator<?> getSuccessors(GraphNode node);

    public abstract Iterator<?> getPredecessors(GraphNode node);

    public abstract boolean canAccess(GraphNode node, VulnerabilityRule rule);

    public abstract WrappedResult transformWrapped(GraphNode node);
}
