/*
 * Turns a report template's page dimensions into ordered member data for Excel export and import.
 * It finds the selectable members of each page dimension, picks one member number per dimension
 * for a given report, and maps member numbers to ids. The three methods that walk page dimensions
 * all go through sortPageDimList, so they share one order: the entity dimension first, then
 * ascending dimension sequence. When no template model is passed in, it is loaded by template id.
 * Member lookups go through the model cache and use the template's view for a dimension when one
 * is set. The class holds no state besides its single instance.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表导出/导入共用：页面维的顺序、页面维成员（编码与 id）和可选成员范围。
 * 导出模板按 sortPageDimList 的顺序逐行写页面维，导入时按同一顺序读回。
 */
public class ReportExportHelper {

    /**
     * The only instance, returned by getInstance; the private constructor stops others from being
     * created.
     */
    private static final ReportExportHelper INSTANCE = new ReportExportHelper();

    private ReportExportHelper() {
    }

    public static ReportExportHelper getInstance() {
        return INSTANCE;
    }

    public ITemplateModel getTemplateModel(Long templateId) {
        // A missing pair yields null; only the model half of the pair is used here.
        Pair<ITemplateModel, String> pair = TemplateModelHelper.getTemplateModel(String.valueOf(templateId));
        return pair == null ? null : pair.getLeft();
    }

    /**
     * 模板页面维可选的成员：每个页面维按模板设置的成员和范围展开
     */
    public Map<String, List<Member>> getDimSelectMembersMap(IFormView view, Long modelId, ProcessTypeEnum processType, Long processId,
                                                            IModelCacheHelper modelCacheHelper, ITemplateModel templateModel, Long templateId) {
        // Insertion order follows sortPageDimList, which is the order the export writes page
        // dimensions and the import reads them back.
        Map<String, List<Member>> dimSelectMembers = new LinkedHashMap<>(16);
        if (templateModel == null) {
            // Callers may pass a model they already hold; otherwise it is loaded from the template
            // id.
            templateModel = getTemplateModel(templateId);
        }
        if (templateModel == null || templateModel.getPagemembentry() == null) {
            return dimSelectMembers;
        }
        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
        for (IPageDimensionEntry entry : sortPageDimList(templateModel.getPagemembentry())) {
            String dimNumber = entry.getDimension().getNumber();
            // A view set on the template for this dimension switches the lookup to the view-scoped
            // overload; without one the dimension's own hierarchy is used.
            Long viewId = dimensionViews == null ? null : dimensionViews.get(dimNumber);
            List<Member> members = new ArrayList<>(16);
            if (entry.getMembers() != null) {
                for (IDimensionMember dimensionMember : entry.getMembers()) {
                    List<Member> rangeMembers = viewId == null
                            ? modelCacheHelper.getMember(dimNumber, dimensionMember.getNumber(), dimensionMember.getScope())
                            : modelCacheHelper.getMember(dimNumber, viewId, dimensionMember.getNumber(), dimensionMember.getScope());
                    if (rangeMembers != null) {
                        for (Member member : rangeMembers) {
                            // A member reached through several configured ranges is kept once, at
                            // the position where it first appears. For example, member A with its
                            // children followed by child B alone yields B only once, inside A's
                            // range.
                            if (!members.contains(member)) {
                                members.add(member);
                            }
                        }
                    }
                }
            }
            // A page dimension that resolves to nothing still gets an entry, with an empty list.
            dimSelectMembers.put(dimNumber, members);
        }
        return dimSelectMembers;
    }

    /**
     * 一张报表导出时的页面维成员编码：优先用界面已选的（按报表记录缓存），否则取默认成员，
     * 组织取报表的组织，预算期间取导出时选的期间。
     *
     * @param allPageDimMemberMap 报表记录 id -> 维度 -> 成员编码
     * @param defaultDimensionNumberIdMap 维度 -> 默认成员 id
     */
    public Map<String, String> getDimMemberNumberMap(IFormView view, Map<Long, Map<String, String>> allPageDimMemberMap,
                                                     Map<String, Long> defaultDimensionNumberIdMap, Long modelId, Long periodId,
                                                     ProcessTypeEnum processType, Long processId, Long reportProcessId,
                                                     Long templateId, String orgNumber) {
        // A selection cached for this report record wins over everything below and skips the
        // template entirely.
        Map<String, String> selected = allPageDimMemberMap == null ? null : allPageDimMemberMap.get(reportProcessId);
        if (selected != null) {
            Map<String, String> result = new LinkedHashMap<>(selected);
            // The entity member is forced to the report's organization; if the cached selection
            // had no entity key, it is appended at the end of the copy.
            if (orgNumber != null) {
                result.put(SysDimensionEnum.Entity.getNumber(), orgNumber);
            }
            return result;
        }
        // Fallback path: one member per page dimension, in sortPageDimList order.
        Map<String, String> result = new LinkedHashMap<>(16);
        ITemplateModel templateModel = getTemplateModel(templateId);
        if (templateModel == null || templateModel.getPagemembentry() == null) {
            return result;
        }
        IModelCacheHelper modelCacheHelper = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId);
        for (IPageDimensionEntry entry : sortPageDimList(templateModel.getPagemembentry())) {
            String dimNumber = entry.getDimension().getNumber();
            String memberNumber = null;
            // For each dimension the first non-null candidate wins, in this order: the
            // organization for the entity dimension, the chosen period for the budget period (an
            // id of 0 counts as not chosen), the default member id, and finally the first member
            // configured on the template.
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && orgNumber != null) {
                memberNumber = orgNumber;
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && periodId != null && periodId != 0L) {
                Member period = modelCacheHelper.getMember(dimNumber, periodId);
                // An unknown period id leaves memberNumber null, so the default and template steps
                // below still get a chance.
                memberNumber = period == null ? null : period.getNumber();
            }
            if (memberNumber == null && defaultDimensionNumberIdMap != null && defaultDimensionNumberIdMap.get(dimNumber) != null) {
                Member member = modelCacheHelper.getMember(dimNumber, defaultDimensionNumberIdMap.get(dimNumber));
                memberNumber = member == null ? null : member.getNumber();
            }
            if (memberNumber == null && entry.getMembers() != null && !entry.getMembers().isEmpty()) {
                memberNumber = entry.getMembers().get(0).getNumber();
            }
            // A dimension with no candidate at all is left out of the map rather than mapped to
            // null.
            if (memberNumber != null) {
                result.put(dimNumber, memberNumber);
            }
        }
        return result;
    }

    /**
     * 页面维成员编码转为成员 id；找不到的成员不放入
     */
    public Map<String, Long> getDefaultDimMemberIdMap(Map<String, String> dimMemberNumberMap, IModelCacheHelper modelCacheHelper,
                                                      ITemplateModel templateModel) {
        // A HashMap, so the page dimension order of the input is not kept.
        Map<String, Long> result = new HashMap<>(16);
        if (dimMemberNumberMap == null) {
            return result;
        }
        // modelCacheHelper is dereferenced for every entry, so it must be non-null whenever the
        // input map is non-empty.
        Map<String, Long> dimensionViews = templateModel == null ? null : templateModel.getDimemsionViews();
        for (Map.Entry<String, String> entry : dimMemberNumberMap.entrySet()) {
            Long viewId = dimensionViews == null ? null : dimensionViews.get(entry.getKey());
            Member member = viewId == null ? modelCacheHelper.getMember(entry.getKey(), entry.getValue())
                    : modelCacheHelper.getMember(entry.getKey(), viewId, entry.getValue());
            // Numbers not found in the cache, or not found in the dimension's view, are dropped
            // silently, so the result can have fewer keys than the input.
            if (member != null) {
                result.put(entry.getKey(), member.getId());
            }
        }
        return result;
    }

    /**
     * 页面维排序：组织在前，其余按维度序号
     */
    public List<IPageDimensionEntry> sortPageDimList(List<IPageDimensionEntry> pagemembentry) {
        // Returns a new list; the caller's list is not reordered.
        List<IPageDimensionEntry> sorted = new ArrayList<>(pagemembentry == null ? 0 : pagemembentry.size());
        if (pagemembentry == null) {
            return sorted;
        }
        sorted.addAll(pagemembentry);
        // List.sort is stable, so entries with equal keys keep their original relative order.
        // Example: Period (dSeq 3), Entity (dSeq 1), Version (no dSeq), Account (dSeq 2) sort to
        // Entity, Account, Period, Version.
        sorted.sort(Comparator.comparingInt(ReportExportHelper::pageDimOrder));
        return sorted;
    }

    private static int pageDimOrder(IPageDimensionEntry entry) {
        if (SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())) {
            // The entity dimension sorts ahead of every other entry, whatever its own sequence.
            return Integer.MIN_VALUE;
        }
        Integer seq = entry.getDimension().getDSeq();
        // Dimensions without a sequence go to the end.
        return seq == null ? Integer.MAX_VALUE : seq;
    }

    /**
     * 按页面维顺序排列的 维度 -> 成员编码；没有成员的维度不放入
     */
    public Map<String, String> sortPageDimMap(Map<String, String> defaultDimMemberMap, List<IPageDimensionEntry> pagemembentry) {
        Map<String, String> result = new LinkedHashMap<>(16);
        if (defaultDimMemberMap == null) {
            return result;
        }
        // Output follows sortPageDimList order; input keys that are not page dimensions of this
        // template are dropped.
        for (IPageDimensionEntry entry : sortPageDimList(pagemembentry)) {
            String dimNumber = entry.getDimension().getNumber();
            String memberNumber = defaultDimMemberMap.get(dimNumber);
            if (memberNumber != null) {
                result.put(dimNumber, memberNumber);
            }
        }
        return result;
    }
}
