package kd.epm.eb.business.memberf7;

import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class NewF7FuzzySearchListener {

    public static Object getInstance(MemberF7Parameter f7Param) {
        // GAP: body to write
        return null;
    }
}
