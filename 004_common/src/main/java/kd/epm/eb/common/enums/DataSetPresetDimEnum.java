/*
 * Lists the preset dimensions of a data set, each with its full number, short number, member tree
 * model key, sequence number and localized name. The static helpers build fresh lists of the full
 * numbers in declaration order and then drop or add entries for particular callers.
 */
package kd.epm.eb.common.enums;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 数据集预设维度
 */
public enum DataSetPresetDimEnum {

    /**
     * dseq runs 1 to 6 and then 9 to 11; no constant here uses 7 or 8, so dseq is not ordinal plus
     * one.
     */
    DataType("DataType", "DT", "epm_datatypemembertree", 1, getDataType()),
    Version("Version", "V", "epm_versionmembertree", 2,getVersion()),
    Currency("Currency", "C", "epm_currencymembertree", 3,getCurrency()),
    Metric("Metric", "M", "epm_metricmembertree", 4,getMetric()),
    Entity("Entity", "E", "epm_entitymembertree", 5,getEntity()),
    Account("Account", "A", "epm_accountmembertree", 6,getAccount()),
    AuditTrail("AuditTrail", "AT", "epm_audittrialmembertree", 9,getAuditTrail()),
    ChangeType("ChangeType", "CT", "epm_changetypemembertree", 10,getChangeType()),
    BudgetPeriod("BudgetPeriod", "BP", "epm_bperiodmembertree", 11,getBudgetPeriod()),
    ;
    private String number;
    private String shortNumber;
    private String memberTreemodel;
    private int dseq;
    private MultiLangEnumBridge chineseName;

    private static MultiLangEnumBridge getBudgetPeriod(){
        return new MultiLangEnumBridge("预算期间","DataSetPresetDimEnum_8","epm-eb-common");
    }
    private static MultiLangEnumBridge getChangeType(){
        return new MultiLangEnumBridge("变动类型","DataSetPresetDimEnum_7","epm-eb-common");
    }
    private static MultiLangEnumBridge getAuditTrail(){
        return new MultiLangEnumBridge("审计线索","DataSetPresetDimEnum_6","epm-eb-common");
    }
    private static MultiLangEnumBridge getAccount(){
        return new MultiLangEnumBridge("科目","DataSetPresetDimEnum_5","epm-eb-common");
    }
    private static MultiLangEnumBridge getEntity(){
        return new MultiLangEnumBridge("组织","DataSetPresetDimEnum_4","epm-eb-common");
    }
    private static MultiLangEnumBridge getMetric(){
        return new MultiLangEnumBridge("度量","DataSetPresetDimEnum_3","epm-eb-common");
    }
    private static MultiLangEnumBridge getCurrency(){
        return new MultiLangEnumBridge("币别","DataSetPresetDimEnum_2","epm-eb-common");
    }
    private static MultiLangEnumBridge getVersion(){
        return new MultiLangEnumBridge("版本","DataSetPresetDimEnum_1","epm-eb-common");
    }
    private static MultiLangEnumBridge getDataType(){
        return new MultiLangEnumBridge("数据类型","DataSetPresetDimEnum_0","epm-eb-common");
    }
    private DataSetPresetDimEnum(String number, String shortNumber, String memberTreemodel, int dseq, MultiLangEnumBridge chineseName) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.memberTreemodel = memberTreemodel;
        this.dseq = dseq;
        this.chineseName = chineseName;
    }


    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public int getDseq() {
        return dseq;
    }

    public String getChineseName() {
        return chineseName.loadKDString();
    }

    /**
     * Builds a new ArrayList sized to the constant count, so each call returns an independent
     * mutable list that the other helpers can change without affecting later calls.
     */
    public static List<String> getAllNumber(){
        List<String> list = Lists.newArrayListWithExpectedSize(values().length);
        for (DataSetPresetDimEnum value : DataSetPresetDimEnum.values()) {
            list.add(value.getNumber());
        }
        return list;
    }

    /**
     * list.remove gets a String here, so the Object overload removes the Entity entry rather than
     * an index; the result is the eight other numbers in order followed by InternalCompany, nine
     * entries in all.
     */
    public static List<String> getNotHasViewNumber(){
        List<String> list = getAllNumber();
        list.remove(Entity.getNumber());
        list.add("InternalCompany");
        return list;
    }

    /**
     * Returns the eight numbers other than Account in declaration order: DataType through Entity,
     * then AuditTrail, ChangeType, BudgetPeriod.
     */
    public static List<String> getNumberExcludeAccount(){
        List<String> list = getAllNumber();
        list.remove(Account.getNumber());
        return list;
    }
}
