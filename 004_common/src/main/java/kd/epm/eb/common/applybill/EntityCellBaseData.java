package kd.epm.eb.common.applybill;

public class EntityCellBaseData {

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public boolean getId() {
        // GAP: body to write
        return false;
    }
}
