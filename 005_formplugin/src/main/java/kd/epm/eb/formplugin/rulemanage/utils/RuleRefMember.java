package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.Map;

public class RuleRefMember {

    public RuleRefMember() {
        // GAP: body to write
    }

    public RuleRefMember(Long value) {
        // GAP: body to write
    }

    public Map<String, RuleRefMember.RuleViewRefMember> getRefMemberMap() {
        // GAP: body to write
        return null;
    }

    public static class RuleViewRefMember {

        public RuleViewRefMember() {
            // GAP: body to write
        }

        public RuleViewRefMember(String number, Long value) {
            // GAP: body to write
        }

        public Object getMembers() {
            // GAP: body to write
            return null;
        }
    }

}
