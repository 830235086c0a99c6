package kd.epm.eb.formplugin.ruleexec.service;

public class RuleExecLogService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
