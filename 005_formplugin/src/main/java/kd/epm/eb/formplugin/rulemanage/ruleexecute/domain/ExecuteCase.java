package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

public class ExecuteCase {

    public int getId() {
        // GAP: body to write
        return 0;
    }

    public Object getRuleAmount() {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public Object getNumber() {
        // GAP: body to write
        return null;
    }

    public void setRuleAmount(int ruleAmount) {
        // GAP: body to write
    }

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public void setName(String name) {
        // GAP: body to write
    }
}
