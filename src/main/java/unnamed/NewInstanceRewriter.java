package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rewrites calls matching newInstanceMethod (no-arg newInstance returning Object on
 * RuleKey.CLASS_TYPE) into either direct construction or a thrown exception. Results are cached
 * per call site.
 */
public class NewInstanceRewriter extends NodeRewriter
{

    public NewInstanceRewriter(AnalysisSettings analysissettings)
    {
        cache = new LinkedHashMap();
        owner = analysissettings;
    }

    @Override
    public final RewriteResult transformNode(GraphNode graphnode)
    {
        if(graphnode == null)
            throw new IllegalArgumentException("node is null");
        assert isNewInstanceCall(graphnode);
        ConstructorCall constructorcall = (ConstructorCall)graphnode.getValue();
        MemberRef memberref = graphnode.getMember();
        // The cache key joins the member and call text, so the same call in the same member is
        // rewritten only once.
        Object obj = memberref.toString() + "@" + constructorcall.toString();
        RewriteResult rewriteresult;
        // A null result is also stored under its key, but get returns null for it again, so
        // unresolvable calls are recomputed every time.
        if((rewriteresult = (RewriteResult)cache.get(obj)) == null)
        {
            ConstructorCall constructorcall1 = constructorcall;
            MemberRef memberref1 = memberref;
            Object obj1 = null;
            InstructionFactory instructionfactory = constructorcall1.classConstant.getMethod().getCodeContext().getInstructionFactory();
            RuleKey rulekey;
            // With no referenced type, obj1 stays null and the result is null.
            if((rulekey = constructorcall1.classConstant.getReferencedType()) != null)
            {
                InsertionBuilder insertionbuilder = new InsertionBuilder(this, memberref1, memberref1.getOwner(), memberref1.getSignature(), false);
                VulnerabilityRule vulnerabilityrule = owner.resolve(rulekey);
                MemberRef constructor;
                // Call an accessible no-arg constructor directly, otherwise throw what newInstance() would throw
                if((constructor = vulnerabilityrule.findMethod(defaultConstructorRef)) != null && constructor.isPublic() && constructor.getOwner() == vulnerabilityrule)
                    insertionbuilder.emitConstruction(rulekey);
                else
                if(vulnerabilityrule.findMethod(defaultConstructorRef) == null)
                {
                    RuleKey rulekey1 = RuleKey.of(RuleType.REFERENCE, "java/lang", "InstantiationException");
                    // The emitted instructions are attributed to the line after the member's own
                    // line number.
                    int i = memberref1.getLineNumber() + 1;
                    // Each instruction's index is the builder's current size, so indices match
                    // positions in the list.
                    insertionbuilder.emit(rulekey, instructionfactory.newObject(insertionbuilder.instructions.size(), i, Instructions.of(2, rulekey1)), true);
                    insertionbuilder.emit(rulekey, instructionfactory.throwException(insertionbuilder.instructions.size(), i), false);
                } else
                {
                    RuleKey rulekey2 = RuleKey.of(RuleType.REFERENCE, "java/lang", "IllegalAccessException");
                    int j = memberref1.getLineNumber() + 1;
                    insertionbuilder.emit(rulekey, instructionfactory.newObject(insertionbuilder.instructions.size(), j, Instructions.of(2, rulekey2)), true);
                    insertionbuilder.emit(rulekey, instructionfactory.throwException(insertionbuilder.instructions.size(), j), false);
                }
                Instruction ainstruction[] = new Instruction[insertionbuilder.instructions.size()];
                insertionbuilder.instructions.toArray(ainstruction);
                // An empty exception table means the thrown exception propagates out of the
                // rewritten method.
                obj1 = new RewrittenMethod(memberref1, new InstructionList(ainstruction, memberref1, constructorcall1), ainstruction, ExceptionTable.empty(), null);
            }
            rewriteresult = (RewriteResult)obj1;
            cache.put(obj, rewriteresult);
        }
        return rewriteresult;
    }

    @Override
    public final RewriteOutput rewriteNode(GraphNode graphnode)
    {
        return transformNode(graphnode);
    }

    @Override
    public final boolean isNewInstanceCall(GraphNode graphnode)
    {
        if(graphnode == null)
            throw new IllegalArgumentException("node is null");
        // transformNode and getSuccessors cast without checking, so callers must only pass nodes
        // for which this returns true.
        if(!(graphnode.getValue() instanceof ConstructorCall))
            return false;
        else
            return graphnode.getMember().getHandle().equals(newInstanceMethod);
    }

    @Override
    public final Iterator getSuccessors(GraphNode graphnode)
    {
        if(graphnode == null)
            throw new IllegalArgumentException("node is null");
        assert isNewInstanceCall(graphnode);
        Object obj = null;
        RuleKey rulekey;
        // The single successor is the referenced type at index 0. There is none when that type is
        // unresolved.
        if((rulekey = ((ConstructorCall)graphnode.getValue()).classConstant.getReferencedType()) != null)
            obj = new SingleIterator(Instructions.of(0, rulekey));
        return ((Iterator) (obj != null ? ((Iterator) (obj)) : Iterators.empty()));
    }

    @Override
    public final Iterator getPredecessors(GraphNode graphnode)
    {
        assert isNewInstanceCall(graphnode);
        return Iterators.empty();
    }

    @Override
    public final boolean canAccess(GraphNode graphnode, VulnerabilityRule vulnerabilityrule)
    {
        // Always denies access, for any node and rule.
        return false;
    }

    @Override
    public final WrappedResult transformWrapped(GraphNode graphnode)
    {
        return new WrappedResult(transformNode(graphnode));
    }

    private static Name newInstanceName;
    private static final Descriptor newInstanceDesc;
    public static final MethodHandle newInstanceMethod;
    private static final Name initName;
    private static final Descriptor initDesc;
    private static final NameAndType defaultConstructorRef;
    private final AnalysisSettings owner;
    private final Map cache;

    static 
    {
        newInstanceName = Name.of("newInstance");
        newInstanceDesc = Descriptor.of("()Ljava/lang/Object;");
        newInstanceMethod = MethodHandle.of(RuleKey.CLASS_TYPE, newInstanceName, newInstanceDesc);
        initName = Name.of("<init>");
        initDesc = Descriptor.of("()V");
        defaultConstructorRef = new NameAndType(initName, initDesc);
    }
}
