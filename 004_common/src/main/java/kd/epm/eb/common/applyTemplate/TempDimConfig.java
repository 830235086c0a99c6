/*
 * Holds one dimension slot of an apply template layout as a serializable bean. Every field is a
 * String except the var flag, and the accessors store and return values unchanged, with no checks.
 */
package kd.epm.eb.common.applyTemplate;

import java.io.Serializable;

/**
 * One dimension slot of an apply template layout (saved as JSON in cachedata_tag): the field key and
 * panel it sits in, the dimension, the chosen member and whether that member is a variable.
 */
public class TempDimConfig implements Serializable {

    /**
     * Fixed at 1 so the serialized form keeps the same stream version and is not given one
     * computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 界面字段标识，如 hid1
     */
    private String key;
    /**
     * 所在面板，见 {@link TempDimConfigType}
     */
    private String panel;
    /**
     * 维度名称
     */
    private String flag;
    /**
     * 维度成员模型标识
     */
    private String sign;
    /**
     * Dimension and member ids are Strings here, not Longs, so callers compare or parse them as
     * text. Each is null until set.
     */
    private String dimensionId;
    private String dimensionNumber;
    /**
     * The member id and number stay null until a member is set for the slot. When var is true they
     * name a variable rather than a fixed member.
     */
    private String memberId;
    private String memberNumber;
    /**
     * 成员名称
     */
    private String name;
    /**
     * 成员是否为变量
     */
    private boolean var = false;

    /**
     * Returns the field key as stored. Nothing checks that keys are unique within a layout.
     */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPanel() {
        return panel;
    }

    public void setPanel(String panel) {
        this.panel = panel;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(String dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVar() {
        return var;
    }

    public void setVar(boolean var) {
        this.var = var;
    }
}
