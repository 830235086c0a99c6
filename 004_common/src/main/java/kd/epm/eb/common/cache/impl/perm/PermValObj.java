/*
 * Accumulates permission bits for a fixed list of types and tells when all of them are granted.
 * The constructor folds every type's bit into allPermVal once. updateVal sets bits in permVal, and
 * hasAllPerm compares the two.
 */
package kd.epm.eb.common.cache.impl.perm;

import java.util.List;

import kd.epm.eb.common.permission.enums.DimMembPermType;

public class PermValObj {
    /**
     * 当前权限类型对应的权限值
     */
    private byte permVal = 0;

    /**
     * 查询符合条件的所有权限类型对应的权限值
     */
    private byte allPermVal;

    /**
     * 包含的权限类型
     */
    private List<DimMembPermType> permTypes;

    public PermValObj(List<DimMembPermType> permTypes) {
        this.permTypes = permTypes;
        for (DimMembPermType permType : permTypes) {
            allPermVal = permType.setPermValue(allPermVal, true);
        }
    }

    public byte getPermVal() {
        return permVal;
    }

    // 目前业务是只要其中一个有权限即可
    public void updateVal(DimMembPermType permType) {
        permVal = permType.setPermValue(permVal, true);
    }

    // 目前业务是只要其中一个有权限即可
    public void updateVal(byte sourcePermVal) {
        // Copies only the bits of the listed types; other bits in the source are ignored.
        for (DimMembPermType permType : permTypes) {
            if (permType.hasPerm(sourcePermVal)) {
                permVal = permType.setPermValue(permVal, true);
            }
        }
    }


    /**
     * 如果包含的权限种类都满足就返回true
     */
    public boolean hasAllPerm() {
        // Example: with types read and write, this is false after updateVal(READ) and true once
        // WRITE is also updated.
        return permVal == allPermVal;
    }

    public byte getAllPermVal() {
        return allPermVal;
    }

    public List<DimMembPermType> getPermTypes() {
        return permTypes;
    }

    public void setPermVal(byte permVal) {
        this.permVal = permVal;
    }

    /**
     * Resets only the collected bits and keeps the types and allPermVal for reuse.
     */
    public void init() {
        permVal = 0;
    }

}
