package kd.epm.eb.common.permission.pojo;

import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * Adds a record sign byte to the detail record, in which permission type bits are set through
 * DimMembPermType. The sign survives cloning.
 */
public class DimMembPermDetailRecord4Up extends DimMembPermDetailRecord {
    private byte recordSign = 0;

    /**
     * This uses the deprecated four-argument constructor, so the member flag and member seq slots
     * stay null until they are set.
     */
    public DimMembPermDetailRecord4Up(Long mainId, Long entryId, Long memberId, byte permVal) {
        super(mainId, entryId, memberId, permVal);
    }

    public DimMembPermDetailRecord4Up() {

    }

    /**
     * 在记录标识中加入指定的权限类型位
     */
    public void addSign(DimMembPermType permType) {
        // Bits already set stay set; this only turns the given type's bit on.
        recordSign = permType.setPermValue(recordSign, true);
    }

    public byte getRecordSign() {
        return recordSign;
    }

    public void setRecordSign(byte recordSign) {
        this.recordSign = recordSign;
    }

    @Override
    public DimMembPermDetailRecord cloneObj() {
        DimMembPermDetailRecord newObj = super.cloneObj();
        ((DimMembPermDetailRecord4Up) newObj).setRecordSign(this.getRecordSign());
        return newObj;
    }

    @Override
    protected DimMembPermDetailRecord getInstance(){
        return new DimMembPermDetailRecord4Up();
    }

}
