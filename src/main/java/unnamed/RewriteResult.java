package unnamed;

/**
 * A rewriter's result for one node.
 */
public interface RewriteResult extends RewriteOutput {
}
