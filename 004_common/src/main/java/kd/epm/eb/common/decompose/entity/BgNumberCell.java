package kd.epm.eb.common.decompose.entity;

import java.math.BigDecimal;
import java.util.Map;

public class BgNumberCell {

    public BgNumberCell() {
        // GAP: body to write
    }

    public BgNumberCell(Long datasetId, Map memberMap, BigDecimal value) {
        // GAP: body to write
    }

    public BgNumberCell(long datasetId, Map memberMap, BigDecimal value) {
        // GAP: body to write
    }

    public Map<String, String> getMemberMap() {
        // GAP: body to write
        return null;
    }

    public BigDecimal getValue() {
        // GAP: body to write
        return null;
    }

    public Long getDatasetId() {
        // GAP: body to write
        return null;
    }

    public void setMemberMap(Map memberMap) {
        // GAP: body to write
    }

    public void setValue(BigDecimal value) {
        // GAP: body to write
    }
}
