package kd.epm.eb.business.expr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dimension of the calculation cube: its number, its sequence in the cube (from 1) and the
 * members that take part in the calculation.
 */
public class Dimension {

    private String number;

    private int seq;

    private String noneNumber;

    private List<Member> members;

    private Map<String, Member> memberMap;

    public Dimension() {
        this.members = new ArrayList<>(16);
        this.memberMap = new HashMap<>(16);
    }

    public Dimension(String dimNumber, int seq, int memberSize) {
        this.number = dimNumber;
        this.seq = seq;
        this.members = new ArrayList<>(memberSize);
        this.memberMap = new HashMap<>(Math.max(16, memberSize * 2));
    }

    /**
     * Adds a member by number; adding a number twice gives back the member already held.
     */
    public Member addMember(String memNumber) {
        if (memNumber == null) {
            return null;
        }
        Member member = memberMap.get(memNumber);
        if (member == null) {
            member = new Member(this, memNumber, members.size());
            members.add(member);
            memberMap.put(memNumber, member);
        }
        return member;
    }

    public void setNoneNumber(String noneNumber) {
        this.noneNumber = noneNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getNoneNumber() {
        return noneNumber;
    }

    public Member getMember(String memNumber) {
        return memberMap.get(memNumber);
    }

    public List<Member> getMembers() {
        return members;
    }

    public long getMemberCount() {
        return members.size();
    }

    public int getSeq() {
        return seq;
    }

    @Override
    public String toString() {
        return "Dimension{" + number + ",seq=" + seq + ",members=" + members.size() + '}';
    }
}
