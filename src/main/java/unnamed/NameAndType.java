package unnamed;

/**
 * A method of some type, by name and descriptor.
 */
public record NameAndType(Name name, Descriptor descriptor) {
}
