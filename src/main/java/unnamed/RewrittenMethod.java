package unnamed;

import java.util.List;

/**
 * A method body made by a rewriter: the member it stands for and its instructions.
 */
public class RewrittenMethod implements RewriteResult {

    private final MemberRef member;
    private final List<Instruction> instructions;

    /**
     * Keeps the member and its instructions; the instruction list, exception table and extra are
     * not kept.
     */
    public RewrittenMethod(MemberRef member, InstructionList instructionList, Instruction[] instructions,
                           ExceptionTable exceptionTable, Object extra) {
        this.member = member;
        // List.of copies into an immutable list and throws NullPointerException for a null array
        // or a null instruction.
        this.instructions = List.of(instructions);
    }

    public MemberRef getMember() {
        return member;
    }

    public List<Instruction> getInstructions() {
        return instructions;
    }
}
