/*
 * Sorts bill field types into three groups, "field", "operation" and "other", and gives each
 * constant a display-name bridge, a code equal to its own constant name, an integer index and its
 * group. The static helpers scan values() in a linear pass and throw KDBizException rather than
 * return null when nothing matches. Two of them list every name or code in a group, and the others
 * map between index, code, loaded name, description and constant. Names are read from the bridge
 * in two ways, loaded (getName) or as its description (getCnName), so each name lookup depends on
 * which of the two it compares.
 */
package kd.epm.eb.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * @Description 字段类型
 */
public enum BillFieldTypeEmum {

    /**
     * Declaration order is the order the group lists return. Indexes run 0 to 6 here but stop
     * following that order further down, so sort by getIndex when index order matters.
     */
    WARNING(getWARNING(),"WARNING",0,"field"),
    ORG(getORG(),"ORG",1,"field"),
    ACCOUNT(getACCOUNT(),"ACCOUNT",2,"field"),
    ASSIST(getASSIST(),"ASSIST",3,"field"),
    PERIOD(getPERIOD(),"PERIOD",4,"field"),
    CURRENCY(getCURRENCY(),"CURRENCY",5,"field"),
    CONTROLVALUE(getCONTROLVALUE(),"CONTROLVALUE",6,"field"),
    WRITEOFFFIELD(getWRITEOFFFIELD(),"WRITEOFFFIELD",13,"field"),
    /**
     * This index is negative, and 7 to 12 belong to constants declared later, so an index is a
     * lookup key, not a position in values().
     */
    REGSITFIELD(getREGSITFIELD(),"REGSITFIELD",-2,"field"),
    TAKEOPERATION(getTAKEOPERATION(),"TAKEOPERATION",7,"operation"),
    RUNOPERATION(getRUNOPERATION(),"RUNOPERATION",8,"operation"),
    RETURNOPERATION(getRETURNOPERATION(),"RETURNOPERATION",9,"operation"),
    CLEAROPERATION(getCLEAROPERATION(),"CLEAROPERATION",10,"operation"),

    /**
     * The "other" group holds just these two constants, so getFieldNumByType("other") returns
     * [OPERATION, WRITEOFFS].
     */
    OPERATION(getOPERATION(),"OPERATION",11,"other"),
    WRITEOFFS(getWRITEOFFS(),"WRITEOFFS",12,"other");
    // 固定字段类型
    public static final String FIELD_TYPE="field";
    // 操作字段类型
    public static final String OPERATION_TYPE="operation";
    // 其他类型
    public static final String OTHER_TYPE="other";

    /**
     * Each bridge is built once during class initialization by its private factory below.
     */
    private MultiLangEnumBridge name;
    private String number;
    /**
     * Each constant has a different index, which is why getBillFieldTypeEmumByIndex can stop at
     * the first match.
     */
    private int index;
    /**
     * Written as a literal, but it must equal FIELD_TYPE, OPERATION_TYPE or OTHER_TYPE for the
     * group helpers to find it.
     */
    private String type;

    BillFieldTypeEmum(MultiLangEnumBridge name, String number, int index, String type) {
        this.name = name;
        this.number = number;
        this.index = index;
        this.type = type;
    }

    /**
     * Each factory returns a new bridge holding a default text, a resource key and the module
     * name, the same triple ResManager.loadKDString takes.
     */
    private static MultiLangEnumBridge getWARNING() {
        return new MultiLangEnumBridge("预警", "BillFieldTypeEmum_13", "epm-eb-common");
    }
    private static MultiLangEnumBridge getREGSITFIELD() {
        return new MultiLangEnumBridge("控制条件", "BillFieldTypeEmum_14", "epm-eb-common");
    }
    private static MultiLangEnumBridge getWRITEOFFFIELD() {
        return new MultiLangEnumBridge("冲销字段", "BillFieldTypeEmum_15", "epm-eb-common");
    }
    private static MultiLangEnumBridge getORG() {
        return new MultiLangEnumBridge("组织", "BillFieldTypeEmum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getACCOUNT() {
        return new MultiLangEnumBridge("科目", "BillFieldTypeEmum_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getASSIST() {
        return new MultiLangEnumBridge("业务维度", "BillFieldTypeEmum_2", "epm-eb-common");
    }
    private static MultiLangEnumBridge getPERIOD() {
        return new MultiLangEnumBridge("财年期间", "BillFieldTypeEmum_3", "epm-eb-common");
    }
    private static MultiLangEnumBridge getCURRENCY() {
        return new MultiLangEnumBridge("币别", "BillFieldTypeEmum_4", "epm-eb-common");
    }
    private static MultiLangEnumBridge getCONTROLVALUE() {
        return new MultiLangEnumBridge("控制值", "BillFieldTypeEmum_5", "epm-eb-common");
    }
    private static MultiLangEnumBridge getTAKEOPERATION() {
        return new MultiLangEnumBridge("占用", "BillFieldTypeEmum_6", "epm-eb-common");
    }
    private static MultiLangEnumBridge getRUNOPERATION() {
        return new MultiLangEnumBridge("执行", "BillFieldTypeEmum_7", "epm-eb-common");
    }
    private static MultiLangEnumBridge getRETURNOPERATION() {
        return new MultiLangEnumBridge("返还", "BillFieldTypeEmum_8", "epm-eb-common");
    }
    private static MultiLangEnumBridge getCLEAROPERATION() {
        return new MultiLangEnumBridge("删除", "BillFieldTypeEmum_9", "epm-eb-common");
    }
    private static MultiLangEnumBridge getOPERATION() {
        return new MultiLangEnumBridge("操作", "BillFieldTypeEmum_10", "epm-eb-common");
    }

    private static MultiLangEnumBridge getWRITEOFFS() {
        return new MultiLangEnumBridge("冲销", "BillFieldTypeEmum_12", "epm-eb-common");
    }
    /**
     * 根据类型获取字段名称列表，类型不存在时抛出异常
     * @param type 字段类型：固定字段、操作字段或其他
     */
    public static List<String> getFieldNameByType(String type){
        // The guard runs first so an unknown type fails with a business error. A null type matches
        // nothing here and is rejected too, before the filter would call equals on it.
        if (Arrays.stream(values()).noneMatch(emum -> emum.getType().equals(type))) {
            throw new KDBizException(ResManager.loadKDString("找不到该类型", "BillFieldTypeEmum_11", "epm-eb-common", new Object[0]));
        }
        // Collects getCnName, the bridge description rather than the loaded text, in declaration
        // order. For example, "operation" yields four entries.
        List<String> strings= Arrays.stream(values())
                .filter(k -> type.equals(k.getType()))
                .map(v -> v.getCnName())
                .collect(Collectors.toList());
        return strings;
    }
    /**
     * 根据类型获取字段编码列表，类型不存在时抛出异常
     * @param type 字段类型：固定字段、操作字段或其他
     */
    public static List<String> getFieldNumByType(String type){
        // Same guard as getFieldNameByType, and a null type is rejected the same way.
        if (Arrays.stream(values()).noneMatch(emum -> emum.getType().equals(type))) {
            throw new KDBizException(ResManager.loadKDString("找不到该类型", "BillFieldTypeEmum_11", "epm-eb-common", new Object[0]));
        }
        // Codes equal the constant names, so "field" yields nine entries, WARNING through
        // REGSITFIELD.
        List<String> strings= Arrays.stream(values())
                .filter(k -> type.equals(k.getType()))
                .map(v -> v.getNumber())
                .collect(Collectors.toList());
        return strings;
    }
    /**
     * Scans by the stored index, not the ordinal. For example, 13 returns WRITEOFFFIELD, -2
     * returns REGSITFIELD, and an unused value such as 14 throws.
     */
    public static BillFieldTypeEmum getBillFieldTypeEmumByIndex(int index) {
        for (BillFieldTypeEmum accountDataTypeEnum : values()) {
            if (accountDataTypeEnum.index == index) {
                return accountDataTypeEnum;
            }
        }
        throw new KDBizException("error account data type : " + index);
    }
    /**
     * Matches the code exactly and case-sensitively, then returns the loaded name. A null or
     * unknown code ends in the exception.
     */
    public static String getNameByNumber(String number){
        for (BillFieldTypeEmum accountDataTypeEnum : values()) {
            if(accountDataTypeEnum.getNumber().equals(number)){
                return accountDataTypeEnum.getName();
            }
        }
        throw new KDBizException("error field number :" + number);
    }

    /**
     * Although this returns the constant, it compares getCnName, so pass the bridge description,
     * not a loaded name.
     */
    public static BillFieldTypeEmum getNameByCnName(String cnName){
        for (BillFieldTypeEmum accountDataTypeEnum : values()) {
            if(accountDataTypeEnum.getCnName().equals(cnName)){
                return accountDataTypeEnum;
            }
        }
        throw new KDBizException("error getNameByCnName :" + cnName);
    }
    /**
     * Compares getName, which loads the text on each call, so the argument must equal that loaded
     * text. The result is the matching constant's description.
     */
    public static String getCnNameByName(String name){
        for (BillFieldTypeEmum accountDataTypeEnum : values()) {
            if(accountDataTypeEnum.getName().equals(name)){
                return accountDataTypeEnum.getCnName();
            }
        }
        throw new KDBizException("error getCnNameByName :" + name);
    }
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Returns the bridge description, which the group name list and getNameByCnName compare
     * against.
     */
    public String getCnName(){
        return name.getDescription();
    }
    public String getNumber() {
        return number;
    }
    public String getType() {
        return type;
    }
    public int getIndex() {
        return index;
    }
}
