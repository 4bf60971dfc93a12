package unnamed;

import java.util.List;

/**
 * A method body made by a rewriter: the member it stands for and its instructions.
 */
public class RewrittenMethod implements RewriteResult {

    private final MemberRef member;
    private final InstructionList instructionList;
    private final List<Instruction> instructions;
    private final ExceptionTable exceptionTable;

    /**
     * @param extra Unused.
     */
    public RewrittenMethod(MemberRef member, InstructionList instructionList, Instruction[] instructions,
                           ExceptionTable exceptionTable, Object extra) {
        this.member = member;
        this.instructionList = instructionList;
        this.instructions = List.of(instructions);
        this.exceptionTable = exceptionTable;
    }

    public MemberRef getMember() {
        return member;
    }

    public List<Instruction> getInstructions() {
        return instructions;
    }
}
