package unnamed;

/**
 * A type, by its kind, its package ("java/lang") and its simple name.
 */
public record RuleKey(RuleType type, String packageName, String name) {

    public static final RuleKey CLASS_TYPE = of(RuleType.REFERENCE, "java/lang", "Class");

    public static RuleKey of(RuleType type, String packageName, String name) {
        return new RuleKey(type, packageName, name);
    }

    @Override
    public String toString() {
        // The kind is left out of the text, but record equality still compares it.
        return packageName + "/" + name;
    }
}
