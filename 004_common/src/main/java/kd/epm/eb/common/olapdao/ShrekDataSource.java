package kd.epm.eb.common.olapdao;

import java.text.FieldPosition;

public class ShrekDataSource {

    public ShrekDataSource() {
        // GAP: body to write
    }

    public ShrekDataSource(Object value, Object value2, Object value3, Object value4) {
        // GAP: body to write
    }

    public StringBuffer getIp() {
        // GAP: body to write
        return null;
    }

    public FieldPosition getPort() {
        // GAP: body to write
        return null;
    }

    public String getUsername() {
        // GAP: body to write
        return null;
    }

    public String getPassword() {
        // GAP: body to write
        return null;
    }
}
