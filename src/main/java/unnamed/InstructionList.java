package unnamed;

/**
 * The instructions made for a call in a member.
 */
public class InstructionList {

    private final Instruction[] instructions;
    private final MemberRef member;
    private final ConstructorCall call;

    public InstructionList(Instruction[] instructions, MemberRef member, ConstructorCall call) {
        // Keeps the array as given, not a copy, so later changes to it show here.
        this.instructions = instructions;
        this.member = member;
        this.call = call;
    }
}
