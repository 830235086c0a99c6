/*
 * Groups button and toolbar item keys under three function permissions, new, delete and edit, each
 * with a localized name. getMemberPermEnum maps a control key back to the permission whose list
 * contains it.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import java.util.Arrays;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum MemberFunctionPermEnum {
    // 功能权限点
    NEW("NEW",getNEW(), Arrays.asList("btn_addmember","baritemaddsub")),
    DELETE("DELETE",getDELETE(),Arrays.asList("btn_delmember","baritemdel")),
    EDIT("EDIT",getEDIT(),Arrays.asList("btn_upmove","btn_downmove","btn_cut","btn_paste",
    "baritemcut","baritempaste","baritemup","baritemdowm"));

    private String functionKey;

    private MultiLangEnumBridge functionName;

    private List<String> functionList;


    MemberFunctionPermEnum(String functionKey, MultiLangEnumBridge functionName, List<String> functionList) {
        this.functionKey = functionKey;
        this.functionName = functionName;
        this.functionList = functionList;
    }

    /**
     * Checks each constant's list in declaration order. "btn_cut" returns EDIT, while a key in no
     * list, such as "btn_more", returns null, so callers must handle null.
     */
    public static MemberFunctionPermEnum getMemberPermEnum(String key) {
        for (MemberFunctionPermEnum value : values()) {
            if (value.functionList.contains(key)) {
                return value;
            }
        }
        return null;
    }

    public String getFunctionKey() {
        return functionKey;
    }

    public String getFunctionName() {
        return functionName.loadKDString();
    }

    private static MultiLangEnumBridge getNEW(){
        return new MultiLangEnumBridge("新增","DataPermTypeEnum_0","epm-eb-common");
    }
    private static MultiLangEnumBridge getDELETE(){
        return new MultiLangEnumBridge("删除","DataPermTypeEnum_4","epm-eb-common");
    }
    private static MultiLangEnumBridge getEDIT(){
        return new MultiLangEnumBridge("修改","DataPermTypeEnum_2","epm-eb-common");
    }
}
