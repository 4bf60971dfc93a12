package unnamed;

/**
 * What a NodeRewriter makes of a node.
 */
public interface RewriteOutput {
}
