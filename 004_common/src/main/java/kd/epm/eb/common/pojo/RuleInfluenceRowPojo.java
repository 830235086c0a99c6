package kd.epm.eb.common.pojo;

public class RuleInfluenceRowPojo {

    public void setNumberString(String number) {
        // GAP: body to write
    }

    public void setNameString(String name) {
        // GAP: body to write
    }

    public void setLeafString(String leafString) {
        // GAP: body to write
    }
}
