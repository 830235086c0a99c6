/*
 * Lists basic member data permissions as allow/deny pairs: each allowing constant has a positive
 * permNum, its denying twin has the negated number, and both share one UI box key. Display text
 * comes from a MultiLangEnumBridge that getPermName resolves.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 成员数据权限，基础权限枚举。
 */
public enum DataPermTypeEnum {

    /**
     * For example EDIT is 3 and NOEDIT is -3, both on dimedit_box, so negating a constant's
     * permNum gives its twin's, and Math.abs gives the same value for both.
     */
    NEW( 1, getNEW(), "dimadd_box")
    ,NoNEW(-1,getNoNEW(),"dimadd_box")
    ,EDIT(3, getEDIT(), "dimedit_box")
    ,NOEDIT(-3,getNOEDIT(),"dimedit_box")
    ,DELETE (5, getDELETE(), "dimdel_box")
    ,NODELETE(-5,getNODELETE(),"dimdel_box")
    ,MANAGER(7, getMANAGER(), "manager_box")
    ,NOMANAGER(-7,getNOMANAGER(),"manager_box")
    ,WRITE(13, getWRITE(), "membwrite_box")
    ,NOWRITE(-13,getNOWRITE(),"membwrite_box")

    ,READ (11, getREAD(), "membread_box")
    ,NOREAD(-11,getNOREAD(),"membread_box")

    ,VIEW(17, getVIEW(), "dataread_box")
    ,NOVIEW (-17, getNOVIEW(), "dataread_box")

    ;

    /**
     * Public and final, so it can be read directly as well as through getPermNum; the seven
     * positive values 1, 3, 5, 7, 11, 13 and 17 are all distinct.
     */
    public final int permNum;

    /**
     * The raw bridge, which getPermName resolves to text on each call.
     */
    public final MultiLangEnumBridge permName;

    /**
     * Each box key is shared by exactly two constants, one allowing and one denying.
     */
    public final String permBoxKye;

    private static MultiLangEnumBridge getNOVIEW() {
        return new MultiLangEnumBridge("不可查看","DataPermTypeEnum_13","epm-eb-common");
    }

    private static MultiLangEnumBridge getVIEW() {
        return new MultiLangEnumBridge("可查看","DataPermTypeEnum_12","epm-eb-common");
    }

    private static MultiLangEnumBridge getNOREAD() {
        return new MultiLangEnumBridge("不可读取","DataPermTypeEnum_11","epm-eb-common");
    }

    private static MultiLangEnumBridge getREAD() {
        return new MultiLangEnumBridge("读取","DataPermTypeEnum_10","epm-eb-common");
    }

    private static MultiLangEnumBridge getNOWRITE() {
        return new MultiLangEnumBridge("不可写入","DataPermTypeEnum_9","epm-eb-common");
    }

    private static MultiLangEnumBridge getWRITE() {
        return new MultiLangEnumBridge("写入","DataPermTypeEnum_8","epm-eb-common");
    }

    private static MultiLangEnumBridge getNOMANAGER() {
        return new MultiLangEnumBridge("不可管理","DataPermTypeEnum_7","epm-eb-common");
    }

    private static MultiLangEnumBridge getMANAGER() {
        return new MultiLangEnumBridge("管理","DataPermTypeEnum_6","epm-eb-common");
    }

    private static MultiLangEnumBridge getNODELETE() {
        return new MultiLangEnumBridge("不可删除","DataPermTypeEnum_5","epm-eb-common");
    }

    private static MultiLangEnumBridge getDELETE() {
        return new MultiLangEnumBridge("删除","DataPermTypeEnum_4","epm-eb-common");
    }

    private static MultiLangEnumBridge getNOEDIT() {
        return new MultiLangEnumBridge("不可修改","DataPermTypeEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getEDIT() {
        return new MultiLangEnumBridge("修改","DataPermTypeEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getNoNEW() {
        return new MultiLangEnumBridge("不可新增","DataPermTypeEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getNEW() {
        return new MultiLangEnumBridge("新增","DataPermTypeEnum_0","epm-eb-common");
    }

    public int getPermNum() {
        return permNum;
    }

    public String getPermName() {
        return permName.loadKDString();
    }

    public String getPermBoxKye() {
        return permBoxKye;
    }

    /**
     * Stores the permBoxKey parameter in the field spelled permBoxKye.
     */
    DataPermTypeEnum(int permNum, MultiLangEnumBridge permName, String permBoxKey) {
        this.permName = permName;
        this.permNum = permNum;
        this.permBoxKye = permBoxKey;
    }
}
