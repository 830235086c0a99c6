/*
 * Represents Relative: the leaf members under a member set of one dimension. The inner set
 * receives this function's dimension when it is attached, so setDimNumber must be called before
 * setSetExpr. toMdx wraps the inner MDX in Descendants with LEAVES, toPanel puts the inner panels
 * between its own opening and closing text, doCheck checks placement and dimension before checking
 * the inner set, and analyzeRange expands each inner member to its detail members.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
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
 *  Relative函数（取所有下级明细成员）
 */
public class RelativeFun extends SetFun {

    /**
     * The member whose detail members are taken; it gets this function's dimension when set.
     */
    private SetFun setExpr;

    /**
     * Copies the dimension number as it is now; a later setDimNumber on this function does not
     * reach the inner set.
     */
    public void setSetExpr(SetFun setExpr) {
        setExpr.setDimNumber(getDimNumber());
        this.setExpr = setExpr;
    }

    public SetFun getSetExpr() {
        return setExpr;
    }

    @Override
    public List<IExpress> getChildren() {
        // One-element list holding the inner set.
        return Lists.newArrayList(setExpr);
    }

    @Override
    public String toMdx(Environment env) {
        // For inner MDX X this gives Descendants(X,,LEAVES), the leaf descendants of X.
        return "Descendants(" + setExpr.toMdx(env) + ",,LEAVES)";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        // The opening panel's key ends in 0 and the closing one in 1; the inner set's panels sit
        // between them.
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        panel1.addShowStringAndValue("@Relative(" + dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);

        panels.addAll(setExpr.toPanel(env));

        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(")", null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel2);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        //Relative函数仅仅支持在rangeFunction中使用
        if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            ParseExceptionCatcher.throwRangeException();
        }
        String currentFunDimNumber = getDimNumber();
        // The function's dimension must belong to the current dataset.
        if (!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)) {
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
        // This node is the parent while the inner set is checked, so the inner set is held to the
        // same dimension; afterwards the parent is set to null, not to the one found above.
        env.setParentExpress(this);
        setExpr.doCheck(env);
        env.setParentExpress(null);
    }

    /**
     * The detail members under each member of the inner set, in the dataset's view.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        String dimNumber = getDimNumber();
        // The inner set's range map is reused as the result, with only this dimension's entry
        // replaced.
        Map<String, Set<String>> childMap = setExpr.analyzeRange(leftRange, evaluator);
        Set<String> childMembers = childMap.get(dimNumber);
        Set<String> members = new LinkedHashSet<>();
        IModelCacheHelper modelCache = evaluator.getModelCache();
        Long viewId = modelCache.getViewsByDataSet(evaluator.getDataSet().getId()).get(dimNumber);
        if (childMembers != null) {
            for (String memNum : childMembers) {
                // Each inner member is expanded to all its detail members in the dataset's view; a
                // detail reached from several inner members is kept once, in first-seen order.
                List<Member> details = modelCache.getMember(dimNumber, viewId, memNum, RangeEnum.ALL_DETAIL.getIndex());
                for (BaseCache detail : details) {
                    members.add(detail.getNumber());
                }
            }
        }
        // When the inner range has no entry for the dimension, the entry becomes an empty set.
        childMap.put(dimNumber, members);
        return childMap;
    }
}
