/*
 * The data id, data number and member map have setters only and no getters.
 */
package kd.epm.eb.formplugin.sonmodel.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 一条主体系数据（模板、勾稽关系等）引用的维度成员：维度编码 -> (视图 id -> 成员编码).
 */
public class MainSubDimsEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dataId;

    private String dataNumber;

    /**
     * Starts as an empty HashMap; setRefMembers replaces it with the given map as is, including
     * null.
     */
    private Map<String, Map<Long, Set<String>>> refMembers = new HashMap<>(16);

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public void setDataNumber(String dataNumber) {
        this.dataNumber = dataNumber;
    }

    public void setRefMembers(Map<String, Map<Long, Set<String>>> refMembers) {
        this.refMembers = refMembers;
    }
}
