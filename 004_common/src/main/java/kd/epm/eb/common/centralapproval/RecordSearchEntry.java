/*
 * Collects the criteria of one bill record search: bill number, model, two kinds of bill type,
 * template, entity, data set, report scheme, year, version and data type ids, and a map of
 * dimension members already chosen for reuse. It is a plain mutable bean with no logic.
 */
package kd.epm.eb.common.centralapproval;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;

/**
 * Unset values differ by field: model, template, entity and dataSetId default to 0L, the two type
 * fields to null, and reportSchemeId, yearId, versionId and dataTypeId to null, so a check for
 * "not chosen" must match each field.
 */
public class RecordSearchEntry {
    /**
     * 申请单编号
     */
    private String billNo;
    /**
     * 申请单模型
     */
    private Long model = 0L;
    /**
     * 申请单类型
     */
    private AdjustShowTypeEnum type = null;
    /**
     * 申请模板
     */
    private Long template = 0L;

    /**
     * 申请实体
     */
    private Long entity = 0L;

    /**
     * 数据集
     */
    private Long dataSetId = 0L;


    /**
     * 已经选择维度沿用的成员
     */
    private Map<String, String> rowDimMembers = new HashMap<String, String>(16);

    /**
     * 申请单类型
     */
    private ApplyBillType applyBillType = null;

    /**
     * 报表方案
     */
    private Long reportSchemeId;


    /**
     * 年
     */
    private Long yearId;

    /**
     * 版本
     */
    private Long versionId;

    /**
     * 业务数据
     */
    private Long dataTypeId;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    /**
     * type and applyBillType are separate fields of different enum types; setting one does not set
     * the other.
     */
    public AdjustShowTypeEnum getType() {
        return type;
    }

    public void setType(AdjustShowTypeEnum type) {
        this.type = type;
    }

    public Long getTemplate() {
        return template;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    public Long getEntity() {
        return entity;
    }

    public void setEntity(Long entity) {
        this.entity = entity;
    }


    /**
     * Returns the live map of string keys and values; edits to it change this entry, and
     * setRowDimMembers swaps in the given reference without copying.
     */
    public Map<String, String> getRowDimMembers() {
        return rowDimMembers;
    }

    public void setRowDimMembers(Map<String, String> rowDimMembers) {
        this.rowDimMembers = rowDimMembers;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public ApplyBillType getApplyBillType() {
        return applyBillType;
    }

    public void setApplyBillType(ApplyBillType applyBillType) {
        this.applyBillType = applyBillType;
    }

    /**
     * Has no default, so it is null until set.
     */
    public Long getReportSchemeId() {
        return reportSchemeId;
    }

    public void setReportSchemeId(Long reportSchemeId) {
        this.reportSchemeId = reportSchemeId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }
}
