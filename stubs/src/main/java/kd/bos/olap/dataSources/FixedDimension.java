/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

public class FixedDimension {

    private String name;

    private String value;

    public FixedDimension() {
    }

    public FixedDimension(String dimNumber, String memberNumber) {
        this.name = dimNumber;
        this.value = memberNumber;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
