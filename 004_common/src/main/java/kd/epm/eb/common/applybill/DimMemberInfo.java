/*
 * Immutable pair of a dimension member's leaf flag and long number, set once in the constructor.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

/**
 * 维度成员信息
 */
public class DimMemberInfo implements Serializable {
    /**
     * 是否末级
     */
    private boolean isLeaf;

    /**
     * 长编码
     */
    private String longNumber;

    /**
     * There are no setters, so changing either value needs a new instance.
     */
    public DimMemberInfo(boolean isLeaf, String longNumber) {
        this.isLeaf = isLeaf;
        this.longNumber = longNumber;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public String getLongNumber() {
        return longNumber;
    }
}
