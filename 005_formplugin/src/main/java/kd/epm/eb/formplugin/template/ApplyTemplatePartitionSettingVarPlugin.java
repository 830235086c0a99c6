package kd.epm.eb.formplugin.template;

public class ApplyTemplatePartitionSettingVarPlugin {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
