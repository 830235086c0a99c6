package kd.epm.eb.business.analysiscanvas.model;

public class SelectOption {

    public void setName(String name) {
        // GAP: body to write
    }

    public void setNumber(String memberNumber) {
        // GAP: body to write
    }

    public Object getNumber() {
        // GAP: body to write
        return null;
    }
}
