package kd.epm.eb.olap.impl.ext.expr.impl;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * Stands for a formula the analysis parser does not know; it needs no members and gives no value,
 * so callers fall back to the general formula engine.
 */
public class EmptyExpr extends AbstractLeadExpr {

    @Override
    public Map<String, Set<String>> getMetas() {
        return null;
    }

    @Override
    public BigDecimal calc(MembersKey currKey, Map<MembersKey, IKDCell> membersKeys, Map<String, Integer> dimIndexMap) {
        return null;
    }
}
