/*
 * Data storage types, each with a localized name and a one-character string index from "0" to "5".
 * Two parsers map strings back to constants under different rules. stringToStorageType treats null
 * or empty as DEFAULT and accepts only "1" to "5", while getStorageTypeEnumByIndex matches any
 * index exactly, "0" included. The isShare overloads test for SHARE, and the String overload goes
 * through the first parser.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum StorageTypeEnum {
	DEFAULT("", "0"), LABEL(getLABELStr(), "1"), STORAGE(getSTORAGEStr(), "2"), SHARE(getSHAREStr(), "3"), UNSHARE
			(getUNSHAREStr(), "4"), DYNAMIC(getDYNAMICStr(), "5");

	public final MultiLangEnumBridge name;
	public final String index;

	StorageTypeEnum(MultiLangEnumBridge name, String index) {
		this.name = name;
		this.index = index;
	}
	/**
	 * Only DEFAULT uses this constructor; it wraps the raw text in a bridge with an empty key and
	 * an empty project.
	 */
	StorageTypeEnum(String name, String index) {
		this.name = new MultiLangEnumBridge(name, "", "");
		this.index = index;
	}

	public String getName() {
		return name.loadKDString();
	}

	public String getOIndex() {
		return index;
	}

	/**
	 * Examples: null or "" gives DEFAULT and "3" gives SHARE. "34" fails the length check, and "0"
	 * reaches the default branch and throws, even though DEFAULT's index is "0".
	 */
	public static StorageTypeEnum stringToStorageType(String value) {
		if (value == null || value.length() == 0) {
			return DEFAULT;
		} else if (value.length() > 1) {
			throw new RuntimeException(ResManager.loadResFormat("错误的数据存储类型:%1", "StorageTypeEnum_0",
					"epm-eb-common", value));
		}

		switch (value.charAt(0)) {
		case '1':
			return LABEL;
		case '2':
			return STORAGE;
		case '3':
			return SHARE;
		case '4':
			return UNSHARE;
		case '5':
			return DYNAMIC;
		default:
			throw new RuntimeException(ResManager.loadResFormat("错误的数据存储类型:%1", "StorageTypeEnum_0",
					"epm-eb-common", value));
		}
	}


	/**
	 * Parses first, so any string the parser rejects throws here instead of returning false. Null
	 * or empty parses to DEFAULT and so returns false.
	 */
	public static boolean isShare(String storageType) {
		return isShare(stringToStorageType(storageType));
	}

	public static boolean isShare(StorageTypeEnum storageType) {
		return StorageTypeEnum.SHARE == storageType;
	}

	/**
	 * @param index
	 * 根据数据存储类型枚举下标获取对应enum
	 */
	public static StorageTypeEnum getStorageTypeEnumByIndex(String index){
		// Exact, case-sensitive match on index. A null index matches nothing and throws, while "0"
		// returns DEFAULT.
		StorageTypeEnum[] storageTypeEnums = StorageTypeEnum.values();
		for (StorageTypeEnum storageTypeEnum : storageTypeEnums) {
			if (storageTypeEnum.getOIndex().equals(index)) return storageTypeEnum;
		}
		throw new RuntimeException(ResManager.loadResFormat("错误的数据存储类型:%1", "StorageTypeEnum_0",
				"epm-eb-common", index));
	}

	/**
	 * These factories are public, unlike the label factories of the other enums here, so other
	 * code can build the same labels. Being static methods, they can be called while the constants
	 * are constructed.
	 */
	public static MultiLangEnumBridge getLABELStr() {
		return new MultiLangEnumBridge("标签", "StorageTypeEnum_1","epm-eb-common");
	}

	public static MultiLangEnumBridge getSTORAGEStr() {
		return new MultiLangEnumBridge("存储", "StorageTypeEnum_2","epm-eb-common");
	}

	public static MultiLangEnumBridge getSHAREStr() {
		return new MultiLangEnumBridge("共享", "StorageTypeEnum_3","epm-eb-common");
	}
	public static MultiLangEnumBridge getUNSHAREStr() {
		return new MultiLangEnumBridge("不共享", "StorageTypeEnum_4","epm-eb-common");
	}

	public static MultiLangEnumBridge getDYNAMICStr() {
		return new MultiLangEnumBridge("动态计算", "StorageTypeEnum_5","epm-eb-common");
	}


}
