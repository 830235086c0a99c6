/*
 * Models a Parent call that moves one level up from the members chosen by an inner single-member
 * expression on the same dimension. It renders as the inner MDX followed by .Parent and shows in
 * the panel as "@Parent(<dimension name>, ...)". analyzeRange maps each inner member to its parent
 * through the view that the data set assigns to that dimension. doCheck allows the call only
 * inside range functions and requires its dimension to match the data set and any enclosing
 * function.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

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
 *  Parent函数（取父）
 */
public class ParentFun extends SingleMemberExpr {

    private SingleMemberExpr memberExpr;

    public void setMemberExpr(SingleMemberExpr memberExpr) {
        // The inner expression takes this function's dimension number. So setDimNumber must
        // already have been called on this object before the inner expression is attached.
        memberExpr.setDimNumber(getDimNumber());
        this.memberExpr = memberExpr;
    }

    public SingleMemberExpr getMemberExpr() {
        return memberExpr;
    }
    @Override
    public String toMdx(Environment env) {
        return memberExpr.toMdx(env) + ".Parent";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();

        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        // The opening panel shows the dimension's display name, looked up in the model cache,
        // instead of its number.
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        panel1.addShowStringAndValue( "@Parent(" + dimension.getName() + ",", null);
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
        //Parent函数仅仅支持在rangeFunction中使用
        if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            // Thrown when the enclosing tool, as set on the environment by the calling function,
            // is not a range function.
            ParseExceptionCatcher.throwRangeException();
        }

        //Parent函数的维度需要和数据集里面的维度一致
        String currentFunDimNumber = getDimNumber();
        Set<String> dimSet = env.getCurrentDataSetDimSet();
        if (!dimSet.contains(currentFunDimNumber)) {
            ParseExceptionCatcher.throwException4();
        }

        // The dimension is recorded for this function's key only after it has passed the data-set
        // check above.
        env.addFunRefDimension(getFunKey(), currentFunDimNumber);
        //Parent函数的维度需要和外层父节点函数的维度一致
        IExpress parentExpress = env.getParentExpress();
        if (parentExpress != null) {
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
            if (!currentFunDimNumber.equals(parentDimNumber)) {
                ParseExceptionCatcher.throwException2(parentDimNumber, getDimNumber());
            }
        }

        // While the inner expression is checked, this function acts as its parent, so a nested
        // Parent call must use the same dimension. Afterwards the slot is cleared to null; it is
        // not restored to any earlier parent.
        env.setParentExpress(this);
        memberExpr.doCheck(env);
        env.setParentExpress(null);
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        String dimNumber = getDimNumber();
        Map<String, Set<String>> childMap = memberExpr.analyzeRange(leftRange, evaluator);

        Set<String> childMembers = childMap.get(dimNumber);
        Set<String> members = Sets.newLinkedHashSet();

        //取父 是往上，不是判断是否在某范围内，需要取视图
        IModelCacheHelper modelCache = evaluator.getModelCache();
        // Parent lookup depends on the hierarchy view that the data set uses for each dimension.
        // This map is fetched once per call.
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(evaluator.getDataSet().getId());
        for (String memNum : childMembers) {
            Long viewId = viewMap.get(dimNumber);
            Member member = modelCache.getMember(dimNumber, viewId, memNum);
            Member parent = modelCache.getParent(viewId, member);
            // A member without a parent, such as a root, contributes nothing. Siblings share one
            // parent, so inner {E11, E12} under E1 yields {E1}; the linked set keeps first-seen
            // order and drops duplicates.
            if (parent != null) {
                members.add(parent.getNumber());
            }
        }

        // Reuses the inner result map and replaces only this dimension's members with their
        // parents.
        childMap.put(dimNumber, members);
        return childMap;
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(memberExpr);
    }
}
