/*
 * Four share-ratio kinds with indexes "1" to "4" and multi-language names. Each name bridge is
 * created once by a private factory method when the enum initialises. getName loads the text from
 * that bridge on every call.
 */
package kd.epm.eb.common.ebcommon.common.enums.invest;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

@Deprecated
public enum SharescaleTypeEnum {
    direct(getdirect(),"1"),
    LBLcombine(getLBLcombine(),"2"),
    LBLcombinemulti(getLBLcombinemulti(),"3"),
    Crosslayercombine(getCrosslayercombine(),"4");

    /**
     * Holds the bridge rather than text, so callers that read this public field directly must load
     * the string themselves.
     */
    public final MultiLangEnumBridge name;
    public final String index;

    SharescaleTypeEnum(MultiLangEnumBridge name, String index){
        this.name = name;
        this.index = index;
    }

    public String getName(){
        return name.loadKDString();
    }

    public String getIndex(){
        return index;
    }

    private static MultiLangEnumBridge getdirect(){
        return new MultiLangEnumBridge("直接持股比例", "SharescaleTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getLBLcombine(){
        return new MultiLangEnumBridge("逐层合并计算的间接持股比例", "SharescaleTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getLBLcombinemulti(){
        return new MultiLangEnumBridge("逐层合并计算的乘法等效持股比例", "SharescaleTypeEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCrosslayercombine(){
        return new MultiLangEnumBridge("跨层合并冲销的少数股东持股比例", "SharescaleTypeEnum_3", "epm-eb-common");
    }
}
