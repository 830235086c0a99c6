/*
 * Holds one offset entry: the header's dimension member ids, the debit-credit direction of each
 * account, the rule for closing a debit-credit gap, and the list of details. Callers fill the
 * header and direction map through setters, then add values with addOrUpdateDetail, which merges
 * details with the same key and stores each value negated. handleDiff then balances the amounts by
 * the rule in varhandle, reading directions through getAccountDC; with SPECIFYACCOUNT it adds a
 * detail on the variance account and records that account's direction. printDetails logs the final
 * details.
 */
package kd.epm.eb.business.combinoffset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.AccountMember;
import kd.epm.eb.common.ebcommon.common.enums.AccountDirectionEnum;
import kd.epm.eb.common.enums.OffsetSourceEnum;
import kd.epm.eb.common.enums.VarhandleEnum;

/**
 * 抵销分录：分录头的维度成员及分录明细。
 * <p>
 * Detail amounts are the offset amounts, that is the reported values negated, so that the offset
 * org cancels the internal balances when the consolidation org is aggregated. An entry balances
 * when its debit-account amounts equal its credit-account amounts.
 */
public class OffsetEntry {

    private static final Log log = LogFactory.getLog(OffsetEntry.class);

    private String status;
    private Long modelid;
    private Long busmodelid;
    private Long offsetruleid;
    private String offsetcatalog;
    private Long cslorgid;
    private Long offsetorgid;
    private Long versionid;
    private Long datatypeid;
    private Long periodid;
    private Long changetypeid;
    private Long audittrailid;
    private Long currencyid;
    private Long metricid;
    private Long metricqtyid;
    private Long selfdim1id;
    private Long selfdim2id;
    private Long selfdim3id;
    private Long selfdim4id;
    private Long selfdim5id;
    private Long selfdim6id;

    /**
     * 字段映射：dim1~dim6 <-> 自定义维度编码
     */
    private Map<String, String> fieldMap = new HashMap<>(16);

    /**
     * 科目id -> 借贷方向
     */
    private Map<Long, Integer> accountDCMap = new HashMap<>(16);

    /**
     * A null value makes handleDiff do nothing.
     */
    private VarhandleEnum varhandle;

    /**
     * 差额科目
     */
    private AccountMember varaccount;

    /**
     * Details stay in insertion order; handleDiff adjusts the last debit or credit detail and
     * takes the first detail's orgs for a variance detail.
     */
    private final List<Detail> details = new ArrayList<>(8);

    /**
     * Adds the value to the detail of the same org, internal org, account and side, or creates
     * that detail. Amount and quantity are added separately; a null value leaves its part unchanged.
     */
    public void addOrUpdateDetail(Long myorgid, Long interorgid, Long accountid, Long datasetid,
                                  OffsetSourceEnum source, BigDecimal amount, BigDecimal amountqty) {
        // Linear search over the details for the key org, internal org, account and source; the
        // dataset id is not part of the key.
        Detail detail = null;
        for (Detail d : details) {
            if (Objects.equals(d.myorgid, myorgid) && Objects.equals(d.interorgid, interorgid)
                    && Objects.equals(d.accountid, accountid) && d.source == source) {
                detail = d;
                break;
            }
        }
        if (detail == null) {
            detail = new Detail(myorgid, interorgid, accountid, datasetid, source);
            details.add(detail);
        } else if (detail.datasetid == null) {
            detail.datasetid = datasetid;
        }
        // Each call adds the negated value, so adding 100 and then 50 for one key leaves amount at
        // -150.
        if (amount != null) {
            detail.amount = add(detail.amount, amount.negate());
        }
        if (amountqty != null) {
            detail.amountqty = add(detail.amountqty, amountqty.negate());
        }
    }

    private static BigDecimal add(BigDecimal v1, BigDecimal v2) {
        return v1 == null ? v2 : v1.add(v2);
    }

    /**
     * 借贷方向；未知科目为 0
     */
    public Integer getAccountDC(Long accountid) {
        // A null map and an unknown account both give AccountDirectionEnum.NONE.
        Integer dc = accountDCMap == null ? null : accountDCMap.get(accountid);
        return dc == null ? AccountDirectionEnum.NONE.getIndex() : dc;
    }

    /**
     * 处理借贷差额（金额）：
     * 取大 -- the side with the smaller total is raised to the larger total;
     * 取小 -- the side with the larger total is lowered to the smaller total;
     * 指定差额项 -- the difference is put on the variance account as a new detail.
     */
    public void handleDiff() {
        // With fewer than two details there is nothing to balance; details already present are
        // left unchanged.
        if (details.size() < 2 || varhandle == null) {
            return;
        }
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        Detail lastDebit = null;
        Detail lastCredit = null;
        // Only details with an amount and a debit or credit account count; other details keep
        // their amounts and are not counted on either side.
        for (Detail d : details) {
            if (d.amount == null) {
                continue;
            }
            int dc = getAccountDC(d.accountid);
            if (dc == AccountDirectionEnum.DEBIT.getIndex()) {
                debit = debit.add(d.amount);
                // The last counted detail of each side is the one adjusted later, so the whole
                // correction falls on one detail.
                lastDebit = d;
            } else if (dc == AccountDirectionEnum.CREDIT.getIndex()) {
                credit = credit.add(d.amount);
                lastCredit = d;
            }
        }
        // Example: debit 100 and credit 80 give diff 20; debit 80 and credit 100 give diff -20.
        BigDecimal diff = debit.subtract(credit);
        if (diff.signum() == 0) {
            return;
        }
        // Sides are compared by absolute value, so negated offset amounts are ranked by size;
        // debit -100 against credit -80 counts as debit bigger.
        boolean debitBigger = debit.abs().compareTo(credit.abs()) > 0;
        switch (varhandle) {
            case USEBIG:
                // USEBIG: debit 100, credit 80, diff 20, and the last credit detail gets 20 more,
                // so credit reaches 100; with debit 80 and credit 100 the last debit detail gets
                // 20 more.
                if (debitBigger && lastCredit != null) {
                    lastCredit.amount = lastCredit.amount.add(diff);
                } else if (!debitBigger && lastDebit != null) {
                    lastDebit.amount = lastDebit.amount.subtract(diff);
                }
                break;
            case USESMALL:
                // USESMALL: debit 100, credit 80, and the last debit detail is lowered by 20, so
                // debit falls to 80; with credit bigger the last credit detail is lowered by 20.
                if (debitBigger && lastDebit != null) {
                    lastDebit.amount = lastDebit.amount.subtract(diff);
                } else if (!debitBigger && lastCredit != null) {
                    lastCredit.amount = lastCredit.amount.add(diff);
                }
                break;
            case SPECIFYACCOUNT:
                if (varaccount == null) {
                    break;
                }
                // Records the variance account's direction in this entry's copy of the map, so
                // getAccountDC classifies the new detail in later reads.
                accountDCMap.put(varaccount.getId(), varaccount.getDirection());
                // The variance detail takes the org, internal org and source of the first detail,
                // and the variance account's own dataset.
                Detail first = details.get(0);
                Detail varDetail = new Detail(first.myorgid, first.interorgid, varaccount.getId(),
                        varaccount.getDatasetId(), first.source);
                // A debit variance account closes the gap by the credit surplus, a credit one by
                // the debit surplus.
                varDetail.amount = varaccount.getDirection() == AccountDirectionEnum.DEBIT.getIndex() ? diff.negate() : diff;
                details.add(varDetail);
                break;
            default:
                break;
        }
    }

    /**
     * 明细写入日志
     */
    public void printDetails() {
        for (Detail d : details) {
            log.info("offset-entry-detail: " + d);
        }
    }

    public List<Detail> getDetails() {
        return details;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    public Long getBusmodelid() {
        return busmodelid;
    }

    public void setBusmodelid(Long busmodelid) {
        this.busmodelid = busmodelid;
    }

    public Long getOffsetruleid() {
        return offsetruleid;
    }

    public void setOffsetruleid(Long offsetruleid) {
        this.offsetruleid = offsetruleid;
    }

    public String getOffsetcatalog() {
        return offsetcatalog;
    }

    public void setOffsetcatalog(String offsetcatalog) {
        this.offsetcatalog = offsetcatalog;
    }

    public Long getCslorgid() {
        return cslorgid;
    }

    public void setCslorgid(Long cslorgid) {
        this.cslorgid = cslorgid;
    }

    public Long getOffsetorgid() {
        return offsetorgid;
    }

    public void setOffsetorgid(Long offsetorgid) {
        this.offsetorgid = offsetorgid;
    }

    public Long getVersionid() {
        return versionid;
    }

    public void setVersionid(Long versionid) {
        this.versionid = versionid;
    }

    public Long getDatatypeid() {
        return datatypeid;
    }

    public void setDatatypeid(Long datatypeid) {
        this.datatypeid = datatypeid;
    }

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    public Long getChangetypeid() {
        return changetypeid;
    }

    public void setChangetypeid(Long changetypeid) {
        this.changetypeid = changetypeid;
    }

    public Long getAudittrailid() {
        return audittrailid;
    }

    public void setAudittrailid(Long audittrailid) {
        this.audittrailid = audittrailid;
    }

    public Long getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(Long currencyid) {
        this.currencyid = currencyid;
    }

    public Long getMetricid() {
        return metricid;
    }

    public void setMetricid(Long metricid) {
        this.metricid = metricid;
    }

    public Long getMetricqtyid() {
        return metricqtyid;
    }

    public void setMetricqtyid(Long metricqtyid) {
        this.metricqtyid = metricqtyid;
    }

    public Long getSelfdim1id() {
        return selfdim1id;
    }

    public void setSelfdim1id(Long selfdim1id) {
        this.selfdim1id = selfdim1id;
    }

    public Long getSelfdim2id() {
        return selfdim2id;
    }

    public void setSelfdim2id(Long selfdim2id) {
        this.selfdim2id = selfdim2id;
    }

    public Long getSelfdim3id() {
        return selfdim3id;
    }

    public void setSelfdim3id(Long selfdim3id) {
        this.selfdim3id = selfdim3id;
    }

    public Long getSelfdim4id() {
        return selfdim4id;
    }

    public void setSelfdim4id(Long selfdim4id) {
        this.selfdim4id = selfdim4id;
    }

    public Long getSelfdim5id() {
        return selfdim5id;
    }

    public void setSelfdim5id(Long selfdim5id) {
        this.selfdim5id = selfdim5id;
    }

    public Long getSelfdim6id() {
        return selfdim6id;
    }

    public void setSelfdim6id(Long selfdim6id) {
        this.selfdim6id = selfdim6id;
    }

    /**
     * 自定义维度 dim1~dim6 的成员id
     */
    public Long getSelfdimid(int index) {
        // Index 1 to 6 maps to dim1 to dim6; any other index returns null.
        switch (index) {
            case 1:
                return selfdim1id;
            case 2:
                return selfdim2id;
            case 3:
                return selfdim3id;
            case 4:
                return selfdim4id;
            case 5:
                return selfdim5id;
            case 6:
                return selfdim6id;
            default:
                return null;
        }
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, String> fieldMap) {
        this.fieldMap = fieldMap;
    }

    /**
     * The map is copied, so the variance account added by handleDiff stays in this entry.
     */
    public void setAccountDCMap(Map<Long, Integer> accountDCMap) {
        this.accountDCMap = accountDCMap == null ? new HashMap<>(16) : new HashMap<>(accountDCMap);
    }

    public VarhandleEnum getVarhandle() {
        return varhandle;
    }

    public void setVarhandle(VarhandleEnum varhandle) {
        this.varhandle = varhandle;
    }

    public AccountMember getVaraccount() {
        return varaccount;
    }

    public void setVaraccount(AccountMember varaccount) {
        this.varaccount = varaccount;
    }

    /**
     * 分录明细：本方组织、往来组织、科目及金额、数量
     */
    public static class Detail {

        private final Long myorgid;
        private final Long interorgid;
        private final Long accountid;
        private Long datasetid;
        private final OffsetSourceEnum source;
        /**
         * Null until a value is added; handleDiff skips details whose amount is still null.
         */
        private BigDecimal amount;
        private BigDecimal amountqty;

        public Detail(Long myorgid, Long interorgid, Long accountid, Long datasetid, OffsetSourceEnum source) {
            this.myorgid = myorgid;
            this.interorgid = interorgid;
            this.accountid = accountid;
            this.datasetid = datasetid;
            this.source = source;
        }

        public Long getMyorgid() {
            return myorgid;
        }

        public Long getInterorgid() {
            return interorgid;
        }

        public Long getAccountid() {
            return accountid;
        }

        public Long getDatasetid() {
            return datasetid;
        }

        public OffsetSourceEnum getSource() {
            return source;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public BigDecimal getAmountqty() {
            return amountqty;
        }

        @Override
        public String toString() {
            // Used by printDetails, so each log line shows every field of one detail.
            return "Detail{myorgid=" + myorgid + ", interorgid=" + interorgid + ", accountid=" + accountid
                    + ", datasetid=" + datasetid + ", source=" + source + ", amount=" + amount
                    + ", amountqty=" + amountqty + "}";
        }
    }
}
