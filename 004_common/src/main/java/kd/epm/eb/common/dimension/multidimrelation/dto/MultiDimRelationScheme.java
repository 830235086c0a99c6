/*
 * Groups the relation items that belong to one main bill column under a scheme id, with a lookup
 * from dimension number to dimension id. BillAllMultiRelationDomain finds a scheme by comparing
 * mainDimColumnKey or by scanning dimRelationItems.
 */
package kd.epm.eb.common.dimension.multidimrelation.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MultiDimRelationScheme implements Serializable {
    private Long multiDimRelationSchemeId;
    private String mainDimColumnKey;
    private List<MultiDimRelationItem> dimRelationItems;
    /**
     * Keyed by dimension number. Nothing in this class reads it, so its contents depend on whoever
     * builds the scheme.
     */
    private Map<String,Long> dimNumberIdMap;

    public Map<String, Long> getDimNumberIdMap() {
        return dimNumberIdMap;
    }

    public void setDimNumberIdMap(Map<String, Long> dimNumberIdMap) {
        this.dimNumberIdMap = dimNumberIdMap;
    }

    public String getMainDimColumnKey() {
        return mainDimColumnKey;
    }

    public void setMainDimColumnKey(String mainDimColumnKey) {
        this.mainDimColumnKey = mainDimColumnKey;
    }

    public List<MultiDimRelationItem> getDimRelationItems() {
        return dimRelationItems;
    }

    public void setDimRelationItems(List<MultiDimRelationItem> dimRelationItems) {
        this.dimRelationItems = dimRelationItems;
    }

    public Long getMultiDimRelationSchemeId() {
        return multiDimRelationSchemeId;
    }

    public void setMultiDimRelationSchemeId(Long multiDimRelationSchemeId) {
        this.multiDimRelationSchemeId = multiDimRelationSchemeId;
    }
}
