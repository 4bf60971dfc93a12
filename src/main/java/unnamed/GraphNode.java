package unnamed;

/**
 * A call-graph node: the value computed at a call in a method.
 */
public class GraphNode {

    /**
     * Held as Object; nothing here checks its type.
     */
    private final Object value;
    private final MemberRef member;

    public GraphNode(Object value, MemberRef member) {
        this.value = value;
        this.member = member;
    }

    public Object getValue() {
        return value;
    }

    public MemberRef getMember() {
        return member;
    }
}
