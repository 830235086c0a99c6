/*
 * Lists the preset base views for four dimensions, each with a view number, localized name, the
 * dimension number it belongs to, a member tree key and a source code that is "1" for all four.
 * Callers look a view up by dimension number or collect dimension numbers; getAll gives a fixed
 * order of its own.
 */
package kd.epm.eb.common.enums;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * 预设维度视图
 */
public enum DimensionViewEnum {

    ENTITYVIEW("E001", getENTITYVIEW(), "Entity", "epm_entitymembertree","1"),
    INTERNALCOMPANYVIEW("IC_E001", getINTERNALCOMPANYVIEW(), "InternalCompany", "epm_icmembertree","1"),
    CTVIEW("CT001", getCTVIEW(), "ChangeType", "epm_changetypemembertree","1"),
    TRAILVIEW("T001", getTRAILVIEW(), "AuditTrail", "epm_audittrialmembertree","1"),
    ;


    private String number;
    private MultiLangEnumBridge name;
    private String dimensionNumber;
    private String dimMemberTree;
    private String source;

    private static MultiLangEnumBridge getTRAILVIEW(){
        return new MultiLangEnumBridge("线索基准视图","DimensionViewEnum_3","epm-eb-common");
    }
    private static MultiLangEnumBridge getCTVIEW(){
        return new MultiLangEnumBridge("变动类型基准视图","DimensionViewEnum_2","epm-eb-common");
    }
    private static MultiLangEnumBridge getINTERNALCOMPANYVIEW(){
        return new MultiLangEnumBridge("往来组织基准视图","DimensionViewEnum_1","epm-eb-common");
    }
    private static MultiLangEnumBridge getENTITYVIEW(){
        return new MultiLangEnumBridge("组织基准视图","DimensionViewEnum_0","epm-eb-common");
    }
    DimensionViewEnum(String number, MultiLangEnumBridge chineseName, String dimension, String dimMemberTree,String source) {
        this.number = number;
        this.name = chineseName;
        this.dimensionNumber = dimension;
        this.dimMemberTree = dimMemberTree;
        this.source = source;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Returns the bridge itself, unlike getName, so a caller can resolve or keep the multilingual
     * key rather than already loaded text.
     */
    public MultiLangEnumBridge getNameKey() {
        return name;
    }

    public String getDimMemberTree() {
        return dimMemberTree;
    }

    public String getSource() {
        return source;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    /**
     * Order here is the Entity, AuditTrail, ChangeType and InternalCompany views, not declaration
     * order, and a new list is built on each call.
     */
    public static List<DimensionViewEnum> getAll() {
        List<DimensionViewEnum> list = new ArrayList<>();
        list.add(ENTITYVIEW);
        list.add(TRAILVIEW);
        list.add(CTVIEW);
        list.add(INTERNALCOMPANYVIEW);

        return list;
    }

    /**
     * Returns the first view whose dimension number equals the argument, e.g. "ChangeType" gives
     * CTVIEW; "Account" or null gives null.
     */
    public static DimensionViewEnum getByDimNumber(String dimNumber){
        for (DimensionViewEnum value : values()) {
            if (value.getDimensionNumber().equals(dimNumber)){
                return value;
            }
        }
        return null;
    }

    /**
     * Collects dimension numbers, not view numbers: Entity, InternalCompany, ChangeType,
     * AuditTrail in declaration order.
     */
    public static List<String> getAllNumber(){
        List<String> list = Lists.newArrayListWithExpectedSize(values().length);
        for (DimensionViewEnum value : DimensionViewEnum.values()) {
            list.add(value.getDimensionNumber());
        }
        return list;
    }
}
