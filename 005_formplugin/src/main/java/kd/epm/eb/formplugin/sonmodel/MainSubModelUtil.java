package kd.epm.eb.formplugin.sonmodel;

public class MainSubModelUtil {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
