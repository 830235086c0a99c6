package kd.epm.eb.common.applyTemplate.entity.dto;

public class TableColumn {

    public boolean getKey() {
        // GAP: body to write
        return false;
    }

    public Object getType() {
        // GAP: body to write
        return null;
    }
}
