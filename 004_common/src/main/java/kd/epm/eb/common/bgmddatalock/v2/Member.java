package kd.epm.eb.common.bgmddatalock.v2;

import java.util.HashSet;
import java.util.Set;

/**
 * A member of a {@link MemberTree}: one instance per member number, holding every parent the
 * member has in the views collected into the tree.
 */
public class Member {

    private Long id;

    private String number;

    private Set<Member> parents = new HashSet<>(4);

    public Member() {
    }

    public Member(kd.epm.eb.common.cache.impl.Member root) {
        this.id = root.getId();
        this.number = root.getNumber();
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Set<Member> getParents() {
        return parents;
    }

    public void addParent(Member parentMyMember) {
        if (parentMyMember != null && parentMyMember != this) {
            this.parents.add(parentMyMember);
        }
    }

    @Override
    public String toString() {
        return number;
    }
}
