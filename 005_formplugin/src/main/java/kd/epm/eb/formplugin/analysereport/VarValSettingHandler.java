package kd.epm.eb.formplugin.analysereport;

public interface VarValSettingHandler {
}
