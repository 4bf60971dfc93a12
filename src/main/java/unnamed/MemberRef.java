/*
 * Describes one method by owner, name, descriptor, visibility and line, and derives its signature
 * string and a MethodHandle from these on each call.
 */
package unnamed;

/**
 * A method of a class model. It is its own code context: its instruction factory makes its
 * instructions.
 */
public class MemberRef {

    private final VulnerabilityRule owner;
    private final Name name;
    private final Descriptor descriptor;
    private final boolean isPublic;
    private final int lineNumber;
    private final InstructionFactory instructionFactory = new InstructionFactory();

    /**
     * Package-private, so only code in this package creates members.
     */
    MemberRef(VulnerabilityRule owner, Name name, Descriptor descriptor, boolean isPublic, int lineNumber) {
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
        this.isPublic = isPublic;
        this.lineNumber = lineNumber;
    }

    public VulnerabilityRule getOwner() {
        return owner;
    }

    /**
     * The name followed by the descriptor, such as "<init>()V" for a no-argument constructor.
     */
    public String getSignature() {
        return name + descriptor.toString();
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public boolean isPublic() {
        return isPublic;
    }

    /**
     * Builds a new handle on each call from the owner's type, so toString reads like
     * "java/lang/Class.<init>()V".
     */
    public MethodHandle getHandle() {
        return MethodHandle.of(owner.getType(), name, descriptor);
    }

    public MemberRef getCodeContext() {
        return this;
    }

    public InstructionFactory getInstructionFactory() {
        return instructionFactory;
    }

    @Override
    public String toString() {
        return getHandle().toString();
    }
}
