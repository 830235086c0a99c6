/*
 * Builds and checks an NPV call with three arguments: a member expression, a set function that
 * names the dimension the cash flows run along, and a numeric rate expression. toMdx crosses a
 * de-duplicated copy of the set with the member and passes the rate as the second NPV argument.
 * Shrek rendering is rejected with an exception. analyzeRange, checkRuleEnlarge and doCheck all
 * cast the set argument to SetFun to read its dimension and key, so those paths need a SetFun
 * there.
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

public class NPVFun extends AbstractFun {

    private MdxMemberExpr arg0;

    private IExpress arg1;

    private IExpress arg2;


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
    public List<IExpress> getChildren() {
        return Lists.newArrayList(arg0,arg1,arg2);
    }

    @Override
    public String toMdx(Environment env) {
        // Example: member "[Account].[A1]", a single-member set "[Period].[M1]" and rate "0.1"
        // give NPV({Distinct({[Period].[M1]})*[Account].[A1]},0.1). When the member renders as an
        // empty string, the cross product is dropped and only the set is used.
        String memberMdx = arg0.toMdx(env, true);

        String setMdx = arg1.toMdx(env);
        // Wraps a single member in braces so that Distinct receives a set literal.
        if(arg1 instanceof SingleMemberExpr){
            //包裹括号
            setMdx = "{" + setMdx + "}";
        }
        //去重复
        setMdx = "Distinct(" + setMdx + ")";

        String numberMdx = arg2.toMdx(env);
        if(memberMdx.isEmpty()){
            return "NPV(" + "{" + setMdx + "}" + "," + numberMdx + ")";
        }
        return "NPV(" + "{" + setMdx + '*'+ memberMdx + "}" + "," + numberMdx + ")";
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
        List<ExprPanel> panels = Lists.newLinkedList();

        int seq = 0;
        // The four punctuation panels use keys made of the function key plus 0 to 3 and share the
        // function key as their back-stage key. Their sequence numbers order "@NPV(", the two
        // commas and ")" around the argument panels.
        ExprPanel panel1 = new ExprPanel(getFunKey()+seq, ExprPanelType.String, false);
        panel1.addShowStringAndValue("@NPV(", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);

        panels.addAll(arg0.toPanel(env));

        ExprPanel panel2 = new ExprPanel(getFunKey()+seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(",", null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel2);

        panels.addAll(arg1.toPanel(env));

        ExprPanel panel3 = new ExprPanel(getFunKey()+seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(",", null);
        panel3.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel3);

        panels.addAll(arg2.toPanel(env));

        ExprPanel panel4 = new ExprPanel(getFunKey()+seq, ExprPanelType.String, false);
        panel4.addShowStringAndValue(")", null);
        panel4.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel4);
        return panels;
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        //数据集的范围解析, maybe null
        Map<String, Set<String>> setMap = null;
        try {
            // If range analysis of the set throws, the failure is swallowed and setMap stays null.
            // The set's dimension is then simply left out of the range passed to the member.
            setMap = arg1.analyzeRange(leftRange, evaluator);
        }catch (Exception e){
            //ignore
        }

        String dimNumber = ((SetFun)arg1).getDimNumber();

        // Copies the left range without the set's dimension, so the member is analysed over the
        // set's members on that dimension instead of the cell's own. Example: left {Period:{M3},
        // Entity:{E1}} with set range {Period:{M1,M2,M3}} analyses the member over {Entity:{E1},
        // Period:{M1,M2,M3}}.
        Map<String, Set<String>> leftRange2 = leftRange.entrySet().stream().filter(k ->
                !k.getKey().equals(dimNumber)).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1,
                                                                                                                n2) -> n2));
        if(setMap!=null) {
            if (setMap.containsKey(dimNumber)) {
                leftRange2.put(dimNumber, setMap.get(dimNumber));
            }
        }

        Map<String, Set<String>> rangeMap = arg0.analyzeRange(leftRange2, evaluator);

        // An empty member range is returned as is. Otherwise the set's dimension is reset below to
        // the left range's members, {M3} in the example above. This is needed because the member
        // range lists the whole set on that dimension, while the result describes the target cell.
        if(rangeMap.isEmpty()){
            return rangeMap;
        }

        //计算实际维度值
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
        // When the rule's left side holds anything but exactly one member on the set's dimension
        // (none, an empty set, or several), that dimension is added to the member's enlargement
        // result. The result set is modified in place.
        if (CollectionUtils.isEmpty(leftMember) || leftMember.size() > 1) {
            args0.add(dimNumber);
        }
        return args0;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        env.setParentToolEnum(ToolEnum.IRR);//校验期间净现值函数按IRR处理。
        // Checks run in this order: the member is checked while the IRR tool marker is set, then
        // the set. Next, the set's links to the member name and to this function's key, and the
        // member's NPV aggregation type, are registered. Only after that are the rate checked and
        // checkFunAndMemberRefDim run.
        arg0.doCheck(env);
        ParseUtils.checkReturnIsNumber(arg0,env);

        SetFun setFun = (SetFun) arg1;
        setFun.doCheck(env);
        env.addFunKeyRefMemKey(setFun.getFunKey(),arg0.getName());
        env.addFunKeyRefParentFunKey(setFun.getFunKey(),getFunKey());
        env.addMemberAggType(arg0.getName(), AggType.NPV.getIndex());

        arg2.doCheck(env);
        ParseUtils.checkReturnIsNumber(arg2,env);

        //校验集合函数的维度与成员的引用
        env.checkFunAndMemberRefDim(setFun.getFunKey(),arg0.getName());

        // Clears the tool marker set at the start, so expressions checked after this call no
        // longer see IRR as their enclosing tool.
        env.setParentToolEnum(null);


    }
}
