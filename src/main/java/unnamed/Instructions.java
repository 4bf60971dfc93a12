package unnamed;

/**
 * An allocation site: the object of a type created at an instruction index.
 */
public record Instructions(int index, RuleKey type) {

    public static Instructions of(int index, RuleKey type) {
        return new Instructions(index, type);
    }

    @Override
    public String toString() {
        // Example: java/lang/Class at index 0 prints "java/lang/Class@0".
        return type + "@" + index;
    }
}
