/*
 * Collects the parameters of an OLAP query: the model id, two dimension-to-member mappings, and a
 * leaf-member flag. Each setter returns this, so a whole query can be described in one chained
 * expression.
 */
package kd.epm.eb.common.pojo;

import java.util.Map;
import java.util.Set;

/**
 * olap 查询 pojo
 */

public class OlapPojo {

    private Long modelIdLong;

    /**
     * This map gives each dimension a single member number. The set map below allows several
     * member numbers for each dimension.
     */
    private Map<String, String> dimensionAndMemberNumberMap;

    private Map<String, Set<String>> dimensionAndMemberNumberSetMap;

    /**
     * This is a boxed Boolean, so it is null until it is set.
     */
    private Boolean leafMemberBoolean;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public OlapPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public Map<String, String> getDimensionAndMemberNumberMap() {
        return dimensionAndMemberNumberMap;
    }

    public OlapPojo setDimensionAndMemberNumberMap(Map<String, String> dimensionAndMemberNumberMap) {
        this.dimensionAndMemberNumberMap = dimensionAndMemberNumberMap;
        return this;
    }

    public Map<String, Set<String>> getDimensionAndMemberNumberSetMap() {
        return dimensionAndMemberNumberSetMap;
    }

    public OlapPojo setDimensionAndMemberNumberSetMap(Map<String, Set<String>> dimensionAndMemberNumberSetMap) {
        this.dimensionAndMemberNumberSetMap = dimensionAndMemberNumberSetMap;
        return this;
    }

    public Boolean getLeafMemberBoolean() {
        return leafMemberBoolean;
    }

    public OlapPojo setLeafMemberBoolean(Boolean leafMemberBoolean) {
        this.leafMemberBoolean = leafMemberBoolean;
        return this;
    }

}
