/*
 * Ties a dimension combination id to a map from dimension id to variable id. Adding the same
 * dimension again replaces its earlier variable.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.util.HashMap;
import java.util.Map;

public class DimGroupVarInfo {
    private Long dimGroupId;
    private final Map<Long, Long> dimVarMap = new HashMap<>(16);

    public Long getDimGroupId() {
        return dimGroupId;
    }

    public void setDimGroupId(Long dimGroupId) {
        this.dimGroupId = dimGroupId;
    }

    public Map<Long, Long> getDimVarMap() {
        return dimVarMap;
    }

    public void addDimVar(Long dimId, Long varId) {
        dimVarMap.put(dimId, varId);
    }
}
