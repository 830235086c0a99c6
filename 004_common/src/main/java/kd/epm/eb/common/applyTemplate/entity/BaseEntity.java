package kd.epm.eb.common.applyTemplate.entity;

public class BaseEntity {

    public Object getUserId() {
        // GAP: body to write
        return null;
    }
}
