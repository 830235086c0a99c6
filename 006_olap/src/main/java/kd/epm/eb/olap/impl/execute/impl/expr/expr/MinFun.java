/*
 * Represents a Min call over numeric expressions kept in a single argument list, and delegates
 * rendering, validation and analysis to those arguments. toMdx and toPanel iterate over every
 * argument, producing MDX text or editor panels with comma separators between arguments.
 * analyzeRange, checkRuleEnlarge, doCheck and checkRightHasNumber use only the first two arguments
 * and combine their results. Requesting Shrek output always throws. setArgs must run before
 * anything else, because each method reads the list.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 最小值  两个参数：Min(事实,事实)
 */
public class MinFun extends AbstractFun {

    /**
     * Ordered arguments. Rendering iterates all of them, but the merging methods read indices 0
     * and 1 directly and so need at least two.
     */
    private List<IExpress> args;

    @Override
    public List<IExpress> getChildren() {
        // A new list is built on each call, so changes to it do not reach args.
        return Lists.newArrayList(this.args);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public String toMdx(Environment env) {
        StringBuilder sb = new StringBuilder("Min(");
        for (final IExpress arg : this.args) {
            String s = arg.toMdx(env);
            sb.append(s).append(",");
        }
        // Removes the comma left after the last argument. For example, a and b produce "Min(a,b,"
        // which is cut to "Min(a,b" before ")" is appended. At least one argument is assumed.
        sb.setLength(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> exprPanelList = Lists.newLinkedList();
        // A single counter supplies both key suffixes and back-stage sequences. For two arguments
        // the opening panel uses 0 and 1, the comma 2, and the closing panel 3 and 4.
        AtomicInteger seq = new AtomicInteger(0);
        LambdaUtils.run(() -> {
            ExprPanel exprPanel = new ExprPanel(getFunKey() + seq.getAndIncrement(), ExprPanelType.String, false);
            exprPanel.addShowStringAndValue("@Min(", null);
            exprPanel.addBackStageKeyAndSeq(this.getFunKey(), seq.getAndIncrement());
            exprPanelList.add(exprPanel);
        });
        for (int i = 0; i < this.args.size(); i++) {
            IExpress arg = args.get(i);
            // Each argument's own panels are inserted in order between the bracket panels.
            exprPanelList.addAll(arg.toPanel(env));
            if (i < this.args.size() - 1) {
                // Comma panels are keyed from the environment, not the function key, and get no
                // back-stage link.
                ExprPanel splitPanel = new ExprPanel(env.createKey() + seq.getAndIncrement(), ExprPanelType.String, false);
                splitPanel.addShowStringAndValue(",", null);
                exprPanelList.add(splitPanel);
            }
        }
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
        // Always throws, because no Shrek form exists for this function.
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // Each argument sees the same incoming range, and RangeMapUtils.union combines both
        // results across the evaluator's dimensions.
        Map<String, Set<String>> arg0 = this.args.get(0).analyzeRange(leftRange, evaluator);
        Map<String, Set<String>> arg1 = this.args.get(1).analyzeRange(leftRange, evaluator);
        return RangeMapUtils.union(evaluator.getDimensionNum(), arg0, arg1);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Set<String> leftDim = this.args.get(0).checkRuleEnlarge(evaluator);
        Set<String> rightDim = this.args.get(1).checkRuleEnlarge(evaluator);
        // The second set is added into the first argument's returned set, which must therefore be
        // modifiable and is the object returned.
        leftDim.addAll(rightDim);
        return leftDim;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Both arguments are checked to return numbers before either runs its own nested
        // validation.
        ParseUtils.checkReturnIsNumber(args.get(0),env);
        ParseUtils.checkReturnIsNumber(args.get(1),env);
        args.get(0).doCheck(env);
        args.get(1).doCheck(env);
    }

    public List<IExpress> getArgs() {
        return args;
    }

    public void setArgs(List<IExpress> args) {
        // Keeps the given list itself. getArgs returns that same list, whereas getChildren returns
        // a copy.
        this.args = args;
    }

    @Override
    public boolean checkRightHasNumber() {
        // Both sides are always evaluated, and the result is true if either one reports a number.
        boolean leftHave = args.get(0).checkRightHasNumber();
        boolean rightHave = args.get(1).checkRightHasNumber();
        return leftHave || rightHave;
    }
}
