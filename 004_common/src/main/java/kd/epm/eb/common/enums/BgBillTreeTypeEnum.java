/*
 * Lists five bill-tree types: bill, application, root, cloud and all. Each pairs a lowercase
 * number string with a multilingual label keyed in the epm-eb-common resource set and resolved
 * when getName is called.
 */
package kd.epm.eb.common.enums;

public enum BgBillTreeTypeEnum {
    BILL(getBILL(), "bill"),APPLICATION(getAPPLICATION(), "application"),ROOT(getROOT(), "root"),
    CLOUD(getCLOUD(), "cloud"),ALL(getALL(), "all");
    ;

    private MultiLangEnumBridge name;
    private String number;

    private BgBillTreeTypeEnum(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }

    private static MultiLangEnumBridge getBILL() {
        return new MultiLangEnumBridge("单据", "BgBillTreeTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAPPLICATION() {
        return new MultiLangEnumBridge("应用", "BgBillTreeTypeEnum_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getROOT() {
        return new MultiLangEnumBridge("根", "BgBillTreeTypeEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCLOUD() {
        return new MultiLangEnumBridge("云",  "BgBillTreeTypeEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getALL() {
        return new MultiLangEnumBridge("全部",  "BgBillTreeTypeEnum_4", "epm-eb-common");
    }

    /**
     * The number is a lowercase code such as "bill", distinct from the constant name BILL, so
     * Enum.valueOf needs the uppercase name instead.
     */
    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }


}
