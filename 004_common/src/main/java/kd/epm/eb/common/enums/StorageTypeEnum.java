/*
 * Enumerates data storage types, each pairing a localizable name with a string index from "0" to
 * "5". The two index lookups differ on a miss. getNameByIndex falls back to the STORAGE name,
 * while getStorageTypeEnumByIndex throws a RuntimeException with a localized message that names
 * the bad index.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 存储类型
 */
public enum  StorageTypeEnum
{
        DEFAULT(new MultiLangEnumBridge("",  "", ""),"0"),//默认
        LABEL(getLABELStr(),"1"),
        STORAGE(getSTORAGEStr(),"2"),
        SHARE(getSHAREStr(),"3"),//共享
        UNSHARE(getUNSHAREStr(),"4"),//不共享
        DYNAMIC(getDYNAMICStr(),"5");//动态计算

        private MultiLangEnumBridge name;

    public String getIndex() {
        return index;
    }

    private String                index;
        StorageTypeEnum(MultiLangEnumBridge name, String index){
            this.name = name;
            this.index = index;
        }

        public String getName(){
            return name.loadKDString();
        }

        /**
         * Returns the same field as getIndex, so the two accessors are interchangeable;
         * getStorageTypeEnumByIndex uses this one.
         */
        public String getOIndex(){ return  index;}

        /**
         * "4" yields the UNSHARE name, while null or "7" yields the STORAGE name, so a caller
         * cannot tell a miss from a real "2".
         */
        public static String getNameByIndex(String index) {
            for (StorageTypeEnum value : StorageTypeEnum.values()) {
                if(value.getIndex().equals(index)){
                    return value.getName();
                }
            }
            return STORAGE.getName();//默认为存储
        }

        /**
         * Strict variant: a null or unknown index reaches the throw, and the index is put into the
         * message through the %1 placeholder.
         */
        public static StorageTypeEnum getStorageTypeEnumByIndex(String index) {
            for (StorageTypeEnum storageTypeEnum : StorageTypeEnum.values()) {
                if(storageTypeEnum.getOIndex().equals(index)){
                    return storageTypeEnum;
                }
            }
            throw new RuntimeException(ResManager.loadResFormat("错误的数据存储类型:%1","StorageTypeEnum_0","epm-eb-common",new Object[]{index}));
        }

        /**
         * These factories are public, and every call returns a new bridge instance.
         */
        public static MultiLangEnumBridge getLABELStr(){
           return new MultiLangEnumBridge("标签",  "StorageTypeEnum_1", "epm-eb-common");//标签
        }

        public static MultiLangEnumBridge getSTORAGEStr(){
            return new MultiLangEnumBridge("存储",  "StorageTypeEnum_2", "epm-eb-common");//存储
        }

        public static MultiLangEnumBridge getSHAREStr(){
            return new MultiLangEnumBridge("共享",  "StorageTypeEnum_3", "epm-eb-common");//共享
        }

        public static MultiLangEnumBridge getUNSHAREStr(){
            return new MultiLangEnumBridge("不共享",  "StorageTypeEnum_4", "epm-eb-common");//不共享
        }

        public static MultiLangEnumBridge getDYNAMICStr(){
            return new MultiLangEnumBridge("动态计算",  "StorageTypeEnum_5", "epm-eb-common");//动态计算
        }
}
