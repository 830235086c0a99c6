/*
 * Holds one permission detail row in a seven-slot Object array, and getValues exposes that array
 * directly. Slot 0 is the main record id, 1 the entry id, 2 the member id, 3 the permission byte,
 * 4 the seq, 5 the inverted member flag and 6 the member seq. The typed getters cast and unbox
 * these slots. cloneObj copies every slot into a new instance from getInstance, so a subclass that
 * overrides getInstance gets clones of its own type.
 */
package kd.epm.eb.common.permission.pojo;

import kd.epm.eb.common.utils.GlobalIdUtil;

public class DimMembPermDetailRecord {
    private Object[] values = new Object[7];

    public DimMembPermDetailRecord(){}

    @Deprecated
    public DimMembPermDetailRecord(Long mainId, Long entryId, Long memberId, byte permVal){
        values[0] = mainId;
        values[1] = entryId;
        values[2] = memberId;
        values[3] = permVal;
        // The older constructors leave slots 5 and 6 null, so isMember and getMemberSeq may only
        // be called after setMember and setMemberSeq.
        values[4] = 0;
    }

    @Deprecated
    public DimMembPermDetailRecord(Long mainId, Long entryId, Long memberId, byte permVal, int seq){
        values[0] = mainId;
        values[1] = entryId;
        values[2] = memberId;
        values[3] = permVal;
        values[4] = seq;
    }

    public DimMembPermDetailRecord(Long mainId, Long entryId, Long memberId, byte permVal, int seq,
                                   boolean isMember, int memberSeq){
        values[0] = mainId;
        values[1] = entryId;
        values[2] = memberId;
        values[3] = permVal;
        values[4] = seq;
        // Slot 5 stores the negation; isMember and setMember invert it again, so a stored true
        // means "not a member".
        values[5] = !isMember;
        values[6] = memberSeq;
    }

    public void setSeq(int seq){
        values[4] = seq;
    }

    public int getSeq(){
        return (int)values[4];
    }

    public Long getMainId() {
        return (Long)values[0];
    }

    public Long getEntryId() {
        return (Long)values[1];
    }

    public Long getMemberId() {
        return (Long)values[2];
    }

    public byte getPermVal() {
        // The cast unboxes a Byte, so slot 3 must hold a byte value, as every setter and
        // constructor here stores.
        return (byte) values[3];
    }

    public void setEntryId(Long entryId) {
        values[1] = entryId;
    }

    public void setPermVal(byte permVal) {
        values[3] = permVal;
    }

    public void setMainId(Long mainId) {
        values[0] = mainId;
    }

    public boolean isMember() {
        return !(boolean)values[5];
    }

    public void setMember(boolean member) {
        values[5] = !member;
    }

    public int getMemberSeq() {
        return (int)values[6];
    }

    public void setMemberSeq(int memberSeq) {
        values[6] = memberSeq;
    }

    public Object[] getValues() {
        return values;
    }

    /**
     * This is a shallow slot-by-slot copy, and the clone then gets a fresh global entry id. The
     * main id is copied unchanged, so a caller that attaches the clone to another main record must
     * reset it with setMainId.
     */
    public DimMembPermDetailRecord cloneObj(){
        DimMembPermDetailRecord detailRecord = getInstance();
        Object[] values = detailRecord.getValues();
        int count = 0;
        for(Object val:this.values){
            values[count] = val;
            count++;
        }
        Long id = GlobalIdUtil.genGlobalLongId();
        detailRecord.setEntryId(id);
        return detailRecord;
    }

    protected DimMembPermDetailRecord getInstance(){
        return new DimMembPermDetailRecord();
    }
}
