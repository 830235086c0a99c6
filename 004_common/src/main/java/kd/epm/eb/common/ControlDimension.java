/*
 * Carries a dimension number, an int row and a set of member strings as one mutable value; the
 * constructor and setters keep the given set reference itself, so later changes the caller makes
 * to that set show through getControlMember.
 */
package kd.epm.eb.common;

import java.util.Set;

//维度取数控制
public class ControlDimension {

    private String dimNumber;

    private int row;

    private Set<String> controlMember;

    public ControlDimension(String dimNumber, int row, Set<String> controlMember) {
        this.dimNumber = dimNumber;
        this.row = row;
        this.controlMember = controlMember;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getRow() {
        return row;
    }

    public Set<String> getControlMember() {
        return controlMember;
    }

    public void setControlMember(Set<String> controlMember) {
        this.controlMember = controlMember;
    }
}
