/*
 * Maps ten organization business change kinds to string codes "1" through "10" and to localized
 * display labels. Each constant is built from a code and a MultiLangEnumBridge made by a private
 * static factory. getValue hands back the code, and getText resolves the label through
 * loadKDString on every call. There is no lookup from code to constant here, so callers compare
 * getValue results themselves.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum OrgBizChangeTypeEnum {

    initNewlyAdded("1", getinitNewlyAdded()),              //系统上线初始化新增
    mergerNewlyAdded("2", getmergerNewlyAdded()),              //并购子公司（非同控）
    sameControlNewlyAdded("3",getsameControlNewlyAdded()) ,          //并购子公司（同控）
    liquidationDisposal("4" ,getliquidationDisposal()),              //处置子公司（非同控）
    liquidationNewlyAdded("5",getliquidationNewlyAdded()),              //清算后重新回购新增
    sameControlDisposal("6", getsameControlDisposal()),               //处置子公司（同控）处置
    disable("7" ,getdisable()),                        //禁用
    newAdd("8" , getnewAdd()),                          //新设子公司
    newSetMergeEnable("9" , getnewSetMergeEnable()),    //新设合并变更启用
    newSetMergeDisable("10",getnewSetMergeDisable())    //新设合并变更禁用
    ;

    /**
     * The code looks numeric but is a String, so incoming codes must be compared with equals, not
     * ==.
     */
    private String value;
    private MultiLangEnumBridge text;

    /**
     * Factories like this run while the enum constants are being constructed. Java allows that
     * because they are static methods that only build new objects. They must not read static
     * fields of this enum, which are not yet set at that point.
     */
    private static MultiLangEnumBridge getnewSetMergeDisable() {
        return new MultiLangEnumBridge("新设合并变更禁用", "OrgBizChangeTypeEnum_15","epm-eb-common");
    }

    private static MultiLangEnumBridge getnewSetMergeEnable() {
        return new MultiLangEnumBridge("新设合并变更启用", "OrgBizChangeTypeEnum_14","epm-eb-common");
    }

    private static MultiLangEnumBridge getnewAdd() {
        return new MultiLangEnumBridge("新设子公司", "OrgBizChangeTypeEnum_13","epm-eb-common");
    }

    private static MultiLangEnumBridge getdisable() {
        return new MultiLangEnumBridge("禁用", "OrgBizChangeTypeEnum_12","epm-eb-common");
    }

    private static MultiLangEnumBridge getsameControlDisposal() {
        return new MultiLangEnumBridge("处置子公司（同控）处置 ", "OrgBizChangeTypeEnum_11","epm-eb-common");
    }

    private static MultiLangEnumBridge getliquidationNewlyAdded() {
        return new MultiLangEnumBridge("清算后重新回购新增", "OrgBizChangeTypeEnum_10","epm-eb-common");
    }

    private static MultiLangEnumBridge getliquidationDisposal() {
        return new MultiLangEnumBridge("处置子公司（非同控）处置", "OrgBizChangeTypeEnum_9","epm-eb-common");
    }

    private static MultiLangEnumBridge getsameControlNewlyAdded() {
        return new MultiLangEnumBridge("并购子公司（同控）新增", "OrgBizChangeTypeEnum_8","epm-eb-common");
    }

    private static MultiLangEnumBridge getmergerNewlyAdded() {
        return new MultiLangEnumBridge("并购子公司（非同控）新增", "OrgBizChangeTypeEnum_7","epm-eb-common");
    }

    private static MultiLangEnumBridge getinitNewlyAdded() {
        return new MultiLangEnumBridge("系统上线初始化新增", "OrgBizChangeTypeEnum_6","epm-eb-common");
    }

    OrgBizChangeTypeEnum(String value, MultiLangEnumBridge text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    /**
     * The label is not stored as a String; each call asks the bridge to load it again.
     */
    public String getText(){
        return text.loadKDString();
    }



}
