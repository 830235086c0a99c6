/*
 * Holds one row of a rule's influence range: a number, a name and a leaf flag. All three are
 * strings, so the leaf flag is text rather than a boolean, and callers must agree on its values.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 规则影响范围中的一行：编码、名称与是否明细。
 */
public class RuleInfluenceRowPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String numberString;
    private String nameString;
    /**
     * 是否明细
     */
    private String leafString;

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    /**
     * Returns the leaf flag as text. Compare it as a string, not with a boolean test.
     */
    public String getLeafString() {
        return leafString;
    }

    public void setLeafString(String leafString) {
        this.leafString = leafString;
    }
}
