package kd.epm.eb.business.expr.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * Several members of one dimension, e.g. Account|600,601.
 */
public class MemberSetExpr extends MemberExpr {

    private List<String> members = new ArrayList<>(16);

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public void addMember(String memberNumber) {
        members.add(memberNumber);
    }

    @Override
    public String toString() {
        return getDimNumber() + "|" + String.join(",", members);
    }

    @Override
    public String toOlap() {
        return getDimNumber() + "@" + String.join(",", members);
    }
}
