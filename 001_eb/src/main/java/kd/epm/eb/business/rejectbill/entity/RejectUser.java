package kd.epm.eb.business.rejectbill.entity;

import java.util.Set;

public class RejectUser {

    public RejectUser() {
        // GAP: body to write
    }

    public RejectUser(long rejectUserId, Set entitySet, Set accountSet) {
        // GAP: body to write
    }

    public Set<String> getAccountSet() {
        // GAP: body to write
        return null;
    }

    public Set<String> getEntitySet() {
        // GAP: body to write
        return null;
    }

    public Long getUserId() {
        // GAP: body to write
        return null;
    }
}
