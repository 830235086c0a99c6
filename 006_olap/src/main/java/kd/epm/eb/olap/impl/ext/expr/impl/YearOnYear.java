/*
 * Computes a year-on-year growth ratio for one data row: getMetas finds the same period one year
 * earlier and records it as the only BudgetPeriod member needed, and calc returns (current -
 * comparison) / comparison. The size of the one-year step depends on the period type parsed from
 * the number after any row-level lead in pCtp has been applied. calc reuses pCtp to shift the
 * current cell, so it relies on getMetas having run first. A comparison period that does not exist
 * in the model yields no member and a null result.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.ebcommon.common.util.PeriodUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;

public class YearOnYear extends AbstractLeadExpr {

    /**
     * Parsed from the data row's lead in getMetas; null when the row has no lead, and calc then
     * reads the current key as given.
     */
    private PeriodLeadUtils.PeriodLead pCtp = null;

    @Override
    public Map<String, String> getLeads() {
        return super.getLeads();
    }

    @Override
    public Map<String, Set<String>> getMetas() {
        // Computed once per instance; an empty map is cached when params, row or period number are
        // missing.
        if (metas == null) {
            metas = Maps.newHashMap();
            if (!this.getParams().isEmpty()) {
                // p1: dataRow key
                String dataRowKey = this.getParams().get(0);
                IDataRow dataRow = this.getDataRowMap().get(dataRowKey);
                if (dataRow != null) {
                    String _periodNumber = dataRow.getMetas().get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // The row's own period takes precedence over the common member map, which is
                    // consulted only when the row has no period.
                    if (_periodNumber == null && this.getCommMemberMap() != null) {
                        _periodNumber = this.getCommMemberMap().get(SysDimensionEnum.BudgetPeriod.getNumber());
                    }
                    final String periodNumber = _periodNumber;
                    if (StringUtils.isNotEmpty(periodNumber)) {
                        // 优先行重写会计期间
                        if (StringUtils.isNotEmpty(dataRow.getLead())) {
                            this.pCtp = PeriodLeadUtils.parse(dataRow.getLead());
                        }
                        // A null from the lambda leaves no mapping in the leads map, so an
                        // unresolved period is tried again on the next call.
                        String leadNumber = this.getLeads().computeIfAbsent(periodNumber, f -> {
                            String _leadNumber = periodNumber;
                            // 行重写时间维度处理
                            if (StringUtils.isNotEmpty(dataRow.getLead())) {
                                if (pCtp != null) {
                                    // This shift comes before the one-year step, so both offsets
                                    // count from the row's original period.
                                    _leadNumber = PeriodLeadUtils.get(_leadNumber, pCtp);
                                }
                            }
                            // 上年同期
                            PeriodLeadUtils.PeriodLead ctp = PeriodLeadUtils.getCTPLead();
                            // The type is parsed from the already shifted number, so the one-year
                            // step follows the row's lead; a number that BgPeriodHelper cannot
                            // parse leaves type null and keeps the default lead.
                            BgPeriodHelper.PeriodType type = BgPeriodHelper.parse(_leadNumber);
                            if (type != null) {
                                // The lead is set to the number of periods in one year for that
                                // type, e.g. type 4 steps back 12 and type 8 steps back 365 or
                                // 366. For type 8 (the period a day of the year, as
                                // PeriodLeadUtils counts it) the leap check uses the year whose
                                // February the step crosses: the year before for a day before
                                // 29 February (day 60), else the period's own year. Other types
                                // keep the default lead from getCTPLead.
                                switch (type.getType()) {
                                    case 2:
                                        ctp.setLead(-2);
                                        break;
                                    case 3:
                                        ctp.setLead(-4);
                                        break;
                                    case 4:
                                        ctp.setLead(-12);
                                        break;
                                    case 8:
                                        if (PeriodUtils.isLeapYear(type.getPeriod() < 60 ? type.getYear() - 1 : type.getYear())) {
                                            ctp.setLead(-366);
                                        } else {
                                            ctp.setLead(-365);
                                        }
                                        break;
                                }
                            }
                            // Applies the one-year step, either the type-specific lead set above
                            // or the one getCTPLead returned.
                            _leadNumber = PeriodLeadUtils.get(_leadNumber, ctp);
                            // 最终要判断该时间维度数据是否存在，滞后时间是否存在的校验
                            if (getModelCacheHelper().getMember(SysDimensionEnum.BudgetPeriod.getNumber(), _leadNumber) != null) {
                                return _leadNumber;
                            }
                            return null;
                        });
                        if (leadNumber != null) {
                            // Holds at most one member, the resolved comparison period.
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
    public BigDecimal calc(final MembersKey currKey, final Map<MembersKey, IKDCell> membersKeys, final Map<String, Integer> dimIndexMap) {
        // Any missing argument gives null, the same as a missing value.
        if (currKey == null || membersKeys == null || dimIndexMap == null) {
            return null;
        }
        BigDecimal currValue = null;
        IKDCell currCell = null;
        // Shifting the current key by the row lead keeps it aligned with the period getMetas
        // shifted before stepping back a year.
        if (this.pCtp != null) {
            currCell = membersKeys.get(this.leadPeriod(currKey, this.pCtp, dimIndexMap));
        } else {
            currCell = membersKeys.get(currKey);
        }
        if (currCell != null && currCell.getValue().getDecimal() != null) {
            currValue = currCell.getValue().getDecimal();
        }
        // Comparison value as computed by the base class for the same key.
        BigDecimal leadValue = super.calc(currKey, membersKeys, dimIndexMap);
        // Zero or missing comparison values give null instead of an ArithmeticException; e.g.
        // current 90 and comparison 120 give (90 - 120) / 120 = -0.25 at scale 15, rounded
        // half-up.
        if (currValue != null && leadValue != null && leadValue.compareTo(BigDecimal.ZERO) != 0) {
            return currValue.subtract(leadValue).divide(leadValue, 15, BigDecimal.ROUND_HALF_UP);
        }
        return null;
    }

}
