package kd.epm.eb.control.utils;

public class BgControlOrgUtils {

    public static Integer getOrgUnitType() {
        // GAP: body to write
        return null;
    }
}
