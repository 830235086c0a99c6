package kd.epm.eb.business.utils;

public class CheckStringsUtil {

    public static boolean checkNumber4(String number) {
        // GAP: body to write
        return false;
    }

    public static boolean checkNumber(String number) {
        // GAP: body to write
        return false;
    }

    public static boolean checkAllowNumStart(String value) {
        // GAP: body to write
        return false;
    }

    public static boolean checkNumber5(String number) {
        // GAP: body to write
        return false;
    }

    public static boolean check(String number) {
        // GAP: body to write
        return false;
    }

    public static boolean checkAllowNumStartForCustonProperty(String custom_number) {
        // GAP: body to write
        return false;
    }
}
