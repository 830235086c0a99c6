/*
 * Copies cells from a source model into a target model, using the scheme's dimension mapping rows
 * and member maps to choose which source members to read and which target coordinates to write.
 * executeUpload refuses a parallel run on the same source model, may add missing members to target
 * dimensions, logs the run, clears the target range, then reads source pages and hands cell
 * batches to the shared pool, where getMapperCell rewrites coordinates and saveToOlap writes them.
 * checkCover builds the same target range but only reports whether it holds data. A
 * ModelUploadContext carries both model caches and the member maps, which initMembermapperMap
 * loads before any member-list builder reads them.
 */
package kd.epm.eb.business.dataupload;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataupload.entity.DatasetMapperGroup;
import kd.epm.eb.business.dataupload.entity.ModeluploadMapperInfo;
import kd.epm.eb.business.dataupload.entity.ModeluploadMemberMapper;
import kd.epm.eb.business.utils.PageUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;

public class ModelUploadService {
    private static final Log log = LogFactory.getLog(ModelUploadService.class);
    /**
     * Holder idiom: the JVM initialises InnerClass, and so creates the single instance, only on
     * the first getInstance call, and class initialisation makes that creation thread-safe without
     * locking.
     */
    private static class InnerClass {
        private static ModelUploadService instance = new ModelUploadService();
    }

    public static ModelUploadService getInstance() {
        return InnerClass.instance;
    }

    private ModelUploadService() {
    }

    /**
     * Shared by every upload running in this JVM. It is built with 16 core and 16 maximum threads
     * and an unbounded LinkedBlockingQueue. executeUpload throttles itself by polling
     * getActiveCount against ACTIVE_COUNT before it reads each page.
     */
    public static final EBThreadPoolExecutor pool = new EBThreadPoolExecutor(16, 16, 50, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Batch size: each time the running count of read cells reaches a multiple of this value, the
     * collected cells go to one pool task. It is read once at class load from a system property,
     * default 100000, and a non-numeric value makes Integer.parseInt fail so the class cannot
     * initialise.
     */
    private static final int QUERY_COUNT = Integer.parseInt(System.getProperty("eb_modelupload_query_count", "100000"));
    /**
     * Passed as the size argument to PageUtil.getSelectCommandInfoPage2 when a source query is
     * split into pages; read from a system property with default 1.
     */
    private static final int ORG_SIZE = Integer.parseInt(System.getProperty("eb_modelupload_org_size", "1"));
    /**
     * executeUpload sleeps in one-second steps while the pool reports more than this many active
     * threads, before it opens the next source page.
     */
    private static final int ACTIVE_COUNT = 8;

    /**
     * Reports whether the target already holds data in the range an upload would overwrite. It
     * rebuilds the target member lists the same way cleanTargetData does and narrows budget
     * period, version and entity to the page choices. It then issues one read per target dataset
     * of the mapped accounts and returns true as soon as any read yields a row. A dataset whose
     * filter cannot be completed is skipped, and false means none returned data. It throws when no
     * target account survives the mapping.
     */
    public boolean checkCover(Long id, Map<String, String> pageParamMap){
        String tarVersion = pageParamMap.get("tarVersion");
        String org = pageParamMap.get("org");
        String bp = pageParamMap.get("bp");
        DynamicObject modelUpload = BusinessDataServiceHelper.loadSingle(id, "eb_modelupload");
        DynamicObject srcmodel = modelUpload.getDynamicObject("srcmodel");
        DynamicObject srcbiz = modelUpload.getDynamicObject("srcbiz");
        DynamicObject tarbiz = modelUpload.getDynamicObject("tarbiz");
        DynamicObject tarmodel = modelUpload.getDynamicObject("tarmodel");
        long srcModelId = srcmodel.getLong("id");
        IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
        long tarModelId = tarmodel.getLong("id");
        IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(tarModelId);
        ModelUploadContext ctx = new ModelUploadContext(srcModelCache, tarModelCache);
        ctx.setSrcbiz(srcbiz);
        ctx.setTarbiz(tarbiz);
        DynamicObjectCollection dimmapentity = modelUpload.getDynamicObjectCollection("dimmapentity");
        ctx.setDimmapentity(dimmapentity);
        initMembermapperMap(ctx);
        Map<String, List<Member>> tarDimMemberMap = getTraDimMemberMap(ctx);
        Map<String, List<Member>> srcDimMemberMap = getSrcDimMemberMap(ctx);
        Map<String, List<Member>> queryDimmemberMap = buildTarQueryDimMemberMap(ctx, srcDimMemberMap, tarDimMemberMap);
        List<Member> bpMemberList = tarDimMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        // StringUtils.split ignores empty tokens, so "P1,,P2" yields P1 and P2; period members
        // outside this list are dropped from the query.
        List<String> bpMemberStrList = Arrays.asList(StringUtils.split(bp, ","));
        bpMemberList = bpMemberList.stream().filter(e->bpMemberStrList.contains(e.getNumber())).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpMemberList);
        List<Member> verMemberList = tarDimMemberMap.get(SysDimensionEnum.Version.getNumber());
        verMemberList = verMemberList.stream().filter(e->e.getNumber().equals(tarVersion)).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.Version.getNumber(), verMemberList);
        List<Member> tarOrgMembers = tarDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        List<String> orgMemberStrList = Arrays.asList(StringUtils.split(org, ","));
        tarOrgMembers = tarOrgMembers.stream().filter(e->orgMemberStrList.contains(e.getNumber())).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.Entity.getNumber(), tarOrgMembers);

        // 取科目成员
        List<Member> tarAccMemberList = queryDimmemberMap.get(SysDimensionEnum.Account.getNumber());
        // Unlike cleanTargetData, which silently returns at the same point, the cover check
        // refuses a scheme that leaves no target account to query.
        if (CollectionUtils.isEmpty(tarAccMemberList)){
            throw new KDBizException(ResManager.loadKDString("此方案下没有有效的科目映射","ModelUploadService_0","epm-eb-business",new Object[0]));
        }
        // Accounts carry the dataset they belong to, so one read is issued per dataset with only
        // that dataset's accounts as the Account filter.
        Map<Long, List<Member>> tarAccGroupMap = tarAccMemberList.stream().collect(Collectors.groupingBy(Member::getDatasetId));
        for (Map.Entry<Long, List<Member>> datasetEntry : tarAccGroupMap.entrySet()) {
            Long tarDatasetId = datasetEntry.getKey();
            List<Member> tarAccMembers = datasetEntry.getValue();
            List<Dimension> tarDimensions = tarModelCache.getDimensionList(tarDatasetId);
            SelectCommandInfo queryInfo = new SelectCommandInfo();
            Boolean queryFlag =  Boolean.TRUE;
            for (Dimension tarDim:tarDimensions){
                String tarDimNumber = tarDim.getNumber();
                if (SysDimensionEnum.Account.getNumber().equals(tarDimNumber)){
                    List<String> tarAccMemberNumber = tarAccMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    queryInfo.addFilter(tarDimNumber,tarAccMemberNumber.toArray(new String[tarAccMembers.size()]));
                    continue;
                }
                List<Member> members = queryDimmemberMap.get(tarDimNumber);
                // Only the first mapping row whose target dimension matches is consulted; a
                // configured single target member replaces the member list for that dimension.
                Optional<DynamicObject> optDimMapper = dimmapentity.stream().filter(e -> getDimNumber(e.getDynamicObject("tardim")).equals(tarDimNumber)).findFirst();
                if (optDimMapper.isPresent()){
                    // 处理 单值配置
                    DynamicObject dimMapper = optDimMapper.get();
                    String tarmembernumber = getMemberNumber(dimMapper.getDynamicObject("tarmember"));
                    if (StringUtils.isNotBlank(tarmembernumber)){
                        queryInfo.addFilter(tarDimNumber,new String[]{tarmembernumber});
                        continue;
                    }
                }
                // A dimension with neither a fixed member nor any query members makes the dataset
                // unqueryable, so the flag ends the dimension loop and the dataset is skipped.
                if (!CollectionUtils.isEmpty(members)){
                    queryInfo.addFilter(tarDimNumber,members.stream().map(BaseCache::getNumber).collect(Collectors.toList()).toArray(new String[members.size()]));
                    continue;
                }else {
                    queryFlag = Boolean.FALSE;
                    break;
                }
            }
            if (!queryFlag){
                continue;
            }
            //查询金额维度
            queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            // The reader is asked for every dimension of the dataset plus the money measure, so
            // each row is a full cell coordinate.
            queryInfo.setDimensions(Arrays.asList(tarModelCache.getDimensionNums(tarDatasetId)));
            log.info("覆盖校验发起olap#reder查询："+ JSON.toJSONString(queryInfo));
            Dataset tarDataSet = DatasetServiceHelper.getInstance().getDataSet(tarDatasetId);
            // try-with-resources closes the reader on the early return as well as after an empty
            // read; only the existence of a first row is checked.
            try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(tarModelCache.getModelobj(), tarDataSet, queryInfo, new LogStats(this.getClass().getSimpleName()))) {
                if (reader.hasNext()) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 数据上传
     */
    public void executeUpload(Long id, Map<String, String> pageParamMap, IPageCache pageCache){
        // Runs a whole upload synchronously on the calling thread. A refused repeat run or a bad
        // tarVersionId is thrown to the caller. Failures after the log row exists are written to
        // that row instead of being thrown. The progress entry ends at 100 on both success and
        // failure.
        log.info("开始执行数据上传");
        // Progress starts at 5 and the cache key is "eb_modelupload_<id>_" plus the page id; with
        // a null pageCache no progress entry is written anywhere in the run.
        Double progress = 5D;
        String progressKey = "eb_modelupload_"+ id+"_";
        if (pageCache!=null){
            progressKey = progressKey+ pageCache.getPageId();
            CacheServiceHelper.put(progressKey, String.valueOf(progress.intValue()));
        }
        log.info("处理页面参数");
        // 解析页面参数
        String srcVersion = pageParamMap.get("srcVersion");
        String srcVersionName = pageParamMap.get("srcVersionName");
        String tarVersion = pageParamMap.get("tarVersion");
        String tarVersionName = pageParamMap.get("tarVersionName");
        String org = pageParamMap.get("org");
        String orgName = pageParamMap.get("orgName");
        String bp = pageParamMap.get("bp");
        log.info("校验重复执行");
        // Must run before addLog: addLog saves a row with status 3 and the current time, which
        // validRepeatRun counts as a running task for the same source model, so checking
        // afterwards would find this run's own row and refuse.
        validRepeatRun(id);
        DynamicObject modelUpload = BusinessDataServiceHelper.loadSingle(id, "eb_modelupload");
        DynamicObject srcmodel = modelUpload.getDynamicObject("srcmodel");
        DynamicObject srcbiz = modelUpload.getDynamicObject("srcbiz");
        DynamicObject tarbiz = modelUpload.getDynamicObject("tarbiz");
        DynamicObject tarmodel = modelUpload.getDynamicObject("tarmodel");
        DynamicObjectCollection dimmapentity = modelUpload.getDynamicObjectCollection("dimmapentity");
        // The receive parameter decides which target dimensions may get members transferred; a
        // missing or non-numeric tarVersionId fails here with NumberFormatException, before any
        // log row exists.
        Set<String> transferDimNumbers = queryRecParameter(tarmodel.getLong("id"),Long.parseLong(pageParamMap.get("tarVersionId")));
        // Member transfer runs before the log row and outside the main try; transferDimMember
        // catches its own failures and returns one message per dimension it finished, which addLog
        // stores.
        List<String> transferInfo = transferDimMember(transferDimNumbers,srcmodel.getLong("id"),tarmodel.getLong("id"), dimmapentity);
        int totalCnt = 0;
        int successCnt = 0;
        int failCnt = 0;
        DynamicObject dymLog = addLog(id, srcVersionName, tarVersionName, orgName, bp, successCnt, failCnt, transferInfo);
        SaveDataContext saveDataContext = null;
        // Set only in the catch block so that the finally block, which still runs after the catch
        // returns, does not overwrite the failure status with a success status.
        boolean failed = false;
        long start = System.currentTimeMillis();
        try {
            long srcModelId = srcmodel.getLong("id");
            IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
            IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(tarmodel.getLong("id"));
            ModelUploadContext ctx = new ModelUploadContext(srcModelCache, tarModelCache);
            ctx.setSrcbiz(srcbiz);
            ctx.setTarbiz(tarbiz);
            ctx.setDimmapentity(dimmapentity);
            initMembermapperMap(ctx);
            // 源方案模型成员
            Map<String, List<Member>> srcDimMemberMap = getSrcDimMemberMap(ctx);
            // 目标方案模型成员
            Map<String, List<Member>> tarDimMemberMap = getTraDimMemberMap(ctx);

            // 删除目标方案数据
            log.info("开始删除目标数据");
            // The DataUpload save context is placed in OlapContext on this thread before deleting;
            // each batch in saveToOlap places a new one on the thread that runs it.
            saveDataContext = new SaveDataContext(OlapDataAuditEventEnum.DataUpload);
            OlapContext.setSaveDataContext(saveDataContext);
            // The target range is cleared before any source cell is read, so if a later step fails
            // the cleared range is not refilled by this run.
            cleanTargetData(tarVersion, org, bp, srcDimMemberMap, tarDimMemberMap, ctx);
            log.info("删除目标数据完成");
            if (pageCache!=null){
                // 5 plus 9 gives 14; updateProgress stores it and returns the value that later
                // steps add to.
                progress = updateProgress(progress + 9D, progressKey);
            }
            // 源数据查询条件
            Map<String, List<Member>> queryDimmemberMap = buildSrcQueryDimMemberMap(ctx, srcDimMemberMap, tarDimMemberMap);
            // buildSrcQueryDimMemberMap works from the mapping rows only; budget period, version
            // and entity are then replaced with the page selections, taken from the source member
            // lists.
            log.info("预算期间处理");
            // 预算期间的成员处理
            List<Member> bpMemberList = srcDimMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            List<String> bpMemberStrList = Arrays.asList(StringUtils.split(bp, ","));
            bpMemberList = bpMemberList.stream().filter(e->bpMemberStrList.contains(e.getNumber())).collect(Collectors.toList());
            queryDimmemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpMemberList);
            log.info("版本处理");
            //  版本维度的成员处理
            List<Member> verMemberList = srcDimMemberMap.get(SysDimensionEnum.Version.getNumber());
            // Only the source member whose number equals srcVersion is read; if none matches, the
            // Version list is empty and getQueryFlag skips every group.
            verMemberList = verMemberList.stream().filter(e->e.getNumber().equals(srcVersion)).collect(Collectors.toList());
            queryDimmemberMap.put(SysDimensionEnum.Version.getNumber(), verMemberList);
            log.info("组织处理");
            //  公司维度的成员处理
            List<Member> orgMemberList = getSrcOrgMemberList(org, ctx, srcDimMemberMap.get(SysDimensionEnum.Entity.getNumber()));
            // The page lists target entity numbers; getSrcOrgMemberList turns them back into
            // source entities through the entity member map and, unless the row is map-only, by
            // identical number.
            queryDimmemberMap.put(SysDimensionEnum.Entity.getNumber(), orgMemberList);

            // 取科目成员
            List<Member> srcAccMemberList = queryDimmemberMap.get(SysDimensionEnum.Account.getNumber());
            // Same guard as in checkCover, here inside the try, so an empty account set ends the
            // run as a logged failure after the target range has been cleared.
            if (CollectionUtils.isEmpty(srcAccMemberList)){
                throw new KDBizException(ResManager.loadKDString("此方案下没有有效的科目映射","ModelUploadService_0","epm-eb-business",new Object[0]));
            }
            // Resolves every source account number to a target account Member;
            // getDatasetMapperGroups depends on every source account having an entry.
            Map<String, Member> tarAccMemberMap = getTarAccMember(srcAccMemberList, ctx, tarDimMemberMap);
            // A source dataset's accounts may land in several target datasets, so each source
            // dataset is split again into one DatasetMapperGroup per target dataset and queried
            // once per group.
            Map<Long, List<Member>> srcAccGroupMap = srcAccMemberList.stream().collect(Collectors.groupingBy(Member::getDatasetId));
            for (Map.Entry<Long, List<Member>> datasetEntry : srcAccGroupMap.entrySet()) {
                Long srcDatasetId = datasetEntry.getKey();
                List<Member> srcAccMembers = datasetEntry.getValue();
                List<DatasetMapperGroup> dmgList = getDatasetMapperGroups(tarAccMemberMap, srcDatasetId, srcAccMembers);
                for (DatasetMapperGroup dmg : dmgList) {
                    List<Dimension> srcDimensions = srcModelCache.getDimensionList(srcDatasetId);
                    Map<String, Dimension> tarDimensionMap = tarModelCache.getDimensionMap(dmg.getTarDatasetId());
                    SelectCommandInfo queryInfo = new SelectCommandInfo();
                    // getQueryFlag fills queryInfo with one filter per source dimension of the
                    // source dataset; false means some dimension ended with no member, and the
                    // group is skipped without error.
                    Boolean queryFlag = getQueryFlag(dmg, ctx, queryDimmemberMap, srcDatasetId, srcAccMembers, srcDimensions, tarDimensionMap, queryInfo);
                    if (!queryFlag){
                        continue;
                    }
                    Dataset srcDataSet = DatasetServiceHelper.getInstance().getDataSet(srcDatasetId);
                    // The query is split into pages, each read and awaited separately before the
                    // next page is opened.
                    List<SelectCommandInfo> subList = PageUtil.getSelectCommandInfoPage2(queryInfo, ORG_SIZE, Integer.MAX_VALUE);
                    for (SelectCommandInfo sci : subList) {
                        //查询金额维度
                        sci.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                        sci.setDimensions(Arrays.asList(srcModelCache.getDimensionNums(srcDatasetId)));
                        ShrekOlapReader srcReader = ShrekOlapServiceHelper.queryReader(srcModelCache.getModelobj(), srcDataSet, sci, new LogStats(this.getClass().getSimpleName()));
                        // Throttling happens once per page, before its reader is drained; inside
                        // the page, batches are submitted without checking the pool again.
                        while (pool.getPoolExecutor().getActiveCount() > ACTIVE_COUNT) {
                            // 获取当前线程池中活动线程的近似数量，当活动线程数大于指定数量时，等待1秒钟
                            TimeUnit.SECONDS.sleep(1);
                        }
                        // totalCnt keeps growing across pages and groups, so batch edges follow
                        // the running total: with QUERY_COUNT 100000, a page that starts at
                        // totalCnt 150000 submits its first batch after 50000 cells, when the
                        // total reaches 200000.
                        List<IKDCell> cells = new ArrayList<>(10);
                        List<Future<Integer>> futures = new ArrayList<>(10);
                        try (ShrekOlapReader reader = srcReader) {
                            while (reader.hasNext()) {
                                Object[] row = reader.next();
                                IKDCell cell = KDCell.of(row);
                                // KDCell.of can return null for a row; such rows are neither
                                // counted in totalCnt nor mapped.
                                if (cell == null) {
                                    continue;
                                }
                                totalCnt = totalCnt + 1;
                                cells.add(cell);
                                if (totalCnt % QUERY_COUNT == 0) {
                                    // The task gets its own copy because cells is cleared and
                                    // refilled right after submission while the task may still be
                                    // running.
                                    ArrayList<IKDCell> newCells = new ArrayList<>(cells);
                                    // The login IP of the calling request is read here and set on
                                    // the RequestContext of the pool thread before doService runs.
                                    String loginIP = RequestContext.getOrCreate().getLoginIP();
                                    Future<Integer> future = pool.submit(() -> {
                                        RequestContext.getOrCreate().setLoginIP(loginIP);
                                        return doService(newCells, srcDataSet, dmg.getTarDatasetId(), tarAccMemberMap, tarVersion, tarDimMemberMap, queryDimmemberMap, ctx);
                                    });
                                    futures.add(future);
                                    cells.clear();
                                }
                            }
                        }
                        // Cells left after the reader ends, fewer than a full batch, are submitted
                        // as one last task for this page.
                        if (!cells.isEmpty()) {
                            ArrayList<IKDCell> newCells = new ArrayList<>(cells);
                            String loginIP = RequestContext.getOrCreate().getLoginIP();
                            Future<Integer> future = pool.submit(() -> {
                                RequestContext.getOrCreate().setLoginIP(loginIP);
                                return doService(newCells, srcDataSet, dmg.getTarDatasetId(), tarAccMemberMap, tarVersion, tarDimMemberMap, queryDimmemberMap, ctx);
                            });
                            futures.add(future);
                            cells.clear();
                        }
                        // Each finished future adds 100 divided by the page count, so with 4 pages
                        // each adds 25. Because updateProgress caps at 99, the stored value stops
                        // at 99 until the finally block writes 100.
                        Double step = 100D / subList.size() * 1D;
                        for (Future<Integer> future : futures) {
                            try {
                                // Futures are awaited in submission order. The first one that
                                // failed is rethrown as KDBizException, the rest of the page is
                                // not awaited, and the outer catch records the failure.
                                Integer futureResult = future.get();
                                if (pageCache!=null){
                                    progress = updateProgress(progress + step, progressKey);
                                }
                                // doService returns how many cells were mapped and written, so
                                // successCnt counts cells written while totalCnt counts cells
                                // read.
                                successCnt = successCnt + futureResult;
                            } catch (Exception ex) {
                                log.error("数据传输失败:" + ex.getMessage(), ex);
                                throw new KDBizException(ResManager.loadResFormat("数据传输失败%1","ModelUploadService_4","epm-eb-business",new Object[]{ex.getMessage()}));
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            // The run ends here on any exception from the steps above: the log row gets status 2
            // with the counts so far and the progress entry is set to 100.
            log.error("数据上传异常:" + ExceptionUtils.getStackTrace(e), e);
            failed = true;
            updateFailLog(totalCnt, successCnt, dymLog, e);
            if (pageCache!=null){
                progress = 100D;
                CacheServiceHelper.put(progressKey, String.valueOf(progress.intValue()));
            }
            return;
        } finally {
            long end = System.currentTimeMillis();
            log.info("查询数据总数：" + totalCnt + ", 成功映射数量：" + successCnt +"失败数量：" + failCnt +"传输耗时："+ (end - start));
            // On success the log is written from finally, after every future of every page has
            // been awaited, so it holds the final counts.
            if (!failed) {
                updateSuccessLog(totalCnt, successCnt, dymLog);
            }
            if (pageCache!=null){
                progress = 100D;
                CacheServiceHelper.put(progressKey, String.valueOf(progress.intValue()));
            }
        }
    }

    /**
     * Worker body for one batch, run on a pool thread. It maps the cells to target coordinates,
     * writes them to the target dataset when any survived, and returns the number mapped, which is
     * zero when every cell was dropped. The list cleared at the end is the task's private copy.
     */
    private Integer doService(List<IKDCell> cells,Dataset srcDataSet,Long tarDataSetId, Map<String, Member> tarAccMemberMap,
                              String tarVersion, Map<String, List<Member>> tarDimMemberMap, Map<String, List<Member>> queryDimmemberMap, ModelUploadContext ctx) {
        log.info("doService-size:" + cells.size());
        int successCount =0;
        List<IKDCell> newCells = getMapperCell(cells, srcDataSet.getId(), tarDataSetId, tarAccMemberMap, tarVersion, ctx, tarDimMemberMap, queryDimmemberMap);
        successCount = successCount + newCells.size();
        if (!newCells.isEmpty()) {
            saveToOlap(tarDataSetId, newCells, ctx.getTarModelCache());
        }
        cells.clear();
        return successCount;
    }

    /**
     * 删除目标方案数据
     */
    private void cleanTargetData(String tarVersion, String org, String bp,
                                 Map<String, List<Member>> srcDimMemberMap, Map<String, List<Member>> tarDimMemberMap, ModelUploadContext ctx) {
        // 目标数据查询条件
        Map<String, List<Member>> queryDimmemberMap = buildTarQueryDimMemberMap(ctx, srcDimMemberMap, tarDimMemberMap);
        // 预算期间的成员处理
        List<Member> bpMemberList = tarDimMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        // Budget period, version and entity lists replace what buildTarQueryDimMemberMap produced
        // for them. They are taken from the target leaf members chosen on the page, so only the
        // selected target version, periods and entities are cleared.
        List<String> bpMemberStrList = Arrays.asList(StringUtils.split(bp, ","));
        bpMemberList = bpMemberList.stream().filter(e->bpMemberStrList.contains(e.getNumber())).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpMemberList);
        //  版本维度的成员处理
        List<Member> verMemberList = tarDimMemberMap.get(SysDimensionEnum.Version.getNumber());
        verMemberList = verMemberList.stream().filter(e->e.getNumber().equals(tarVersion)).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.Version.getNumber(), verMemberList);
        //  公司维度的成员处理
        List<Member> tarOrgMembers = tarDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        List<String> orgMemberStrList = Arrays.asList(StringUtils.split(org, ","));
        tarOrgMembers = tarOrgMembers.stream().filter(e->orgMemberStrList.contains(e.getNumber())).collect(Collectors.toList());
        queryDimmemberMap.put(SysDimensionEnum.Entity.getNumber(), tarOrgMembers);

        // 取科目成员
        List<Member> tarAccMemberList = queryDimmemberMap.get(SysDimensionEnum.Account.getNumber());
        // No target account means nothing to clear, and the method returns without error.
        if (CollectionUtils.isEmpty(tarAccMemberList)){
            return;
        }
        Map<Long, List<Member>> tarAccGroupMap = tarAccMemberList.stream().collect(Collectors.groupingBy(Member::getDatasetId));
        for (Map.Entry<Long, List<Member>> datasetEntry : tarAccGroupMap.entrySet()) {
            Long tarDatasetId = datasetEntry.getKey();
            List<Member> tarAccMembers = datasetEntry.getValue();
            List<Dimension> tarDimensions = ctx.getTarModelCache().getDimensionList(tarDatasetId);
            Boolean queryFlag =  Boolean.TRUE;
            // deleteRange maps each target dimension number to the member numbers to delete, built
            // per dataset the same way checkCover builds its read filter.
            Map<String, Set<String>> deleteRange = new HashMap<>(16);
            Set<String> metricNumberSet = Sets.newHashSet();
            for (Dimension tarDim:tarDimensions){
                String tarDimNumber = tarDim.getNumber();
                if (SysDimensionEnum.Account.getNumber().equals(tarDimNumber)){
                    List<String> tarAccMemberNumber = tarAccMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    deleteRange.put(tarDimNumber,new HashSet<>(tarAccMemberNumber));
                    continue;
                }
                List<Member> members = queryDimmemberMap.get(tarDimNumber);
                // Metric numbers are collected from the query map before any single-member
                // override, because deletion runs once per metric rather than filtering on the
                // Metric dimension.
                if (SysDimensionEnum.Metric.getNumber().equals(tarDimNumber)){
                    metricNumberSet.addAll(members.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
                Optional<DynamicObject> optDimMapper = ctx.getDimmapentity().stream().filter(e -> getDimNumber(e.getDynamicObject("tardim")).equals(tarDimNumber)).findFirst();
                if (optDimMapper.isPresent()){
                    DynamicObject dimMapper = optDimMapper.get();
                    String tarmembernumber = getMemberNumber(dimMapper.getDynamicObject("tarmember"));
                    if (StringUtils.isNotBlank(tarmembernumber)){
                        deleteRange.put(tarDimNumber,Sets.newHashSet(tarmembernumber));
                        continue;
                    }
                }
                // A dimension left without members skips deletion for this dataset entirely rather
                // than deleting with a partial range.
                if (CollectionUtils.isEmpty(members)){
                    queryFlag = Boolean.FALSE;
                    break;
                }
                List<String> memberList = members.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                deleteRange.put(tarDimNumber,new HashSet<>(memberList));
            }
            if(queryFlag){
                log.info("数据清除olap#reader清数："+JSON.toJSONString(deleteRange));
                // One deleteData call per metric with the same range minus the Metric key, so
                // metrics M1 and M2 give two calls. With no Metric members collected, nothing is
                // deleted for this dataset.
                for (String metricNumber : metricNumberSet) {
                    //添加指标之后的清数逻辑
                    deleteRange.remove(SysDimensionEnum.Metric.getNumber());
                    ShrekOlapServiceHelper.deleteData(ctx.getTarModelCache().getModelobj().getId(), tarDatasetId,deleteRange,metricNumber);
                }
            }

        }
    }

    /**
     * 更新成功日志
     */
    private void updateSuccessLog(int totalCnt, int successCnt, DynamicObject dymLog) {
        // Status 1 marks success; failcount is the number of read cells that mapping dropped.
        dymLog.set("status",1);
        dymLog.set("successcount",successCnt);
        dymLog.set("failcount",totalCnt - successCnt);
        SaveServiceHelper.save(new DynamicObject[]{dymLog});
    }

    /**
     * 更新异常日志
     */
    private void updateFailLog(int totalCnt, int successCnt, DynamicObject dymLog, Exception e) {
        // Status 2 marks failure; the message is cut to its first 200 characters, and a null
        // message is stored as null.
        dymLog.set("status",2);
        dymLog.set("successcount",successCnt);
        dymLog.set("failcount",totalCnt - successCnt);
        String failmsg = e.getMessage();
        if (e.getMessage()!=null && e.getMessage().length()>200){
            failmsg = StringUtils.substring(e.getMessage(),0,200);
        }
        dymLog.set("failmsg",failmsg);
        SaveServiceHelper.save(new DynamicObject[]{dymLog});
    }

    /**
     * Builds the source read filter for one DatasetMapperGroup. For each source dimension of the
     * source dataset it adds the member numbers to read. It returns false as soon as a dimension
     * has none, and then queryInfo is left partly filled and is not used.
     */
    private Boolean getQueryFlag(DatasetMapperGroup dmg, ModelUploadContext ctx, Map<String, List<Member>> queryDimmemberMap,
                                 Long srcDatasetId, List<Member> srcAccMembers, List<Dimension> srcDimensions, Map<String, Dimension> tarDimensionMap, SelectCommandInfo queryInfo) {
        Boolean queryFlag = Boolean.TRUE;
        // The target dataset's views, keyed by dimension number, decide which target members count
        // as existing when source members are matched by number.
        Map<String, Long> viewMap = ctx.getTarModelCache().getViewsByDataSet(dmg.getTarDatasetId());
        for (Dimension srcDim:srcDimensions){
            String srcDimNumber = srcDim.getNumber();
            if (SysDimensionEnum.Account.getNumber().equals(srcDimNumber)){
                List<String> srcMemberNumbers = srcAccMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                // A mapping row whose source dimension is Account must exist, or get() throws
                // NoSuchElementException.
                DynamicObject accMapper = ctx.getDimmapentity().stream().filter(e -> getDimNumber(e.getDynamicObject("srcdim")).equals(srcDimNumber)).findFirst().get();
                boolean maponly = accMapper.getBoolean("maponly");
                // With no account member map and map-only off, accounts are matched by number, so
                // only source accounts that are leaves of this group's target dataset are read.
                if (accMapper.getDynamicObject("membermap")==null && !maponly){
                    List<Member> tarAccMembers = ctx.getTarModelCache().getMembers(viewMap.get(SysDimensionEnum.Account.getNumber()), SysDimensionEnum.Account.getNumber());
                    Set<String> tarMemNumberSet = tarAccMembers.stream().filter(e -> e.isLeaf() && e.getDatasetId().equals(dmg.getTarDatasetId())).map(e -> e.getNumber()).collect(Collectors.toSet());
                    srcMemberNumbers = srcMemberNumbers.stream().filter(e -> tarMemNumberSet.contains(e)).collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(srcMemberNumbers)){
                        log.warn("数据集:["+srcDatasetId+"]关联的维度["+srcDimNumber+"]没有维度成员");
                        queryFlag = Boolean.FALSE;
                        break;
                    }
                }
                // Accounts are read as given when a member map exists or map-only is on, otherwise
                // after the leaf filter above.
                queryInfo.addFilter(srcDimNumber,srcMemberNumbers.toArray(new String[srcMemberNumbers.size()]));
                continue;
            }
            List<Member> members = queryDimmemberMap.get(srcDimNumber);
            if (CollectionUtils.isEmpty(members)){
                log.warn("数据集:["+srcDatasetId+"]关联的维度["+srcDimNumber+"]没有维度成员");
                queryFlag = Boolean.FALSE;
                break;
            }
            String tardimnumber = null;
            Optional<DynamicObject> optDimMapper = ctx.getDimmapentity().stream().filter(e -> getDimNumber(e.getDynamicObject("srcdim")).equals(srcDimNumber)).findFirst();
            if (optDimMapper.isPresent()){
                DynamicObject dimMapper = optDimMapper.get();
                boolean maponly = dimMapper.getBoolean("maponly");
                tardimnumber = getDimNumber(dimMapper.getDynamicObject("tardim"));
                String srcmembernumber = getMemberNumber(dimMapper.getDynamicObject("srcmember"));
                // A configured single source member replaces the whole member list for this
                // dimension.
                if (StringUtils.isNotBlank(srcmembernumber)){
                    queryInfo.addFilter(srcDimNumber,new String[]{srcmembernumber});
                    continue;
                }
                DynamicObject membermap = dimMapper.getDynamicObject("membermap");
                Set<String> srcMapMember = Sets.newHashSet();
                // Source numbers that the member map covers; the check below only asks whether the
                // dimension's root is among them.
                if (membermap!=null){
                    long membermapId = membermap.getLong("id");
                    ModeluploadMapperInfo modeluploadMapperInfo = ctx.getMapperInfoMap().get(membermapId);
                    if (modeluploadMapperInfo!=null){
                        srcMapMember = modeluploadMapperInfo.getMapperList().stream().map(ModeluploadMemberMapper::getSrcmembernumber).collect(Collectors.toSet());
                    }
                }
                Dimension srcDimension = ctx.getSrcModelCache().getDimension(srcDimNumber);
                String rootNumber = srcDimension.getRootMember().get(0).getNumber();
                // With no member map, or a map that does not cover the root, every query member
                // except the root is read. The internal company dimension removes ICTotal instead.
                // Members Root, A and B give A and B.
                if (membermap==null || !srcMapMember.contains(rootNumber)){
                    List<String> qMember = members.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    if (SysDimensionEnum.InternalCompany.getNumber().equals(srcDimNumber)){
                        qMember.remove("ICTotal");
                    }else{
                        qMember.remove(rootNumber);
                    }
                    // Without a member map and with map-only off, the list is cut further to
                    // numbers that are leaves of the target dimension in the target view; an empty
                    // result skips the group.
                    if (membermap==null && !maponly  && StringUtils.isNotBlank(tardimnumber)){
                        Set<String> tarMemNumberSet = ctx.getTarModelCache().getMembers(viewMap.get(tardimnumber), tardimnumber)
                                .stream().filter(Member::isLeaf).map(e -> e.getNumber()).collect(Collectors.toSet());
                        qMember = qMember.stream().filter(e -> tarMemNumberSet.contains(e)).collect(Collectors.toList());
                        if (CollectionUtils.isEmpty(qMember)){
                            log.warn("数据集:["+srcDatasetId+"]关联的维度["+srcDimNumber+"]没有维度成员");
                            queryFlag = Boolean.FALSE;
                            break;
                        }
                    }
                    queryInfo.addFilter(srcDimNumber,qMember.toArray(new String[0]));
                    continue;
                }
            }
            // When the root is mapped and the mapped target dimension is absent from the target
            // dataset, only the source root is read: parentId 0, or ICTotal for internal company.
            // validMember later rejects any other cell for the same case.
            if (StringUtils.isNotBlank(tardimnumber) && !tarDimensionMap.containsKey(tardimnumber)){
                Member rootMember = members.stream().filter(e -> e.getParentId().equals(0L)
                        || (SysDimensionEnum.InternalCompany.getNumber().equals(srcDimNumber) && "ICTotal".equals(e.getNumber()))).findFirst().get();
                queryInfo.addFilter(srcDimNumber,new String[]{rootMember.getNumber()});
                continue;
            }
            // Reached for dimensions without a mapping row, or with a mapped root whose target
            // dimension is present. In these cases all query members are read, root included.
            List<String> qMember = members.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            queryInfo.addFilter(srcDimNumber,qMember.toArray(new String[0]));
        }
        return queryFlag;
    }

    /**
     * Groups a source dataset's accounts by the dataset of their target account. Accounts A1 and
     * A2 mapped to targets in datasets 10 and 20 give two groups with the same source dataset.
     */
    private List<DatasetMapperGroup> getDatasetMapperGroups(Map<String, Member> tarAccMemberMap, Long srcDatasetId, List<Member> srcAccMembers) {
        Map<Long, List<Member>> srcAccMemberMap = Maps.newHashMapWithExpectedSize(20);
        for (Member srcAccMember : srcAccMembers) {
            Member tarAccMember = tarAccMemberMap.get(srcAccMember.getNumber());
            // Every source account must have an entry in tarAccMemberMap; a missing one throws
            // NullPointerException here.
            Long tardatasetId = tarAccMember.getDatasetId();
            List<Member> accMembers = srcAccMemberMap.computeIfAbsent(tardatasetId, v -> new ArrayList<>(10));
            accMembers.add(srcAccMember);
        }
        List<DatasetMapperGroup> dmgList = new ArrayList<>(10);
        for (Map.Entry<Long, List<Member>> entry : srcAccMemberMap.entrySet()) {
            DatasetMapperGroup dmg = new DatasetMapperGroup(srcDatasetId, entry.getValue(), entry.getKey());
            dmgList.add(dmg);
        }
        return dmgList;
    }

    /**
     * Creates and saves the run's log row at once with status 3, which validRepeatRun treats as
     * running until updateSuccessLog or updateFailLog changes it.
     */
    private DynamicObject addLog(Long id, String srcVersionName, String tarVersionName, String orgName, String bp, int successCnt, int failCnt, List<String> transferInfo) {
        log.info("新增上传日志");
        DynamicObject dymLog = BusinessDataServiceHelper.newDynamicObject("eb_modelupload_log");
        dymLog.set("modelupload",id);
        dymLog.set("status",3);
        dymLog.set("successcount",successCnt);
        dymLog.set("failcount",failCnt);
        dymLog.set("createrfield",UserUtils.getUserId());
        dymLog.set("createdatefield",new Date());
        dymLog.set("org",orgName);
        dymLog.set("bp",bp);
        dymLog.set("srcversion",srcVersionName);
        dymLog.set("tarversion",tarVersionName);
        // Transfer messages are stored joined with ";" and only when at least one dimension was
        // transferred.
        if (!transferInfo.isEmpty()){
            dymLog.set("transferinfo",String.join(";",transferInfo));
        }
        SaveServiceHelper.save(new DynamicObject[]{dymLog});
        return dymLog;
    }

    /**
     * 校验上传任务不能被重复执行
     */
    public void validRepeatRun(Long id){
        // A run counts as active when its log row has status 3 and was created within the last 10
        // minutes; a row left at status 3 stops blocking once it is older than that.
        Date limitTime = DateUtils.addMinutes(new Date(),-10);
        String sql = "select fmodelupload,forg from t_eb_modelupload_log where fstatus='3' and fcreatedatefield > ?";
        List<Long> modeluploadIds = new ArrayList<>(16);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql, new Object[]{limitTime})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                modeluploadIds.add(row.getLong("fmodelupload"));
            }
        }
        if (modeluploadIds.isEmpty())
        {
            return;
        }
        // Active runs are compared by source model, not by scheme id, so an active run of any
        // scheme reading the same source model blocks this one.
        DynamicObjectCollection idColl = QueryServiceHelper.query("eb_modelupload", "srcmodel", new QFilter[]{new QFilter("id", "in", modeluploadIds)});
        // 同一个模型映射，按同时一个任务判定
        Set<Long> executeSrcModelIds = idColl.stream().map(e -> e.getLong("srcmodel")).collect(Collectors.toSet());
        DynamicObject modelUpload = BusinessDataServiceHelper.loadSingle(id, "eb_modelupload");
        long srcmodelId = modelUpload.getDynamicObject("srcmodel").getLong("id");
        if (executeSrcModelIds.contains(srcmodelId)){
            throw new KDBizException(ResManager.loadKDString("此源体系有正在执行中的任务，请稍后再试","ModelUploadService_1","epm-eb-business",new Object[0]));
        }
    }

    /**
     * Writes one batch of mapped cells into the target dataset through a shrek saver, which
     * try-with-resources closes after the last add.
     */
    private void saveToOlap(Long tarDatasetId, List<IKDCell> newCells, IModelCacheHelper tarModelCache) {
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-modelupload");
        stats.addInfo("data_size:"+ newCells.size());
        // Cell coordinates come from getMapperCell in getDimensionList(tarDatasetId) order and are
        // passed against getDimensionNums(tarDatasetId), so both must list the dimensions in the
        // same order.
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(tarDatasetId);
        SaveDataContext saveDataContext = new SaveDataContext(OlapDataAuditEventEnum.DataUpload);
        OlapContext.setSaveDataContext(saveDataContext);
        //shrek创建保存器
        try (IShrekSave shrekOlapSave = ShrekOlapServiceHelper.saveData(tarModelCache.getModelobj(), dataSet, tarModelCache.getDimensionNums(tarDatasetId),ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
            // 遍历添加数据（成员值与维度一一对应）
            for (IKDCell cell : newCells) {
                // 1.获取单元格的自然坐标（成员值与维度一一对应）
                String[] numbers = cell.getMeta().getNumber();
                // 2.动态写入
                shrekOlapSave.add(numbers, cell.getValue().getValue());
            }
        }
        // 清空
        newCells.clear();
    }

    /**
     * 获取映射后的单元格
     */
    private List<IKDCell> getMapperCell(List<IKDCell> cells, Long srcDatasetId, Long tarDatasetId, Map<String, Member> tarAccMemberMap, String tarVersion,
                                        ModelUploadContext ctx, Map<String, List<Member>> tarDimMemberMap, Map<String, List<Member>> queryDimmemberMap) {
        // Turns source cells into target cells. Each cell's numbers are matched to the source
        // dataset's dimensions by position, the cell is checked by validMember, and each target
        // dimension then gets a member by a fixed order of rules. A cell with any unresolved
        // dimension is logged and dropped. A target dimension with no mapping row aborts the whole
        // batch.
        List<Dimension> srcDimensions = ctx.getSrcModelCache().getDimensionList(srcDatasetId);
        Map<String, Dimension> srcDimensionMap = ctx.getSrcModelCache().getDimensionMap(srcDatasetId);
        List<Dimension> tarDimensions = ctx.getTarModelCache().getDimensionList(tarDatasetId);
        Map<String, Dimension> tarDimensionMap = ctx.getTarModelCache().getDimensionMap(tarDatasetId);
        // 目标维度映射map
        Map<String, DynamicObject> tarDimEntityMap = ctx.getDimmapentity().stream()
                .collect(Collectors.toMap(e->{
                    // Rows are keyed by target dimension number, with rows that lack one under a
                    // null key. When two rows share a target dimension the later row wins, unlike
                    // the findFirst lookups elsewhere.
                    DynamicObject tardim = e.getDynamicObject("tardim");
                    if (tardim!=null){
                        return tardim.getString("number");
                    }
                    return null;
                }, e -> e, (oldv, newv) -> newv));
        List<IKDCell> newCells = new ArrayList<>(cells.size());
        for (IKDCell cell : cells) {
            Map<String, String> srcMemberMap = new HashMap<>(16);
            String[] number = cell.getMeta().getNumber();
            // Positional: number[i] belongs to the i-th source dimension, relying on the read
            // having requested getDimensionNums(srcDatasetId) in that order.
            for (int i=0;i<srcDimensions.size();i++){
                String srcDimNumber = srcDimensions.get(i).getNumber();
                srcMemberMap.put(srcDimNumber,number[i]);
            }
            // 源维度成员校验
            Boolean saveFlag = validMember(ctx.getDimmapentity(), queryDimmemberMap, srcDimensionMap, tarDimensionMap, cell, srcMemberMap);
            if (!saveFlag){
                continue;
            }
            List<String> tarMemberNumberList = new ArrayList<>(tarDimensions.size());
            for (Dimension dimension : tarDimensions) {
                String tarDimNumber = dimension.getNumber();
                // Version is always forced to the page's target version, and budget period copies
                // the source member number unchanged.
                if (SysDimensionEnum.Version.getNumber().equals(tarDimNumber)){
                    tarMemberNumberList.add(tarVersion);
                    continue;
                }
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(tarDimNumber)){
                    tarMemberNumberList.add(srcMemberMap.get(tarDimNumber));
                    continue;
                }
                // 维度映射
                DynamicObject dimMapper = tarDimEntityMap.get(tarDimNumber);
                // A target dimension without a mapping row fails the whole batch, which fails its
                // future and ends the upload.
                if (dimMapper==null){
                    log.error("目标维度没有配置维度映射:"+tarDimNumber);
                    throw new KDBizException(ResManager.loadResFormat("目标维度没有配置维度映射:%1","ModelUploadService_2","epm-eb-business",new Object[]{tarDimNumber}));
                }
                // 源维度编码
                String srcdimnumber = getDimNumber(dimMapper.getDynamicObject("srcdim"));
                // A mapping row naming a source dimension missing from this source dataset gets
                // the target dimension's none member.
                if (StringUtils.isNotBlank(srcdimnumber) && !srcDimensionMap.containsKey(srcdimnumber)){
                    // 源方案没有此维度，取目标根节点
                    tarMemberNumberList.add(dimension.getNoneNumber());
                    continue;
                }
                // No source dimension on the row: the configured target member is used, or an
                // empty string if none is set.
                if (StringUtils.isBlank(srcdimnumber)){
                    // 没有维度映射，返回配置的单值
                    String tarmembernumber = getMemberNumber(dimMapper.getDynamicObject("tarmember"));
                    tarMemberNumberList.add(tarmembernumber);
                    continue;
                }
                // 查询映射成员
                String srcMemberNumber = srcMemberMap.get(srcdimnumber);
                // Resolution order from here is member map entry, then configured target member,
                // then a target member with the same number. If all three give nothing, the cell
                // is dropped. Source entity E01 with no map entry and no configured member lands
                // on E01 when the target list has it.
                String memberMapperNumber = getMemberMapperTarNumber(ctx, dimMapper, srcMemberNumber);
                // 科目成员校验
                if (SysDimensionEnum.Account.getNumber().equals(tarDimNumber) && StringUtils.isNotBlank(memberMapperNumber)){
                    // An account mapped to a target account of another dataset belongs to a
                    // different write, so the cell is dropped.
                    Member member = ctx.getTarModelCache().getMember(SysDimensionEnum.Account.getNumber(), memberMapperNumber);
                    if (member==null || !tarDatasetId.equals(member.getDatasetId())){
                        saveFlag = Boolean.FALSE;
                        break;
                    }
                }
                if (StringUtils.isNotBlank(memberMapperNumber)){
                    // 取成员映射
                    tarMemberNumberList.add(memberMapperNumber);
                    continue;
                }
                String tarmembernumber = getMemberNumber(dimMapper.getDynamicObject("tarmember"));
                if (!StringUtils.isBlank(tarmembernumber)){
                    // 取配置的成员
                    tarMemberNumberList.add(tarmembernumber);
                    continue;
                }
                String sameMapperNumber = getSameMapperNumber(tarDimMemberMap, tarDimNumber, tarDatasetId, dimMapper, srcMemberNumber, ctx);
                if (StringUtils.isNotBlank(sameMapperNumber)){
                    tarMemberNumberList.add(sameMapperNumber);
                    continue;
                }
                saveFlag = Boolean.FALSE;
                break;
            }
            if (!saveFlag){
                log.info("成员映射不上："+ JSON.toJSONString(cell));
                continue;
            }
            String[] members = tarMemberNumberList.toArray(new String[tarMemberNumberList.size()]);
            // Only the coordinates change; the source value object is reused for the new cell.
            IKDCell newCell = KDCell.of(members);
            newCell.setValue(cell.getValue());
            newCells.add(newCell);
        }
        return newCells;
    }

    /**
     * 源维度成员校验
     */
    private Boolean validMember(DynamicObjectCollection dimmapentity, Map<String, List<Member>> queryDimmemberMap, Map<String, Dimension> srcDimensionMap, Map<String, Dimension> tarDimensionMap, IKDCell cell, Map<String, String> srcMemberMap) {
        // 非根成员
        for (DynamicObject mapEntity : dimmapentity) {
            // A cell passes unless some mapping row's source dimension is in the source dataset
            // while its named target dimension is not in the target dataset. For such a row the
            // cell must hold the root, parentId 0 or ICTotal, matching the root-only read that
            // getQueryFlag issues for that case.
            String srcdimnumber = getDimNumber(mapEntity.getDynamicObject("srcdim"));
            String tardimnumber = getDimNumber(mapEntity.getDynamicObject("tardim"));
            if (srcDimensionMap.containsKey(srcdimnumber) && !tarDimensionMap.containsKey(tardimnumber)){
                if (StringUtils.isNotBlank(tardimnumber)){
                    String srcMemberNumber = srcMemberMap.get(srcdimnumber);
                    List<Member> srcMembers = queryDimmemberMap.get(srcdimnumber);
                    // The cell's member must be in the query list for that dimension, otherwise
                    // get() throws NoSuchElementException.
                    Member srcMember = srcMembers.stream().filter(e -> e.getNumber().equals(srcMemberNumber)).findFirst().get();
                    if (srcMember.getParentId()>0L && !(SysDimensionEnum.InternalCompany.getNumber().equals(srcdimnumber) && "ICTotal".equals(srcMemberNumber))){
                        log.info("此条数据不是根成员："+JSON.toJSONString(cell));
                        return Boolean.FALSE;
                    }
                }
            }
        }
        return Boolean.TRUE;
    }

    private String getSameMapperNumber(Map<String, List<Member>> tarDimMemberMap, String tarDimNumber, Long tarDatasetId,
                                       DynamicObject dimMapper, String srcMemberNumber, ModelUploadContext ctx) {
        // Falls back to a target member whose number equals the source member's; map-only rows
        // never use this and return "", which getMapperCell treats as unresolved.
        boolean maponly = dimMapper.getBoolean("maponly");
        if (maponly){
            //  选择maponly时 不计算相同成员
            return "";
        }
        // Target lists hold leaf members only, except Account, which holds every account of the
        // target business model's datasets.
        List<Member> tarMemberList = tarDimMemberMap.get(tarDimNumber);
        DynamicObject membermap = dimMapper.getDynamicObject("membermap");
        if (membermap!=null){
            // 有成员映射，取无set的成员。
            ModeluploadMapperInfo modeluploadMapperInfo = ctx.getMapperInfoMap().get(membermap.getLong("id"));
            if (modeluploadMapperInfo!=null){
                Set<String> srcMapperMemberSet = modeluploadMapperInfo.getMapperList().stream().map(ModeluploadMemberMapper::getSrcmembernumber).collect(Collectors.toSet());
                Set<String> tarMapperMemberSet = modeluploadMapperInfo.getMapperList().stream().map(ModeluploadMemberMapper::getTarmembernumber).collect(Collectors.toSet());
                log.info("过滤前tarMemberList_size:"+tarMemberList.size());
                // Numbers used on either side of the member map are excluded, so a mapped number
                // never also matches by identity. With map A to B and target leaves A, B and C,
                // source C resolves to C while source B finds nothing.
                tarMemberList = tarMemberList.stream().filter(e -> !srcMapperMemberSet.contains(e.getNumber()) && !tarMapperMemberSet.contains(e.getNumber())).collect(Collectors.toList());
                log.info("过滤后tarMemberList_size:"+tarMemberList.size());
            }
        }
        // For Account the match must also sit in the batch's target dataset.
        if (SysDimensionEnum.Account.getNumber().equals(tarDimNumber)){
            if (tarMemberList.stream().filter(e->e.getDatasetId().equals(tarDatasetId))
                    .anyMatch(e->e.getNumber().equals(srcMemberNumber))){
                return srcMemberNumber;
            }
        }else {
            if (tarMemberList.stream().anyMatch(e->e.getNumber().equals(srcMemberNumber))){
                return srcMemberNumber;
            }
        }
        return "";
    }

    private String getMemberMapperTarNumber(ModelUploadContext ctx, DynamicObject dimMapper, String srcMemberNumber) {
        // Returns the target number of the first map entry whose source number equals the cell's
        // member. It returns "" when the row has no member map, the map is not loaded or no entry
        // matches.
        DynamicObject membermap = dimMapper.getDynamicObject("membermap");
        if (membermap==null){
            return "";
        }
        // Only maps that initMembermapperMap found enabled are in the context, so a disabled map
        // acts like no map.
        ModeluploadMapperInfo modeluploadMapperInfo = ctx.getMapperInfoMap().get(membermap.getLong("id"));
        if (modeluploadMapperInfo!=null){
            Optional<ModeluploadMemberMapper> optMemberMapper = modeluploadMapperInfo.getMapperList().stream().filter(e -> e.getSrcmembernumber().equals(srcMemberNumber)).findFirst();
            if (optMemberMapper.isPresent()){
                return optMemberMapper.get().getTarmembernumber();
            }
        }
        return "";
    }

    private Map<String, Member> getTarAccMember(List<Member> srcAccmembers, ModelUploadContext ctx, Map<String, List<Member>> tarDimMemberMap) {
        // Builds source account number to target account Member. Accounts in the member map take
        // their mapped target, and the first entry wins on duplicate sources; all others map to
        // the same number. Sources 1001 and 1002 with map 1001 to 2001 give 1001 to 2001 and 1002
        // to 1002.
        Set<String> srcAccNumbers = srcAccmembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        DynamicObject accMapper = ctx.getDimmapentity().stream().filter(e -> SysDimensionEnum.Account.getNumber()
                .equals(e.getDynamicObject("srcdim").getString("number"))).findFirst().get();
        DynamicObject membermap = accMapper.getDynamicObject("membermap");
        // 取科目成员映射
        Map<String, String> tarAccMap = Maps.newHashMapWithExpectedSize(30);
        if (membermap!=null){
            ModeluploadMapperInfo modeluploadMapperInfo = ctx.getMapperInfoMap().get(membermap.getLong("id"));
            List<ModeluploadMemberMapper> memberMapperList = Collections.emptyList();
            if (modeluploadMapperInfo!=null){
                memberMapperList = modeluploadMapperInfo.getMapperList();
            }
            if (CollectionUtils.isNotEmpty(memberMapperList)){
                tarAccMap = memberMapperList.stream().filter(e->srcAccNumbers.contains(e.getSrcmembernumber()))
                        .collect(Collectors.toMap(ModeluploadMemberMapper::getSrcmembernumber,ModeluploadMemberMapper::getTarmembernumber,(v1,v2)->v1));
            }
        }
        for (String srcAccNumber : srcAccNumbers) {
            if (!tarAccMap.containsKey(srcAccNumber)){
                tarAccMap.put(srcAccNumber, srcAccNumber);
            }
        }
        List<Member> tarAccMembers = tarDimMemberMap.get(SysDimensionEnum.Account.getNumber());
        Map<String, Member> tarAccMemberMap = Maps.newHashMapWithExpectedSize(30);
        for (Map.Entry<String, String> entry : tarAccMap.entrySet()) {
            // Every resolved target number must exist among the target account members, or get()
            // throws NoSuchElementException.
            Member member = tarAccMembers.stream().filter(e -> e.getNumber().equals(entry.getValue())).findFirst().get();
            tarAccMemberMap.put(entry.getKey(),member);
        }
        return tarAccMemberMap;
    }

    private List<Member> getSrcOrgMemberList(String org1, ModelUploadContext ctx, List<Member> srcOrgMembers){
        // org1 holds target entity numbers from the page; the result is the source entities to
        // read for them.
        String[] orgArry = StringUtils.split(org1, ",");
        DynamicObject orgMapper = ctx.getDimmapentity().stream().filter(e -> SysDimensionEnum.Entity.getNumber()
                .equals(e.getDynamicObject("srcdim").getString("number"))).findFirst().get();
        DynamicObject orgMembermap = orgMapper.getDynamicObject("membermap");
        List<Member> orgMemberList = new ArrayList<>(16);
        List<String> orgTarmemberList = new ArrayList<>(16);
        if (orgMembermap!=null){
            List<ModeluploadMemberMapper> orgMemberMapperList = Collections.emptyList();
            ModeluploadMapperInfo modeluploadMapperInfo = ctx.getMapperInfoMap().get(orgMembermap.getLong("id"));
            if (modeluploadMapperInfo !=null){
                orgMemberMapperList = modeluploadMapperInfo.getMapperList();
            }
            if (CollectionUtils.isNotEmpty(orgMemberMapperList)){
                // orgTarmemberList keeps every target number the map uses, whether selected or
                // not, so a target entity that is mapped from somewhere is never also matched by
                // identical number below.
                orgTarmemberList = orgMemberMapperList.stream().map(ModeluploadMemberMapper::getTarmembernumber).collect(Collectors.toList());
                // 是否配置了目标方案组织
                List<String> srcOrgMemberNumbers = orgMemberMapperList.stream()
                        .filter(e -> ArrayUtils.contains(orgArry, e.getTarmembernumber()))
                        .map(ModeluploadMemberMapper::getSrcmembernumber).collect(Collectors.toList());
                // Reverse mapping: with map S1 to T1 and page entities T1 and S2, S1 is selected
                // here.
                orgMemberList.addAll(srcOrgMembers.stream().filter(e-> srcOrgMemberNumbers.contains(e.getNumber())).collect(Collectors.toList()));
            }
        }
        boolean maponly = orgMapper.getBoolean("maponly");
        if (!maponly) {
            for (String orgNumber : orgArry) {
                // Continuing the example, T1 is a map target and skipped while S2 is not, so S2 is
                // added when the source has it, giving S1 and S2.
                if (!orgTarmemberList.contains(orgNumber)) {
                    Optional<Member> filterMember = srcOrgMembers.stream().filter(e -> e.getNumber().equals(orgNumber)).findFirst();
                    if (filterMember.isPresent()) {
                        orgMemberList.add(filterMember.get());
                    }
                }
            }
        }
        return orgMemberList;
    }

    private Map<String, List<Member>> getSrcDimMemberMap(ModelUploadContext ctx) {
        // 源维度成员
        Long srcbizId = ctx.getSrcbiz().getLong("id");
        // Source member lists per dimension of the source business model. A dimension with a
        // mapping row takes the source view of that row's member map, or view 0 when the map is
        // not loaded. Other dimensions take the business model's own view.
        List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionBybizmodelId(srcbizId);
        Map<String, List<Member>> srcDimMemberMap = Maps.newHashMapWithExpectedSize(20);
        IModelCacheHelper srcModelCache = ctx.getSrcModelCache();
        Map<String, Long> viewMap = srcModelCache.getViewsByBusModel(srcbizId);
        for (kd.epm.eb.common.model.Dimension dim:dimensions){
            Dimension dimension = srcModelCache.getDimension(dim.getId());
            Long viewId = 0L;
            Optional<DynamicObject> srcdim = ctx.getDimmapentity().stream().filter(e -> dimension.getId().equals(e.getLong("srcdim.id"))).findFirst();
            if (srcdim.isPresent()){
                long membermapid = srcdim.get().getLong("membermap.id");
                ModeluploadMapperInfo modeluploadMapperInfo = ctx.getMapperInfoMap().get(membermapid);
                if (modeluploadMapperInfo!=null){
                    viewId = modeluploadMapperInfo.getSrcViewId();
                }
            }else{
                viewId = viewMap.get(dimension.getNumber());
            }
            List<Member> members = srcModelCache.getMembers(viewId, dimension.getNumber());
            // Each list is a new ArrayList, so callers can change it without touching the list
            // returned by the cache.
            srcDimMemberMap.put(dimension.getNumber(),new ArrayList<>(members));
        }
        //如果源业务模型有多个核算体系，需要返回所有的科目
        List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(srcbizId);
        // 源科目成员
        String accDimNumber = SysDimensionEnum.Account.getNumber();
        // Account is replaced by all account members belonging to any dataset of the source
        // business model, so several account systems are all available.
        List<Member> accMembers = srcModelCache.getMembers(accDimNumber).stream().filter(e->datasetIds.contains(e.getDatasetId())).collect(Collectors.toList());
        srcDimMemberMap.put(accDimNumber, accMembers);
        return srcDimMemberMap;
    }

    private Map<String, List<Member>> getTraDimMemberMap(ModelUploadContext ctx) {
        // 目标维度成员
        long tarbizId = ctx.getTarbiz().getLong("id");
        // Works like getSrcDimMemberMap for the target side, using target views, except that every
        // dimension but Account keeps only leaf members.
        List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionBybizmodelId(tarbizId);
        Map<String, List<Member>> tarDimMemberMap = Maps.newHashMapWithExpectedSize(20);
        Map<String, Long> viewMap = ctx.getTarModelCache().getViewsByBusModel(tarbizId);
        for (kd.epm.eb.common.model.Dimension dim:dimensions){
            Dimension dimension = ctx.getTarModelCache().getDimension(dim.getId());
            Long viewId = 0L;
            Optional<DynamicObject> tardim = ctx.getDimmapentity().stream().filter(e -> dimension.getId().equals(e.getLong("tardim.id"))).findFirst();
            if (tardim.isPresent()){
                long membermapid = tardim.get().getLong("membermap.id");
                ModeluploadMapperInfo modeluploadMapperInfo = ctx.getMapperInfoMap().get(membermapid);
                if (modeluploadMapperInfo!=null){
                    viewId = modeluploadMapperInfo.getTarViewId();
                }
            }else{
                viewId = viewMap.get(dimension.getNumber());
            }
            List<Member> members = ctx.getTarModelCache().getMembers(viewId, dimension.getNumber());
            List<Member> memberNumberList = members.stream().filter(Member::isLeaf).collect(Collectors.toList());
            tarDimMemberMap.put(dimension.getNumber(),memberNumberList);
        }

        //如果目标业务模型有多个核算体系，需要返回所有的科目
        List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(tarbizId);
        // 目标科目成员
        String accDimNumber = SysDimensionEnum.Account.getNumber();
        // Account keeps non-leaf members too, restricted to the target business model's datasets.
        List<Member> accMembers = ctx.getTarModelCache().getMembers(accDimNumber).stream()
                .filter(e->datasetIds.contains(e.getDatasetId())).collect(Collectors.toList());
        tarDimMemberMap.put(accDimNumber, accMembers);
        return tarDimMemberMap;
    }

    /**
     * 构造源数据集查询条件
     */
    private Map<String, List<Member>> buildSrcQueryDimMemberMap(ModelUploadContext ctx, Map<String, List<Member>> srcDimMemberMap, Map<String, List<Member>> tarDimMemberMap) {
        // Source members to read per source dimension. Rows without a source dimension are
        // skipped, and a row without a target dimension reads only the member numbered like the
        // dimension itself.
        Map<String, List<Member>> queryDimmemberMap = Maps.newHashMapWithExpectedSize(30);
        for (DynamicObject dimMapper:ctx.getDimmapentity()){
            String srcdimnumber = getDimNumber(dimMapper.getDynamicObject("srcdim"));
            String tardimnumber = getDimNumber(dimMapper.getDynamicObject("tardim"));
            if (StringUtils.isBlank(srcdimnumber)){
                // 目标有维度，源没有的维度，跳过
                continue;
            }
            List<Member> srcMembers = srcDimMemberMap.get(srcdimnumber);
            if (StringUtils.isBlank(tardimnumber)){
                // 源有维度,目标没有维度 - 只上传主表指定的维度
                Member srcMember = srcMembers.stream().filter(e -> e.getNumber().equals(srcdimnumber)).findFirst().get();
                queryDimmemberMap.put(srcdimnumber, Collections.singletonList(srcMember));
                continue;
            }
            List<Member> tarMembers = tarDimMemberMap.get(tardimnumber);
            // 源集合转map
            Map<String, Member> srcMemberMap = srcMembers.stream().collect(Collectors.toMap(BaseCache::getNumber, e -> e, (v1, v2) -> v1));
            // Only map entries whose source exists in the source list and whose target exists in
            // the target list are kept.
            Set<String> tarMemberSet = tarMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            List<Member> queryMembers = new ArrayList<>(16);
            DynamicObject membermap = dimMapper.getDynamicObject("membermap");
            List<ModeluploadMemberMapper> memberMapperList = new ArrayList<>(10);
            if (membermap!=null){
                // 源方案模型有维度成员映射
                long membermapId = membermap.getLong("id");
                ModeluploadMapperInfo modeluploadMapperInfo = ctx.getMapperInfoMap().get(membermapId);
                if (modeluploadMapperInfo!=null){
                    memberMapperList = modeluploadMapperInfo.getMapperList();
                }
                if (CollectionUtils.isNotEmpty(memberMapperList)){
                    // 源方案有效的映射成员,源不存在、目标不存在的映射，过滤掉
                    memberMapperList = memberMapperList.stream().filter(e->
                            srcMemberMap.containsKey(e.getSrcmembernumber()) && tarMemberSet.contains(e.getTarmembernumber())
                    ).collect(Collectors.toList());
                    if (memberMapperList.isEmpty()){
                        log.info(srcdimnumber+"维度没有有效的成员映射");
                    }
                    List<String> srcMemberNumbers = memberMapperList.stream()
                            .map(ModeluploadMemberMapper::getSrcmembernumber)
                            .collect(Collectors.toList());
                    queryMembers.addAll(srcMembers.stream().filter(e-> srcMemberNumbers.contains(e.getNumber())).collect(Collectors.toList()));
                }
            }
            // Unless map-only, source members that share a number with a target leaf are added.
            // Numbers already mapped on the source side or used as a map target are skipped. With
            // target leaves A, B, C, source Root, A, B, X and map X to C, the query is X, then A
            // and B.
            boolean maponly = dimMapper.getBoolean("maponly");
            if (!maponly){
                Set<String> tarMapperMemberSet = memberMapperList.stream()
                        .map(ModeluploadMemberMapper::getTarmembernumber)
                        .collect(Collectors.toSet());
                Set<String> srcMapperMemberSet = queryMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                List<Member> srcChildren = new ArrayList<>(10);
                for (Member srcMem : queryMembers) {
                    srcChildren.addAll(ctx.getSrcModelCache().getChildren(srcMem, false));
                }
                Set<String> srcMapperChildrenMemberSet = srcChildren.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                for (Member tarMember : tarMembers) {
                    if (srcMapperMemberSet.contains(tarMember.getNumber())||tarMapperMemberSet.contains(tarMember.getNumber())
                    || !srcMemberMap.containsKey(tarMember.getNumber())){
                        continue;
                    }
                    queryMembers.add(srcMemberMap.get(tarMember.getNumber()));
                }
            }
            // Internal company always also reads ICTotal, and any non-system dimension also reads
            // its root; system dimensions get no root added.
            if (SysDimensionEnum.InternalCompany.getNumber().equals(srcdimnumber)){
                // 内部公司查询时单独处理 根节点
                Member rootMember = srcMembers.stream().filter(e -> "ICTotal".equals(e.getNumber())).findFirst().get();
                // The ICTotal member is treated as a root by later checks such as validMember.
                queryMembers.add(rootMember);
            }else if (SysDimensionEnum.getEnumByNumber(srcdimnumber)==null){
                // 非系统维度，查询源根节点
                Member rootMember = srcMembers.stream().filter(e -> e.getParentId().equals(0L)).findFirst().get();
                queryMembers.add(rootMember);
            }
            queryDimmemberMap.put(srcdimnumber,queryMembers);
        }
        return queryDimmemberMap;
    }

    /**
     * 构造查询条件- 用于清除目标方案数据
     */
    private Map<String, List<Member>> buildTarQueryDimMemberMap(ModelUploadContext ctx, Map<String, List<Member>> srcDimMemberMap, Map<String, List<Member>> tarDimMemberMap) {
        // Target members to clear per target dimension, mirroring buildSrcQueryDimMemberMap; rows
        // without a target dimension, or whose source or target list is missing, are skipped.
        Map<String, List<Member>> queryDimmemberMap = Maps.newHashMapWithExpectedSize(30);
        for (DynamicObject dimMapper:ctx.getDimmapentity()){
            String srcdimnumber = getDimNumber(dimMapper.getDynamicObject("srcdim"));
            String tardimnumber = getDimNumber(dimMapper.getDynamicObject("tardim"));
            if (StringUtils.isBlank(tardimnumber)){
                // 源有维度,目标没有维度的维度，跳过
                continue;
            }

            List<Member> srcMembers = srcDimMemberMap.get(srcdimnumber);
            List<Member> tarMembers = tarDimMemberMap.get(tardimnumber);
            if (srcMembers==null || tarMembers ==null){
                continue;
            }
            // 源集合转map
            Map<String, Member> srcMemberMap = srcMembers.stream().collect(Collectors.toMap(BaseCache::getNumber, e -> e, (v1, v2) -> v1));
            Set<String> tarMemberSet = tarMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            List<Member> queryMembers = new ArrayList<>(16);
            // A row without a source dimension clears only the target dimension's none member,
            // which must be in the target list or get() throws.
            if (StringUtils.isBlank(srcdimnumber)){
                // 源没有此维度，固定取目标合计成员
                Dimension tarDim = ctx.getTarModelCache().getDimension(tardimnumber);
                Member tarMember = tarMembers.stream().filter(e -> e.getNumber().equals(tarDim.getNoneNumber())).findFirst().get();
                queryDimmemberMap.put(tardimnumber,Collections.singletonList(tarMember));
                continue;
            }
            DynamicObject membermap = dimMapper.getDynamicObject("membermap");
            // Valid map entries contribute their target members, as the target side may use
            // different numbers than the source.
            if (membermap!=null){
                // 有成员映射，取映射成员,目标可能是多虚维度，需要以目标维度成员为准
                long membermapId = membermap.getLong("id");
                ModeluploadMapperInfo modeluploadMapperInfo  = ctx.getMapperInfoMap().get(membermapId);
                List<ModeluploadMemberMapper> memberMapperList = Collections.emptyList();
                if (modeluploadMapperInfo!=null){
                    memberMapperList = modeluploadMapperInfo.getMapperList().stream()
                            .filter(e->srcMemberMap.containsKey(e.getSrcmembernumber()) && tarMemberSet.contains(e.getTarmembernumber()))
                            .collect(Collectors.toList());
                    if (memberMapperList.isEmpty()){
                        log.info(srcdimnumber+"维度没有有效的成员映射");
                    }
                    List<String> tarMemberNumbers = memberMapperList.stream()
                            .map(ModeluploadMemberMapper::getTarmembernumber)
                            .collect(Collectors.toList());
                    queryMembers.addAll(tarMembers.stream().filter(e-> tarMemberNumbers.contains(e.getNumber())).collect(Collectors.toList()));
                }
            }
            boolean maponly = dimMapper.getBoolean("maponly");
            // Unless map-only, target leaves whose number also exists on the source side are
            // added. With target leaves A, B, C, source A and X, and map X to C, the result is C,
            // then A.
            if (!maponly){
                Set<String> mapSet = queryMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                for (Member tarMember : tarMembers) {
                    if (mapSet.contains(tarMember.getNumber()) || !srcMemberMap.containsKey(tarMember.getNumber())){
                        continue;
                    }
                    queryMembers.add(tarMember);
                }
            }
            queryDimmemberMap.put(tardimnumber,queryMembers);
        }
        return queryDimmemberMap;
    }

    private void initMembermapperMap(ModelUploadContext ctx) {
        // Loads the enabled member maps referenced by the scheme rows, with their source and
        // target views and enabled value rows. It stores them in the context as a list and as a
        // map keyed by map id.
        Map<Long, List<ModeluploadMemberMapper>> membermapperMap = Maps.newHashMapWithExpectedSize(20);
        // 方案模型存在维度映射
        Set<Long> membermapIds = ctx.getDimmapentity().stream().filter(e->e.getDynamicObject("membermap")!=null)
                .map(e -> e.getDynamicObject("membermap").getLong("id"))
                .collect(Collectors.toSet());
        List<ModeluploadMapperInfo> mapperBaseInfos = Lists.newArrayList();
        // Ids come from Long values and are joined into the IN clause as plain numbers.
        if (!membermapIds.isEmpty()){
            // 获取维度映射 - 在启用的基础上，获取视图
            String mapSql = "select fid,fsrcdimview,ftardimview from t_eb_dim_membermap where fstatus='1'  and fid in ("
                    + membermapIds.stream().map(Object::toString).collect(Collectors.joining(","))
                    +")";
            try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), mapSql)) {
                // The id set is rebuilt from the enabled maps only, so value rows of disabled maps
                // are never loaded.
                membermapIds.clear();
                while (ds.hasNext()){
                    Row row = ds.next();
                    mapperBaseInfos.add(new ModeluploadMapperInfo(row.getLong("fid"),row.getLong("fsrcdimview"),row.getLong("ftardimview")));
                    membermapIds.add(row.getLong("fid"));
                }
            }
            // When no referenced map is enabled, the method returns before setting the context's
            // list and map, leaving them as the context held them.
            if (membermapIds.isEmpty()){
                return;
            }
            // 获取成员映射
            String sql = "select fid,fentryid,fsrcmembername,fsrcmembernumber,ftarmembername,ftarmembernumber " +
                    " from t_eb_dim_membermapval where fstate='1' and fid in ("
                    +membermapIds.stream().map(Object::toString).collect(Collectors.joining(","))
                    +")";
            try (DataSet valueDs = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
                List<ModeluploadMemberMapper> mapperList = new ArrayList<>(16);
                while (valueDs.hasNext()) {
                    Row row = valueDs.next();
                    ModeluploadMemberMapper obj = new ModeluploadMemberMapper();
                    obj.setId(row.getLong("fid"));
                    obj.setEntryId(row.getLong("fentryid"));
                    obj.setSrcmembername(row.getString("fsrcmembername"));
                    obj.setSrcmembernumber(row.getString("fsrcmembernumber"));
                    obj.setTarmembername(row.getString("ftarmembername"));
                    obj.setTarmembernumber(row.getString("ftarmembernumber"));
                    mapperList.add(obj);
                }
                // Groups value rows by map id; a map with no enabled value rows gets null from
                // setMapperList below.
                membermapperMap = mapperList.stream().collect(Collectors.groupingBy(ModeluploadMemberMapper::getId));
            }
        }
        Map<Long, List<ModeluploadMemberMapper>> finalMembermapperMap = membermapperMap;
        mapperBaseInfos.forEach(item->{
           item.setMapperList(finalMembermapperMap.get(item.getId()));
        });
        ctx.setMapperInfoList(mapperBaseInfos);
        ctx.setMapperInfoMap(mapperBaseInfos.stream().collect(Collectors.toMap(ModeluploadMapperInfo::getId,e->e)));
    }

    /**
     * Returns "" for a missing reference so callers can use equals and isBlank without null
     * checks.
     */
    private String getDimNumber(DynamicObject dimDy){
        if (dimDy!=null){
            return dimDy.getString("number");
        }
        return "";
    }

    private String getMemberNumber(DynamicObject memberDy){
        if (memberDy!=null){
            return memberDy.getString("number");
        }
        return "";
    }

    /**
     * Capped at 99 so only executeUpload's catch or finally writes 100; the cache gets the value
     * truncated to int, so 14.7 becomes 14.
     */
    private Double updateProgress(Double progress, String progressKey) {
        if (progress >= 100D) {
            progress = 99D;
        }
        CacheServiceHelper.put(progressKey, progress.intValue());
        return progress;
    }

    public List<String> transferDimMember( Set<String> transferDimNumbers,Long srcModelId,Long tarModelId, DynamicObjectCollection dimmapentity) {
        log.info("准备传输成员");
        // Transfers only rows flagged istransfermember whose target dimension is among the
        // receive-parameter dimensions; with no active parameter the set is empty and nothing is
        // transferred.
        List<DynamicObject> transferRows = dimmapentity.stream().filter(d -> d.getBoolean("istransfermember"))
                .filter(d -> transferDimNumbers.contains(d.getString("tardim.number"))).collect(Collectors.toList());
        IModelCacheHelper srcModelContext = ModelCacheContext.getOrCreate(srcModelId);
        IModelCacheHelper tarModelContext = ModelCacheContext.getOrCreate(tarModelId);
        List<String> successInfo = new ArrayList<>(10);
        try {
            for (DynamicObject transferRow : transferRows) {
                Dimension srcDimension = srcModelContext.getDimension(transferRow.getString("srcdim.number"));
                Dimension tarDimension = tarModelContext.getDimension(transferRow.getString("tardim.number"));

                // 取目标方案存在的成员
                Set<String> tarAllNumbers = tarDimension.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                // The source none member and the member numbered like the source dimension are
                // never transferred, even if the target lacks them.
                tarAllNumbers.add(srcDimension.getNoneNumber());
                tarAllNumbers.add(srcDimension.getNumber());

                // 源维度的叶子成员
                List<Member> srcLeafMember = srcDimension.getLeafMembers().stream().filter(m->!tarAllNumbers.contains(m.getNumber())).collect(Collectors.toList());
                // 使用目标维度的数据集
                List<Dataset> datasets = queryRefDataSets(tarModelId, tarDimension.getId());
                //传输失败的成员编码
                Set<String> transferFail = new HashSet<>(16);
                // transferMembers maps member number to the new target row. transferFail collects
                // numbers that must not be transferred, which also blocks their descendants.
                Map<String, DynamicObject> transferMembers = new HashMap<>(srcLeafMember.size());
                String srcDimNumber = srcDimension.getNumber();
                String tarDimNumber = tarDimension.getNumber();
                log.info("开始传输维度："+srcDimNumber);
                // Each dimension commits in its own new transaction, so a failure rolls back only
                // the dimension being processed and dimensions already committed stay.
                try (TXHandle tx = TX.requiresNew("transfer-" + srcDimNumber)) {
                    try {
                        for (Member member : srcLeafMember) {
                            //准备成员
                            prepareTransferMember(tarModelContext.getModelobj(), srcDimension, tarDimension, datasets, transferFail, transferMembers, member);
                        }

                        //按父分类
                        Map<Long, DynamicObject> tranMemberMap = transferMembers.values().stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                        // New rows are grouped by their parent id so buildTree can assign level,
                        // sequence and long number group by group.
                        Map<Long, List<DynamicObject>> groupByPid = transferMembers.values().stream().collect(Collectors.groupingBy(t -> t.getLong("parent")));
                        Set<Long> hasHandle = new HashSet<>(16);
                        Set<Long> sysParent = new HashSet<>(16);
                        for (Map.Entry<Long, List<DynamicObject>> entry : groupByPid.entrySet()) {
                            Long pid = entry.getKey();
                            buildTree(tarDimension, tranMemberMap, hasHandle, entry.getValue(), pid, sysParent);
                        }
                        // Saves every prepared row in one call after buildTree has set their tree
                        // fields.
                        SaveServiceHelper.save(tranMemberMap.values().toArray(new DynamicObject[0]));

                        //更新父节点
                        DynamicObject[] sysParentObject = BusinessDataServiceHelper.load("epm_userdefinedmembertree", "isleaf", new QFBuilder("id", "in", sysParent).toArrays());
                        // Existing target parents that had no children before now have transferred
                        // children and are marked non-leaf.
                        Arrays.stream(sysParentObject).forEach(d -> d.set("isleaf", '0'));
                        SaveServiceHelper.save(sysParentObject);

                        CubeUtils.get().checkDimension(tarModelId, tarDimension.getId());
                        // 重新加载目标模型缓存
                        ModelCacheContext.removeModel(tarModelId);
                        // The target cache is dropped and rebuilt so the shrek dimension update
                        // and any later dimension see the new members.
                        tarModelContext = ModelCacheContext.getOrCreate(tarModelId);
                        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(tarModelContext.getModelobj());
                        ShrekOlapServiceHelper.updateDimension(tarModelContext.getModelobj(), datasets, tarDimNumber, config);
                        successInfo.add(ResManager.loadResFormat("【%1】传输成员: %2","ModelUploadService_3","epm-eb-business",srcDimension.getName(),tranMemberMap.size()));
                    } catch (Exception ex) {
                        log.error(srcDimNumber + "传输成员失败："+ex.getMessage(),ex);
                        // Rolls back this dimension and rethrows. The outer catch logs it and
                        // stops the loop, so later dimensions are not processed and only finished
                        // ones are reported.
                        tx.markRollback();
                        throw new RuntimeException(ex.getMessage(), ex);
                    }
                }
            }
        } catch (Exception e) {
            log.error("传输成员失败："+e.getMessage(),e);
        }
        return successInfo;
    }

    private void buildTree(Dimension tarDimension, Map<Long, DynamicObject> tranMemberMap, Set<Long> hasHandle, Collection<DynamicObject> children, Long pid, Set<Long> sysParent) {
        // The parent was already placed in this run, as a transferred member whose tree fields are
        // set, so its children are numbered from 1 under its level and long number.
        if (hasHandle.contains(pid)) {
            //已经处理过子，直接处理
            DynamicObject parent = tranMemberMap.get(pid);
            parent.set("isleaf", '0');
            int dseq = 1;
            handleChildren(hasHandle, children, dseq, parent.getInt("level"), parent.getString("longnumber"));
        } else if (!tranMemberMap.containsKey(pid)) {
            //不存在于传输列表中，则是目标系统成员
            Member parent = tarDimension.getMember(pid);
            // The parent is an existing target member, so new children are numbered after its
            // highest existing sequence: seqs 3 and 7 give 8. A parent with no children is
            // recorded in sysParent so its leaf flag is cleared after saving.
            int dseq = 1;
            if (!CollectionUtils.isEmpty(parent.getChildren())) {
                for (Member child : parent.getChildren()) {
                    dseq = Math.max(child.getSeq(), dseq);
                }
                dseq++;
            } else {
                // 父成员没有子，变成末级节点
                sysParent.add(pid);
            }
            handleChildren(hasHandle, children, dseq, parent.getLevel(), parent.getLongNumber());
        } else {
            //父成员本身也需要传输而且没处理过子
            DynamicObject parent = tranMemberMap.get(pid);
            // The parent is also being transferred but not yet placed, so it is placed first under
            // its own parent, recursively, and then its children.
            buildTree(tarDimension, tranMemberMap, hasHandle, Collections.singletonList(parent), parent.getLong("parent"), sysParent);
            parent.set("isleaf", '0');
            int dseq = 1;
            handleChildren(hasHandle, children, dseq, parent.getInt("level"), parent.getString("longnumber"));
        }
    }

    private void handleChildren(Set<Long> hasHandle, Collection<DynamicObject> children, int dseq, int level, String longnumber) {
        // Children already placed are skipped, so a member placed early by the recursion in
        // buildTree is not renumbered when its own group comes up.
        for (DynamicObject object : children) {
            if (hasHandle.contains(object.getLong("id"))) {
                continue;
            }
            object.set("level", level + 1);
            object.set("dseq", dseq++);
            object.set("isleaf", '1');
            // A parent at level 2 with long number "R!P" gives child C level 3 and long number
            // "R!P!C".
            object.set("longnumber", longnumber + "!" + object.getString("number"));
            hasHandle.add(object.getLong("id"));
        }
    }

    private Set<String> queryRecParameter(Long tarModelId,Long versionId){
        Date today = TimeServiceHelper.today();
        QFilter qFilter = new QFilter("model", "=", tarModelId);
        // A parameter is active when startdate is on or before today and enddate is after today,
        // for the given model and version.
        QFilter qFilter1 = new QFilter("startdate", "<=", today);
        qFilter1.and("enddate", ">", today);
        QFilter qFilter2 = new QFilter("version", "=", versionId);
        DynamicObject object = BusinessDataServiceHelper.loadSingle("eb_receiveparameter", "id,recdims,recdims.recdim", new QFilter[]{qFilter, qFilter1, qFilter2});
        if (object != null) {
            DynamicObjectCollection recdims= object.getDynamicObjectCollection("recdims");
            if (recdims != null) {
                return recdims.stream().map(r->r.getString("recdim.number")).collect(Collectors.toSet());
            }
        }
        return new HashSet<>(0);
    }

    private List<Dataset> queryRefDataSets(Long modelId, Long dimensionId){
        // Target datasets that use the dimension; hasData and the shrek dimension update both take
        // this list.
        List<Long> datasetIds = DatasetServiceHelper.queryDatasetIds(modelId, dimensionId);
        List<Dataset> datasets = new ArrayList<>(datasetIds.size());
        DynamicObjectCollection _datasets = DatasetServiceHelper.loadDatasets(datasetIds.toArray(new Long[0]));
        if (_datasets != null) {
            _datasets.forEach(d -> datasets.add(Dataset.of(d)));
        }
        return datasets;
    }

    private boolean hasData(Model model, String dimNumber, List<Dataset> datasets, String memNumber) {
        // With no dataset using the dimension there is no data to find.
        if (datasets.isEmpty()) {
            return false;
        }
        return !ShrekOlapServiceHelper.getExistDataMember(model, datasets, dimNumber, Collections.singleton(memNumber)).isEmpty();
    }

    private void prepareTransferMember(Model tarModel, Dimension srcDimension, Dimension tarDimension, List<Dataset> datasets,
                                       Set<String> transferFail, Map<String, DynamicObject> transferMembers, Member member) {
        // Prepares one source member for transfer, recursing upward to prepare missing parents
        // first. Disabled members and members whose parent already failed are recorded as failed,
        // and members already decided are left as they are.
        String pNumber = member.getParentNumber();
        String number = member.getNumber();
        if (member.isDisable()) {
            transferFail.add(number);
            return;
        }
        if (isTransfered(transferFail, transferMembers, number)) {
            return;
        }
        if (transferFail.contains(pNumber)) {
            transferFail.add(number);
            return;
        }

        // A parent numbered like the source dimension is its root, so the member goes under the
        // target dimension's member numbered like the target dimension.
        if (pNumber.equals(srcDimension.getNumber())) {
            //做为该维度目标系统的根下
            transferMembers.put(member.getNumber(), memberToDyObject(member, tarModel.getId(),
                    tarDimension.getId(), tarDimension.getMember(tarDimension.getNumber()).getId()));
        } else if (transferMembers.containsKey(pNumber)) {
            // The parent is already prepared in this run, so the member is linked to the parent's
            // new id.
            transferMembers.put(member.getNumber(), memberToDyObject(member, tarModel.getId(), tarDimension.getId(),
                    transferMembers.get(pNumber).getLong("id")));
        } else if (tarDimension.getAllMemberMap().containsKey(pNumber)) {
            //父成员在目标系统已存在
            Member parent = tarDimension.getAllMemberMap().get(pNumber);
            //如果父是叶子节点且该节点在目标系统用到，不能传输该成员
            if (parent.isLeaf() && hasData(tarModel, tarDimension.getNumber(), datasets, pNumber)) {
                // An existing target leaf parent that already has data cannot take children, so
                // the member is not transferred.
                transferFail.add(number);
            } else {
                transferMembers.put(member.getNumber(), memberToDyObject(member, tarModel.getId(), tarDimension.getId(), parent.getId()));
            }
        } else {
            // 父成员在目标系统不存在
            Member parent = srcDimension.getMember(pNumber);
            // When the source parent is missing, only the parent number is recorded as failed; the
            // member itself is neither prepared nor recorded.
            if (parent == null) {
                // 源系统也不存在父
                transferFail.add(pNumber);
            } else {
                //源系统父存在，传输父，然后再传输
                prepareTransferMember(tarModel, srcDimension, tarDimension, datasets, transferFail, transferMembers, parent);
                // After the recursion the parent is either prepared or failed, and in the second
                // case the member is failed too.
                if (transferMembers.containsKey(pNumber)) {
                    transferMembers.put(member.getNumber(), memberToDyObject(member, tarModel.getId(), tarDimension.getId(),
                            transferMembers.get(pNumber).getLong("id")));
                } else {
                    transferFail.add(number);
                }
            }
        }
    }

    private boolean isTransfered(Set<String> transferFail, Map<String, DynamicObject> transferMembers, String number) {
        return transferMembers.containsKey(number) || transferFail.contains(number);
    }

    private DynamicObject memberToDyObject(Member member, Long modelId, Long dimensionId, Long pid) {
        // Builds a new target member row. Level, isleaf and dseq set here are provisional, because
        // buildTree and handleChildren overwrite them for every transferred member.
        DynamicObject dyna = BusinessDataServiceHelper.newDynamicObject("epm_userdefinedmembertree");
        dyna.set("id", DBServiceHelper.genGlobalLongId());
        dyna.set("status", "C");
        dyna.set("enable", "1");
        Date now = TimeServiceHelper.now();
        dyna.set("createtime", now);
        dyna.set("modifytime", now);
        Long currUserId = RequestContext.get().getCurrUserId();
        dyna.set("creator", currUserId);
        dyna.set("modifier", currUserId);
        dyna.set("model", modelId);
        dyna.set("dimension", dimensionId);
        dyna.set("number", member.getNumber());
        dyna.set("name", member.getName());
        dyna.set("membersource", MemberSourceEnum.ADD.getIndex());
        dyna.set("isleaf", '1');
        dyna.set("storagetype", "2");
        // masterid equals the new id generated just above.
        dyna.set("masterid", dyna.getLong("id"));
        dyna.set("aggoprt", Character.valueOf('1'));
        dyna.set("dseq", 1);
        dyna.set("level", member.getLevel());
        dyna.set("parent", pid);
        dyna.set("datatype", "0");
        return dyna;
    }
}
