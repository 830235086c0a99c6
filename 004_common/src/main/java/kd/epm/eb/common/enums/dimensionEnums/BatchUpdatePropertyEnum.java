/*
 * Maps each dimension member tree form, by its sign, to the member properties shown for batch
 * update, with ALL under the sign "all"; getEnumBySign finds the list for a given form.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum BatchUpdatePropertyEnum {
    /**
     * ALL holds every property listed in any other constant, plus changeway, which no other
     * constant lists.
     */
    ALL("all", new String[]{"number", "name", "aggoprt", "storagetype", "accounttype", "drcrdirect","datatype","currency","owner","executor","changeway","vtype","isagg","description"}),
    ENTITY("epm_entitymembertree", new String[]{"number", "name", "aggoprt", "currency", "owner","executor","description"}),
    ACCOUNT("epm_accountmembertree", new String[]{"number", "name", "aggoprt", "storagetype", "accounttype","drcrdirect","description"}),
    PERIOD("epm_periodmembertree", new String[]{"number", "name", "aggoprt","description"}),
    YEAR("epm_yearmembertree", new String[]{"number", "name", "aggoprt","description"}),
    CURRENCY("epm_currencymembertree", new String[]{"number", "name", "aggoprt","description"}),
    AUDITTRIAL("epm_audittrialmembertree", new String[]{"number", "name", "aggoprt","description"}),
    CHANGETYPE("epm_changetypemembertree", new String[]{"number", "name", "aggoprt","description"}),
    VERSION("epm_versionmembertree", new String[]{"number", "name", "aggoprt","vtype","description"}),
    DATATYPE("epm_datatypemembertree", new String[]{"number", "name", "aggoprt","description"}),
    INTERNALCOMPANY("epm_icmembertree", new String[]{"number", "name", "aggoprt","description"}),
    BUDGETPERIOD("epm_bperiodmembertree", new String[]{"number", "name", "aggoprt","description"}),
    USERDEFINED("epm_userdefinedmembertree", new String[]{"number", "name", "aggoprt","datatype","description"}),
    /**
     * METRIC is the only list without aggoprt.
     */
    METRIC("epm_metricmembertree", new String[]{"number", "name", "datatype", "isagg","description"})
    ;

    BatchUpdatePropertyEnum(String sign, String[] showlist) {
        this.sign = sign;
        this.showlist = showlist;
    }

    private String sign;

    private String[] showlist;

    public String getSign() {
        return sign;
    }

    /**
     * The stored array itself is returned, not a copy, so a caller that writes into it changes the
     * list for every later caller.
     */
    public String[] getShowlist() {
        return showlist;
    }

    /**
     * Matching is exact and case-sensitive; a null or unknown sign finds nothing and throws
     * RuntimeException rather than returning null.
     */
    public static BatchUpdatePropertyEnum getEnumBySign(String sign) {
        for (BatchUpdatePropertyEnum d : BatchUpdatePropertyEnum.values()) {
            if (d.getSign().equals(sign)) {
                return d;
            }
        }
        throw new RuntimeException(String.format("not found DimTypesEnum by number:%s", sign));
    }
}
