package unnamed;

/**
 * The exception handlers of a method.
 */
public final class ExceptionTable {

    /**
     * One shared instance, so empty() never creates a new table.
     */
    private static final ExceptionTable EMPTY = new ExceptionTable();

    private ExceptionTable() {
    }

    public static ExceptionTable empty() {
        return EMPTY;
    }
}
