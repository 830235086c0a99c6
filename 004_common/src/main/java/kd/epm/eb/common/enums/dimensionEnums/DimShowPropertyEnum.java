/*
 * Lists, for each member-tree page key, the member property keys that tree shows. ALL holds every
 * key used by the other constants plus a few more, such as modifydate and bizeffdate. Callers
 * resolve a page key with getEnumBySign and then read getShowlist; an unknown key throws instead
 * of falling back to ALL.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 维度成员显示属性
 */
public enum DimShowPropertyEnum {

     /**
      * Reached only through the key "all"; getEnumBySign never picks it as a default.
      */
     ALL("all", new String[]{
            "number",
            "name",
            "aggoprt",
            "storagetype",
            "accounttype",
            "drcrdirect",
            "datatype",
            "type",
            "currency",
            "isinnerorg",
            "effdate",
            "expdate",
            "formulaname",
             "vtype",
            "isagg",
             "creator",
             "createtime",
            "modifier",
            "modifytime",
            "modifydate",
            "description",
            "bizchangetype",
            "bizeffdate",
            "orgcata",
            "disable",
             "storagenodetail"
            }),
    /**
     * The only tree showing creator and creation time, and the only one listing organisation
     * category and currency.
     */
    ENTITY("epm_entitymembertree", new String[]{
            "number",
            "name",
            "orgcata",
            "currency",
            "creator",
            "createtime",
            "modifier",
            "modifytime",
            "description",
            "aggoprt",
            "disable"
    }),
    ACCOUNT("epm_accountmembertree", new String[]{
            "number",
            "name",
            "aggoprt",
            "storagetype",
            "accounttype",
            "drcrdirect",
            "modifier",
            "modifytime",
            "description",
            "disable"
    }),

    CURRENCY("epm_currencymembertree", new String[]{
            "number",
            "name",
            "modifier",
            "modifytime",
            "description"
    }), 
    AUDITTRIAL("epm_audittrialmembertree", new String[]{
            "number",
            "name",
            "modifier",
            "modifytime",
            "description",
            "aggoprt"
    }), 
    CHANGETYPE("epm_changetypemembertree", new String[]{
            "number",
            "name",
            "aggoprt",
            "formulaname",
            "modifier",
            "modifytime",
            "description"
    }), 
    VERSION("epm_versionmembertree", new String[]{
            "number",
            "name",
            "vtype",
            "modifier",
            "modifytime",
            "description",
     "disable"
    }), 
    DATATYPE("epm_datatypemembertree", new String[]{
            "number",
            "name",
            "modifier",
            "modifytime",
            "description",
            "description",
            "disable"
    }), 
    USERDEFINED("epm_userdefinedmembertree", new String[]{
            "number",
            "name",
            "modifier",
            "modifytime",
            "description",
            "aggoprt",
            "disable"
    }),
    /**
     * The only constant with effective and expiry dates, matching the effdate and expdate fields
     * MemberSelectFields queries for this tree.
     */
    BUDGETPERIOD("epm_bperiodmembertree", new String[]{
            "number",
            "name",
            "effdate",
            "expdate",
            "modifier",
            "modifytime",
            "description",
            "aggoprt"
    }),
    INTERNALCOMPANY("epm_icmembertree", new String[]{
            "number",
            "name",
            "modifier",
            "modifytime",
            "description",
     "disable"
    }),
    /**
     * The metric tree shows type, isagg and storagenodetail, which no other tree constant lists.
     */
    METRIC("epm_metricmembertree", new String[]{
            "number",
            "name",
            "type",
            "isagg",
            "modifier",
            "modifytime",
            "description",
            "disable",
            "storagenodetail"
    });

    /**
     * Page key; no two constants share one, so the lookup returns the single match.
     */
    private String sign;
    /**
     * Returned as is by getShowlist, so callers share this array and writes into it are seen by
     * later callers.
     */
    private String[] showlist;

    DimShowPropertyEnum(String sign, String[] showlist) {
        this.sign = sign;
        this.showlist = showlist;
    }

    public String getSign() {
        return sign;
    }

    public String[] getShowlist() {
        return showlist;
    }


    /**
     * Walks the constants in declaration order and compares with sign.equals, so a null sign
     * throws NullPointerException.
     */
    public static DimShowPropertyEnum getEnumBySign(String sign) {
        for(DimShowPropertyEnum value:DimShowPropertyEnum.values()){
            if(sign.equals(value.sign)){
                return value;
            }
        }
        // Unlike the operation table, there is no constant for analyseView or noButton, so those
        // keys land here too.
        throw new RuntimeException(String.format("not found DimTypesEnum by number:%s",sign));
    }
}
