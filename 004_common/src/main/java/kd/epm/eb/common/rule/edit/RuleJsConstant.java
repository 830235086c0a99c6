/*
 * Defines a flat set of public string constants that serve as shared keys, so each caller names
 * one identifier instead of repeating a literal. Every value is spelled exactly like its field
 * name, with one exception: VAR holds "variable". Each field is static final and set from a
 * literal, so it is a compile-time constant. Java copies the value into every class that reads it,
 * so changing a value means recompiling those classes. Each constant can also serve as a case
 * label in a switch on strings. No state or behaviour lives here.
 */
package kd.epm.eb.common.rule.edit;

/**
 * Only static fields are declared, so nothing depends on creating an instance.
 */
public class RuleJsConstant {
    /**
     * The value spells its class name in lower camel case: "ruleManageRowPojo" for
     * RuleManageRowPojo. The same pattern holds for formulaPojo, ruleRangePojo and
     * ruleRangMemberPojo below.
     */
    public static final String modelPojo = "modelPojo";
    public static final String ruleManageRowPojo = "ruleManageRowPojo";

    /**
     * Short single-word keys follow. Comparisons with String.equals are case sensitive, so "Type"
     * or "TEXT" will not match these values.
     */
    public static final String formulaPojo = "formulaPojo";
    public static final String type = "type";
    public static final String functionNew = "functionNew";
    public static final String functionEdit = "functionEdit";
    public static final String text = "text";
    public static final String logic = "logic";
    public static final String function = "function";
    public static final String indivisible = "indivisible";
    public static final String other = "other";
    public static final String member = "member";
    /**
     * VAR is the only constant whose identifier differs from its value. A text search for
     * "variable" finds this field, and code comparing against VAR must receive "variable", not
     * "VAR".
     */
    public static final String VAR = "variable";


    /**
     * From here on, many names end in a suffix such as String, JsonString, LongString, Boolean,
     * Pojo or PojoList. This is the same suffix style the fields of this package's pojo classes
     * use, for example idString and enableBoolean.
     */
    public static final String eventArgsString = "eventArgsString";
    public static final String showDimForRuleRow = "showDimForRuleRow";
    public static final String showRangeDimMembForm = "showRangeDimMembForm";
    public static final String rangeDimForRuleRow = "rangeDimForRuleRow";
    public static final String backRangeDimMember = "backRangeDimMember";
    public static final String frontCallEndDealDimMemberClick = "frontCallEndDealDimMemberClick";
    public static final String frontCallEndUpdateFormulaOrFunction = "frontCallEndUpdateFormulaOrFunction";
    public static final String showFunctionNewPage = "showFunctionNewPage";
    public static final String entryEntityRowChangeUpdate = "entryEntityRowChangeUpdate";
    public static final String functionChangeUpdate = "functionChangeUpdate";
    public static final String saveModelPojo = "saveModelPojo";
    public static final String updateModelPojo = "updateModelPojo";
    public static final String newrule = "newrule";
    public static final String delrule = "delrule";
    public static final String copyrule = "copyrule";
    /**
     * The three JsonString keys differ only in their middle part. A compare must use the whole
     * value, because "formulaPojo" is a prefix of "formulaPojoJsonString" and of
     * "formulaPojoListJsonString".
     */
    public static final String formulaPojoJsonString = "formulaPojoJsonString";
    public static final String formulaMembPojoJsonString = "formulaMembPojoJsonString";
    public static final String formulaPojoListJsonString = "formulaPojoListJsonString";
    /**
     * The value is spelled "changeDimenson" exactly as the identifier. It differs in spelling from
     * changeDimensionNumberString further down, so refer to the constant rather than retyping
     * either literal.
     */
    public static final String changeDimenson = "changeDimenson";
    /**
     * "RuleRang" here matches the class RuleRangMemberPojo, while ruleRangePojo below keeps
     * "Range" to match RuleRangePojo. Each key follows the spelling of its own class.
     */
    public static final String deleteRuleRangMember = "deleteRuleRangMember";

    public static final String deleteRuleRangPojo = "deleteRuleRangPojo";
    /**
     * The bar and btn_ keys use lower snake case, unlike the camel-case keys above, and the exact
     * case of the value matters for equals.
     */
    public static final String barsave = "barsave";
    public static final String barexit = "barexit";
    /**
     * The four show keys overlap in their text. "btn_shownum" is a prefix of both btn_shownumber
     * and btn_shownumname, so a startsWith test on it would accept both. Compare whole strings.
     */
    public static final String btn_shownumber = "btn_shownumber";
    public static final String btn_showname = "btn_showname";
    public static final String btn_shownumname = "btn_shownumname";
    public static final String btn_showall = "btn_showall";
    public static final String showtype = "showtype";
    public static final String showMembRange = "showMembRange";
    public static final String showFunctionEditPage = "showFunctionEditPage";
    public static final String showtypeFunction = "showtypeFunction";
    public static final String parentPageIdString = "parentPageIdString";
    public static final String savedBoolean = "savedBoolean";
    public static final String number = "number";
    public static final String name = "name";
    //开启模糊搜索
    public static final String fuzzyMatching = "fuzzyMatching";
    //传入模糊搜索信息实体类
    public static final String fuzzyMatchingMemberPojo = "fuzzyMatchingMemberPojo";
    //此处需要选择的组件方法
    public static final String selectFuzzyMatchingMember = "selectFuzzyMatchingMember";
    public static final String clearMemberRange = "clearMemberRange";
    public static final String childIsFun = "childIsFun";
    public static final String clickRuleRangMemberPojo = "clickRuleRangMemberPojo";
    public static final String currentFormulaPojo = "currentFormulaPojo";
    public static final String ruleRangePojo = "ruleRangePojo";
    public static final String ruleRangMemberPojo = "ruleRangMemberPojo";
    public static final String clickRuleManageRowPojo = "clickRuleManageRowPojo";
    /**
     * The LongString suffix matches the String fields modelIdLongString and
     * businessModelIdLongString in RuleManageRowPojo.
     */
    public static final String memberIdLongString = "memberIdLongString";
    /**
     * 维度编码
     */
    public static final String dimensionNumberString = "dimensionNumberString";
    /**
     * 选中维度编码
     */
    public static final String selectDimensionNumberString = "selectDimensionNumberString";
    /**
     * The three select keys differ after "select". selectMember is a prefix of
     * selectMemberOrVariable, so only an exact match tells them apart.
     */
    public static final String selectMember = "selectMember";
    public static final String selectMemberOrVariable = "selectMemberOrVariable";
    public static final String selectPeriodVariable = "selectPeriodVariable";
    public static final String dimmember = "dimmember";
    /**
     * A pair of search keys in two directions, distinguished only by the suffix next or before.
     */
    public static final String searchnext = "searchnext";
    public static final String searchbefore = "searchbefore";
    public static final String dealRangeDimMembClean = "dealRangeDimMembClean";
    public static final String changeDimensionNumberString = "changeDimensionNumberString";
    public static final String customEventArgs = "customEventArgs";
    public static final String btn_release = "btn_release";
    public static final String btn_cancel_release = "btn_cancel_release";
    /**
     * Single-rule button keys put the action before "rule" (btn_copy_rule). The batch keys further
     * down put "rule_batch" first (btn_rule_batch_copy_rule). The batch delete key is spelled
     * btn_rule_batch_deleterule, with no underscore inside.
     */
    public static final String btn_add_rule = "btn_add_rule";
    public static final String btn_copy_rule = "btn_copy_rule";
    public static final String btn_edit_rule = "btn_edit_rule";
    public static final String btn_delete_rule = "btn_delete_rule";
    public static final String btn_test = "btn_test";
    public static final String dimension_member_tree_key = "dimension_member_tree_key";
    /**
     * btn_rule_batch_release is a prefix of btn_rule_batch_release_rule_template. Likewise
     * btn_batch_cancel_release is a prefix of its _template form, so only an exact match separates
     * each pair.
     */
    public static final String btn_rule_batch_release = "btn_rule_batch_release";
    public static final String btn_rule_batch_release_rule_template = "btn_rule_batch_release_rule_template";
    public static final String btn_batch_cancel_release = "btn_batch_cancel_release";
    public static final String btn_batch_cancel_release_template = "btn_batch_cancel_release_template";
    public static final String btn_rule_batch_add_rule = "btn_rule_batch_add_rule";
    public static final String btn_rule_batch_copy_rule = "btn_rule_batch_copy_rule";
    public static final String btn_rule_batch_deleterule = "btn_rule_batch_deleterule";
    public static final String btn_rule_batch_import = "btn_rule_batch_import";
    public static final String btn_rule_batch_export = "btn_rule_batch_export";
    public static final String examineformultext = "examineformultext";
    public static final String rulebatch_customcontrolap = "rulebatch_customcontrolap";
    public static final String bizmodel = "bizmodel";
    public static final String belongdimension = "belongdimension";
    public static final String executerange = "executerange";
    public static final String leftdataset = "leftdataset";
    public static final String add_individual_dimension = "add_individual_dimension";
    public static final String deleteIndividualRuleRangePojo = "deleteIndividualRuleRangePojo";
    public static final String eventNameString = "eventNameString";
    public static final String individualRuleRangePojo = "individualRuleRangePojo";
    public static final String checkboxfield = "checkboxfield";
    public static final String toolbarap = "toolbarap";
    /**
     * build_table is a prefix of build_table_confirm. The same holds for
     * no_operation_property_changed and its _message form further down.
     */
    public static final String build_table = "build_table";
    public static final String build_table_confirm = "build_table_confirm";
    public static final String releaseModelPojoJsonString = "releaseModelPojoJsonString";
    public static final String individual_toolbarap = "individual_toolbarap";
    public static final String select_row_array = "select_row_array";
    public static final String edit_rule_batch_cell = "edit_rule_batch_cell";
    public static final String delete_rule_batch_cell_content = "delete_rule_batch_cell_content";
    /**
     * Six rule_batch_rule keys share one prefix and differ in the last part: left or right scope,
     * and info number, name, status or note.
     */
    public static final String rule_batch_rule_left_scope = "rule_batch_rule_left_scope";
    public static final String rule_batch_rule_right_scope = "rule_batch_rule_right_scope";
    public static final String rule_batch_rule_info_number = "rule_batch_rule_info_number";
    public static final String rule_batch_rule_info_name = "rule_batch_rule_info_name";
    public static final String rule_batch_rule_info_status = "rule_batch_rule_info_status";
    public static final String rule_batch_rule_info_note = "rule_batch_rule_info_note";
    public static final String ruleBatchCellPojo = "ruleBatchCellPojo";
    public static final String btn_showtype = "btn_showtype";
    public static final String btn_show = "btn_show";
    public static final String ruleBatchCustomControlSaveModelPojo = "ruleBatchCustomControlSaveModelPojo";
    public static final String dimensionnum = "dimensionnum";
    public static final String btn_rule_batch_preview = "btn_rule_batch_preview";
    public static final String btn_rule_batch_build = "btn_rule_batch_build";
    public static final String btn_batch_modify = "btn_batch_modify";
    public static final String re_edit_rule_template = "re_edit_rule_template";
    public static final String dataset = "dataset";
    public static final String model = "model";
    public static final String dimension = "dimension";
    public static final String dimmembernum = "dimmembernum";
    public static final String tabpageap = "tabpageap";
    public static final String rangetab = "rangetab";
    public static final String tabap = "tabap";
    public static final String no_operation_property_changed = "no_operation_property_changed";

    public static final String no_operation_property_changed_message = "no_operation_property_changed_message";

    public static final String all = "all";
    public static final String preview_or_open_batch_rule = "preview_or_open_batch_rule";
    public static final String clearFormulaPojoList = "clearFormulaPojoList";
    public static final String select_all = "select_all";
    public static final String rulebatch_number = "rulebatch_number";
    public static final String functiontype = "functiontype";
    public static final String match_rule = "match_rule";
    /**
     * Combines the LongList and JsonString suffixes in one key name.
     */
    public static final String ruleIdLongListJsonString = "ruleIdLongListJsonString";
    public static final String relationGraphDataTrackingItemPojo = "relationGraphDataTrackingItemPojo";

    public static final String dimensionAndMemberNumberMap = "dimensionAndMemberNumberMap";
    /**
     * The "Remove" part matches the removeRuleRangMemberPojoList field of RuleRangePojo. This key
     * differs from deleteRuleRangMember above, and it is a prefix of the PojoList key that
     * follows.
     */
    public static final String deleteRemoveRuleRangMember = "deleteRemoveRuleRangMember";

    //前端监听到返回最终需要被删除的
    public static final String deleteRemoveRuleRangMemberPojoList = "deleteRemoveRuleRangMemberPojoList";

}
