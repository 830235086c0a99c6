package kd.epm.eb.formplugin.rulemanage;

public class RuleUpdateServiceImpl {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
