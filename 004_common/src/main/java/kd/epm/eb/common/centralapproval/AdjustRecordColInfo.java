/*
 * Records one budget-table column of an adjustment: its key, whether it is a measure column, and
 * its values before, by and after the adjustment as untyped Objects. It also keeps the hash code
 * and numbers of the dimension members matched before start. AppAdjustRecord holds these in its
 * colDataInfos list. The hash code starts at 0 and the member list starts empty, so those getters
 * return non-null values until a setter replaces them.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable like its owner AppAdjustRecord, so the Object values placed in it must also be
 * serializable when the record is serialized.
 */
public class AdjustRecordColInfo implements Serializable{

    private static final long serialVersionUID = -8728744663423656395L;
    
    /**
     * 预算表列标识，度量列为度量guid，非度量列为匹配的绑定属性
     */
    private String key;
    /**
     * 0=度量，1=非度量
     */
    private AppRecordColType type;
    /**
     * 调整前的值，度量列为启动前的预算值，非度量列为启动前维度设置的对应分录上的属性值
     */
    private Object preAdjust;
    /**
     * 调整增量
     */
    private Object adjust;
    /**
     * 调整后的值，度量列为启动前的预算值
     */
    private Object afterAdjust;
    /**
     * 启动前匹配的维度成员的hashCode
     */
    private Integer memberHashCode = 0;
    /**
     * 启动前匹配的维度成员的number组
     */
    private List<String> dimMembers = new ArrayList<>(16);
    
    public AdjustRecordColInfo() {
        super();
    }
    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public AppRecordColType getType() {
        return type;
    }
    public void setType(AppRecordColType type) {
        this.type = type;
    }
    public Object getPreAdjust() {
        return preAdjust;
    }
    public void setPreAdjust(Object preAdjust) {
        this.preAdjust = preAdjust;
    }
    public Object getAfterAdjust() {
        return afterAdjust;
    }
    public void setAfterAdjust(Object afterAdjust) {
        this.afterAdjust = afterAdjust;
    }
    public Integer getMemberHashCode() {
        return memberHashCode;
    }
    public void setMemberHashCode(Integer memberHashCode) {
        this.memberHashCode = memberHashCode;
    }
    public List<String> getDimMembers() {
        return dimMembers;
    }
    public void setDimMembers(List<String> dimMembers) {
        this.dimMembers = dimMembers;
    }
    public Object getAdjust() {
        return adjust;
    }
    public void setAdjust(Object adjust) {
        this.adjust = adjust;
    }
    
}
