package kd.epm.eb.business.expr.expr;

import java.util.List;

public class MemberSetExpr extends MemberExpr {

    public String getDimNumber() {
        // GAP: body to write
        return null;
    }

    public List<String> getMembers() {
        // GAP: body to write
        return null;
    }
}
