/*
 * Represents one numeric cell as a dataset id, a dimension-to-member map and a BigDecimal value.
 * The constructor and setters keep the map as passed, not copied, so later changes the caller
 * makes to that map show through this cell.
 */
package kd.epm.eb.common.decompose.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * 一个数值单元格：所属数据集、各维度成员编码与数值。
 */
public class BgNumberCell implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 数据集id
     */
    private Long datasetId;
    /**
     * 维度编码 -> 成员编码
     */
    private Map<String, String> memberMap;
    /**
     * 单元格数值
     */
    private BigDecimal value;

    public BgNumberCell() {
    }

    public BgNumberCell(Long datasetId, Map<String, String> memberMap, BigDecimal value) {
        this.datasetId = datasetId;
        this.memberMap = memberMap;
        this.value = value;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints all three fields, the map in its own toString form; null fields print as null.
        return "BgNumberCell{datasetId=" + datasetId + ", memberMap=" + memberMap + ", value=" + value + "}";
    }
}
