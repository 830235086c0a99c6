/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.log;

import java.util.List;

public class LogServiceHelper {

    public static void addBatchLog(List logs) {
    }
}
