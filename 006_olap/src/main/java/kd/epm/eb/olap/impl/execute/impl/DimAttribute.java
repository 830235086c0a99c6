package kd.epm.eb.olap.impl.execute.impl;

/**
 * A dimension and one of its member properties that a rule refers to.
 */
public class DimAttribute {

    private String dimNumber;

    private String attribute;

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getAttribute() {
        return attribute;
    }

    @Override
    public String toString() {
        return dimNumber + "." + attribute;
    }
}
