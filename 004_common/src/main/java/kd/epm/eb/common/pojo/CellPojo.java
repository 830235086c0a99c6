/*
 * Describes one cell of multidimensional data: a map from dimension number to member number, and
 * the cell value as text. Both fields start null until set.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.Map;

/**
 * 一个多维数据单元格：各维度成员与数值文本。
 */
public class CellPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 维度编码 -> 成员编码
     */
    private Map<String, String> dimensionAndMemberStringMap;
    /**
     * 数值
     */
    private String valueString;

    public Map<String, String> getDimensionAndMemberStringMap() {
        return dimensionAndMemberStringMap;
    }

    /**
     * Stores the caller's map itself. Later changes to that map change this cell's coordinates.
     */
    public void setDimensionAndMemberStringMap(Map<String, String> dimensionAndMemberStringMap) {
        this.dimensionAndMemberStringMap = dimensionAndMemberStringMap;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
