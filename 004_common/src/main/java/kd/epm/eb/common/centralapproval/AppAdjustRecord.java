/*
 * Holds one adjustment record made when the approved amounts of a rejected bill are brought in. It
 * keeps the approval bill, model and template, and the adjusting organization's member codes. It
 * also keeps the plan and scheme in force, the adjustment type and a list of per-column
 * AdjustRecordColInfo entries. Approver, organization, approval time and rejected bill number
 * complete it. Template, approver and org start at 0L and the collections start empty, while text
 * fields and approveTime start null.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 记录引入驳回单审定数时的调整记录
 *
 */
public class AppAdjustRecord implements Serializable{

    private static final long serialVersionUID = -1165184791266090693L;
    /**
     * Approval bill identifier, set by both constructors.
     */
    private String approveBill;
    /**
     * 模型
     */
    private Long model = 0L;
    
    /**
     * 预算表
     */
    private Long template = 0L;
    
    /**
     * 调整组织维度成员编码
     */
    private List<String> dimMembers = new ArrayList<>(16);
    
    /**
     * 用于动态引入时，暂存维度成员
     */
    private Map<String,Long> dimMemberMap = new HashMap<>(16);
    
    /**
     * 当前审批记录的对应分类制定方案
     */
    private String curPlans;
    
    /**
     * 当前审批关联的下发方案
     */
    private String curCentralScheme;
    
    /**
     * Free-text type tag, set only through the longer constructor or setAdjustType.
     */
    private String adjustType;  //调整类型（系统调整 动态   总对总）
    
    /**
     * Per-column before, delta and after values; the getter returns this same list, so entries
     * added through it land in this record.
     */
    private List<AdjustRecordColInfo> colDataInfos = new ArrayList<>(16);

    /**
     * Defaults to 0L rather than null, as do template and org.
     */
    private Long approver = 0L;

    private Long org = 0L;

    /**
     * Stays null until setApproveTime is called, because neither constructor sets it.
     */
    private Date approveTime = null;

    /**
     * 驳回的调整单号
     */
    private String rejectBillNo;

    /**
     * Short form: leaves curPlans, curCentralScheme, adjustType and rejectBillNo null; a null
     * model argument replaces the 0L default.
     */
    public AppAdjustRecord(String approveBill, Long model) {
        super();
        this.approveBill = approveBill;
        this.model = model;
    }
    
    /**
     * Full form for when the plan, scheme, adjustment type and rejected bill number are known;
     * template, approver, org and approveTime still come from setters.
     */
    public AppAdjustRecord(String approveBill, Long model,String curPlans, String curCentralScheme, String adjustType,String rejectBillNo) {
        super();
        this.approveBill = approveBill;
        this.model = model;
        this.curPlans = curPlans;
        this.curCentralScheme = curCentralScheme;
        this.adjustType = adjustType;
        this.rejectBillNo=rejectBillNo;
    }

    public String getApproveBill() {
        return approveBill;
    }

    public void setApproveBill(String approveBill) {
        this.approveBill = approveBill;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getTemplate() {
        return template;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    public List<String> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(List<String> dimMembers) {
        this.dimMembers = dimMembers;
    }

    public List<AdjustRecordColInfo> getColDataInfos() {
        return colDataInfos;
    }

    public void setColDataInfos(List<AdjustRecordColInfo> colDataInfos) {
        this.colDataInfos = colDataInfos;
    }

    public Long getApprover() {
        return approver;
    }

    public void setApprover(Long approver) {
        this.approver = approver;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Date getApproveTime() {
        return approveTime;
    }

    public void setApproveTime(Date approveTime) {
        this.approveTime = approveTime;
    }

    public String getCurPlans() {
        return curPlans;
    }

    public void setCurPlans(String curPlans) {
        this.curPlans = curPlans;
    }

    public String getCurCentralScheme() {
        return curCentralScheme;
    }

    public void setCurCentralScheme(String curCentralScheme) {
        this.curCentralScheme = curCentralScheme;
    }

    public String getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(String adjustType) {
        this.adjustType = adjustType;
    }

    public Map<String, Long> getDimMemberMap() {
        return dimMemberMap;
    }

    public void setDimMemberMap(Map<String, Long> dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }

	public String getRejectBillNo() {
		return rejectBillNo;
	}

	public void setRejectBillNo(String rejectBillNo) {
		this.rejectBillNo = rejectBillNo;
	}
    
}
