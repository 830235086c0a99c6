package kd.epm.eb.formplugin.dataModelTrans.config;

public class DataModelConfig {
    public static Object changeDateFields;
}
