/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

public class AggFactorMetadataItem extends MetadataItem {

    public AggFactorMetadataItem() {
    }

    public AggFactorMetadataItem(String number, AggOperators _operator) {
    }

    public AggFactorMetadataItem(String value, String number, AggOperators operator) {
    }
}
