package kd.epm.eb.common.utils;

public class DatasourceModel {

    public DatasourceModel() {
        // GAP: body to write
    }

    public DatasourceModel(Object value, Object value2, Object value3) {
        // GAP: body to write
    }

    public String getAddress() {
        // GAP: body to write
        return null;
    }
}
