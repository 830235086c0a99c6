/*
 * Lists the warning markers a report cell can show, each with a string index, a display symbol and
 * a localized description. none carries an empty symbol, so choosing it shows no marker. The
 * setters change the shared constants for every caller.
 */
package kd.epm.eb.common.analysereport.constants;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum WarnGraphEnum {

    none("0","",getNoneName()),
    up("1","↑",getUpName()),
    down("2","↓",getDownName()),
    square("3","□",getSquareName()),
    circular("4","○",getCircularName()),
    triangle("5","△",getTriangleName());

    private String index;
    private String content;
    private MultiLangEnumBridge describe;

    WarnGraphEnum(String index, String content, MultiLangEnumBridge describe) {
        this.index = index;
        this.content = content;
        this.describe = describe;
    }

    /**
     * Scans all constants for a matching index and returns its symbol, e.g. "3" gives "□". Unlike
     * VariableTypeEnum's lookup it throws KDBizException instead of returning null when no index
     * matches; a null index throws NullPointerException.
     */
    private String getContentByIndex(String index) {
        for (WarnGraphEnum value : values()) {
            if (index.equals(value.index)) {
                return value.content;
            }
        }
        throw new KDBizException("not fond correct graph by " + index);
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Loads the localized description text on each call.
     */
    public String getDescribe() {
        return describe.loadKDString();
    }

    /**
     * Wraps plain text with empty resource identifiers and stores it on the shared constant.
     */
    public void setDescribe(String describe) {
        this.describe = new MultiLangEnumBridge(describe, "", "");
    }

    private static MultiLangEnumBridge getNoneName(){
        return new MultiLangEnumBridge("不适用","WarnGraphEnum_0", "epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getUpName(){
        return new MultiLangEnumBridge("上箭头","WarnGraphEnum_1", "epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getDownName(){
        return new MultiLangEnumBridge("下箭头","WarnGraphEnum_2", "epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getSquareName(){
        return new MultiLangEnumBridge("正方形","WarnGraphEnum_4", "epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getCircularName(){
        return new MultiLangEnumBridge("圆形","WarnGraphEnum_5", "epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getTriangleName(){
        //三角形
        return new MultiLangEnumBridge("三角形","WarnGraphEnum_6", "epm-eb-formplugin");
    }
}
