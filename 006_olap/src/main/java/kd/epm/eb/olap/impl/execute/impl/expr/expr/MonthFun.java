/*
 * Represents a Month call that wraps one child expression, and doCheck requires that child to
 * return a date. Both the MDX and the Shrek rendering wrap the child's own rendering as
 * Month(...). toPanel places the child's panels between an opening and a closing text panel. Range
 * analysis and rule-enlargement checks pass straight through to the child. The call itself always
 * reports a numeric result, whatever type the child returns.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 对Month函数的解析扩展:
 * 1.Month的参数需返回日期类型，如 @Month(@Date(..))
 */
public class MonthFun extends AbstractFun {

    /**
     * The single argument. It must be set before any rendering, analysis or checking method runs,
     * because each of them dereferences it.
     */
    private IExpress express;

    @Override
    public List<IExpress> getChildren() {
        // Returns a one-element list holding the argument, so tree walkers visit exactly one
        // child.
        return Lists.newArrayList(express);
    }

    public IExpress getExpress() {
        return express;
    }

    public void setExpress(IExpress express) {
        this.express = express;
    }

    @Override
    public String toMdx(Environment env) {
        StringBuilder stringBuilder = new StringBuilder("Month(");
        stringBuilder.append(express.toMdx(env));
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> exprPanelList = Lists.newLinkedList();
        // Builds the opening text panel. A freshly generated id serves as both its key and its
        // back-stage key, with sequence 0. The closing panel below is built the same way, so the
        // child's panels sit between "@Month(" and ")".
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue("@Month(", null);
            exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(), 0);
            exprPanelList.add(exprPanel);
        });
        exprPanelList.addAll(express.toPanel(env));
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue(")", null);
            exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(), 0);
            exprPanelList.add(exprPanel);
        });
        return exprPanelList;
    }

    @Override
    public String toShrekString(Environment env) {
        StringBuilder stringBuilder = new StringBuilder("Month(");
        stringBuilder.append(express.toShrekString(env));
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Month neither narrows nor widens the member range, so the child's range is returned
        // unchanged.
        return express.analyzeRange(leftRange, evaluator);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        return express.checkRuleEnlarge(evaluator);
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        //Date函数年月标识带出
        env.setYearOrMonth(Boolean.TRUE);
        // The year/month flag was set above before this call, so it is already in the environment
        // while the child's own check runs.
        express.doCheck(env);
        FunReturnType returnType = express.getReturnType(env);
        // Rejects any child type other than Date. The message tells the user that, when @Month is
        // not nested around @Date, the member range must name a member of the Measure dimension
        // whose type is date.
        if(FunReturnType.Date != returnType){
            throw new ParseException(ResManager.loadKDString("@Month函数不和@Date函数嵌套使用时，" +
                    "需要指定成员范围下维度“度量”为“日期”类型的成员，请检查！", "RuleManagePlugin2_123",
                    "epm-eb-formplugin"));
        }
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        return FunReturnType.Numeric;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public boolean checkRightHasNumber() {
        return true;
    }

}
