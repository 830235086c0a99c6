package kd.epm.eb.formplugin.rpa.export;

public class JqIniService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
