/*
 * Serves as a hashable key over an array of member values in which slot 0 takes part in neither
 * hashCode nor equals, so keys differing only there match. The hash is computed lazily and cached,
 * and is recomputed when setKeys replaces the array. The detail flag and origin-cell fields only
 * carry data and are ignored by equality. The of factory leaves slot 0 empty and puts the given
 * values after it.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.Arrays;

public class MembersKey implements Serializable {


    /** 维度按照Dimension排序 */
    private Object[] keys;
    /**
     * 0 means not yet computed; if the mixed hash happens to be 0 it is recomputed on every call.
     * Changing the array in place after hashing leaves the cached value stale.
     */
    private transient int hashcode = 0;
    /** 是否为明细成员 */
    private boolean isDetail = false;
    /** 原始成员单元格标识符 */
    private String originCellKey;
    /** 原始成员单元格 */
    private String[] originCellMeta;

    public MembersKey() {
    }

    public MembersKey(Object[] keys) {
        this.keys = keys;
    }

    public MembersKey(Object[] keys, boolean isDetail) {
        this(keys);
        this.isDetail = isDetail;
    }

    public MembersKey(Object[] keys, String originCellKey, String[] originCellMeta, boolean isDetail) {
        this(keys, isDetail);
        this.originCellKey = originCellKey;
        this.originCellMeta = originCellMeta;
    }

    public void setKeys(Object[] keys) {
        this.keys = keys;
        initHashCode();
    }

    public Object[] getKeys() {
        return keys;
    }

    public boolean isDetail() {
        return isDetail;
    }

    public void setDetail(boolean detail) {
        isDetail = detail;
    }

    @Override
    public int hashCode() {
        if(this.hashcode != 0) {
            return this.hashcode;
        }
        initHashCode();
        return this.hashcode;
    }

    public void initHashCode(){
        int hash = 1315423911;

        // 下标0不参与计算
        int len = keys.length;
        for (int i = 1; i < len; i++) {
            if(keys[i] == null)
                continue;
            // Each non-null value from slot 1 on is mixed in with int overflow wrapping; null
            // slots are skipped, so a one-slot array keeps the seed 1315423911.
            hash ^= ((hash << 5) + keys[i].hashCode() + (hash >>> 2));
        }
        this.hashcode = hash;
    }

    @Override
    public boolean equals(Object other) {
        if(other instanceof MembersKey){
            Object[] oKeys = ((MembersKey) other).keys;
            // Arrays of different length never match; a slot matches when both values are equal or
            // both are null.
            if(oKeys.length == this.keys.length) {
                // 下标0不参与比较
                for (int i = 1, len = this.keys.length; i < len; i++) {
                    if (keys[i] != null && !keys[i].equals(oKeys[i])) {
                        return false;
                    }
                    else if (oKeys[i] != null && !oKeys[i].equals(keys[i])) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public String getOriginCellKey() {
        return originCellKey;
    }

    public void setOriginCellKey(String originCellKey) {
        this.originCellKey = originCellKey;
    }

    public String[] getOriginCellMeta() {
        return originCellMeta;
    }

    public void setOriginCellMeta(String[] originCellMeta) {
        this.originCellMeta = originCellMeta;
    }

    public static MembersKey of(String[] metas) {
        if (metas == null || metas.length == 0) {
            return null;
        }

        // Metas fill slots 1 to n and slot 0 stays null, so three metas give a four-slot key
        // hashed over all three; null or empty input gives null.
        Object[] values = new Object[metas.length + 1];
        System.arraycopy(metas, 0, values, 1, metas.length);
        return new MembersKey(values);
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}
