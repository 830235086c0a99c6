package kd.epm.eb.olap.impl.execute.impl;

public class DimAttribute {

    public void setDimNumber(String dimNumber) {
        // GAP: body to write
    }

    public void setAttribute(String attribute) {
        // GAP: body to write
    }
}
