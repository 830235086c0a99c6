/*
 * Carries the state needed while resolving extended permission dependencies for a single row. It
 * holds the reference records grouped under a Long key, the current user id, the row index and
 * that row's permission value as a byte. The constructor fixes all four values, and they are
 * exposed only through getters.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.perm.RefRowRecord;

/**
 * 解析扩展权限依赖信息
 */
public class PermRowParseInfo {
    /**
     * 所有领域模型权限记录引用关系
     */
    private Map<Long, List<RefRowRecord>> allRefRowRecords;

    private Long currentUid;

    private int currRowIndex;

    private byte currentRowPermVal;

    public PermRowParseInfo(Map<Long, List<RefRowRecord>> allRefRowRecords, Long currentUid, int currRowIndex, byte currentRowPermVal) {
        this.allRefRowRecords = allRefRowRecords;
        this.currentUid = currentUid;
        this.currRowIndex = currRowIndex;
        this.currentRowPermVal = currentRowPermVal;
    }

    public Map<Long, List<RefRowRecord>> getAllRefRowRecords() {
        return allRefRowRecords;
    }

    public Long getCurrentUid() {
        return currentUid;
    }

    public int getCurrRowIndex() {
        return currRowIndex;
    }

    public byte getCurrentRowPermVal() {
        return currentRowPermVal;
    }
}
