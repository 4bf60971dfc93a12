package unnamed;

/**
 * A construction of the class that a class constant names.
 */
public class ConstructorCall {

    public final ClassConstant classConstant;

    public ConstructorCall(ClassConstant classConstant) {
        this.classConstant = classConstant;
    }

    @Override
    public String toString() {
        // Prints "new " followed by the constant's "method:type" form.
        return "new " + classConstant;
    }
}
