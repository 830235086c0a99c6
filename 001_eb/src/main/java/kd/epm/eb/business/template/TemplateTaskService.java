/*
 * Works out, for each report template record, the dimension member scope it covers, widened by the
 * tasks and budget schemes linked to it. getTemplateOrTaskScope drives the work: it loads the
 * template-to-task links, the template-to-scheme links and the scheme-to-assignment links in
 * batches of 300 ids, then handles each template. A template whose varbaseforeb is not "1" takes
 * its plain scope. Otherwise, with needAnalyzeVar, it takes the union of scopes resolved from the
 * variable values of each task, assignment and scheme; without it, dimensions that quote a
 * variable are dropped. One call shares the caches for entity children, task variables and scheme
 * variables across all its templates.
 */
package kd.epm.eb.business.template;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 处理报表与任务的关系
 */
public class TemplateTaskService {

    private static final Log log = LogFactory.getLog(TemplateTaskService.class);


    /**
     * Holder class: the JVM runs its static initializer once, on the first getInstance call, so
     * every caller gets the same instance.
     */
    private static class InnerClass{
        private static TemplateTaskService instance = new TemplateTaskService();
    }

    public static TemplateTaskService getInstance(){
        return InnerClass.instance;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private TemplateTaskService(){

    }


    /**
     * 获取模板关联的任务id,只计算关联关系id，任务状态不在计算中
     * @param templateIds 模板id
     * @return key,模板id，value,任务id
     */
    public Map<Long, Set<Long>> listTaskIds(Set<Long> templateIds){

        // Empty or null input returns a new mutable HashMap rather than an immutable one, because
        // getTemplateOrTaskScope calls computeIfAbsent on the result.
        if (CollectionUtils.isEmpty(templateIds)) {
            return Maps.newHashMap();
        }

        //key,模板id，value,任务id
        Map<Long,Set<Long>> taskIdMap = Maps.newHashMap();

        //每次查询条数
        long pageSize=300;
        //页码
        int page=1;
        // Runs one query per 300 ids. For example, 650 ids run pages 1, 2 and 3 (offsets 0, 300,
        // 600), and the loop stops at page 4 because 900 >= 650.
        while ((page-1)*pageSize < templateIds.size()){
            pageQueryToTaskMap(templateIds, taskIdMap, pageSize, page);
            page++;
        }

        return taskIdMap;
    }

    /**
     * 分页查询
     * @param templateIds 模板id
     * @param taskIdMap key,模板id，value,任务id
     * @param pageSize 每页条数
     * @param page 页码
     */
    private void pageQueryToTaskMap(Set<Long> templateIds, Map<Long, Set<Long>> taskIdMap, long pageSize, int page) {
        // Each page streams the set again from its start and skips earlier pages, so the set must
        // not change between pages or ids could be skipped or repeated.
        Set<Long> subSet = templateIds.stream()
                //根据分页跳过指定条数
                .skip((page - 1) * pageSize)
                //根据每页条数获取
                .limit(pageSize)
                .collect(Collectors.toSet());

        // The ids are Longs joined with commas into the IN list. A template with no task link gets
        // no key in taskIdMap.
        String sql = "select t.ftasklistid,templ.ftemplateid from t_eb_taskreftemplate templ, t_eb_task t where templ.fid = t.fid and templ.ftemplateid in ("
                + StringUtils.join(subSet, ",") + ")";
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long tasklistid = row.getLong("ftasklistid");
                Long templateid = row.getLong("ftemplateid");
                // The value is the task list id, not the task id. Several tasks under one list, or
                // duplicate rows, collapse into one entry.
                taskIdMap.computeIfAbsent(templateid, v -> Sets.newHashSet()).add(tasklistid);
            }
        }
    }


    /**
     * 获取模板关联的预算组织id
     * @param templateIds 模板id
     * @return key,模板id，预算组织id
     */
    public Map<Long, Set<Long>> listRptSchemaIds(Set<Long> templateIds){

        // Like listTaskIds, empty input gives a fresh mutable map, because the caller adds to it
        // with computeIfAbsent.
        if (CollectionUtils.isEmpty(templateIds)) {
            return Maps.newHashMap();
        }

        //key,模板id，预算组织id
        Map<Long,Set<Long>> schemaIdMap = Maps.newHashMap();

        //每次查询条数
        long pageSize=300;
        //页码
        int page=1;

        // Uses the same 300-id paging as listTaskIds. For example, 301 ids run two queries.
        while ((page-1)*pageSize < templateIds.size()){
            pageQueryToMap(templateIds, schemaIdMap, pageSize, page);
            page++;
        }
        return schemaIdMap;
    }

    /**
     * 分页查询
     * @param templateIds 模板id
     * @param schemaIdMap key,模板id，预算组织id
     * @param pageSize 每页条数
     * @param page 页码
     */
    private void pageQueryToMap(Set<Long> templateIds, Map<Long, Set<Long>> schemaIdMap, long pageSize,
        int page) {
        //templateorg
        Set<Long> subSet = templateIds.stream()
                //根据分页跳过指定条数
                .skip((page - 1) * pageSize)
                //根据每页条数获取
                .limit(pageSize)
                .collect(Collectors.toSet());
        // Reads the template-to-scheme link table. Templates with no scheme get no key.
        String sql = "select fschemeid,ftemplateid from t_eb_templateorg where ftemplateid in("
                + StringUtils.join(subSet, ",") + ")";
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long schemeid = row.getLong("fschemeid");
                Long templateid = row.getLong("ftemplateid");
                // Duplicate link rows collapse because the value is a set.
                schemaIdMap.computeIfAbsent(templateid, v -> Sets.newHashSet()).add(schemeid);
            }
        }
    }

    /**
     * 获取所有表范围
     * @param templates t_eb_templateentity查询出的报表数据
     * @param businessModelId 模型id
     * @param needAnalyzeVar 是否解析变量维度
     */
    public List<TemplateTaskDto> getTemplateOrTaskScope(Collection<DynamicObject> templates,
                                                       long businessModelId,
                                                        boolean needAnalyzeVar) {
        // Empty or null input returns an immutable empty list. Otherwise the model id and the
        // member property cache are taken from the first template, so all templates are expected
        // to share one model.
        if (CollectionUtils.isEmpty(templates)) {
            return Collections.emptyList();
        }

        //从模板中取一个模型id
        long modelId = templates.iterator().next().getLong("model.id");
        //成员属性缓存
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        // Holds one DTO per template, in the collection's iteration order, on both the old and the
        // new template paths.
        List<TemplateTaskDto> dtos = new ArrayList<>(templates.size());

        //key组织编码,子组织缓存Map
        Map<String, Set<String>> entityChildCache = Maps.newLinkedHashMap();
        //key,任务id,value,变量维度,变量值
        Map<Long, Map<String, Map<String, String>>> taskScopeMap = Maps.newHashMap();
        //key,预算组织id,value,变量维度,变量值
        Map<Long, Map<String, Map<String, String>>> schemaScopeMap = Maps.newHashMap();

        //把查询到的报表数据转成id
        Set<Long> tIds = templates.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());

        //获取所有任务id,任务状态不管是不是使用中，只要和模板关联关系还在就算，key,模板id，value,任务id
        Map<Long, Set<Long>> taskIdMap = listTaskIds(tIds);

        //获取预算id,交给报表数据根据模板id取出来
        Map<Long, Set<Long>> schemaIdMap = listRptSchemaIds(tIds);
        // Merges the scheme ids of all templates so that the scheme-to-assignment links are
        // fetched in one batched pass and not once per template.
        Set<Long> schemeIds = new HashSet<>(16);
        //schemaIdMap的值是set集合，每个集合里面都是预算方案
        for (Set<Long> schemeIdSet : schemaIdMap.values()) {
            schemeIds.addAll(schemeIdSet);
        }

        // Gives each scheme id its assignment ids. A scheme with no assignment has no key, and the
        // loop below checks for that.
        Map<Long, Set<Long>> schemaAssignIdMap = listSchemaAssignIds(schemeIds);
        //遍历报表数据
        for(DynamicObject template: templates){
            //报表id
            long templateId = template.getLong("id");
            //报表名称
            String name = template.getString("name");

            //如果这个报表已经做了任务关联，那么交给任务id和报表关联关系表根据模板id取出来（任务id，模板id）
            Set<Long> taskListIds = taskIdMap.computeIfAbsent(templateId, v -> Sets.newHashSet());
            //如果这个报表已经做了预算组织关联，那么交给预算组织和报表关联关系表根据模板id取出来（预算方案id，模板id）
            Set<Long> schemaIds = schemaIdMap.computeIfAbsent(templateId, v -> Sets.newHashSet());
            //判断新旧模板
            String varbaseforeb = template.getString("varbaseforeb");//0旧的    1是新的

            //老报表
            if(!"1".equals(varbaseforeb)) {
                // Old templates resolve their scope with no variable values. The Entity set in the
                // returned map is a mutable HashSet, and the next line adds task and scheme
                // organizations to it in place.
                Map<String, Set<String>> templateScope = getTemplateScope(template,memberPropCache);
                // If templateScope is the immutable empty map (blank data or empty scope), it has
                // no Entity key, so nothing is added and no write is tried.
                getTaskAndSchemeEntityMember(modelId, templateId, templateScope,taskListIds,schemaIds,entityChildCache);
                dtos.add(new TemplateTaskDto(templateId,name,templateScope));
                continue;
            }


            //解析data字段，json转对象
            ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(template.getString("data"));
            //key维度,value,成员
            Map<String, Set<String>> memberScope = new HashMap<>(16);
            // The scope becomes the union over three sources: each linked task list, each
            // assignment of each linked scheme, and each linked scheme itself. Each source is in
            // its own try block, so one failing source is logged and skipped without losing the
            // others.
            if(needAnalyzeVar) {
                //如果已经做过任务关联,不管任务状态是使用中还是结束。
                for (Long taskListId : taskListIds) {
                    // Variable values are cached by task list id for the rest of this call. If the
                    // lookup throws, computeIfAbsent stores nothing, so a later template retries
                    // it.
                    try {
                        //获取变量维度的值,key维度，value是数据权限里面输入的枚举等
                        Map<String, Map<String, String>> varValues = taskScopeMap.computeIfAbsent(taskListId,
                                v -> ReportVarUtil.getVarValueByTaskList(modelId, taskListId, templateId));

                        //获取报表去重后的范围成员,根据模板，数据权限等获取维度，根据模板维度的值作为key,value为变量维度+层次的map
                        Map<String, Collection<String>> memberMap = templateModel.retrieveQuoteMembersWithChildren(modelId,
                                memberPropCache, varValues);

                        //将引用组织维度和其子成员放到set集合中
                        for (Map.Entry<String, Collection<String>> entry : memberMap.entrySet()) {
                            //实体维度或会计主体维度
                            String dimNumber = entry.getKey();
                            //对应的值
                            Collection<String> members = entry.getValue();
                            // The set's starting size is taken from the first contribution. Later
                            // sources with the same dimension add to the same set.
                            Set<String> memberSet = memberScope.computeIfAbsent(dimNumber, v -> new HashSet<>(members.size()));
                            memberSet.addAll(entry.getValue());
                        }
                    } catch (Exception e) {
                        // A task list whose data permission lacks a dimension the template uses as
                        // a variable ends up here. That task adds no members.
                        log.warn("taskListId not variable,id:" + taskListId, e);
                    }
                }

                // For each scheme, its assignments are merged first and then the scheme's own
                // variable values.
                for (Long schemeId : schemaIds) {
                    //根据预算组织获取指派表，（指派表id，预算组织id）
                    Set<Long> schemeAssignIds = schemaAssignIdMap.get(schemeId);
                    //如果指派表不为空
                    if (CollectionUtils.isNotEmpty(schemeAssignIds)) {
                        // Assignment variable values are not cached, so they are fetched again for
                        // every template linked to the same scheme.
                        for (Long schemeAssignId : schemeAssignIds) {
                            try {
                                //数据权限变量
                                Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(ProcessTypeEnum.REPORT.getNumber(),
                                        modelId, schemeAssignId, "1");
                                //获取需要变量的维度，如果数据权限没有选择这个维度，那么值为null
                                Map<String, Collection<String>> memberMap = templateModel.retrieveQuoteMembersWithChildren(modelId,
                                        memberPropCache, varValues);

                                for (Map.Entry<String, Collection<String>> entry : memberMap.entrySet()) {
                                    //实体维度或会计主体维度
                                    String dimNumber = entry.getKey();
                                    //对应的值
                                    Collection<String> members = entry.getValue();
                                    // Members for a dimension are merged across sources. For
                                    // example, {A} from a task and {A, B} from an assignment give
                                    // {A, B}.
                                    Set<String> memberSet = memberScope.computeIfAbsent(dimNumber, v -> new HashSet<>(members.size()));
                                    memberSet.addAll(members);
                                }
                            } catch (Exception e) {
                                //会存在其预算组织指派报表，但是指派后报表使用变量维度导致数据权限中没有该维度的情况
                                log.warn("schemeAssign not variable,id:" + schemeAssignId, e);
                            }
                        }
                    }

                    //处理预算组织
                    try {
                        //预算组织数据权限值
                        Map<String, Map<String, String>> varValues = schemaScopeMap.computeIfAbsent(schemeId,
                                v -> ReportVarUtil.getVarValuesByScheme(modelId, schemeId));
                        //获取需要变量的维度，如果数据权限没有选择这个维度，那么值为null
                        Map<String, Collection<String>> memberMap = templateModel.retrieveQuoteMembersWithChildren(modelId,
                                memberPropCache, varValues);

                        // Same merge step as for tasks and assignments, using the variable values
                        // cached for this scheme in schemaScopeMap.
                        for (Map.Entry<String, Collection<String>> entry : memberMap.entrySet()) {
                            //实体维度或会计主体维度
                            String dimNumber = entry.getKey();
                            //对应的值
                            Collection<String> members = entry.getValue();
                            Set<String> memberSet = memberScope.computeIfAbsent(dimNumber, v -> new HashSet<>(members.size()));
                            memberSet.addAll(members);
                        }
                    } catch (Exception e) {
                        // A failed scheme lookup is not stored in schemaScopeMap, so it is tried
                        // again for the next template that links this scheme.
                        log.warn("scheme not variable,schemeId:" + schemeId, e);
                    }

                }

                //获取任务组织编码
                getTaskAndSchemeEntityMember(modelId, templateId, memberScope,taskListIds,schemaIds,entityChildCache);
            }else{
                // With no variable analysis, only the dimensions whose quoted members contain no
                // variable are kept. Task and scheme organizations are not added here.
                memberScope = getTemplateScopeNoVar(template,memberPropCache);
                Set<String> entityNumbers = memberScope.get(SysDimensionEnum.Entity.getNumber());
                //没有使用变量维度时，如果报表范围不含主体则取全量主体
                if(entityNumbers!=null&&entityNumbers.isEmpty()){
                    // An empty Entity set is removed, so the key is absent. The existing comment
                    // above says this means all entities. A null set means no Entity key, and
                    // nothing is done.
                    memberScope.remove(SysDimensionEnum.Entity.getNumber());
                }
            }

            // New templates without variable analysis, and those with it, both end here. Old
            // templates were added earlier and skipped this line with continue.
            dtos.add(new TemplateTaskDto(templateId,name,memberScope));
        }
        return dtos;
    }


    /**
     * 预算方案和指派表关联关系,key,预算方案id,value指派表id
     * @param schemeIds 预算方案
     * @return key,预算方案id,value指派表id
     */
    private Map<Long, Set<Long>> listSchemaAssignIds(Set<Long> schemeIds) {
        // Returns a mutable map, so the caller's get calls return null for schemes with no
        // assignments.
        if (CollectionUtils.isEmpty(schemeIds)) {
            return Maps.newHashMap();
        }
        //key,预算方案id,value指派表id
        Map<Long,Set<Long>> schemaAssignIdMap = Maps.newHashMap();
        //每次查询条数
        long pageSize=300;
        //页码
        int page=1;
        // Uses the same 300-id paging as listTaskIds.
        while ((page-1)*pageSize < schemeIds.size()){
            pageQuerySchemeAssignToMap(schemeIds, schemaAssignIdMap, pageSize, page);
            page++;
        }

        return schemaAssignIdMap;
    }

    /**
     * 分页查询
     * @param schemeIds 预算方案id
     * @param  schemaAssignIdMap key,预算方案id,value指派表id
     * @param pageSize 每页条数
     * @param page 页码
     */
    private void pageQuerySchemeAssignToMap(Set<Long> schemeIds, Map<Long, Set<Long>> schemaAssignIdMap, long pageSize,
                                   int page) {
        Set<Long> subSet = schemeIds.stream()
                //根据分页跳过指定条数
                .skip((page - 1) * pageSize)
                //根据每页条数获取
                .limit(pageSize)
                .collect(Collectors.toSet());
        // fid is the assignment id and fschemeid is the scheme it belongs to.
        String sql = "select fid,fschemeid from t_eb_schemeassign where fschemeid in("
                + StringUtils.join(subSet, ",") + ")";
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long schemeAssignId = row.getLong("fid");
                Long schemeid = row.getLong("fschemeid");
                // Groups assignment ids by scheme. Duplicate rows collapse.
                schemaAssignIdMap.computeIfAbsent(schemeid, v -> Sets.newHashSet()).add(schemeAssignId);
            }
        }
    }

    /**
     * 获取报表范围
     * @param template Template表数据
     * @param memberPropCache 成员属性缓存
     * @return key维度，value成员
     */
    public Map<String, Set<String>> getTemplateScope(DynamicObject template, MemberPropCache memberPropCache) {
        // Blank data returns an immutable empty map, so callers must not write into it. The
        // non-empty result is a new HashMap.
        String data = template.getString("data");
        if (StringUtils.isBlank(data)) {
            log.warn("老的固定报表不处理");
            //老的固定报表不处理
            return Collections.emptyMap();
        }
        //解析data字段，json转对象
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        //报表模型id
        long modelId = template.getLong("model.id");
        //获取去重后的维度成员,根据模板维度的值作为key,value为变量维度+层次的map
        Map<String, Collection<String>> dimScope = templateModel.retrieveQuoteMembersWithChildren(modelId,
                memberPropCache,null);
        // A null or empty resolved scope also gives the immutable empty map.
        if(dimScope == null || dimScope.isEmpty()){
            log.warn("维度范围为空");
            return Collections.emptyMap();
        }

        // Copies each collection into a new HashSet so that callers can add entity members to it
        // without touching the model's own collections.
        Map<String,Set<String>> templateDimMap = new HashMap<>(16);
        dimScope.forEach((key,value)->{
            templateDimMap.put(key, new HashSet<>(value));
        });
        return templateDimMap;
    }

    /**
     * Same as getTemplateScope, except that any dimension with at least one variable member among
     * its directly quoted members is left out of the result.
     */
    public Map<String, Set<String>> getTemplateScopeNoVar(DynamicObject template, MemberPropCache memberPropCache) {
        String data = template.getString("data");
        if (StringUtils.isBlank(data)) {
            log.warn("老的固定报表不处理");
            //老的固定报表不处理
            return Collections.emptyMap();
        }
        //解析data字段，json转对象
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        //报表模型id
        long modelId = template.getLong("model.id");
        //获取去重后的维度成员,根据模板维度的值作为key,value为变量维度+层次的map
        Map<String, Collection<String>> dimScope = templateModel.retrieveQuoteMembersWithChildren(modelId,
                memberPropCache,null);
        if(dimScope == null || dimScope.isEmpty()){
            log.warn("维度范围为空");
            return Collections.emptyMap();
        }
        //勾选变量的维度
        Set<String> hasVarDim = Sets.newHashSetWithExpectedSize(10);
        // Checks for variables against the members as quoted in the template
        // (retrieveQuoteMembers), not against the child-expanded scope in dimScope.
        Map<String, Collection<String>> quoteMembers = templateModel.retrieveQuoteMembers();
        for(Map.Entry<String, Collection<String>> entry : quoteMembers.entrySet()){
            String dimNumber = entry.getKey();
            Collection<String> members = entry.getValue();
            for (String memNumber : members) {
                // One variable member is enough to mark the dimension, so the inner loop stops at
                // the first match.
                if (TemplateVarCommonUtil.checkIsVar(memNumber,dimNumber)) {
                    hasVarDim.add(dimNumber);
                    break;
                }
            }
        }
        Map<String,Set<String>> templateDimMap = new HashMap<>(16);
        dimScope.forEach((key,value)->{
            // Dimensions marked as variable are dropped completely, not just their variable
            // members.
            if(!hasVarDim.contains(key)) {
                templateDimMap.put(key, new HashSet<>(value));
            }
        });
        return templateDimMap;
    }

    /**
     * 获取任务和预算组织对应的主体
     * @param modelId         模型id
     * @param templateId      报表id
     * @param memberScope     key,维度 value,数据范围成员
     *                        （模板的范围、任务主体、预算组织主体的全集）
     * @param taskListIds     任务id
     * @param schemaIds       预算组织id
     * @param entityChildCache key组织，子组织
     */
    private void getTaskAndSchemeEntityMember(long modelId, long templateId, Map<String, Set<String>> memberScope,
        Set<Long> taskListIds, Set<Long> schemaIds, Map<String, Set<String>> entityChildCache) {
        //根据实体维度取值
        Set<String> taskEntitySet = memberScope.get(SysDimensionEnum.Entity.getNumber());
        // Organizations are only added when the scope already has an Entity key. If it has none,
        // task and scheme organizations are not added.
        if(taskEntitySet!=null && CollectionUtils.isNotEmpty(taskListIds)) {
            //获取任务和对应组织
            Set<String> taskOrg = getTaskOrg(modelId, taskListIds,entityChildCache);
            if(CollectionUtils.isNotEmpty(taskOrg)){
                taskEntitySet.addAll(taskOrg);
            }
        }
        // Gets the Entity set again from the same map, so it is the same set object that the task
        // step may have grown.
        taskEntitySet = memberScope.get(SysDimensionEnum.Entity.getNumber());
        if(taskEntitySet!=null && CollectionUtils.isNotEmpty(schemaIds)){
            Set<String> schemeOrg = getSchemeOrg(modelId, schemaIds,entityChildCache);
            if(CollectionUtils.isNotEmpty(schemeOrg)) {
                taskEntitySet.addAll(schemeOrg);
            }
        }
    }


    /**
     * 获取任务对应的所有主体及其子主体
     * @param modelId 模型id
     * @param taskListIds 所有任务id
     * @param entityChildCache key组织，子组织
     * @return 主体编码
     */
    private Set<String> getTaskOrg(long modelId, Set<Long> taskListIds,
        Map<String, Set<String>> entityChildCache) {
        // Returns an empty set when the task lists have no process rows, and the caller's
        // isNotEmpty check then skips the add.
        Set<String> orgNumberStringSet= new HashSet<>(16);
        // The subquery turns task list ids into task ids, and the outer query gets the
        // organization and organization view of each task process.
        String sql = StrUtils.format(
                "select forgid,forgviewid from t_eb_taskprocess "
                        + "where ftaskid in (select fid from t_eb_task where ftasklistid " + "in {})",
                DbUtils.getInValueString(taskListIds));
        // Each row is a column-to-value map. Values are read through ObjUtils.getLong because
        // their runtime type is not fixed.
        List<Map<String, Object>> rowMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), sql, null);
        if (CollectionUtils.isEmpty(rowMapList)) {
            return orgNumberStringSet;
        }

        // Removes duplicate organization/view pairs before the member lookups by joining them as
        // "orgId,viewId". For example, org 101 in view 7 becomes "101,7", and many processes for
        // it make one entry.
        Set<String> filterSet = rowMapList.stream()
                .map(rowMap -> {
                    Long orgId = ObjUtils.getLong(rowMap.get("forgid"));
                    Long viewId = ObjUtils.getLong(rowMap.get("forgviewid"));
                    return orgId + "," + viewId;
                })
                .collect(Collectors.toSet());
        // Logs the raw row count and the distinct-pair count.
        log.info("rowMapList_size:" + rowMapList.size() + ", filterSet_size" + filterSet.size());
        //任务所有主体
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Splits each pair string back into the organization id and the view id.
        for (String s : filterSet) {
            String[] split = StringUtils.split(s, ",");
            Long forgidLong = ConvertUtils.toLong(split[0]);
            Long forgviewidLong = ConvertUtils.toLong(split[1]);

            // Finds the entity member by view and id. Organizations missing from the model cache
            // are skipped.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), forgviewidLong, forgidLong);
            if(member == null) {
                continue;
            }

            //获取子级成员，如果缓存中没有则从模型缓存获取并缓存
            Set<String> memberSet = entityChildCache.computeIfAbsent(forgviewidLong + "_" + member.getNumber(), v -> {
                //获取组织范围内的成员编码
                List<Member> entityList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), forgviewidLong,
                    member.getNumber(), RangeEnum.ALL.getIndex());
                // Caches the member numbers of the organization's range ALL in that view, and they
                // are then added to the result.
                return entityList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            });

            orgNumberStringSet.addAll(memberSet);
        }

        return orgNumberStringSet;
    }


    /**
     * 预算组织关联的所有主体及其子主体
     * @param modelId 模型id
     * @param schemeIds 预算组织Ids
     * @param entityChildCache key组织，子组织
     */
    private Set<String> getSchemeOrg(long modelId, Set<Long> schemeIds,
        Map<String, Set<String>> entityChildCache) {
        // Adds the organizations of all the given schemes; each eb_templateorg row is not checked
        // against the current template.
        Set<String>  orgSet= new HashSet<>(16);

        // The filter matches eb_templateorg rows whose scheme_id is one of the given scheme ids.
        // The rows are read from the business data cache.
        QFilter filter = new QFilter("scheme_id", "in", schemeIds);
        //预算组织数据对应的Template表数据
        Map<Object, DynamicObject> templateOrg = BusinessDataServiceHelper.loadFromCache("eb_templateorg", filter.toArray());
        //模型缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);


        //同一个预算组织对应了多个主体
        for(Map.Entry<Object, DynamicObject> templateOrgEntry: templateOrg.entrySet()){
            DynamicObject object = templateOrgEntry.getValue();
            // The scheme row supplies the organization view that is used to expand the
            // organization.
            DynamicObject scheme = object.getDynamicObject("scheme");
            DynamicObject org = object.getDynamicObject("org");
            // Rows whose organization no longer resolves are logged and skipped.
            if(org == null) {
                log.info("scheme对应组织不存在！对应对象：" + object);
                continue;
            }

            //组织编码
            String orgNumber = org.getString("number");
            // The organization view comes from the scheme, not from the organization row.
            Long orgViewId = scheme.getLong("orgview.id");
            //预算组织对应主体及其子主体
            Set<String> memberSet = entityChildCache.computeIfAbsent(orgViewId + "_" + orgNumber, v -> {
                //获取组织范围内的成员编码
                List<Member> entityList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgNumber,
                    RangeEnum.ALL.getIndex());
                return entityList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            });

            orgSet.addAll(memberSet);
        }

        return orgSet;
    }



}
