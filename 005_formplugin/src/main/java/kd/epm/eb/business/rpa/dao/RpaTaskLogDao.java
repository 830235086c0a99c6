package kd.epm.eb.business.rpa.dao;

public class RpaTaskLogDao {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
