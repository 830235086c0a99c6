/*
 * Main dimension member permission record, kept in an eight-slot Object array. Slot 0 is the id, 1
 * the model, 2 a dimension id or dimension numbers string, 3 the user, 4 the business control
 * range, 5 the permission group value, 6 the modifier and 7 the modify time. Alongside it sits a
 * map from seq to arrays of detail records. cloneObj makes a copy with a new id and rebinds every
 * cloned detail to it. getDimSize counts the dimensions in the slot 2 string and caches the count.
 */
package kd.epm.eb.common.permission.pojo;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;

public class DimMembPermRecord {
    /**
     * -1 means the count has not been computed yet; getDimSize fills it in on first use.
     */
    private int dimSize = -1;
    private Object[] values = new Object[8];
    @Deprecated
    private Map<Long, DimMembPermDetailRecord> detailRecords = new HashMap<>(16);
    /**
     * Each key is a seq, and each value is the detail records for that seq, one per element.
     */
    private Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = new HashMap<>(16);

    public DimMembPermRecord() {
    }

    @Deprecated
    public DimMembPermRecord(Long id, Long modelId, Long dimensionId, Long uid, Long bizCtrlRangeId,
                             PermGroupEnum permGroup, Long modifierId, Timestamp modifytime) {
        values[0] = id;
        values[1] = modelId;
        // Slot 2 holds a Long here but a String in the other constructor. getDimensionId and
        // getDimNumsStr cast differently, so only the getter matching the constructor used can
        // succeed.
        values[2] = dimensionId;
        values[3] = uid;
        values[4] = bizCtrlRangeId;
        values[5] = permGroup.getValue();
        values[6] = modifierId;
        values[7] = modifytime;
    }

    public DimMembPermRecord(Long id, Long modelId, String dimNumsStr, Long uid, Long bizCtrlRangeId,
                             PermGroupEnum permGroup, Long modifierId, Timestamp modifytime) {
        values[0] = id;
        values[1] = modelId;
        values[2] = dimNumsStr;
        values[3] = uid;
        values[4] = bizCtrlRangeId;
        // Slot 5 is read back by getPermGrop through a Character cast and the enum lookup.
        values[5] = permGroup.getValue();
        values[6] = modifierId;
        values[7] = modifytime;
    }

    public void setId(Long id) {
        values[0] = id;
    }

    public void setModifytime(Timestamp modifytime) {
        values[7] = modifytime;
    }

    public void setModifierId(Long modifierId) {
        values[6] = modifierId;
    }

    public void setUid(Long uid) {
        values[3] = uid;
    }

    public Long getId() {
        return (Long) values[0];
    }

    public Long getModelId() {
        return (Long) values[1];
    }

    public Long getDimensionId() {
        return (Long) values[2];
    }

    public Long getUid() {
        return (Long) values[3];
    }

    public Long getBizCtrlRangeId() {
        return (Long) values[4];
    }

    public Long getModifierId() {
        return (Long) values[6];
    }

    public Timestamp getModifytime() {
        return (Timestamp) values[7];
    }

    public PermGroupEnum getPermGrop() {
        return PermGroupEnum.getPermGropByVal((Character) values[5]);
    }

    public String getDimNumsStr() {
        return (String) values[2];
    }

    /**
     * This overwrites the same slot as the dimension numbers string. A dimension count already
     * cached by getDimSize is not recomputed.
     */
    public void setDimShortNumStr(String dimShortNumStr) {
        this.values[2] = dimShortNumStr;
    }
    @Deprecated
    public Map<Long, DimMembPermDetailRecord> getDetailRecords() {
        return detailRecords;
    }

    public Object[] getValues() {
        return values;
    }

    /**
     * The eight slots are copied and the copy gets a new global id. Then each detail in every seq
     * array is cloned, which gives it a new entry id, and pointed at the new id. For example, seq
     * 1 with three details becomes seq 1 with three fresh details whose main id is the clone's id.
     * The deprecated detailRecords map is not copied, and dimSize is recomputed lazily.
     */
    public DimMembPermRecord cloneObj() {
        DimMembPermRecord newObj = new DimMembPermRecord();
        Object[] values = newObj.getValues();
        int count = 0;
        for (Object val : this.values) {
            values[count] = val;
            count++;
        }
        Long id = GlobalIdUtil.genGlobalLongId();
        newObj.setId(id);

        this.getAllDetailRecords().forEach((seq, rowData) -> {
            DimMembPermDetailRecord[] detailRecords = new DimMembPermDetailRecord[rowData.length];

            int index = 0;
            for (DimMembPermDetailRecord membData : rowData) {
                DimMembPermDetailRecord newDRecord = membData.cloneObj();
                newDRecord.setMainId(id);
                detailRecords[index] = newDRecord;
                index++;
            }
            newObj.getAllDetailRecords().put(seq, detailRecords);
        });

        return newObj;
    }

    /**
     * The count comes from splitting slot 2 on "!!". For example, "A!!B!!C" gives 3, and a string
     * without the separator gives 1. Slot 2 must be a non-null String.
     */
    public int getDimSize() {
        if ( this.dimSize == -1){
            this.dimSize = this.getDimNumsStr().split("!!").length;
        }
        return this.dimSize;
    }

    public Map<Integer, DimMembPermDetailRecord[]> getAllDetailRecords() {
        return allDetailRecords;
    }

    /**
     * The given map is stored by reference, not copied.
     */
    public void setAllDetailRecords(Map<Integer, DimMembPermDetailRecord[]> allDetailRecords) {
        this.allDetailRecords = allDetailRecords;
    }
}
