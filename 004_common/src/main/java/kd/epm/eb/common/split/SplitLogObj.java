/*
 * Builds one split-log record as an eight-slot Object array ready to save: a generated global id,
 * bill number, template number, changed values as text, row id, user id, modification time and
 * model id. Every constructor fills slot 0 with a new id. setChangedVals prefixes the JSON of the
 * changed values with the sign and a colon, and caps the result at 2000 characters.
 */
package kd.epm.eb.common.split;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;

public class SplitLogObj {
    /**
     * Slot positions are fixed, and getSaveObj hands out the array by position, so reordering the
     * slots changes the record. The no-arg constructor leaves slots 1 to 7 null.
     */
    private Object[] objs = new Object[8];

    /**
     * Defaults to empty, so the seven-argument constructor writes changed values as ":" followed
     * by the JSON, with no sign before the colon.
     */
    private String sign = "";

    public SplitLogObj(){
        objs[0] = GlobalIdUtil.genGlobalLongId();
    }
    /**
     * sign must be assigned before setChangedVals runs, because that method reads it: with sign
     * "A" and a null map, slot 3 becomes "A:{}".
     */
    public SplitLogObj(String sign, String splitBillNumber, String templateNumber, Map<String, Object> changedVals, Long rowId, Long userId, Timestamp modifyTime,Long modelId){
        this.sign = sign;
        objs[0] = GlobalIdUtil.genGlobalLongId();
        objs[1] = splitBillNumber;
        objs[2] = templateNumber;
        setChangedVals(changedVals);
        objs[4] = rowId;
        objs[5] = userId;
        objs[6] = modifyTime;
        objs[7] = modelId;
    }

    public SplitLogObj(String splitBillNumber, String templateNumber, Map<String, Object> changedVals, Long rowId, Long userId, Timestamp modifyTime,Long modelId){
        objs[0] = GlobalIdUtil.genGlobalLongId();
        objs[1] = splitBillNumber;
        objs[2] = templateNumber;
        setChangedVals(changedVals);
        objs[4] = rowId;
        objs[5] = userId;
        objs[6] = modifyTime;
        objs[7] = modelId;
    }

    public void setSplitBillNumber(String splitBillNumber) {
        objs[1] = splitBillNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        objs[2] = templateNumber;
    }

    /**
     * Final because the constructors call it, and an overriding method would run before a subclass
     * was initialized. A null map is written as "{}", so slot 3 is never null after a constructor
     * that takes changedVals.
     */
    public final void setChangedVals(Map<String, Object> changedVals) {
        String valStr;
        if (changedVals == null){
            valStr = sign + ":" + "{}";
        }else {
            valStr = sign + ":" + SerializationUtils.toJsonString(changedVals);
        }
        //截取2000的长度
        if (valStr.length() > 2000){
            valStr = valStr.substring(0, 2000);
        }
        objs[3] = valStr;
    }

    public void setRowId(Long rowId) {
        objs[4] = rowId;
    }

    public void setUserId(Long userId) {
        objs[5] = userId;
    }

    public void setModifyTime(Timestamp modifyTime) {
        objs[6] = modifyTime;
    }

    /**
     * Returns the internal array itself, so later setter calls show through it, and writes to the
     * returned array change this record.
     */
    public Object[] getSaveObj(){
        return objs;
    }
}
