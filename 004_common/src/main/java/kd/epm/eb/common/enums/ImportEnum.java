/*
 * Lists four import modes: new, cover, add-and-update and add, keyed by index strings "1" to "4".
 * getEnum resolves an index and rejects unknown ones with a business exception.
 */
package kd.epm.eb.common.enums;

import kd.bos.exception.KDBizException;

import org.jetbrains.annotations.NotNull;

public enum ImportEnum {
    IMPORTTYPE_NEW(new MultiLangEnumBridge("新增", "ImportEnum_0", "epm-eb-common"), "1"),
    IMPORTTYPE_COVER(new MultiLangEnumBridge("覆盖", "ImportEnum_1", "epm-eb-common"), "2"),
    IMPORTTYPE_ADDANDUPADTA(new MultiLangEnumBridge("追加并更新", "ImportEnum_2", "epm-eb-common"), "3"),
    IMPORTTYPE_ADD(new MultiLangEnumBridge("追加", "ImportEnum_3", "epm-eb-common"), "4");

    private MultiLangEnumBridge bridge;
    private String index;

    ImportEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    /**
     * The index must not be null because equals is called on it. Any unmatched value, such as "5",
     * throws a KDBizException naming the index.
     */
    public static ImportEnum getEnum(@NotNull String index) {
        for (ImportEnum typeEnum : ImportEnum.values()) {
            if (index.equals(typeEnum.index)) {
                return typeEnum;
            }
        }
        throw new KDBizException("error ImportEnum index : " + index);
    }
}
