/*
 * Models an IRR call in a rule expression with three arguments: a member (arg0), a set expression
 * (arg1), and an optional estimate (arg2). toMdx renders an MDX IRR over the distinct set, crossed
 * with the member when the member renders non-empty. toPanel renders the same call as editor
 * tokens. analyzeRange, checkRuleEnlarge and doCheck cast arg1 to SetFun and give that set's
 * dimension special handling. doCheck marks the checking environment with the IRR tool while the
 * arguments are checked, then resets it to null.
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
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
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

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 内部收益率
 */
public class IRRFun extends AbstractFun {

    private MdxMemberExpr arg0; //成员
    private IExpress arg1; //序列
    private IExpress arg2; //预估值

    @Override
    public List<IExpress> getChildren() {
        // The list holds a null entry when the estimate was never set, because Guava's
        // newArrayList keeps null elements.
        return Lists.newArrayList(arg0, arg1, arg2);
    }

    public void setArg0(MdxMemberExpr arg0) {
        this.arg0 = arg0;
    }

    public void setArg1(IExpress arg1) {
        this.arg1 = arg1;
    }

    public void setArg2(IExpress arg2) {
        this.arg2 = arg2;
    }

    public MdxMemberExpr getArg0() {
        return arg0;
    }

    public IExpress getArg1() {
        return arg1;
    }

    public IExpress getArg2() {
        return arg2;
    }

    @Override
    public String toMdx(Environment env) {
        String memberMdx = arg0.toMdx(env, true);
        String setMdx = this.arg1.toMdx(env);
        // A single member is wrapped so that Distinct receives a set literal; for example, member
        // [M] becomes Distinct({[M]}).
        if (this.arg1 instanceof SingleMemberExpr) {
            //如果是成员: {}括起来
            setMdx = '{' + setMdx + '}';
        }
        setMdx = "Distinct(" + setMdx + ")";

        // The estimate defaults to 0.1 when no third argument was given.
        String numberMdx = "0.1";
        if (this.arg2 != null) {
            numberMdx = arg2.toMdx(env);
        }

        // With set S, member m and no estimate, the result is IRR({Distinct(S)*m},0.1); if m
        // renders empty, it is IRR({Distinct(S)},0.1).
        if (memberMdx.isEmpty()) {
            return "IRR({" + setMdx + "}," + numberMdx + ")";
        }

        return "IRR({" + setMdx + '*' + memberMdx + "}," + numberMdx + ")";
    }


    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // The tokens are "@IRR(", then the member's panels, ",", then the set's panels, optionally
        // "," and the estimate's panels, and finally ")". Literal tokens are keyed
        // getFunKey()+seq, so their suffixes are 0,1,2 without an estimate and 0,1,2,3 with one.
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@IRR(", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);
        panels.addAll(arg0.toPanel(env));
        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(",", null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel2);
        panels.addAll(arg1.toPanel(env));
        if (arg2 != null) {
            ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
            panel3.addShowStringAndValue(",", null);
            panel3.addBackStageKeyAndSeq(getFunKey(), seq++);
            panels.add(panel3);
            panels.addAll(arg2.toPanel(env));
            ExprPanel panel4 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
            panel4.addShowStringAndValue(")", null);
            // The closing token reuses the current seq without incrementing it, because no token
            // follows it.
            panel4.addBackStageKeyAndSeq(getFunKey(), seq);
            panels.add(panel4);
        } else {
            ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
            panel3.addShowStringAndValue(")", null);
            panel3.addBackStageKeyAndSeq(getFunKey(), seq);
            panels.add(panel3);
        }
        return panels;
    }

    @Override
    public Map<String, Set<String>> analyzeRange(final Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> setMap = null;
        // Any failure while analysing the set is swallowed, and setMap stays null, meaning there
        // is no set range.
        try {
            setMap = arg1.analyzeRange(leftRange, evaluator);
        } catch (Exception e) {
            //序列范围分析失败时忽略,按无序列范围处理
        }
        // arg1 must be a SetFun here; any other expression type makes this cast fail.
        String dimNumber = ((SetFun) arg1).getDimNumber();
        // This copies the left range without the set's dimension. The merge function never fires,
        // because the source keys are already unique.
        Map<String, Set<String>> leftRange2 = leftRange.entrySet()
                .stream()
                .filter(k -> !k.getKey().equals(dimNumber))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2) -> n2));
        // The set's own range for its dimension replaces the rule's range, so the member is
        // analysed across the set's members.
        if (setMap != null && setMap.containsKey(dimNumber)) {
            leftRange2.put(dimNumber, setMap.get(dimNumber));
        }

        Map<String, Set<String>> rangeMap = arg0.analyzeRange(leftRange2, evaluator);
        if (rangeMap.isEmpty()) {
            return rangeMap;
        }
        // A non-empty result gets the set dimension back with the original left-range value, which
        // is null if leftRange lacked that dimension.
        rangeMap.put(dimNumber, leftRange.get(dimNumber));
        return rangeMap;
    }


    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Set<String> args0 = arg0.checkRuleEnlarge(evaluator);
        String dimNumber = ((SetFun) arg1).getDimNumber();

        RuleDto ruleDto = evaluator.getRuleDto();
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        Set<String> leftMember = leftMembers.get(dimNumber);
        // The set dimension is reported when the rule's left side fixes no member or several
        // members on it; for example, left members {A,B} on that dimension cause it to be added.
        if (CollectionUtils.isEmpty(leftMember) || leftMember.size() > 1) {
            args0.add(dimNumber);
        }
        return args0;
    }


    @Override
    public void doCheck(CheckEnvironment env) {
        // Nested checks see IRR as their parent tool; ListFun.doCheck, for example, rejects
        // parents that are not range functions.
        env.setParentToolEnum(ToolEnum.IRR);
        arg0.doCheck(env);
        ParseUtils.checkReturnIsNumber(arg0, env);

        SetFun setFun = (SetFun) arg1;
        setFun.doCheck(env);
        env.addFunKeyRefMemKey(setFun.getFunKey(), arg0.getName());

        env.addFunKeyRefParentFunKey(setFun.getFunKey(), getFunKey());
        env.addMemberAggType(arg0.getName(), AggType.IRR.getIndex());


        if (arg2 != null) {
            arg2.doCheck(env);
            ParseUtils.checkReturnIsNumber(arg2, env);
        }
        env.checkFunAndMemberRefDim(setFun.getFunKey(), arg0.getName());
        env.setParentToolEnum(null);
    }

}
