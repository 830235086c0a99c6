/*
 * Holds the shared lookup tables for one import run. The maps are ConcurrentHashMaps, so several
 * threads can read them and add entries without an outside lock. Each setter replaces a whole map,
 * and the replacement keeps whatever map type the caller passes.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 模型导入的全局参数：
 * needUpdatePKIDMap 表名 -> (文件中的 id -> 目标 id)；numberJsonMap 表名 -> (文件中的 id -> 编码)；
 * dimenstionMap 维度 id -> 成员表名；memberJsonMap 成员表名 -> 文件中的成员 id；specialMapFromJson 当前表单的编码对照：[0] 当前主表 id -> 编码，[1] 表单内所有主表 id -> 编码
 */
public class DataModelGlobalParam {

    /**
     * ConcurrentHashMap rejects null keys and null values, so putting a null id or a null mapping
     * here throws NullPointerException.
     */
    private Map<String, Map<Long, Long>> needUpdatePKIDMap = new ConcurrentHashMap<>(16);

    private Map<String, Map<Long, String>> numberJsonMap = new ConcurrentHashMap<>(16);

    private Map<Long, String> dimenstionMap = new ConcurrentHashMap<>(16);

    private Map<String, Set<Long>> memberJsonMap = new ConcurrentHashMap<>(16);

    /**
     * Starts empty with room for two entries and, unlike the maps, is not a concurrent collection;
     * the positional meaning of index 0 and index 1 holds only if callers add the current-table
     * map before the form-wide map.
     */
    private List<Map<String, Object>> specialMapFromJson = new ArrayList<>(2);

    public Map<String, Map<Long, Long>> getNeedUpdatePKIDMap() {
        return needUpdatePKIDMap;
    }

    public void setNeedUpdatePKIDMap(Map<String, Map<Long, Long>> needUpdatePKIDMap) {
        this.needUpdatePKIDMap = needUpdatePKIDMap;
    }

    public Map<String, Map<Long, String>> getNumberJsonMap() {
        return numberJsonMap;
    }

    public void setNumberJsonMap(Map<String, Map<Long, String>> numberJsonMap) {
        this.numberJsonMap = numberJsonMap;
    }

    public Map<Long, String> getDimenstionMap() {
        return dimenstionMap;
    }

    public void setDimenstionMap(Map<Long, String> dimenstionMap) {
        this.dimenstionMap = dimenstionMap;
    }

    public Map<String, Set<Long>> getMemberJsonMap() {
        return memberJsonMap;
    }

    public void setMemberJsonMap(Map<String, Set<Long>> memberJsonMap) {
        this.memberJsonMap = memberJsonMap;
    }

    public List<Map<String, Object>> getSpecialMapFromJson() {
        return specialMapFromJson;
    }

    public void setSpecialMapFromJson(List<Map<String, Object>> specialMapFromJson) {
        this.specialMapFromJson = specialMapFromJson;
    }
}
