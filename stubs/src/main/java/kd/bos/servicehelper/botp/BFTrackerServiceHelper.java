/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;

public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] values) {
        return null;
    }

    public static List<BFRowLinkUpNode> loadLinkUpNodes(String key, String value, Long[] values) {
        return null;
    }
}
