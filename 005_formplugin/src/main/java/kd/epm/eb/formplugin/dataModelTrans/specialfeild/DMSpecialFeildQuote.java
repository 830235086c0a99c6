package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

public class DMSpecialFeildQuote {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
