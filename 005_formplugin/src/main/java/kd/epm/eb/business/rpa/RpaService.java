package kd.epm.eb.business.rpa;

public class RpaService {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
