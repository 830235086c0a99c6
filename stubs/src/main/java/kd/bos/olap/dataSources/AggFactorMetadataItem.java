/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

/** A factor of a calculated member: a child member and how it adds into its parent. */
public class AggFactorMetadataItem extends MetadataItem {

    private String name;
    private AggOperators operator;

    public AggFactorMetadataItem() {
    }

    public AggFactorMetadataItem(String number, AggOperators _operator) {
        this.name = number;
        this.operator = _operator;
    }

    public AggFactorMetadataItem(String value, String number, AggOperators operator) {
        this(number, operator);
    }

    public String getName() {
        return name;
    }

    public AggOperators getOperator() {
        return operator;
    }
}
