/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.metadata;

public enum MetadataTypes {
    Dimension,
    Member,
    Cube,
    Measure,
    Partition,
    AggFactor,
    AggShieldRule
}
