/*
 * Offers two places to add a member relative to a selected one, direct child with code 1 or
 * sibling with code 2, plus a lookup from the int code back to the constant.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum MembAddPositionEnum {
    DirectChild(new MultiLangEnumBridge("直接下级","MembAddPositionEnum_0","epm-eb-common"),1),
    Brother(new MultiLangEnumBridge("平级","MembAddPositionEnum_1","epm-eb-common"),2);
    private MultiLangEnumBridge bridge;
    private int val;
    MembAddPositionEnum(MultiLangEnumBridge bridge, int val) {
        this.bridge = bridge;
        this.val = val;
    }
    public String getName(){
        return bridge.loadKDString();
    }
    public int getVal(){return val;}

    /**
     * Unlike the null-returning lookups elsewhere, any value other than 1 or 2 throws a
     * RuntimeException that includes the value in its message.
     */
    public static MembAddPositionEnum getMembAddPositionEnumByVal(int val){
        for (MembAddPositionEnum p:MembAddPositionEnum.values()) {
            if (p.getVal() == val)
                return p;
        }
        throw new RuntimeException("error MembAddPositionEnum value : "+val);
    }
}
