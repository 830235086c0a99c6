/*
 * Defines the fixed set of system dimensions, each carrying its full number, short code, member
 * tree model, storage table, tree source, sequence number and member model. The static lookups
 * scan values() in declaration order and return the first constant whose field matches. Every
 * lookup except getMemberTreemodelByNumber yields null when nothing matches.
 */
package kd.epm.eb.common.ebcommon.common.enums.dimension;

import java.util.Locale;

public enum SysDimensionEnum {
    /**
     * Constructor argument order is number, short code, tree model, tree table, tree source,
     * sequence, member model. In every constant the tree model and tree source strings are
     * identical.
     */
    Entity("Entity", "E", "epm_entitymembertree", "T_eb_StructOfEnt", "epm_entitymembertree", 1,"epm_entitymember"),
    Account("Account", "A","epm_accountmembertree", "T_eb_StructOfAccount", "epm_accountmembertree",2,"epm_accountmember"),
    Scenario("Scenario","S", "epm_scenemembertree", "T_eb_StructOfScene", "epm_scenemembertree",3,"epm_scenemember"),
    Year("Year","FY", "epm_yearmembertree", "T_eb_StructOfFY", "epm_yearmembertree",4,"epm_fymember"),
    Period("Period","P", "epm_periodmembertree", "T_eb_StructOfPeriod", "epm_periodmembertree",5,"epm_periodmember"),
    Version("Version","V", "epm_versionmembertree", "T_eb_StructOfVersion", "epm_versionmembertree",6,"epm_versionmembertree"),
    Process("Process","BP", "epm_processmembertree", "T_eb_StructOfProcess", "epm_processmembertree",7,"epm_processmember"),
    Currency("Currency","C", "epm_currencymembertree", "T_eb_StructOfCurrency", "epm_currencymembertree",8,"epm_currencymember"),
    AuditTrail("AuditTrail","AT", "epm_audittrialmembertree", "T_eb_StructOfAuditTrial", "epm_audittrialmembertree",9,"epm_audittrialmember"),
    ChangeType("ChangeType","CT", "epm_changetypemembertree", "t_eb_structofchangetype", "epm_changetypemembertree",10,"epm_changetypemember"),
    MyCompany("MyCompany","MC", "epm_mycompanymembertree", "t_eb_structofmycompany", "epm_mycompanymembertree",11,"epm_mycompanymember"),
    InternalCompany("InternalCompany","IC", "epm_icmembertree", "t_eb_structoficentity", "epm_icmembertree",12,"epm_intercompanymember"),
    MultiGAAP("MultiGAAP","MG", "epm_rulemembertree", "t_eb_structofrule", "epm_rulemembertree",13,"epm_rulemember"),
    /**
     * MultiBook, BusinessPartner and Project share the same user-defined tree model, table and
     * member model, so only their number, short code and sequence tell them apart.
     */
    MultiBook("MultiBook","MB", "epm_userdefinedmembertree", "t_eb_structofdefined", "epm_userdefinedmembertree",14,"epm_userdefinedmember"),
    /**
     * The short code BP is also used by Process, so a short code does not identify a single
     * constant.
     */
    BusinessPartner("BusinessPartner","BP", "epm_userdefinedmembertree", "t_eb_structofdefined", "epm_userdefinedmembertree",15,"epm_userdefinedmember"),
    Project("Project","PRO", "epm_userdefinedmembertree", "t_eb_structofdefined", "epm_userdefinedmembertree",16,"epm_userdefinedmember"),
    DataSort("DataSort","DS", "epm_datasortmembertree", "t_eb_structofdatasort", "epm_datasortmembertree",17,"epm_datasortmember"),
    DataType("DataType","DT", "epm_datatypemembertree", "t_eb_structofdatetype", "epm_datatypemembertree",18,"epm_datetypemember"),
    Metric("Metric","M", "epm_metricmembertree", "t_eb_structofmetric", "epm_metricmembertree",19,"epm_metricmember");


    private String number;
    private String shortnumber;
    private String memberTreemodel;
    private String memberTreetable;
    private String memberTreefrom;
    /**
     * The sequence number runs from 1 to 19 in declaration order.
     */
    private int desq;
    private String memberMemberModel;
    SysDimensionEnum(String number, String shortnumber, String memberTreemodel, String memberTreetable, String memberTreefrom, int desq,String memberMemberModel){
        this.number =number;
        this.shortnumber = shortnumber;
        this.memberTreemodel=memberTreemodel;
        this.memberTreetable=memberTreetable;
        this.memberTreefrom=memberTreefrom;
        this.desq = desq;
        this.memberMemberModel = memberMemberModel;
    }

    public String getNumber() {
        return number;
    }

    public String getShortnumber() {
        return shortnumber;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getMemberTreetable() {
        return memberTreetable;
    }

    public String getMemberTreefrom() {
        return memberTreefrom;
    }

    public String getMemberMemberModel() { return memberMemberModel; }

    public int getDesq() { return desq; }

    /**
     * Exact, case-sensitive match on the full number; a null argument matches nothing, because
     * equals(null) is false, so null is returned.
     */
    public static SysDimensionEnum getEnumByNumber(String number){
        for (SysDimensionEnum se: SysDimensionEnum.values()) {
            if(se.getNumber().equals(number)){
                return se;
            }
        }
        return null;
    }

    /**
     * Both sides are lower-cased with the default locale before comparing. For example, "entity"
     * finds Entity. A null argument skips the loop and returns null.
     */
    public static SysDimensionEnum getEnumByLowerCaseNumber(String number) {

        if(number!=null){
            number = number.toLowerCase(Locale.getDefault());
            for (SysDimensionEnum se: SysDimensionEnum.values()) {
                if(number.equals(se.getNumber().toLowerCase(Locale.getDefault()))){
                    return se;
                }
            }
        }
        return null;
    }

    /**
     * Same result as the lower-case lookup, but through equalsIgnoreCase, which also returns false
     * for a null argument.
     */
    public static SysDimensionEnum getEnumByNumberIgnoreCase(String number){
        for (SysDimensionEnum se: SysDimensionEnum.values()) {
            if(se.getNumber().equalsIgnoreCase(number)){
                return se;
            }
        }
        return null;
    }

    /**
     * Matches on the tree source. Because three constants share the user-defined tree,
     * "epm_userdefinedmembertree" always resolves to MultiBook, the first of them in declaration
     * order.
     */
    public static SysDimensionEnum getEnumByTreeNumber(String number){
        for (SysDimensionEnum se: SysDimensionEnum.values()) {
            if(se.getMemberTreefrom().equals(number)){
                return se;
            }
        }
        return null;
    }

    /**
     * Unlike the other lookups this never returns null. For example, "Account" gives
     * "epm_accountmembertree".
     */
    public static String getMemberTreemodelByNumber(String number){
        for (SysDimensionEnum se: SysDimensionEnum.values()) {
            if(se.getNumber().equals(number)){
                return se.getMemberTreemodel();
            }
        }
        // An unknown or null number falls back to Project's tree model. For example, "Foo" gives
        // "epm_userdefinedmembertree".
        return Project.getMemberTreemodel();
    }
}
