/*
 * Maps a member-tree key to the property names shown as list columns. ALL, keyed "all", holds the
 * widest list, and each other constant's list is a subset of it. getShowList returns the array of
 * the first constant whose key equals the argument. It throws when no constant matches instead of
 * returning null.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 属视页面列表显示属性枚举
 */
public enum ViewShowProperyEnum {
    ALL("all",new String[]{"number","name","aggoprt","storagetype","accounttype","drcrdirect","datatype",
            "currency","isinnerorg","effdate","expdate","formulaname","vtype","isagg","modifier","modifytime","modifydate","description",
            "bizchangetype","bizeffdate","orgcata","disable"}),
    ENTITY("epm_entitymembertree",new String[]{"number","name","modifier","modifydate","orgcata","disable"}),
    AUDITTRIAL("epm_audittrialmembertree",new String[]{"number","name","modifier","modifydate","description"}),
    CHANGETYPE("epm_changetypemembertree",new String[]{"number","name","aggoprt","formulaname","modifier","modifytime"}),
    USERDEFINED("epm_userdefinedmembertree",new String[]{"number","name","modifier","modifydate","disable"}),
    BUDGETPERIOD("epm_bperiodmembertree",new String[]{"number","name","effdate","expdate","modifier","modifydate"}),
    INTERNALCOMPANY("epm_icmembertree",new String[]{"number","name","modifier","modifydate","disable"});

    private String sign;
    private String[] showlist;

    ViewShowProperyEnum(String sign, String[] showlist) {
        this.sign = sign;
        this.showlist = showlist;
    }

    /**
     * Returns the constant's own array, so a caller that edits it changes what later calls return.
     * A null sign throws NullPointerException, and an unknown sign throws RuntimeException.
     */
    public static String[] getShowList(String sign){
        for(ViewShowProperyEnum d:ViewShowProperyEnum.values()){
            if(sign.equals(d.sign)){
                return d.showlist;
            }
        }
        throw new RuntimeException(String.format("not found DimTypesEnum by number:%s", sign));
    }
}
