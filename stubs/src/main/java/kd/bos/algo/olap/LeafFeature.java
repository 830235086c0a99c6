/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

public class LeafFeature {
    public static final String NOTLEAF = "NOTLEAF";
    public static final LeafFeature ALL = null;
    public static final String LEAF = "LEAF";
}
