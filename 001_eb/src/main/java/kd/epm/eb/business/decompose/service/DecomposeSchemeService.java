/*
 * Turns budget adjustment entries into decomposition tasks for a decompose scheme, and writes
 * decomposed adjustments back to the target models of a release scheme. saveTaskByScheme is the
 * entry point for tasks. It gathers waiting adjustment entries through getFirstAdjusts, getAdjusts
 * and getChildAdjusts, which walk down the entity tree one level at a time. adjustToDecomposeTask
 * then merges the entries into tasks and marks them in t_eb_decomposeadjustsub before the tasks
 * are saved. The query helpers share getSchemeBaseQfilter and the audit-trail and budget-period id
 * sets expanded from the model cache. validHasStartingScheme rejects overlapping running schemes,
 * and buildChildAdjust creates child adjustments, OLAP cells and release logs.
 */
package kd.epm.eb.business.decompose.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataupload.DataReleaseUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.decompose.DecDimensionUtil;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.DynamicObjectUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeDetail;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeRecord;
import kd.epm.eb.common.decompose.entity.BgNumberCell;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeType;
import kd.epm.eb.common.enums.AdjustDecomposeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Singleton: the constructor is private, so callers reach the methods through getInstance.
 */
public class DecomposeSchemeService {

    /**
     * Created eagerly. The class keeps no mutable fields, so concurrent callers share only the
     * constants below.
     */
    private static DecomposeSchemeService instance = new DecomposeSchemeService();

    public static DecomposeSchemeService getInstance() {
        return instance;
    }

    private DecomposeSchemeService() {
    }

    private static final Log log = LogFactory.getLog(DataDecomposeService.class);

    /**
     * Entity names of the decompose scheme and decompose task, used for loading, querying and
     * logging.
     */
    private static final String FORM_SCHEME = "eb_decompose_scheme";

    private static final String FORM_TASK = "eb_decompose_task";

    /**
     * 将待分解的调整分录转化为分解任务，
     *  维度组合相同的分录合并为一条任务，任务金额取各分录调整试算数之和
     * @param  modelCacheContext BgModelBusModelCache
     * @param  scheme            eb_decompose_scheme
     * @return 需要保存的分解任务
     */
    public DynamicObject[] adjustToDecomposeTask(IModelCacheHelper modelCacheContext, DynamicObjectCollection adjusts,DynamicObject scheme) {
        // Any exception, including a failure of the batch status update, is rethrown as a
        // KDBizException that carries only the original message.
        try {
            // 执行方案分解任务map
            Map<String, DynamicObject> taskMap = new HashMap<>(16);
            // 更新单据内容参数
            List<Object[]> params = new ArrayList<>();
            // 遍历单据
            for (DynamicObject adjust : adjusts) {
                // 获取表src维度
                String srcdimensionjson = adjust.getString("dimensionjson");
                // The JSON is parsed and re-serialised through AdjustServiceHelper.toJsonString.
                // The map key and the stored srcdimensionjson then both come from that one form of
                // the text, not from the raw column.
                Map<String, String> srcdimensionMap = JSON.parseObject(srcdimensionjson, HashMap.class);
                srcdimensionjson = AdjustServiceHelper.toJsonString(srcdimensionMap);
                String viewjson = adjust.getString("viewjson");
                // 根据方案生成分解维度
                List<DecDimension> list = DecDimensionUtil.getDecDimensionListFromSrc(modelCacheContext, srcdimensionjson, viewjson, scheme);
                // Entries for which the scheme yields no decomposition dimensions get no task and
                // no status update, and stay as they were.
                if (list.size() > 0) {
                    // 取调整试算数
                    BigDecimal value = adjust.getBigDecimal("adjusttrial");
                    // 根据维度取分解任务
                    DynamicObject task = taskMap.get(srcdimensionjson + viewjson);
                    if (task == null) {
                        // 初始化分解任务
                        task = BusinessDataServiceHelper.newDynamicObject(FORM_TASK);
                        Long taskId = GlobalIdUtil.genGlobalLongId();
                        task.set("id", taskId);
                        task.set("scheme", scheme);
                        task.set("entity", adjust.get("entity"));
                        task.set("value", value);
                        // The hash comes from the parsed map, not from the re-serialised string.
                        task.set("hashcode", srcdimensionMap.hashCode());
                        // 分解结构
                        task.set("srcdimensionjson", srcdimensionjson);

                        task.set("decdimensionjson", JSON.toJSONString(list));
                        task.set("viewjson", viewjson);

                        DynamicObjectUtil.init4Update(task);
                        // New tasks start in WAIT. The entries pointing to them are set to START
                        // below.
                        task.set("status", TaskStatus.WAIT.getValue());
                        // 添加分解任务
                        taskMap.put(srcdimensionjson + viewjson, task);
                    } else {
                        // 设置金额求和
                        task.set("value", value.add(task.getBigDecimal("value")));
                    }
                    // 更新单据内容
                    Object[] param = new Object[3];
                    param[0] = DecomposeStatus.START.getValue();
                    // The task id is fixed when the task is created, so every entry merged into
                    // the task records the same id.
                    param[1] = task.getLong("id");
                    param[2] = adjust.getLong("fentryid");
                    params.add(param);
                }
            }
            Long modelId = modelCacheContext.getModelobj().getId();
            List<DynamicObject> saveList = new ArrayList<>(taskMap.size());
            // 调整试算总额为0的任务不生成分解任务，其关联的调整记录设置为已完成
            for (DynamicObject task : taskMap.values()) {
                BigDecimal value = task.getBigDecimal("value");
                long taskId = task.getLong("id");
                String srcdimensionjson = task.getString("srcdimensionjson");
                Map<String, String> memberMap = JSON.parseObject(srcdimensionjson, HashMap.class);
                // compareTo is used rather than equals, so a zero with any scale, such as 0.00,
                // still counts as zero.
                if (BigDecimal.ZERO.compareTo(value) != 0) {
                    saveList.add(task);
                } else {
                    for (Object[] param : params) {
                        // param[1] is a boxed Long and taskId is autoboxed for equals, so ids are
                        // compared by value. The member cleanup runs once for each entry of the
                        // dropped task.
                        if (param[1].equals(taskId)) {
                            // Entries of a zero-sum task are closed as DONE instead of START, and
                            // they get the id of a task that is never saved.
                            param[0] = DecomposeStatus.DONE.getValue();
                            AdjustServiceHelper.deleteCosmicMember(modelId, memberMap);
                        }
                    }
                }
            }
            // 更新调整状态
            updateAdjust(params);
            return saveList.toArray(new DynamicObject[0]);
        } catch (Exception e) {
            // 抛出业务异常
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Batch-updates status and task id per adjustment entry. An empty list skips the database
     * call.
     */
    public void updateAdjust(List<Object[]> params) {
        String upDetailSql = "update t_eb_decomposeadjustsub set fstatus=?,fdecomposetask=? where fentryid=?";
        if (params.size() > 0) {
            DB.executeBatch(BgFormConstant.DBROUTE, upDetailSql, params);
        }
    }

    /**
     * 根据保存后的方案生成分解任务
     * @param scheme
     */
    public void saveTaskByScheme(DynamicObject scheme) {
        // 体系模型
        Long modelId = (Long) scheme.getDynamicObject("model").getPkValue();
        // Model cache shared by every lookup below, taken from the scheme's model.
        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(modelId);

        // 判断是否已生成任务
        QFilter qFilter = new QFilter("scheme", "=", scheme.getPkValue());
        qFilter.and("status", "in", Arrays.asList(TaskStatus.WAIT.getValue(), TaskStatus.START.getValue()));
        // Only the number of open (WAIT or START) tasks is used. It decides whether having nothing
        // new to save is an error.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(FORM_TASK, "status,entity.level,decdimensionjson", qFilter.toArray(), "entity.level");
        // 将待分解的分录生成分解任务，同时更新分录的分解状态
        // 获取待分解的调整记录
        DynamicObjectCollection adjusts = getFirstAdjusts(scheme, modelCacheContext);
        // Builds the new tasks and also updates the entry statuses in the database before any task
        // is saved.
        DynamicObject[] adjustTasks = adjustToDecomposeTask(modelCacheContext, adjusts, scheme);
        // New tasks are saved. When there are none but open tasks remain, the method returns
        // quietly. An error is raised only when there is neither.
        if (adjustTasks.length > 0) {
            // 保存分解任务
            SaveServiceHelper.save(adjustTasks);
        } else if (tasks.length < 1) {
            String message = ResManager.loadKDString("没有待分解数据。", "DecomposeSchemePlugin_9",
                    "epm-eb-formplugin", new Object[0]);
            // 记录操作日志
            OperationLogUtil.log("bgmd", FORM_SCHEME,
                    ResManager.loadKDString("执行方案", "DecomposeSchemeListPlugin_51",
                            "epm-eb-formplugin", new Object[0]),
                    ResManager.loadResFormat("编号%1，执行方案失败，%2", "DecomposeSchemeListPlugin_58",
                            "epm-eb-formplugin", new Object[]{scheme.getString("number"), message}));
            // The failure is written to the operation log first and then raised as a business
            // error.
            throw new KDBizException(message);
        }
    }

    /**
     * Waiting, non-zero adjustment entries of the given entities. They must match the scheme's
     * model, business model, data type, version and currency, its audit-trail and budget-period
     * sets, and its entity view. The entry id is aliased as fentryid for updateAdjust.
     */
    public DynamicObjectCollection getAdjusts(DynamicObject scheme,List<Long> entityIds) {
        Long modelId = (Long) scheme.getDynamicObject("model").getPkValue();
        Long bizModelId = (Long) scheme.getDynamicObject("bizmodel").getPkValue();
        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(modelId);

        QFilter qFilter = getSchemeBaseQfilter(scheme);
        Long entityviewId = (Long) scheme.getDynamicObject("entityview").getPkValue();
        Map<String, Long> viewsByBusModel = modelCacheContext.getViewsByBusModel(bizModelId);
        Long baseViewId = viewsByBusModel.get(SysDimensionEnum.Entity.getNumber());
        // When the scheme uses the business model's base entity view, or the business model has no
        // base view, entries with entityview 0 also match. Any other view must match exactly.
        if (IDUtils.equals(entityviewId, baseViewId) || IDUtils.isNull(baseViewId)){
            QFilter qFilter1 = new QFilter("eb_decomposeadjustsub.entityview", QCP.equals, entityviewId);
            qFilter1.or(new QFilter("eb_decomposeadjustsub.entityview", QCP.equals, 0));
            qFilter.and(qFilter1);
        }else {
            qFilter.and(new QFilter("eb_decomposeadjustsub.entityview", QCP.equals, entityviewId));
        }
        qFilter.and(new QFilter("eb_decomposeadjustsub.status", QCP.equals, DecomposeStatus.WAIT.getValue()));
        // Rows with adjusttrial 0 are excluded. Entries that would only add nothing to a task
        // never reach adjustToDecomposeTask.
        qFilter.and(new QFilter("eb_decomposeadjustsub.adjusttrial", "!=", "0"));
        qFilter.and(new QFilter("audittrail", "in", getAudittrailIdSet(scheme, modelCacheContext)));
        qFilter.and(new QFilter("budgetperiod", "in", getBudgetperiodIdSet(scheme, modelCacheContext)));
        qFilter.and(new QFilter("entity", QCP.in, entityIds));
        String schemeType = scheme.getString("type");
        // Adjust schemes take both decompose and adjust entry types. Any other scheme type takes
        // only target-decompose entries.
        if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType)){
            qFilter.and(new QFilter("eb_decomposeadjustsub.type", QCP.in, Arrays.asList(AdjustDecomposeTypeEnum.DECOMPOSE.getNumber(),AdjustDecomposeTypeEnum.ADJUST.getNumber())));
        }else {
            qFilter.and(new QFilter("eb_decomposeadjustsub.type", QCP.equals, AdjustDecomposeTypeEnum.TARGET_DECOMPOSE.getNumber()));
        }

        String selectProperties = "eb_decomposeadjustsub.id as fentryid,entity,entity.level,eb_decomposeadjustsub.entityview as entityview," +
                "account,budgetperiod,eb_decomposeadjustsub.adjusttrial as adjusttrial,eb_decomposeadjustsub.type as type," +
                "eb_decomposeadjustsub.status as status,eb_decomposeadjustsub.decomposetask as decomposetask,dimensionjson,eb_decomposeadjustsub.viewjson as viewjson";
        return QueryServiceHelper.query("eb_decomposeadjust",selectProperties,qFilter.toArray());
    }

    /**
     * Starts the level-by-level search at the direct children of the root "Entity" member in the
     * scheme's entity view.
     */
    private DynamicObjectCollection getFirstAdjusts(DynamicObject scheme, IModelCacheHelper modelCacheContext) {
        Long entityviewId = (Long) scheme.getDynamicObject("entityview").getPkValue();
        Member root = modelCacheContext.getMember(SysDimensionEnum.Entity.getNumber(), entityviewId, "Entity");
        List<Long> entityIds = root.getChildren().stream().map(BaseCache::getId).collect(Collectors.toList());
        return getAdjusts(scheme, modelCacheContext, entityIds);
    }

    /**
     * Recursive search down the entity tree. An empty id list returns an empty collection and ends
     * the recursion. Entries found at this level are returned.
     */
    public DynamicObjectCollection getAdjusts(DynamicObject scheme, IModelCacheHelper modelCacheContext, List<Long> entityIds) {
        if (entityIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        DynamicObjectCollection adjusts = getAdjusts(scheme,entityIds);
        // When nothing is waiting at this level, the search descends only if this scheme has no
        // WAIT or START task on these entities. While such tasks exist, an empty result is
        // returned, so lower levels wait for this level to finish.
        if (adjusts.isEmpty()) {
            QFilter qFilter = new QFilter("scheme", "=", scheme.getPkValue());
            qFilter.and("status", "in", Arrays.asList(TaskStatus.WAIT.getValue(), TaskStatus.START.getValue()));
            qFilter.and(new QFilter("entity", QCP.in, entityIds));
            // 这些组织没有待分解或分解中的任务时，查询其下级组织的调整记录
            if (!QueryServiceHelper.exists(FORM_TASK, qFilter.toArray())){
                return getChildAdjusts(scheme, modelCacheContext, entityIds);
            }
        }
        return adjusts;
    }

    /**
     * Collects the children of every given entity and repeats the search on them. For example,
     * top-level entities A and B with nothing to decompose lead to a query on all children of A
     * and B.
     */
    private DynamicObjectCollection getChildAdjusts(DynamicObject scheme,IModelCacheHelper modelCacheContext,List<Long> entityIds){
        List<Long> ids = new ArrayList<>(10);
        Long bizModelId = (Long) scheme.getDynamicObject("bizmodel").getPkValue();
        Long entityviewId = (Long) scheme.getDynamicObject("entityview").getPkValue();
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        for (Long entityId : entityIds) {
            Member entityMember = modelCacheContext.getMember(dimNumber, entityviewId, entityId);
            // A leaf in the scheme's view is looked up again in the business model's base entity
            // view, where it may have children. Members found in neither view are skipped.
            if (entityMember!=null&&entityMember.isLeaf()){
               Map<String, Long> viewsByDataSet =  modelCacheContext.getViewsByBusModel(bizModelId);
               entityMember = modelCacheContext.getMember(dimNumber, viewsByDataSet.get(dimNumber), entityId);
            }
            if (entityMember!=null) {
                List<Member> members = entityMember.getChildren();
                ids.addAll(members.stream().map(BaseCache::getId).collect(Collectors.toList()));
            }
        }
        return getAdjusts(scheme,modelCacheContext,ids);
    }

    public DynamicObject loadScheme(Long schemeId) {
        // Loaded through the cache helper, not from a fresh query.
        return BusinessDataServiceHelper.loadSingleFromCache(schemeId, FORM_SCHEME);
    }


    /**
     * The scheme stores its budget periods as a comma-separated string of member ids. For example,
     * "101,102" gives two lookups. The returned set is the union of the getChildren(member, true)
     * lists of each id, and ids shared by both lists appear once. A non-numeric piece throws
     * NumberFormatException.
     */
    public Set<Long> getBudgetperiodIdSet(DynamicObject scheme, IModelCacheHelper modelCacheContext) {
        String budgetperiod = scheme.getString("budgetperiod");
        String[] budgetperiods = budgetperiod.split(",");
        Set<Long> budgetperiodIdSet = new HashSet<>();
        // 获取所有的期间
        for (String memberId : budgetperiods) {
            Member budgetperiodMember = modelCacheContext.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), Long.valueOf(Long.parseLong(memberId)));
            List<Member> budgetperiodMemberList = modelCacheContext.getChildren(budgetperiodMember, true);
            for (Member member : budgetperiodMemberList) {
                budgetperiodIdSet.add(member.getId());
            }
        }
        return budgetperiodIdSet;
    }

    /**
     * Shared base filter on the scheme's model, business model, data type, version and currency.
     * Each of these references must be set on the scheme. A new QFilter is returned on each call,
     * so callers can and() onto it freely.
     */
    public QFilter getSchemeBaseQfilter(DynamicObject scheme) {
        Long modelId = (Long) scheme.getDynamicObject("model").getPkValue();
        Long bizModelId = (Long) scheme.getDynamicObject("bizmodel").getPkValue();
        Long datatypeId = (Long) scheme.getDynamicObject("datatype").getPkValue();
        Long versionId = (Long) scheme.getDynamicObject("version").getPkValue();
        Long currency = (Long) scheme.getDynamicObject("currency").getPkValue();
        return QFilter.of("model=? and bizmodel=? and datatype=? and version=? and currency=?",
                new Object[]{modelId, bizModelId, datatypeId, versionId, currency});

    }

    /**
     * Ids of the members returned by getChildren(member, true) for the scheme's audit-trail
     * member. Adjustment queries match the audittrail field against this set.
     */
    public Set<Long> getAudittrailIdSet(DynamicObject scheme, IModelCacheHelper modelCacheContext) {
        Long audittrailId = (Long) scheme.getDynamicObject("audittrail").getPkValue();
        Member audittrailMember = modelCacheContext.getMember(SysDimensionEnum.AuditTrail.getNumber(), audittrailId);
        List<Member> audittrailMemberList = modelCacheContext.getChildren(audittrailMember, true);
        Set<Long> audittrailIdSet = new HashSet<>(16);
        for (Member member : audittrailMemberList) {
            audittrailIdSet.add(member.getId());
        }
        return audittrailIdSet;
    }

    /**
     * Like getAudittrailIdSet, but also adds the audit trail's parents. A running scheme on an
     * ancestor or a descendant audit trail then counts as overlapping. The set is returned as
     * Object and used directly as the value of an "in" filter.
     */
    public Object getAudittrailTotalIdSet(DynamicObject scheme, IModelCacheHelper modelCacheContext) {
        Long audittrailId = (Long) scheme.getDynamicObject("audittrail").getPkValue();
        Member audittrailMember = modelCacheContext.getMember(SysDimensionEnum.AuditTrail.getNumber(), audittrailId);
        List<Member> audittrailMemberList = modelCacheContext.getChildren(audittrailMember, true);
        List<Member> parents = modelCacheContext.getParents(audittrailMember, true);
        Set<Long> audittrailIdSet = new HashSet<>(16);
        for (Member member : audittrailMemberList) {
            audittrailIdSet.add(member.getId());
        }
        for (Member member : parents) {
            audittrailIdSet.add(member.getId());
        }
        return audittrailIdSet;
    }

    /**
     * 验证是否存在期间有交集且正在分解中的数据分解方案
     * @param scheme eb_decompose_scheme
     */
    public void validHasStartingScheme(DynamicObject scheme) {
        // Throws a KDBizException that names the first running scheme found with the same base
        // values and type, an audit trail in this scheme's ancestor-or-descendant set, and an
        // overlapping budget-period set.
        Long modelId = (Long) scheme.getDynamicObject("model").getPkValue();
        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(modelId);

        // This scheme's periods are widened to both parents and children. The running scheme's
        // periods, below, are widened only through getBudgetperiodIdSet.
        Set<Long> set = getBudgetperiodTotalIdSet(scheme,modelCacheContext);

        QFilter qFilter = getSchemeBaseQfilter(scheme);
        qFilter.and(new QFilter("status", QCP.equals, DecomposeSchemeStatus.START.getNumber()));
        qFilter.and(new QFilter("type", QCP.equals, scheme.getString("type")));
        QFilter audittrail = new QFilter("audittrail", "in", getAudittrailTotalIdSet(scheme, modelCacheContext));
        DynamicObjectCollection existSchemes = QueryServiceHelper.query(FORM_SCHEME, "id,number,budgetperiod",
                new QFilter[]{qFilter,audittrail});

        // Audit trail and base values are filtered in the query. The period overlap has to be
        // checked here per scheme, because budgetperiod is stored as a comma-separated string.
        if (!CollectionUtils.isEmpty(existSchemes)) {
            for (DynamicObject existScheme : existSchemes) {
                Set<Long> budgetIds = getBudgetperiodIdSet(existScheme, modelCacheContext);
                if (!Collections.disjoint(set, budgetIds)){
                    throw new KDBizException(
                            ResManager.loadResFormat("已存在同一业务模型的数据维度范围有交集分解方案“%1”正在分解中，执行失败。",
                                    "DecomposeSchemePlugin_11",
                                    "epm-eb-formplugin", new Object[]{existScheme.getString("number")}));
                }
            }
        }
    }

    /**
     * For each comma-separated period id in the scheme, adds the ids of its parents and of its
     * children from the model cache into one de-duplicated set.
     */
    private Set<Long> getBudgetperiodTotalIdSet(DynamicObject scheme, IModelCacheHelper modelCacheContext) {
        String budgetperiod = scheme.getString("budgetperiod");
        String[] split = budgetperiod.split(",");
        Set<Long> budgetIds = new HashSet<>(16);
        for (String s : split) {
            Member member = modelCacheContext.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),Long.valueOf(s));
            List<Member> parents = modelCacheContext.getParents(member, true);
            List<Member> children = modelCacheContext.getChildren(member, true);
            budgetIds.addAll(parents.stream().map(BaseCache::getId).collect(Collectors.toList()));
            budgetIds.addAll(children.stream().map(BaseCache::getId).collect(Collectors.toList()));
        }
        return budgetIds;
    }

    /**
     * 获取已审核未分解的调整单
     * @param scheme         eb_decompose_scheme
     * @return List<DynamicObject>
     */
    public List<DynamicObject> getIssueAdjusts(DynamicObject scheme, boolean needQueryNoNeedDecompose) {
        // Returns the entries in WAIT or START, plus NOT_NEED_DECOMPOSE when requested, with
        // decompose or adjust type, whatever the scheme type. Unlike getAdjusts, only the exact
        // entity view matches here, with no fallback to view 0.
        Long modelId = (Long) scheme.getDynamicObject("model").getPkValue();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 基本查询参数 模型、业务模型、数据类型、版本、币别
        QFilter qFilter = getSchemeBaseQfilter(scheme);
        Long entityviewId = (Long) scheme.getDynamicObject("entityview").getPkValue();
        qFilter.and(new QFilter("eb_decomposeadjustsub.entityview", QCP.equals, entityviewId));
        // 追加补充审计数据及期间数据
        qFilter.and(new QFilter("audittrail", "in", getAudittrailIdSet(scheme, modelCacheHelper)));
        qFilter.and(new QFilter("budgetperiod", "in", getBudgetperiodIdSet(scheme, modelCacheHelper)));
        List<Integer> statusValue = new ArrayList<>(10);
        statusValue.add(DecomposeStatus.WAIT.getValue());
        statusValue.add(DecomposeStatus.START.getValue());
        if (needQueryNoNeedDecompose){
            statusValue.add(DecomposeStatus.NOT_NEED_DECOMPOSE.getValue());
        }
        // 调整状态为待分解、分解中（可选无需分解）
        qFilter.and(new QFilter("eb_decomposeadjustsub.status", QCP.in, statusValue));
        // 调整类型为调整分解和多轮次调整
        qFilter.and(new QFilter("eb_decomposeadjustsub.type", QCP.in, Arrays.asList(AdjustDecomposeTypeEnum.DECOMPOSE.getNumber(),AdjustDecomposeTypeEnum.ADJUST.getNumber())));
        // 满足条件的单据列表
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_decomposeadjust",
                "id,model,bizmodel,dataset,dimensionjson ,hashcode," +
                        "eb_decomposeadjustsub.viewjson as viewjson," +
                        "eb_decomposeadjustsub.entityview as entityview,"+
                        " eb_decomposeadjustsub.id as entryid," +
                        "eb_decomposeadjustsub.pendingtrial as pendingtrial," +
                        "eb_decomposeadjustsub.adjusttrial as adjusttrial," +
                        "eb_decomposeadjustsub.fixtrial as fixtrial," +
                        "eb_decomposeadjustsub.status as status," +
                        "eb_decomposeadjustsub.adjustexplain as adjustexplain," +
                        "eb_decomposeadjustsub.modifyoperator as modifyoperator," +
                        "eb_decomposeadjustsub.modifytime as modifytime," +
                        "eb_decomposeadjustsub.type as type",
                qFilter.toArray());
        // Rows in another status pass unchanged. Only NOT_NEED_DECOMPOSE rows are checked against
        // their metric.
        return dynamicObjects.stream().filter(e -> {
            // 无需分解的记录，排除非数值型度量 或 不需要汇总的度量
            String srcdimensionjson = e.getString("dimensionjson");
            // 获取表src维度集合
            Map<String, String> srcdimensionMap = JSON.parseObject(srcdimensionjson, HashMap.class);
            int status = e.getInt("status");
            if (status == DecomposeStatus.NOT_NEED_DECOMPOSE.getValue()){
                // The metric member is looked up by the number stored in the dimension JSON. A row
                // is dropped when the metric is missing, has no aggregation, or is not numeric
                // according to AdjustServiceHelper.isNumberMetric.
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), srcdimensionMap.get(SysDimensionEnum.Metric.getNumber()));
                if (member == null || !member.hasAgg() || !AdjustServiceHelper.isNumberMetric(member.getDatatype())) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }

    /**
     * 构建数据回写子调整单
     * @param decomposeAdjusts      父调整表
     * @return boolean 是否执行成功
     */
    public boolean buildChildAdjust(DynamicObject releaseScheme, List<DynamicObject> decomposeAdjusts, Map<Long, DynamicObject> allDataMapping,
                                    Map<Long, DynamicObject> memberMapping, DynamicObject scheme) {
        // 发布方案
        DynamicObjectCollection targetmodelentity = releaseScheme.getDynamicObjectCollection("targetmodelentity");
        // Without target models the method returns false at once, and no log, record or cell is
        // written.
        if (CollectionUtils.isEmpty(targetmodelentity)) {
            return false;
        }
        // 需要写入olap的数据<modelId,数据单元格>
        Map<Long, List<BgNumberCell>> dataCell = new HashMap<>(16);
        // 日志处理
        // 主表
        DynamicObject mainLog = BusinessDataServiceHelper.newDynamicObject("eb_datarelease_log");
        long mainLogId = GlobalIdUtil.genGlobalLongId();
        mainLog.set("id", mainLogId);
        // 子表
        DynamicObjectCollection entryentity = mainLog.getDynamicObjectCollection("entryentity");
        boolean allSuccess = true;
        // Maps "tarModel_tarBizModel" to the ids of adjustments already released to that pair. The
        // "1" is the status this method writes on successful detail logs. Those adjustments are
        // skipped so a rerun does not release them twice.
        Map<String, Set<Long>> detailLogMap = DataReleaseUtils.getReleaseDetailLog(releaseScheme.getLong("id"), decomposeAdjusts, "1");
        // 明细
        List<DynamicObject> detailObj = new ArrayList<>(10);
        // Holds "srcModel_tarModel" keys. Set.add returns false for a repeated pair, so one
        // message is sent per pair during the call.
        Set<String> hasSendMsg = new HashSet<>(16);
        // 遍历数据回写的目标模型
        for(DynamicObject dynamicObject : targetmodelentity){
            // 计数
            int sourceCount = 0;
            int failedCount = 0;
            int successCount = 0;

            // One log row per target model entry, holding the counts set after the inner loop.
            DynamicObject mainLogInfo = entryentity.addNew();
            long tarModel = dynamicObject.getLong("tarmodel.id");
            long tarBizModel = dynamicObject.getLong("tarbizmodel.id");
            mainLogInfo.set("tarmodel", tarModel);
            mainLogInfo.set("tarbizmodel", tarBizModel);
            Set<Long> longs = detailLogMap.get(tarModel+"_"+tarBizModel);

            // 遍历调整单, 将每一张调整单在目标模型生成一份调整
            for(DynamicObject decomposeAdjust : decomposeAdjusts){
                long adjustDecomposeId = decomposeAdjust.getLong("id");
                if(CollectionUtils.isNotEmpty(longs) && longs.contains(adjustDecomposeId)){
                    // 如果当前数据回写日志中含有此目标模型的回写记录,则跳过
                    entryentity.remove(mainLogInfo);
                    continue;
                }
                long srcModelId = decomposeAdjust.getLong("model");
                IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
                // 调整表src维度结构
                String dimensionJson = decomposeAdjust.getString("dimensionjson");
                // 获取表src维度集合
                Map<String, String> srcDimensionMap = JSON.parseObject(dimensionJson, HashMap.class);

                boolean needSendMsg = true;
                String msgreceivers = dynamicObject.getString("msgreceivers");
                DynamicObject detailLog = null;
                // A null record counts as a failure. A record without a model id is neither
                // counted nor logged, but it can still trigger a message.
                AdjustDecomposeRecord record = DataReleaseUtils.buildAdjustDecomposeRecord(srcModelCache, allDataMapping, memberMapping, srcDimensionMap, dynamicObject, decomposeAdjust);
                // 开始生成子调整单
                if(record != null && IDUtils.isNotNull(record.getModelId())){
                    // 保存分解子调整
                    AdjustServiceHelper.saveAdjustDecomposeRecord(Lists.newArrayList(record));
                    // 用于数据写入立方体
                    // 模型以及对应的数据
                    List<BgNumberCell> bgNumberCells = dataCell.computeIfAbsent(record.getModelId(), v -> new ArrayList<>(10));
                    // 记录调整的金额
                    BigDecimal value = BigDecimal.ZERO;
                    List<AdjustDecomposeDetail> details = record.getDetails();
                    // Only the first detail's adjustTrial is used, and only when it is a
                    // BigDecimal. For example, details of 50 and 20 give 50. With no details, or a
                    // value of another type, 0 is logged and written.
                    if (CollectionUtils.isNotEmpty(details)) {
                        AdjustDecomposeDetail adjustDecomposeDetail = details.get(0);
                        Object adjustTrial = adjustDecomposeDetail.getAdjustTrial();
                        if (adjustTrial instanceof BigDecimal) {
                            value = value.add((BigDecimal) adjustTrial);
                        }
                    }

                    // 数据回写成功,记录日志
                    detailLog = BusinessDataServiceHelper.newDynamicObject("eb_datarelease_detail_log");
                    detailLog.set("datareleaselog", mainLogId);
                    detailLog.set("tarmodel", tarModel);
                    detailLog.set("tarbizmodel", tarBizModel);
                    detailLog.set("adjusttrial", value);
                    detailLog.set("adjustdecompose", adjustDecomposeId);
                    detailLog.set("status", "1");
                    // The metric id is resolved from the source model's cache, using the metric
                    // number stored in the adjustment's dimension JSON.
                    detailLog.set("metric", srcModelCache.getMember(SysDimensionEnum.Metric.getNumber(),
                            srcDimensionMap.get(SysDimensionEnum.Metric.getNumber())).getId());

                    // 准备写入olap
                    BgNumberCell bgNumberCell = new BgNumberCell(record.getDataSetId(), record.getMemberMap(), value);
                    bgNumberCells.add(bgNumberCell);
                    dataCell.put(record.getModelId(), bgNumberCells);
                    sourceCount++;
                    successCount++;
                }else if(record == null){
                    sourceCount++;
                    failedCount++;
                    allSuccess = false;
                    // 失败时不发送消息
                    needSendMsg = false;

                    // 数据回写失败,记录日志
                    detailLog = BusinessDataServiceHelper.newDynamicObject("eb_datarelease_detail_log");
                    detailLog.set("datareleaselog", mainLogId);
                    detailLog.set("tarmodel", tarModel);
                    detailLog.set("tarbizmodel", tarBizModel);
                    // On failure, the source entry's adjusttrial is logged, because no record
                    // value exists.
                    detailLog.set("adjusttrial", decomposeAdjust.getBigDecimal("adjusttrial"));
                    detailLog.set("adjustdecompose", adjustDecomposeId);
                    detailLog.set("status", "2");
                    detailLog.set("metric", srcModelCache.getMember(SysDimensionEnum.Metric.getNumber(),
                            srcDimensionMap.get(SysDimensionEnum.Metric.getNumber())).getId());
                }
                if (detailLog != null)
                    detailObj.add(detailLog);
                if(needSendMsg && hasSendMsg.add(srcModelId + "_" + tarModel)){
                    // 消息
                    EpmThreadPools.CommPools.execute(
                            () -> DataReleaseUtils.sendMessage(msgreceivers, releaseScheme.getString("srcmodel.name"), dynamicObject.getString("tarmodel.name"))
                    );
                }
            }
            mainLogInfo.set("sourcecount", sourceCount);
            mainLogInfo.set("successcount", successCount);
            mainLogInfo.set("failedcount", failedCount);
        }
        // Cells are written to OLAP per target model after all adjustments have been processed.
        // This happens before any release log is saved.
        for (Map.Entry<Long, List<BgNumberCell>> entry : dataCell.entrySet()) {
            List<BgNumberCell> value = entry.getValue();
            Long key = entry.getKey();
            // 写入立方体
            DataDecomposeService.getInstance().adjustToOlap(key, value);
        }
        // The main log is "1" only if no adjustment produced a null record, matching the
        // detail-log status codes used above.
        if(allSuccess){
            mainLog.set("status", "1");
        }else {
            mainLog.set("status", "2");
        }
        mainLog.set("decomposescheme", scheme.getLong("id"));
        mainLog.set("releasescheme", releaseScheme.getLong("id"));
        mainLog.set("creater", UserUtils.getUserId());
        // The main log is saved only when it still has target rows. The detail logs are saved
        // whether or not it is.
        if (CollectionUtils.isNotEmpty(entryentity)) {
            SaveServiceHelper.save(new DynamicObject[]{mainLog});
        }
        SaveServiceHelper.save(detailObj.toArray(new DynamicObject[0]));
        return allSuccess;
    }
}
