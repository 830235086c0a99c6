package kd.epm.eb.business.expr.command.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.CommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AggOprtEnum;

/**
 * Base of the script parsers that turn an expression into OLAP commands for one model.
 */
public abstract class AbstractParse {

    /**
     * The measure the commands compute.
     */
    private static final String MEASURE = "FMONEY";

    private IModelCacheHelper model;

    /**
     * Checks the input, then subclasses build their commands.
     */
    public void parse() {
        verify();
    }

    protected void verify() {
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("体系为空", "AbstractParse_0", "epm-eb-business"));
        }
    }

    public abstract List<CommandInfo> getCommands();

    public void setModel(IModelCacheHelper modelCacheHelper) {
        this.model = modelCacheHelper;
    }

    public IModelCacheHelper getModel() {
        return model;
    }

    public String getMeasure() {
        return MEASURE;
    }

    /**
     * The aggregation of a parent member from its leaves: one pair per leaf with the operator
     * that carries it up to the member. Shared members under the member count as its children; a
     * child set to skip aggregation is left out with everything below it.
     */
    public List<AggPair> parseExprMembers(Dimension dimension, Member member, List<Member> shareMembers,
            Map<Long, List<Member>> shareMemberMap) {
        List<AggPair> aggPairs = new ArrayList<>(16);
        if (dimension == null || member == null) {
            return aggPairs;
        }
        collectLeafPairs(dimension, member, shareMembers, shareMemberMap, true, aggPairs, new HashSet<>(16));
        return aggPairs;
    }

    private void collectLeafPairs(Dimension dimension, Member parent, List<Member> shareMembers,
            Map<Long, List<Member>> shareMemberMap, boolean positive, List<AggPair> aggPairs, Set<String> visited) {
        List<Member> children = new ArrayList<>(16);
        if (parent.getChildren() != null) {
            children.addAll(parent.getChildren());
        }
        if (shareMembers != null) {
            for (Member shareMember : shareMembers) {
                // a shared member points at its base member, whose subtree is aggregated
                Member base = dimension.getMember(shareMember.getNumber());
                children.add(base != null ? base : shareMember);
            }
        }
        for (Member child : children) {
            AggOprtEnum oprt = AggOprtEnum.getAggOprtEnumBySignNoException(child.getAggType());
            if (oprt == AggOprtEnum.SKIP || !visited.add(child.getNumber())) {
                continue;
            }
            boolean childPositive = oprt == AggOprtEnum.SUBSTRACT ? !positive : positive;
            List<Member> childShares = shareMemberMap != null && child.getId() != null ? shareMemberMap.get(child.getId()) : null;
            boolean leaf = (child.getChildren() == null || child.getChildren().isEmpty())
                    && (childShares == null || childShares.isEmpty());
            if (leaf) {
                String oper;
                if (oprt == AggOprtEnum.MULTI || oprt == AggOprtEnum.DIVIDE) {
                    oper = oprt.getName();
                } else {
                    oper = childPositive ? AggOprtEnum.ADD.getName() : AggOprtEnum.SUBSTRACT.getName();
                }
                aggPairs.add(new AggPair(child.getNumber(), oper));
            } else {
                collectLeafPairs(dimension, child, childShares, shareMemberMap, childPositive, aggPairs, visited);
            }
        }
    }
}
