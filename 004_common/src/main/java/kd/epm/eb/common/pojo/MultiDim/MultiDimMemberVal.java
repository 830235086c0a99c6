/*
 * Serializable value that pairs a long id with a boolean telling how that id should be read.
 */
package kd.epm.eb.common.pojo.MultiDim;

import java.io.Serializable;

public class MultiDimMemberVal implements Serializable {

    private static final long serialVersionUID = 2787286934044591751L;

    // true的情况下，memberId 是维度 memberId
    // false的情况下，memberId 是维度 focusId
    private boolean isMember;

    private long memberId;

    /**
     * The accessors follow JavaBean boolean naming, so the property is exposed as member; both
     * fields are primitives that default to false and 0.
     */
    public boolean isMember() {
        return isMember;
    }

    public void setMember(boolean member) {
        isMember = member;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }
}
