/*
 * String keys shared by rule-group list pages: toolbar item keys, confirm and close callback ids,
 * entity names and field names. Several constants carry the same string under two names, so either
 * name matches the same key.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

/**
 * Interface fields are implicitly public static final, so any class that implements or statically
 * imports this interface sees them as constants.
 */
public interface RuleGroupListPlugin2Constant {

    /**
     * Same value as deletebizrule_comfirm below, so a callback raised under one name is matched by
     * the other.
     */
    String CALLBACK_DELETEBIZRULE = "deletebizrule_comfirm";

    /**
     * Same value as refresh_comfirm below.
     */
    String CALLBACK_REFRESH = "refresh_comfirm";

    /**
     * Same value as bizmodelclick below.
     */
    String BIZMODEL_CALLBACK = "bizmodelclick";

    String force_unlock = "force_unlock";

    String bar_edit = "bar_edit";

    String remove_mutex = "remove_mutex";

    String rule_batch = "rule_batch";

    String fid = "fid";

    String bar_updaterule = "bar_updaterule";

    String eb_rule_graph_change_log = "eb_rule_graph_change_log";

    String rule_number = "rule_number";

    String eb_bizruleset = "eb_bizruleset";

    String type = "type";

    String bar_movedown = "bar_movedown";

    String number = "number";

    String tabap = "tabap";

    String periodoffset = "periodoffset";

    String bar_executecase2 = "bar_executecase2";

    String model = "model";

    String id = "id";

    String bar_graphlog = "bar_graphlog";

    String epm = "epm";

    String check_ruleenlarge = "check_ruleenlarge";

    String deletebizrule_comfirm = "deletebizrule_comfirm";

    String fbizmodels = "fbizmodels";

    String filtercontainerule = "filtercontainerule";

    String refresh_comfirm = "refresh_comfirm";

    String bizctrlrange = "bizctrlrange";

    String eb_businessmodel = "eb_businessmodel";

    String bar_add = "bar_add";

    String bar_delete = "bar_delete";

    /**
     * Key names kept as constants so that code setting and code reading the same entry cannot
     * drift apart.
     */
    String noNeedDefaultQFilter = "noNeedDefaultQFilter";

    String bizModelIdLong = "bizModelIdLong";

    String fbizctrlrangeid = "fbizctrlrangeid";

    String data = "data";

    String bizmodellabel = "bizmodellabel";

    String bizModel = "bizModel";

    String eb = "eb";

    String bar_refresh = "bar_refresh";

    String name = "name";

    String searchFilters = "searchFilters";

    String toolbarap = "toolbarap";

    String bar_executeinstance = "bar_executeinstance";

    String bar_moveup = "bar_moveup";

    String delete = "delete";

    String variable_set = "variable_set";

    String log_close = "log_close";

    String bos_listf7 = "bos_listf7";

    String modelIdLong = "modelIdLong";

    String fappscenarioid = "fappscenarioid";

    String bar_updateold="bar_updateold";
    /**
     * 业务模型
     */
    String bizmodel="bizmodel";

    String showvariableset = "showvariableset";

    String bizmodelclick = "bizmodelclick";

    String bizmodels = "bizmodels";
}
