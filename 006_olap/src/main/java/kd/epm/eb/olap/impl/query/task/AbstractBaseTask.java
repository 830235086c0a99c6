package kd.epm.eb.olap.impl.query.task;

public class AbstractBaseTask {

    public void setStats(Object stats) {
        // GAP: body to write
    }
}
