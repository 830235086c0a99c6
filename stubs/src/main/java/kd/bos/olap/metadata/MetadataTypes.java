/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.metadata;

public class MetadataTypes {
    public static Object Dimension;
    public static Object Member;
    public static Object Cube;
    public static Object Measure;
    public static Object Partition;

    public static Object AggFactor;
    public static Object AggShieldRule;
}
