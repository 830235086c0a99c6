package kd.epm.eb.olap.service;

/**
 * Which cells a rule is written to: all of them, only leaf cells, or only non-leaf cells.
 */
public enum LeafFeature {
    ALL, LEAF, NOTLEAF;

    /**
     * ALL matches every feature; otherwise the features must be the same.
     */
    public boolean isEquals(LeafFeature newLeafFeature) {
        return this == ALL || newLeafFeature == ALL || this == newLeafFeature;
    }
}
