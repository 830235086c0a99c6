/*
 * Template helpers for the budget form plugins, all working on the eb_templateentity_bg entity.
 * They switch template status, cache template models, keep only the newest version of each
 * template number for a tree, map numbers to ids, match templates against existing reports, and
 * pick enabled templates whose time span overlaps a chosen year and period. Each method is static
 * and stands alone. getTemplateNumbersByIds builds the number-to-id map that getExistReportIds
 * reads, and getExistReportIds trims the caller's id set in place. The application cache, keyed by
 * the template id as a string, is the only state kept between calls.
 */
package kd.epm.eb.budget.formplugin.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.ebBusiness.serviceHelper.AppCacheServiceHelper;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;

public class TemplateUtil {

    /**
     * 模板 启用或禁用
     *
     */
    public static Set<String> updateReportStatus(final String isEnable, final Object[] primaryKeyValues,
                                                 boolean isCheckEffectiveDate) {
        // 不生效日期的报表
        Set<String> unEffectiveDate = new HashSet<>();
        // 过滤掉 和要修改状态相同的
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", primaryKeyValues);
        // Only rows whose status differs from the target are loaded, so templates already in that
        // state are not saved again.
        qfBuilder.add("status", "!=", isEnable);
        // With the effective date check, extra display fields are loaded along with status;
        // otherwise only status is read, which is enough to set and save it.
        final DynamicObject[] dos = BusinessDataServiceHelper.load("eb_templateentity_bg",
                getSelectParams(isCheckEffectiveDate), qfBuilder.toArray());
        Arrays.stream(dos).forEach(p -> p.set("status", isEnable));
        SaveServiceHelper.save(dos);
        return unEffectiveDate;
    }

    private static String getSelectParams(boolean isCheckEffectiveDate) {
        if (isCheckEffectiveDate) {
            return "number,name,versionnumber,status,effectivedate";
        } else {
            return "status";
        }
    }


    public static TemplateModel getTempModel(Object id) {

        TemplateModel template = new TemplateModel();
        // The cache key is the id turned into a string, so Long 100 and String "100" share one
        // entry.
        String templateSerial = AppCacheServiceHelper.get(String.valueOf(id), String.class);
        // On a miss the template is loaded from the database, converted to a model and stored
        // serialized, so later calls for the same id skip the load.
        if (StringUtils.isEmpty(templateSerial)) {
            DynamicObject templateDy = BusinessDataServiceHelper
                    .loadSingle(id, "eb_templateentity_bg");
            template.loadDynaObj2Model(templateDy);
            AppCacheServiceHelper.put(String.valueOf(id), ObjectSerialUtil.toByteSerialized(template));
        } else {
            // On a hit the cached value is deserialized, giving a new model instance on each call.
            template = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
        }

        return template;
    }

    /**
     * 判断控件是否是自定义控件，判断范围是平台和预算
     */
    public static boolean isCtrl(IFormView view, String ctrlName) {
        boolean re = false;
        // A null control name is never a custom control.
        if (ctrlName == null) {
            return re;
        }
        if (view != null) {
            // With a view, "eb_" controls count only when the budget application is present, while
            // "epm_" controls always count; e.g. "eb_x" without budget gives false.
            if (ApplicationUtils.hasBudget(view)) {
                re = ctrlName.startsWith("epm_")
                        || ctrlName.startsWith("eb_");
            } else {
                re = ctrlName.startsWith("epm_");
            }
        } else {
            // Without a view both prefixes are accepted.
            re = ctrlName.startsWith("epm_")
                    || ctrlName.startsWith("eb_");
        }
        return re;
    }

    /*
     *@Description 版本模板过滤树中不展示的模板
     */

    public static void filterVersionTemplateTree(Collection<DynamicObject> templateColls) {
        Set<Long> passes = new HashSet<>();
        // Templates are grouped by number, and only the one with the highest versionnumber in each
        // group survives; e.g. number A with versions 1, 3 and 2 keeps the version 3 row.
        Map<String, List<DynamicObject>> templateGroups = templateColls.stream()
                .collect(Collectors.groupingBy(e -> e.getString("number")));
        templateGroups.forEach((number, tmpList) -> {
            if (tmpList.size() == 1) {
                passes.add(tmpList.get(0).getLong("id"));
            } else {
                // 按版本号降序排序
                tmpList.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        return -1 * o1.getBigDecimal("versionnumber").compareTo(o2.getBigDecimal("versionnumber"));
                    }
                });

                // After the descending sort, index 0 holds the highest version.
                passes.add(tmpList.get(0).getLong("id"));
            }
        });

        // Rows are removed in place from the caller's collection, so it must be mutable; any row
        // whose id was not chosen is dropped.
        templateColls.removeIf(t -> {
            if (passes.contains(t.getLong("id"))) {
                return false;
            } else {
                return true;
            }
        });

    }

    public static Map<String, Long> getTemplateNumbersByIds(Set<Long> templateIds) {
        Map<String, Long> number2Id = new HashMap<>();
        // loadFromCache returns a map keyed by primary key, which is why each key is cast to Long;
        // if two ids share a number, the one iterated later wins.
        BusinessDataServiceHelper
                .loadFromCache("eb_templateentity_bg", "number",
                        new QFBuilder("id", "in", templateIds).toArray())
                .forEach((id, dy) -> {
                    number2Id.put(dy.getString("number"), (Long) id);
                });
        return number2Id;
    }

    /*
     *@Description 获取当前成员已存在的报表
     */

    public static Set<Long> getExistReportIds(DynamicObjectCollection reportColls, Set<Long> templateIds,
                                              Map<String, Long> number2Id) {
        Set<Long> existReport = new HashSet<>();
        // Each report's template number is looked up in number2Id. On a hit, the report's template
        // id is recorded and the matching id is removed from templateIds, so the caller's set ends
        // up holding only templates that have no report yet. E.g. number2Id {A=1, B=2} with one
        // report on A returns that report's template id, and templateIds loses 1.
        reportColls.forEach(rpt -> {
            String number = rpt.getString("template.number");
            Long id = number2Id.get(number);
            if (null != id) {
                // 判断当前添加的模板编号是否在已经存在的报表中
                existReport.add(rpt.getLong("template"));
                templateIds.remove(id);
            }
        });

        return existReport;
    }

    /**
     * 根据选择数据（年、期间）过滤模板
     */
    public static Set<Long> getRightTplIdByYearAndPeriod(Long modelId, Long yearId, Long periodId, Set<Long> templateIds) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<Long> returnSet = new HashSet<>(10);

        Member yearMember = modelCache.getMember(SysDimensionEnum.Year.getNumber(), yearId);
        Member periodMember = modelCache.getMember(SysDimensionEnum.Period.getNumber(), periodId);
        //基础数据存在性校验
        if (yearMember == null || periodMember == null) {
            // An unknown year or period yields an empty set.
            return returnSet;
        }
        String currentBeginTime;
        String currentEndTime;
        // A non-leaf period is widened to span its first to last leaf. E.g. year "Y" and a period
        // with leaves M01..M03 give "Y/M01" to "Y/M03", while a leaf period M02 gives "Y/M02" for
        // both ends.
        if (!periodMember.isLeaf()) {
            List<Member> leafMember = periodMember.getLeaf();
            currentBeginTime = yearMember.getNumber() + "/" + leafMember.get(0).getNumber();
            currentEndTime = yearMember.getNumber() + "/" + leafMember.get(leafMember.size() - 1).getNumber();
        } else {
            currentBeginTime = yearMember.getNumber() + "/" + periodMember.getNumber();
            currentEndTime = yearMember.getNumber() + "/" + periodMember.getNumber();
        }
        // Only templates among the given ids with status "1" are considered, ordered by id.
        DynamicObject[] tpls = BusinessDataServiceHelper.load("eb_templateentity_bg", "id, group, begintime, endtime",
                new QFBuilder("id", "in", templateIds).add("status", "=", "1").toArray(), "id");
        // A template is kept when it begins inside the selected range, or begins before it and has
        // no end or ends on or after the range start. The comparisons are lexicographic on
        // strings, so begintime and endtime must use the same year/period form built above.
        for (DynamicObject t : tpls) {
            Long id = t.getLong("id");
            String begintime = t.getString("begintime");
            //新建模板,开始时间为空,则拥有所有年份期间权限
            if (StringUtils.isEmpty(begintime)) {
                returnSet.add(id);
                continue;
            }
            //判断模板时间段与选中年期范围
            String endtime = t.getString("endtime");
            //开始时间>=本期开始时间
            if (begintime.compareTo(currentBeginTime) >= 0) {
                //开始时间<=本期结束时间
                if (begintime.compareTo(currentEndTime) <= 0) {
                    returnSet.add(t.getLong("id"));
                }
            } else {//开始时间<本期开始时间
                //停用时间为空或不早于本期开始时间
                if (StringUtils.isEmpty(endtime) || endtime.compareTo(currentBeginTime) >= 0) {
                    returnSet.add(t.getLong("id"));
                }
            }
        }
        return returnSet;
    }

}
