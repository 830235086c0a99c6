/*
 * Maps the member-tree entity keys of six common dimensions to report-record field names, and
 * builds a key-to-member-id filter from a JSON description plus an optional page selection.
 * getProperty decides which keys count as common dimensions. commonFilterMap uses it to drop every
 * other key from both sources.
 */
package kd.epm.eb.business.ebreport;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 报表提交/编制的公共维度过滤：维度成员树实体 -> 报表记录(eb_reportentity)字段，以及公共维度的成员过滤。
 */
public class SubmitCommonUtil {

    /**
     * Holder idiom: the instance is created when InnerClass is first loaded, on the first
     * getInstance call, and class initialisation ensures it is created only once.
     */
    private static class InnerClass {
        private static final SubmitCommonUtil instance = new SubmitCommonUtil();
    }

    private SubmitCommonUtil() {
    }

    public static SubmitCommonUtil getInstance() {
        return InnerClass.instance;
    }

    /**
     * 维度成员树实体对应的报表记录字段
     *
     * @param key 维度成员树实体，如 epm_entitymembertree
     * @return 报表记录字段名，不是公共维度时为 null
     */
    public String getProperty(String key) {
        String propName = null;
        // The null check has to come before the switch, because switching on a null String throws
        // NullPointerException.
        if (key == null) {
            return null;
        }
        switch (key) {
            case "epm_entitymembertree":
                propName = "entity";
                break;
            case "epm_yearmembertree":
                propName = "fyear";
                break;
            case "epm_periodmembertree":
                propName = "period";
                break;
            case "epm_scenemembertree":
                propName = "scene";
                break;
            case "epm_currencymembertree":
                propName = "currency";
                break;
            case "epm_versionmembertree":
                propName = "version";
                break;
            // Any other key is not a common dimension and yields null, which commonFilterMap
            // treats as a key to skip.
            default:
                break;
        }
        return propName;
    }

    /**
     * 公共维度过滤（实体/情景/年/币别/期间/版本）：维度成员树实体 -> 成员ID
     *
     * @param filterDimensionInfo 公共维度信息 JSON：{维度成员树实体: {id, name, number}}
     * @param pageViewFilterCache 当前页签的维度选择（同一维度时优先于公共维度信息），可为 null
     * @return 维度成员树实体 -> 成员ID
     */
    public Map<String, Long> commonFilterMap(String filterDimensionInfo, Map<String, Map<String, Object>> pageViewFilterCache) {
        Map<String, Long> filterMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(filterDimensionInfo)) {
            JSONObject dims = JSONObject.parseObject(filterDimensionInfo);
            for (String key : dims.keySet()) {
                if (getProperty(key) == null) {
                    continue;
                }
                JSONObject dim = dims.getJSONObject(key);
                // Entries without an id are skipped rather than stored as null. IDUtils.toLong
                // converts the id whatever its JSON type.
                if (dim != null && dim.get("id") != null) {
                    filterMap.put(key, IDUtils.toLong(dim.get("id")));
                }
            }
        }
        // Page selections are applied second, so they overwrite the JSON value for the same key.
        // For example, JSON id 5 and page id 7 for epm_entitymembertree leave 7 in the map.
        if (pageViewFilterCache != null) {
            pageViewFilterCache.forEach((key, value) -> {
                if (getProperty(key) != null && value != null && value.get("id") != null) {
                    filterMap.put(key, IDUtils.toLong(value.get("id")));
                }
            });
        }
        return filterMap;
    }
}
