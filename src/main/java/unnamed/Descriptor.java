package unnamed;

/**
 * A method descriptor, such as "()V".
 */
public record Descriptor(String value) {

    /**
     * Nothing is validated; any string is accepted.
     */
    public static Descriptor of(String value) {
        return new Descriptor(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
