/*
 * Key-value map that one TaskGroup shares among its tasks; a repeated key overwrites, and an
 * absent key reads as null.
 */
package kd.epm.eb.business.ebupgrades.context;

import java.util.HashMap;
import java.util.Map;

/**
 * 任务组上下文：同组任务间传递的参数
 */
public class GroupContext {

    private final Map<String, Object> params = new HashMap<>(8);

    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    public Object getParam(String key) {
        return params.get(key);
    }
}
