/*
 * Carries one report cell taking part in an offset: member numbers for ten system dimensions and
 * six custom slots, plus its dataset and value. getDimValue maps a system dimension number, or a
 * slot name "dim1".."dim6", to the matching field. getGroupByKey uses it to build a text key from
 * a chosen set of dimensions, so cells that agree on those dimensions share a key.
 */
package kd.epm.eb.business.combinoffset;

import java.math.BigDecimal;
import java.util.Set;
import java.util.TreeSet;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 参与抵销的一条报表数据：各维度成员编码及金额
 */
public class ReportData {

    private String entity;
    private String internalcompany;
    private String account;
    private String period;
    private String currency;
    private String audittrail;
    private String changetype;
    private String metric;
    private String version;
    private String datatype;
    /**
     * The custom slots are looked up by the literal names "dim1".."dim6", not by the numbers of
     * the dimensions they hold.
     */
    private String dim1;
    private String dim2;
    private String dim3;
    private String dim4;
    private String dim5;
    private String dim6;
    private Long datasetID;
    /**
     * May be null; nothing in this class defaults it.
     */
    private BigDecimal value;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getInternalcompany() {
        return internalcompany;
    }

    public void setInternalcompany(String internalcompany) {
        this.internalcompany = internalcompany;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getAudittrail() {
        return audittrail;
    }

    public void setAudittrail(String audittrail) {
        this.audittrail = audittrail;
    }

    public String getChangetype() {
        return changetype;
    }

    public void setChangetype(String changetype) {
        this.changetype = changetype;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getDim1() {
        return dim1;
    }

    public void setDim1(String dim1) {
        this.dim1 = dim1;
    }

    public String getDim2() {
        return dim2;
    }

    public void setDim2(String dim2) {
        this.dim2 = dim2;
    }

    public String getDim3() {
        return dim3;
    }

    public void setDim3(String dim3) {
        this.dim3 = dim3;
    }

    public String getDim4() {
        return dim4;
    }

    public void setDim4(String dim4) {
        this.dim4 = dim4;
    }

    public String getDim5() {
        return dim5;
    }

    public void setDim5(String dim5) {
        this.dim5 = dim5;
    }

    public String getDim6() {
        return dim6;
    }

    public void setDim6(String dim6) {
        this.dim6 = dim6;
    }

    public Long getDatasetID() {
        return datasetID;
    }

    public void setDatasetID(Long datasetID) {
        this.datasetID = datasetID;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    /**
     * 取维度或字段（dim1~dim6）的成员编码
     */
    private String getDimValue(String key) {
        // System dimension numbers are compared first; a key matching none of them falls through
        // to the slot names.
        if (SysDimensionEnum.Entity.getNumber().equals(key)) {
            return entity;
        } else if (SysDimensionEnum.InternalCompany.getNumber().equals(key)) {
            return internalcompany;
        } else if (SysDimensionEnum.Account.getNumber().equals(key)) {
            return account;
        } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(key)) {
            return period;
        } else if (SysDimensionEnum.Currency.getNumber().equals(key)) {
            return currency;
        } else if (SysDimensionEnum.AuditTrail.getNumber().equals(key)) {
            return audittrail;
        } else if (SysDimensionEnum.ChangeType.getNumber().equals(key)) {
            return changetype;
        } else if (SysDimensionEnum.Metric.getNumber().equals(key)) {
            return metric;
        } else if (SysDimensionEnum.Version.getNumber().equals(key)) {
            return version;
        } else if (SysDimensionEnum.DataType.getNumber().equals(key)) {
            return datatype;
        }
        // A null key passes every equals check above and reaches this switch, where switching on
        // null throws NullPointerException; any other unknown key returns null.
        switch (key) {
            case "dim1":
                return dim1;
            case "dim2":
                return dim2;
            case "dim3":
                return dim3;
            case "dim4":
                return dim4;
            case "dim5":
                return dim5;
            case "dim6":
                return dim6;
            default:
                return null;
        }
    }

    /**
     * 按给定维度分组的键：维度按名称排序，拼接各维度的成员编码
     */
    public String getGroupByKey(Set<String> groupByKeys) {
        StringBuilder key = new StringBuilder();
        // A null set gives an empty key, so every cell would fall into the same group.
        if (groupByKeys == null) {
            return key.toString();
        }
        // Sorting makes the key independent of the set's iteration order, so the same dimensions
        // always build the same string.
        for (String dim : new TreeSet<>(groupByKeys)) {
            if (dim == null) {
                continue;
            }
            // Example: keys {"dim2", "dim1"} with dim1 "X" and dim2 unset give
            // "dim1_X!dim2_null!". Unset members and unknown keys both appear as the text null.
            key.append(dim).append('_').append(getDimValue(dim)).append('!');
        }
        return key.toString();
    }

    @Override
    public String toString() {
        // Leaves out datasetID, so two cells differing only in dataset print the same.
        return "ReportData{entity=" + entity + ", internalcompany=" + internalcompany + ", account=" + account
                + ", period=" + period + ", currency=" + currency + ", audittrail=" + audittrail
                + ", changetype=" + changetype + ", metric=" + metric + ", version=" + version
                + ", datatype=" + datatype + ", dim1=" + dim1 + ", dim2=" + dim2 + ", dim3=" + dim3
                + ", dim4=" + dim4 + ", dim5=" + dim5 + ", dim6=" + dim6 + ", value=" + value + "}";
    }
}
