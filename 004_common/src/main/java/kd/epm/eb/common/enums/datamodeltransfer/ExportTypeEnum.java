/*
 * Pairs the full and partial export choices with a number string and a localized label.
 */
package kd.epm.eb.common.enums.datamodeltransfer;

import kd.bos.dataentity.resource.ResManager;

public enum ExportTypeEnum {

    ALL("exportall", getAllCn()),
    PARTIAL("exportselect", getPartialCn());

    private String number;
    private String cnName;

    /**
     * cnName is loaded by ResManager once, when the enum class initializes, so getCnName returns
     * that stored text and does not load it again.
     */
    ExportTypeEnum(String number, String cnName) {
        this.number = number;
        this.cnName = cnName;
    }

    private static String getAllCn() {
        return ResManager.loadKDString("全量引出", "ExportTypeEnum_0", "epm-eb-common");
    }

    private static String getPartialCn() {
        return ResManager.loadKDString("部分引出", "ExportTypeEnum_1", "epm-eb-common");
    }

    public String getNumber() {
        return number;
    }

    public String getCnName() {
        return cnName;
    }
}
