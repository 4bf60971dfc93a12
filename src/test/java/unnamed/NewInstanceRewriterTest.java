/*
 * Tests how NewInstanceRewriter replaces a call to Class.newInstance with code that does what that
 * call would do for the class constant handed to it. Each test registers class rules in one
 * AnalysisSettings, builds a graph node whose constructor call holds a class constant from
 * app/Main.main, and gives the node to the rewriter to transform, classify or resolve. JUnit
 * creates a new test instance for each method, so the settings start empty in every test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class NewInstanceRewriterTest {

    private final AnalysisSettings settings = new AnalysisSettings();
    /**
     * Rule for Class.newInstance itself; nodes are matched against it, and a rewritten method must
     * keep it as its member.
     */
    private final MemberRef newInstance = new VulnerabilityRule(RuleKey.CLASS_TYPE)
            .addMethod(Name.of("newInstance"), Descriptor.of("()Ljava/lang/Object;"), true, 40);
    private final MemberRef caller = new VulnerabilityRule(RuleKey.of(RuleType.REFERENCE, "app", "Main"))
            .addMethod(Name.of("main"), Descriptor.of("([Ljava/lang/String;)V"), true, 7);
    private final NewInstanceRewriter rewriter = new NewInstanceRewriter(settings);

    /** Registers app/NAME with a no-argument constructor of that access, or none for null. */
    private RuleKey register(String name, Boolean publicConstructor) {
        RuleKey type = RuleKey.of(RuleType.REFERENCE, "app", name);
        VulnerabilityRule rule = new VulnerabilityRule(type);
        if (publicConstructor != null) {
            rule.addMethod(Name.of("<init>"), Descriptor.of("()V"), publicConstructor, 3);
        }
        settings.register(rule);
        return type;
    }

    private GraphNode newInstanceNode(RuleKey type) {
        // A null type gives a class constant with no resolved class, which is used for the null
        // and empty cases.
        return new GraphNode(new ConstructorCall(new ClassConstant(caller, type)), newInstance);
    }

    private List<String> rewrite(RuleKey type) {
        // The cast expects a RewrittenMethod whenever the type is known.
        RewrittenMethod method = (RewrittenMethod) rewriter.transformNode(newInstanceNode(type));
        assertSame(newInstance, method.getMember());
        return method.getInstructions().stream().map(Instruction::toString).toList();
    }

    @Test
    void transformNodeConstructsOrThrowsWhatNewInstanceWould() {
        // Mirrors Class.newInstance: a public no-argument constructor gives allocate, call <init>,
        // return; no such constructor throws InstantiationException; a non-public one throws
        // IllegalAccessException.
        assertEquals(List.of("0:41 new app/A@0", "1:41 invokespecial app/A.<init>()V", "2:41 areturn"),
                rewrite(register("A", true)));
        assertEquals(List.of("0:41 new java/lang/InstantiationException@2", "1:41 athrow"), rewrite(register("B", null)));
        assertEquals(List.of("0:41 new java/lang/IllegalAccessException@2", "1:41 athrow"), rewrite(register("C", false)));
        // An unresolved type gives no rewrite at all.
        assertNull(rewriter.transformNode(newInstanceNode(null)));

        GraphNode node = newInstanceNode(RuleKey.of(RuleType.REFERENCE, "app", "A"));
        // Transforming the same node twice must return the very same object, so results are cached
        // per node.
        assertSame(rewriter.transformNode(node), rewriter.transformNode(node));
    }

    @Test
    void onlyCallsOfClassNewInstanceAreRewritten() {
        assertTrue(rewriter.isNewInstanceCall(newInstanceNode(register("A", true))));
        // A node whose member is the caller rule instead of newInstance is not treated as a
        // newInstance call.
        assertFalse(rewriter.isNewInstanceCall(new GraphNode(new ConstructorCall(new ClassConstant(caller, null)), caller)));
    }

    @Test
    void successorIsTheAllocationOfTheReferencedType() {
        RuleKey type = register("A", true);
        Iterator<?> resolved = rewriter.getSuccessors(newInstanceNode(type));
        // The only successor is the allocation of the referenced type, and an unresolved type
        // gives none.
        assertEquals(Instructions.of(0, type), resolved.next());
        assertFalse(resolved.hasNext());
        assertFalse(rewriter.getSuccessors(newInstanceNode(null)).hasNext());
    }
}
