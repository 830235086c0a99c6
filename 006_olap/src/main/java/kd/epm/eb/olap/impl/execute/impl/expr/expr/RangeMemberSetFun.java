package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * The members from a first to a last member of one dimension, written `first`:`last`; in MDX the
 * range {first:last}.
 */
public class RangeMemberSetFun extends SetFun {

    private SingleMemberExpr begin;

    private SingleMemberExpr end;

    public RangeMemberSetFun(SingleMemberExpr begin, SingleMemberExpr end) {
        this.begin = begin;
        this.end = end;
    }

    public SingleMemberExpr getBegin() {
        return begin;
    }

    public SingleMemberExpr getEnd() {
        return end;
    }

    @Override
    public void setDimNumber(String dimNumber) {
        super.setDimNumber(dimNumber);
        begin.setDimNumber(dimNumber);
        end.setDimNumber(dimNumber);
    }

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(begin, end);
    }

    @Override
    public String toMdx(Environment env) {
        return "{" + begin.toMdx(env) + ":" + end.toMdx(env) + "}";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList(begin.toPanel(env));
        panels.addAll(end.toPanel(env));
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        begin.doCheck(env);
        end.doCheck(env);
    }

    /**
     * The range's members in the order of their siblings: from the first member to the last among
     * the children of the first member's parent.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        IModelCacheHelper modelCache = evaluator.getModelCache();
        String dimNumber = getDimNumber();
        Long viewId = modelCache.getViewsByDataSet(evaluator.getDataSet().getId()).get(dimNumber);
        Member first = modelCache.getMember(dimNumber, viewId, begin.getMemNumber());
        Set<String> members = new LinkedHashSet<>();
        Member parent = first == null ? null : modelCache.getParent(viewId, first);
        if (parent == null) {
            members.add(begin.getMemNumber());
            members.add(end.getMemNumber());
        } else {
            boolean in = false;
            for (Member child : parent.getChildrenBySort()) {
                if (child.getNumber().equals(begin.getMemNumber())) {
                    in = true;
                }
                if (in) {
                    members.add(child.getNumber());
                }
                if (child.getNumber().equals(end.getMemNumber())) {
                    break;
                }
            }
        }
        Map<String, Set<String>> range = new java.util.HashMap<>(2);
        range.put(dimNumber, members);
        return range;
    }
}
