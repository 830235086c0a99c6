/*
 * Turns the member conditions of a rule function into a fixed member set of one dimension.
 * getMembers resolves the rule function through RuleFunctionFactory and takes the members of its
 * first reference. toMdx, toPanel and analyzeRange each call it with their own inputs: the left
 * members and the dataset's views for MDX, no scope and no views for the panel, and the left range
 * and views for range analysis. functionKey decides which rule function is read, and getDimNumber
 * decides how the members are looked up.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.ruleFunction.FunctionRefMember;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * The member range chosen in a List or Attribute function, written RangeMemberSetFun in the parse
 * string: the members come from the member conditions the rule function registered at
 * functionKey holds.
 */
public class RangeMemberSetFun extends SetFun {

    /**
     * Key of the rule function whose conditions select the members; fixed at construction.
     */
    private final String functionKey;

    public RangeMemberSetFun(String functionKey) {
        this.functionKey = functionKey;
    }

    @Override
    public List<IExpress> getChildren() {
        // Leaf node: there are no child expressions to walk.
        return null;
    }

    @Override
    public String toMdx(Environment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        // Views per dimension number for the business model's dataset; this dimension's view is
        // used for the member lookups below.
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(env.getBizModelId());
        Set<String> members = getMembers(env.getFunctionMap().get(functionKey), env.getLeftMembers(), modelCache, viewMap);
        Dimension dimension = modelCache.getDimension(getDimNumber());
        Long viewId = viewMap.get(getDimNumber());
        StringBuilder sb = new StringBuilder("{");
        for (String memNumber : members) {
            // Members are looked up in the view; when one is not found, its raw number is used as
            // the long number.
            Member member = modelCache.getMember(getDimNumber(), viewId, memNumber);
            String longNumber = member == null ? memNumber : member.getLongNumber();
            sb.append(ParseUtils.genLongNumberMdx(dimension.getShortNumber(), longNumber)).append(',');
        }
        // Drops the trailing comma when at least one member was written: two members give {m1,m2}
        // and none give {}.
        if (sb.length() > 1) {
            sb.setLength(sb.length() - 1);
        }
        return sb.append('}').toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        Dimension dimension = modelCache.getDimension(getDimNumber());
        // No left scope and an empty view map are passed, and names come from the dimension
        // directly, with the number shown when the dimension has no such member.
        Set<String> members = getMembers(env.getFunctionMap().get(functionKey), null, modelCache, new HashMap<>(0));
        StringBuilder sb = new StringBuilder();
        for (String memNumber : members) {
            Member member = dimension.getMember(memNumber);
            sb.append(member == null ? memNumber : member.getName()).append(',');
        }
        // Trailing comma removed: two members give Name1,Name2 and none give an empty string.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(sb.toString(), null);
        return Lists.newArrayList(panel);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // The member conditions were chosen from the dimension's own members, so there is nothing
        // further to check.
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> resultMap = new HashMap<>(2);
        // The rule function is found by key among the rule's functions; the first match is used.
        Optional<RuleFunction> optional = evaluator.getRuleDto().getFunctions().stream()
                .filter(fun -> functionKey.equals(fun.getFunctionKey()))
                .findFirst();
        if (!optional.isPresent()) {
            // Without a matching function the dimension still appears in the result, mapped to an
            // empty set.
            resultMap.put(getDimNumber(), Sets.newLinkedHashSet());
            return resultMap;
        }
        IModelCacheHelper modelCache = evaluator.getModelCache();
        // Views come from the evaluator's dataset id here, while toMdx asks by the environment's
        // business model id.
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(evaluator.getDataSet().getId());
        resultMap.put(getDimNumber(), getMembers(optional.get(), leftRange, modelCache, viewMap));
        return resultMap;
    }

    /**
     * The member numbers the function's conditions select; all members of the dimension when it
     * selects everything.
     */
    private Set<String> getMembers(RuleFunction ruleFunction, Map<String, Set<String>> leftScope,
                                   IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        // A missing rule function yields an empty set.
        if (ruleFunction == null) {
            return Sets.newLinkedHashSet();
        }
        RuleFunction realFunction = RuleFunctionFactory.getRealFunction(ruleFunction);
        // Only the first reference the resolved function generates is used; a null reference or
        // member list yields an empty set.
        FunctionRefMember refMember = realFunction.genRefMemberFirst(leftScope, modelCache, viewMap);
        if (refMember == null || refMember.getMembers() == null) {
            return Sets.newLinkedHashSet();
        }
        // The LinkedHashSet keeps the generated order and drops repeated numbers.
        return Sets.newLinkedHashSet(refMember.getMembers());
    }
}
