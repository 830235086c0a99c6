package kd.epm.eb.olap.api.metadata;

public class IKDCube {

    public void setNumber(Object cubeNumber) {
        // GAP: body to write
    }

    public Object getModelCache() {
        // GAP: body to write
        return null;
    }

    public void setAlias(Object name) {
        // GAP: body to write
    }

    public Object getProperties() {
        // GAP: body to write
        return null;
    }
}
