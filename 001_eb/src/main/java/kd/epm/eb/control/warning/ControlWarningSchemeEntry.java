/*
 * Maps each control dimension id to the member ids chosen for it in one scheme entry.
 */
package kd.epm.eb.control.warning;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlWarningSchemeEntry {
    //key控制维度
    private Map<Long, List<Long>> memberMap = new HashMap<Long, List<Long>>(16);

    public Map<Long, List<Long>> getMemberMap() {
        return this.memberMap;
    }

}
