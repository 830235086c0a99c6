/*
 * Holds one link between a dimension member and a custom property value: the link record id, the
 * property value id and the member id. All three are nullable Long values with no checks on them.
 */
package kd.epm.eb.common.entity.property;

/**
 * 成员和属性值关联关系
 */
public class CustomPropRelation {

    /**
     * 关联记录id
     */
    private Long id;

    /**
     * 属性值ID
     */
    private Long propValueId;

    /**
     * 成员id
     */
    private Long memberId;

    public CustomPropRelation() {
    }

    /**
     * Stores the arguments exactly as given; null is accepted for any of them.
     */
    public CustomPropRelation(Long id, Long propValueId, Long memberId) {
        this.id = id;
        this.propValueId = propValueId;
        this.memberId = memberId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPropValueId() {
        return propValueId;
    }

    public void setPropValueId(Long propValueId) {
        this.propValueId = propValueId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }
}
