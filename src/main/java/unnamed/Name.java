/*
 * Wraps a method name string; toString gives back the bare name.
 */
package unnamed;

/**
 * A method name.
 */
public record Name(String value) {

    public static Name of(String value) {
        return new Name(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
