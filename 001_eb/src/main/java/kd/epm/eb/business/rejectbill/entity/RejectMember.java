package kd.epm.eb.business.rejectbill.entity;

public class RejectMember {

    public Long getMemberNumber() {
        // GAP: body to write
        return null;
    }

    public Long getMemberRange() {
        // GAP: body to write
        return null;
    }

    public Object getDimNumber() {
        // GAP: body to write
        return null;
    }
}
