/*
 * Callers fill the scheme through the maps the getters return, since neither map has a setter.
 */
package kd.epm.eb.formplugin.sonmodel.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 子体系方案的内容：各页签（MainSubModelEnum 的编码，如 Template）选中的数据 id，
 * 以及各维度选中的成员（维度编码 -> Base64 序列化的 视图/维度 -> 成员 id 集合）.
 */
public class MainSubModelPoJo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both maps start empty, so a new object yields empty maps rather than null.
     */
    private Map<String, Set<Long>> dataMap = new HashMap<>(16);

    private Map<String, String> upDimensionMap = new HashMap<>(16);

    public Map<String, Set<Long>> getDataMap() {
        return dataMap;
    }

    public Map<String, String> getUpDimensionMap() {
        return upDimensionMap;
    }
}
