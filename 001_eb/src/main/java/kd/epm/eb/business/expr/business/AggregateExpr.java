package kd.epm.eb.business.expr.business;

import java.util.Set;

public class AggregateExpr {

    public void addMembers(String key, Set set) {
        // GAP: body to write
    }

    public Object getMembers() {
        // GAP: body to write
        return null;
    }
}
