package kd.epm.eb.common.ebcommon.spread.formula;

import java.util.List;

public class Parse2RPN {

    public Parse2RPN() {
        // GAP: body to write
    }

    public Parse2RPN(String line) {
        // GAP: body to write
    }

    public void parse() {
        // GAP: body to write
    }

    public List<Object> getTokens() {
        // GAP: body to write
        return null;
    }
}
