/*
 * Defines the fixed set of operation types recorded against dimension members, each with a string
 * code and a localized display label. Each constant pairs a lowercase code with a
 * MultiLangEnumBridge built by a private static factory, and getValue and getName read those two
 * parts back. The constants come in groups: structural operations, three edit sources (interface
 * edit, import edit, shared-member edit), and one per-field edit set for each source. The two
 * static helpers take a per-field interface code or label and prefix it for the import or
 * shared-member source, so the result lines up with the matching constant in the later sets.
 */
package kd.epm.eb.common.ebcommon.common.enums.log;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Constant order also sets the resource-key suffixes handed out by the factories below, from NEW
 * with suffix 0 to SHARE_EDIT_MEMBER_PERMISSION with suffix 65.
 */
public enum DimMemberOperateTypeEnum {
    
    /**
     * Structural operations on a member; each code is returned unchanged by getValue and has no
     * prefixed counterpart elsewhere in the enum.
     */
    NEW("new", getNEW()),
    NEW_NEXT_LEVEL("new_next_level", getNEW_NEXT_LEVEL()),
    NEW_SAME_LEVEL("new_same_level", getNEW_SAME_LEVEL()),
    /**
     * SYSTEM_IMPORT and IMPORT_NEW are separate constants with separate codes, so a caller must
     * pick one explicitly; nothing here maps one onto the other.
     */
    SYSTEM_IMPORT("system_import", getSYSTEM_IMPORT()),
    IMPORT_NEW("import_new", getIMPORT_NEW()),
    /**
     * CUT and PASTE are recorded as two separate operation types rather than as one move.
     */
    CUT("cut", getCUT()),
    PASTE("paste", getPASTE()),
    DELETE("delete", getDELETE()),
    NEW_SHARE("new_share", getNEW_SHARE()),
    UP("up", getUP()),
    DOWN("down", getDOWN()),
    
    /** 修改参照编辑界面成员信息*/
    EDIT("edit", getEDIT()),
    
    /** 修改参照导入成员信息*/
    IMPORT_EDIT("import_edit", getIMPORT_EDIT()),
    
    /** 窗口编辑共享成员信息*/
    SHARE_EDIT("share_edit", getSHARE_EDIT()),
    
    /** 修改参照编辑界面成员信息的*/
    EDIT_NAME("edit_name", getEDIT_NAME()),
    /**
     * Codes in this interface edit set all start with "edit_", which is the base string
     * getOperateTypeValue prefixes with "import_" or "share_" to reach the import and
     * shared-member sets.
     */
    EDIT_ALIAS("edit_alias", getEDIT_ALIAS()),
    EDIT_STORAGE("edit_storage", getEDIT_STORAGE()),
    EDIT_AGG("edit_agg", getEDIT_AGG()),
    EDIT_ACCOUNT_TYPE("edit_account_type", getEDIT_ACCOUNT_TYPE()),
    EDIT_BORROWING("edit_borrowing", getEDIT_BORROWING()),
    EDIT_DATA_TYPE("edit_data_type", getEDIT_DATA_TYPE()),
    EDIT_EXCHANGE("edit_exchange", getEDIT_EXCHANGE()),
    /**
     * The constant name is spelled ENTRAYRATE while its code is "edit_entryrate"; anything
     * matching on the stored code must use the code string, not the constant name.
     */
    EDIT_ENTRAYRATE("edit_entryrate", getEDIT_ENTRAYRATE()),
    EDIT_IF_MERGE("edit_if_merge", getEDIT_IF_MERGE()),
    EDIT_IF_OFFSET("edit_if_offset", getEDIT_IF_OFFSET()),
    EDIT_IF_CALCULATE("edit_if_calculate", getEDIT_IF_CALCULATE()),
    EDIT_DESCRIPTION("edit_description", getEDIT_DESCRIPTION()),
    /**
     * Prefixing this code gives "import_edit_dim_group_setting" and
     * "share_edit_dim_group_setting", which are the codes of the constants whose names end in
     * DIM_GROUP_CHANGE_TYPE, so the mapping works by code even though the names differ.
     */
    EDIT_DIM_GROUP_SETTING("edit_dim_group_setting", getEDIT_DIM_GROUP_SETTING()),
    EDIT_CUSTOM_PROPERTY("edit_custom_property", getEDIT_CUSTOM_PROPERTY()),
    EDIT_BUSINESS_CHANGE("edit_business_change", getEDIT_BUSINESS_CHANGE()),
    EDIT_NAME_CHANGE("edit_name_change", getEDIT_NAME_CHANGE()),
    EDIT_MEMBER_PERMISSION("edit_member_permission", getEDIT_MEMBER_PERMISSION()),
    
    /** 修改参照导入成员信息的*/
    IMPORT_EDIT_NAME("import_edit_name", getIMPORT_EDIT_NAME()),
    /**
     * Each code in the import edit set is "import_" plus the interface edit code, for example
     * "import_edit_alias" from "edit_alias", which is exactly what
     * getOperateTypeValue(IMPORT_EDIT, "edit_alias") returns.
     */
    IMPORT_EDIT_ALIAS("import_edit_alias", getIMPORT_EDIT_ALIAS()),
    IMPORT_EDIT_STORAGE("import_edit_storage", getIMPORT_EDIT_STORAGE()),
    IMPORT_EDIT_AGG("import_edit_agg", getIMPORT_EDIT_AGG()),
    IMPORT_EDIT_ACCOUNT_TYPE("import_edit_account_type", getIMPORT_EDIT_ACCOUNT_TYPE()),
    IMPORT_EDIT_BORROWING("import_edit_borrowing", getIMPORT_EDIT_BORROWING()),
    IMPORT_EDIT_DATA_TYPE("import_edit_data_type", getIMPORT_EDIT_DATA_TYPE()),
    IMPORT_EDIT_EXCHANGE("import_edit_exchange", getIMPORT_EDIT_EXCHANGE()),
    IMPORT_EDIT_IF_MERGE("import_edit_if_merge", getIMPORT_EDIT_IF_MERGE()),
    IMPORT_EDIT_IF_OFFSET("import_edit_if_offset", getIMPORT_EDIT_IF_OFFSET()),
    IMPORT_EDIT_IF_CALCULATE("import_edit_if_calculate", getIMPORT_EDIT_IF_CALCULATE()),
    IMPORT_EDIT_DESCRIPTION("import_edit_description", getIMPORT_EDIT_DESCRIPTION()),
    /**
     * The name says CHANGE_TYPE but the code ends in "dim_group_setting", keeping it in line with
     * EDIT_DIM_GROUP_SETTING.
     */
    IMPORT_EDIT_DIM_GROUP_CHANGE_TYPE("import_edit_dim_group_setting", getIMPORT_EDIT_DIM_GROUP_CHANGE_TYPE()),
    IMPORT_EDIT_CUSTOM_PROPERTY("import_edit_custom_property", getIMPORT_EDIT_CUSTOM_PROPERTY()),
    IMPORT_EDIT_BUSINESS_CHANGE("import_edit_business_change", getIMPORT_EDIT_BUSINESS_CHANGE()),
    IMPORT_EDIT_NAME_CHANGE("import_edit_name_change", getIMPORT_EDIT_NAME_CHANGE()),
    IMPORT_EDIT_MEMBER_PERMISSION("import_edit_member_permission", getIMPORT_EDIT_MEMBER_PERMISSION()),
    
    /**共享成员编辑*/
    SHARE_EDIT_NAME("share_edit_name", getSHARE_EDIT_NAME()),
    /**
     * Each code in the shared-member set is "share_" plus the interface edit code, for example
     * "share_edit_alias", the result of getOperateTypeValue(SHARE_EDIT, "edit_alias").
     */
    SHARE_EDIT_ALIAS("share_edit_alias", getSHARE_EDIT_ALIAS()),
    SHARE_EDIT_STORAGE("share_edit_storage", getSHARE_EDIT_STORAGE()),
    SHARE_EDIT_AGG("share_edit_agg", getSHARE_EDIT_AGG()),
    SHARE_EDIT_ACCOUNT_TYPE("share_edit_account_type", getSHARE_EDIT_ACCOUNT_TYPE()),
    SHARE_EDIT_BORROWING("share_edit_borrowing", getSHARE_EDIT_BORROWING()),
    SHARE_EDIT_DATA_TYPE("share_edit_data_type", getSHARE_EDIT_DATA_TYPE()),
    SHARE_EDIT_EXCHANGE("share_edit_exchange", getSHARE_EDIT_EXCHANGE()),
    SHARE_EDIT_IF_MERGE("share_edit_if_merge", getSHARE_EDIT_IF_MERGE()),
    SHARE_EDIT_IF_OFFSET("share_edit_if_offset", getSHARE_EDIT_IF_OFFSET()),
    SHARE_EDIT_IF_CALCULATE("share_edit_if_calculate", getSHARE_EDIT_IF_CALCULATE()),
    SHARE_EDIT_DESCRIPTION("share_edit_description", getSHARE_EDIT_DESCRIPTION()),
    SHARE_EDIT_DIM_GROUP_CHANGE_TYPE("share_edit_dim_group_setting", getSHARE_EDIT_DIM_GROUP_CHANGE_TYPE()),
    SHARE_EDIT_CUSTOM_PROPERTY("share_edit_custom_property", getSHARE_EDIT_CUSTOM_PROPERTY()),
    SHARE_EDIT_BUSINESS_CHANGE("share_edit_business_change", getSHARE_EDIT_BUSINESS_CHANGE()),
    SHARE_EDIT_NAME_CHANGE("share_edit_name_change", getSHARE_EDIT_NAME_CHANGE()),
    /**
     * The semicolon ends the constant list; Java requires the constants to come before the fields
     * and methods of the enum.
     */
    SHARE_EDIT_MEMBER_PERMISSION("share_edit_member_permission", getSHARE_EDIT_MEMBER_PERMISSION());
    
    /**
     * Code string set once by the constructor; no shown method assigns it again.
     */
    private String value;
    
    /**
     * Holds the bridge itself rather than a resolved string, so the label text is looked up each
     * time getName runs.
     */
    private MultiLangEnumBridge name;
    
    /**
     * The factories are static methods called from constant initializers, and they read no static
     * field of the enum; Java creates the constants before other static fields are initialized, so
     * reading such a field here would see its default value.
     */
    private static MultiLangEnumBridge getNEW() {
        // Arguments are the default text, the resource key and the resource project; each suffix
        // from 0 to 65 is used once in this file and 66 and 67 go to getOperateTypeName, so a new
        // entry needs a suffix not already listed here.
        return new MultiLangEnumBridge("新增", "DimMemberOperateTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getNEW_NEXT_LEVEL() {
        return new MultiLangEnumBridge("新增下级", "DimMemberOperateTypeEnum_1", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getNEW_SAME_LEVEL() {
        return new MultiLangEnumBridge("新增平级", "DimMemberOperateTypeEnum_2", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSYSTEM_IMPORT() {
        return new MultiLangEnumBridge("系统引入", "DimMemberOperateTypeEnum_3", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getIMPORT_NEW() {
        return new MultiLangEnumBridge("导入新增", "DimMemberOperateTypeEnum_4", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getCUT() {
        return new MultiLangEnumBridge("剪切", "DimMemberOperateTypeEnum_5", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getPASTE() {
        return new MultiLangEnumBridge("粘贴", "DimMemberOperateTypeEnum_6", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getDELETE() {
        return new MultiLangEnumBridge("删除", "DimMemberOperateTypeEnum_7", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getNEW_SHARE() {
        return new MultiLangEnumBridge("新增共享", "DimMemberOperateTypeEnum_8", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getUP() {
        return new MultiLangEnumBridge("上移", "DimMemberOperateTypeEnum_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDOWN() {
        return new MultiLangEnumBridge("下移", "DimMemberOperateTypeEnum_10", "epm-eb-common");
    }
    
    /**
     * Label of the interface edit source; the per-field labels below use "修改-" plus a field name
     * rather than this text.
     */
    private static MultiLangEnumBridge getEDIT() {
        return new MultiLangEnumBridge("成员编辑", "DimMemberOperateTypeEnum_11", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getIMPORT_EDIT() {
        return new MultiLangEnumBridge("导入修改", "DimMemberOperateTypeEnum_12", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSHARE_EDIT() {
        return new MultiLangEnumBridge("共享成员编辑", "DimMemberOperateTypeEnum_13", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getEDIT_NAME() {
        return new MultiLangEnumBridge("修改-名称", "DimMemberOperateTypeEnum_14", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getEDIT_ALIAS() {
        return new MultiLangEnumBridge("修改-别名", "DimMemberOperateTypeEnum_15", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getEDIT_STORAGE() {
        return new MultiLangEnumBridge("修改-存储类型", "DimMemberOperateTypeEnum_16", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getEDIT_AGG() {
        return new MultiLangEnumBridge("修改-聚合算法", "DimMemberOperateTypeEnum_17", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getEDIT_ACCOUNT_TYPE() {
        return new MultiLangEnumBridge("修改-科目类型", "DimMemberOperateTypeEnum_18", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getEDIT_BORROWING() {
        return new MultiLangEnumBridge("修改-借贷算法", "DimMemberOperateTypeEnum_19", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getEDIT_DATA_TYPE() {
        return new MultiLangEnumBridge("修改-数据类型", "DimMemberOperateTypeEnum_20", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getEDIT_EXCHANGE() {
        return new MultiLangEnumBridge("修改-折算汇率", "DimMemberOperateTypeEnum_21", "epm-eb-common");
    }
    
    /**
     * The factory name repeats the constant's spelling, and its key suffix 22 keeps the keys in
     * declaration order.
     */
    private static MultiLangEnumBridge getEDIT_ENTRAYRATE() {
        return new MultiLangEnumBridge("修改-分录用汇率", "DimMemberOperateTypeEnum_22", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getEDIT_IF_MERGE() {
        return new MultiLangEnumBridge("修改-是否参与合并", "DimMemberOperateTypeEnum_23", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getEDIT_IF_OFFSET() {
        return new MultiLangEnumBridge("修改-是否抵销", "DimMemberOperateTypeEnum_24", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getEDIT_IF_CALCULATE() {
        return new MultiLangEnumBridge("修改-计算类科目", "DimMemberOperateTypeEnum_25", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getEDIT_DESCRIPTION() {
        return new MultiLangEnumBridge("修改-说明", "DimMemberOperateTypeEnum_26", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getEDIT_DIM_GROUP_SETTING() {
        return new MultiLangEnumBridge("修改-维度有效组合设置", "DimMemberOperateTypeEnum_27", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getEDIT_CUSTOM_PROPERTY() {
        return new MultiLangEnumBridge("修改-自定义属性", "DimMemberOperateTypeEnum_28", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getEDIT_BUSINESS_CHANGE() {
        return new MultiLangEnumBridge("修改-业务变更记录", "DimMemberOperateTypeEnum_29", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getEDIT_NAME_CHANGE() {
        return new MultiLangEnumBridge("修改-名称变更记录", "DimMemberOperateTypeEnum_30", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getEDIT_MEMBER_PERMISSION() {
        return new MultiLangEnumBridge("修改-分配成员权限", "DimMemberOperateTypeEnum_31", "epm-eb-common");
    }
    
    /**
     * Import labels are "导入" plus the interface label, for example "导入" + "修改-名称" = "导入修改-名称", the
     * same text getOperateTypeName builds for IMPORT_EDIT.
     */
    private static MultiLangEnumBridge getIMPORT_EDIT_NAME() {
        return new MultiLangEnumBridge("导入修改-名称", "DimMemberOperateTypeEnum_32", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getIMPORT_EDIT_ALIAS() {
        return new MultiLangEnumBridge("导入修改-别名", "DimMemberOperateTypeEnum_33", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getIMPORT_EDIT_STORAGE() {
        return new MultiLangEnumBridge("导入修改-存储类型", "DimMemberOperateTypeEnum_34", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getIMPORT_EDIT_AGG() {
        return new MultiLangEnumBridge("导入修改-聚合算法", "DimMemberOperateTypeEnum_35", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getIMPORT_EDIT_ACCOUNT_TYPE() {
        return new MultiLangEnumBridge("导入修改-科目类型", "DimMemberOperateTypeEnum_36", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getIMPORT_EDIT_BORROWING() {
        return new MultiLangEnumBridge("导入修改-借贷算法", "DimMemberOperateTypeEnum_37", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getIMPORT_EDIT_DATA_TYPE() {
        return new MultiLangEnumBridge("导入修改-数据类型", "DimMemberOperateTypeEnum_38", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getIMPORT_EDIT_EXCHANGE() {
        return new MultiLangEnumBridge("导入修改-折算汇率", "DimMemberOperateTypeEnum_39", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getIMPORT_EDIT_IF_MERGE() {
        return new MultiLangEnumBridge("导入修改-是否参与合并", "DimMemberOperateTypeEnum_40", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getIMPORT_EDIT_IF_OFFSET() {
        return new MultiLangEnumBridge("导入修改-是否抵销", "DimMemberOperateTypeEnum_41", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getIMPORT_EDIT_IF_CALCULATE() {
        return new MultiLangEnumBridge("导入修改-计算类科目", "DimMemberOperateTypeEnum_42", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getIMPORT_EDIT_DESCRIPTION() {
        return new MultiLangEnumBridge("导入修改-说明", "DimMemberOperateTypeEnum_43", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getIMPORT_EDIT_DIM_GROUP_CHANGE_TYPE() {
        return new MultiLangEnumBridge("导入修改-维度有效组合设置", "DimMemberOperateTypeEnum_44", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getIMPORT_EDIT_CUSTOM_PROPERTY() {
        return new MultiLangEnumBridge("导入修改-自定义属性", "DimMemberOperateTypeEnum_45", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getIMPORT_EDIT_BUSINESS_CHANGE() {
        return new MultiLangEnumBridge("导入修改-业务变更记录", "DimMemberOperateTypeEnum_46", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getIMPORT_EDIT_NAME_CHANGE() {
        return new MultiLangEnumBridge("导入修改-名称变更记录", "DimMemberOperateTypeEnum_47", "epm-eb-common");       
    }
    
    private static MultiLangEnumBridge getIMPORT_EDIT_MEMBER_PERMISSION() {
        return new MultiLangEnumBridge("导入修改-分配成员权限", "DimMemberOperateTypeEnum_48", "epm-eb-common");
    }
    
    /**
     * Shared-member labels are "共享成员" plus the interface label, for example "共享成员修改-名称", matching
     * getOperateTypeName's output for SHARE_EDIT.
     */
    private static MultiLangEnumBridge getSHARE_EDIT_NAME() {
        return new MultiLangEnumBridge("共享成员修改-名称", "DimMemberOperateTypeEnum_49", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSHARE_EDIT_ALIAS() {
        return new MultiLangEnumBridge("共享成员修改-别名", "DimMemberOperateTypeEnum_50", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSHARE_EDIT_STORAGE() {
        return new MultiLangEnumBridge("共享成员修改-存储类型", "DimMemberOperateTypeEnum_51", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSHARE_EDIT_AGG() {
        return new MultiLangEnumBridge("共享成员修改-聚合算法", "DimMemberOperateTypeEnum_52", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSHARE_EDIT_ACCOUNT_TYPE() {
        return new MultiLangEnumBridge("共享成员修改-科目类型", "DimMemberOperateTypeEnum_53", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSHARE_EDIT_BORROWING() {
        return new MultiLangEnumBridge("共享成员修改-借贷算法", "DimMemberOperateTypeEnum_54", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSHARE_EDIT_DATA_TYPE() {
        return new MultiLangEnumBridge("共享成员修改-数据类型", "DimMemberOperateTypeEnum_55", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSHARE_EDIT_EXCHANGE() {
        return new MultiLangEnumBridge("共享成员修改-折算汇率", "DimMemberOperateTypeEnum_56", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSHARE_EDIT_IF_MERGE() {
        return new MultiLangEnumBridge("共享成员修改-是否参与合并", "DimMemberOperateTypeEnum_57", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSHARE_EDIT_IF_OFFSET() {
        return new MultiLangEnumBridge("共享成员修改-是否抵销", "DimMemberOperateTypeEnum_58", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSHARE_EDIT_IF_CALCULATE() {
        return new MultiLangEnumBridge("共享成员修改-计算类科目", "DimMemberOperateTypeEnum_59", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSHARE_EDIT_DESCRIPTION() {
        return new MultiLangEnumBridge("共享成员修改-说明", "DimMemberOperateTypeEnum_60", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSHARE_EDIT_DIM_GROUP_CHANGE_TYPE() {
        return new MultiLangEnumBridge("共享成员修改-维度有效组合设置", "DimMemberOperateTypeEnum_61", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSHARE_EDIT_CUSTOM_PROPERTY() {
        return new MultiLangEnumBridge("共享成员修改-自定义属性", "DimMemberOperateTypeEnum_62", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSHARE_EDIT_BUSINESS_CHANGE() {
        return new MultiLangEnumBridge("共享成员修改-业务变更记录", "DimMemberOperateTypeEnum_63", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSHARE_EDIT_NAME_CHANGE() {
        return new MultiLangEnumBridge("共享成员修改-名称变更记录", "DimMemberOperateTypeEnum_64", "epm-eb-common");
    }
    
    private static MultiLangEnumBridge getSHARE_EDIT_MEMBER_PERMISSION() {
        return new MultiLangEnumBridge("共享成员修改-分配成员权限", "DimMemberOperateTypeEnum_65", "epm-eb-common");
    }
    
    /**
     * Enum constructors are implicitly private, so the constants above are the only instances; the
     * constructor only stores the two arguments.
     */
    DimMemberOperateTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }
    
    /**
     * Returns the stored code with no translation or prefixing.
     */
    public String getValue() {
        return value;
    }
    
    /**
     * Calls loadKDString on every call instead of caching, so the label reflects what the resource
     * lookup returns when this runs rather than when the enum was loaded.
     */
    public String getName() {
        return name.loadKDString();
    }
    
    /**
     * Turns a per-field interface code into the code for the given edit source; for example
     * (IMPORT_EDIT, "edit_name") gives "import_edit_name" and (SHARE_EDIT, "edit_name") gives
     * "share_edit_name", the codes of IMPORT_EDIT_NAME and SHARE_EDIT_NAME.
     */
    public static String getOperateTypeValue(DimMemberOperateTypeEnum operateType, String value) {
        // Enum constants are compared by identity, so a null operateType matches neither branch
        // and the value comes back unchanged; a null value with IMPORT_EDIT gives the string
        // "import_null" through Java string concatenation.
        if (operateType == IMPORT_EDIT) {
            return "import_" + value;
        }
        else if (operateType == SHARE_EDIT) {
            return "share_" + value;
        }
        // Every other operation type, EDIT included, returns the code unchanged, since the
        // interface edit set already uses the unprefixed codes.
        return value;
    }
    
    /**
     * Builds the label for the given edit source from a per-field interface label, mirroring
     * getOperateTypeValue so that code and label prefixes stay paired.
     */
    public static String getOperateTypeName(DimMemberOperateTypeEnum operateType, String name) {
        if (operateType == IMPORT_EDIT) {
            // The format string puts the passed name in the %1 slot, so with name "修改-别名" the
            // default text becomes "导入修改-别名", the label of IMPORT_EDIT_ALIAS; the key ends in 66,
            // the first suffix after the constants' keys.
            return ResManager.loadResFormat("导入%1", "DimMemberOperateTypeEnum_66", "epm-eb-common", new Object[]{name});
        }
        else if (operateType == SHARE_EDIT) {
            // Same pattern with key suffix 67: "修改-别名" becomes "共享成员修改-别名", the label of
            // SHARE_EDIT_ALIAS.
            return ResManager.loadResFormat("共享成员%1", "DimMemberOperateTypeEnum_67", "epm-eb-common", new Object[]{name});
        }
        // Any other type, or a null operateType, returns the name exactly as passed, without going
        // through ResManager.
        return name;
    }
    
}
