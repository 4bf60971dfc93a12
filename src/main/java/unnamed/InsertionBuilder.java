package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the instructions of a rewritten method, each instruction's index its position.
 */
public class InsertionBuilder {

    /**
     * Instructions are appended in order, and each takes the list size at creation as its index,
     * so index equals position.
     */
    public final List<Instruction> instructions = new ArrayList<>();
    private final MemberRef member;

    /**
     * @param rewriter  The rewriter building the method.
     * @param member    The method being rewritten.
     * @param owner     The class declaring it.
     * @param signature Its signature.
     * @param isStatic  Whether it is static.
     */
    public InsertionBuilder(NodeRewriter rewriter, MemberRef member, VulnerabilityRule owner, String signature, boolean isStatic) {
        this.member = member;
    }

    public void emit(RuleKey type, Instruction instruction, boolean isAllocation) {
        instructions.add(instruction);
    }

    /**
     * Appends the instructions that create an object of the type, call its no-argument
     * constructor and return the object, on the line after the member's.
     */
    public void emitConstruction(RuleKey type) {
        InstructionFactory factory = member.getCodeContext().getInstructionFactory();
        int line = member.getLineNumber() + 1;
        // The allocation site records the index of its own "new" instruction.
        emit(type, factory.newObject(instructions.size(), line, Instructions.of(instructions.size(), type)), true);
        emit(type, factory.invokeConstructor(instructions.size(), line,
                MethodHandle.of(type, Name.of("<init>"), Descriptor.of("()V"))), false);
        emit(type, factory.returnObject(instructions.size(), line), false);
    }
}
