/*
 * Holds one user's cached permissions for a dimension key: either single-dimension read and write
 * bitsets kept in a two-slot array, or a list of multi-dimension permission rows. The cache
 * compares the version and related group ids to detect stale entries. Capacity and load time drive
 * its size accounting and its oldest-first eviction.
 */
package kd.epm.eb.common.cache.impl.perm;

import java.util.BitSet;
import java.util.List;
import java.util.Set;

public class MemberPermCacheItem {
    /**
     * 用户的所有组
     */
    private Set<Long> refUserGroups;

    /**
     * Compared with the current version on each lookup; a mismatch drops the entry.
     */
    private Long version;
    /**
     * 当前占用容量
     */
    private int capacity;
    /**
     * 数据加载时间
     */
    private long loadTime;
    /**
     * 按成员授权的权限位信息，0：数据读权限，1：数据写权限
     */
    private BitSet[] singleDimPermInfo;

    /**
     * 多维的权限行，如果无，则跟singleDimPermInfo相对应
     */
    private List<RowRecord> multiDimPermInfo;

    // 是否是空对象，无权限的也会标记为空对象，如果多维的则指多维里权限组合无权限
    // 如果是组合维度且该值为true，则multiDimPermInfo也为null
    private boolean isEmpty;

    public MemberPermCacheItem() {
    }

    /**
     * Single-dimension form; either bitset may be null, and the row list stays null.
     */
    public MemberPermCacheItem(Long version, int capacity, long loadTime, BitSet singleDimReadPermInfo, BitSet singleDimWritePermInfo) {
        this.version = version;
        this.capacity = capacity;
        this.loadTime = loadTime;
        this.singleDimPermInfo = new BitSet[2];
        this.singleDimPermInfo[0] = singleDimReadPermInfo;
        this.singleDimPermInfo[1] = singleDimWritePermInfo;
    }

    /**
     * Multi-dimension form; the bitset array stays null, so both single-dimension getters return
     * null.
     */
    public MemberPermCacheItem(Long version, int capacity, long loadTime, List<RowRecord> multiDimPermInfo) {
        this.version = version;
        this.capacity = capacity;
        this.loadTime = loadTime;
        this.multiDimPermInfo = multiDimPermInfo;
    }

    public Long getVersion() {
        return version;
    }

    public int getCapacity() {
        return capacity;
    }

    public long getLoadTime() {
        return loadTime;
    }

    /**
     * Returns null when no array was created, as with the multi-dimension and no-argument
     * constructors.
     */
    public BitSet getSingleDimReadPermInfo() {
        return singleDimPermInfo == null ? null : singleDimPermInfo[0];
    }

    public BitSet getSingleDimWritePermInfo() {
        return singleDimPermInfo == null ? null : singleDimPermInfo[1];
    }

    /**
     * Either setter creates the two-slot array on first use, so an item built empty can receive
     * bits later, as the cache's merge does.
     */
    public void setSingleDimReadPermInfo(BitSet permInfo) {
        if (this.singleDimPermInfo == null) {
            this.singleDimPermInfo = new BitSet[2];
        }
        this.singleDimPermInfo[0] = permInfo;
    }

    public void setSingleDimWritePermInfo(BitSet permInfo) {
        if (this.singleDimPermInfo == null) {
            this.singleDimPermInfo = new BitSet[2];
        }
        this.singleDimPermInfo[1] = permInfo;
    }

    public List<RowRecord> getMultiDimPermInfo() {
        return multiDimPermInfo;
    }

    public static MemberPermCacheItem getEmptyItem(Long versionId) {
        MemberPermCacheItem item = new MemberPermCacheItem();
        item.isEmpty = true;
        item.version = 0L;
        return item;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }


    public void setMultiDimPermInfo(List<RowRecord> multiDimPermInfo) {
        this.multiDimPermInfo = multiDimPermInfo;
    }

    public void setEmpty(boolean empty) {
        isEmpty = empty;
    }

    public Set<Long> getRefUserGroups() {
        return refUserGroups;
    }

    public void setRefUserGroups(Set<Long> refUserGroups) {
        this.refUserGroups = refUserGroups;
    }
}
