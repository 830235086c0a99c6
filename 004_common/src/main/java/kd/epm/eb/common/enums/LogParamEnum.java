/*
 * Holds the log-parameter settings entries, each keyed by a numeric node id and carrying a
 * localized display name, a form id and a plugin class name. getEnumByNodeId resolves an entry by
 * scanning the constants.
 */
package kd.epm.eb.common.enums;

public enum LogParamEnum {

    DataLogParam(123454321L, getDataLogParam(),"eb_datalog_param",
            "kd.epm.eb.formplugin.controlParamsSetting.DataLogParamShowPlugin");

    /**
     * Builds the bridge whose default text, resource key and resource project supply the entry's
     * display name.
     */
    private static MultiLangEnumBridge getDataLogParam() {
        return new MultiLangEnumBridge("数据日志设置","LogParamEnum_1","epm-eb-formplugin");
    }

    LogParamEnum(final Long nodeId, final MultiLangEnumBridge name, final String formId, final String plugin){
        this.nodeId = nodeId;
        this.name = name;
        this.formId = formId;
        this.plugin = plugin;
    }

    private final Long nodeId;
    private final MultiLangEnumBridge name;
    private final String formId;
    private final String plugin;

    /**
     * Compares with Long.equals on each constant's non-null id, so both a null argument and an
     * unknown id fall through and return null rather than throwing.
     */
    public static LogParamEnum getEnumByNodeId(Long nodeId) {
        for (LogParamEnum value : LogParamEnum.values()) {
            if (value.getNodeId().equals(nodeId)){
                return value;
            }
        }
        return null;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public String getFormId() {
        return formId;
    }

    public String getPlugin() {
        return plugin;
    }
}
