/*
 * Two report kinds, NORMAL with index "1" and CSTE with index "2", each holding a multi-language
 * name bridge exposed only through public final fields, with no lookup method.
 */
package kd.epm.eb.common.ebcommon.common.enums.report;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ReportType {

    NORMAL(getNORMAL(),"1"),
    CSTE(getCSTE(),"2");
    public final MultiLangEnumBridge name;
    public final String index;

    ReportType(MultiLangEnumBridge name, String index){
        this.name = name;
        this.index = index;
    }

    private static MultiLangEnumBridge getNORMAL(){
        return new MultiLangEnumBridge("报表编制", "ReportType_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCSTE(){
        return new MultiLangEnumBridge("合并结果录入", "ReportType_1", "epm-eb-common");
    }
}
