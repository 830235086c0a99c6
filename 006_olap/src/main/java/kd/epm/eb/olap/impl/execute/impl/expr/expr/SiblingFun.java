/*
 * Represents Sibling: the other children of a member's parent. The member expression receives this
 * function's dimension when it is attached, so setDimNumber must be called before setMemberExpr.
 * toMdx takes the member's siblings and removes the member, toPanel puts the member's panels
 * between its own opening and closing text, doCheck checks placement and dimension before checking
 * the member, and analyzeRange lists each member's siblings from the model cache in the dataset's
 * view.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 *  Sibling函数（取兄弟成员，不含自己）
 */
public class SiblingFun extends SetFun {

    /**
     * The member whose siblings are taken; it gets this function's dimension when set.
     */
    private SingleMemberExpr memberExpr;

    public void setMemberExpr(SingleMemberExpr memberExpr) {
        // Copies the dimension number as it is now; a later setDimNumber on this function does not
        // reach the member expression.
        memberExpr.setDimNumber(getDimNumber());
        this.memberExpr = memberExpr;
    }

    public SingleMemberExpr getMemberExpr() {
        return memberExpr;
    }

    @Override
    public List<IExpress> getChildren() {
        // One-element list holding the member expression.
        return Lists.newArrayList(memberExpr);
    }

    @Override
    public String toMdx(Environment env) {
        String memberMdx = memberExpr.toMdx(env);
        // The member's MDX is used twice: for M this gives Except(M.Siblings,{M}).
        return "Except(" + memberMdx + ".Siblings,{" + memberMdx + "})";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        // The opening panel's key ends in 0 and the closing one in 1; the member's panels sit
        // between them.
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        panel1.addShowStringAndValue("@Sibling(" + dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);

        panels.addAll(memberExpr.toPanel(env));

        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(")", null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel2);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        //Sibling函数仅仅支持在rangeFunction中使用
        if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            ParseExceptionCatcher.throwRangeException();
        }
        String currentFunDimNumber = getDimNumber();
        if (!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)) {
            // The function's dimension must belong to the current dataset.
            ParseExceptionCatcher.throwException4();
        }
        // Records that this function refers to its dimension, under the function key.
        env.addFunRefDimension(getFunKey(), currentFunDimNumber);
        IExpress parentExpress = env.getParentExpress();
        // When nested inside another expression, both must be on the same dimension, or the check
        // fails.
        if (parentExpress != null) {
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
            if (!currentFunDimNumber.equals(parentDimNumber)) {
                ParseExceptionCatcher.throwException2(parentDimNumber, getDimNumber());
            }
        }
        // This node is the parent while the member is checked, so the member is held to the same
        // dimension; afterwards the parent is set to null.
        env.setParentExpress(this);
        memberExpr.doCheck(env);
        env.setParentExpress(null);
    }

    /**
     * The other children of each member's parent, in the dataset's view; a member without a parent
     * has no siblings.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        String dimNumber = getDimNumber();
        // The member expression's range map is reused as the result, with only this dimension's
        // entry replaced.
        Map<String, Set<String>> childMap = memberExpr.analyzeRange(leftRange, evaluator);
        Set<String> childMembers = childMap.get(dimNumber);
        Set<String> members = new LinkedHashSet<>();
        IModelCacheHelper modelCache = evaluator.getModelCache();
        Long viewId = modelCache.getViewsByDataSet(evaluator.getDataSet().getId()).get(dimNumber);
        if (childMembers != null) {
            for (String memNum : childMembers) {
                // A member missing from the view, or one without a parent there, adds nothing.
                Member member = modelCache.getMember(dimNumber, viewId, memNum);
                Member parent = member == null ? null : modelCache.getParent(viewId, member);
                if (parent == null) {
                    continue;
                }
                // Each member's own number is left out, but with members A and B that share a
                // parent, B still appears as a sibling of A.
                for (Member sibling : parent.getChildren()) {
                    if (!memNum.equals(sibling.getNumber())) {
                        members.add(sibling.getNumber());
                    }
                }
            }
        }
        // When the inner range has no entry for the dimension, the entry becomes an empty set.
        childMap.put(dimNumber, members);
        return childMap;
    }
}
