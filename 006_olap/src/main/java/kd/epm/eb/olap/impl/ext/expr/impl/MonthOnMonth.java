/*
 * Computes a month-on-month growth ratio for one data row. getMetas finds the budget period to
 * compare against and records it as the only BudgetPeriod member the expression needs. calc then
 * divides the change from that period's value by that value. The row's own lead is parsed into
 * pCtp during getMetas and shifts both the comparison period and the cell calc reads as current,
 * so getMetas must run before calc for the shift to apply.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;

public class MonthOnMonth extends AbstractLeadExpr {

    /**
     * Row-level period shift parsed from the data row's lead; null when the row has none, and calc
     * then reads the current key unshifted.
     */
    private PeriodLeadUtils.PeriodLead pCtp = null;

    @Override
    public Map<String, String> getLeads() {
        return super.getLeads();
    }

    @Override
    public Map<String, Set<String>> getMetas() {
        // Built once per instance; the cached map stays empty when there are no params, no
        // matching row or no period number.
        if (metas == null) {
            metas = Maps.newHashMap();
            if (!this.getParams().isEmpty()) {
                // p1: dataRow key
                String dataRowKey = this.getParams().get(0);
                IDataRow dataRow = this.getDataRowMap().get(dataRowKey);
                if (dataRow != null) {
                    String _periodNumber = dataRow.getMetas().get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // The row's own period wins; the common member map is only a fallback.
                    if (_periodNumber == null && this.getCommMemberMap() != null) {
                        _periodNumber = this.getCommMemberMap().get(SysDimensionEnum.BudgetPeriod.getNumber());
                    }
                    final String periodNumber = _periodNumber;
                    if (StringUtils.isNotEmpty(periodNumber)) {
                        // Resolved once per source period and cached in the shared leads map. pCtp
                        // is assigned before the lookup, so a cache hit still sets it on this
                        // instance.
                        if (StringUtils.isNotEmpty(dataRow.getLead())) {
                            this.pCtp = PeriodLeadUtils.parse(dataRow.getLead());
                        }
                        // When the lambda returns null, computeIfAbsent stores nothing, so a later
                        // call for this period runs the lambda again.
                        String leadNumber = this.getLeads().computeIfAbsent(periodNumber, f -> {
                            String _leadNumber = periodNumber;
                            // 优先行重设时间维度
                            if (StringUtils.isNotEmpty(dataRow.getLead())) {
                                if (pCtp != null) {
                                    // The row shift is applied first and the getCTPLead step
                                    // second, so both offsets count from the original period.
                                    _leadNumber = PeriodLeadUtils.get(_leadNumber, pCtp);
                                }
                            }
                            // 前一个月
                            PeriodLeadUtils.PeriodLead ctp = PeriodLeadUtils.getCTPLead();
                            if (ctp != null) {
                                _leadNumber = PeriodLeadUtils.get(_leadNumber, ctp);
                                // 最终要滞后时间校验
                                if (this.getModelCacheHelper().getMember(SysDimensionEnum.BudgetPeriod.getNumber(), _leadNumber) != null) {
                                    return _leadNumber;
                                }
                            }
                            return null;
                        });
                        if (leadNumber != null) {
                            Set<String> members = metas.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), f -> Sets.newHashSet());
                            members.add(leadNumber);
                        }
                    }
                }
            }
        }
        return this.metas;
    }

    @Override
    public BigDecimal calc(final MembersKey currKey, Map<MembersKey, IKDCell> membersKeys, Map<String, Integer> dimIndexMap) {
        if (currKey == null || membersKeys == null || dimIndexMap == null) {
            return null;
        }
        BigDecimal currValue = null;
        IKDCell currCell = null;
        // With a row lead, the current value comes from the shifted key, matching the shift
        // already applied to the comparison period.
        if (this.pCtp != null) {
            currCell = membersKeys.get(this.leadPeriod(currKey, this.pCtp, dimIndexMap));
        } else {
            currCell = membersKeys.get(currKey);
        }
        if (currCell != null && currCell.getValue().getDecimal() != null) {
            currValue = currCell.getValue().getDecimal();
        }
        BigDecimal leadValue = super.calc(currKey, membersKeys, dimIndexMap);
        // Null when either value is missing or the comparison value is zero, since divide would
        // throw on zero; e.g. current 120 and comparison 100 give (120 - 100) / 100 = 0.2 at scale
        // 15, rounded half-up.
        if (currValue != null && leadValue != null && leadValue.compareTo(BigDecimal.ZERO) != 0) {
            return currValue.subtract(leadValue).divide(leadValue, 15, BigDecimal.ROUND_HALF_UP);
        }
        return null;
    }
}
