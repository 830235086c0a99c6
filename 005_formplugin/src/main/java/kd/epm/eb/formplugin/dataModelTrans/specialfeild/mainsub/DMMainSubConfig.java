package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

public class DMMainSubConfig {
    public static Object mainSubAllData;
    public static Object mainSubModelFields;

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
