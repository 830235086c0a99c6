package kd.epm.eb.common.dimension.dimensionrelation;

public class PropertyInfo {

    public PropertyInfo() {
        // GAP: body to write
    }

    public PropertyInfo(long id, String number, String name) {
        // GAP: body to write
    }
}
