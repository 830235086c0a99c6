/*
 * Averages one measure over a distinct member set with empty cells counted, rendering an MDX Avg
 * with INCLUDEEMPTY. It also emits a bracketed editor panel sequence. In doCheck it registers, in
 * the check environment, the measure's AVGINCLUDEEMPTY aggregation and its links to the set
 * function. Range analysis replaces the set's dimension in the incoming range before the measure
 * is analysed. Shrek output throws.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.rule.edit.ToolEnum;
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
 * AVGRangeSFun
 **/
public class AVGRangeSFun extends AbstractFun {

    /** args包含两个表达式：第一个是MdxMemberExpr，表示指标；第二个是tuple set函数 */
    private List<IExpress> args;

    //Avg({distinct(children) * [指标]},INCLUDEEMPTY)
    @Override
    public List<IExpress> getChildren() {
        return this.args;
    }

    /**
     * For a set S and a measure M the result is Avg({Distinct(S)*M},INCLUDEEMPTY); an empty M
     * drops the cross product, giving Avg({Distinct(S)},INCLUDEEMPTY).
     */
    @Override
    public String toMdx(final Environment env) {
        // 指标
        String memberMdx = ((MdxMemberExpr) this.args.get(0)).toMdx(env, true);
        // tuple set
        SetFun setFun = (SetFun) this.args.get(1);
        String setMdx = setFun.toMdx(env);
        // Braces turn a lone member into a set before Distinct is applied.
        if (setFun instanceof SingleMemberExpr) {
            setMdx = "{" + setMdx + "}";
        }
        setMdx = "Distinct(" + setMdx + ")";

        if (memberMdx.isEmpty()) {
            return "Avg({" + setMdx + "},INCLUDEEMPTY)";
        }
        return "Avg({" + setMdx + '*' + memberMdx + "},INCLUDEEMPTY)";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@AVGRangeS(", null);
        panel1.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel1);

        for (int i = 0; i < this.args.size(); i++) {
            if (i != 0) {
                ExprPanel panel = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
                panel.addShowStringAndValue(",", null);
                panel.addBackStageKeyAndSeq(this.getFunKey(), seq++);
                panels.add(panel);
            }

            List<ExprPanel> panelList = this.args.get(i).toPanel(env);
            panels.addAll(panelList);
        }

        ExprPanel panel3 = new ExprPanel(this.getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        panel3.addBackStageKeyAndSeq(this.getFunKey(), seq);
        panels.add(panel3);

        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    /**
     * 左侧 指标 应用维度成员 全部成员集合函数维度，应用成员为
     * 左侧 全部成员集合      应用函数集合维度将左侧该维度 应用成员全部覆盖
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Exceptions from the set function are swallowed; with setMap left null, the dimension
        // ends up absent from the range the measure sees.
        Map<String, Set<String>> setMap = null;
        try {
            setMap = this.args.get(1).analyzeRange(leftRange,evaluator);
        } catch (Exception ignored) {
        }
        String dimNumber = ((SetFun) this.args.get(1)).getDimNumber();
        // New map excluding the set's dimension, so the caller's leftRange is not modified.
        Map<String, Set<String>> leftRange2 = leftRange.entrySet().stream()
            .filter(k -> !k.getKey().equals(dimNumber))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2) -> n2));
        //调函数解析出来的范围覆盖左侧的范围
        if (setMap != null && setMap.containsKey(dimNumber)) {
            leftRange2.put(dimNumber, setMap.get(dimNumber));
        }
        // Example: leftRange {Version:{V1}, Entity:{E1}} with the set giving {Entity:{E4}}
        // analyses the measure with {Version:{V1}, Entity:{E4}}; an empty result is returned as
        // is.
        Map<String, Set<String>> rangeMap = this.args.get(0).analyzeRange(leftRange2, evaluator);
        if (rangeMap.isEmpty()) {
            return rangeMap;
        }
        // A non-empty result gets the set's dimension back with the caller's original value, which
        // is null when leftRange lacked it; the put changes the measure's returned map.
        rangeMap.put(dimNumber, leftRange.get(dimNumber));
        return rangeMap;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // The result is the measure's set, mutated to include the set function's entries.
        Set<String> args0 = this.args.get(0).checkRuleEnlarge(evaluator);
        Set<String> args1 = this.args.get(1).checkRuleEnlarge(evaluator);
        args0.addAll(args1);
        return args0;
    }

    @Override
    public void doCheck(final CheckEnvironment env) {
        // In effect while both arguments are checked; cleared once the last registration is done.
        env.setParentToolEnum(ToolEnum.AVGRangeS);
        this.args.get(0).doCheck(env);
        SetFun setFun = (SetFun) this.args.get(1);
        setFun.doCheck(env);
        // 左侧为数值类型
        ParseUtils.checkReturnIsNumber(this.args.get(0), env);
        // 此函数有指标维,且该维度应该为普通成员
        env.addFunKeyRefMemKey(setFun.getFunKey(), ((MdxMemberExpr) this.args.get(0)).getName());
        // 说明此函数setFun主体函数为此AVGRangeSFun
        env.addFunKeyRefParentFunKey(setFun.getFunKey(), this.getFunKey());
        // 收集指标的聚合方式:所选成员中空值也参与聚合
        env.addMemberAggType(((MdxMemberExpr) this.args.get(0)).getName(), AggType.AVGINCLUDEEMPTY.getIndex());
        // 下方指标时是否在所有集合维度上有普通成员的定义
        env.checkFunAndMemberRefDim(setFun.getFunKey(), ((MdxMemberExpr) this.args.get(0)).getName());
        env.setParentToolEnum(null);
    }

    /**
     * Fixed Numeric result, whatever the arguments report.
     */
    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    public List<IExpress> getArgs() {
        return args;
    }

    public void setArgs(final List<IExpress> args) {
        this.args = args;
    }
}
