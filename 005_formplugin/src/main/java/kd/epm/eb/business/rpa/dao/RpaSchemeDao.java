package kd.epm.eb.business.rpa.dao;

public class RpaSchemeDao {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
