/*
 * Describes the base data sources that user-defined dimension members can be imported from. Each
 * constant carries a localized name, a string index "0" to "9", the base data entity number and,
 * where the source is grouped, a group entity and group property; empty strings mark no grouping.
 * getDefinedSourceEnum resolves a stored index, and isOrgFilter decides from an entity number
 * whether the source needs an organization filter.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum DefinedImpSourceEnum {

    material(getMaterial(), "0", "bd_material", "bd_materialgroup", "group"),
    bizpartner(getBizpartner(), "1", "bd_bizpartner", "", ""),
    customer(getCustomer(), "2", "bd_customer", "bd_customergroup", "group"),
    supplier(getSupplier(), "3", "bd_supplier", "bd_suppliergroup", "group"),
    finorg(getFinorg(), "4", "bd_finorginfo", "", ""),
    bebank(getBebank(), "5", "bd_bebank", "", ""),
    settlementtype(getSettlementtype(), "6", "bd_settlementtype", "", ""),
    country(getCountry(), "7", "bd_country", "", ""),
    admindivision(getAdmindivision(), "8", "bd_admindivision", "", ""),
    /**
     * project names a group entity, bd_projectkind, but its group property is empty, unlike
     * material, customer and supplier, which use "group".
     */
    project(getProject(), "9", "bd_project", "bd_projectkind", "")
    ;

    /**
     * The name is kept as a bridge, and getName loads its text on every call.
     */
    private MultiLangEnumBridge name;
    private String index;

    private String entityNum;
    private String groupEntityNum;
    private String groupPropertiesNum;

    DefinedImpSourceEnum(MultiLangEnumBridge name, String index, String entityNum, String groupEntityNum, String groupPropertiesNum) {
        this.name = name;
        this.index = index;
        this.entityNum = entityNum;
        this.groupEntityNum = groupEntityNum;
        this.groupPropertiesNum = groupPropertiesNum;
    }

    private static MultiLangEnumBridge getMaterial() {
        return new MultiLangEnumBridge("物料", "DefinedImpSourceEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBizpartner() {
        return new MultiLangEnumBridge("商务伙伴", "DefinedImpSourceEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCustomer() {
        return new MultiLangEnumBridge("客户", "DefinedImpSourceEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getSupplier() {
        return new MultiLangEnumBridge("供应商", "DefinedImpSourceEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getFinorg() {
        return new MultiLangEnumBridge("金融机构", "DefinedImpSourceEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBebank() {
        return new MultiLangEnumBridge("行名行号", "DefinedImpSourceEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getSettlementtype() {
        return new MultiLangEnumBridge("结算方式", "DefinedImpSourceEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCountry() {
        return new MultiLangEnumBridge("国家", "DefinedImpSourceEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAdmindivision() {
        return new MultiLangEnumBridge("行政区划", "DefinedImpSourceEnum_8", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getProject() {
        return new MultiLangEnumBridge("项目", "DefinedImpSourceEnum_9", "epm-eb-common");
    }
    
    public String getName() {
        return this.name.loadKDString();
    }

    public String getIndex() {
        return this.index;
    }

    /**
     * Returns the same field as getEntityNum.
     */
    public String getEntitytNum() {
        return this.entityNum;
    }

    public String getGroupEntityNum() {
        return this.groupEntityNum;
    }

    /**
     * 得到基础资料单据标识
     */
    public String getEntityNum() {
        return this.entityNum;
    }

    /**
     * 得到基础资料分组属性
     */
    public String getGroupPropertiesNum() {
        return this.groupPropertiesNum;
    }

    /**
     * Matching is on the index string. A null or unknown index falls back to customer instead of
     * returning null or throwing, so "9" gives project but "10" gives customer.
     */
    public static DefinedImpSourceEnum getDefinedSourceEnum(String index) {
        for (DefinedImpSourceEnum disEnum : DefinedImpSourceEnum.values()) {
            if (disEnum.getIndex().equals(index)) {
                return disEnum;
            }
        }
        return customer;
    }

    /**
     * 根据来源类型判断是否需要创建组织过滤
     */
    public static boolean isOrgFilter(String source) {
        // The argument is an entity number such as "bd_customer", not an index. Exactly five
        // sources qualify: material, customer, supplier, finorg and project. Bizpartner, bebank,
        // settlementtype, country and admindivision return false, and so does null, because equals
        // on a non-null entity number never matches null.
        if (DefinedImpSourceEnum.material.getEntityNum().equals(source) || DefinedImpSourceEnum.customer.getEntityNum().equals(source) || DefinedImpSourceEnum.supplier.getEntityNum().equals(source) || DefinedImpSourceEnum.finorg.getEntityNum().equals(source)
        || DefinedImpSourceEnum.project.getEntityNum().equals(source)) {

            return true;
        }
        return false;
    }
}
