/*
 * Serializable description of one grouping dimension in a data-control rule. The overloaded
 * constructors set the first two, three or four fields in declaration order and leave the rest
 * null. The flags are Boolean wrappers, so a caller that tests them as primitives must first
 * handle null.
 */
package kd.epm.eb.common.dao.rulecontrol;

import java.io.Serializable;

/**
 * @apiNote 数据控制规则---分组维度
 */
public class GroupDimensionPojo implements Serializable {
    /**
     *分组维度
     */
    private Long groupDim;
    /**
     * 是否非常规
     */
    private Boolean isOboDim;
    /**
     * 维度索引
     */
    private Long dimIndex;
    /**
     * 是否按维成员范围分组
     */
    private Boolean isMemberRange;

    /**
     * Leaves every field null.
     */
    public GroupDimensionPojo(){}

    public GroupDimensionPojo(Long groupDim, Boolean isOboDim){
        this.groupDim = groupDim;
        this.isOboDim = isOboDim;
    }

    public GroupDimensionPojo(Long groupDim, Boolean isOboDim,Long dimIndex){
        this.groupDim = groupDim;
        this.isOboDim = isOboDim;
        this.dimIndex = dimIndex;
    }

    /**
     * The only constructor that sets isMemberRange; the others leave it null.
     */
    public GroupDimensionPojo(Long groupDim, Boolean isOboDim, Long dimIndex,Boolean isMemberRange){
        this.groupDim = groupDim;
        this.isOboDim = isOboDim;
        this.dimIndex = dimIndex;
        this.isMemberRange = isMemberRange;
    }

    public Long getGroupDim() {
        return groupDim;
    }

    public void setGroupDim(Long groupDim) {
        this.groupDim = groupDim;
    }

    /**
     * Because the getter is named getOboDim, JavaBean tools see a property called oboDim, not
     * isOboDim.
     */
    public Boolean getOboDim() {
        return isOboDim;
    }

    public void setOboDim(Boolean oboDim) {
        isOboDim = oboDim;
    }

    public Long getDimIndex() {
        return dimIndex;
    }

    public void setDimIndex(Long dimIndex) {
        this.dimIndex = dimIndex;
    }

    /**
     * Bean tools see this property as memberRange.
     */
    public Boolean getMemberRange() {
        return isMemberRange;
    }

    public void setMemberRange(Boolean memberRange) {
        isMemberRange = memberRange;
    }
}
