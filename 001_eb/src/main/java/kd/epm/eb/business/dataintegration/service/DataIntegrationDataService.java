/*
 * Imports externally staged rows into the budget OLAP store when an integration job calls back,
 * and records the run in a log with per-row failure details. handleInputData finds the input plan
 * by trigger id, saves a log record, and may first delete old OLAP data using filters kept in the
 * distributed cache. It then reads the staging table page by page. convertToCell maps each row's
 * source fields to leaf members of every dataset dimension, and metricMapper turns metric columns
 * into typed cells that saveToOlap writes. The singleton shares a per-metric enum cache across
 * runs, and a static counter decides when old failure details are pruned.
 */
package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberMapEntity;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricType;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.DistributeSessionlessCacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * @des 数据集成
 */
public class DataIntegrationDataService {

    private static final Log log = LogFactory.getLog(DataIntegrationDataService.class);

    /**
     * Date patterns for date-type metrics, handed to DateUtils.parseDate, which tries them in this
     * order; a value holding only year and month can match only the last pattern.
     */
    private static final String[] FORMATS = new String[]{"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM"};

    /**
     * Holder idiom: the JVM initialises this nested class once, on the first getInstance call, so
     * every caller gets the same instance and the same metricEnumMap.
     */
    private static class InnerClass {
        private static DataIntegrationDataService instance = new DataIntegrationDataService();
    }
    public static DataIntegrationDataService getInstance(){
        return InnerClass.instance;
    }
    /**
     * Private so that the holder class creates the only instance.
     */
    private DataIntegrationDataService(){}

    /**
     * Cache keyed by metric member id, mapping enum number to enum name; metricMapper and
     * mutipleMetricConvert fill it lazily, and nothing in this class removes entries, so an enum
     * list loaded once is reused by later runs on this instance.
     */
    Map<Long,Map<String, String>> metricEnumMap = new HashMap<>(16);

    /**
     *
     * 处理记录值
     * @param callbackMap
     */
    public void handleInputData(Map<String, Object> callbackMap){
        log.info("集成任务成功回调："+ JSON.toJSONString(callbackMap));
        handleInputData(callbackMap,Boolean.TRUE);
    }

    /**
     *
     * 处理记录值
     * @param callbackMap  回调传递值
     * @param invokeFromIsc  是否调用isc订阅回调
     */
    public void handleInputData(Map<String, Object> callbackMap,Boolean  invokeFromIsc){
        log.info("是否从集成云回调："+invokeFromIsc);
        // A missing or zero trigger_id makes getDataIntegration throw before any log record
        // exists.
        Long triggerId = MapUtils.getLong(callbackMap,"trigger_id");
        DynamicObject diDy = getDataIntegration(triggerId);
        DataIntegration di = DataIntegration.of(diDy);
        // When the plan check reports a change, the run stops before a log record is saved or any
        // data is touched, so the caller must run the import again.
        boolean isChange = DataIntegrationService.getInstance().checkAndRebuildPlan(di);
        if (isChange) {
            log.info("检测到源集成对象有变动，已自动修正映射关系，请重新执行");
            throw new KDBizException(ResManager.loadKDString("检测到源集成对象有变动，已自动修正映射关系，请重新执行","DataIntegrationDataService_0", "epm-eb-business"));
        }
        // One model cache is shared by the scope text, convertToCell and saveToOlap for the whole
        // run.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(di.getModelid());
        Long modifierId = UserUtils.getUserId();
        int successCnt = 0;
        int failCnt = 0;
        // The log record starts with zero counts. It is saved before paging begins, and its id is
        // passed to convertToCell for failure details and to delLog for pruning.
        DynamicObject dymLog = BusinessDataServiceHelper.newDynamicObject("eb_integration_log");
        dymLog.set("integration", di.getId());
        dymLog.set("synccount", MapUtils.getInteger(callbackMap, "total_count"));
        dymLog.set("successcount", successCnt);
        dymLog.set("failcount", failCnt);
        dymLog.set("createrfield", modifierId);
        dymLog.set("createdatefield", new Date());

        // Builds a readable scope text from the query list cached for this trigger, and returns
        // early, leaving scope unset, when the list is missing or empty.
        LambdaUtils.run(() -> {
            // The cache key carries the trigger id, so a trigger of 42 reads
            // "DATA_INTEGRATION_QUERY_LIST42".
            String keyString = "DATA_INTEGRATION_QUERY_LIST" + triggerId;
            String dataintegrationinFilterString = DistributeSessionlessCacheUtils.get(keyString);
            if (StringUtils.isBlank(dataintegrationinFilterString)) {
                return;
            }
            List<DataIntegrationQuery> dataIntegrationQueryList = JsonUtils.readValue(dataintegrationinFilterString, new TypeReference<List<DataIntegrationQuery>>() {
            });
            if (CollectionUtils.isEmpty(dataIntegrationQueryList)) {
                return;
            }
            // 删除缓存
            DistributeSessionlessCacheUtils.remove(keyString);
            // 记录日志
            Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(di.getDatasetid());

            // Produces text such as "Entity：A(R)，B(R)；Version：V1(R)": dimension name, then member
            // names with range names, members joined by "，" and dimensions by "；". Dimensions
            // unknown to the model cache or without members are dropped.
            String scopeString = dataIntegrationQueryList.stream().map(item -> {
                if (CollectionUtils.isEmpty(item.getDataIntegrationMemberPojoList())) {
                    return null;
                }
                Dimension dimension = modelCacheHelper.getDimension(item.getDimNumber());
                if (dimension == null) {
                    return null;
                }
                String currentDimensionScopeString = item.getDataIntegrationMemberPojoList().stream().map(dataIntegrationMemberPojo -> {
                    Member member = dimension.getMember(viewMap.get(item.getDimNumber()), dataIntegrationMemberPojo.getMemberNumberString());
                    if (member == null) {
                        return null;
                    }
                    RangeEnum rangeEnum = RangeEnum.getRangeByVal(dataIntegrationMemberPojo.getScopeString());
                    if (rangeEnum == null) {
                        return null;
                    }
                    return member.getName() + "(" + rangeEnum.getName() + ")";
                }).collect(Collectors.joining("，"));
                return dimension.getName() + "：" + currentDimensionScopeString;
            }).filter(item -> item != null).collect(Collectors.joining("；"));
            // An empty scope text leaves the field unset instead of storing a blank.
            if (StringUtils.isBlank(scopeString)) {
                return;
            }
            dymLog.set("scope", scopeString);
        });
        // First save of the log record, before deleteOldData and paging can fail.
        SaveServiceHelper.save(new DynamicObject[]{dymLog});


        // Dimension map entries drive three lookups built below: by target dimension, by
        // member-map plan, and by reverse plan.
        DynamicObjectCollection dimmapCol = diDy.getDynamicObjectCollection("dimmapentity");
        List<DataIntegrationDimMap> dimMapList = DataIntegrationDimMap.of(dimmapCol);
        // Keyed by target dimension number; Collectors.toMap throws if two entries name the same
        // target dimension, so each target dimension may appear once.
        Map<String, DataIntegrationDimMap> tarDimMapperMap = dimMapList.stream()
                .collect(Collectors.toMap(DataIntegrationDimMap::getDimtarget, e1 -> e1));

        //预加载目标维度成员
        Map<String, Map<String, Member>> tarDimMemberMap = buildTarDimMemberMap(di,dimMapList);
        //源成员映射方案
        Map<Long, Map<String, String>> srcDimMemberMapperMap = buildSrcDimMemberMapperMap(dimMapList,false);
        //目标成员映射方案
        Map<Long, Map<String, List<String>>> tarDimMemberMapperMap = buildTarDimMemberMapper(dimMapList);

        // An empty metric map is only logged here. Single-metric plans do not need it, while in
        // multiple-metric mode it leaves no metric cells per row.
        DynamicObjectCollection metricmapCol = diDy.getDynamicObjectCollection("metricmapentity");
        if(metricmapCol == null || metricmapCol.isEmpty()){
            log.info("映射方案的度量映射为空,"+JSON.toJSONString(di));
        }
        List<DataIntegrationMetricMap> metMapList = DataIntegrationMetricMap.of(metricmapCol);

        // 在启动集成任务后，删除数据数据集条件
        try {
            // Old data is deleted before any staging row is read. A failure here does not stop the
            // import; it is written into the log and the run goes on.
            deleteOldData(di.getModelid(),di.getDatasetid(),triggerId,dimMapList,metMapList,dymLog);
        } catch (Exception e) {
            // Appends the delete text already set on the log, if any, to the exception message, so
            // the stored text keeps both.
            String message = e.getMessage() + dymLog.getString("deletedatainfo");
            dymLog.set("deletedatainfo", ResManager.loadResFormat("删除失败：%1","DataIntegrationDataService_13",
                    "epm-eb-business", new Object[]{message}));
            SaveServiceHelper.save(new DynamicObject[]{dymLog});
        }
        // 校验数据锁定是否开启
        boolean checkDatalock = true;
        // Data-lock checking stays on unless the model's integration parameters hold a
        // checkdatalock value that MapUtils reads as false; a parse error keeps the default of
        // true.
        Map configMap = ControlParamsSettingUtil.getParamMap(di.getModelid(), ParamTreeTypeEnum.BGMD_DATA_INTEGRATION.getCode());
        if (Objects.nonNull(configMap)
                && Objects.nonNull(configMap.get("checkdatalock"))) {
            try {
                // 默认校验数据锁定
                checkDatalock = MapUtils.getBoolean(configMap, "checkdatalock", Boolean.TRUE);
            } catch (Exception ignored) {

            }
        }

        //数据分页处理
        int pageSize = 50000;
        // Rows to skip in the staging table, advanced by the page size on every pass of the loop.
        int offset = 0;
        // The staging table's column list serves both as the select list and as the keys of each
        // row map returned by listPage.
        List<String> columnNames = DB.getColumnNames(DBRoute.of("epm"), di.getTableName());
        // Properties of the target schema object; the one flagged as primary key orders the pages
        // in listPage.
        DynamicObject tarObj = BusinessDataServiceHelper.loadSingle(di.getTargetobjId(), "isc_metadata_schema");
        DynamicObjectCollection properties = tarObj.getDynamicObjectCollection("prop_entryentity");
        //获取主键
        String primaryKey = getPrimaryKey(properties);

        // 如果从EAS获取数据，将原来EAS的基础数据，按照映射关系
        List<String> dimsources = new ArrayList<>(10);
        Map<String, Map<String, String>> idNumberMapFromEas = new HashMap<>(16);
        // A non-null EAS database id means source fields hold EAS ids; dimsources and the
        // id-to-number map are loaded once and reused for every page.
        long easdbid = diDy.getLong("easdb_id");

        if (IDUtils.isNotNull(easdbid)) {
            dimsources = EASDataIntegrationUtil.getDimsources(dimmapCol);
            idNumberMapFromEas = EASDataIntegrationUtil.getIdNumberMapFromEas(dimsources,easdbid);
        }
        // 转换或保存出错时，仍清空临时表并保存日志，之后抛出异常，不当作采集成功
        RuntimeException error = null;
        // Errors inside the loop are held in error instead of thrown, so the truncate and the
        // final log save below still run.
        try {
            // Keys of aggregating-metric cells already written in this run, shared across pages.
            // The first cell for a key is written with increment off and each repeat with
            // increment on, so repeats are not written as plain overwrites.
            Set<String> incrSet = Sets.newHashSet();
            // Leaves on an empty page, on a page shorter than pageSize, or when an exception is
            // caught.
            while (true) {
                List<Map<String, String>> datas = listPage(di.getTableName(), columnNames, offset, pageSize, primaryKey);
                //当前页无数据时结束
                if (datas.isEmpty()) {
                    break;
                }
                // The offset moves on before the page is processed, so the continue below still
                // reads the next page instead of repeating this one.
                offset += pageSize;
                //如果是EAS数据源，将数据中源字段的id装换为number
                if (IDUtils.isNotNull(easdbid)) {
                    EASDataIntegrationUtil.convertEasData(datas,dimsources,idNumberMapFromEas);
                }

                // Returns cells only for rows that mapped fully; every failed row is stored as a
                // detail record under this log's id.
                List<IKDCell> cells = convertToCell(datas, di, tarDimMapperMap, tarDimMemberMap
                        , srcDimMemberMapperMap, tarDimMemberMapperMap, metMapList, dymLog.getLong("id"), modelCacheHelper);
                if (DataIntegrationMetricType.MUTIPLE.getCode().equals(di.getSrcmetrictype())) {
                    // In multiple-metric mode each accepted row yields one cell per metric map, so
                    // dividing by the map count turns cells back into rows. Example: 3 metric maps
                    // and 300 cells from 120 rows give 100 successes and 20 failures. An empty
                    // metric map list makes this divide by zero, which the outer catch keeps,
                    // ending the paging loop; the run then fails once the log is saved.
                    int realCnt = cells.size() / metMapList.size();
                    successCnt += realCnt;
                    failCnt += datas.size() - realCnt;
                } else {
                    successCnt += cells.size();
                    failCnt += datas.size() - cells.size();
                }
                // The continue also skips the short-page break, so a short page whose rows all
                // failed ends at the next read, which returns no rows.
                if (cells.isEmpty()) {
                    log.warn("数据转换映射结果为空");
                    continue;
                }
                saveToOlap(di, cells, incrSet, modelCacheHelper, checkDatalock);
                // A page smaller than pageSize is the last one, which saves a final empty query.
                if (datas.size() < pageSize) {
                    break;
                }
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped in RuntimeException so the one rethrow below covers
            // every failure type.
            log.error("映射转换出错:" + ExceptionUtils.getStackTrace(e), e);
            error = e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }

        // 清空临时表
        DB.execute(DBRoute.of("epm"), "truncate table " + di.getTableName());
        log.info("清空临时表:" + di.getTableName());

        log.info("同步数据总数："+ MapUtils.getInteger(callbackMap, "total_count")+", 成功映射数量："+successCnt+"失败数量："+failCnt);
        dymLog.set("successcount", successCnt);
        dymLog.set("failcount", failCnt);
        dymLog.set("modifydatefield", new Date());
        // The final counts are saved before the held error is rethrown, so a failed run still
        // leaves a complete log.
        SaveServiceHelper.save(new DynamicObject[]{dymLog});
        if (error != null) {
            throw error;
        }
        // The operation log entry is written only when at least one row was imported.
        if (successCnt>0) {
            String opName = ResManager.loadKDString("执行采集","DataIntegrationDataService_17",
                    "epm-eb-business", new Object[0]);
            String opDescription = ResManager.loadKDString("数据集成采集成功","DataIntegrationDataService_18",
                    "epm-eb-business", new Object[0]);
            OperationLogUtil.log("bgmd",
                    "eb_integration",
                    opName,
                    opDescription);
        }
        // Called only after a run with no held error; see delLog for how often the prune actually
        // runs.
        delLog(dymLog.getLong("id"), di.getId());
    }

    /**
     * Deletes existing OLAP data for this dataset before import, but only when the cache flag for
     * the trigger is "1". Member filters come from three sources in rising priority: fixed members
     * on the dimension map, the filter JSON cached for the trigger, and the metric map's targets,
     * which replace any other metric set. One delete call is made per metric member, and the
     * conditions used are written to deletedatainfo.
     */
    private void deleteOldData(long modelId, Long datasetId,Long triggerId, List<DataIntegrationDimMap> dimMapList,
                               List<DataIntegrationMetricMap> metMapList,DynamicObject dymLog){
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        String isDeleteData = (String) cache.get("dataintegrationinisdeletedata" + triggerId);
        // A missing flag or any value other than "1" skips deletion and records the no-delete
        // text.
        if (!"1".equals(isDeleteData)) {
            dymLog.set("deletedatainfo", ResManager.loadKDString("不删除","DataIntegrationDataService_16",
                    "epm-eb-business", new Object[0]) );
            return;
        }
        Set<String> metricMembers= new HashSet<>(16);
        Map<String,Set<String>> memberMap = new HashMap<>(16);
        // Fixed members seed the filter: each dimension with a fixed member gets a one-element
        // set, and a fixed metric member becomes the metric set.
        for (DataIntegrationDimMap dataIntegrationDimMap:dimMapList) {
            String dimNumber =  dataIntegrationDimMap.getDimtarget();
            String dimmember = dataIntegrationDimMap.getDimmembnum();
            Set<String> memberSet= new HashSet<>(16);
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(dimmember)) {
                memberSet.add(dimmember);
                // 度量特殊处理
                if (org.apache.commons.lang3.StringUtils.equals(SysDimensionEnum.Metric.getNumber(), dimNumber)) {
                    metricMembers = memberSet;
                }else {
                    memberMap.put(dimNumber,memberSet);
                }
            }
        }
        // Each cached filter entry replaces the fixed set for its dimension; fixed Entity {E1}
        // plus cached Entity [E2, E3] gives {E2, E3}.
        String dataintegrationinFilter = (String)cache.get("dataintegrationinFilter" + triggerId);
        JSONObject jsonObject = JSONObject.parseObject(dataintegrationinFilter);
        for(Map.Entry<String, Object> entry : jsonObject.entrySet() ){
            Set<String> memberSet= new HashSet<>(16);
            String dimNumber = entry.getKey();
            JSONArray memberArray = (JSONArray) entry.getValue();
            List<String> members = JSONObject.parseArray(memberArray.toJSONString(), String.class);
            memberSet.addAll(members);
            // 度量特殊处理
            if (org.apache.commons.lang3.StringUtils.equals(SysDimensionEnum.Metric.getNumber(), dimNumber)) {
                metricMembers = memberSet;
            } else{
                memberMap.put(dimNumber,memberSet);
            }
        }
        // A non-empty metric map decides the metric set on its own, discarding the metric members
        // gathered above.
        if (!metMapList.isEmpty()) {
            metricMembers = metMapList.stream().map(DataIntegrationMetricMap::getMetrictarget).collect(Collectors.toSet());
        }
        String loginIp = RequestContext.getOrCreate().getLoginIP();
        RequestContext.getOrCreate().setLoginIP(loginIp);
        // The audit context is set before the deletes so they are recorded under the
        // data-integration event.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataIntegration));
        // With an empty metric set no delete call is made, yet deletedatainfo below still lists
        // the conditions.
        for (String metricMember:metricMembers) {
            ShrekOlapServiceHelper.deleteData(modelId, datasetId,memberMap,metricMember);
        }
        // A copy, so adding the metric entry for the log text leaves memberMap as it was passed to
        // the deletes.
        Map<String,Set<String>> deleteMemberMap = new HashMap<>(memberMap);
        deleteMemberMap.put(SysDimensionEnum.Metric.getNumber(),metricMembers);
        dymLog.set("deletedatainfo", ResManager.loadResFormat("删除条件：%1","DataIntegrationDataService_12",
                "epm-eb-business", new Object[]{JSON.toJSONString(deleteMemberMap)}));
    }

    /**
     * Returns the name of the first property flagged as primary key, or "" when none is flagged,
     * in which case listPage orders by the first column.
     */
    private String getPrimaryKey(DynamicObjectCollection properties) {
        for (DynamicObject prop : properties) {
            boolean isPrimaryKey = prop.getBoolean("is_primary_key");
            if (isPrimaryKey) {
                return prop.getString("prop_name");
            }
        }
        return "";
    }

    /**
     * Writes one page of cells in two batches. Cells whose metric does not aggregate always go to
     * the non-increment batch. For aggregating metrics the first cell seen for a key in this run
     * goes there too, and later cells with the same key go to the increment batch. Both batches
     * reuse one write option, and the data-lock setting is applied before each write.
     */
    private void saveToOlap(DataIntegration di, List<IKDCell> cells, Set<String> incrSet, IModelCacheHelper modelCache, boolean checkDatalock) {
        Long modelId = modelCache.getModelobj().getId();
        Long datasetId = di.getDatasetid();
        List<Dimension> dimensions = modelCache.getDimensionList(datasetId);
        List<BGCell> newCells = Lists.newArrayList();
        List<BGCell> incrCells = Lists.newArrayList();
        for (IKDCell kdCell:cells) {
            String key = kdCell.getKey();
            BGCell bgCell = AlgoCalcUtils.toBGCell(kdCell, modelCache, dimensions);
            String met = bgCell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
            // The metric member number comes from the converted cell, so the lookup uses the
            // target metric, not the source column.
            Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), met);
            boolean isAgg = metMember.hasAgg();
            if (!isAgg) {
                newCells.add(bgCell);
                continue;
            }
            // incrSet outlives this call, so a key written on an earlier page also sends later
            // cells to the increment batch.
            if (incrSet.contains(key)){
                incrCells.add(bgCell);
            } else {
                incrSet.add(key);
                newCells.add(bgCell);
            }
        }
        OlapWriteOption olapWriteOption = new OlapWriteOption();
        if (!checkDatalock) {
            olapWriteOption.setValidDataLock(false);
        }
        olapWriteOption.setIncrement(Boolean.FALSE);
        // The audit context is set before each write, marking both batches as data-gather events.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataGather));
        OlapManager.getInstance().saveList(new SaveRequest(modelId, datasetId, newCells), olapWriteOption);
        if (!checkDatalock) {
            olapWriteOption.setValidDataLock(false);
        }
        // The second batch reuses the same option object with only the increment flag switched on.
        olapWriteOption.setIncrement(Boolean.TRUE);
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataGather));
        OlapManager.getInstance().saveList(new SaveRequest(modelId, datasetId, incrCells), olapWriteOption);
    }


    /**
     * 根据集成任务Id查找 集成方案
     * @param triggerId    任务Id
     */
    private DynamicObject getDataIntegration(Long triggerId) {
        if (triggerId == null || triggerId == 0L) {
            log.info("启动方案为空，不处理转换"+triggerId);
            throw new KDBizException(ResManager.loadResFormat("启动方案为空，不处理转换:%1","DataIntegrationDataService_2",
                    "epm-eb-business", new Object[]{triggerId}));
        }
        QFBuilder qbDi = new QFBuilder();
        qbDi.add(new QFilter("triggerid", QCP.equals, triggerId));
        qbDi.add(new QFilter("status", QCP.equals, "1"));
        qbDi.add(new QFilter("type", QCP.equals, "input"));
        DynamicObject[] diCol = BusinessDataServiceHelper.load("eb_integration", "id,number,name,type,status,modelid,datasetid"
                , qbDi.toArrays());

        if (diCol == null || diCol.length <1) {
            log.info("匹配不到对应的预算系统集成映射方案" + triggerId);
            throw new KDBizException(ResManager.loadResFormat("匹配不到对应的预算系统集成映射方案 %1","DataIntegrationDataService_3",
                    "epm-eb-business", new Object[]{triggerId}));
        }
        return BusinessDataServiceHelper.loadSingle(diCol[0].getLong("id"), "eb_integration");
    }

    /**
     *
     * 获取目标成员
     * @param di
     * @param dimMapList
     */
    private Map<String, Map<String, Member>>  buildTarDimMemberMap(DataIntegration di, List<DataIntegrationDimMap> dimMapList) {
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(di.getModelid());
        List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance()
                .listDimensionByDatasetId(di.getDatasetid());
        Map<String, Long> viewMap = dimensions.stream()
                .collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber,kd.epm.eb.common.model.Dimension::getViewId));
        //获取维度下所有明细数据
        Map<String, Map<String, Member>> tarDimMemberMap = Maps.newHashMapWithExpectedSize(30);

        for (kd.epm.eb.common.model.Dimension dim : dimensions) {
            String number = dim.getNumber();
            List<Member> dimMembers = cacheHelper.getMembers(viewMap.get(number), number);
            List<Member> members = dimMembers.stream().filter(Member::isLeaf).collect(Collectors.toList());
            Map<String, Member> memMap = members.stream().collect(Collectors.toMap(BaseCache::getNumber, e -> e, (v1, v2) -> v1));
            tarDimMemberMap.put(number, memMap);
        }
        //获取科目维度下数据
        List<Member> members = cacheHelper.getMembers(SysDimensionEnum.Account.getNumber());
        List<Member> leafAccMembers = members.stream().filter(e -> e.getDatasetId() != null && e.getDatasetId().equals(di.getDatasetid()) && e.isLeaf()).collect(Collectors.toList());
        Map<String, Member> accMemMap = leafAccMembers.stream().collect(Collectors.toMap(BaseCache::getNumber, e -> e));
        String accNumber = SysDimensionEnum.Account.getNumber();
        // Replaces any Account entry built in the loop, so accounts outside this dataset never
        // count as direct matches in convertToCell.
        tarDimMemberMap.put(accNumber,accMemMap);
        return tarDimMemberMap;
    }

    /**
     *
     * 获取源维度映射方案
     */
    public Map<Long, Map<String, String>> buildSrcDimMemberMapperMap(List<DataIntegrationDimMap> dimMapList ,boolean useName) {
        Map<Long, Map<String, String>> dimMemberMapperMap = Maps.newHashMapWithExpectedSize(30);
        Set<Long> memberMapIds = dimMapList.stream().filter(e -> e.getDimmembmapid() != null && e.getDimmembmapid() > 0)
                .map(DataIntegrationDimMap::getDimmembmapid).collect(Collectors.toSet());
        if (!memberMapIds.isEmpty()) {
            // One query covers every plan id; the rows are then grouped by plan id.
            List<DataIntegrationMemberMapEntity> dimMemberMapperList = getMapValList(memberMapIds);
            Map<Long, List<DataIntegrationMemberMapEntity>> groupMap = dimMemberMapperList.stream().collect(Collectors.groupingBy(
                    DataIntegrationMemberMapEntity::getId));
            for (Map.Entry<Long, List<DataIntegrationMemberMapEntity>> entry : groupMap.entrySet()) {
                if (useName){
                    dimMemberMapperMap.put(entry.getKey(), entry.getValue().stream().collect(Collectors.toMap(
                            DataIntegrationMemberMapEntity::getSourcenumber, DataIntegrationMemberMapEntity::getAimname, (v1, v2) -> v1)));
                }else {
                    dimMemberMapperMap.put(entry.getKey(), entry.getValue().stream().collect(Collectors.toMap(
                            DataIntegrationMemberMapEntity::getSourcenumber, DataIntegrationMemberMapEntity::getAimnumber, (v1, v2) -> v1)));
                }
            }
        }
        return dimMemberMapperMap;
    }

    /**
     * Loads active rows (fstate '1') of the given member-map plans; ids {7, 9} produce "fid in
     * (7,9)". Callers pass only non-empty sets, which keeps the IN list from being empty.
     */
    private List<DataIntegrationMemberMapEntity> getMapValList(Set<Long> memberMapIds) {
        String sql = "select fid,fentryid,fsourcenumber,fsourcename,faimnumber,faimname  from t_eb_integration_mapval where fid in ("
                + memberMapIds.stream().map(Object::toString).collect(
                Collectors.joining(",")) +  ") and fstate='1' ";
        List<DataIntegrationMemberMapEntity> dimMemberMapperList = new ArrayList<>(10);
        // try-with-resources closes the DataSet even when reading a row throws.
        try(DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)){
            while (ds.hasNext()) {
                Row next = ds.next();
                DataIntegrationMemberMapEntity obj = new DataIntegrationMemberMapEntity();
                obj.setId(next.getLong("fid"));
                obj.setEntryId(next.getLong("fentryid"));
                obj.setSourcenumber(next.getString("fsourcenumber"));
                obj.setSourcename(next.getString("fsourcename"));
                obj.setAimnumber(next.getString("faimnumber"));
                obj.setAimname(next.getString("faimname"));
                dimMemberMapperList.add(obj);
            }
        }
        return dimMemberMapperList;
    }

    /**
     * Builds the reverse of each member-map plan: target number to every source number mapped to
     * it. convertToCell uses it to refuse a source value that is itself a mapped target; with plan
     * A→X, a source value "X" is rejected instead of matching member X directly.
     */
    public Map<Long, Map<String, List<String>>> buildTarDimMemberMapper(List<DataIntegrationDimMap> dimMapList) {
        Map<Long, Map<String, List<String>>> dimMemberMapperMap = Maps.newHashMapWithExpectedSize(30);
        Set<Long> memberMapIds = dimMapList.stream().filter(e -> e.getDimmembmapid() != null && e.getDimmembmapid() > 0)
                .map(DataIntegrationDimMap::getDimmembmapid).collect(Collectors.toSet());
        if (!memberMapIds.isEmpty()) {
            List<DataIntegrationMemberMapEntity> dimMemberMapperList = getMapValList(memberMapIds);
            Map<Long, List<DataIntegrationMemberMapEntity>> groupMap = dimMemberMapperList.stream().collect(Collectors.groupingBy(
                    dimMemberMap -> dimMemberMap.getId()));

            //组装映射值
            for (Map.Entry<Long, List<DataIntegrationMemberMapEntity>> entry : groupMap.entrySet()) {
                //方案下成员映射关系
                List<DataIntegrationMemberMapEntity> memberMapper = entry.getValue();
                //目标数据:源数据列表
                Map<String, List<DataIntegrationMemberMapEntity>> tarGroup = memberMapper.stream().collect(Collectors.groupingBy(DataIntegrationMemberMapEntity::getAimnumber));
                Map<String, List<String>> tarMapper = Maps.newHashMap();
                tarGroup.forEach((k, v) -> {
                    // groupingBy already made each target key unique, so computeIfAbsent creates
                    // exactly one list per target.
                    List<String> members = tarMapper.computeIfAbsent(k, val -> Lists.newArrayList());
                    v.forEach(obj -> {
                        members.add(obj.getSourcenumber());
                    });
                });
                dimMemberMapperMap.put(entry.getKey(), tarMapper);
            }
        }
        return dimMemberMapperMap;
    }


    /**
     * 分页处理数据库
     * @param tableName
     * @param columnNames
     * @param offset
     * @param pageSize
     * @return
     */
    private List<Map<String, String>> listPage(String tableName,List<String> columnNames , int offset, int pageSize, String primaryKey) {
        String field = String.join(",", columnNames);
        String orderField = primaryKey;
        if(StringUtils.isBlank(primaryKey)){
            orderField = columnNames.get(0);
        }

        StringBuilder sql = new StringBuilder();
        // The top clause pairs the page size with the running offset that handleInputData advances
        // by pageSize each pass.
        sql.append("select top ").append(pageSize).append(",").append(offset).append(" ").append(field).append(" from ")
                .append(tableName).append(" order by ").append(orderField).append(" ASC");

        // Every row map holds all columns, and a null column value stays null in the map.
        return DB.query(DBRoute.of("epm"), sql.toString(), rs -> {
            List<Map<String, String>> dataList = new ArrayList<>(10);
            while (rs.next()) {
                Map<String, String> row = Maps.newHashMapWithExpectedSize(30);
                for (String column : columnNames) {
                    row.put(column, rs.getString(column));
                }
                dataList.add(row);
            }
            return dataList;
        });
    }

    /**
     * 根据维度映射关系转换数据
     *
     * @param datas
     * @param di
     * @param tarDimMapperMap
     * @param tarDimMemberMap
     * @param srcDimMemberMapperMap
     * @param tarDimMemberMapperMap
     * @param metMapList
     * @return
     */
    private List<IKDCell> convertToCell(List<Map<String, String>> datas, DataIntegration di,
                                        Map<String, DataIntegrationDimMap> tarDimMapperMap,
                                        Map<String, Map<String, Member>> tarDimMemberMap,
                                        Map<Long, Map<String, String>> srcDimMemberMapperMap,
                                        Map<Long, Map<String, List<String>>> tarDimMemberMapperMap,
                                        List<DataIntegrationMetricMap> metMapList, Long logId, IModelCacheHelper cacheHelper) {
        List<IKDCell> cells = new ArrayList<>(datas.size());
        //获取有序模型维度
        List<Dimension> dimensionList = cacheHelper.getDimensionList(di.getDatasetid());
        Map<String, Long> viewMap = cacheHelper.getViewsByDataSet(di.getDatasetid());

        // Index of the metric dimension, set only in multiple-metric mode, where
        // mutipleMetricConvert fills that slot per metric map.
        int metricPos = -1;
        // Pending failure details, flushed in batches to bound memory on large pages.
        List<DynamicObject> logdetList = new ArrayList<>(cells.size());
        for (Map<String, String> row : datas) {
            //保存失败日志
            if (logdetList.size() > 500) {
                SaveServiceHelper.save(logdetList.toArray(new DynamicObject[logdetList.size()]));
                logdetList.clear();
            }

            List<String> memberNumberList = new ArrayList<>(10);
            boolean isMatch = Boolean.TRUE;
            String errMsg = "";
            Member metricMember = null;
            dimensionCheck:
            for (int i=0;i<dimensionList.size();i++) {
                Dimension dimension = dimensionList.get(i);
                String tarDimnumber = dimension.getNumber();
                // In multiple-metric mode the metric slot gets a placeholder, and the metric
                // mapping overwrites it for each cell.
                if (DataIntegrationMetricType.MUTIPLE.getCode().equals(di.getSrcmetrictype())
                        && SysDimensionEnum.Metric.getNumber().equals(tarDimnumber)) {
                    metricPos = i;
                    memberNumberList.add("metric wait for replace");
                    continue;
                }
                DataIntegrationDimMap dimMapper = tarDimMapperMap.get(tarDimnumber);
                // Every dataset dimension needs a map entry; a missing one throws, which aborts
                // the whole page loop rather than just this row.
                if (dimMapper == null) {
                    //维度对应的映射配置对象没有找到
                    throw new KDBizException(ResManager.loadKDString("体系维度有变动，请重新配置维度映射",
                            "DataIntegrationDataService_4", "epm-eb-business", new Object[0]));
                }
                String field = dimMapper.getDimsource();
                String memberNumber;
                // A blank source field means a fixed member from configuration, used without
                // checking that it is a leaf.
                if (StringUtils.isBlank(field)) {
                    /*
                     * 取映射配置的固定值
                     */
                    memberNumber = dimMapper.getDimmembnum();
                } else {
                    String sourceVal = getFieldValue(row, field);
                    // Returns "" when the dimension has no plan or the plan has no entry for this
                    // value, which leads to the fallback checks below.
                    memberNumber = getConfigNumber(srcDimMemberMapperMap, dimMapper, sourceVal);
                    if (StringUtils.isBlank(memberNumber)) {
                        // An unmapped value that appears as a target in the same plan is refused,
                        // so plan targets cannot be reached by sending the target number directly.
                        Map<String, List<String>> tarMemberMap = tarDimMemberMapperMap.get(dimMapper.getDimmembmapid());
                        if (tarMemberMap != null &&  tarMemberMap.containsKey(sourceVal)) {
                            String msg = ResManager.loadResFormat("维度成员没有匹配上,目标维度：%1,源字段值：%2", "DataIntegrationDataService_5",
                                    "epm-eb-business", new Object[]{tarDimnumber, sourceVal});
                            errMsg = msg;
                            isMatch = Boolean.FALSE;
                            break dimensionCheck;
                        }
                        Map<String, Member> dimAllmemberMap = tarDimMemberMap.get(tarDimnumber);
                        if(!dimAllmemberMap.containsKey(sourceVal)){
                            String msg = ResManager.loadResFormat("维度成员没有匹配上,目标维度：%1,源字段值：%2","DataIntegrationDataService_5",
                                    "epm-eb-business", new Object[]{tarDimnumber,sourceVal});
                            errMsg = msg;
                            isMatch = Boolean.FALSE;
                            break dimensionCheck;
                        }
                        // Direct match: the source value is already the number of a leaf member in
                        // the target dimension.
                        memberNumber = sourceVal;
                    } else {
                        // 映射到的目标成员必须是明细成员
                        Member member = cacheHelper.getMember(tarDimnumber, viewMap.get(tarDimnumber), memberNumber);
                        if(member == null || !member.isLeaf()){
                            String msg = ResManager.loadResFormat("维度成员没有匹配上,目标维度：%1,源字段值：%2","DataIntegrationDataService_5",
                                    "epm-eb-business", new Object[]{tarDimnumber,sourceVal});
                            errMsg = msg;
                            isMatch = Boolean.FALSE;
                            break dimensionCheck;
                        }
                    }
                }
                // Kept for metricMapper, which reads the data type from it in single-metric mode.
                if (SysDimensionEnum.Metric.getNumber().equals(tarDimnumber)) {
                    metricMember = cacheHelper.getMember(tarDimnumber, memberNumber);
                }
                memberNumberList.add(memberNumber);
            }
            // A failed row adds one detail record and no cells, and its member list is dropped.
            if (!isMatch) {
                logdetList.add(getLogDetail(di, logId, errMsg, row));
                continue;
            }
            String[] members = memberNumberList.toArray(new String[memberNumberList.size()]);
            try {
                // If any metric value of the row fails, the exception skips addAll, so in
                // multiple-metric mode the row contributes none of its cells.
                List<IKDCell> metricCell = metricMapper(di, metMapList, metricPos, row, members, metricMember);
                cells.addAll(metricCell);
            } catch (Exception e) {
                //度量映射转换报错，跳过
                logdetList.add(getLogDetail(di, logId,
                        ResManager.loadResFormat("度量映射失败 %1","DataIntegrationDataService_7", "epm-eb-business",
                                new Object[]{e.getMessage()}), row));
            }
        }
        //离开循环后保存失败日志记录
        if (!logdetList.isEmpty()) {
            // Saves the details left after the last row, since the in-loop flush runs only once
            // more than 500 are pending.
            SaveServiceHelper.save(logdetList.toArray(new DynamicObject[logdetList.size()]));
            logdetList.clear();
        }
        return cells;
    }
    /**
     * Call counter shared by every caller of this class, since it is static.
     */
    private static int delPos = 0;
    /**
     * Prunes on calls 1, 201, 401 and so on: delPos 0 passes the check, is reset, then becomes 1,
     * and only reaching 200 again passes the check.
     */
    private void delLog(Long logId, Long integrationId) {
        if (delPos % 200 == 0) {
            // Removes this integration's failure details that belong to any other log, keeping
            // only those of the current run.
            String detail = "delete from t_eb_integration_logdet where flogid != ? and fintegrationid = ?";
            DB.execute(DBRoute.of("epm"), detail, new Object[]{logId, integrationId});
            delPos = 0;
        }
        delPos++;
    }
    /**
     * fieldStr may list several fields split by commas; each gets an "f" prefix and is tried as
     * written, then in lower and upper case. "org,dept" tries "forg" then "fdept" and returns the
     * first non-blank value, or "" when all are blank.
     */
    private String getFieldValue(Map<String, String> row, String fieldStr) {
        String[] fieldArr = StringUtils.split(fieldStr, ",");
        //取第一个不是空的字段值
        for (String field : fieldArr) {
            field = "f" + field;
            String value = row.get(field);
            if (StringUtils.isBlank(value)) {
                value = row.get(field.toLowerCase());
                value = StringUtils.isNotBlank(value) ? value : row.get(field.toUpperCase());
            }
            if (!StringUtils.isBlank(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Produces the metric cells for one mapped row. In single-metric mode one cell uses the row's
     * members unchanged, and its value comes from the plan's single value field, converted by the
     * metric member's data type. Otherwise conversion goes to mutipleMetricConvert. Any blank or
     * unconvertible value throws, and convertToCell records the row as failed.
     */
    private List<IKDCell> metricMapper(DataIntegration di, List<DataIntegrationMetricMap> metMapList,
                                       int metricPos, Map<String, String> row, String[] members, Member metricMember) {
        List<IKDCell> cells = new ArrayList<>(10);
        if (DataIntegrationMetricType.SINGLE.getCode().equals(di.getSrcmetrictype())) {
            String valueField = di.getSrcsinglemetric();
            String value = getFieldValue(row, valueField);
            if (StringUtils.isBlank(value)) {
                throw new KDBizException(ResManager.loadKDString("value值为空",
                        "DataIntegrationDataService_10", "epm-eb-business", new Object[0]));
            }
            IKDCell cell = KDCell.of(members);
            // The data type picks the conversion: dates become OA date numbers, text stays raw,
            // enums are checked against the enum list, and any other type is parsed as a
            // BigDecimal.
            DataTypeEnum typeEnum = DataTypeEnum.getDataTypeEnumByIndex(metricMember.getDatatype());;
            if (DataTypeEnum.DATETP == typeEnum) {
                try {
                    // The value must fully match one of FORMATS; otherwise a ParseException
                    // becomes a business error naming the value.
                    Date date = org.apache.commons.lang3.time.DateUtils.parseDate(value, FORMATS);
                    cell.setValue(KDValue.valueOf(ConvertUtils.convertToOADate(date)));
                } catch (ParseException e) {
                    throw new KDBizException(ResManager.loadResFormat("日期转换出错:%1",
                            "DataIntegrationDataService_9", "epm-eb-business", new Object[]{value}));
                }
            } else if (DataTypeEnum.TXT == typeEnum) {
                cell.setValue(KDValue.valueOf(value));
            } else if (DataTypeEnum.ENUMTP == typeEnum) {
                Long metricMemberId = metricMember.getId();
                // Enum entries are loaded from the metric member tree once per metric id and kept
                // in metricEnumMap.
                Map<String, String> enumMap = metricEnumMap.get(metricMemberId);
                if(enumMap == null) {
                    DynamicObject metricObj = BusinessDataServiceHelper.loadSingleFromCache(metricMemberId, "epm_metricmembertree");
                    DynamicObjectCollection enumentryentity = metricObj.getDynamicObjectCollection("enumentryentity");
                    enumMap = enumentryentity.stream().collect(Collectors.toMap(o -> o.getString("enumnumber"), o -> o.getString("enumname")));
                    metricEnumMap.put(metricMemberId, enumMap);
                }
                // A value matching an enum number stores that enum's name, and a value equal to a
                // name is stored as is; with entry "1"→"High", "1" and "High" both store "High",
                // and "3" throws.
                String enumname = enumMap.get(value);
                if (enumname != null) {
                    cell.setValue(KDValue.valueOf(enumMap.get(value)));
                } else if (enumMap.containsValue(value)){
                    cell.setValue(KDValue.valueOf(value));
                } else {
                    throw new KDBizException(ResManager.loadResFormat("%1不在度量枚举范围内",
                            "DataIntegrationDataService_11", "epm-eb-business", new Object[]{value}));
                }
            } else {
                try {
                    cell.setValue(KDValue.valueOf(new BigDecimal(value)));
                } catch (NumberFormatException e) {
                    throw new KDBizException(ResManager.loadResFormat("数值转换出错:%1",
                            "DataIntegrationDataService_8", "epm-eb-business", new Object[]{value}));
                }
            }
            cells.add(cell);
        } else {
            //转换度量值
            List<IKDCell> metricCells = mutipleMetricConvert(di, metMapList, metricPos, row, members);
            cells.addAll(metricCells);
        }
        return cells;
    }

    /**
     * 多值型度量数据转换,度量值
     *
     * @param di 当前集成任务数据
     * @param metMapList 度量映射关系
     * @param metricPos 度量级所在位置
     * @param row 单行数据
     * @param members 体系成员数据
     * @return 度量数据
     */
    private List<IKDCell> mutipleMetricConvert(DataIntegration di, List<DataIntegrationMetricMap> metMapList, int metricPos, Map<String, String> row, String[] members) {
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(di.getModelid());
        List<IKDCell> metricCells = new ArrayList<>(metMapList.size());
        for (DataIntegrationMetricMap metricMap : metMapList) {
            // The clone gives each cell its own array, so writing the metric slot for one map
            // never changes an array already passed to KDCell.of.
            String[] mems = ArrayUtils.clone(members);
            mems[metricPos] = metricMap.getMetrictarget();
            //取源值
            String valueField = metricMap.getMetricsource();
            valueField = "f" + valueField;
            String value = row.get(valueField);
            if (StringUtils.isBlank(value)) {
                value = row.get(valueField.toLowerCase());
                value = StringUtils.isNotBlank(value) ? value : row.get(valueField.toUpperCase());
            }
            if (StringUtils.isBlank(value)) {
                throw new KDBizException(ResManager.loadKDString("value值为空",
                        "DataIntegrationDataService_10", "epm-eb-business", new Object[0]));
            }
            IKDCell cell = KDCell.of(mems);
            // The data type comes from the target metric of this map, so metrics in one row may be
            // converted differently.
            Member metricMember = cacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), metricMap.getMetrictarget());
            DataTypeEnum typeEnum = DataTypeEnum.getDataTypeEnumByIndex(metricMember.getDatatype());;
            if (DataTypeEnum.DATETP == typeEnum) {
                try {
                    Date date = org.apache.commons.lang3.time.DateUtils.parseDate(value, FORMATS);
                    cell.setValue(KDValue.valueOf(ConvertUtils.convertToOADate(date)));
                } catch (ParseException e) {
                    throw new KDBizException(ResManager.loadResFormat("日期转换出错:%1",
                            "DataIntegrationDataService_9", "epm-eb-business", new Object[]{value}));
                }
            } else if (DataTypeEnum.TXT == typeEnum) {
                cell.setValue(KDValue.valueOf(value));
            } else if (DataTypeEnum.ENUMTP == typeEnum) {
                Long metricMemberId = metricMember.getId();
                // Shares metricEnumMap with metricMapper, so an enum list loaded by either mode is
                // reused by the other.
                Map<String, String> enumMap = metricEnumMap.get(metricMemberId);
                if(enumMap == null) {
                    DynamicObject metricObj = BusinessDataServiceHelper.loadSingleFromCache(metricMemberId, "epm_metricmembertree");
                    DynamicObjectCollection enumentryentity = metricObj.getDynamicObjectCollection("enumentryentity");
                    enumMap = enumentryentity.stream().collect(Collectors.toMap(o -> o.getString("enumnumber"), o -> o.getString("enumname")));
                    metricEnumMap.put(metricMemberId, enumMap);
                }
                String enumname = enumMap.get(value);
                if (enumname != null) {
                    cell.setValue(KDValue.valueOf(enumMap.get(value)));
                } else if (enumMap.containsValue(value)){
                    cell.setValue(KDValue.valueOf(value));
                } else {
                    throw new KDBizException(ResManager.loadResFormat("%1不在度量枚举范围内",
                            "DataIntegrationDataService_11", "epm-eb-business", new Object[]{value}));
                }
            } else {
                try {
                    cell.setValue(KDValue.valueOf(new BigDecimal(value)));
                } catch (NumberFormatException e) {
                    throw new KDBizException(ResManager.loadResFormat("数值转换出错:%1",
                            "DataIntegrationDataService_8", "epm-eb-business", new Object[]{value}));
                }
            }
            metricCells.add(cell);
        }
        return metricCells;
    }

    /**
     * Looks up the value in the dimension's member-map plan and returns the mapped entry, which is
     * a target number as built by handleInputData. It returns "" when the dimension has no plan
     * id, the plan was not loaded, or the value has no entry.
     */
    private String getConfigNumber(Map<Long, Map<String, String>> srcDimMemberMapperMap, DataIntegrationDimMap dimMapper, String sourceVal) {
        if (dimMapper.getDimmembmapid() != null && dimMapper.getDimmembmapid() > 0) {
            Map<String, String> memberMap = srcDimMemberMapperMap.get(dimMapper.getDimmembmapid());
            if (memberMap != null && memberMap.containsKey(sourceVal)) {
                return memberMap.get(sourceVal);
            } else {
                log.info("成员映射方案没有匹配上");
            }
        }
        return "";
    }

    /**
     * 生成映射失败日志详情记录
     *
     * @param di
     * @param logId
     * @param failMsg
     * @param data
     * @return
     */
    private DynamicObject getLogDetail(DataIntegration di, Long logId, String failMsg, Map<String, String> data){
        DynamicObject logDetail = BusinessDataServiceHelper.newDynamicObject("eb_integration_logdet");
        logDetail.set("integration", di.getId());
        logDetail.set("logid", logId);
        // A 150-character message keeps its first 99 characters; shorter ones pass unchanged.
        if (failMsg.length() > 99){
            failMsg = failMsg.substring(0,99);
        }
        logDetail.set("failmsg", failMsg);
        logDetail.set("datajson", JSON.toJSONString(data));
        logDetail.set("createdatefield", new Date());
        logDetail.set("id", GlobalIdUtil.genGlobalLongId());
        return logDetail;
    }


}
