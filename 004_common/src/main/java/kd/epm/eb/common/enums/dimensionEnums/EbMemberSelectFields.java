/*
 * Builds the comma-separated field list for querying budget dimension members. The common fields
 * always come first, and if the page key matches a tree constant, that tree's extra fields follow.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * @Description 维度成员查询的对应字段
 */
public enum EbMemberSelectFields {
    common("","id,name,number,dseq,parent,modifier.id,modifier.name,modifyTime,isleaf,level,description"),
    Entity("epm_entitymembertree",",currency.id,currency.name,isinnerorg,isouterorg,storagetype,aggoprt"),
    Version("epm_versionmembertree",",vtype"),
    Account("epm_accountmembertree",",accounttype,storagetype,aggoprt,drcrdirect"),
    ChangeType("epm_changetypemembertree",",aggoprt"),
    Period("epm_periodmembertree",",effdate,expdate"),
    DEFINE("epm_userdefinedmembertree",",storagetype");

    private String memberKey;
    private String selectFileds;

    EbMemberSelectFields(String memberKey, String selectFileds) {
        this.memberKey = memberKey;
        this.selectFileds = selectFileds;
    }

    /**
     * Each extra string starts with a comma, so plain appending keeps the list valid. For example,
     * "epm_versionmembertree" yields the common fields then ",vtype", and an unknown key yields
     * the common fields alone.
     */
    public static String getSelectFields(String memberKey) {
        StringBuilder sb = new StringBuilder(common.selectFileds);
        for (EbMemberSelectFields value : values()) {
            if (memberKey.equals(value.memberKey)){
                sb.append(value.selectFileds);
                break;
            }
        }

        return sb.toString();
    }
}
