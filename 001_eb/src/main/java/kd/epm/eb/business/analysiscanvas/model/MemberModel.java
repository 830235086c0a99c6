package kd.epm.eb.business.analysiscanvas.model;

public class MemberModel {

    public String getNum() {
        // GAP: body to write
        return null;
    }

    public void setNum(String noneNumber) {
        // GAP: body to write
    }

    public void setScope(int index) {
        // GAP: body to write
    }

    public int getScope() {
        // GAP: body to write
        return 0;
    }
}
