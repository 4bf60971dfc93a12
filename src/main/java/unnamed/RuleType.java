package unnamed;

/**
 * The kinds of types a RuleKey names.
 */
public enum RuleType {
    /**
     * The only kind, so every RuleKey is a reference type.
     */
    REFERENCE
}
