/*
 * Defines the kinds of organization business change, covering initialization, merger and
 * same-control additions and liquidation and same-control disposals. Each constant has a string
 * code from "1" to "6" and a localized text. The class offers no lookup from a code, so callers
 * read getValue or getText from a constant they already hold.
 */
package kd.epm.eb.common.enums;

public enum OrgBizChangeTypeEnum {
    /**
     * The resource key suffix runs one below the code, e.g. the code "4" (liquidationDisposal)
     * uses OrgBizChangeTypeEnum_3. Keep this pairing when adding a constant.
     */
    initNewlyAdded("1", getinitNewlyAdded()),
    mergerNewlyAdded("2", getmergerNewlyAdded()),
    sameControlNewlyAdded("3", getsameControlNewlyAdded()),
    liquidationDisposal("4", getliquidationDisposal()),
    liquidationNewlyAdded("5", getliquidationNewlyAdded()),
    sameControlDisposal("6", getsameControlDisposal()),
    /**
     * The trailing comma before the semicolon lets a new constant be appended without touching the
     * previous line.
     */
    ;

    private static MultiLangEnumBridge getsameControlDisposal() {
        return new MultiLangEnumBridge("同一控制下处置","OrgBizChangeTypeEnum_5","epm-eb-common");
    }

    private static MultiLangEnumBridge getliquidationNewlyAdded() {
        return new MultiLangEnumBridge("清算后新增","OrgBizChangeTypeEnum_4","epm-eb-common");
    }

    private static MultiLangEnumBridge getliquidationDisposal() {
        return new MultiLangEnumBridge("清算处置","OrgBizChangeTypeEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getsameControlNewlyAdded() {
        return new MultiLangEnumBridge("同一控制下新增","OrgBizChangeTypeEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getmergerNewlyAdded() {
        return new MultiLangEnumBridge("并购新增","OrgBizChangeTypeEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getinitNewlyAdded() {
        return new MultiLangEnumBridge("初始化新增","OrgBizChangeTypeEnum_0","epm-eb-common");
    }

    private String value;
    private MultiLangEnumBridge bridge;

    OrgBizChangeTypeEnum(final String value, final MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }
    public String getValue() {
        return value;
    }

    /**
     * Returns the localized label, not the code, which comes from getValue.
     */
    public String getText() {
        return bridge.loadKDString();
    }
}
