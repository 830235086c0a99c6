/*
 * Runs per-item lookups and import preparation in parallel on the shared EpmThreadPools.CommPools
 * pool and blocks until every task finishes. Each worker method follows the same pattern: it
 * submits one task per input element and sizes a CountDownLatch to the number of tasks. Tasks add
 * results to a Vector or ConcurrentHashMap and record failures in a Vector, and the caller then
 * rethrows the first recorded failure as a KDBizException. getBizByTemplate first builds a
 * template-to-org-number map on the calling thread and then shares it with all its tasks. The
 * class is a stateless singleton, so concurrent callers share nothing but the pool.
 */
package kd.epm.eb.formplugin.dataModelTrans.part;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportPrepare;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubDimsEntity;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no instance fields, so the single instance can serve calls from any number of threads at
 * once.
 */
public class DataModelThread {
    private final static Log log = LogFactory.getLog(DataModelThread.class);


    /**
     * The instance is created once, on the first call of getInstance, under the JVM's class
     * initialisation lock, so no explicit synchronisation is needed.
     */
    private static class  InnerClass{
        private static DataModelThread instance = new DataModelThread();
    }

    public static DataModelThread getInstance(){
        return InnerClass.instance;
    }

    private DataModelThread(){

    }

    /**
     * Returns one MainSubDimsEntity per template row, built from the row's "data" text and
     * "dataset.id". A null or empty map returns an empty Vector without touching the pool.
     */
    public Vector<MainSubDimsEntity> getTemplateDims(Map<Long,DynamicObject> map){
        if (map == null || map.size() == 0)
            return new Vector<>(1);

        // Vector because several tasks add at once; element order follows task completion, not map
        // iteration order.
        Vector<MainSubDimsEntity> returns = new Vector<>(map.size());
        // One count per map entry, matching the one task submitted per entry below.
        CountDownLatch latch = new CountDownLatch(map.size());
        // Collects task failures from any thread; only the first is rethrown after the wait.
        Vector<Exception> errors = new Vector<>(1);
        for (Map.Entry<Long,DynamicObject> entry : map.entrySet()){
            EpmThreadPools.CommPools.submit(() -> {
                try {
                    String tempData = entry.getValue().getString("data");
                    Map<String, Map<Long, Collection<String>>> singleDims = MainSubModelService.getInstance()
                            .getTemplateDimMap(tempData, entry.getValue().getLong("dataset.id"));
                    //group维度
                    Map<String, Map<Long, Set<String>>> dims = new HashMap<>(16);
                    // Copies each member collection into a HashSet, dropping duplicates, e.g.
                    // ["a","a","b"] becomes {"a","b"}, keyed as in the source map.
                    for (Map.Entry<String, Map<Long, Collection<String>>>  refMemberEntry : singleDims.entrySet()){
                        Map<Long, Set<String>> tem = new HashMap<>(16);
                        Map<Long, Collection<String>> refMembers = refMemberEntry.getValue();
                        for (Map.Entry<Long, Collection<String>> refMember : refMembers.entrySet()){
                            Set<String> dimSet = new HashSet<>(16);
                            refMember.getValue().forEach(e -> dimSet.add(e));
                            tem.put(refMember.getKey(), dimSet);
                        }
                        dims.put(refMemberEntry.getKey(), tem);
                    }
                    MainSubDimsEntity single = new MainSubDimsEntity();
                    single.setDataId(entry.getValue().getLong("id"));
                    single.setDataNumber(entry.getValue().getString("number"));
                    single.setRefMembers(dims);
                    returns.add(single);
                }catch (Exception e){
                    log.error(String.format("template[%s]_MianSubThread_error!",entry.getValue().getString("number")), e);
                    errors.add(e);
                    // Rethrown after recording, so the failure reaches this method's caller only
                    // through the errors list.
                    throw e;
                }finally {
                    // Counting down in finally means the latch reaches zero even when a task
                    // fails, so await below still returns.
                    latch.countDown();
                }
                // Returning a value makes the lambda a value-returning task, which is what lets
                // the catch block rethrow a checked Exception.
                return "";
            });
        }
        try {
            // Blocks the calling thread until every submitted task has counted down.
            latch.await();
        } catch (InterruptedException e) {
            log.error("getTemplateDims_MianSubThread_interrupted!", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        // Later failures are only logged; the first recorded one becomes the cause of the thrown
        // KDBizException.
        if (!errors.isEmpty())
            throw new KDBizException(errors.get(0), new ErrorCode("", errors.get(0).getMessage()));

        return returns;
    }

    /**
     * Same fan-out as getTemplateDims, but each examine row's member ranges come from parsing its
     * "rangediminfo" and "formula" strings against modelId and the row's own business model id.
     */
    public Vector<MainSubDimsEntity> getExamDims(Long modelId, Map<Long,DynamicObject> map){
        if (map == null || map.size() == 0)
            return new Vector<>(1);

        Vector<MainSubDimsEntity> returns = new Vector<>(map.size());

        CountDownLatch latch = new CountDownLatch(map.size());
        Vector<Exception> errors = new Vector<>(1);
        for (Map.Entry<Long,DynamicObject> entry : map.entrySet()){
            EpmThreadPools.CommPools.submit(() -> {
                try {
                    // The parser already returns sets, so no regrouping step is needed here,
                    // unlike template data.
                    Map<String, Map<Long, Set<String>>> singDims = ExamineServiceHelper.parseDimViewRangeStr2Map(modelId
                            ,entry.getValue().getLong("group.businessmodel.id")
                            ,entry.getValue().getString("rangediminfo")
                            ,entry.getValue().getString("formula"));
                    MainSubDimsEntity single = new MainSubDimsEntity();
                    single.setDataId(entry.getValue().getLong("id"));
                    single.setDataNumber(entry.getValue().getString("number"));
                    single.setRefMembers(singDims);
                    returns.add(single);
                }catch (Exception e){
                    log.error(String.format("examin[%s]_MianSubThread_error!",entry.getValue().getString("number")), e);
                    errors.add(e);
                    throw e;
                }finally {
                    latch.countDown();
                }
                return "";
            });
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error("getExamDims_MianSubThread_interrupted!", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        if (!errors.isEmpty())
            throw new KDBizException(errors.get(0), new ErrorCode("", errors.get(0).getMessage()));
        return returns;
    }

    /**
     * Maps each template id to the rule ids that getTemplateRelationRuleWithNoVar returns for it.
     * An empty or null id set returns an empty map.
     */
    public ConcurrentHashMap<Long,List<Long>> getBizByTemplate(Set<Long> templateIds, Long modelId){
        if (templateIds == null || templateIds.size() == 0)
            return new ConcurrentHashMap<>(1);

        // Concurrent map because tasks put results from different threads. If any task fails, the
        // call throws once all tasks have finished.
        ConcurrentHashMap<Long,List<Long>> returns = new ConcurrentHashMap<>(templateIds.size() * 2);

        CountDownLatch latch = new CountDownLatch(templateIds.size());
        Vector<Exception> errors = new Vector<>(1);
        // Built once, before any task starts, from two database queries, so the tasks only read
        // it.
        Map<Long, Set<String>> assignTemplateAndEntityNumberMap = getAssignTemplateAndEntityNumberMap(templateIds, modelId);
        for (Long templateId : templateIds){
            EpmThreadPools.CommPools.submit(() -> {
                try {
                    // Each task gets the whole template-to-org map and picks out what it needs for
                    // its own templateId.
                    List<Long> ruleRefMember = RuleRelationService.getInstance().getTemplateRelationRuleWithNoVar(templateId, assignTemplateAndEntityNumberMap);
                    returns.put(templateId, ruleRefMember);
                }catch (Exception e){
                    log.error(String.format("getBizByTemplate[%s]_MianSubThread_error!",templateId), e);
                    errors.add(e);
                    throw e;
                }finally {
                    latch.countDown();
                }
                return "";
            });
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error("getBizByTemplate_MianSubThread_interrupted!", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        if (!errors.isEmpty())
            throw new KDBizException(errors.get(0), new ErrorCode("", errors.get(0).getMessage()));
        return returns;
    }

    /**
     * Builds template id to the set of org numbers the template is assigned to. The org numbers
     * come from eb_templateorg rows for this model and from orgs dispatched through tasks that
     * reference the template. A null or empty id set returns an empty map.
     */
    private Map<Long, Set<String>> getAssignTemplateAndEntityNumberMap(Set<Long> templateIds, Long modelId) {
        Map<Long, Set<String>> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(templateIds)) {
            return result;
        }
        // Model cache used to turn dispatched org ids into member numbers.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Per-call cache keyed by org, range and org view, so rows repeating the same triple reuse
        // one org-number set.
        Map<String, Set<String>> orgRangeParseMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("scheme.model", "in", modelId);
        qFilter.and("template", "in", templateIds);
        DynamicObjectCollection templateOrgList = QueryServiceHelper.query("eb_templateorg",
                "template, org, org.number, orgrange, scheme.orgview",
                qFilter.toArray());
        if (CollectionUtils.isNotEmpty(templateOrgList)) {
            for (DynamicObject dynamicObject : templateOrgList) {
                long template = dynamicObject.getLong("template");
                long org = dynamicObject.getLong("org");
                String orgNumber = dynamicObject.getString("org.number");
                String orgrange = dynamicObject.getString("orgrange");
                long orgViewId = dynamicObject.getLong("scheme.orgview");
                // For example, org 100, range "x" and view 5 give "100#x#5"; a null range gives
                // "100#null#5".
                String cacheKey = org + "#" + orgrange + "#" + orgViewId;
                Set<String> orgNumbers = orgRangeParseMap.get(cacheKey);
                addDispatchOrgNumberToResult(cacheKey, orgNumbers, orgRangeParseMap, orgNumber, orgViewId, template, modelCacheHelper, result);
            }
        }
        // Joins task-template links with the orgs each task was dispatched to; the IN clause on
        // template ids is appended after the trailing "and".
        String sql = "select a.ftemplateid as template, b.forgviewid as orgViewId, b.forgid as org, b.frangevalue as orgrange from t_eb_taskreftemplate a, t_eb_taskdistorg b where a.fid = b.ftask and ";
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(sql);
        // appendIn adds the template ids as one IN list on a.ftemplateid.
        sqlBuilder.appendIn(" a.ftemplateid ", templateIds.toArray());
        // try-with-resources closes the DataSet even if reading a row throws.
        try(DataSet ds = DB.queryDataSet("queryTaskDispatchOrgTemplate", DBRoute.of("epm"), sqlBuilder)){
            while (ds.hasNext()) {
                log.info("task has assign.");
                Row next = ds.next();
                long template = next.getLong("template");
                long org = next.getLong("org");
                String orgrange = next.getString("orgrange");
                long orgViewId = next.getLong("orgViewId");
                String cacheKey = org + "#" + orgrange + "#" + orgViewId;
                Set<String> orgNumbers = orgRangeParseMap.get(cacheKey);
                // These rows carry only org ids, so the org number is looked up as an Entity
                // member in the row's org view; rows whose member is not found are skipped.
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, org);
                if (member == null) {
                    log.info("member is null.");
                    continue;
                }
                String orgNumber = member.getNumber();
                addDispatchOrgNumberToResult(cacheKey, orgNumbers, orgRangeParseMap, orgNumber, orgViewId, template, modelCacheHelper, result);
            }
        }
        return result;
    }

    /**
     * Adds the org numbers cached under cacheKey to the template's result set. If nothing is
     * cached yet, it first creates the cache entry holding just orgNumber.
     */
    private void addDispatchOrgNumberToResult(String cacheKey, Set<String> orgNumbers, Map<String, Set<String>> orgRangeParseMap, String orgNumber, Long orgViewId, Long template, IModelCacheHelper modelCacheHelper, Map<Long, Set<String>> result) {
        if (CollectionUtils.isEmpty(orgNumbers)) {
            // computeIfAbsent stores the new set in the cache, so a later row with the same key
            // finds it non-empty and skips this branch.
            orgNumbers = orgRangeParseMap.computeIfAbsent(cacheKey, t -> new HashSet<>(16));
            orgNumbers.add(orgNumber);
        }
        // Sets are merged per template, so an org reached through both queries appears only once.
        Set<String> dispatchOrgNumbers = result.computeIfAbsent(template, t -> new HashSet<>(16));
        dispatchOrgNumbers.addAll(orgNumbers);
    }

    /**
     * Runs DataModelImportPrepare.preparePKIDData once per main-table form id, each on its own
     * task, with that form's rows read from allJsonObject. Tasks share importParam, globlaParams
     * and tableEntitys, and the method returns nothing; a failure is rethrown after all tasks end.
     */
    public void preparePKIDData(DataModelImportParam importParam, JSONObject allJsonObject, DataModelGlobalParam globlaParams, Map<String, TableEntity> tableEntitys){
        // The latch is sized from this list, so every form id must get exactly one task below.
        List<String> dimFromIds = DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode());
        CountDownLatch latch = new CountDownLatch(dimFromIds.size());
        Vector<Exception> errors = new Vector<>(1);
        for (String dimFromId : dimFromIds){
            EpmThreadPools.CommPools.submit(() -> {
                try {
                    DataModelImportPrepare.getInstance().preparePKIDData(importParam,dimFromId
                            , DataModelReadJsonFile.getInstance().getFormDatasFromJson(allJsonObject, dimFromId)
                            ,globlaParams
                            ,tableEntitys);
                }catch (Exception e){
                    log.error(String.format("DataModelThread[%s]_preparePKIDData_error!",dimFromId), e);
                    errors.add(e);
                    throw e;
                }finally {
                    latch.countDown();
                }
                return "";
            });
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error("DataModelThread_interrupted!", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        if (!errors.isEmpty())
            throw new KDBizException(errors.get(0), new ErrorCode("", errors.get(0).getMessage()));
    }


    /**
     * Builds the table entities for every main and secondary form in allJsonObject, one task per
     * form id, merged into one concurrent map.
     */
    public ConcurrentHashMap<String, TableEntity> getTableEntitys(JSONObject allJsonObject) {
        // A set, so a form id in both lists gets one task and the latch count still equals the
        // task count.
        Set<String> formIds = new HashSet<>(30);
        formIds.addAll(DataModelTransEnum.getAllMainTableFormID(OutputTypeEnum.DEFAULT.getCode()));
        //这一步需要构建子表的数据。
        formIds.addAll(DataModelTransEnum.getSecendTables());
        ConcurrentHashMap<String, TableEntity> returns = new ConcurrentHashMap<>(formIds.size()*2);
        CountDownLatch latch = new CountDownLatch(formIds.size());
        Vector<Exception> errors = new Vector<>(1);
        for (String dimFromId : formIds){
            EpmThreadPools.CommPools.submit(() -> {
                try {
                    Map<String, TableEntity> dims = DataModelImportPrepare.getInstance().getTableEntitys(DataModelReadJsonFile.getInstance().getFormDatasFromJson(allJsonObject, dimFromId));
                    // putAll from different tasks goes into one map; if two forms produced the
                    // same key, the later put wins.
                    returns.putAll(dims);
                }catch (Exception e){
                    // As in the other methods, a failure is kept and the call throws once all
                    // tasks have finished.
                    log.error(String.format("DataModelThread[%s]_preparePKIDData_error!",dimFromId), e);
                    errors.add(e);
                }finally {
                    latch.countDown();
                }
                return "";
            });
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error("DataModelThread_interrupted!", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        if (!errors.isEmpty())
            throw new KDBizException(errors.get(0), new ErrorCode("", errors.get(0).getMessage()));
        // Returned only when no task recorded an error; otherwise the first error is thrown above.
        return returns;
    }



}
