/*
 * Holds one t_eb_membpermupdatelog row as an 11-slot array in the insert's column order. The row
 * is filled either at once by the full constructor or slot by slot through setters after the
 * no-arg constructor. EbMembPermLogHelper.addOpLog(List) passes getValues straight into the batch
 * insert. Slots never set are written as null.
 */
package kd.epm.eb.common.membpermlog;

import java.sql.Timestamp;
import java.util.Date;

import kd.epm.eb.common.utils.GlobalIdUtil;

public class PermOpLogObj {

    /**
     * The slots are: 0 id, 1 operating user, 2 model, 3 dim short numbers, 4 bcr id, 5 and 6
     * target user, 7 perm code, 8 log text, 9 time, 10 op code.
     */
    private Object[] values = new Object[11];

    public PermOpLogObj(Long modelId,
                        String dimShortNumStr,
                        Long bcrId,
                        Long targetUser,
                        MembPermType permType,
                        String logInfo,
                        Long opUser,
                        Date opTime,
                        MembPermOpType opType) {
        this.values[0] = GlobalIdUtil.genGlobalLongId();
        this.values[1] = opUser;
        this.values[2] = modelId;
        this.values[3] = dimShortNumStr;
        this.values[4] = bcrId;
        this.values[5] = targetUser;
        this.values[6] = targetUser;
        this.values[7] = permType.getValue();
        // Here the log text is kept at full length, and only null is replaced by an empty string.
        this.values[8] = logInfo == null ? "" : logInfo;
        // opTime, permType and opType must be non-null, because each is dereferenced.
        this.values[9] = new Timestamp(opTime.getTime());
        this.values[10] = opType.getValue();
    }

    public PermOpLogObj() {
        // Even a row built with the no-arg constructor gets its id at once, and its log text
        // starts as "" rather than null.
        this.values[0] = GlobalIdUtil.genGlobalLongId();
        this.values[8] = "";
    }

    public void setOpUser(Long opUser) {
        this.values[1] = opUser;
    }

    public void setModel(Long modelId) {
        this.values[2] = modelId;
    }

    public void setDimShortNumStr(String dimShortNumStr) {
        this.values[3] = dimShortNumStr;
    }

    public void setBcrId(Long bcrId) {
        this.values[4] = bcrId;
    }

    public void setTargetUser(Long targetUser) {
        // Both target columns always receive the same user.
        this.values[5] = targetUser;
        this.values[6] = targetUser;
    }

    public void setPermType(MembPermType permType) {
        this.values[7] = permType.getValue();
    }

    public void setLogInfo(String logInfo) {
        this.values[8] = logInfo == null ? "" : logInfo;
    }

    public void setOpTime(Date opTime) {
        this.values[9] = new Timestamp(opTime.getTime());
    }

    public Object[] getValues() {
        // The live array is returned, so setter calls made before saving change what gets
        // inserted.
        return this.values;
    }

    public void setOpType(MembPermOpType opType) {
        this.values[10] = opType.getValue();
    }

}
