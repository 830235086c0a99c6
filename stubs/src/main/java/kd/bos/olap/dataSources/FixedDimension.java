/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

public class FixedDimension {

    public FixedDimension() {
    }

    public FixedDimension(String dimNumber, String memberNumber) {
    }

    public String getName() {
        return null;
    }

    public Object getValue() {
        return null;
    }
}
