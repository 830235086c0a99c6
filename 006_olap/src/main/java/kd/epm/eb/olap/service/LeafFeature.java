package kd.epm.eb.olap.service;

public class LeafFeature {
    public static final LeafFeature ALL = null;
    public static final String NOTLEAF = "NOTLEAF";
    public static final LeafFeature LEAF = null;

    public boolean isEquals(LeafFeature newLeafFeature) {
        // GAP: body to write
        return false;
    }
}
