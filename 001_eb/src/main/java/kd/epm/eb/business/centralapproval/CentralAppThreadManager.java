package kd.epm.eb.business.centralapproval;

import java.util.concurrent.ExecutorService;

public class CentralAppThreadManager {

    public static ExecutorService getCentralAppProPool() {
        // GAP: body to write
        return null;
    }
}
