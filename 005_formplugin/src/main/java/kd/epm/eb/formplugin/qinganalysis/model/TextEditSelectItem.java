package kd.epm.eb.formplugin.qinganalysis.model;

public class TextEditSelectItem {

    public void setId(Object id) {
        // GAP: body to write
    }

    public void setName(Object name) {
        // GAP: body to write
    }

    public void setNumber(Object number) {
        // GAP: body to write
    }

    public void setScope(Object scope) {
        // GAP: body to write
    }

    public void setPid(String pid) {
        // GAP: body to write
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public String getScope() {
        // GAP: body to write
        return null;
    }

    public Object getId() {
        // GAP: body to write
        return null;
    }

    public String getName() {
        // GAP: body to write
        return null;
    }
}
