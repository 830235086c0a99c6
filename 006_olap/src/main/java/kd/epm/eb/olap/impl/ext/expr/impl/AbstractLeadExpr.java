package kd.epm.eb.olap.impl.ext.expr.impl;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;

public abstract class AbstractLeadExpr {
    public Map<String, Set<String>> metas;

    public Map<String, String> getLeads() {
        // GAP: body to write
        return null;
    }

    public Map<String, Set<String>> getMetas() {
        // GAP: body to write
        return null;
    }

    public BigDecimal calc(MembersKey currKey, Map<MembersKey, IKDCell> membersKeys, Map<String, Integer> dimIndexMap) {
        // GAP: body to write
        return null;
    }

    public Object getParams() {
        // GAP: body to write
        return null;
    }

    public Object getDataRowMap() {
        // GAP: body to write
        return null;
    }

    public Object getCommMemberMap() {
        // GAP: body to write
        return null;
    }

    public Object getModelCacheHelper() {
        // GAP: body to write
        return null;
    }

    public Object leadPeriod(MembersKey currKey, PeriodLeadUtils.PeriodLead pCtp, Map dimIndexMap) {
        // GAP: body to write
        return null;
    }
}
