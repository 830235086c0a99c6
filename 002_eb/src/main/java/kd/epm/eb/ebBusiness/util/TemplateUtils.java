/*
 * Resolves template versions in eb_templateentity_bg, where rows that share a group value are
 * versions of one template. getTemplateIds and getAllVersionTemplateIds expand ids to every id in
 * the same group. getRightTplIdByVersioned uses EntityVersioningUtil to get the first and last
 * dates of a model's year and period. It then maps each supplied template id to an enabled version
 * of its group whose effective dates fit that window.
 */
package kd.epm.eb.ebBusiness.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;

/**
 *@Description 模板更新工具类
 */
public class TemplateUtils {

    /**
     * @description 向上追溯eb_templateentity_bg表的group相同的数据
     * @param templateId 当前版本的模板的id，就是eb_templateentity_bg的id
     * @return 返回关联的其他版本数据
     */
    public static List<Long> getTemplateIds(Long templateId) {
        // If the row is not found, an empty list is returned instead of an error.
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(templateId, "eb_templateentity_bg", "group");
        if (template==null){
            return new ArrayList<>();
        }

        // The keys of the returned map are the row ids, so the result includes templateId itself.
        Set<Object> templateIds = BusinessDataServiceHelper.loadFromCache("eb_templateentity_bg", "id",
                new QFBuilder("group", "=", template.getLong("group")).toArray()).keySet();
        List<Long> result = new ArrayList<>();
        templateIds.forEach(t -> result.add(Long.valueOf(t.toString())));
        return result;
    }

    public static Collection<Long> getAllVersionTemplateIds(Collection<Long> templateIds) {
        Set<Long> result = Sets.newHashSet();
        // First pass: collect the group values of the given ids into result.
        try(DataSet dateSet = QueryServiceHelper.queryDataSet("kd.epm.eb.ebBusiness.util.TemplateUtils.getTemplateIds(Collection<Long>).one",
                "eb_templateentity_bg", "group", new QFilter("id", "in", templateIds).toArray(), null);){
            propertyValue2Collection(dateSet, result, "group");
            // Second pass: fetch every id in those groups, after which result is cleared and
            // refilled with ids, so the returned set holds template ids, not groups.
            try(DataSet allDataSet = QueryServiceHelper.queryDataSet("kd.epm.eb.ebBusiness.util.TemplateUtils.getTemplateIds(Collection<Long>).two",
                    "eb_templateentity_bg", "id", new QFilter("group", "in", result).toArray(), null);){
                result.clear();
                propertyValue2Collection(allDataSet, result, "id");
            }
        }
        return result;
    }

    private static void propertyValue2Collection(DataSet dateSet, Set<Long> groupIds, String property) {
        // Each row's value is read as a long and added to the target set, so duplicates collapse.
        dateSet.forEach(row -> groupIds.add(row.getLong(property)));
    }

    /**
     * 取模板版本id，返回 模板版本id->实际知道的模板版本id
     * @param templateIds 实际拥有的模板版本id
     * @return 取模板版本id，返回 模板版本id->实际知道的模板版本id
     */

    public static Map<Long, Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId, Set<Long> templateIds){
        // Keys are requested template ids and values are the chosen version ids; ids with no
        // fitting version are simply absent.
        Map<Long, Long> source2Right = new HashMap<>();
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);

        // The year is passed on by its number, not its id, to compute the date window.
        String yearNum = BusinessDataServiceHelper.loadSingleFromCache(yearId, "epm_yearmembertree", "number").getString("number");

        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);

        // Without both window dates, no version can be chosen and the map stays empty.
        if(firstDate == null || lastDate == null){
            return source2Right;
        }

        Map<Long, Long> group2SourceId = new HashMap<>();
        // Maps each group back to the requested id; if two requested ids share a group, the one
        // loaded later overwrites the other.
        BusinessDataServiceHelper.loadFromCache("eb_templateentity_bg", "group", new QFBuilder("id", "in", templateIds).toArray())
                .forEach((id, t) -> group2SourceId.put(t.getLong("group"), (Long) id));

        // Only versions with status "1" are loaded, and they are grouped by their group value.
        Map<Long, List<DynamicObject>> templateGroups = BusinessDataServiceHelper.loadFromCache("eb_templateentity_bg",
                        "id, group, effectivedate, expiringdate,versionnumber",
                        new QFBuilder("group", "in", group2SourceId.keySet()).add("status", "=", "1").toArray(), "group, versionnumber")
                .values().stream().collect(Collectors.groupingBy(e-> e.getLong("group")));

        templateGroups.forEach((group, tpls) ->{
            for(DynamicObject t : tpls){
                Long id= t.getLong("id");
                Date effectivedate = t.getDate("effectivedate");
                // A version with no effective date is mapped to itself, keyed by its own id rather
                // than by the requested id.
                if( effectivedate == null){
                    source2Right.put(id, id);
                }else {
                    Date expiringdate = t.getDate("expiringdate");
                    // Example with a window from Jan 1 to Mar 31: a version effective from Dec 1
                    // with no expiry matches here, and one effective from Feb 15 matches the next
                    // branch; when several versions of a group match, the last one visited wins.
                    if(effectivedate.getTime() <= firstDate.getTime()
                            && (expiringdate == null || expiringdate.getTime() >= firstDate.getTime())){
                        source2Right.put(group2SourceId.get(group), t.getLong("id"));
                    }else if(effectivedate.getTime() >= firstDate.getTime() && effectivedate.getTime() <= lastDate.getTime()){
                        source2Right.put(group2SourceId.get(group), t.getLong("id"));
                    }
                }
            }
        });

        return source2Right;
    }
}
