package kd.epm.eb.olap.service;

/**
 * Which cells a rule is written to: all of them, only leaf cells, or only non-leaf cells.
 */
public enum LeafFeature {
    ALL, LEAF, NOTLEAF;

    /**
     * The code kept for the feature (a rule's execute range), the constant's name.
     */
    public String getNumber() {
        return name();
    }

    /**
     * The feature with the given code; a blank or unknown code means ALL.
     */
    public static LeafFeature of(String number) {
        for (LeafFeature feature : values()) {
            if (feature.name().equals(number)) {
                return feature;
            }
        }
        return ALL;
    }

    /**
     * ALL matches every feature; otherwise the features must be the same.
     */
    public boolean isEquals(LeafFeature newLeafFeature) {
        return this == ALL || newLeafFeature == ALL || this == newLeafFeature;
    }
}
