package kd.epm.eb.common.analysereport;

public class AnalyseWebOfficeVarEntity {

    public String getVarType() {
        // GAP: body to write
        return null;
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public String getVarKey() {
        // GAP: body to write
        return null;
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public void setName(String name) {
        // GAP: body to write
    }

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setVarType(String varType) {
        // GAP: body to write
    }

    public void setVarKey(String varKey) {
        // GAP: body to write
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public Object getNumber() {
        // GAP: body to write
        return null;
    }

    public void setName(Object p2) {
        // GAP: body to write
    }
}
