package kd.epm.eb.business.expr.command.impl;

import java.util.List;
import java.util.Map;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.CommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

public abstract class AbstractParse {

    public void parse() {
        // GAP: body to write
    }

    protected void verify() {
        // GAP: body to write
    }

    public List<CommandInfo> getCommands() {
        // GAP: body to write
        return null;
    }

    public void setModel(IModelCacheHelper modelCacheHelper) {
        // GAP: body to write
    }

    public Object getModel() {
        // GAP: body to write
        return null;
    }

    public List<AggPair> parseExprMembers(Dimension dimension, Member member, List shareMembers, Map shareMemberMap) {
        // GAP: body to write
        return null;
    }

    public String getMeasure() {
        // GAP: body to write
        return null;
    }
}
