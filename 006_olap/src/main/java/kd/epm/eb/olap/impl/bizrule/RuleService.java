package kd.epm.eb.olap.impl.bizrule;

public class RuleService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
