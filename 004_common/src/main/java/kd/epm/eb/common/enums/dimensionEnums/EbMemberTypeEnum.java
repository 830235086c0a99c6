/*
 * Two member kinds, dimension member and property, each with a localized display name and an int
 * index; indexes start at 1 (DIMENSION 1, PROPERTY 2), so each is one more than its ordinal().
 */
package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum EbMemberTypeEnum {

    DIMENSION(getDIMENSION(),1),
    PROPERTY(getPROPERTY(),2);

    private MultiLangEnumBridge name;

    private int index;

    EbMemberTypeEnum(MultiLangEnumBridge name,int index) {
        this.name = name;
        this.index = index;
    }

    private static MultiLangEnumBridge getDIMENSION(){
        return new MultiLangEnumBridge("维成员","EbMemberTypeEnum_0","epm-eb-common");
    }
    private static MultiLangEnumBridge getPROPERTY(){
        return new MultiLangEnumBridge("属性","EbMemberTypeEnum_1","epm-eb-common");
    }

    public String getName() {
        return name.loadKDString();
    }

    public int getIndex() {
        return index;
    }
}
