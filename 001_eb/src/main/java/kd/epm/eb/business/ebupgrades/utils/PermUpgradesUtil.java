package kd.epm.eb.business.ebupgrades.utils;

public class PermUpgradesUtil {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
