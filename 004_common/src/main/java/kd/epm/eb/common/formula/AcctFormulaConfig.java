package kd.epm.eb.common.formula;

import java.io.Serializable;

/**
 * Base of the parsed account formula configs; the type is the formula function name, such as
 * "VBud".
 */
public class AcctFormulaConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type + "()";
    }
}
