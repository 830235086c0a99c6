/*
 * Lists the states of an adjust bill, each with a label bridge, a lowercase number, a one-letter
 * short number and an int index rising from 1 to 7 in declaration order. The labels come from
 * private static factory methods, which the constant arguments can call because they touch no
 * static field.
 */
package kd.epm.eb.common.enums;

public enum  AdjustBillStateEnum {

    SAVE(getSAVE(), "save","A",1),
    SUBMIT(getSUBMIT(), "submit","B",2),
    AUDITING(getAUDITING(), "auditing","C",3),
    NOPASS(getNOPASS(), "nopass","D",4),
    PASS(getPASS(), "pass","E",5),
    DISCARD(getDISCARD(), "discard","H",6),
    CLOSE(getCLOSE(), "close","I",7);

    private MultiLangEnumBridge name;
    private String number;
    /**
     * The letters skip F and G (DISCARD is H and CLOSE is I), so a short number cannot be computed
     * from the index.
     */
    private String shortNumber;
    private int index;

    /**
     * Calls the bridge on every read; the enum keeps no resolved string.
     */
    public String getName() {
        return this.name.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Each constant stores all four values unchanged, and they are read only through the getters
     * above.
     */
    AdjustBillStateEnum(MultiLangEnumBridge name, String number,String shortNumber,int index){
        this.name=name;
        this.number=number;
        this.shortNumber=shortNumber;
        this.index=index;
    }

    private static MultiLangEnumBridge getSAVE(){
        return new MultiLangEnumBridge("保存","AdjustBillStateEnum_0","epm-eb-common");
    }

    private static MultiLangEnumBridge getSUBMIT(){
        return new MultiLangEnumBridge("提交","AdjustBillStateEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getAUDITING(){
        return new MultiLangEnumBridge("审核中","AdjustBillStateEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getNOPASS(){
        return new MultiLangEnumBridge("审核不通过","AdjustBillStateEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getPASS(){
        return new MultiLangEnumBridge("审核通过","AdjustBillStateEnum_4","epm-eb-common");
    }

    private static MultiLangEnumBridge getDISCARD(){
        return new MultiLangEnumBridge("废弃","AdjustBillStateEnum_5","epm-eb-common");
    }

    private static MultiLangEnumBridge getCLOSE(){
        return new MultiLangEnumBridge("关闭","AdjustBillStateEnum_6","epm-eb-common");
    }
}
