/*
 * Builds the field list for querying dimension members: the common fields, then the extra fields
 * of the tree whose page key matches, each extra string starting with a comma. Compared with the
 * budget list, the common part also selects modifier.number and disable but not level.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum MemberSelectFields {
    common("","id,name,number,dseq,parent,modifier.id,modifier.number,modifier.name,modifyTime,isleaf,description,disable"),
    Entity("epm_entitymembertree",",aggoprt,currency.id,currency.number,currency.name," +
            "isinnerorg,isouterorg,creator.id,creator.name,createtime"),

    Account("epm_accountmembertree",",aggoprt,storagetype,accounttype,drcrdirect"),
    Version("epm_versionmembertree",",vtype"),
    ChangeType("epm_changetypemembertree",",aggoprt"),
    BgPeriod("epm_bperiodmembertree",",aggoprt,effdate,expdate"),
    AuditTrail("epm_audittrialmembertree",",aggoprt"),
    Define("epm_userdefinedmembertree",",aggoprt"),
    Metric("epm_metricmembertree", ",datatype,isagg,storagenodetail");

    private String memberKey;
    private String selectFields;

    MemberSelectFields(String memberKey, String selectFields) {
        this.memberKey = memberKey;
        this.selectFields = selectFields;
    }

    /**
     * Stops at the first match. For example, "epm_metricmembertree" adds
     * ",datatype,isagg,storagenodetail", and an unknown key returns the common fields only.
     */
    public static String getSelectFields(String memberKey) {
        StringBuilder sb = new StringBuilder(common.selectFields);
        for (MemberSelectFields value : values()) {
            if (memberKey.equals(value.memberKey)){
                sb.append(value.selectFields);
                break;
            }
        }

        return sb.toString();
    }
}
