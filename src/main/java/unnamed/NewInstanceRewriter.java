/*
 * Rewrites graph nodes that call newInstance() with no arguments and an Object return on a class
 * constant. When the referenced type declares its own public no-arg constructor, the call is
 * replaced by a direct construction of that type. Otherwise the replacement creates and throws
 * InstantiationException or IllegalAccessException. Results are cached per member and call text.
 * rewriteNode and transformWrapped both delegate to transformNode, getSuccessors yields the
 * referenced type, and getPredecessors and canAccess always report nothing.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class NewInstanceRewriter extends NodeRewriter
{

    public NewInstanceRewriter(AnalysisSettings settings)
    {
        // The cache belongs to this instance, keeps insertion order, and is never trimmed.
        cache = new LinkedHashMap<>();
        this.settings = settings;
    }

    @Override
    public final RewriteResult transformNode(GraphNode node)
    {
        if(node == null)
            throw new IllegalArgumentException("node is null");
        // The node being a newInstance call is checked only by this assert, so with assertions off
        // a non-matching node fails at the cast below.
        assert isNewInstanceCall(node);
        ConstructorCall call = (ConstructorCall)node.getValue();
        MemberRef member = node.getMember();
        // The key joins member and call text, e.g. "m@c", so the same call site inside two
        // different members gets separate entries.
        String cacheKey = member.toString() + "@" + call.toString();
        RewriteResult result;
        if((result = cache.get(cacheKey)) == null)
        {
            // The factory comes from the code context of the method that holds the class constant.
            InstructionFactory instructionFactory = call.classConstant.getMethod().getCodeContext().getInstructionFactory();
            RuleKey referencedType;
            // With no referenced type, the result stays null.
            if((referencedType = call.classConstant.getReferencedType()) != null)
            {
                InsertionBuilder builder = new InsertionBuilder(this, member, member.getOwner(), member.getSignature(), false);
                VulnerabilityRule referencedClass = settings.resolve(referencedType);
                MemberRef constructor;
                // Call an accessible no-arg constructor directly, otherwise throw what newInstance() would throw
                if((constructor = referencedClass.findMethod(defaultConstructorRef)) != null && constructor.isPublic() && constructor.getOwner() == referencedClass)
                    builder.emitConstruction(referencedType);
                else
                if(referencedClass.findMethod(defaultConstructorRef) == null)
                {
                    RuleKey instantiationException = RuleKey.of(RuleType.REFERENCE, "java/lang", "InstantiationException");
                    // Both emitted instructions share this line number, one past the member's
                    // line.
                    int line = member.getLineNumber() + 1;
                    // Each instruction's index is the builder's current size, so if the builder
                    // holds n instructions, the new-object lands at n and the throw at n+1.
                    builder.emit(referencedType, instructionFactory.newObject(builder.instructions.size(), line, Instructions.of(2, instantiationException)), true);
                    builder.emit(referencedType, instructionFactory.throwException(builder.instructions.size(), line), false);
                } else
                {
                    RuleKey illegalAccessException = RuleKey.of(RuleType.REFERENCE, "java/lang", "IllegalAccessException");
                    int line = member.getLineNumber() + 1;
                    builder.emit(referencedType, instructionFactory.newObject(builder.instructions.size(), line, Instructions.of(2, illegalAccessException)), true);
                    builder.emit(referencedType, instructionFactory.throwException(builder.instructions.size(), line), false);
                }
                Instruction[] instructions = new Instruction[builder.instructions.size()];
                builder.instructions.toArray(instructions);
                // The same array is passed both inside the InstructionList and on its own, with an
                // empty exception table.
                result = new RewrittenMethod(member, new InstructionList(instructions, member, call), instructions, ExceptionTable.empty(), null);
            }
            // A null result for a missing referenced type is stored too.
            cache.put(cacheKey, result);
        }
        return result;
    }

    @Override
    public final RewriteOutput rewriteNode(GraphNode node)
    {
        return transformNode(node);
    }

    @Override
    public final boolean isNewInstanceCall(GraphNode node)
    {
        if(node == null)
            throw new IllegalArgumentException("node is null");
        // Both tests must hold: the value must be a ConstructorCall, and the member's handle must
        // equal newInstanceMethod.
        if(!(node.getValue() instanceof ConstructorCall))
            return false;
        else
            return node.getMember().getHandle().equals(newInstanceMethod);
    }

    @Override
    public final Iterator<Instructions> getSuccessors(GraphNode node)
    {
        if(node == null)
            throw new IllegalArgumentException("node is null");
        assert isNewInstanceCall(node);
        Iterator<Instructions> successors = null;
        RuleKey referencedType;
        // The result is one successor keyed by the referenced type with 0 when that type is known,
        // and an empty iterator otherwise.
        if((referencedType = ((ConstructorCall)node.getValue()).classConstant.getReferencedType()) != null)
            successors = new SingleIterator<>(Instructions.of(0, referencedType));
        return successors != null ? successors : Iterators.empty();
    }

    @Override
    public final Iterator<?> getPredecessors(GraphNode node)
    {
        // Unlike the other overrides, this method has no null check and relies on the assert
        // alone.
        assert isNewInstanceCall(node);
        return Iterators.empty();
    }

    @Override
    public final boolean canAccess(GraphNode node, VulnerabilityRule rule)
    {
        // Returns false for every node and rule.
        return false;
    }

    @Override
    public final WrappedResult transformWrapped(GraphNode node)
    {
        return new WrappedResult(transformNode(node));
    }

    private static final Name newInstanceName;
    private static final Descriptor newInstanceDesc;
    public static final MethodHandle newInstanceMethod;
    private static final Name initName;
    private static final Descriptor initDesc;
    private static final NameAndType defaultConstructorRef;
    private final AnalysisSettings settings;
    private final Map<String, RewriteResult> cache;

    static 
    {
        newInstanceName = Name.of("newInstance");
        newInstanceDesc = Descriptor.of("()Ljava/lang/Object;");
        newInstanceMethod = MethodHandle.of(RuleKey.CLASS_TYPE, newInstanceName, newInstanceDesc);
        initName = Name.of("<init>");
        initDesc = Descriptor.of("()V");
        // "<init>" with "()V" is the JVM name and descriptor of a no-argument constructor, which
        // findMethod looks for above.
        defaultConstructorRef = new NameAndType(initName, initDesc);
    }
}
