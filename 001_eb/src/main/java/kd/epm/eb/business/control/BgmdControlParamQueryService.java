package kd.epm.eb.business.control;

public class BgmdControlParamQueryService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
