/*
 * Defines five dimension-member permission kinds. Each kind has a distinct single-bit flag (1, 2,
 * 4, 8, 16), so a set of kinds fits into one byte. Each constant also carries a sequence index,
 * the front-end box key, a localized name, a group and a data-permission flag. Bit tests and
 * updates are delegated to DimMembPermUtil. Lookups by box key or by group scan values() linearly.
 */
package kd.epm.eb.common.permission.enums;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.permission.DimMembPermUtil;

public enum DimMembPermType {

    /** 授权 */
    GIVE(1, (byte)1, "give_box", getGIVE(), PermGroupEnum.DATA, false),
    /** 管理权 */
    MANAGER(2, (byte)2, "manager_box", getMANAGER(), PermGroupEnum.MANAGER, false),
    /** 数据读取 */
    READ(3, (byte)4, "read_box", getREAD(), PermGroupEnum.DATA, true),
    /** 数据写入 */
    WRITE(4, (byte)8, "write_box", getWRITE(), PermGroupEnum.DATA, true),
    /** 继承权 */
    DATAPERMEXTENDS(5, (byte)16, "extends_box", getEXTENDS(), PermGroupEnum.DATA, false),
            ;

    /**
     * True only for READ and WRITE; GIVE, MANAGER and DATAPERMEXTENDS are not data permissions.
     */
    private boolean isDataPerm;
    /** 权限序号 */
    private int index;
    private MultiLangEnumBridge name;
    /** 权限钥，前端用来找控件的key */
    private String boxKey;

    /**
     * MANAGER is the only MANAGER-group kind and the others are DATA; no constant uses ALL.
     */
    private PermGroupEnum permGroup;

    /** 权限位，权限在1个字节中的权限位，用于多个权限组合成1个字节，需为2的次幂的数 */
    private byte divNum;

    /**
     * @param index 权限序号
     * @param name 权限名称
     * @param permGroup 权限所在组
     * @param isDataPerm 是否是数据权
     */
    private DimMembPermType(int index, byte divNum, String boxKey, MultiLangEnumBridge name, PermGroupEnum permGroup, boolean isDataPerm) {
        this.index = index;
        this.name = name;
        this.divNum = divNum;
        this.boxKey = boxKey;
        this.permGroup = permGroup;
        this.isDataPerm = isDataPerm;
    }

    /**
     * 是否是数据权
     * 
     * @return
     */
    public boolean isDataPerm() {
        return this.isDataPerm;
    }

    public PermGroupEnum getPermGroup() {
        return this.permGroup;
    }

    public String getBoxKey() {
        return boxKey;
    }

    public byte getDivNum() {
        return this.divNum;
    }

    /**
     * Called from the constant arguments during enum initialization; this works because the
     * methods touch no static fields of the enum.
     */
    private static MultiLangEnumBridge getGIVE() {
    	return new MultiLangEnumBridge("授权权", "DimMembPermType_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getMANAGER() {
    	return new MultiLangEnumBridge("管理权", "DimMembPermType_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getREAD() {
    	return new MultiLangEnumBridge("数据读取", "DimMembPermType_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getWRITE() {
    	return new MultiLangEnumBridge("数据写入", "DimMembPermType_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEXTENDS() {
    	return new MultiLangEnumBridge("继承权", "DimMembPermType_5", "epm-eb-common");
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * The text is loaded on each call rather than stored as a string.
     */
    public String getName() {
    	return name.loadKDString();
    }

    /**
     * 有无该权限
     * 
     * @param allPermNum 所有权限值
     * @return true 有该权限，false 无该权限
     */

    public boolean hasPerm(byte allPermNum) {
        // The bit test itself lives in DimMembPermUtil, using this constant's divNum.
        return DimMembPermUtil.hasPerm(allPermNum, this);
    }

    /**
     * 设置权限值
     * 
     * @param allPermNum 所有权限值
     * @param hasPerm 是否有权限
     * @return 设置后的权限值
     */
    public byte setPermValue(byte allPermNum, boolean hasPerm) {
        return DimMembPermUtil.setPermValue(allPermNum, this, hasPerm);
    }

    /**
     * Casting keeps only the low 8 bits, so 257 becomes 1.
     */
    public byte setPermValue(int allPermNum, boolean hasPerm) {
        return DimMembPermUtil.setPermValue((byte)allPermNum, this, hasPerm);
    }


    /**
     * 通过boxKey获取权限枚举
     * 
     * @param boxKey
     * @return
     */
    public static DimMembPermType getPermTypeByBoxKey(String boxKey) {
        for (DimMembPermType permType : values()) {
            // Calls equals on the stored key, so a null argument yields null instead of throwing.
            if (permType.getBoxKey().equals(boxKey)) {
                return permType;
            }
        }
        // Unknown keys return null, so callers must check before use.
        return null;
    }

    /**
     * 按权限组获取枚举
     * 
     * @param permGroup
     * @return
     */
    public static List<DimMembPermType> getPermTypeListByGroup(PermGroupEnum permGroup) {
        // Passing ALL returns an empty list, because no constant belongs to that group.
        List<DimMembPermType> result = new ArrayList<DimMembPermType>(16);
        for (DimMembPermType permType : values()) {
            if (permGroup == permType.getPermGroup()) {
                result.add(permType);
            }
        }
        return result;
    }

    public static boolean hasNotDataPerm(byte permVal) {
        // Reports whether either permission outside the data group, MANAGER or GIVE, is present in
        // the packed value.
        return MANAGER.hasPerm(permVal) || GIVE.hasPerm(permVal);
    }

}
