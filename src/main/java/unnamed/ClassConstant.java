package unnamed;

/**
 * A class constant in a method, and the type it references, or null when that is unresolved.
 */
public class ClassConstant {

    private final MemberRef method;
    private final RuleKey referencedType;

    /**
     * referencedType may be null when unresolved, so callers must check it before use.
     */
    public ClassConstant(MemberRef method, RuleKey referencedType) {
        this.method = method;
        this.referencedType = referencedType;
    }

    public MemberRef getMethod() {
        return method;
    }

    public RuleKey getReferencedType() {
        return referencedType;
    }

    @Override
    public String toString() {
        // An unresolved type prints as "null".
        return method + ":" + referencedType;
    }
}
