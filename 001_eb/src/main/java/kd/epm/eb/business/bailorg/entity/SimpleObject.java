package kd.epm.eb.business.bailorg.entity;

public class SimpleObject {

    public SimpleObject() {
        // GAP: body to write
    }

    public SimpleObject(Long value, String value2, String value3) {
        // GAP: body to write
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }
}
