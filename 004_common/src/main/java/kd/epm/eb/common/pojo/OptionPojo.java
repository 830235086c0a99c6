package kd.epm.eb.common.pojo;

public class OptionPojo {

    public void setLabelString(String name) {
        // GAP: body to write
    }

    public void setValueString(String number) {
        // GAP: body to write
    }
}
