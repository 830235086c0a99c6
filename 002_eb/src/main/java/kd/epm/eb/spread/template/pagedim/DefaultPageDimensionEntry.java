/*
 * Pairs one page dimension with the list of its selected members; the member list starts empty and
 * can be replaced wholesale or appended to.
 */
package kd.epm.eb.spread.template.pagedim;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class DefaultPageDimensionEntry implements IPageDimensionEntry {
    /**
     * Starts empty rather than null so the add methods work on a new entry; after
     * setMembers(null), adding throws NullPointerException.
     */
    private List<IDimensionMember>      members   = new ArrayList<>();
    private IDimension                  dimension;

    @Override
    public List<IDimensionMember> getMembers() {
        return members;
    }

    @Override
    public void setMembers(List<IDimensionMember> members) {
        this.members = members;
    }

    @Override
    public boolean addOneMember(IDimensionMember member) {
        // Returns the list's add result, which for the initial ArrayList is always true; duplicate
        // members are kept.
        return this.members.add(member);
    }

    @Override
    public boolean addMembers(List<IDimensionMember> members) {
        // Appends in the given order; a null argument throws NullPointerException from addAll.
        return this.members.addAll(members);
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }
}
