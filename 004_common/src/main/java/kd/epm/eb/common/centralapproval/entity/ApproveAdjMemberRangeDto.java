/*
 * Describes the member range of one dimension in one row of an approval adjustment. The dimension
 * and range are typed by the dimension-type and range-type enums, and the bean also holds a bill
 * type, a reference field, a member level and a list of entity data. Plain getters and setters
 * hold the state; nothing is validated or derived.
 */
package kd.epm.eb.common.centralapproval.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum;

public class ApproveAdjMemberRangeDto implements Serializable {
    private String dimName;
    private String dimNum;
    private ApproveAdjDimTypeEnum dimType;
    private ApproveAdjDimTypeEnum.RangeTypeEnum rangeType;
    /**
     * Defaults to 0 when never set, so row 0 and an unset index cannot be told apart.
     */
    private int rowIndex;
    private List<Map<String, String>> members;
    //审批业务单据类型
    private String billType = "";
    //审批业务单据类型名称
    private String billTypeName = "";

    /**
     * The fields orgReferenceField, dimMemLevel, billType and billTypeName start as empty strings
     * rather than null, so reading them needs no null check unless a setter is given null.
     */
    private String orgReferenceField = "";

    private String dimMemLevel = "";

    /**
     * Starts as an empty list, and getBudgetEntityBaseEntityData hands out this same list, so
     * callers can add entries to it directly. setBudgetEntityBaseEntityData replaces the list, and
     * passing null removes the non-null default.
     */
    private List<Map<String,String>> budgetEntityBaseEntityData = new ArrayList<>(16);

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public List<Map<String, String>> getBudgetEntityBaseEntityData() {
        return budgetEntityBaseEntityData;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillTypeName() {
        return billTypeName;
    }

    public void setBillTypeName(String billTypeName) {
        this.billTypeName = billTypeName;
    }

    public void setBudgetEntityBaseEntityData(List<Map<String, String>> budgetEntityBaseEntityData) {
        this.budgetEntityBaseEntityData = budgetEntityBaseEntityData;
    }

    public String getDimMemLevel() {
        return dimMemLevel;
    }

    public void setDimMemLevel(String dimMemLevel) {
        this.dimMemLevel = dimMemLevel;
    }

    public String getOrgReferenceField() {
        return orgReferenceField;
    }

    public void setOrgReferenceField(String orgReferenceField) {
        this.orgReferenceField = orgReferenceField;
    }

    public ApproveAdjDimTypeEnum getDimType() {
        return dimType;
    }

    public void setDimType(ApproveAdjDimTypeEnum dimType) {
        this.dimType = dimType;
    }

    public ApproveAdjDimTypeEnum.RangeTypeEnum getRangeType() {
        return rangeType;
    }

    public void setRangeType(ApproveAdjDimTypeEnum.RangeTypeEnum rangeType) {
        this.rangeType = rangeType;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public List<Map<String, String>> getMembers() {
        return members;
    }

    public void setMembers(List<Map<String, String>> members) {
        this.members = members;
    }
}
