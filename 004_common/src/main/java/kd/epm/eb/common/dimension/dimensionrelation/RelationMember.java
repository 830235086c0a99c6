package kd.epm.eb.common.dimension.dimensionrelation;

import kd.epm.eb.common.cache.impl.Member;

public class RelationMember {

    public RelationMember() {
        // GAP: body to write
    }

    public RelationMember(Member member) {
        // GAP: body to write
    }

    public String getDimensionNumber() {
        // GAP: body to write
        return null;
    }

    public String getMemberNumber() {
        // GAP: body to write
        return null;
    }
}
