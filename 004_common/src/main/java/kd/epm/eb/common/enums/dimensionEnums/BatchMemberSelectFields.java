package kd.epm.eb.common.enums.dimensionEnums;

public enum BatchMemberSelectFields {

    /**
     * The base list has a space in "level ,"; the field names are joined as text, so every entry
     * in this enum must keep exact spelling.
     */
    common("", "id,name,number,dseq,parent,aggoprt,isleaf,level ,description"),
    /**
     * The extra lists start with a comma because they are appended directly to the common list.
     */
    Entity("epm_entitymembertree", ",currency,isinnerorg,owner,executor"),
    Version("epm_versionmembertree", ",vtype"),
    ChangeType("epm_changetypemembertree", ",changeway"),
    Define( "epm_userdefinedmembertree",",datatype"),
    Metric("epm_metricmembertree",",datatype,isagg");

    private String memberKey;

    private String selectFileds;

    BatchMemberSelectFields(String memberKey, String selectFileds) {
        this.memberKey = memberKey;
        this.selectFileds = selectFileds;
    }

    /**
     * Memberkeys with no match, including "" (common itself is skipped) get only the common
     * fields; a null memberKey never matches and also returns only the common list.
     */
    public static String getSelectFields(String memberKey){
        StringBuilder sb = new StringBuilder(common.selectFileds);
        for(BatchMemberSelectFields value:BatchMemberSelectFields.values()){
            if(value != common && value.memberKey.equals(memberKey)){
                sb.append(value.selectFileds);
                return sb.toString();
            }
        }
        return sb.toString();
    }
}
