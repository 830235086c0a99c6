package kd.epm.eb.business.ebreport;

public class SubmitCommonUtil {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
