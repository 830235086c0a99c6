/*
 * Lists, for each budget member-tree page key, the member property keys shown for that tree. ALL
 * holds every key the other constants use, plus extras such as datatype, isinnerorg and
 * bizchangetype. getEnumBySign resolves a page key to its constant and throws when none matches,
 * so trees without a constant here, such as the metric or budget period trees, cannot be looked
 * up.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 维度成员显示属性
 */
public enum EbDimShowPropertyEnum {

     /**
      * Picked only for the key "all", never as a fallback for unknown keys.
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
            "modifier",
            "modifytime",
            "modifydate",
            "description",
            "bizchangetype",
            "bizeffdate",
            "orgcata"
            }),
    /**
     * The entity tree shows storage type here, which DimShowPropertyEnum's entity list does not.
     */
    ENTITY("epm_entitymembertree", new String[]{
            "number",
            "name",
            "orgcata",
            "currency",
            "storagetype",
            "modifier",
            "modifytime",
            "description",
            "aggoprt"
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
            "description"
    }),
    /**
     * The period tree is the only one with effective and expiry dates, in line with the effdate
     * and expdate fields EbMemberSelectFields queries for it.
     */
    PERIOD("epm_periodmembertree", new String[]{
            "number",
            "name",
            "effdate",
            "expdate",
            "modifier",
            "modifytime",
            "description"
    }),

    /**
     * The year tree shows only the common identity and modification properties.
     */
    YEAR("epm_yearmembertree", new String[]{
            "number",
            "name",
            "modifier",
            "modifytime",
            "description"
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
            "description"
    }), 
    CHANGETYPE("epm_changetypemembertree", new String[]{
            "number",
            "name",
            "aggoprt",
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
            "description"
    }), 
    DATATYPE("epm_datatypemembertree", new String[]{
            "number",
            "name",
            "modifier",
            "modifytime",
            "description",
            "description"
    }),
    /**
     * The user-defined tree adds storage type, matching the storagetype field queried for it.
     */
    USERDEFINED("epm_userdefinedmembertree", new String[]{
            "number",
            "name",
            "storagetype",
            "modifier",
            "modifytime",
            "description"
    }),
    INTERNALCOMPANY("epm_icmembertree", new String[]{
            "number",
            "name",
            "modifier",
            "modifytime",
            "description"
    });

    private String sign;
    /**
     * Returned as is by getShowlist, so callers share the array.
     */
    private String[] showlist;

    EbDimShowPropertyEnum(String sign, String[] showlist) {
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
     * A linear scan in declaration order with sign.equals, so a null sign throws
     * NullPointerException.
     */
    public static EbDimShowPropertyEnum getEnumBySign(String sign) {
        for(EbDimShowPropertyEnum value: EbDimShowPropertyEnum.values()){
            if(sign.equals(value.sign)){
                return value;
            }
        }
        // An unknown key ends in a RuntimeException carrying the key.
        throw new RuntimeException(String.format("not found DimTypesEnum by number:%s",sign));
    }
}
