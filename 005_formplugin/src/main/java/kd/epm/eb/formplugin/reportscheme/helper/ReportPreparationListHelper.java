/*
 * Decides which template and entity pairs the scheme-based preparation page may offer, and builds
 * the root nodes of its template and entity trees. getEntityTreeIdSet intersects the scheme's
 * entities with the entities the user can read. The template tree and both report lists are
 * decided by canAddReportProcess. That check needs three inputs prepared beforehand: the scheme's
 * template-to-range map, the set of templates that quote entity members, and each such template's
 * quoted entities expanded in the scheme's entity view. Range expansions are memoised in a map
 * keyed by the range text, which each caller creates afresh, so each range is resolved once per
 * call.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表编制页面的数据准备：填报方案中的组织和模板、可生成的报表（模板-组织组合）、左侧树的根节点。
 * <p>
 * 填报方案把模板分配给组织范围（t_eb_templateorg：模板、组织、组织范围）；一个模板-组织组合可以编制，需要：
 * 组织在该模板分配的某个组织范围内；模板在页面维度引用了组织成员时，组织还要在引用的成员范围内；
 * 有模板用户权限时，用户在该模板上有该组织的权限。
 */
public class ReportPreparationListHelper {

    /**
     * Helper for the scheme's entity permissions and range expansion, and the only state this
     * class holds.
     */
    private final TemplateEntityPermHelper templateEntityPermHelper = new TemplateEntityPermHelper();

    /**
     * 左侧组织（及其所有下级）的报表：当前期间、数据类型、版本下，给定模板中能编制的
     */
    public List<ReportProcess> getCurrentEntityAllReportProcess(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                                IModelCacheHelper modelCacheHelper, Long entityViewId, Long schemeId,
                                                                Long schemeAssignId, Long entityId, Set<Long> templateIdSet) {
        List<ReportProcess> result = new ArrayList<>(16);
        // A missing model, period, data type or version, or an empty template set, gives an empty
        // mutable list rather than null.
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(periodId) || IDUtils.isEmptyLong(dataTypeId)
                || IDUtils.isEmptyLong(versionId) || CollectionUtils.isEmpty(templateIdSet)) {
            return result;
        }
        // With no left entity selected, every entity the scheme grants in the view is used.
        // Otherwise the selected entity is expanded with the ALL range index in that view.
        Set<Long> entityIds = IDUtils.isEmptyLong(entityId)
                ? templateEntityPermHelper.getEntityPermInScheme(schemeId, modelCacheHelper, entityViewId)
                : parseEntityRangeIdSet(modelCacheHelper, entityViewId, entityId, RangeEnum.ALL.getIndex());
        // With no entity in scope, no report query is made.
        if (entityIds.isEmpty()) {
            return result;
        }
        // The process service returns candidates for the model, period, data type, version,
        // entities and templates; filterReportProcess then drops the pairs the scheme does not
        // allow.
        return filterReportProcess(ReportProcessServiceImpl.getInstance().getReportProcessList(modelId, periodId, dataTypeId, versionId,
                entityIds, templateIdSet), modelCacheHelper, schemeId, schemeAssignId, entityViewId, modelId);
    }

    /**
     * 一个模板在给定组织中的报表：当前期间、数据类型、版本下能编制的
     */
    public List<ReportProcess> getCurrentTemplateAllReportProcess(Long modelId, Long currentPeriodId, Long currentDataTypeId, Long currentVersionId,
                                                                  IModelCacheHelper modelCacheHelper, Long currentEntityViewId, Long schemeId,
                                                                  Long schemeAssignId, Long currentTemplateId, Set<Long> hasPermEntityIds) {
        List<ReportProcess> result = new ArrayList<>(16);
        // Unlike the entity variant, this method does not check period, data type or version; they
        // are passed on to the process service as given.
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(currentTemplateId) || CollectionUtils.isEmpty(hasPermEntityIds)) {
            return result;
        }
        // The single template is wrapped in a set because the process service takes a set of
        // template ids.
        Set<Long> templateIds = new HashSet<>(1);
        templateIds.add(currentTemplateId);
        return filterReportProcess(ReportProcessServiceImpl.getInstance().getReportProcessList(modelId, currentPeriodId, currentDataTypeId,
                currentVersionId, hasPermEntityIds, templateIds), modelCacheHelper, schemeId, schemeAssignId, currentEntityViewId, modelId);
    }

    /**
     * Keeps only the processes whose template and entity pass canAddReportProcess, with no
     * template user permission check (null is passed). The range map and the quoting templates are
     * loaded once per call, not once per process.
     */
    private List<ReportProcess> filterReportProcess(List<ReportProcess> reportProcesses, IModelCacheHelper modelCacheHelper, Long schemeId,
                                                    Long schemeAssignId, Long entityViewId, Long modelId) {
        List<ReportProcess> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(reportProcesses)) {
            return result;
        }
        Map<Long, Set<Object>> templateEntityRangeMap = templateEntityPermHelper.getTemplateEntityRangeMap(schemeId);
        Set<Long> quoteTemplateIds = getQuoteTemplateIdSetInPageDim(modelCacheHelper, modelId);
        // Quoted entities are looked up only for templates that both appear among the processes
        // and quote entity members, which keeps the IN list small. For example, processes on
        // templates {1,2,3} with quoting templates {2,5} leave only {2}.
        Set<Long> templateIds = new HashSet<>(16);
        for (ReportProcess reportProcess : reportProcesses) {
            templateIds.add(reportProcess.getTemplateId());
        }
        templateIds.retainAll(quoteTemplateIds);
        Map<Long, Set<Long>> quoteEntityMap = entityIdQuoteInTemplate(templateIds, modelCacheHelper, schemeId, schemeAssignId, entityViewId, modelId);
        // Created fresh here, so cached range expansions are shared only across the loop below.
        Map<String, List<Member>> rangeCache = new HashMap<>(16);
        for (ReportProcess reportProcess : reportProcesses) {
            if (canAddReportProcess(templateEntityRangeMap, reportProcess.getTemplateId(), reportProcess.getEntityId(), quoteTemplateIds,
                    quoteEntityMap, modelCacheHelper, entityViewId, rangeCache, null)) {
                result.add(reportProcess);
            }
        }
        return result;
    }

    /**
     * 组织树中的组织：填报方案分配的组织范围内，且当前用户在方案的业务模型（业务范围）下有权限的
     */
    public Set<Long> getEntityTreeIdSet(Long modelId, Long schemeId, Long bizModelId, Long entityViewId) {
        Set<Long> result = new HashSet<>(16);
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(schemeId)) {
            return result;
        }
        IModelCacheHelper modelCacheHelper = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId);
        // Starts from every entity the scheme grants in the given view; if there are none, the
        // method returns before the permission lookup.
        result.addAll(templateEntityPermHelper.getEntityPermInScheme(schemeId, modelCacheHelper, entityViewId));
        if (result.isEmpty()) {
            return result;
        }
        Set<Long> hasPermOrgIds = new EntityDimPermHelper().getHasPermOrgIdSet(modelId, bizModelId);
        // A null permission set leaves the scheme's entities as they are; otherwise only readable
        // entities remain. For example, scheme {10,11,12} with readable {11,12,13} gives {11,12}.
        if (hasPermOrgIds != null) {
            result.retainAll(hasPermOrgIds);
        }
        return result;
    }

    /**
     * 模板树中的模板：填报方案分配的模板中，至少有一个给定组织能编制的；同时把页面维度引用组织的模板所引用的组织
     * 放入 entityIdQuoteInTemplate
     */
    public Set<Long> getTemplateTreeIdSet(Long modelId, Long schemeId, Long schemeAssignId, Long entityViewId, Set<Long> entityIdSet,
                                          Map<Long, Set<Long>> entityIdQuoteInTemplate) {
        // A LinkedHashSet keeps templates in the order in which they pass the check.
        Set<Long> result = new LinkedHashSet<>(16);
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(schemeId) || CollectionUtils.isEmpty(entityIdSet)) {
            return result;
        }
        IModelCacheHelper modelCacheHelper = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId);
        Map<Long, Set<Object>> templateEntityRangeMap = templateEntityPermHelper.getTemplateEntityRangeMap(schemeId);
        Set<Long> quoteTemplateIds = getQuoteTemplateIdSetInPageDim(modelCacheHelper, modelId);
        // Works on a copy so that retainAll does not remove entries from the range map through its
        // key set.
        Set<Long> filterTemplateIds = new HashSet<>(templateEntityRangeMap.keySet());
        filterTemplateIds.retainAll(quoteTemplateIds);
        Map<Long, Set<Long>> quoteEntityMap = entityIdQuoteInTemplate(filterTemplateIds, modelCacheHelper, schemeId, schemeAssignId, entityViewId, modelId);
        // When the caller passes a map, it receives the same quoted entities used in the checks
        // below, so the caller can reuse them without a second query.
        if (entityIdQuoteInTemplate != null) {
            entityIdQuoteInTemplate.putAll(quoteEntityMap);
        }
        Map<String, List<Member>> rangeCache = new HashMap<>(16);
        for (Long templateId : templateEntityRangeMap.keySet()) {
            for (Long entityId : entityIdSet) {
                if (canAddReportProcess(templateEntityRangeMap, templateId, entityId, quoteTemplateIds, quoteEntityMap,
                        modelCacheHelper, entityViewId, rangeCache, null)) {
                    result.add(templateId);
                    // One passing entity is enough to show the template, so the remaining entities
                    // are skipped. The worst case is templates times entities checks.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 模板树的根节点；体系有根分类时，页面会用根分类替换它
     */
    public TreeNode getTemplateRootNode(Long modelId) {
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部模板", "ReportPreparationListHelper_0", "epm-eb-formplugin"));
        // An empty parent id makes this a top-level node; no id is assigned here, unlike the
        // entity root.
        root.setParentid("");
        Map<String, String> data = new HashMap<>(2);
        data.put("hasTemplate", "0");
        root.setData(data);
        return root;
    }

    /**
     * 组织树的根节点：组织维度
     */
    public TreeNode getEntityRootNode(IModelCacheHelper modelCacheHelper) {
        TreeNode root = new TreeNode();
        root.setParentid("");
        // The entity root always has the fixed id "0#0", whatever the model.
        root.setId("0#0");
        Dimension dimension = modelCacheHelper == null ? null : modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        // Uses the localized default label when there is no cache helper or no entity dimension.
        root.setText(dimension == null ? ResManager.loadKDString("组织", "ReportPreparationListHelper_1", "epm-eb-formplugin") : dimension.getName());
        // Opened so that its first level shows without a click.
        root.setIsOpened(true);
        return root;
    }

    /**
     * 组织在视图中按范围展开后的组织（不含抵消分录）
     */
    public Set<Long> parseEntityRangeIdSet(IModelCacheHelper modelCacheHelper, Long schemeOrgViewId, long leftCurrentEntityId, int index) {
        // A null cache helper or entity id 0 gives an empty set. The id is a primitive long, so a
        // null Long argument would fail on unboxing before this check runs.
        if (modelCacheHelper == null || leftCurrentEntityId == 0L) {
            return new HashSet<>(0);
        }
        return templateEntityPermHelper.parseEntityRange(modelCacheHelper, schemeOrgViewId, leftCurrentEntityId, index);
    }

    /**
     * 引用了组织成员的模板（组织一般在模板的页面维度上）
     */
    public Set<Long> getQuoteTemplateIdSetInPageDim(IModelCacheHelper modelCacheHelper, Long modelId) {
        Set<Long> result = new HashSet<>(16);
        Dimension entity = modelCacheHelper == null ? null : modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        if (entity == null || IDUtils.isEmptyLong(modelId)) {
            return result;
        }
        // Selects the distinct template ids (source type Template) whose member quotes in this
        // model point at the entity dimension with member type MEMBER.
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct e.fsourceid from t_eb_memberquoteentry e join t_eb_memberquote q on e.fquoteid = q.fid "
                        + "where q.fmodelid = ? and q.fdimensionid = ? and q.ftype = ? and e.fsourcetype = ?",
                modelId, entity.getId(), MemberTypeEnum.MEMBER.getType(), MemberQuoteResourceEnum.Template.getType());
        // Runs on the epm route; try-with-resources closes the DataSet even if reading a row
        // fails.
        try (DataSet ds = DB.queryDataSet("getQuoteTemplateIdSetInPageDim", DBRoute.of("epm"), sql)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                result.add(row.getLong("fsourceid"));
            }
        }
        return result;
    }

    /**
     * 模板引用的组织（按引用的范围在方案组织视图中展开）
     *
     * @return 模板 id -&gt; 组织 id
     */
    public Map<Long, Set<Long>> entityIdQuoteInTemplate(Set<Long> filterTemplateIds, IModelCacheHelper modelCacheHelper, Long schemeId,
                                                       Long currentSchemeAssignId, Long schemeOrgViewId, Long modelId) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        Dimension entity = modelCacheHelper == null ? null : modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        // No entity dimension, no templates or no model gives an empty map.
        if (entity == null || CollectionUtils.isEmpty(filterTemplateIds) || IDUtils.isEmptyLong(modelId)) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select e.fsourceid, q.fmemberid, e.frange from t_eb_memberquoteentry e join t_eb_memberquote q on e.fquoteid = q.fid "
                        + "where q.fmodelid = ? and q.fdimensionid = ? and q.ftype = ? and e.fsourcetype = ? and ",
                modelId, entity.getId(), MemberTypeEnum.MEMBER.getType(), MemberQuoteResourceEnum.Template.getType());
        // The template ids become an IN condition appended after the trailing "and"; the emptiness
        // check above keeps that list from being empty.
        sql.appendIn("e.fsourceid", filterTemplateIds.toArray());
        try (DataSet ds = DB.queryDataSet("entityIdQuoteInTemplate", DBRoute.of("epm"), sql)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long templateId = row.getLong("fsourceid");
                Long memberId = row.getLong("fmemberid");
                Integer range = row.getInteger("frange");
                // Several quote rows for one template merge into one set. A template that quotes
                // members A and B gets the union of both expansions.
                Set<Long> entityIds = result.computeIfAbsent(templateId, k -> new HashSet<>(16));
                // A null range falls back to RangeEnum.ONLY's index.
                entityIds.addAll(templateEntityPermHelper.parseEntityRange(modelCacheHelper, schemeOrgViewId, memberId,
                        range == null ? RangeEnum.ONLY.getIndex() : range));
            }
        }
        return result;
    }

    /**
     * 模板-组织组合能否编制（见类说明）
     *
     * @param templateEntityRangeMap 方案中模板分配的组织范围：组织 id，或“组织 id#范围”
     * @param entityRangeCache       组织范围展开结果的缓存（key 为“组织 id#范围”）
     * @param userTemplatePermDetails 模板用户权限，为空时不校验
     */
    public boolean canAddReportProcess(Map<Long, Set<Object>> templateEntityRangeMap, Long templateId, Long entityId,
                                       Set<Long> quoteTemplateIdSetInPageDim, Map<Long, Set<Long>> entityIdQuoteInTemplate,
                                       IModelCacheHelper modelCacheHelper, Long schemeOrgViewId, Map<String, List<Member>> entityRangeCache,
                                       TemplateUserQueryResult userTemplatePermDetails) {
        // A null map, template or entity rejects the pair at once.
        if (templateEntityRangeMap == null || templateId == null || entityId == null) {
            return false;
        }
        Set<Object> ranges = templateEntityRangeMap.get(templateId);
        // First rule: the entity must fall within one of the ranges the scheme assigns to this
        // template. A template with no ranges is rejected.
        if (CollectionUtils.isEmpty(ranges) || !inRanges(ranges, entityId, modelCacheHelper, schemeOrgViewId, entityRangeCache)) {
            return false;
        }
        // Second rule, for quoting templates only. If the quote map has no entry for the template,
        // this rule is skipped and the pair stays allowed.
        if (quoteTemplateIdSetInPageDim != null && quoteTemplateIdSetInPageDim.contains(templateId) && entityIdQuoteInTemplate != null) {
            Set<Long> quoteEntityIds = entityIdQuoteInTemplate.get(templateId);
            if (quoteEntityIds != null && !quoteEntityIds.contains(entityId)) {
                return false;
            }
        }
        // Third rule: without full permission, the user's entity set for this template must
        // contain the entity or 0, and 0 allows every entity. For example, {7: {0}} allows any
        // entity on template 7, while {7: {3}} allows only entity 3.
        if (userTemplatePermDetails != null && !userTemplatePermDetails.isHasAllPerm()) {
            Map<Long, Set<Long>> templateEntityMap = userTemplatePermDetails.getTemplateEntityMap();
            Set<Long> permEntities = templateEntityMap == null ? null : templateEntityMap.get(templateId);
            return permEntities != null && (permEntities.contains(0L) || permEntities.contains(entityId));
        }
        return true;
    }

    /**
     * Each range entry is a numeric id, a string id, or text of the form "orgId#rangeIndex". Plain
     * ids match by equality, while "#" entries are expanded through the cache model. For example,
     * "100#2" looks up member 100 in the view, lists its members for range index 2, then checks
     * whether entityId is among them.
     */
    private boolean inRanges(Set<Object> ranges, Long entityId, IModelCacheHelper modelCacheHelper, Long viewId,
                             Map<String, List<Member>> entityRangeCache) {
        for (Object range : ranges) {
            // Numeric entries are compared as long values, so Integer and Long ids match alike.
            if (range instanceof Long || range instanceof Integer) {
                if (entityId.equals(((Number) range).longValue())) {
                    return true;
                }
                continue;
            }
            String text = String.valueOf(range);
            int pos = text.indexOf('#');
            if (pos < 0) {
                if (entityId.equals(IDUtils.toLong(text))) {
                    return true;
                }
                continue;
            }
            // Expansions are cached by the full range text, so each distinct entry is resolved
            // once per cache map.
            List<Member> members = entityRangeCache == null ? null : entityRangeCache.get(text);
            if (members == null) {
                members = new ArrayList<>(16);
                Long orgId = IDUtils.toLong(text.substring(0, pos));
                // A non-numeric index after "#" throws NumberFormatException, which passes up to
                // the caller.
                int rangeIndex = Integer.parseInt(text.substring(pos + 1).trim());
                Member org = modelCacheHelper == null ? null : modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, orgId);
                // An org missing from the view caches an empty list, so it is not looked up again.
                if (org != null) {
                    members.addAll(modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, org.getNumber(), rangeIndex));
                }
                if (entityRangeCache != null) {
                    entityRangeCache.put(text, members);
                }
            }
            for (Member member : members) {
                if (entityId.equals(member.getId())) {
                    return true;
                }
            }
        }
        return false;
    }
}
