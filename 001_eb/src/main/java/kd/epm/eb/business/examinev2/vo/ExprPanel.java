package kd.epm.eb.business.examinev2.vo;

public class ExprPanel {

    public ExprPanel() {
        // GAP: body to write
    }

    public ExprPanel(Object value, Object member, boolean value2) {
        // GAP: body to write
    }

    public void setMemberKey(String memberKey) {
        // GAP: body to write
    }

    public void setShowString(Object name) {
        // GAP: body to write
    }

    public void setValue(Object value) {
        // GAP: body to write
    }
}
