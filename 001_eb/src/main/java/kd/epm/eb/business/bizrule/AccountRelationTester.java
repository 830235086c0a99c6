package kd.epm.eb.business.bizrule;

import java.util.HashSet;

public class AccountRelationTester {

    public AccountRelationTester() {
        // GAP: body to write
    }

    public AccountRelationTester(boolean value) {
        // GAP: body to write
    }

    public boolean isInit() {
        // GAP: body to write
        return false;
    }

    public boolean testRelation(Long id, Long value) {
        // GAP: body to write
        return false;
    }

    public boolean testCurrent(Object nodeId) {
        // GAP: body to write
        return false;
    }

    public void setCurrentRule(HashSet currentRule) {
        // GAP: body to write
    }

    public void addPrecursor(Long id) {
        // GAP: body to write
    }

    public void addSuccessor(Long id) {
        // GAP: body to write
    }
}
