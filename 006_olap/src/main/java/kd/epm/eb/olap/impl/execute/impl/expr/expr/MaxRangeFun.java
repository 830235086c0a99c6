/*
 * Represents MaxRange: the maximum of a measure (arg0) taken over a set of members of one
 * dimension (arg1). It covers the function's MDX rendering, editor panels, range analysis and
 * validation. arg0 is cast to MdxMemberExpr and arg1 to SetFun in several methods, so other
 * expression types fail with ClassCastException there. analyzeRange widens the measure's range on
 * the set's dimension to the set's members, then restores the caller's filter for that dimension.
 * doCheck marks the environment as inside MaxRange while the children validate, then records the
 * links between set, member and this function, plus a MAX aggregation type for the member.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 取指定维的最大值  Max(指标, 指定维)   1 MaxRange(生产指标，[BgItem].Members)
 * 2.MaxRange(生产指标，Descendants([BgItem].[T_ItemPlan_0],[Entity]))
 */
public class MaxRangeFun extends AbstractFun {

    /**
     * Measure expression, cast to MdxMemberExpr in toMdx and doCheck.
     */
    private IExpress arg0;
    /**
     * Member set to scan, cast to SetFun in analyzeRange and doCheck.
     */
    private IExpress arg1;

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(arg0, arg1);
    }

    @Override
    public String toMdx(Environment env) {
        String memberMdx = ((MdxMemberExpr) arg0).toMdx(env, true);
        String setMdx = arg1.toMdx(env);
        if (arg1 instanceof SingleMemberExpr) {
            // A single member is wrapped in braces so that Distinct receives a set.
            setMdx = "{"+setMdx+"}";
        }
        setMdx = "Distinct("+setMdx+")";
        // Example: set [BgItem].Members with member text [M] gives
        // Max({Distinct([BgItem].Members)*[M]}). Empty member text leaves only the set inside Max.
        if (memberMdx.isEmpty()) {
            return "Max({"+setMdx+"})";
        } else {
            return "Max({"+setMdx+'*'+memberMdx+"})";
        }
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> exprPanelList = Lists.newLinkedList();
        // The opening panel gets key suffix 0, with back-stage sequence 0 written literally. The
        // comma gets key suffix 1 and sequence 1, and the closing panel gets key suffix 2 and
        // sequence 3.
        AtomicInteger seq = new AtomicInteger(0);
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(getFunKey() + seq.getAndIncrement(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue("@MaxRange(", null);
            exprPanel.addBackStageKeyAndSeq(this.getFunKey(), 0);
            exprPanelList.add(exprPanel);
        });
        exprPanelList.addAll(this.arg0.toPanel(env));
        // The key uses the counter's current value, which is only incremented on the next line, so
        // this panel's key suffix and sequence agree.
        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(",", null);
        panel2.addBackStageKeyAndSeq(this.getFunKey(), seq.getAndIncrement());
        exprPanelList.add(panel2);
        exprPanelList.addAll(this.arg1.toPanel(env));
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(getFunKey() + seq.getAndIncrement(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue(")", null);
            exprPanel.addBackStageKeyAndSeq(this.getFunKey(), seq.getAndIncrement());
            exprPanelList.add(exprPanel);
        });
        return exprPanelList;
    }

    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator v) {
        Map<String, Set<String>> setMap = null;
        try {
            // A failure while analysing the set is swallowed and leaves setMap null. The measure
            // is then analysed with the set's dimension simply removed from the range.
            setMap = this.arg1.analyzeRange(leftRange, v);
        } catch (Exception ignored) { }
        // The set's dimension is filtered out of a copy of the incoming range below, so the
        // caller's map is left unchanged.
        String dimNumber = ((SetFun) this.arg1).getDimNumber();
        // 去除集合中含有的指定维度的过滤方式，替换成指定的集合
        Map<String, Set<String>> leftRange2 = leftRange.entrySet().stream()
                .filter(k -> !k.getKey().equals(dimNumber))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2) -> n2));
        // Only when the set's result names its dimension does the measure see those members. For
        // example, incoming {Entity:[E1], BgItem:[A]} with set result BgItem:[A,B,C] gives
        // {Entity:[E1], BgItem:[A,B,C]}.
        if (setMap != null && setMap.containsKey(dimNumber)) {
            leftRange2.put(dimNumber, setMap.get(dimNumber));
        }
        Map<String, Set<String>> rangeMap = this.arg0.analyzeRange(leftRange2, v);
        // An empty result from the measure is returned as is, without adding the dimension back.
        if (rangeMap.isEmpty()) {
            // 集合根据指标找到空的 直接返回空
            return rangeMap;
        } else {
            // Puts back the caller's own entry for the set's dimension. In the example above, the
            // result's BgItem is [A] again, not the wider set.
            rangeMap.put(dimNumber, leftRange.get(dimNumber));
            return rangeMap;
        }
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator v) {
        Set<String> args0 = this.arg0.checkRuleEnlarge(v);
        Set<String> args1 = this.arg1.checkRuleEnlarge(v);
        // Adds the set's dimensions into the set returned by the measure, which must be modifiable
        // and is returned itself.
        args0.addAll(args1);
        return args0;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        //设置父级为MaxRangeFun
        env.setParentToolEnum(ToolEnum.MaxRange);
        // These casts run before any check, so an argument of another type fails here with the
        // parent marker still set.
        SetFun setFun = (SetFun)arg1;
        MdxMemberExpr mdxMemberExpr = (MdxMemberExpr)arg0;
        // The measure must be numeric. It then validates before the set, and both do so while the
        // parent marker is MaxRange.
        ParseUtils.checkReturnIsNumber(arg0,env);
        mdxMemberExpr.doCheck(env);
        setFun.doCheck(env);
        // These links are recorded only after both children pass their own checks, and the member
        // is then given MAX as its aggregation type.
        env.addFunKeyRefMemKey(setFun.getFunKey(), mdxMemberExpr.getName());
        env.addFunKeyRefParentFunKey(setFun.getFunKey(),this.getFunKey());
        env.addMemberAggType(mdxMemberExpr.getName(), AggType.MAX.getIndex());
        env.checkFunAndMemberRefDim(setFun.getFunKey(), mdxMemberExpr.getName());
        // Clears the parent marker so that later checks outside this function do not see it.
        env.setParentToolEnum(null);
    }

    public IExpress getArg0() {
        return arg0;
    }

    public void setArg0(IExpress arg0) {
        this.arg0 = arg0;
    }

    public IExpress getArg1() {
        return arg1;
    }

    public void setArg1(IExpress arg1) {
        this.arg1 = arg1;
    }
}
