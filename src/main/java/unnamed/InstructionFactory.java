/*
 * Builds Instruction objects for a fixed set of opcodes from an index, a line and an operand. It
 * keeps no state, so any instance gives the same results.
 */
package unnamed;

/**
 * Makes the instructions of a method.
 */
public class InstructionFactory {

    public Instruction newObject(int index, int line, Instructions site) {
        return new Instruction(index, line, "new", site);
    }

    public Instruction invokeConstructor(int index, int line, MethodHandle constructor) {
        return new Instruction(index, line, "invokespecial", constructor);
    }

    public Instruction returnObject(int index, int line) {
        return new Instruction(index, line, "areturn", null);
    }

    /**
     * Takes no operand; like returnObject, it stores null.
     */
    public Instruction throwException(int index, int line) {
        return new Instruction(index, line, "athrow", null);
    }
}
