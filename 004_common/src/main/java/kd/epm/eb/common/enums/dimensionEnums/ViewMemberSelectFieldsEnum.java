/*
 * Builds a comma-separated field list for member queries. Every result starts with the common
 * fields, and a matching member key appends its extra fields.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum ViewMemberSelectFieldsEnum {

    common("","id,name,number,dseq,parent,aggoprt,modifier,modifydate,isleaf,level,disable"),
    /**
     * The leading comma lets this list be appended directly after common's list.
     */
    Entity_V("epm_entitymembertree",",isinnerorg,isouterorg");

    private String memberKey;
    private String selectFileds;

    ViewMemberSelectFieldsEnum(String memberKey,String selectFileds){
        this.memberKey=memberKey;
        this.selectFileds =selectFileds;
    }

    /**
     * For "epm_entitymembertree" the result is the common list plus ",isinnerorg,isouterorg". An
     * unknown or null key yields the common list alone.
     */
    public static String getSelectFields(String memberKey){
        StringBuilder sb = new StringBuilder(common.selectFileds);
        for(ViewMemberSelectFieldsEnum value:values()){
            if(value.memberKey.equals(memberKey)){
                sb.append(value.selectFileds);
                return sb.toString();
            }
        }
        return sb.toString();
    }
}
