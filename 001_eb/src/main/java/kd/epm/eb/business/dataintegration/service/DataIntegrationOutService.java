/*
 * Exports cube data of an integration scheme to an external table, entity or a remote EAS budget
 * service. syncData builds an OLAP filter from the scheme's dimension mappings and caller-supplied
 * members, splits it into organisation pages, and streams each page's cells. In batches,
 * getTarList turns every cell into a field-to-value map, and insertTable or toEas then writes the
 * batch. A set of row hashes shared by all batches of one run keeps duplicate rows out of the
 * table. A log record created before streaming collects per-cell failures and the final counts,
 * and an ISC start scheme is triggered at the end only if at least one cell mapped.
 */
package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.utils.PageUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据集成输出
 */

public class DataIntegrationOutService {

    private static final Log log = LogFactory.getLog(DataIntegrationOutService.class);

    /**
     * Holder class: the JVM initialises it on the first getInstance call, so the single instance
     * is created lazily and exactly once.
     */
    private static class InnerClass {
        private static DataIntegrationOutService instance = new DataIntegrationOutService();
    }

    public static DataIntegrationOutService getInstance() {
        return InnerClass.instance;
    }

    private DataIntegrationOutService() {
    }

    /**
     * 同步数据
     *
     * @param diDy 集成对象
     * @param paramMap 维度成员集合
     */
    public void syncData(DynamicObject diDy, Map<String, List<Member>> paramMap) {

        // 数据集成
        final DataIntegration di = DataIntegration.of(diDy);

        // 校验启用
        if (!di.getStatus()) {
            // A disabled scheme fails here, before any data is loaded, truncated or logged.
            throw new KDBizException(ResManager.loadKDString("请先启用方案。", "DataIntegrationOutService_0", "epm-eb-formplugin", new Object[0]));
        }

        // 数据集成输出对象
        final DynamicObject diDym = BusinessDataServiceHelper.loadSingle(di.getId(), "eb_integration_out");

        // The out-scheme record, loaded by the same id as the scheme, supplies the model, dataset,
        // target, table name and mapping rows for the rest of the run.
        final long modelId = diDym.getLong("modelid.id");
        // 目标对象
        final DynamicObject tarObj = diDym.getDynamicObject("targetobj");
        // The target type picks the write path below: TABLE or ENTITY insert into the scheme's
        // table, and any other type goes to the EAS service.
        final String tarType = tarObj.getString("type");
        // 判断EAS
        final boolean isEas = tarType.equalsIgnoreCase("SERVICE") ? Boolean.TRUE : Boolean.FALSE;
        // 模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // Built once for the whole run; PageUtil then splits it by organisation, so each page runs
        // as a separate OLAP query.
        final SelectCommandInfo queryInfo = this.getSciInfo(diDym, paramMap ,modelCache);

        // 组织分页取数
        int orgPageSize = 20;
        // The optional orgpagesize setting replaces the default of 20 only when it reads as a
        // positive integer; a value that cannot be read is swallowed and 20 stays.
        Map configMap =  ControlParamsSettingUtil.getParamMap(modelId, ParamTreeTypeEnum.BGMD_DATA_INTEGRATION.getCode());
        if(Objects.nonNull(configMap) && Objects.nonNull(configMap.get("orgpagesize"))){
            try {
                Integer size = MapUtils.getInteger(configMap, "orgpagesize");
                if(size>0){
                    orgPageSize = size;
                }
            }catch (Exception e){
            }
        }
        List<SelectCommandInfo>  subList = PageUtil.getSelectCommandInfoPage(queryInfo, orgPageSize, Integer.MAX_VALUE);
        log.info("按组织分页pageSize:"+subList.size());
        // 总条数
        int synccount = 0;
        // 成功数据
        int successCnt = 0;
        // 失败数据
        int failCnt = 0;

        // The log header is saved with zero counts before streaming so its id exists for the
        // failure detail rows written by getTarList; it is saved again with the final counts at
        // the end.
        DynamicObject  dymLog = BusinessDataServiceHelper.newDynamicObject("eb_integration_log");
        dymLog.set("integration", di.getId());
        dymLog.set("synccount", synccount);
        dymLog.set("successcount", successCnt);
        dymLog.set("failcount", failCnt);
        dymLog.set("createrfield", UserUtils.getUserId());
        dymLog.set("createdatefield", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dymLog});
        long logId = dymLog.getLong("id");

        // Row hashes inserted so far; the set spans every page and batch of this run, so a row
        // repeated in a later batch is still skipped by insertTable.
        Set<Long> idSet = Sets.newLinkedHashSet();

        // 清除数据
        DB.execute(DBRoute.of("epm"), "truncate table " + diDym.getString("tablename"));

        // The target table was emptied just before this loop, so afterwards it holds only rows of
        // this run; the truncate happens even if no cell maps and the run later ends with an
        // error.
        for (SelectCommandInfo sci : subList) {
            log.info("发起olap查询：" + JSON.toJSONString(sci));
            long datasetid = diDym.getLong("datasetid.id");
            Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetid);

            // Query dimensions follow the dataset's dimension order; getTarList relies on this by
            // pairing each position of a cell's member array with dimensionList at the same index.
            sci.setDimensions(Arrays.asList(modelCache.getDimensionNums(datasetid)));
            sci.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            ShrekExecuteServiceHelper.Option opt = new ShrekExecuteServiceHelper.Option();
            opt.setExcludeNull(false);
            List<IKDCell> cells = Lists.newArrayListWithExpectedSize(10000);
            // Try-with-resources closes the reader even when a batch write throws mid-page.
            try (ShrekOlapReader srcReader = ShrekOlapServiceHelper.queryReader(modelCache.getModelobj(),dataSet,sci,new LogStats(this.getClass().getSimpleName()),opt)) {
                while (srcReader.hasNext()) {
                    Object[] row = srcReader.next();
                    IKDCell cell = KDCell.of(row);
                    // When KDCell.of cannot build a cell from the raw row, the first member slot
                    // is set to a single space and the row is rebuilt with the two-argument
                    // overload.
                    if (cell == null) {
                        //加个判空
                        row[0]=" "; //维度成员第一个默认为空格
                        cell = KDCell.of(row, true);
                    }
                    synccount++;
                    cells.add(cell);
                    // synccount is cumulative across pages while cells is cleared after each
                    // page's tail flush, so batch sizes vary: a first page of 12000 cells flushes
                    // at 10000 and then 2000, and the next page flushes when synccount reaches
                    // 20000, after only 8000 of its cells.
                    if (synccount % 10000 == 0) {
                        // A new set for each batch: getTarList fills it with target fields mapped
                        // by name, and insertTable leaves those fields out of the row hash.
                        Set<String> tarNamefieldSet = new HashSet<>(16);
                        // 数据转换
                        final List<Map<String, String>> tarList = this.getTarList(cells,diDym,modelCache,logId,isEas,tarNamefieldSet);
                        successCnt += tarList.size();
                        // A cell counts as failed when getTarList drops it for a missing mapping
                        // or a lookup error; rows later skipped as duplicates in insertTable still
                        // count as successes.
                        failCnt += cells.size() - tarList.size();
                        // 插入数据
                        if ("TABLE".equalsIgnoreCase(tarType) || "ENTITY".equalsIgnoreCase(tarType)) {
                            this.toTable(diDym, tarList, tarNamefieldSet ,idSet);
                        } else {
                            // EAS
                            this.toEas(diDym, tarList);
                        }
                        cells.clear();
                    }
                }
            }

            // Tail flush for the cells left after the last multiple of 10000 within this page,
            // using the same conversion and write path as the in-loop batch.
            if (!cells.isEmpty()) {
                Set<String> tarNamefieldSet = new HashSet<>(16);
                // 数据转换
                final List<Map<String, String>> tarList = this.getTarList(cells,diDym,modelCache,logId,isEas,tarNamefieldSet);
                successCnt += tarList.size();
                failCnt += cells.size() - tarList.size();
                // 插入数据
                if ("TABLE".equalsIgnoreCase(tarType) || "ENTITY".equalsIgnoreCase(tarType)) {
                    this.toTable(diDym, tarList, tarNamefieldSet ,idSet);
                } else {
                    // EAS
                    this.toEas(diDym, tarList);
                }
                cells.clear();
            }
        }
        log.info("同步数据总数：" + synccount + ", 成功映射数量：" + successCnt + "失败数量：" + failCnt);
        // The final counts overwrite the zeros on the header saved before streaming.
        dymLog.set("synccount", synccount);
        dymLog.set("successcount", successCnt);
        dymLog.set("failcount", failCnt);
        dymLog.set("modifydatefield", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dymLog});
        // With zero successes the error is raised after the log is saved, and the ISC start scheme
        // is not triggered.
        if(successCnt==0){
            log.info(ResManager.loadKDString("当前过滤条件查询不到数据,请修改过滤条件后再次重试。","DataIntegrationOutService_1", "epm-eb-business", new Object[0]));
            throw new KDBizException(ResManager.loadKDString("当前过滤条件查询不到数据,请修改过滤条件后再次重试。","DataIntegrationOutService_1", "epm-eb-business", new Object[0]));
        }
        // 同步结束执行启动方案
        this.toIscTrigger(diDym);

    }

    /**
     * 输出到表
     */
    private void toTable(DynamicObject diDym, List<Map<String, String>> tarList, Set<String> tarNamefieldSet, Set<Long> idSet) {
        // Table and entity targets share this one SQL insert path.
        this.insertTable(diDym, tarList, tarNamefieldSet, idSet);
    }

    /**
     * 触发ISC启动方案方法
     *
     * @param diDym 数据集成对象
     */
    private void toIscTrigger(DynamicObject diDym) {

        // The start scheme to run is the trigger record linked on the out-scheme; the ISC service
        // takes its number.
        final DynamicObject tr = BusinessDataServiceHelper.loadSingle(diDym.getLong("triggerid.id"), "isc_data_copy_trigger");
        final String trNumber = tr.getString("number");

        // Runs the ISC start scheme synchronously with an empty custom-parameter map and receives
        // a result map.
        Map<String, Object> resMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc",
                "iscb",
                "ISCDataCopyService",
                "syncExecute",
                new Object[] {
                        trNumber,  // 启动方案编码
                        new HashMap<>(1)  // 自定义参数
                });
        log.info("执行启动方案返回结果：" + JSON.toJSONString(resMap));
        // 返回 {success=true, msg=null}
        final Boolean success = MapUtils.getBoolean(resMap, "success");
        // Only an explicit true success returns; a missing success key or false counts as failure,
        // and its msg becomes the exception text.
        if (Objects.nonNull(success) && success) {
            return;
        }
        final String errorMsg = MapUtils.getString(resMap, "msg");

        log.error("数据集成输出执行启动方案报错:" + errorMsg);

        throw new KDBizException(errorMsg);
    }

    /**
     * 输出到eas对象
     *
     * @param diDym 数据集成对象
     * @param tarList 目标集合
     */
    private void toEas(DynamicObject diDym, List<Map<String, String>> tarList) {
        // Each target map becomes a list of field:member strings with the amount appended last.
        final List<List<String>> bgDatas = getEasBgDatas(tarList);
        final String example = CollectionUtils.isEmpty(bgDatas) ? "" : JSON.toJSONString(bgDatas.get(0));
        log.info("同步到EAS的数据量，bgDatas size:" + bgDatas.size() + ",数据样本:" + example);

        // The EAS call takes the budget scheme number, the data rows and the approval flag, and
        // sends bgFormId as null.
        final Boolean easeditstatus = diDym.getBoolean("easeditstatus");
        String dsNumber  =  diDym.getDynamicObject("targetsys").getString("number");
        String service  ="facade://com.kingdee.eas.ma.mbg.app.MbgDataSynFacade:synBgData";
        final Map<String, Object> methodParam = Maps.newHashMapWithExpectedSize(4);
        // 预算方案
        methodParam.put("bgSchemeNumber", diDym.getString("easmodel"));
        // 缺省
        methodParam.put("bgFormId", null);
        // 数据
        methodParam.put("bgDatas", bgDatas);
        // 是否审批
        methodParam.put("isAuditData", easeditstatus);

        // The EAS facade is called through the ISC data source of the target system, with no proxy
        // user.
        final String proxyUser = null;

        // 调用 iscb服务
        final Map<String,Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
                "IscMetaSchemaService", "callService",
                new Object[] {
                        dsNumber, service,
                        methodParam, proxyUser
                });
        log.info("执行集成对象返回结果：" + JSON.toJSONString(resultMap));
        // Any response holding a result key counts as success; otherwise the whole response is
        // serialised into the exception message.
        if (resultMap.containsKey("result")) {
            return;
        }
        final String errorMsg = JSON.toJSONString(resultMap);
        log.error("数据集成输出执行启动方案报错:" + errorMsg);

        throw new KDBizException(errorMsg);
    }

    /**
     * 数据转换
     */
    private List<Map<String, String>> getTarList(List<IKDCell> cells, DynamicObject diDym, IModelCacheHelper modelCache, long logId, boolean isEas, Set<String> tarNamefieldSet) {
        //映射规则

        final DynamicObjectCollection dimmapentity = diDym.getDynamicObjectCollection("dimmapentity");
        // Mapping rules and member mappings are rebuilt on every call, so they are reloaded for
        // each batch. srcDimMapperMap keeps the first row of a repeated source dimension, while
        // tarDimMapperMap has no merge function, so two rows with the same target dimension make
        // Collectors.toMap throw IllegalStateException.
        List<DataIntegrationDimMap> dimMapList = DataIntegrationDimMap.of(dimmapentity);
        // 按源维度分组
        Map<String, DynamicObject> srcDimMapperMap = dimmapentity.stream().collect(Collectors.toMap(e -> e.getString("dimsource"), e -> e, (v1,v2) -> v1));
        // 按目标维度分组
        Map<String, DynamicObject> tarDimMapperMap = dimmapentity.stream().collect(Collectors.toMap(e -> e.getString("dimtarget"), e -> e));
        //成员映射 源编码=目标编码
        Map<Long, Map<String, String>> memberMapperMap = DataIntegrationDataService.getInstance().buildSrcDimMemberMapperMap(dimMapList,false);
        //成员映射 源编码=目标名称
        Map<Long, Map<String, String>> memberNameMapperMap = DataIntegrationDataService.getInstance().buildSrcDimMemberMapperMap(dimMapList,true);
        // 数据集
        long datasetId = diDym.getLong("datasetid.id");
        // 维度成员缓存信息
        Map<String, List<Member>> dimMemberMap = this.getDimMemberMap(datasetId, modelCache);
        //模型维度
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);

        // 目标集合
        List<Map<String, String>> tarList = new ArrayList<>(cells.size());
        // Failure detail rows are buffered here and saved in chunks: once more than 200 have
        // accumulated, and again after the loop.
        List<DynamicObject> logdetList = new ArrayList<>(cells.size());

        // The target column that receives the cell value for table and entity targets.
        final String srcsinglemetric = diDym.getString("srcsinglemetric");

        for (IKDCell cell : cells) {
            // The check runs at the start of the next cell, so a chunk is saved when the buffer
            // holds 201 rows.
            if(logdetList.size() > 200){
                SaveServiceHelper.save(logdetList.toArray(new DynamicObject[logdetList.size()]));
                logdetList.clear();
            }

            // Defaults to non-currency; only the member of the metric dimension changes it, and
            // only DATETP changes how the value is written.
            DataTypeEnum typeEnum = DataTypeEnum.UNCURRENCY;
            String[] numberArr = cell.getMeta().getNumber();
            Map<String, String> tarMap = new LinkedHashMap<>(numberArr.length);
            // Cleared when a required target field cannot be filled; the cell is then left out of
            // tarList and counted as failed by the caller.
            Boolean mapperFlag = Boolean.TRUE;
            label:
            for (int i = 0; i < numberArr.length; i++) {
                // Position i in the cell's member numbers matches the dataset dimension order that
                // syncData set on the query.
                String srcDimNumber = dimensionList.get(i).getNumber();
                String srcMemberNumber = numberArr[i];
                if (SysDimensionEnum.Metric.getNumber().equals(srcDimNumber)) {
                    Member metricMember = modelCache.getMember(srcDimNumber, srcMemberNumber);
                    typeEnum = DataTypeEnum.getDataTypeEnumByIndex(metricMember.getDatatype());
                }

                // A dimension that is not the source of any mapping row contributes only when the
                // cell holds its root member (parent id 0); for any other member the target
                // mappings are skipped at this position. A dimension with no root member makes
                // Optional.get throw NoSuchElementException.
                if (!srcDimMapperMap.containsKey(srcDimNumber)) {
                    List<Member> members = dimMemberMap.get(srcDimNumber);
                    // 未映射的维度只处理根节点
                    final Member rootMember = members.stream().filter(e -> e.getParentId().equals(0l)).findFirst().get();
                    if (!srcMemberNumber.equals(rootMember.getNumber())) {
                        continue;
                    }
                }

                // Every target mapping is checked at every source position, and a mapping with a
                // blank source dimension is applied at all of them.
                for (Map.Entry<String, DynamicObject> entry : tarDimMapperMap.entrySet()) {
                    String tarField = entry.getKey();
                    // Table and entity field names are lower-cased, while EAS fields keep the
                    // mapping's case.
                    if (!isEas) {
                        // 表和实体必须小写
                        tarField = entry.getKey().toLowerCase();
                    }
                    DynamicObject mapper = entry.getValue();
                    String dimsource = mapper.getString("dimsource");// 源表维度编码
                    String dimmembnum = mapper.getString("dimmembnum");// 固定目标成员编码
                    String dimattr = mapper.getString("dimattr");// 维度属性:编码，名称，ID
                    DynamicObject dimmembmap = mapper.getDynamicObject("dimmembmap");

                    if (StringUtils.isNotBlank(dimsource) && !srcDimNumber.equals(dimsource)) {
                        continue;
                    }
                    // A fixed target member takes precedence over member mapping and is also
                    // written into numberArr at this position.
                    if (StringUtils.isNotBlank(dimmembnum)) {
                        numberArr[i] = dimmembnum;
                        tarMap.put(tarField, dimmembnum);
                    } else if (dimmembmap != null) {
                        String tarMember;
                        // Member mapping looks up the source member number in the name-valued or
                        // number-valued map of this mapping row; a blank result leaves the field
                        // unset, so the fallback below applies.
                        if(StringUtils.equals(dimattr, "name")){
                            Map<String, String> memMapperMap = memberNameMapperMap.get(dimmembmap.getLong("id"));
                            tarMember = memMapperMap.get(srcMemberNumber);
                        }else{
                            Map<String, String> memMapperMap = memberMapperMap.get(dimmembmap.getLong("id"));
                            tarMember = memMapperMap.get(srcMemberNumber);
                        }
                        if(StringUtils.isNotBlank(tarMember)){
                            tarMap.put(tarField, tarMember);
                        }
                    }

                    // Recorded whenever the mapping's attribute is name, whether or not a value
                    // was found.
                    if (StringUtils.equals(dimattr, "name")) {
                        //名称映射
                        tarNamefieldSet.add(tarField);
                    }

                    // Fallback when neither a fixed member nor member mapping gave a value: EAS
                    // rejects the cell, while table and entity targets take the member's own name,
                    // id or number from getTarValue.
                    if (!tarMap.containsKey(tarField)) {
                        if (isEas) {
                            log.info("EAS成员映射不上且没指定成员:" + JSON.toJSONString(cell));
                            mapperFlag = Boolean.FALSE;
                            //加日志
                            final String failMsg = ResManager.loadResFormat("EAS成员映射不上且没指定成员:%1", "DataIntegrationOutService_2", "epm-eb-formplugin", new Object[]{tarField});
                            addDetLog(diDym, logId, logdetList, cell, failMsg);
                            break label;
                        }
                        try {
                            String tarVal = getTarValue(dimsource, srcMemberNumber, dimattr, modelCache);
                            tarMap.put(tarField, tarVal);
                        } catch (Exception e) {
                            // Any exception from the lookup rejects the cell and stops evaluating
                            // its remaining dimensions through the labelled break.
                            log.error("维度成员不存在:" + srcMemberNumber, e);
                            mapperFlag = Boolean.FALSE;
                            //加日志
                            final String failMsg = ResManager.loadResFormat("维度成员不存在:%1", "DataIntegrationOutService_3", "epm-eb-formplugin", new Object[]{srcMemberNumber});
                            addDetLog(diDym, logId, logdetList, cell, failMsg);
                            break label;
                        }
                    }
                    // The value is rewritten after each matched mapping, with the same result each
                    // time; EAS stores it under the fixed key value.
                    if (isEas) {
                        //保存金额
                        tarMap.put("value", Objects.toString(cell.getValue(), null));
                    } else {
                        //额外映射金额
                        String value = Objects.toString(cell.getValue(), null);
                        // Date-typed metrics are reformatted to yyyy-MM-dd HH:mm:ss; when
                        // ConvertUtils returns null, the raw string is kept.
                        if (DataTypeEnum.DATETP == typeEnum && value != null) {
                            Date date = ConvertUtils.from(value);
                            if (date != null) {
                                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                            }
                        }
                        tarMap.put(srcsinglemetric, value);
                    }
                }
            }
            if (mapperFlag) {
                tarList.add(tarMap);
            }
        }
        // Saves the remaining buffered rows so each rejected cell of the batch has a detail log.
        if (!logdetList.isEmpty()) {
            SaveServiceHelper.save(logdetList.toArray(new DynamicObject[logdetList.size()]));
            logdetList.clear();
        }
        return tarList;
    }

    /**
     * 增加错误日志
     */
    private void addDetLog(DynamicObject diDym, long logId, List<DynamicObject> logdetList, IKDCell cell, String failMsg) {
        // Only builds the detail row and appends it to the caller's buffer; getTarList decides
        // when the buffer is saved. The cell is stored as JSON so the failed data can be
        // inspected.
        DynamicObject logdet = BusinessDataServiceHelper.newDynamicObject("eb_integration_logdet");
        logdet.set("integration", diDym.getLong("id"));
        logdet.set("logid", logId);
        logdet.set("failmsg", failMsg);
        logdet.set("datajson", JSON.toJSONString(cell));
        logdet.set("createdatefield", new Date());

        logdetList.add(logdet);
    }

    /**
     * 包含名称的数据去除重复
     */
    private void insertTable(DynamicObject diDym, List<Map<String, String>> tarList, Set<String> tarNamefieldSet, Set<Long> idSet) {
        // An empty batch, for example when every cell failed mapping, writes nothing and adds
        // nothing to idSet.
        if (tarList.isEmpty()) {
            return;
        }
        final String tableName = diDym.getString("tablename");

        final StringBuilder sbField = new StringBuilder();
        // Columns are the target field names with an f prefix; the primary key column follows the
        // same rule and comes last.
        final String pkfield = "f" + diDym.getString("pkfield");
        sbField.append("insert into ").append(tableName).append("(");
        final StringBuilder sbVal = new StringBuilder().append(" values (");
        // 目标字段

        for (Map.Entry<String, String> entry : tarList.get(0).entrySet()) {
            // The column list comes from the first row's key order; for keys org, account and
            // amount with pk id the statement is insert into T(forg,faccount,famount,fid) values
            // (?,?,?,?).
            String tarDimNumber = entry.getKey();
            sbField.append("f").append(tarDimNumber.toLowerCase()).append(",");
            sbVal.append("?,");
        }
        final String fieldSql = sbField.append(pkfield).append(")").toString();
        final String valSql = sbVal.append("?)").toString();
        final String insertSql = fieldSql + valSql;

        final List<Object[]> paramList = new ArrayList<>(tarList.size());

        final String srcsinglemetric = diDym.getString("srcsinglemetric");
        //普通单度量计算
        for (Map<String, String> tarMap : tarList) {
            // 先判断包含名称的字段数据是否存在
            final List<String> memberNumberList = new ArrayList<>(tarMap.size());
            for (Map.Entry<String, String> entry : tarMap.entrySet()) {
                String tarField = entry.getKey();
                // Name-mapped fields and the value field are kept out of the hash, so two rows
                // that differ only in a member name or in the amount get the same id and only the
                // first is inserted.
                if (tarNamefieldSet.contains(tarField)) {
                    // 排除名称的字段
                    continue;
                }
                if (srcsinglemetric.equals(tarField)) {
                    continue;
                }
                memberNumberList.add(entry.getValue());
            }

            // id计算
            Long id = Hashing.sha256().hashString(StringUtils.join(memberNumberList , ";"), StandardCharsets.UTF_8).padToLong();
            // The id is the first 8 bytes of the SHA-256 of the remaining values joined with ';',
            // e.g. the string A1;6001 for org A1 and account 6001; an id already seen in this or
            // any earlier batch of the run is skipped.
            if (idSet.contains(id)) {
                continue;
            }
            idSet.add(id);
            Object[] paramArr  = new Object[0];
            for (Map.Entry<String, String> entry : tarMap.entrySet()) {
                // Values are bound straight from each entry, in the map's own order.
                paramArr = ArrayUtils.add(paramArr, entry.getValue());
            }
            // The id goes after the field values, matching the primary key column placed last in
            // the statement.
            paramArr = ArrayUtils.add(paramArr, id);

            paramList.add(paramArr);
        }

        // All rows of the batch are sent as one JDBC batch on the epm route.
        if (!paramList.isEmpty()) {
            log.info("executeBatch_size:" + paramList.size());
            DB.executeBatch(DBRoute.of("epm"), insertSql, paramList);
        }
    }

    /**
     * eas数据
     */
    private List<List<String>> getEasBgDatas(List<Map<String, String>> tarList) {
        // For the map {org=A1, account=6001, value=100} the row is [org:A1, account:6001, 100];
        // the value entry is moved to the end, and a map without value appends null.
        List<List<String>> bgDatas = new ArrayList<>(tarList.size());
        for (Map<String, String> tarMap : tarList) {
            List<String> data = new ArrayList<>(10);
            for (Map.Entry<String, String> entry : tarMap.entrySet()) {
                String dimNumber = entry.getKey();
                String memNumber = entry.getValue();
                if ("value".equals(dimNumber)) {
                    // 最后加金额
                    continue;
                }
                data.add(dimNumber + ":" + memNumber);
            }
            data.add(tarMap.get("value"));
            bgDatas.add(data);
        }
        return bgDatas;
    }

    /**
     * 获取目标字段值
     */
    private String getTarValue(String dimNumber, String memberNumber, String dimattr, IModelCacheHelper modelCache) {
        // The attribute chooses which member property becomes the target value: name, the id as
        // decimal text, or the number for any other attribute, including null.
        Member member = modelCache.getMember(dimNumber, memberNumber);
        if (StringUtils.equals(dimattr, "name")) {
            return member.getName();
        } else if (StringUtils.equals(dimattr, "id")) {
            return member.getId() + "";
        } else {
            return member.getNumber();
        }

    }

    /**
     * 组装维度成员集合
     */
    private Map<String, List<Member>> getDimMemberMap(Long datasetId, IModelCacheHelper modelCache) {
        // 数据集维度
        List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetId);
        // 数据集成维度成员
        Map<String, List<Member>> srcDimMemberMap = Maps.newHashMapWithExpectedSize(20);
        // Members of each dataset dimension are read through that dimension's view and copied into
        // a new list.
        for (kd.epm.eb.common.model.Dimension dim : dimensions) {
            List<Member> members = modelCache.getMembers(dim.getViewId(), dim.getNumber());
            srcDimMemberMap.put(dim.getNumber(),new ArrayList<>(members));
        }
        //补单科目
        String accNumber = SysDimensionEnum.Account.getNumber();
        // Account is then replaced by the members read with view id 0, overriding the list taken
        // through the dataset's view.
        List<Member> accMembers = modelCache.getMembers(0L, accNumber);
        srcDimMemberMap.put(accNumber,accMembers);

        return srcDimMemberMap;
    }

    /**
     * 获取查询对象
     */
    private SelectCommandInfo getSciInfo(DynamicObject diDym, Map<String, List<Member>> paramMap, IModelCacheHelper modelCache) {

        // Builds a filter for every dataset dimension: caller-supplied members first, otherwise
        // fixed defaults or all leaves, depending on whether the dimension is a mapping source.
        long datasetid = diDym.getLong("datasetid.id");
        //映射规则
        final DynamicObjectCollection dimmapentity = diDym.getDynamicObjectCollection("dimmapentity");
        //源维度集合
        Set<String> dimsourceSet = dimmapentity.stream().map(e -> e.getString("dimsource")).collect(Collectors.toSet());

        List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetid);
        // Collectors.toMap has no merge function here, so two dataset dimensions with the same
        // number throw IllegalStateException.
        Map<String, Long> viewMap = dimensions.stream().collect(Collectors.toMap(kd.epm.eb.common.model.Dimension::getNumber, kd.epm.eb.common.model.Dimension::getViewId));


        SelectCommandInfo queryInfo = new SelectCommandInfo();
        String accDimNumber = SysDimensionEnum.Account.getNumber();
        // A caller account filter is added before the dimension loop, whether or not the dataset
        // lists the account dimension.
        if(paramMap.containsKey(accDimNumber)){
            List<Member> members = paramMap.get(accDimNumber);
            List<String> memberNumbers = members.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            queryInfo.addFilter(accDimNumber, memberNumbers.toArray(new String[memberNumbers.size()]));
        }
        for (kd.epm.eb.common.model.Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            queryInfo.addDims(new String[]{dimNumber});
            // Caller-supplied members replace every default for that dimension.
            if(paramMap.containsKey(dimNumber)){
                List<Member> members = paramMap.get(dimNumber);
                List<String> memberNumbers = members.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                queryInfo.addFilter(dimNumber, memberNumbers.toArray(new String[memberNumbers.size()]));
                continue;
            }

            // A dimension that is not a mapping source is pinned to one member: a fixed member for
            // change type, audit trail, internal company and metric, and the root (parent id 0)
            // otherwise, which matches getTarList keeping only root members of unmapped
            // dimensions. A mapping source is filtered to all its leaf members.
            List<Member> members = modelCache.getMembers(viewMap.get(dimNumber), dimNumber);
            // 非源维度默认取根节点
            if (!dimsourceSet.contains(dimNumber)) {
                if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
                    queryInfo.addFilter(dimNumber, new String[]{"CurrentPeriod"});
                }else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                    queryInfo.addFilter(dimNumber, new String[]{"EntityInput"});
                }else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
                    queryInfo.addFilter(dimNumber, new String[]{"ICTotal"});
                }else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                    queryInfo.addFilter(dimNumber, new String[]{"Money"});
                }else {
                    final Member rootMember = members.stream().filter(e -> e.getParentId().equals(0l)).findFirst().get();
                    queryInfo.addFilter(dimNumber, new String[]{rootMember.getNumber()});
                }
            } else {
                //取出叶子节点
                List<String> memberNumbers = members.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toList());
                queryInfo.addFilter(dimNumber, memberNumbers.toArray(new String[memberNumbers.size()]));
            }
        }

        //如果参数未指定科目 取全部叶子节点
        String accountNumber = SysDimensionEnum.Account.getNumber();
        // When the caller gives no accounts, a filter of every leaf account in the dataset's
        // account view is added after the loop.
        if(!paramMap.containsKey(accountNumber)){
            List<Member> members = modelCache.getMembers(viewMap.get(accountNumber), accountNumber);
            List<String> leafMembers = members.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toList());
            queryInfo.addFilter(accountNumber, leafMembers.toArray(new String[leafMembers.size()]));
        }
        return queryInfo;

    }
}
