package unnamed;

/**
 * A rewriter's result, wrapped.
 */
public class WrappedResult {

    /**
     * Kept exactly as passed to the constructor; nothing rejects null.
     */
    public final RewriteResult result;

    public WrappedResult(RewriteResult result) {
        this.result = result;
    }
}
