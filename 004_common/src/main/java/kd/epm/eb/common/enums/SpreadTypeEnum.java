/*
 * Distinguishes a spreadsheet as a template or a report, each with a localizable name resolved on
 * read and a string index of "1" or "2".
 */
package kd.epm.eb.common.enums;

public enum SpreadTypeEnum {

    SPREADTYPE_VIEW(new MultiLangEnumBridge("模板","SpreadTypeEnum_0", "epm-eb-common"),"1"),
    SPREADTYPE_REPORT(new MultiLangEnumBridge("报表","SpreadTypeEnum_1", "epm-eb-common"),"2");

    private MultiLangEnumBridge name;
    private String index;

    SpreadTypeEnum(MultiLangEnumBridge name, String index){
        this.name = name;
        this.index = index;
    }

    public String getName(){
        return name.loadKDString();
    }

    public String getIndex() {
        return index;
    }


}
