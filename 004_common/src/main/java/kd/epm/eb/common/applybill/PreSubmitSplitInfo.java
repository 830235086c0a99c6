/*
 * Carries, for one bill, the organization it is split to before submission, the users under that
 * organization and the handling organization. The class is Serializable and can be built empty or
 * with bill number, split organization and user list.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.List;

public class PreSubmitSplitInfo implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private String billNumber;
    /**
     * 拆分组织
     */
    private Long splitOrgId;
    /**
     * 经办组织id
     */
    private Long orderOrgId;

    public Long getOrderOrgId() {
        return orderOrgId;
    }

    public void setOrderOrgId(Long orderOrgId) {
        this.orderOrgId = orderOrgId;
    }

    /**
     * 拆分组织下的人员
     */
    private List<Long> splitUserIds;
    
    
    public PreSubmitSplitInfo(){
        
    }

    /**
     * Leaves orderOrgId null, so callers set it separately with setOrderOrgId. The user list is
     * stored as given, so later changes to that list show here.
     */
    public PreSubmitSplitInfo(String billNumber , Long splitOrgId , List<Long> splitUserIds){
        this.billNumber = billNumber;
        this.splitOrgId = splitOrgId;
        this.splitUserIds = splitUserIds;
    }
    
    public String getBillNumber() {
        return billNumber;
    }
    
    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }
    
    public Long getSplitOrgId() {
        return splitOrgId;
    }
    
    public void setSplitOrgId(Long splitOrgId) {
        this.splitOrgId = splitOrgId;
    }
    
    public List<Long> getSplitUserIds() {
        return splitUserIds;
    }
    
    public void setSplitUserIds(List<Long> splitUserIds) {
        this.splitUserIds = splitUserIds;
    }
}
