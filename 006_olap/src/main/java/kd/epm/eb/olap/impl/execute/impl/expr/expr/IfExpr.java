/*
 * Represents an IF node made of a condition and two branch expressions, either of which may be
 * null in most methods. It renders as MDX IIF(condition, left, right), as a Shrek ternary
 * (condition ? left : right), and as editor panel tokens. Null branches render as null or NULL.
 * Range analysis and rule-enlarge checks combine only the branches and never look at the
 * condition. doCheck is stricter than the other methods: it requires a Boolean BinaryExpr or
 * OtherFun condition and both branches present.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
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
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

import org.apache.commons.beanutils.BeanUtils;

public class IfExpr implements IExpress {

    private IExpress condition = null;

    /**
     * This is the value taken when the condition holds; it is placed after "?" in the Shrek form.
     */
    private IExpress left = null;

    /**
     * This is the value taken when the condition fails; it is placed after ":" in the Shrek form.
     */
    private IExpress right = null;


    public IExpress getCondition() {
        return condition;
    }

    public void setCondition(IExpress condition) {
        this.condition = condition;
    }


    public IExpress getLeft() {
        return left;
    }

    public void setLeft(IExpress left) {
        this.left = left;
    }

    public IExpress getRight() {
        return right;
    }

    public void setRight(IExpress right) {
        this.right = right;
    }

    @Override
    public String toMdx(Environment env) {
        StringBuilder mdx = new StringBuilder();
        mdx.append("IIF(");
        //更改环境
        Environment environment = new Environment();
        try {
            BeanUtils.copyProperties(environment, env);
        } catch (Exception e) {
            //ignore
        }
        environment.setCondition(!env.isCondition());

        //考虑左右的情况
        Environment trueEnv;
        Environment falseEnv;
        // Whichever environment has the condition flag set to true renders the condition, and the
        // one with false renders both branches. For example, when env.isCondition() is false, the
        // copy (flag true) renders the condition and env itself renders the branches.
        if (env.isCondition()) {
            trueEnv = env;
            falseEnv = environment;
        } else {
            trueEnv = environment;
            falseEnv = env;
        }
        mdx.append(condition.toMdx(trueEnv));
        mdx.append(',');
        if (left != null) {
            mdx.append(left.toMdx(falseEnv));
        } else {
            mdx.append(" null ");
        }
        mdx.append(',');
        if (right != null) {
            mdx.append(right.toMdx(falseEnv));
        } else {
            mdx.append(" null ");
        }
        mdx.append(')');
        return mdx.toString();
    }

    @Override
    public List<ExprPanel> toPanel(final PanelEnvironment env) {
        // The token order is "IF(", the condition, ",", the left branch or "NULL", ",", the right
        // branch or "NULL", and ")". Each literal token takes a fresh key from env.createKey().
        List<ExprPanel> panels = Lists.newLinkedList();
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("IF(", null);
        panels.add(panel);

        panels.addAll(condition.toPanel(env));
        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(",", null);
        panels.add(panel);
        //left或right,有可能为NULL
        if (left == null) {
            panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
            panel.addShowStringAndValue("NULL", null);
            panels.add(panel);
        } else {
            panels.addAll(left.toPanel(env));
        }
        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(",", null);
        panels.add(panel);

        if (right == null) {
            panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
            panel.addShowStringAndValue("NULL", null);
            panels.add(panel);
        } else {
            panels.addAll(right.toPanel(env));
        }

        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(")", null);
        panels.add(panel);
        return panels;
    }

    /**
     * @param env
     * @return 生成shrek的语句
     */
    @Override
    public String toShrekString(final Environment env) {
        // For condition c, left a and no right branch, this produces "(c ? a :  null )". A missing
        // right branch is padded with spaces, while a missing left branch is not.
        StringBuilder mdx = new StringBuilder();
        mdx.append("(");
        mdx.append(condition.toShrekString(env));
        mdx.append(" ? ");
        if (left != null) {
            mdx.append(left.toShrekString(env));
        } else {
            mdx.append("null");
        }
        mdx.append(" : ");
        if (right != null) {
            mdx.append(right.toShrekString(env));
        } else {
            mdx.append(" null ");
        }
        mdx.append(')');
        return mdx.toString();
    }


    @Override
    public Map<String, Set<String>> analyzeRange(final Map<String, Set<String>> leftRange, final Evaluator evaluator) {
        // Both branches null yields null, meaning there is no range; a null left branch leaves the
        // result to the right branch alone.
        if (left == null) {
            if (right == null) {
                return null;
            } else {
                //右表达式判断
                return right.analyzeRange(leftRange, evaluator);
            }
        }
        //左右表达式判断
        Map<String, Set<String>> leftMap = left.analyzeRange(leftRange, evaluator);

        Map<String, Set<String>> rightMap = right.analyzeRange(leftRange, evaluator);

        //求并集
        return RangeMapUtils.union(evaluator.getDimensionNum(), leftMap, rightMap);
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // When only one branch is present, its result is returned directly; when both are absent,
        // the result is null.
        if (this.left == null || this.right == null) {
            if (left == null && right == null) {
                return null;
            }
            IExpress checkExpr = this.left == null ? this.right : this.left;

            return checkExpr.checkRuleEnlarge(evaluator);
        }

        Set<String> leftDim = left.checkRuleEnlarge(evaluator);
        Set<String> rightDim = right.checkRuleEnlarge(evaluator);
        // A null result from one branch means it contributed nothing, so the other branch's set is
        // returned. Otherwise the right branch's dimensions are added into the left branch's set,
        // which is then returned.
        if (leftDim == null) {
            return rightDim;
        }
        if (rightDim == null) {
            return leftDim;
        }
        leftDim.addAll(rightDim);
        return leftDim;
    }


    @Override
    public void doCheck(final CheckEnvironment env) {
        // The condition must be a BinaryExpr or OtherFun whose return type is Boolean. Anything
        // else raises a ParseException before any branch is checked.
        if (getCondition() instanceof BinaryExpr || getCondition() instanceof OtherFun) {
            //判断返回值只能为逻辑比较符
            FunReturnType returnType = getCondition().getReturnType(env);
            if (returnType != FunReturnType.Boolean) {
                throw new ParseException(ResManager.loadResFormat("解析出错,IF表达式的条件表达式不是逻辑比较符", "RuleManagePlugin2_43", "epm-eb-formplugin", new Object[0]));
            } else {
                //标记当前处于IF条件中
                env.setIfCondition(true);
                getCondition().doCheck(env);
                //还原
                env.setIfCondition(false);
            }
        } else {
            //如果不是条件,则判为ERROR
            throw new ParseException(ResManager.loadKDString("解析出错,IF表达式的条件不是二元表达式", "RuleManagePlugin2_45", "epm-eb-formplugin", new Object[0]));
        }
        //执行左右语法判断
        if (getLeft() != null) {
            // Each branch must return a number or null, and this is verified before the branch's
            // own recursive check. Both branches are mandatory here even though the rendering
            // methods tolerate null.
            ParseUtils.checkReturnIsNumberORNull(getLeft(), env);
            getLeft().doCheck(env);
        } else {
            throw new ParseException(ResManager.loadKDString("解析出错,IF表达式的第二个参数必填", "RuleManagePlugin2_124", "epm-eb-formplugin", new Object[0]));
        }
        if (getRight() != null) {
            ParseUtils.checkReturnIsNumberORNull(getRight(), env);
            getRight().doCheck(env);
        } else {
            throw new ParseException(ResManager.loadKDString("解析出错,IF表达式的第三个参数必填", "RuleManagePlugin2_125", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public FunReturnType getReturnType(final CheckEnvironment env) {
        // With no branches the type is Numeric. A Word-typed left branch defers to the right
        // branch; for example, left Word and right Numeric gives Numeric.
        if (left == null && right == null) {
            return FunReturnType.Numeric;
        } else if (left != null && right != null) {
            //返回表达式,只判断左表达式,为word为右表达式
            FunReturnType returnType = left.getReturnType(env);
            if (FunReturnType.Word == returnType) {
                //判断右边
                return right.getReturnType(env);
            }
            return returnType;
        } else {
            //左或右任意一个非空即可
            IExpress express = this.left == null ? this.right : this.left;
            return express.getReturnType(env);
        }
    }

    @Override
    public FunReturnType getReturnType() {
        // This applies the same Word rule as the environment-aware overload, but it reads the
        // branches' environment-free return types.
        FunReturnType returnType = left.getReturnType();
        if (FunReturnType.Word == returnType) {
            return right.getReturnType();
        }
        return returnType;
    }


    @Override
    public boolean checkRightHasNumber() {
        // The result is true when any present branch reports checkRightHasNumber.
        boolean leftHave = getLeft() != null && getLeft().checkRightHasNumber();
        boolean rightHave = getRight() != null && getRight().checkRightHasNumber();
        return leftHave || rightHave;
    }


}
