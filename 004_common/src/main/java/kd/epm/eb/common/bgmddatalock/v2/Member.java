package kd.epm.eb.common.bgmddatalock.v2;

import java.util.Set;

public class Member {

    public Member() {
        // GAP: body to write
    }

    public Member(kd.epm.eb.common.cache.impl.Member root) {
        // GAP: body to write
    }

    public Set<Member> getParents() {
        // GAP: body to write
        return null;
    }

    public void addParent(Member parentMyMember) {
        // GAP: body to write
    }
}
