package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;
import java.util.Objects;

import kd.epm.eb.common.cache.impl.Member;

/**
 * A member taking part in a dimension relation: its id, its dimension number and its number. Two
 * relation members are equal when dimension and member number are equal, so one built from a cache
 * member finds the entry made for the same member.
 */
public class RelationMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String dimensionNumber;

    private String memberNumber;

    public RelationMember() {
    }

    public RelationMember(Member member) {
        this.id = member.getId();
        this.memberNumber = member.getNumber();
        this.dimensionNumber = member.getDimension() == null ? null : member.getDimension().getNumber();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RelationMember)) {
            return false;
        }
        RelationMember that = (RelationMember) o;
        return Objects.equals(dimensionNumber, that.dimensionNumber) && Objects.equals(memberNumber, that.memberNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimensionNumber, memberNumber);
    }

    @Override
    public String toString() {
        return dimensionNumber + ":" + memberNumber;
    }
}
