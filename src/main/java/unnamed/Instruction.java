package unnamed;

/**
 * One instruction of a method: its index, source line, opcode and operand (null when none).
 */
public class Instruction {

    public final int index;
    public final int line;
    public final String opcode;
    public final Object operand;

    public Instruction(int index, int line, String opcode, Object operand) {
        this.index = index;
        this.line = line;
        this.opcode = opcode;
        this.operand = operand;
    }

    @Override
    public String toString() {
        return index + ":" + line + " " + opcode + (operand == null ? "" : " " + operand);
    }
}
