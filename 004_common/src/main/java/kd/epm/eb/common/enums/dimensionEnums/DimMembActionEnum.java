/*
 * Maps the actions on a dimension member tree to the button or toolbar keys that trigger them,
 * each with a localized name; getActionEnumByKey turns an incoming key back into its action.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum DimMembActionEnum {

    /**
     * Keys mix the btn_ and baritem prefixes with bare words such as edit, so lookups compare the
     * whole string exactly.
     */
    ADDCHILD(getADDCHILD(), "btn_addmember"),
    ADDBROTHER(getADDBROTHER(), "baritemaddlevel"),
    ADDAGAIN(getADDAGAIN(), "addcontinue"),
    DELETE(getDELETE(), "btn_delmember"),
    CUT(getCUT(), "baritemcut"),
    MOVEUP(getMOVEUP(), "btn_upmove"),
    MOVEDOWN(getMOVEDOWN(), "btn_downmove"),
    EDIT(getEDIT(), "edit"),
    SYSIMP(getSYSIMP(), "btn_sysimport"),
    PASTE(getPASTE(), "baritempaste"),
    ;

    private MultiLangEnumBridge name;
    private String key;

    DimMembActionEnum(MultiLangEnumBridge name, String key) {
        this.name = name;
        this.key = key;
    }

    private static MultiLangEnumBridge getADDCHILD() {
        return new MultiLangEnumBridge("新增下级", "DimMembActionEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getADDBROTHER() {
        return new MultiLangEnumBridge("新增平级", "DimMembActionEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getADDAGAIN() {
        return new MultiLangEnumBridge("连续新增", "DimMembActionEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDELETE() {
        return new MultiLangEnumBridge("删除", "DimMembActionEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCUT() {
        return new MultiLangEnumBridge("剪切", "DimMembActionEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMOVEUP() {
        return new MultiLangEnumBridge("上移", "DimMembActionEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMOVEDOWN() {
        return new MultiLangEnumBridge("下移", "DimMembActionEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEDIT() {
        return new MultiLangEnumBridge("编辑", "DimMembActionEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getSYSIMP() {
        return new MultiLangEnumBridge("系统引入", "DimMembActionEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPASTE() {
        return new MultiLangEnumBridge("粘贴", "DimMembActionEnum_9", "epm-eb-common");
    }

    /**
     * Loads the localized name through the bridge on each call.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getKey() {
        return key;
    }

    /**
     * Unlike the other lookups here, a null key and an unknown key both give null rather than an
     * exception, so callers must check the result. For example, "btn_upmove" gives MOVEUP, while
     * "btn_move" gives null.
     */
    public static DimMembActionEnum getActionEnumByKey(String permKey) {
        if (permKey == null) {
            return null;
        }
        // Starts as null so that a key with no match falls through to the null return.
        DimMembActionEnum actionEnum = null;
        // The loop stops at the first match; every key is distinct, so at most one constant can
        // match.
        for (DimMembActionEnum _actionEnum : DimMembActionEnum.values()) {
            if (_actionEnum.getKey().equals(permKey)) {
                actionEnum = _actionEnum;
                break;
            }
        }
        return actionEnum;
    }
}
