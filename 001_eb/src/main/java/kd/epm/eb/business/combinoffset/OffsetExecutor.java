/*
 * Generates intercompany offset entries for one model and business model. It loads the enabled
 * offset rules, resolves a member scope per dimension while caching member number-to-id pairs in
 * an OffsetExecuteContext, reads nonzero detail cells from the OLAP datasets that carry the
 * internal-company dimension, and pairs one side's sender-account data with the counterpart's
 * receiver-account data into entries. execute runs beforeExecute, doExecute and afterExecute in
 * that order, passing rules, report data and entries through instance fields. afterExecute writes
 * the entry values to OLAP, replaces the previous system-generated entries and saves the new ones,
 * while progress, status and messages go to a page cache keyed by pageId.
 */
package kd.epm.eb.business.combinoffset;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.AccountMember;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.AccountDirectionEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.OffsetEntryStatusEnum;
import kd.epm.eb.common.enums.OffsetExecuteStatusEnum;
import kd.epm.eb.common.enums.OffsetSourceEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.VarhandleEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.utils.BgAccountUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/**
 * An instance serves one run: allCslOrgs, misMatchCnt, the context and the accumulated message
 * text only grow and are never reset, so a second execute on the same instance would start from
 * the first run's leftovers.
 */
public class OffsetExecutor {

    protected final static Log log = LogFactory.getLog(OffsetExecutor.class);

    /**
     * Execution scope: model, business model, version, data type, consolidation orgs and a
     * year-to-periods map; it is also serialized as JSON into the execution log row.
     */
    private OffsetExecuteParam param;
    /**
     * Rules kept by initOffsetRules after validation; once that step returns the list is
     * non-empty, because an empty list throws there.
     */
    private List<OffsetRule> offsetRules;
    /**
     * Shared state for all steps: scopes, the member number-to-id cache, org long numbers, leaf
     * orgs, the leaf-org to internal-company map, the dimN field mapping and the accounts of all
     * rules.
     */
    private OffsetExecuteContext context;

    /**
     * Filled by loadAllDataFromOLAP, then replaced by the narrower list from filterByYearPeriod;
     * executeOneRule filters it again per rule.
     */
    private List<ReportData> datas; // 整个模型所有分析维度的数据
    /**
     * Entries of all rules produced by doExecute; afterExecute turns them into OLAP values and
     * into eb_offsetentry records.
     */
    private List<OffsetEntry> offsetEntries;

    /**
     * Holds the keys "status" and "msg"; addResultMsg appends to msg, and both saveExecuteLog and
     * the final page-cache message read from this map.
     */
    private Map<String,Object> executeResult = new HashMap<>(16);

    /**
     * Key of the page cache used for progress, status, messages and the stop flag; a new PageCache
     * is opened on it for every read and write.
     */
    private String pageId = null;

    // 系统预设的个性化字段名
    private static final String[] PRESET_DIMFIELDS = new String[] {"dim1", "dim2", "dim3", "dim4", "dim5", "dim6"};

    /**
     * Progress percentages are written as strings: 20 at the end of beforeExecute, 60 after
     * doExecute, 80 after the OLAP write, and 100 at the end or on failure.
     */
    public static final String CACHEKEY_PROGRESS = "progress";
    /**
     * Stop flag read by isStop: only the exact string "false" stops the run; an empty or any other
     * value lets it continue.
     */
    public static final String CACHEKEY_STARTPROPGRESS = "startprogress";
    /**
     * User-facing message; on an unexpected exception the page gets a generic text while the stack
     * trace goes into the result message, which the execution log stores.
     */
    public static final String CACHEKEY_MSG = "msg";

    /**
     * Model-level cache for dimensions, members and dataset metadata, obtained once for the model
     * named in param.
     */
    private IModelCacheHelper modelCacheHelper;

    /**
     * Counts detail passes where one side had rows and the other had none; the count is appended
     * to the execution log message only, not to the page-cache message.
     */
    private int misMatchCnt = 0;

    /**
     * The model cache and the context are bound to param's model here; the context is then filled
     * step by step during beforeExecute.
     */
    public OffsetExecutor(OffsetExecuteParam param, String pageId) {
        this.param = param;
        this.pageId = pageId;
        this.modelCacheHelper = ModelCacheContext.getOrCreate(param.getModelID());
        this.context = new OffsetExecuteContext(param);
    }

    /**
     * 执行抵消分录生成，每个步骤均会检测是否点击了"停止标记"，如是则直接退出后续步骤的执行。
     */
    public void execute() {
        // Any exception from the three steps marks the run FAILED in both the result map and the
        // page cache. A KDBizException carries a message meant for the user and is shown as is,
        // while other exceptions record their stack trace in the result message and show a generic
        // text.
        try {
            beforeExecute();
            doExecute();
            afterExecute();
        } catch (Exception e) {
            getExecuteResult().put("status", OffsetExecuteStatusEnum.FAILED.getIndex());
            putInPageCache("status", OffsetExecuteStatusEnum.FAILED.getIndex());

            if(e instanceof KDBizException) {
                addResultMsg(e.getMessage());
                putInPageCache(CACHEKEY_MSG, e.getMessage());
            } else {
                addResultMsg(ExceptionUtils.getExceptionStackTraceMessage(e));
                putInPageCache(CACHEKEY_MSG, ResManager.loadKDString("执行过程中发生异常，详情请查看执行日志。", "OffsetExecutor_0", "epm-eb-business", new Object[0]));
            }

            // Progress is forced to 100 so the page stops waiting even though the run failed.
            putInPageCache(CACHEKEY_PROGRESS, "100");
            return;
        }finally {
            // Runs on success and failure alike, so every call to execute saves an execution log
            // row.
            saveExecuteLog();
        }
    }

    /**
     * Order matters: initOffsetRules fills the rule orgs' long numbers and the rule accounts,
     * initDim fills the user-defined dimensions and the dimN mapping, initScope needs both to
     * build member scopes and the org-to-internal-company map, loadAllDataFromOLAP turns those
     * scopes into query filters, and filterByYearPeriod narrows the result.
     */
    public void beforeExecute() {
        if(param == null || param.getModelID() == null) {
            throw new KDBizException(ResManager.loadKDString("无效的执行参数。", "OffsetExecutor_1", "epm-eb-business", new Object[0]));
        }

        // Returns before any query when the stop flag is already set.
        if(isStop()){
            return;
        }

        initOffsetRules();

        initDim();

        initScope();

        loadAllDataFromOLAP();

        filterByYearPeriod();

        putInPageCache(CACHEKEY_PROGRESS, "20");
    }

    /**
     * Runs every kept rule against the shared datas and concatenates the entries; executeOneRule
     * checks the stop flag itself and returns an empty list once it is set, so a stop during the
     * loop skips the remaining rules.
     */
    public void doExecute() {
        offsetEntries = new ArrayList<>(16);
        for(OffsetRule rule : offsetRules){
            this.offsetEntries.addAll(executeOneRule(rule));
        }

        putInPageCache(CACHEKEY_PROGRESS, "60");
    }

    /**
     * Rebuilds the OLAP values of the execution scope: previous system entries of these rules are
     * queued with null values, the new entries and the manual INPUT entries of the same scope are
     * queued after them, everything is merged and written, and only then are the old entry records
     * deleted and the new ones saved.
     */
    public void afterExecute() {
        if(isStop()){
            return;
        }

        // 根据执行参数生成 筛选条件 -- 用于按此过滤 参数范围 内的上次执行结果、手工输入分录
        QFilter qFilter = getQFilterFromParam();

        // Old entries are matched by the param scope and by the ids of the rules kept in this run,
        // so entries belonging to disabled or skipped rules are neither cleared nor deleted.
        Map<Object,DynamicObject> sysGenOffsetEntries_old = BusinessDataServiceHelper.loadFromCache("eb_offsetentry",
                new QFilter[] {
                        qFilter,
                        new QFilter("offsetrule", "in", offsetRules.stream().map(e->e.getId()).collect(Collectors.toSet()))
                });

        // 上次执行得来的 原报表数据
        List<BgData> sysGenBgdata_old = null;

        // 本次执行的 分录对应的 报表数据
        List<BgData> sysGenBgdata_new = null;

        // 最终提交的报表数据
        List<BgData> bgDataToSave = new ArrayList<>(16);

        if(sysGenOffsetEntries_old != null && !sysGenOffsetEntries_old.isEmpty()) {
            sysGenBgdata_old = OffsetHelper.getBgDataFromOffsetEntryObjects(sysGenOffsetEntries_old.values(), modelCacheHelper);
            if(sysGenBgdata_old != null) {
                log.info("sysGenBgdata_old:"+OffsetHelper.getInfo(sysGenBgdata_old));
                // Setting the old values to null queues each cell the previous run wrote without a
                // value, so a cell that no new or manual entry covers is submitted empty.
                sysGenBgdata_old.forEach( e -> e.setValue(null));
                bgDataToSave.addAll(sysGenBgdata_old);
            }
        }

        if(this.offsetEntries != null) {
            sysGenBgdata_new = OffsetHelper.getBgDataFromOffsetEntries(this.offsetEntries, modelCacheHelper);
            if(sysGenBgdata_new != null) {
                log.info("sysGenBgdata_new"+OffsetHelper.getInfo(sysGenBgdata_new));
                bgDataToSave.addAll(sysGenBgdata_new);
            }
        }

        // Manual entries are loaded with the same scope filter but regardless of rule, and are
        // queued too, so cells they share with the nulled old data are submitted together with the
        // manual values.
        Map<Object,DynamicObject> manualOffsetEntries = BusinessDataServiceHelper.loadFromCache("eb_offsetentry",
                new QFilter[] {
                        qFilter,
                        new QFilter("status", "=", OffsetEntryStatusEnum.INPUT.getIndex())
                });

        List<BgData> manualBgdata = null;
        if(manualOffsetEntries != null && !manualOffsetEntries.isEmpty()) {
            manualBgdata = OffsetHelper.getBgDataFromOffsetEntryObjects(manualOffsetEntries.values(), modelCacheHelper);
            if(manualBgdata != null) {
                log.info("manualBgdata"+OffsetHelper.getInfo(manualBgdata));
                bgDataToSave.addAll(manualBgdata);
            }
        }

        // The merged list is what gets written, while the log line and the permission check below
        // work on the unmerged bgDataToSave.
        List<BgData> mergeBgdatas = OffsetHelper.mergeBgdatas(bgDataToSave, modelCacheHelper);
        log.info("mergeBgdatas"+OffsetHelper.getInfo(bgDataToSave));


        // Write permission is checked before anything is saved; on failure the message lists each
        // dimension number with its member numbers lacking permission, and the exception takes
        // execute's failure path.
        Map<String,Set<String>> noPermDimMems = OffsetHelper.validatePermission(bgDataToSave, DataPermTypeEnum.WRITE, modelCacheHelper);
        if(noPermDimMems != null && !noPermDimMems.isEmpty()) {
            StringBuilder sb = new StringBuilder(ResManager.loadKDString("执行失败，当前用户无以下维度成员的写入权限：", "OffsetExecutor_37", "epm-eb-business", new Object[0]));
            String DIM_NUM = ResManager.loadKDString("维度编码：", "OffsetExecutor_35", "epm-eb-business", new Object[0]);
            String MEM_NUM = ResManager.loadKDString("成员编码：", "OffsetExecutor_36", "epm-eb-business", new Object[0]);
            for(Map.Entry<String,Set<String>> entry : noPermDimMems.entrySet()) {
                sb.append(DIM_NUM).append(entry.getKey()).append("，").append(MEM_NUM).append(entry.getValue()).append("；");
            }

            throw new KDBizException(sb.toString());
        }

        // OLAP is written before the entry records change, so an exception here leaves the
        // previous run's eb_offsetentry records in place.
        OffsetHelper.saveBgdataToOlap(mergeBgdatas, modelCacheHelper);

        putInPageCache(CACHEKEY_PROGRESS, "80");

        // 删除上次系统生成的抵消分录
        if(sysGenOffsetEntries_old != null && !sysGenOffsetEntries_old.isEmpty()) {
            // Deletes by the ids loaded above rather than by running the scope filter again, so
            // the manual entries loaded separately are kept.
            DeleteServiceHelper.delete("eb_offsetentry", new QFilter[]{new QFilter("id","in", sysGenOffsetEntries_old.values().stream().map(e->e.getLong("id")).collect(Collectors.toSet()))});
        }

        // 保存本次执行的抵消分录
        if(this.offsetEntries != null) {
            // buildOffsetEntryDynamicObject returns null for an empty list, which is why the
            // result is checked before saving.
            List<DynamicObject> list = buildOffsetEntryDynamicObject(this.offsetEntries);
            if (list != null && !list.isEmpty()) {
                SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
            }
        }

        this.getExecuteResult().put("status", OffsetExecuteStatusEnum.SUCCESS.getIndex());
        putInPageCache("status", OffsetExecuteStatusEnum.SUCCESS.getIndex());

        // Appended after any earlier messages, such as the skipped-rule notices added during
        // initOffsetRules.
        addResultMsg(ResManager.loadResFormat("一共执行%1条抵销规则，产生%2条抵销分录。", "OffsetExecutor_2", "epm-eb-business" ,new Object[] {
                offsetRules == null ? 0 : offsetRules.size(),
                offsetEntries == null ? 0 : offsetEntries.size()}));

        putInPageCache(CACHEKEY_PROGRESS, "100");
        // The page receives the whole accumulated result message, including notices added during
        // beforeExecute.
        putInPageCache(CACHEKEY_MSG, (String)this.getExecuteResult().get("msg"));
    }

    /**
     * Translates the param scope into an eb_offsetentry filter: org and period numbers become ids
     * through the context's member cache filled in beforeExecute, and the periods of all years are
     * pooled into one in-list.
     */
    private QFilter getQFilterFromParam() {
        Set<Long> cslorgids=new HashSet<>(16);
        Set<Long> periodids=new HashSet<>(16);

        param.getOrgs().forEach(e->cslorgids.add(getContext().getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), e)));
        param.getYearPeriodMap().entrySet().forEach(e->e.getValue().forEach(p->periodids.add(getContext().getMembIdFromCache(SysDimensionEnum.BudgetPeriod.getNumber(), p))));

        QFilter qFilter = new QFilter("model", "=",param.getModelID());
        qFilter.and("busmodel", "=",param.getBusmodelID());
        qFilter.and("version", "=", getContext().getMembIdFromCache(SysDimensionEnum.Version.getNumber(), param.getVersion()));
        qFilter.and("datatype", "=", getContext().getMembIdFromCache(SysDimensionEnum.DataType.getNumber(), param.getDatatype()));
        qFilter.and("cslorg", "in", cslorgids);
        qFilter.and("period", "in", periodids);

        return qFilter;
    }

    /**
     * The log message is the accumulated result text plus, when misMatchCnt is positive, a
     * sentence with that count. status is whatever execute set, SUCCESS or FAILED, and stays unset
     * when a stop request makes afterExecute return before setting it.
     */
    private void saveExecuteLog() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_offsetexecutelog");

        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();

        String resultMsg = (String)getExecuteResult().get("msg");
        StringBuilder msg = new StringBuilder(resultMsg == null ? "" : resultMsg);
        if(misMatchCnt>0) {
            msg.append(misMatchCnt).append(ResManager.loadKDString("条交易/往来数据因对方数据为空或0，未产生抵销分录。", "OffsetExecutor_33", "epm-eb-business", new Object[0]));
        }

        dynamicObject.set("createdate", now);
        dynamicObject.set("creater", userId);
        dynamicObject.set("model", param.getModelID());
        dynamicObject.set("parameterdata", JSON.toJSONString(param));
        dynamicObject.set("status", getExecuteResult().get("status"));
        dynamicObject.set("msg", msg.toString());

        SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
    }

    /**
     * 初始化抵销执行范围中指定的维度成员
     */
    private void initScope() {
        if(param == null) {
            return;
        }

        // Each call registers a Pair of dimension number and member numbers; loadAllDataFromOLAP
        // later turns each pair into a filter on every dataset that holds that dimension.
        getContext().addScope(SysDimensionEnum.BudgetPeriod.getNumber(), queryAllPeriods());
        getContext().addScope(SysDimensionEnum.Currency.getNumber(), queryAllCurrencies());
        getContext().addScope(SysDimensionEnum.AuditTrail.getNumber(), queryAllAudittrails());
        // Data type and version are restricted to the single member named in param, and only if
        // that number is a leaf member of the model.
        getContext().addScope(SysDimensionEnum.DataType.getNumber(), queryAndCacheMember("epm_datatypemembertree", SysDimensionEnum.DataType.getNumber(),toStringArray(param.getDatatype())));
        getContext().addScope(SysDimensionEnum.Version.getNumber(), queryAndCacheMember("epm_versionmembertree",SysDimensionEnum.Version.getNumber(),toStringArray(param.getVersion())));
        getContext().addScope(SysDimensionEnum.ChangeType.getNumber(), queryAllChangeTypes());
        // Entity must be scoped before InternalCompany, because queryChildInterOrgs maps the leaf
        // orgs that queryChildOrgs collects.
        getContext().addScope(SysDimensionEnum.Entity.getNumber(), Pair.onePair(SysDimensionEnum.Entity.getNumber(), queryChildOrgs()));
        getContext().addScope(SysDimensionEnum.InternalCompany.getNumber(), Pair.onePair(SysDimensionEnum.InternalCompany.getNumber(), queryChildInterOrgs()));
        getContext().addScope(SysDimensionEnum.Account.getNumber(), queryAllAccounts());
        getContext().addScope(SysDimensionEnum.Metric.getNumber(), queryAllMetrics());

        addScopeUserDefined();
    }

    /**
     * Queries each dataset that holds a rule account, restricted by the scopes; detail cells with
     * a nonzero money value become ReportData rows, all collected into datas across datasets.
     */
    private void loadAllDataFromOLAP() {
        datas = new ArrayList<>(16);
        // The dataset ids come from the sender, receiver and variance accounts gathered in
        // initOffsetRules.
        Set<Long> dataSetIds = getContext().getAllAccounts().stream().map(e -> e.getDatasetId()).collect(Collectors.toSet());
        if(!dataSetIds.isEmpty()) {
            for(Long datasetId : dataSetIds) {
                String[] dims = modelCacheHelper.getDimensionNums(datasetId);

                SelectCommandInfo queryInfo = new SelectCommandInfo();
                queryInfo.addDims(dims);
                queryInfo.addMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});

                Set<String> dsDimNumbers = Arrays.stream(dims).collect(Collectors.toSet());

                if(!dsDimNumbers.contains(SysDimensionEnum.InternalCompany.getNumber())) { // 跳过不含往来组织维度的数据集
                    continue;
                }

                // A scope applies only if its dimension is in this dataset. Dimensions without a
                // scope, or with an empty one, are queried unrestricted, and an empty scope adds a
                // message for every dataset it touches.
                getContext().getScopes().values().forEach(e -> {
                    if(dsDimNumbers.contains(e.p1)) {
                        if(e.p2 == null || e.p2.length == 0) {
                            addResultMsg(ResManager.loadResFormat("编码为%1的维度成员为空。", "OffsetExecutor_41", "epm-eb-business", new Object[]{e.p1}));
                            return;
                        }
                        // With several datasets the account scope is narrowed to the accounts
                        // belonging to this dataset, so each query names only its own accounts;
                        // with one dataset the full account scope already fits.
                        if(SysDimensionEnum.Account.getNumber().equals(e.p1) && dataSetIds.size()>1) {

                            queryInfo.addFilter(e.p1, getContext().getAllAccounts().stream().filter(a->datasetId.equals(a.getDatasetId())).map(m->m.getNumber()).collect(Collectors.toSet()).toArray(new String[0]));
                        } else {
                            queryInfo.addFilter(e.p1, e.p2);
                        }
                    }
                } );

                IKDOlapRequest request = KDOlapRequestUtils.of(modelCacheHelper, param.getModelID(),
                        modelCacheHelper.getBusModelByDataSet(datasetId),
                        datasetId, queryInfo, getContext().getDimemsionViews());

                log.info("--loaddataFromOlap: datasetId="+datasetId+", query="+queryInfo);

                List<IKDCell> cells = (List<IKDCell>) DispatchServiceHelper.invokeBizService("epm","eb", "OlapService", "get", new Object[]{request});
                if(cells != null && !cells.isEmpty()) {
                    // buildReportData reads each cell's member numbers by the position of the
                    // dimension in dims, so this map records dimension number to position.
                    Map<String,Integer> allDimIndex = new HashMap<>(16);
                    for(int i=0;i<dims.length;i++) {
                        allDimIndex.put(dims[i], i);
                    }

                    // Summary cells, null values and zeros are dropped; a value of 0.00 compares
                    // equal to zero and is skipped as well.
                    cells.stream().filter(c->c.getDetail() && c.getValue() != null && (c.getValue().getDecimal().compareTo(BigDecimal.ZERO) != 0) )
                            .forEach(cell -> {
                                datas.add(buildReportData(allDimIndex, getFieldMapped(), cell, datasetId));
                                log.info("--onedataFromOlap:"+cell.getKey()+"="+cell.getValue());
                            });
                }
            }
        }

        log.info("--loadAllDataFromOLAP--datas.size()="+datas.size());
    }

    /**
     * 按执行参数中的年-期间过滤数据，并排除组织与往来组织相同的数据。
     */
    private void filterByYearPeriod() {
        // A row is kept when its period is in one of the year lists of param and its entity
        // differs from its internal company; the kept rows replace datas, so every rule sees only
        // them.
        if(datas == null || datas.isEmpty() || param.getYearPeriodMap() == null) {
            return;
        }

        List<ReportData> filteredData = new ArrayList<>(16);
        param.getYearPeriodMap().entrySet().forEach(e -> {
            filteredData.addAll(datas.parallelStream().filter(d -> e.getValue().contains(d.getPeriod()) && !d.getEntity().equals(d.getInternalcompany())).collect(Collectors.toList())) ;
        });

        datas = filteredData;
    }

    /**
     * Wraps single values as an array for the varargs member queries; a null value becomes a
     * one-element array holding null.
     */
    private String[] toStringArray(String... s) {
        return s;
    }

    /**
     * 查询指定实体中模型下指定编码的叶子成员，并写入缓存（number -> id）。
     * @param entity 成员实体
     * @param dimNumber 维度编码
     * @param membNumber 要缓存的维度成员的编码
     * @return Pair(维度编码, 查到的成员编码集合)
     */
    private Pair<String,String[]> queryAndCacheMember(String entity, String dimNumber, String... membNumber) {
        // Returns null rather than an empty pair when no numbers are given.
        if(membNumber == null || membNumber.length == 0) {
            return null;
        }

        // Only leaf members of the model are found; each match is cached under dimNumber, and the
        // returned pair lists only matched numbers, so a non-leaf or unknown number drops out of
        // the scope.
        List<Pair<String,Long>> pairs = queryMember(entity, dimNumber, membNumber);
        for(Pair<String,Long> pair : pairs) {
            getContext().cacheMemb(dimNumber, pair.p1, pair.p2);
        }

        List<String> membNumbers = new ArrayList<>(16);
        pairs.forEach(e -> {
            membNumbers.add(e.p1);
        });

        return Pair.onePair(dimNumber, membNumbers.toArray(new String[0]));
    }

    /**
     * 查询执行参数指定的年份范围内的所有期间编码成员。
     * @return Pair(期间维度编码,期间编码)
     */
    private Pair<String,String[]> queryAllPeriods() {
        // Periods of all years are pooled and de-duplicated; unlike the pair queryAndCacheMember
        // builds, the returned pair holds every requested period, even one that matched no leaf
        // member.
        String dim = SysDimensionEnum.BudgetPeriod.getNumber();
        Set<String> periodSet = new HashSet<>();
        param.getYearPeriodMap().values().forEach( e-> periodSet.addAll(e));

        String[] periods = periodSet.toArray(new String[periodSet.size()]);
        queryAndCacheMember("epm_bperiodmembertree", SysDimensionEnum.BudgetPeriod.getNumber(), periods);

        return Pair.onePair(dim, periods);
    }

    private List<Pair<String,Long>> queryMember(String entity, String dim, String... memb) {
        QFBuilder qfbuilder = new QFBuilder();
        qfbuilder.add("model", "=", param.getModelID());
        // A single number uses equality and several use an in-list; the only caller returns early
        // on an empty array, so an empty in-list is never built.
        if(memb.length == 1) {
            qfbuilder.add("number", "=", memb[0]);
        } else {
            qfbuilder.add("number", "in", memb);
        }
        qfbuilder.add("isleaf", "=", true);

        DynamicObjectCollection col = QueryServiceHelper.query(entity,	"id, number", qfbuilder.toArray());
        List<Pair<String,Long>> membs = new ArrayList<>(col.size());
        col.forEach(e -> {
            membs.add(Pair.onePair(e.getString("number"), e.getLong("id")));
        });

        return membs;
    }


    /**
     * 根据 抵销规则列表 获取规则中指定的币别编码。
     * @return Pair(币别维度编码,币别编码)
     */
    private Pair<String,String[]> queryAllCurrencies() {
        // The scope keeps every rule currency as requested, while only matching leaf members
        // receive cached ids.
        Set<String> allCurrencies = offsetRules.stream().map(r -> r.getCurrency()).collect(Collectors.toSet());
        queryAndCacheMember("epm_currencymembertree", SysDimensionEnum.Currency.getNumber(), allCurrencies.toArray(new String[0]));
        return Pair.onePair(SysDimensionEnum.Currency.getNumber(), allCurrencies.toArray(new String[0]));
    }

    /**
     * 根据 抵销规则列表 获取规则中指定的度量编码。
     * @return Pair(度量维度编码,度量编码)
     */
    private Pair<String,String[]> queryAllMetrics() {
        // Both the amount metric and the quantity metric of each rule go into the scope, skipping
        // empty ones.
        Set<String> allMetrics = new HashSet<>(16);
        offsetRules.forEach(r->{
            if(StringUtils.isNotEmpty(r.getMetric())) {
                allMetrics.add(r.getMetric());
            }
            if(StringUtils.isNotEmpty(r.getMetricqty())) {
                allMetrics.add(r.getMetricqty());
            }
        });

        queryAndCacheMember("epm_metricmembertree", SysDimensionEnum.Metric.getNumber(), allMetrics.toArray(new String[0]));
        return Pair.onePair(SysDimensionEnum.Metric.getNumber(), allMetrics.toArray(new String[0]));
    }

    private Pair<String,String[]> queryAllAudittrails() {
        // Only the source audit trails of the rules form the scope; destination trails are cached
        // separately in initOffsetRules because the entry header is written under them.
        Set<String> allAuditTrails = offsetRules.stream().map(r -> r.getAudittrail()).collect(Collectors.toSet());
        queryAndCacheMember("epm_audittrialmembertree", SysDimensionEnum.AuditTrail.getNumber(), allAuditTrails.toArray(new String[0]));
        return Pair.onePair(SysDimensionEnum.AuditTrail.getNumber(), allAuditTrails.toArray(new String[0]));
    }

    private Pair<String,String[]> queryAllChangeTypes() {
        // Change types are not limited by the rules: every leaf change type of the model is cached
        // and placed in scope.
        String dim = SysDimensionEnum.ChangeType.getNumber();
        QFilter qFilter = new QFilter("model", "=", param.getModelID());
        qFilter = qFilter.and(new QFilter("isleaf", "=", true));
        DynamicObjectCollection col = QueryServiceHelper.query("epm_changetypemembertree","id, number", qFilter.toArray());

        Set<String> membNumbers = new HashSet<>(16);
        col.forEach(e -> {
            membNumbers.add(e.getString("number"));
            getContext().cacheMemb(dim, e.getString("number"), e.getLong("id"));
        });

        return Pair.onePair(SysDimensionEnum.ChangeType.getNumber(), membNumbers.toArray(new String[0]));
    }


    /**
     * 根据 抵销规则列表指定的组织获取 所有 下级组织，并返回其中的叶子组织编码。
     * @return 叶子组织编码
     */
    private String[] queryChildOrgs() {
        // A non-null, nonzero view id for the entity dimension switches the query to the view
        // member table, reading fmemberid as fid so the row handling below sees the same column.
        String dim = SysDimensionEnum.Entity.getNumber();

        // 判断是否视图
        Long viewId = getContext().getDimemsionViews().get(dim);
        boolean isView = viewId != null && viewId != 0L;

        StringBuilder sql=new StringBuilder();
        sql.append(" select ").append(isView ? " fmemberid as fid, " : " fid, ").append("fnumber, flongnumber, fisinnerorg, fisleaf, fisoffsetentry from ").append(isView ? "t_eb_viewmember" :"t_eb_structofent");
        sql.append(" where fmodelid = ").append(param.getModelID());
        if(isView) {
            sql.append(" and fviewId = ").append(viewId);
        }

        // 添加条件
        sql.append(" and (");
        int i=0;
        Set<String> allOrgs = new HashSet<>(16);
        offsetRules.forEach(r -> allOrgs.addAll(r.getOrgs()));
        int size = allOrgs.size();
        List<Object> params = new ArrayList<>(16);
        // Each rule org adds flongnumber like its long number followed by !%, joined by OR, so
        // only strict descendants match, e.g. Entity!G becomes Entity!G!%. The group is never
        // empty because initOffsetRules keeps only rules with orgs and throws when none remain; an
        // org without a known long number gives the pattern null!%.
        for(String number : allOrgs){
            sql.append(" flongnumber like ?");
            params.add(getContext().getOrgNum2LongNum().get(number) + "!%");
            if(i < size - 1) {
                sql.append(" or ");
            }
            i++;
        }
        sql.append(")");

        // 查询下级组织
        try(DataSet ds = DB.queryDataSet("queryChildOrgs", DBRoute.of("epm"), sql.toString(), params.toArray())) {
            if(ds != null){
                Row row = null;
                while(ds.hasNext()){
                    row = ds.next();

                    // Every row is cached as number-to-id and number-to-long-number, but only
                    // leaves enter the leaf-org set that drives the internal-company mapping.
                    if(row.getBoolean("fisleaf")) {
                        getContext().getLeafOrgNumbers().add(row.getString("fnumber"));
                    }

                    getContext().cacheMemb(dim, row.getString("fnumber"), row.getLong("fid"));
                    getContext().getOrgNum2LongNum().put(row.getString("fnumber"), row.getString("flongnumber"));
                }
            }
        }

        // Returns the context's whole leaf set, which becomes the entity scope.
        return getContext().getLeafOrgNumbers().toArray(new String[0]);
    }

    /**
     * 查询所有启用的叶子往来组织，并建立叶子组织到往来组织的对应关系。
     * @return 往来组织编码
     */
    private String[] queryChildInterOrgs() {
        // Internal-company numbers are treated as entity numbers: an internal company's long
        // number is looked up in the entity map, and leaf orgs are matched against
        // internal-company numbers.
        String dim = SysDimensionEnum.InternalCompany.getNumber();
        Set<String> interOrgNumbers = new HashSet<>(16);
        Set<String> longNumberSet = new HashSet<>(16);

        Long orgViewId = getContext().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber());
        // Here the view decision uses isBaseView instead of a zero check, and the internal-company
        // view id is derived from the entity view id.
        boolean isView = !DimensionViewServiceHelper.getInstance().isBaseView(orgViewId);

        StringBuilder sql=new StringBuilder();
        sql.append(" select ").append(isView ? " fmemberid as fid, " : " fid, ").append("fnumber, flongnumber from ").append(isView ? "t_eb_viewmember" : "t_eb_structoficentity");
        sql.append(" where fmodelid = ").append(param.getModelID());
        if(isView) {
            sql.append(" and fviewId = ").append(DimensionViewServiceHelper.getInstance().getIcEntViewIdByEntViewId(orgViewId.longValue()));
        }
        sql.append(" and fenable = '1' ");
        sql.append(" and fisleaf = '1' ");
        // Only enabled leaf members below InternalCompany!ICTotal!ICEntity are read, and ICNone is
        // skipped in the loop below.
        sql.append(" and flongnumber like 'InternalCompany!ICTotal!ICEntity!%' ");

        String number = null;
        String orgLongNumber = null;
        Map<String,String> orgLongNum2Num = new HashMap<>(16);

        // 查询往来组织
        try(DataSet ds = DB.queryDataSet("queryChildInterOrgs", DBRoute.of("epm"), sql.toString(), null)) {
            if(ds != null){
                Row row = null;
                while(ds.hasNext()){
                    row = ds.next();
                    number = row.getString("fnumber");
                    if("ICNone".equals(number)) {
                        continue;
                    }

                    interOrgNumbers.add(number);
                    // An internal company gets a long number only if the same number was met as an
                    // entity among the rule orgs or their descendants; those long numbers feed the
                    // parent-child conflict check.
                    orgLongNumber = getContext().getOrgNum2LongNum().get(number);
                    if(orgLongNumber != null) {
                        longNumberSet.add(orgLongNumber);
                        orgLongNum2Num.put(orgLongNumber, number);
                    }
                    getContext().cacheMemb(dim, number, row.getLong("fid"));
                }
            }
        }

        // 叶子组织本身是往来组织则对应自身，否则取长编码上最近的上级往来组织
        for(String orgNum : getContext().getLeafOrgNumbers()) {
            if(interOrgNumbers.contains(orgNum)) {
                getContext().getOrg2InterOrgMap().put(orgNum, orgNum);
                continue;
            }

            String longNum = getContext().getOrgNum2LongNum().get(orgNum);
            if(longNum != null) {
                String[] longNumSplit = longNum.split("!");
                // The loop walks the long number from the end toward index 1, so the nearest
                // ancestor wins and the root segment at index 0 is never taken; e.g. leaf A3 with
                // Entity!G!A1!A3 and A1 an internal company maps to A1. Leaves without such an
                // ancestor get no mapping, and executeOneRule drops their data.
                for(int i = longNumSplit.length - 1; i > 0; i--) {
                    if(interOrgNumbers.contains(longNumSplit[i])) {
                        getContext().getOrg2InterOrgMap().put(orgNum, longNumSplit[i]);
                        break;
                    }
                }
            }
        }

        // Throws when none of the internal companies was found among the known entity members.
        if(longNumberSet.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选合并范围下无任何内部往来组织。", "OffsetExecutor_38", "epm-eb-business", new Object[0]));
        }

        // 上下级组织不允许同时设置为往来组织
        Map<String,Boolean> checkResult = MemberServiceHelper.checkEntityMembersPathInnerOrg(param.getModelID(), isView ? "eb_viewmember" : "epm_entitymembertree", longNumberSet);
        // Keys flagged TRUE by the check are long numbers; orgLongNum2Num turns them back into
        // numbers for the message.
        Set<String> invalidOrgs = checkResult.entrySet().stream().filter(e -> Boolean.TRUE.equals(e.getValue())).map(e -> e.getKey()).collect(Collectors.toSet());
        if(!invalidOrgs.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("内部往来组织设置存在冲突，不允许上下级组织同时设置往来组织：%1", "OffsetExecutor_34", "epm-eb-business", new Object[] {
                    invalidOrgs.stream().map(e -> orgLongNum2Num.get(e)).collect(Collectors.toSet())}));
        }

        return interOrgNumbers.toArray(new String[0]);
    }

    /**
     * 取两个组织长编码的最后一个相同节点，向上查找第一个合并节点作为合并范围；
     * 该合并范围须同时在执行参数和规则的合并范围内，否则返回 null。
     * @param clsOrgs 规则的合并范围
     * @param org1Num 组织编码
     * @param org2Num 往来组织编码
     * @return 合并范围组织编码
     */
    private String getCslOrg(List<String> clsOrgs, String org1Num, String org2Num) {
        String org1LongNum = getContext().getOrgNum2LongNum().get(org1Num);
        String org2LongNum = getContext().getOrgNum2LongNum().get(org2Num);

        log.info("getCslOrg org1LongNum="+org1LongNum+", org2LongNum=" + org2LongNum);

        if(org1LongNum == null || org2LongNum == null || clsOrgs == null) {
            return null;
        }

        String[] org1LongNumSplit = org1LongNum.split("!");
        String[] org2LongNumSplit = org2LongNum.split("!");
        int length = org1LongNumSplit.length <= org2LongNumSplit.length ? org1LongNumSplit.length : org2LongNumSplit.length;

        // index ends at the last position where both paths agree within the shorter length; e.g.
        // Entity!G!H1!A and Entity!G!H2!B give 1 (G), while Entity!G!H1!A and Entity!G!H1!B give 2
        // (H1).
        int index = 0;
        for(int i=0; i<length; i++) {
            if(org1LongNumSplit[i].equals(org2LongNumSplit[i])) {
                index = i;
            }
        }

        String foundCslOrgNum = null;
        // The search climbs from the common position toward index 1 and stops at the first merge
        // node; index 0 is skipped, so two orgs sharing only the root find nothing.
        if(index > 0) {
            for(int i=index;i>0;i--) {
                if(getAllCslOrgs().contains(org1LongNumSplit[i])) {
                    foundCslOrgNum = org1LongNumSplit[i];
                    log.info("foundCslOrgNum="+foundCslOrgNum);
                    break;
                }
            }
        }

        // The nearest merge node must be in both param's orgs and the rule's orgs; if it fails,
        // null is returned without climbing further, and a null foundCslOrgNum ends up here too.
        if(param.getOrgs().contains(foundCslOrgNum) && clsOrgs.contains(foundCslOrgNum) ) {
            return foundCslOrgNum;
        } else {
            log.info("foundCslOrgNum not in param.getOrgs() and rule.getOrgs()");
            return null;
        }
    }

    /**
     * Lazily loaded set of merge-node org numbers, queried once per executor and reused by every
     * getCslOrg call.
     */
    private Set<String> allCslOrgs = null;
    private Set<String> getAllCslOrgs() {
        if(allCslOrgs == null) {
            allCslOrgs = new HashSet<>(16);

            Long viewId = getContext().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber());
            boolean isView = viewId != null && viewId != 0L;

            StringBuilder sql=new StringBuilder();
            sql.append(" select fnumber from ").append(isView ? "t_eb_viewmember" :"t_eb_structofent");
            sql.append(" where fmodelid = ").append(param.getModelID());
            sql.append(" and fmergernode = '1' ");
            if(isView) {
                sql.append(" and fviewId = ").append(viewId);
            }

            // 查询合并组织
            try(DataSet ds = DB.queryDataSet("getAllCslOrgs", DBRoute.of("epm"), sql.toString(), null)) {
                if(ds != null){
                    Row row = null;
                    while(ds.hasNext()){
                        row = ds.next();

                        allCslOrgs.add(row.getString("fnumber"));
                    }
                }
            }
        }

        return allCslOrgs;
    }

    /**
     * 查询并缓存规则涉及的所有科目成员。
     * @return Pair(科目维度编码，科目编码)
     */
    private Pair<String,String[]> queryAllAccounts() {
        // The accounts are the leaf sender and receiver accounts and any variance account gathered
        // in initOffsetRules; all of their numbers form the account scope.
        Set<String> accountNumbers = getContext().getAllAccounts().stream().map(e->e.getNumber()).collect(Collectors.toSet());
        queryAndCacheMember("epm_accountmembertree", SysDimensionEnum.Account.getNumber(), accountNumbers.toArray(new String[0]));
        return Pair.onePair(SysDimensionEnum.Account.getNumber(), accountNumbers.toArray(new String[0]));
    }

    /**
     * 查询并缓存自定义维度的叶子成员，加入执行范围。
     */
    private void addScopeUserDefined() {
        List<String> userDefineDims = getContext().getUserDefineDims();
        if(userDefineDims == null || userDefineDims.isEmpty()) {
            return;
        }

        Map<String, List<String>> userDefineMemberMap = new HashMap<>(16);

        Set<String> baseUD=new HashSet<>(16);
        Set<String> viewUD=new HashSet<>(16);
        Set<Long> viewIds=new HashSet<>(16);

        // Dimensions with a view entry read leaf members from eb_viewmember; the others read the
        // user-defined member table, excluding members sourced from an analysis view.
        for(String ud : userDefineDims){
            if(getContext().getDimemsionViews().containsKey(ud)){
                viewUD.add(ud);
                viewIds.add(getContext().getDimemsionViews().get(ud));
            }else{
                baseUD.add(ud);
            }
        }

        QFilter q1 = new QFilter("model", "=", param.getModelID());
        QFilter q2 = new QFilter("isleaf", "=", true);
        QFilter q3=null;

        DynamicObjectCollection dimMems=new DynamicObjectCollection();

        if(!viewUD.isEmpty()){
            q3 = new QFilter("dimension.number", "in", viewUD).and(new QFilter("view", "in", viewIds));
            dimMems.addAll( QueryServiceHelper.query("eb_viewmember", "id, number, dimension.number", new QFilter[] { q1,q2,q3 }));
        }

        if(!baseUD.isEmpty()){
            q3 = new QFilter("dimension.number", "in", baseUD).and(new QFilter("membersource", "!=",MemberSourceEnum.ANALYZE_VIEW.getIndex()));
            dimMems.addAll( QueryServiceHelper.query("epm_userdefinedmembertree", "id, number, dimension.number", new QFilter[] { q1,q2,q3 }));
        }

        List<String> memNumbers=null;
        for(DynamicObject dmem : dimMems) {
            String dimNumber=dmem.getString("dimension.number");
            String memNumber=dmem.getString("number");
            getContext().cacheMemb(dimNumber, memNumber, dmem.getLong("id"));   // cache member id

            if(userDefineMemberMap.containsKey(dimNumber)) {
                memNumbers = userDefineMemberMap.get(dimNumber);
            } else {
                memNumbers = new ArrayList<>(16);
                userDefineMemberMap.put(dimNumber,memNumbers);
            }

            memNumbers.add(memNumber);
        }

        // Only dimensions that returned at least one leaf member get a scope; the rest stay
        // unrestricted in the OLAP query.
        for(Map.Entry<String, List<String>> udm : userDefineMemberMap.entrySet()) {
            getContext().addScope(udm.getKey(), Pair.onePair(udm.getKey(), udm.getValue().toArray(new String[0])));
        }
    }

    /**
     * 收集业务模型下的自定义维度，并把抵销规则目录指定的辅助维度依次映射到 dim1~dim6 字段。
     */
    private void initDim() {
        List<Dimension> dims = modelCacheHelper.getDimensionListByBusModel(param.getBusmodelID());
        dims = dims.stream().sorted(Comparator.comparingInt(d1->d1.getSeq())).collect(Collectors.toList());

        // 查询 抵消规则分录目录 上指定 可应用的个性化 维度
        DynamicObject offsetRuleCatalog = BusinessDataServiceHelper.loadSingle("eb_offsetrulecatalog", "id,number,assistdim",
                new QFilter[] { new QFilter("model", "=", param.getModelID()), new QFilter("number", "=", getContext().getBusModelObject().getString("number")) });
        Set<String> assistdimsSet = new HashSet<>(16);
        String assistdim = offsetRuleCatalog.getString("assistdim");
        if(assistdim != null) {
            String[] assistdimSplit = assistdim.split(",");
            for(String d : assistdimSplit) {
                if(StringUtils.isNotEmpty(d)) {
                    assistdimsSet.add(d);
                }
            }
        }

        // Mapped dimensions get dim1, dim2 and so on in dimension seq order, not in the catalog's
        // listed order, and the map holds both directions; e.g. catalog Project,Customer with
        // Customer at seq 3 and Project at seq 5 gives dim1 to Customer and dim2 to Project.
        // buildReportData and the entry header read only dim1 to dim6.
        int userDefinedIndex = 1;
        String dimNumber = null;
        for(Dimension d : dims) {
            dimNumber = d.getNumber();
            // 自定义维度
            if(!d.isPreset()){
                // Every non-preset dimension joins userDefineDims whether mapped or not, so
                // addScopeUserDefined scopes all of them.
                getContext().getUserDefineDims().add(dimNumber);

                if(assistdimsSet.contains(dimNumber)) {
                    getContext().getFieldMapped().put("dim"+userDefinedIndex, dimNumber);
                    getContext().getFieldMapped().put(dimNumber, "dim"+userDefinedIndex);
                    userDefinedIndex++;
                }
            }
        }
    }

    /**
     * One map holds both directions: dimN to dimension number and dimension number to dimN.
     */
    public Map<String,String> getFieldMapped() {
        return getContext().getFieldMapped();
    }

    /**
     * 加载模型和业务模型下已启用的抵销规则。
     */
     public void initOffsetRules() {
        offsetRules = new ArrayList<>(16);

        QFBuilder qb = new QFBuilder();
        qb.add("model", "=", param.getModelID());
        qb.add("busmodel", "=", param.getBusmodelID());
        qb.add("enable", "=", true);

        // 查询本次将被执行的 抵消规则
        Map<Object,DynamicObject> rules = BusinessDataServiceHelper.loadFromCache("eb_offsetrule", qb.toArray());

        Set<String> destAudittrails = new HashSet<>(16);
        if(rules != null && !rules.isEmpty()) {
            Dimension accountDimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
            for (DynamicObject ruleObject : rules.values()) {

                List<String> orgs = new ArrayList<>(16);
                DynamicObjectCollection orgsCol = ruleObject.getDynamicObjectCollection("orgs");
                // When the entity dimension uses a non-base view, the rule's orgs are read again
                // from that view by number, aliased to the same field names, so orgs missing from
                // the view drop out and the stored long numbers are the view's.
                Long orgViewId = getContext().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber());
                if(!DimensionViewServiceHelper.getInstance().isBaseView(orgViewId)) {
                    Set<String> orgnumbers = new HashSet<>(16);
                    orgsCol.forEach( dynamicObject -> orgnumbers.add(dynamicObject.getString("org.number")) );
                    orgsCol = QueryServiceHelper.query("eb_viewmember",	"number as org.number, longnumber as org.longnumber",
                            new QFilter[] { new QFilter("model", "=", param.getModelID()), new QFilter("view", "=", orgViewId),  new QFilter("number", "in", orgnumbers)});
                }

                for (DynamicObject org : orgsCol) {
                    orgs.add(org.getString("org.number"));
                    getContext().getOrgNum2LongNum().put(org.getString("org.number"), org.getString("org.longnumber"));
                }

                // 规则没有可用的合并范围时跳过
                if(orgs.isEmpty()) {
                    addResultMsg(ResManager.loadResFormat("%1抵消规则中启用的合并范围不在此次执行范围内，已跳过此规则。", "OffsetExecutor_32", "epm-eb-business", new Object[] {ruleObject.getString("name")}));
                    continue;
                }

                OffsetRule rule = new OffsetRule();
                rule.setOrgs(orgs);
                rule.setId(ruleObject.getLong("id"));
                rule.setModelID(param.getModelID());
                rule.setNumber(ruleObject.getString("number"));
                rule.setName(ruleObject.getString("name"));
                rule.setCatalogID(ruleObject.getLong("offsetrulecatalog.id"));
                rule.setBusmodelID(ruleObject.getLong("busmodel.id"));
                rule.setAudittrailID(ruleObject.getLong("audittrail.id"));
                rule.setAudittrail(ruleObject.getString("audittrail.number"));
                rule.setDestaudittrailID(ruleObject.getLong("destaudittrail.id"));
                rule.setDestaudittrail(ruleObject.getString("destaudittrail.number"));
                // A missing destination audit trail aborts the whole run rather than skipping the
                // rule.
                if(StringUtils.isEmpty(rule.getDestaudittrail())){
                    throw new KDBizException(ResManager.loadResFormat("抵销规则:%1未设置目标审计线索。", "OffsetExecutor_29", "epm-eb-business", new Object[] {rule.getName()}));
                }
                rule.setCurrencyID(ruleObject.getLong("currency.id"));
                rule.setCurrency(ruleObject.getString("currency.number"));
                rule.setMetricID(ruleObject.getLong("metric.id"));
                rule.setMetric(ruleObject.getString("metric.number"));
                rule.setMetricqtyID(ruleObject.getLong("metricqty.id"));
                rule.setMetricqty(ruleObject.getString("metricqty.number"));
                destAudittrails.add(rule.getDestaudittrail());
                String assistDimStr = ruleObject.getString("assistdim");
                if(!StringUtils.isEmpty(assistDimStr)) {
                    String[] ad = assistDimStr.split(",");
                    List assistDims = new ArrayList<>(16);
                    for(int i=0;i< ad.length;i++) {
                        if(StringUtils.isNotEmpty(ad[i])) {
                            assistDims.add(ad[i]);
                        }
                    }

                    rule.setAssistdims(assistDims);
                }

                // varhandle is stored as an int index and converted to the enum here.
                rule.setVarhandle(VarhandleEnum.valueOf(ruleObject.getInt("varhandle")));
                rule.setVarhandleAccountID(ruleObject.getLong("varaccount.id"));
                rule.setVarhandleAccountNumber(ruleObject.getString("varaccount.number"));

                // 构建差异处理科目
                if(VarhandleEnum.SPECIFYACCOUNT.getIndex().equals(rule.getVarhandle().getIndex()) && rule.getVarhandleAccountID() != null) {
                    AccountMember va = new AccountMember();
                    va.setDimension(accountDimension);
                    va.setId(rule.getVarhandleAccountID());
                    va.setNumber(ruleObject.getString("varaccount.number"));
                    va.setName(ruleObject.getString("varaccount.name"));
                    va.setDirection(ruleObject.getInt("varaccount.drcrdirect"));
                    va.setDatasetId(ruleObject.getLong("varaccount.dataset.id"));
                    rule.setVarhandleAccount(va);
                    getContext().getAllAccounts().add(va);
                }

                // 获取要抵销的科目及方向
                DynamicObjectCollection accounts = ruleObject.getDynamicObjectCollection("accounts");

                Set<String> senderAccounts = new HashSet<>(16);
                Set<String> recvAccounts = new HashSet<>(16);
                accounts.forEach(e -> {
                    // Each account row is flagged as sender or receiver; every row not flagged
                    // sender counts as receiver.
                    if(e.get("senderaccount").equals(Boolean.TRUE)){
                        senderAccounts.add(e.getString("account.number"));
                    }else{
                        recvAccounts.add(e.getString("account.number"));
                    }
                });

                DynamicObjectCollection col = null;

                int shareType = Integer.parseInt(StorageTypeEnum.SHARE.getOIndex());

                // 发送方叶子科目，排除共享存储类型
                col = BgAccountUtils.queryLeafAccounts(modelCacheHelper.getModelobj().getId(), senderAccounts);
                if(col != null){
                    List<AccountMember> accountMembers = new ArrayList<>(16);
                    col.forEach(e -> {
                        if(shareType != e.getInt("storagetype")){
                            AccountMember member = new AccountMember();
                            member.setDimension(accountDimension);
                            member.setId(e.getLong("id"));
                            member.setNumber(e.getString("number"));
                            member.setName(e.getString("name"));
                            member.setLongNumber(e.getString("longnumber"));
                            member.setDirection(e.getInt("drcrdirect"));
                            member.setDatasetId(e.getLong("dataset"));

                            if(rule.getMetric() != null && member.getDirection() != 5 && member.getDirection() !=6) {
                                throw new KDBizException(ResManager.loadResFormat("科目:%1借贷方向设置错误。", "OffsetExecutor_8", "epm-eb-business", new Object[] {member.getName()}));
                            }

                            accountMembers.add(member);
                        }
                    });
                    rule.setSenderAccounts(accountMembers);
                }

                // 接收方叶子科目，排除共享存储类型
                col = BgAccountUtils.queryLeafAccounts(modelCacheHelper.getModelobj().getId(), recvAccounts);
                if(col != null){
                    List<AccountMember> accountMembers = new ArrayList<>(16);
                    col.forEach(e -> {
                        if(shareType != e.getInt("storagetype")){
                            AccountMember member = new AccountMember();
                            member.setDimension(accountDimension);
                            member.setId(e.getLong("id"));
                            member.setNumber(e.getString("number"));
                            member.setName(e.getString("name"));
                            member.setLongNumber(e.getString("longnumber"));
                            member.setDirection(e.getInt("drcrdirect"));
                            member.setDatasetId(e.getLong("dataset"));

                            if(rule.getMetric() != null && member.getDirection() !=5 && member.getDirection() !=6) {
                                throw new KDBizException(ResManager.loadResFormat("科目:%1借贷方向设置错误。", "OffsetExecutor_8", "epm-eb-business", new Object[] {member.getName()}));
                            }

                            accountMembers.add(member);
                        }
                    });
                    rule.setRecvAccounts(accountMembers);
                }

                // Sender and receiver accounts join allAccounts, which drives both the account
                // scope and the set of datasets to query.
                rule.getSenderAccounts().forEach(a->getContext().getAllAccounts().add(a));
                rule.getRecvAccounts().forEach(a->getContext().getAllAccounts().add(a));

                if(ruleObject.getString("offsetrulecatalog.longnumber") != null) {
                    // The catalog long number is split on dots and its third segment kept, e.g.
                    // a.b.c gives c.
                    rule.setOffsetCatalog(ruleObject.getString("offsetrulecatalog.longnumber").split("\\.")[2]);
                }

                // Rules failing validateRule are reported and skipped, although their destination
                // audit trail was already collected above.
                if(OffsetHelper.validateRule(rule)) {
                    offsetRules.add(rule);
                } else {
                    addResultMsg(ResManager.loadResFormat("%1抵消规则含无效设置，请重新保存此规则。本次执行已跳过此规则。", "OffsetExecutor_40", "epm-eb-business", new Object[] {rule.getName()}));
                }
            }
        }

        // Destination audit trails are cached so their ids can be written into the entry header.
        if(!destAudittrails.isEmpty()) {
            queryAndCacheMember("epm_audittrialmembertree", SysDimensionEnum.AuditTrail.getNumber(), destAudittrails.toArray( new String[destAudittrails.size()]));
        }

        // At least one rule must remain; later steps depend on it, such as the non-empty OR group
        // in queryChildOrgs.
        if(offsetRules.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有找到可执行的抵销规则，请检查执行参数以及抵销规则设置。", "OffsetExecutor_30", "epm-eb-business", new Object[0]));
        }
    }

    /**
     * 执行一条抵销规则。
     */
    public List<OffsetEntry> executeOneRule(OffsetRule rule) {
        List<OffsetEntry> offsetEntries = new ArrayList<>(16);

        if(rule == null || isStop()){
            return offsetEntries;
        }

        log.info("******begin executeOneRule******");
        log.info(rule.toString());

        Set<String> ruleAccounts = new HashSet<>(16);
        rule.getSenderAccounts().forEach( e -> ruleAccounts.add(e.getNumber())
        );
        rule.getRecvAccounts().forEach( e -> ruleAccounts.add(e.getNumber())
        );
        // The rule filter below keeps rows whose currency and source audit trail match the rule
        // and whose account and metric belong to it, counting both the amount and the quantity
        // metric.
        Set<String> ruleMetircs = new HashSet<>(16);
        if(StringUtils.isNotEmpty(rule.getMetric())) {
            ruleMetircs.add(rule.getMetric());
        }
        if(StringUtils.isNotEmpty(rule.getMetricqty())) {
            ruleMetircs.add(rule.getMetricqty());
        }

        // 按规则的币别、审计线索、科目和度量筛选数据
        List<ReportData> ruleData = datas.parallelStream().filter(e -> (e.getCurrency().equals(rule.getCurrency()) &&
                e.getAudittrail().equals(rule.getAudittrail()) && ruleAccounts.contains(e.getAccount()) && ruleMetircs.contains(e.getMetric()) )).collect(Collectors.toList());

        // 按往来组织对分组，组织对编码按字典序排列
        Map<String,List<ReportData>> orgBetweenData = ruleData.parallelStream().filter( e -> getContext().getOrg2InterOrgMap().get(e.getEntity()) !=null )
                .collect(Collectors.groupingBy(e->{
                    // The entity is replaced by its mapped internal company and the pair is
                    // ordered, so both directions share one key; e.g. entity A3 mapped to A1 with
                    // internal company B, and entity B with internal company A1, both give A1<->B.
                    // Rows whose entity has no mapping were filtered out just above.
                    String entity = getContext().getOrg2InterOrgMap().get(e.getEntity());
                    String internalcompany = e.getInternalcompany();
                    return entity.compareTo(internalcompany) <= 0 ? (entity+"<->"+internalcompany) : (internalcompany+"<->"+entity);
                }));

        // Rows of a pair are sub-grouped by these keys, so every row of a group shares the values
        // the header later takes from its first row.
        Set<String> groupByKeys = getGroupByKeys(rule);

        for(Map.Entry<String, List<ReportData>> entry : orgBetweenData.entrySet()) {
            // Splitting the key assumes org numbers never contain <->.
            String[] btworgs = entry.getKey().split("<->");
            List<ReportData> listData = entry.getValue();

            Map<String,List<ReportData>> sameDimdataMap = listData.parallelStream().collect(Collectors.groupingBy(e->{
                return e.getGroupByKey(groupByKeys);
            }));

            for(Map.Entry<String, List<ReportData>> commonentry : sameDimdataMap.entrySet()){
                List<ReportData> sameDimData = commonentry.getValue();

                if(sameDimData == null || sameDimData.isEmpty()) {
                    continue;
                }

                // 一方对另一方的发送方科目数据，加上另一方对该方的接收方科目数据，组成一条分录
                List<ReportData> aSenderData =
                        sameDimData.parallelStream().filter(e -> getContext().getOrg2InterOrgMap().get(e.getEntity()).equals(btworgs[0])
                                && e.getInternalcompany().equals(btworgs[1])
                                && rule.getSenderAccountNumbers().contains(e.getAccount())).collect(Collectors.toList());

                List<ReportData> aSenderData1 =
                        sameDimData.parallelStream().filter(e -> getContext().getOrg2InterOrgMap().get(e.getEntity()).equals(btworgs[1])
                                && e.getInternalcompany().equals(btworgs[0])
                                && rule.getRecvAccountNumbers().contains(e.getAccount())).collect(Collectors.toList());

                aSenderData.addAll(aSenderData1);

                // The first entry nets btworgs[0]'s sender-account data toward btworgs[1] against
                // btworgs[1]'s receiver-account data toward btworgs[0]; an entry needs more than
                // one detail, so a one-sided group is dropped here.
                OffsetEntry offsetEntry = generateOffsetEntry(rule, aSenderData);
                if(offsetEntry != null && offsetEntry.getDetails()!=null && offsetEntry.getDetails().size()>1) {
                    offsetEntries.add(offsetEntry);
                }

                // The mirrored entry does the same with the roles of the two orgs swapped.
                List<ReportData> bSenderData =
                        sameDimData.parallelStream().filter(e -> getContext().getOrg2InterOrgMap().get(e.getEntity()).equals(btworgs[1])
                                && e.getInternalcompany().equals(btworgs[0])
                                && rule.getSenderAccountNumbers().contains(e.getAccount())).collect(Collectors.toList());

                List<ReportData> bSenderData1 =
                        sameDimData.parallelStream().filter(e -> getContext().getOrg2InterOrgMap().get(e.getEntity()).equals(btworgs[0])
                                && e.getInternalcompany().equals(btworgs[1])
                                && rule.getRecvAccountNumbers().contains(e.getAccount())).collect(Collectors.toList());

                bSenderData.addAll(bSenderData1);
                offsetEntry = generateOffsetEntry(rule, bSenderData);
                if(offsetEntry != null && offsetEntry.getDetails()!=null && offsetEntry.getDetails().size()>1) {
                    offsetEntries.add(offsetEntry);
                }
            }
        }

        log.info("******end executeOneRule******");

        return offsetEntries;
    }

    /**
     * 获取同一分录内数据须一致的维度：期间、版本、数据类型、币别、审计线索、变动类型、
     * 规则的辅助维度，以及非多度量规则的度量。
     */
    private Set<String> getGroupByKeys(OffsetRule offsetRule) {
        // Assist dimensions are added under their dimN field names from the field map, not as
        // dimension numbers. Without the metric key, rows of different metrics land in the same
        // group.
        Set<String> groupByKeys = new HashSet<>();

        groupByKeys.add(SysDimensionEnum.BudgetPeriod.getNumber());
        groupByKeys.add(SysDimensionEnum.Version.getNumber());
        groupByKeys.add(SysDimensionEnum.DataType.getNumber());
        groupByKeys.add(SysDimensionEnum.Currency.getNumber());
        groupByKeys.add(SysDimensionEnum.AuditTrail.getNumber());
        groupByKeys.add(SysDimensionEnum.ChangeType.getNumber());
        if(offsetRule != null && offsetRule.getAssistdims() != null && !offsetRule.getAssistdims().isEmpty()) {
            offsetRule.getAssistdims().forEach( e -> groupByKeys.add(getContext().getFieldMapped().get(e)) );
        }
        if(offsetRule != null && !offsetRule.isMultiMetrics()){
            groupByKeys.add(SysDimensionEnum.Metric.getNumber());
        }

        return groupByKeys;
    }

    /**
     * 根据 抵销规则、参与抵销计算的报表原始数据集合，组装 抵销分录 及 抵销分录明细
     */
    private OffsetEntry generateOffsetEntry(OffsetRule offsetRule, List<ReportData> reportDataList) {
        if(offsetRule == null || reportDataList == null) {
            return null;
        }

        log.info("******begin generateOffsetEntry on " + offsetRule.getNumber());
        reportDataList.forEach(e->log.info(ResManager.loadResFormat("报表原始数据:%1", "OffsetExecutor_31", "epm-eb-business", new Object[] { e.toString()} )));

        List<String> senderAccounts=offsetRule.getSenderAccountNumbers();
        List<String> recvAccounts=offsetRule.getRecvAccountNumbers();

        List<ReportData> senderData = null;
        List<ReportData> recvData = null;

        OffsetEntry offsetEntry = null;

        // Amount details are built first from rows of the amount metric; the quantity pass reuses
        // that entry or, if the amount pass built none, creates the header from the quantity rows.
        if(StringUtils.isNotEmpty(offsetRule.getMetric())){
            senderData = reportDataList.parallelStream().filter(e -> (senderAccounts.contains(e.getAccount()) && offsetRule.getMetric().equals(e.getMetric()))).collect(Collectors.toList());
            recvData = reportDataList.parallelStream().filter(e -> (recvAccounts.contains(e.getAccount())  && offsetRule.getMetric().equals(e.getMetric()))).collect(Collectors.toList());

            offsetEntry = generateOffsetEntryHeader(offsetRule, senderData, recvData);
            if(offsetEntry != null) {
                generateDetailsForAmount(offsetEntry, offsetRule, senderData, recvData);
            }
        }

        if(StringUtils.isNotEmpty(offsetRule.getMetricqty())){
            senderData = reportDataList.parallelStream().filter(e -> (senderAccounts.contains(e.getAccount()) && offsetRule.getMetricqty().equals(e.getMetric()))).collect(Collectors.toList());
            recvData = reportDataList.parallelStream().filter(e -> (recvAccounts.contains(e.getAccount())  && offsetRule.getMetricqty().equals(e.getMetric()))).collect(Collectors.toList());

            if(offsetEntry == null) {
                offsetEntry = generateOffsetEntryHeader(offsetRule, senderData, recvData);
            }

            if (offsetEntry != null) {
                generateDetailsForAmountQty(offsetEntry, offsetRule, senderData, recvData);
            }
        }

        // Variance handling and logging run only for entries with more than one detail; smaller
        // entries are still returned and the caller discards them.
        if (offsetEntry != null && offsetEntry.getDetails() != null && offsetEntry.getDetails().size() > 1) {
            offsetEntry.setVarhandle(offsetRule.getVarhandle());
            offsetEntry.handleDiff();

            log.info(ResManager.loadResFormat("抵销分录信息： 版本=%1, 数据类型=%2, 期间=%3, 变动类型=%4, 合并范围=%5,dim1=%6,dim2=%7,dim3=%8,dim4=%9,dim5=%10,dim6=%11", "OffsetExecutor_24", "epm-eb-business", new Object[]{
                    getContext().id2Number(offsetEntry.getVersionid()),
                    getContext().id2Number(offsetEntry.getDatatypeid()),
                    getContext().id2Number(offsetEntry.getPeriodid()),
                    getContext().id2Number(offsetEntry.getChangetypeid()),
                    getContext().id2Number(offsetEntry.getCslorgid()),
                    getContext().id2Number(offsetEntry.getSelfdim1id()),
                    getContext().id2Number(offsetEntry.getSelfdim2id()),
                    getContext().id2Number(offsetEntry.getSelfdim3id()),
                    getContext().id2Number(offsetEntry.getSelfdim4id()),
                    getContext().id2Number(offsetEntry.getSelfdim5id()),
                    getContext().id2Number(offsetEntry.getSelfdim6id())
                    } ));

            offsetEntry.printDetails();
        }


        log.info("end generateOffsetEntry");

        return offsetEntry;
    }

    private OffsetEntry generateOffsetEntryHeader(OffsetRule offsetRule, List<ReportData> senderData, List<ReportData> recvData) {
        if (offsetRule == null || senderData == null || recvData == null) {
            return null;
        }

        if(senderData.isEmpty() && recvData.isEmpty()) {
            return null;
        }

        OffsetEntry offsetEntry = new OffsetEntry();
        offsetEntry.setStatus(OffsetEntryStatusEnum.SYSGEN.getIndex());
        offsetEntry.setModelid(offsetRule.getModelID());
        offsetEntry.setAudittrailid(offsetRule.getDestaudittrailID());
        offsetEntry.setCurrencyid(offsetRule.getCurrencyID());
        offsetEntry.setMetricid(offsetRule.getMetricID());
        offsetEntry.setMetricqtyid(offsetRule.getMetricqtyID());
        offsetEntry.setOffsetruleid(offsetRule.getId());
        offsetEntry.setOffsetcatalog(offsetRule.getOffsetCatalog());
        offsetEntry.setBusmodelid(offsetRule.getBusmodelID());

        offsetEntry.setFieldMap(getFieldMapped());

        // The first sender row, or the first receiver row when there are no senders, supplies the
        // consolidation org and the dimension values for the whole entry.
        ReportData d = senderData.size() > 0 ? senderData.get(0) : recvData.get(0);

        // getCslOrg receives that row's leaf entity and its internal company, not the internal
        // company the entity is mapped to.
        String cslOrgNum = getCslOrg(offsetRule.getOrgs(), d.getEntity(), d.getInternalcompany());
        if(cslOrgNum == null){
            return null;
        }
        offsetEntry.setCslorgid(getContext().getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), cslOrgNum));

        if(!param.getOrgs().contains(cslOrgNum)) {
            return null;
        }

        // The offset org id is looked up under the consolidation org number with offsetentry
        // appended, e.g. G becomes Goffsetentry.
        offsetEntry.setOffsetorgid(getContext().getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), cslOrgNum + "offsetentry"));

        offsetEntry.setVersionid(getContext().getMembIdFromCache(SysDimensionEnum.Version.getNumber(), d.getVersion()));
        offsetEntry.setDatatypeid(getContext().getMembIdFromCache(SysDimensionEnum.DataType.getNumber(), d.getDatatype()));
        offsetEntry.setPeriodid(getContext().getMembIdFromCache(SysDimensionEnum.BudgetPeriod.getNumber(), d.getPeriod()));
        offsetEntry.setChangetypeid(getContext().getMembIdFromCache(SysDimensionEnum.ChangeType.getNumber(), d.getChangetype()));

        List<String> userDefineDims = getContext().getUserDefineDims();
        if(userDefineDims != null && !userDefineDims.isEmpty()) {
            // Each mapped user-defined dimension fills its selfdim field with the row's value when
            // the rule uses it as an assist dimension, otherwise with the dimension's none member;
            // unmapped dimensions leave their field unset.
            userDefineDims.forEach( e-> {
                if("dim1".equals(getFieldMapped().get(e))) {
                    if(offsetRule.getAssistdims()!=null && offsetRule.getAssistdims().contains(e)) {
                        offsetEntry.setSelfdim1id(getContext().getMembIdFromCache(e, d.getDim1()));
                    } else {
                        offsetEntry.setSelfdim1id(getContext().getMembIdFromCache(e, modelCacheHelper.getDimension(e).getNoneNumber()));
                    }
                } else if("dim2".equals(getFieldMapped().get(e))) {
                    if(offsetRule.getAssistdims()!=null && offsetRule.getAssistdims().contains(e)) {
                        offsetEntry.setSelfdim2id(getContext().getMembIdFromCache(e, d.getDim2()));
                    } else {
                        offsetEntry.setSelfdim2id(getContext().getMembIdFromCache(e, modelCacheHelper.getDimension(e).getNoneNumber()));
                    }
                } else if("dim3".equals(getFieldMapped().get(e))) {
                    if(offsetRule.getAssistdims()!=null && offsetRule.getAssistdims().contains(e)) {
                        offsetEntry.setSelfdim3id(getContext().getMembIdFromCache(e, d.getDim3()));
                    } else {
                        offsetEntry.setSelfdim3id(getContext().getMembIdFromCache(e, modelCacheHelper.getDimension(e).getNoneNumber()));
                    }
                } else if("dim4".equals(getFieldMapped().get(e))) {
                    if(offsetRule.getAssistdims()!=null && offsetRule.getAssistdims().contains(e)) {
                        offsetEntry.setSelfdim4id(getContext().getMembIdFromCache(e, d.getDim4()));
                    } else {
                        offsetEntry.setSelfdim4id(getContext().getMembIdFromCache(e, modelCacheHelper.getDimension(e).getNoneNumber()));
                    }
                } else if("dim5".equals(getFieldMapped().get(e))) {
                    if(offsetRule.getAssistdims()!=null && offsetRule.getAssistdims().contains(e)) {
                        offsetEntry.setSelfdim5id(getContext().getMembIdFromCache(e, d.getDim5()));
                    } else {
                        offsetEntry.setSelfdim5id(getContext().getMembIdFromCache(e, modelCacheHelper.getDimension(e).getNoneNumber()));
                    }
                } else if("dim6".equals(getFieldMapped().get(e))) {
                    if(offsetRule.getAssistdims()!=null && offsetRule.getAssistdims().contains(e)) {
                        offsetEntry.setSelfdim6id(getContext().getMembIdFromCache(e, d.getDim6()));
                    } else {
                        offsetEntry.setSelfdim6id(getContext().getMembIdFromCache(e, modelCacheHelper.getDimension(e).getNoneNumber()));
                    }
                }
            });
        }

        return offsetEntry;
    }

    /**
     * Details are added only when both sides have rows; a header whose one side is empty gets no
     * detail here, and the case is counted in misMatchCnt. The direction map and the variance
     * settings are attached for the later difference handling and the debit and credit columns.
     */
    private void generateDetailsForAmount(OffsetEntry offsetEntry, OffsetRule offsetRule, List<ReportData> senderData, List<ReportData> recvData)  {
        if(offsetEntry == null || offsetRule == null || senderData == null || recvData == null) {
            return;
        }

        if(senderData.isEmpty() && recvData.isEmpty()) {
            return;
        }

        if (!recvData.isEmpty() && !senderData.isEmpty()) {
            offsetEntry.setAccountDCMap(getContext().getAccountDCMap());
            offsetEntry.setVarhandle(offsetRule.getVarhandle());
            offsetEntry.setVaraccount(offsetRule.getVarhandleAccount());

            ReportData data = null;
            for (ReportData reportData : senderData) {
                data = reportData;

                // Each row becomes a SENDER or RECEIVER detail keyed by entity, internal company,
                // account and dataset ids, with the amount set and quantity null;
                // addOrUpdateDetail decides how repeated keys combine.
                offsetEntry.addOrUpdateDetail(getContext().getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), data.getEntity()),
                        getContext().getMembIdFromCache(SysDimensionEnum.InternalCompany.getNumber(), data.getInternalcompany()),
                        getContext().getMembIdFromCache(SysDimensionEnum.Account.getNumber(), data.getAccount()),
                        data.getDatasetID(),
                        OffsetSourceEnum.SENDER,
                        data.getValue(),
                        null);
            }

            for (ReportData reportData : recvData) {
                data = reportData;
                offsetEntry.addOrUpdateDetail(getContext().getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), data.getEntity()),
                        getContext().getMembIdFromCache(SysDimensionEnum.InternalCompany.getNumber(), data.getInternalcompany()),
                        getContext().getMembIdFromCache(SysDimensionEnum.Account.getNumber(), data.getAccount()),
                        data.getDatasetID(),
                        OffsetSourceEnum.RECEIVER,
                        data.getValue(),
                        null);
            }
        } else {
            // 往来一方数据为空，不生成明细，计入未匹配数
            misMatchCnt++;
        }
    }

    /**
     * Mirrors the amount pass but puts each row's value into the quantity slot, leaving the amount
     * null.
     */
    private void generateDetailsForAmountQty(OffsetEntry offsetEntry, OffsetRule offsetRule, List<ReportData> senderData, List<ReportData> recvData) {
        if(offsetEntry == null || offsetRule == null || senderData == null || recvData == null) {
            return;
        }

        if(senderData.isEmpty() && recvData.isEmpty()) {
            return;
        }

        if (!recvData.isEmpty() && !senderData.isEmpty()) {
            ReportData data = null;
            for (ReportData reportData : senderData) {
                data = reportData;
                offsetEntry.addOrUpdateDetail(getContext().getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), data.getEntity()),
                        getContext().getMembIdFromCache(SysDimensionEnum.InternalCompany.getNumber(), data.getInternalcompany()),
                        getContext().getMembIdFromCache(SysDimensionEnum.Account.getNumber(), data.getAccount()),
                        modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), data.getAccount()).getDatasetId(),  // 数量取科目所属的数据集
                        OffsetSourceEnum.SENDER,
                        null,
                        data.getValue());
            }
            for (ReportData reportData : recvData) {
                data = reportData;
                offsetEntry.addOrUpdateDetail(getContext().getMembIdFromCache(SysDimensionEnum.Entity.getNumber(), data.getEntity()),
                        getContext().getMembIdFromCache(SysDimensionEnum.InternalCompany.getNumber(), data.getInternalcompany()),
                        getContext().getMembIdFromCache(SysDimensionEnum.Account.getNumber(), data.getAccount()),
                        modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), data.getAccount()).getDatasetId(),  // 数量取科目所属的数据集
                        OffsetSourceEnum.RECEIVER,
                        null,
                        data.getValue());
            }
        } else {
            // 往来一方数据为空，不生成明细，计入未匹配数
            misMatchCnt++;
        }
    }

    private ReportData buildReportData(Map<String,Integer> allDimIndex, Map<String,String> fieldMapped, IKDCell cell, Long datasetID){
        if(cell == null || cell.getMeta() == null) {
            return null;
        }

        String[] memberNumbers = cell.getMeta().getNumber();

        ReportData data = new ReportData();
        // Each system dimension's member is read at that dimension's position, so all ten must
        // exist in the dataset; a missing one yields a null index whose unboxing throws
        // NullPointerException.
        data.setEntity(memberNumbers[allDimIndex.get(SysDimensionEnum.Entity.getNumber())]);
        data.setAccount(memberNumbers[allDimIndex.get(SysDimensionEnum.Account.getNumber())]);
        data.setPeriod(memberNumbers[allDimIndex.get(SysDimensionEnum.BudgetPeriod.getNumber())]);
        data.setCurrency(memberNumbers[allDimIndex.get(SysDimensionEnum.Currency.getNumber())]);
        data.setAudittrail(memberNumbers[allDimIndex.get(SysDimensionEnum.AuditTrail.getNumber())]);
        data.setChangetype(memberNumbers[allDimIndex.get(SysDimensionEnum.ChangeType.getNumber())]);
        data.setInternalcompany(memberNumbers[allDimIndex.get(SysDimensionEnum.InternalCompany.getNumber())]);
        data.setMetric(memberNumbers[allDimIndex.get(SysDimensionEnum.Metric.getNumber())]);
        data.setVersion(memberNumbers[allDimIndex.get(SysDimensionEnum.Version.getNumber())]);
        data.setDatatype(memberNumbers[allDimIndex.get(SysDimensionEnum.DataType.getNumber())]);
        // dim1 to dim6 come through the field map and stay null when the field is unmapped or its
        // dimension is absent from this dataset.
        data.setDim1(getDimValue(memberNumbers, allDimIndex, fieldMapped, PRESET_DIMFIELDS[0]));
        data.setDim2(getDimValue(memberNumbers, allDimIndex, fieldMapped, PRESET_DIMFIELDS[1]));
        data.setDim3(getDimValue(memberNumbers, allDimIndex, fieldMapped, PRESET_DIMFIELDS[2]));
        data.setDim4(getDimValue(memberNumbers, allDimIndex, fieldMapped, PRESET_DIMFIELDS[3]));
        data.setDim5(getDimValue(memberNumbers, allDimIndex, fieldMapped, PRESET_DIMFIELDS[4]));
        data.setDim6(getDimValue(memberNumbers, allDimIndex, fieldMapped, PRESET_DIMFIELDS[5]));
        // The value is the cell's decimal; loadAllDataFromOLAP has already dropped null and zero
        // values.
        if(cell.getValue()!=null) {
            data.setValue(cell.getValue().getDecimal());
        }

        return data;
    }

    private String getDimValue(String[] memberNumbers, Map<String,Integer> allDimIndex, Map<String,String> fieldMapped, String dim) {
        // dim is a field name such as dim2; the map turns it into a dimension number, and that
        // dimension's position gives the member; e.g. dim2 mapped to Project at position 7 returns
        // memberNumbers[7].
        String field = fieldMapped.get(dim);
        if(field != null && allDimIndex.get(field)!=null) {
            return memberNumbers[allDimIndex.get(field)];
        } else {
            return null;
        }
    }

    /**
     * 分录 转换 为 动态对象
     */
    public List<DynamicObject> buildOffsetEntryDynamicObject(List<OffsetEntry> entries){
        // Returns null for null or empty input. Each entry gets a new global id, the number S-
        // followed by that id, status SYSGEN, and the current user and time as creator and
        // modifier.
        if(entries == null || entries.isEmpty()){
            return null;
        }

        int size = entries.size();
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        List<DynamicObject> result = new ArrayList<>(16);
        OffsetEntry offsetEntry = null;

        for(int i = 0 ; i< size; i++){
            offsetEntry = entries.get(i);

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_offsetentry");
            dynamicObject.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
            dynamicObject.set("number","S-"+dynamicObject.get("id"));
            dynamicObject.set("model", offsetEntry.getModelid());
            dynamicObject.set("version", offsetEntry.getVersionid());
            dynamicObject.set("datatype", offsetEntry.getDatatypeid());
            dynamicObject.set("cslorg", offsetEntry.getCslorgid());
            dynamicObject.set("offsetorg", offsetEntry.getOffsetorgid());
            dynamicObject.set("period", offsetEntry.getPeriodid());
            dynamicObject.set("audittrail", offsetEntry.getAudittrailid());
            dynamicObject.set("changetype", offsetEntry.getChangetypeid());
            dynamicObject.set("currency", offsetEntry.getCurrencyid());
            dynamicObject.set("metric", offsetEntry.getMetricid());
            dynamicObject.set("metricqty", offsetEntry.getMetricqtyid());
            dynamicObject.set("selfdim1", offsetEntry.getSelfdim1id());
            dynamicObject.set("selfdim2", offsetEntry.getSelfdim2id());
            dynamicObject.set("selfdim3", offsetEntry.getSelfdim3id());
            dynamicObject.set("selfdim4", offsetEntry.getSelfdim4id());
            dynamicObject.set("selfdim5", offsetEntry.getSelfdim5id());
            dynamicObject.set("selfdim6", offsetEntry.getSelfdim6id());
            dynamicObject.set("offsetrule", offsetEntry.getOffsetruleid());
            dynamicObject.set("offsetcatalog", offsetEntry.getOffsetcatalog());
            dynamicObject.set("busmodel", offsetEntry.getBusmodelid());
            dynamicObject.set("status", OffsetEntryStatusEnum.SYSGEN.getIndex());
            dynamicObject.set("modifier", userId);
            dynamicObject.set("modifytime", now);
            dynamicObject.set("creator", userId);
            dynamicObject.set("createtime", now);

            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // Detail rows are numbered from 0 in the entry's detail order; each amount also goes
            // to amountd for a debit account or to amountc for a credit account, by the entry's
            // direction map, and other directions fill only amount.
            int seq = 0;
            for(OffsetEntry.Detail e : offsetEntry.getDetails()) {
                DynamicObject d = new DynamicObject(entryentity.getDynamicObjectType());
                d.set("seq", seq++);
                d.set("myorg", e.getMyorgid());
                d.set("interorg", e.getInterorgid());
                d.set("account", e.getAccountid());
                d.set("source", e.getSource().getIndex());
                d.set("amount", e.getAmount());
                if(AccountDirectionEnum.DEBIT.getIndex() == offsetEntry.getAccountDC(e.getAccountid()).intValue()){
                    d.set("amountd",e.getAmount());
                }else if(AccountDirectionEnum.CREDIT.getIndex() == offsetEntry.getAccountDC(e.getAccountid()).intValue()){
                    d.set("amountc",e.getAmount());
                }
                d.set("amountqty", e.getAmountqty());
                entryentity.add(d);
            }

            result.add(dynamicObject);
        }

        return result;
    }

    public Map<String, Object> getExecuteResult() {
        return executeResult;
    }

    private void setResultMsg(String msg) {
        getExecuteResult().put("msg",msg);
    }

    /**
     * Appends msg directly after the existing text with no separator; the first call simply stores
     * it.
     */
    private void addResultMsg(String msg) {
        String m = (String) getExecuteResult().get("msg");
        if(m == null) {
            getExecuteResult().put("msg",msg);
        } else {
            getExecuteResult().put("msg",m+msg);
        }
    }

    /**
     * Replaces the map that status and messages are written to from then on.
     */
    public void setExecuteResult(Map<String, Object> executeResult) {
        this.executeResult = executeResult;
    }

    // 停止标记
    private boolean isStop(){
        // Reads the flag from the page cache on every call, so a stop set by the page during the
        // run is seen at the next check.
        String startProgress = new PageCache(pageId).get(CACHEKEY_STARTPROPGRESS);
        if (StringUtils.isNotEmpty(startProgress) && startProgress.equals("false")) {
            return true;
        }

        return false;
    }

    /**
     * Opens the page cache by pageId for each write.
     */
    private void putInPageCache(String key, String value) {
        new PageCache(pageId).put(key, value);
    }

    public OffsetExecuteContext getContext() {
        return context;
    }
}
