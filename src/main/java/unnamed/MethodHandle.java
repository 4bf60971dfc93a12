package unnamed;

/**
 * A method, by its owner type, name and descriptor.
 */
public record MethodHandle(RuleKey owner, Name name, Descriptor descriptor) {

    public static MethodHandle of(RuleKey owner, Name name, Descriptor descriptor) {
        return new MethodHandle(owner, name, descriptor);
    }

    @Override
    public String toString() {
        // Example: java/lang/Class, "<init>" and "()V" give "java/lang/Class.<init>()V".
        return owner + "." + name + descriptor;
    }
}
