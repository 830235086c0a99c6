/*
 * Catalogue of base-data kinds used by decomposition, each pairing a stored entity name, a lookup
 * key and a multilingual label. AdjustDecomposeUtil reads AUDITTRAIL's entity name for its
 * queries, and loadByKey maps a key back to its constant.
 */
package kd.epm.eb.common.decompose;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum  BasedataEnum {

    /**
     * 线索
     */
    AUDITTRAIL("epm_audittrialmembertree", "audittrail", getAuditTrailCn()),

    /**
     * 体系
     */
    MODEL("epm_model", "model", getModelCn()),

    /**
     * 业务模型
     */
    BUSINESSMODEL("eb_businessmodel", "bizmodel", getBusinessModelCn()),

    /**
     * 数据集
     */
    DATASET("eb_dataset", "dataset", getDatasetCn()),

    /**
     * 用户
     */
    USER("bos_user", "modifyoperator", getUserCn())


    ;


    private String entityName;
    private String key;
    /**
     * The label is resolved through loadKDString on each getCnName call rather than stored as a
     * plain string.
     */
    private MultiLangEnumBridge cnName;


    private static  MultiLangEnumBridge getUserCn(){
        return new MultiLangEnumBridge("用户", "BasedataEnum_0", "epm-eb-business");
    }

    private static  MultiLangEnumBridge getDatasetCn(){
        return new MultiLangEnumBridge("数据集", "BasedataEnum_1", "epm-eb-business");
    }


    private static  MultiLangEnumBridge getBusinessModelCn(){
        return new MultiLangEnumBridge("业务模型", "BasedataEnum_2", "epm-eb-business");
    }


    private static  MultiLangEnumBridge getModelCn(){
        return new MultiLangEnumBridge("体系", "BasedataEnum_3", "epm-eb-business");
    }


    private static  MultiLangEnumBridge getAuditTrailCn(){
        return new MultiLangEnumBridge("线索", "BasedataEnum_4", "epm-eb-business");
    }



    BasedataEnum(String entityName, String key, MultiLangEnumBridge cnName) {
        this.entityName = entityName;
        this.key = key;
        this.cnName = cnName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getKey() {
        return key;
    }

    public String getCnName(){
        return this.cnName.loadKDString();
    }

    /**
     * Linear scan over all constants comparing getKey() with the argument; an unknown or null key
     * returns null. For example, "dataset" gives DATASET, but "user" gives null because USER's key
     * is "modifyoperator".
     */
    public static BasedataEnum loadByKey(String key){
        BasedataEnum[] values = BasedataEnum.values();
        for (BasedataEnum basedataEnum : values) {
            if(basedataEnum.getKey().equals(key)){
                return basedataEnum;
            }
        }
        return null;
    }
}
