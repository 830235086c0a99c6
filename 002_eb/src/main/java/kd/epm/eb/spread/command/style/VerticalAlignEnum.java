/*
 * Lists the vertical alignments, with indexes from 0 to 4 and localized labels.
 * CellStyleInfo.setVa stores the index, and find maps it back to a constant.
 */
package kd.epm.eb.spread.command.style;

import java.util.Arrays;
import java.util.Optional;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum VerticalAlignEnum {
    TOP(0,getTop()),
    Center(1,getCenter()),
    BOTTOM(2,getBottom()),
    JUSTIFY(3,getJustify()),
    DISTRIBUTED(4,getDistributed());

    private int index;
    private MultiLangEnumBridge name;

    VerticalAlignEnum(int index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Reads the label through the bridge on each call rather than keeping the loaded text.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Falls back to Center for any index that does not match, including the -1 that CellStyleInfo
     * keeps when no vertical alignment was set. For example, find(2) gives BOTTOM and find(-1)
     * gives Center.
     */
    public static VerticalAlignEnum find(int index) {
        Optional<VerticalAlignEnum> optional = Arrays.stream(values()).filter(e -> e.getIndex() == index).findFirst();
        return optional.orElse(Center);
    }


    private static MultiLangEnumBridge getTop() {
        return new MultiLangEnumBridge("垂直居上", "VerticalAlignEnum_0", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getCenter() {
        return new MultiLangEnumBridge("垂直居中", "VerticalAlignEnum_1", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getBottom() {
        return new MultiLangEnumBridge("垂直居下", "VerticalAlignEnum_2", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getJustify() {
        return new MultiLangEnumBridge("自适应", "HorizontalAlignEnum_5", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getDistributed() {
        return new MultiLangEnumBridge("分布", "HorizontalAlignEnum_7", "epm-eb-spread");
    }
}
