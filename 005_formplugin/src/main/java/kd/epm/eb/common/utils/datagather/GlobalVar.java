package kd.epm.eb.common.utils.datagather;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据采集在当前线程内共享的变量.
 */
public class GlobalVar {

    /**
     * 指定的批量大小.
     */
    public static final ThreadLocal<Integer> splitSize = new ThreadLocal<>();

    /**
     * 取数池：取数结果按取数 key 缓存.
     */
    public static final ThreadLocal<Map<String, Object>> fetch = ThreadLocal.withInitial(() -> new HashMap<>(16));
}
