package kd.epm.eb.common.cache.impl;

public class AccountMember {

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public int getDirection() {
        // GAP: body to write
        return 0;
    }

    public void setDimension(Dimension accountDimension) {
        // GAP: body to write
    }

    public void setId(Object id) {
        // GAP: body to write
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public void setName(String name) {
        // GAP: body to write
    }

    public void setDirection(int direction) {
        // GAP: body to write
    }

    public void setDatasetId(Long datasetId) {
        // GAP: body to write
    }

    public void setLongNumber(String longNumber) {
        // GAP: body to write
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public Object getDatasetId() {
        // GAP: body to write
        return null;
    }

    public Object getNumber() {
        // GAP: body to write
        return null;
    }
}
