package kd.epm.eb.olap.impl.ext.expr.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;

/**
 * Base of the formulas that compare a cell with the same cell in another period. The other period
 * of each period is worked out once (see getMetas of the subclasses) and kept in the leads map;
 * calc gives the value of the cell in that period.
 */
public abstract class AbstractLeadExpr implements IAnalyseExpr {

    /**
     * Built by getMetas of the subclass; null until then.
     */
    protected Map<String, Set<String>> metas;

    /**
     * Source period number to the period it is compared with.
     */
    private final Map<String, String> leads = new ConcurrentHashMap<>(16);

    private List<String> params = new ArrayList<>(2);

    private Map<String, IDataRow> dataRowMap;

    private Map<String, String> commMemberMap;

    private IModelCacheHelper modelCacheHelper;

    public Map<String, String> getLeads() {
        return leads;
    }

    @Override
    public Map<String, Set<String>> getMetas() {
        return metas;
    }

    /**
     * Value of the cell in the compared period: the current key with its period replaced by the
     * lead period; null when the period has no lead or the cell no value.
     */
    @Override
    public BigDecimal calc(MembersKey currKey, Map<MembersKey, IKDCell> membersKeys, Map<String, Integer> dimIndexMap) {
        if (currKey == null || membersKeys == null || dimIndexMap == null) {
            return null;
        }
        Integer index = dimIndexMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        Object[] keys = currKey.getKeys();
        if (index == null || keys == null || keys.length <= index + 1 || keys[index + 1] == null) {
            return null;
        }
        String leadNumber = leads.get(keys[index + 1].toString());
        if (leadNumber == null) {
            return null;
        }
        IKDCell cell = membersKeys.get(replacePeriod(currKey, index + 1, leadNumber));
        if (cell == null || cell.getValue() == null) {
            return null;
        }
        return cell.getValue().getDecimal();
    }

    /**
     * The key with its period shifted by the lead; null when the key has no period.
     */
    public MembersKey leadPeriod(MembersKey currKey, PeriodLeadUtils.PeriodLead pCtp, Map<String, Integer> dimIndexMap) {
        Integer index = dimIndexMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        Object[] keys = currKey.getKeys();
        if (index == null || keys == null || keys.length <= index + 1 || keys[index + 1] == null) {
            return null;
        }
        String period = keys[index + 1].toString();
        return replacePeriod(currKey, index + 1, PeriodLeadUtils.get(period, pCtp));
    }

    private static MembersKey replacePeriod(MembersKey currKey, int periodIndex, String period) {
        Object[] keys = currKey.getKeys();
        Object[] clone = new Object[keys.length];
        System.arraycopy(keys, 0, clone, 0, keys.length);
        clone[periodIndex] = period;
        return new MembersKey(clone);
    }

    @Override
    public List<String> getParams() {
        return params;
    }

    @Override
    public void setParams(List<String> params) {
        this.params = params == null ? new ArrayList<>(2) : params;
    }

    @Override
    public Map<String, IDataRow> getDataRowMap() {
        return dataRowMap;
    }

    @Override
    public void setDataRowMap(Map<String, IDataRow> dataRowMap) {
        this.dataRowMap = dataRowMap;
    }

    @Override
    public Map<String, String> getCommMemberMap() {
        return commMemberMap;
    }

    @Override
    public void setCommMemberMap(Map<String, String> commMemberMap) {
        this.commMemberMap = commMemberMap;
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    @Override
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }
}
