package kd.epm.eb.business.centralizedcontrol.entity;

import java.util.Map;

public class DimInfoEntity {

    public DimInfoEntity() {
        // GAP: body to write
    }

    public DimInfoEntity(String value, String number, String value2, String value3) {
        // GAP: body to write
    }

    public DimInfoEntity(String value, String membNumber, String membName, Object value2) {
        // GAP: body to write
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public String getName() {
        // GAP: body to write
        return null;
    }

    public Object getMembers() {
        // GAP: body to write
        return null;
    }

    public void setMembers(Map dimMembers) {
        // GAP: body to write
    }
}
