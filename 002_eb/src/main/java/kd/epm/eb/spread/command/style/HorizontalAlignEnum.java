/*
 * Lists the horizontal alignments, each with an integer index from -1 to 6 and a localized label.
 * CellStyleInfo.setHa stores the index, and find maps a stored index back to its constant.
 */
package kd.epm.eb.spread.command.style;

import java.util.Arrays;
import java.util.Optional;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum HorizontalAlignEnum {
    GENERAL(-1,getGeneral()),
    LEFT(0,getLeaf()),
    Center(1,getCenter()),
    RIGHT(2,getRight()),
    FILL(3,getFill()),
    JUSTIFY(4,getJustify()),
    CENTER_SELECTION(5,getCenterSelection()),
    DISTRIBUTED(6,getDistributed());


    private int index;
    private MultiLangEnumBridge name;

    HorizontalAlignEnum(int index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    /**
     * Scans values() for the first matching index. An unknown index falls back to LEFT, not
     * GENERAL: find(9) gives LEFT, while find(-1) gives GENERAL.
     */
    public static HorizontalAlignEnum find(int index) {
        Optional<HorizontalAlignEnum> optional = Arrays.stream(values()).filter(e -> e.getIndex() == index).findFirst();
        return optional.orElse(LEFT);
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The label factories are static methods so that the constant constructors can call them while
     * the enum is still being initialized. Each call builds a new bridge for its constant.
     */
    private static MultiLangEnumBridge getGeneral() {
        return new MultiLangEnumBridge("正常", "HorizontalAlignEnum_3", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getLeaf() {
        return new MultiLangEnumBridge("水平居左", "HorizontalAlignEnum_0", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getCenter() {
        return new MultiLangEnumBridge("垂直居中", "HorizontalAlignEnum_1", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getRight() {
        return new MultiLangEnumBridge("水平居右", "HorizontalAlignEnum_2", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getFill() {
        return new MultiLangEnumBridge("充满", "HorizontalAlignEnum_4", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getJustify() {
        return new MultiLangEnumBridge("自适应", "HorizontalAlignEnum_5", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getCenterSelection() {
        return new MultiLangEnumBridge("居中选择", "HorizontalAlignEnum_6", "epm-eb-spread");
    }

    private static MultiLangEnumBridge getDistributed() {
        return new MultiLangEnumBridge("分布", "HorizontalAlignEnum_7", "epm-eb-spread");
    }
}
