/*
 * Builds budget-control warning reports. It picks the warning schemes from filter conditions and
 * an optional id set, groups them by model key, and for each scheme expands its dimension members
 * into member combinations, leaving out combinations found in earlier warnings. It then queries
 * monthly balances for those combinations in batches and passes them to the scheme's rule, which
 * fills the report. Default members are gathered per model before the scheme loop and shared by
 * every scheme of that model: version, data type and audit trail from the enabled model version,
 * and currency and metric from the control record table. Reports with entries are split by
 * receiver and returned, and all reports, empty ones included, are saved in a single call at the
 * end. The check helper is called with usePercent between heavy steps, and the class also serves
 * as a CommonFilter over the scheme entity's fields.
 */
package kd.epm.eb.control.warning;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.gridfilter.CommonFilter;
import kd.epm.eb.common.model.BgPeriodUserDefinedUtils;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgPeriodUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 预警数据取数
 */
public class ControlWarningDataSourceHelper implements CommonFilter{

    private static final Log log = LogFactory.getLog(ControlWarningDataSourceHelper.class);

    /**
     * Read once when the instance is created and passed to every checkMember call, so one
     * threshold applies to a whole run.
     */
    private Double usePercent = ControlWarningMemberCheckHelper.getCheckMemberPercent();

    //每批次的大小
    public static final int MAX_BATCH = 50000;

    /**
     * 根据筛选条件和具体的方案ids获取数据
     * @param qFilterList
     * @param formulaIds
     * @return
     */
    public DynamicObjectCollection getData(Long warningId, List<QFilter> qFilterList, Set<Long> formulaIds){
        //方案集合为空,则不用取数了
        if(formulaIds != null && formulaIds.isEmpty()){
            // A non-null empty id set means no schemes were asked for; a null set means the ids
            // are not restricted by an explicit list.
            return new DynamicObjectCollection();
        }

        ControlWarningMemberCheckHelper.checkMember(usePercent);

        // result holds the reports to send, already split by receiver; saveResult holds the
        // reports to persist and receives result at the end, so every sendable report is saved
        // too.
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObjectCollection saveResult = new DynamicObjectCollection();
        long st = System.currentTimeMillis();

        log.info("budget-control-warning-log : time-begin");

        //根据筛选条件过滤ids
        Set<Long> ids = null;
        // If the primary-key query throws, the error is only logged and ids stays an empty set, so
        // the method returns no reports and saves nothing.
        if(qFilterList != null && !qFilterList.isEmpty()){
            ids = Sets.newHashSet();
            try{
                log.info("budget-control-warning-log : QFilter:"+JSONUtils.toString(qFilterList));
                List<Object> keys = QueryServiceHelper.queryPrimaryKeys("bgc_controlwarnningscheme",
                        qFilterList.toArray(new QFilter[0]), null, Integer.MAX_VALUE);
                if(keys != null) {
                    for(Object obj : keys){
                        ids.add(IDUtils.toLong(obj));
                    }
                }
            }catch (Throwable e){
                log.info("budget-control-warning-log : QFilter-error:"+e);
            }
        }
        // Both sources given gives their intersection, for example filter ids {1,2,3} and
        // formulaIds {2,3,4} leave {2,3}. Only formulaIds given uses that set as is, and neither
        // given leaves ids null for queryWarningScheme.
        if(formulaIds != null){
            if(ids == null){
                ids = formulaIds;
            }else{
                ids.retainAll(formulaIds);
            }
        }
        // An empty intersection ends the run before any scheme or report is built.
        if(ids != null && ids.isEmpty()){
            return result;
        }

        //查询预警方案
        Map<Long, ControlWarningScheme> schems = ControlWarningHelper.queryWarningScheme(ids);
        if(schems == null || schems.isEmpty()){
            return result;
        }

        // Groups schemes by model key so the currency and metric lookups below run once per group
        // instead of once per scheme.
        Map<Long, List<ControlWarningScheme>> schemeMap = new HashMap<>(10);
        schems.values().forEach(f->{
            schemeMap.computeIfAbsent(f.getModelKey(), g->new ArrayList<>(10)).add(f);
        });

        log.info("budget-control-warning-log : time-endQueryWarningScheme "+(System.currentTimeMillis() - st));

        //备用数据 - 所有方案的维度成员
        List<Map<String, String>> members =new ArrayList<>(schems.size());

        //备用数据-一个方案的维度成员
        Map<String, String> oneMembers = Maps.newHashMap();

        //方案所在模型
        Long modelId = null;
        Long bussModelId = null;

        //方案维度成员
        Map<String, Set<String>> memberList = Maps.newHashMap();
        //备用数据-一个方案的维度成员
        Map<String, Set<String>> oneMemberList = Maps.newHashMap();

        // Collects every scheme's model id so queryControlVersion keeps only the enabled models
        // that these schemes use.
        Set<Long> modelIds = Sets.newHashSet();
        Set<String> dimNumbers = Sets.newHashSet();
        for (Map.Entry<Long, List<ControlWarningScheme>> entry : schemeMap.entrySet()) {
            if(entry.getValue() == null || entry.getValue().isEmpty()){
                continue;
            }
            for (ControlWarningScheme scheme : entry.getValue()) {
                modelIds.add(scheme.getModelId());
            }


        }
        //默认维度成员 - 版本、数据类型、审计跟踪
        Map<Long, Map<String, Set<Long>>> defaultMemberList = new HashMap<>(10);
        // Fills defaultMemberList keyed by model key, and the loop below reads it with the same
        // key through entry.getKey() and scheme.getModelKey().
        queryControlVersion(defaultMemberList,modelIds);


        //查询历史计算的成员集合
        Map<Long, ControlWarningMemberNode> warnHasMembers = queryHasMembers(schemeMap);


        ControlWarningMemberNode memberNode = null;

        log.info("budget-control-warning-log : time-queryControlVersion "+(System.currentTimeMillis() - st));
        // Caches one BgPeriodUserDefinedUtils per model id, so schemes of the same model reuse it.
        Map<Long, BgPeriodUserDefinedUtils> pUtilsMap = new HashMap<>(10);

        for (Map.Entry<Long, List<ControlWarningScheme>> entry : schemeMap.entrySet()) {
            if(entry.getValue() == null || entry.getValue().isEmpty()){
                continue;
            }
            // Currency and metric ids are queried only for the first scheme of a group, using that
            // scheme's model and business model ids, and are stored in the group's shared
            // defaultMap. If either query finds nothing, break leaves the whole group, so none of
            // its schemes gets a report, not even an empty saved one.
            boolean isFirst = true;
            for (ControlWarningScheme scheme : entry.getValue()){
                log.info("budget-control-warning-log : time-scheme "+(System.currentTimeMillis() - st));
                //准备成员已经控制记录字段的校验表
                log.info("budget-control-warning-log : modelid = " + scheme.getModelId());

                modelId = scheme.getModelId();
                //预算期间
                BgPeriodUserDefinedUtils utils = pUtilsMap.get(modelId);
                if(utils==null){
                    utils = new BgPeriodUserDefinedUtils(modelId);
                    pUtilsMap.put(modelId, utils);
                }
                // Period label for the report: the current year's period number, or, when the
                // model uses user-defined periods, the year period number for today.
                String time = BgPeriodUtils.getPeriodYear(new CalendarHelper().getCurrentlyYear());
                if(utils.isPeriodUserDefine()){
                    time = utils.getPeriodNumber(BgControlPeriodTypeEnum.YEAR.getIndex(),new Date());
                }
                bussModelId = scheme.getBussModelId();

                //默认成员
                Map<String, Set<Long>> defaultMap = defaultMemberList.computeIfAbsent(entry.getKey(), f->Maps.newHashMap());

                //货币表
                if (isFirst) {
                    boolean b = queryByControlRecord(modelId, bussModelId, defaultMap, "fcurrencyid",
                            SysDimensionEnum.Currency.getNumber());
                    log.info("budget-control-warning-log : time-queryByControlRecord-fcurrencyid"+(System.currentTimeMillis() - st));
                    if (!b) {
                        //没有币种记录,则不校验了
                        break;
                    }

                    //指标表
                    b = queryByControlRecord(modelId, bussModelId, defaultMap, "fmetricid",
                            SysDimensionEnum.Metric.getNumber());

                    log.info("budget-control-warning-log : time-queryByControlRecord-fmetricid"+(System.currentTimeMillis() - st));

                    //没有指标记录,则不校验了
                    if (!b) {
                        break;
                    }
                }

                isFirst = false;

                // members and memberList are reused across schemes and emptied here. oneMemberList
                // and oneMembers are emptied inside calcMemberList, while dimNumbers is emptied
                // only when an Account entry is expanded.
                members.clear();
                memberList.clear();

                memberNode = warnHasMembers.get(scheme.getId());

                //获取维度成员集合
                calcMemberList(scheme, defaultMemberList, members, memberList, oneMemberList, oneMembers, dimNumbers, memberNode);
                log.info("budget-control-warning-log : time-calcMemberList "+(System.currentTimeMillis() - st));

                //创建预警报告
                DynamicObject report = ControlWarningHelper.buildReportHead(scheme, time, warningId, 0L);

                // With no combinations to query, the empty report is saved but not returned for
                // sending.
                if(members.isEmpty()){
                    //没有需要取数的成员组合,则直接保存预警报告
                    saveResult.add(report);
                    continue;
                }

                // Ceiling division: 120000 combinations give (119999)/50000+1 = 3 batches,
                // [0,50000), [50000,100000) and [100000,120000). members is non-empty here, so
                // batchCount is at least 1.
                int batchCount = (members.size()-1)/MAX_BATCH + 1;
                for(int i=0; i<batchCount; i++){
                    int startIndex = i*MAX_BATCH;
                    int endIndex = startIndex + MAX_BATCH;
                    if(endIndex > members.size()){
                        endIndex = members.size();
                    }
                    log.info("budget-control-warning-log : getData = "+(i+1)+"/"+batchCount);
                    ControlWarningMemberCheckHelper.checkMember(usePercent);
                    getData(result, scheme, report, members.subList(startIndex, endIndex), bussModelId);
                    log.info("budget-control-warning-log : time-getData "+(System.currentTimeMillis() - st));
                }

                // Only a report whose rule added entries is split per receiver and returned;
                // otherwise the bare report is just saved.
                if(!report.getDynamicObjectCollection("entryentity").isEmpty()){
                    result.addAll(ControlWarningHelper.splitByReceiver(scheme, time, report));
                }else{
                    saveResult.add(report);
                }
            }
        }

        // Appends the sendable reports so the single save below persists both groups.
        saveResult.addAll(result);

        if(!saveResult.isEmpty()){
            ControlWarningMemberCheckHelper.checkMember(usePercent);
            //保存预警报告
            SaveServiceHelper.save(saveResult.toArray(new DynamicObject[0]));
            log.info("budget-control-warning-log : time-saveWarn "+(System.currentTimeMillis() - st));
        }

        //返回所有需要发送的预警报告
        return result;
    }

    /**
     * Keeps only schemes whose rule has a non-empty send time and maps scheme id to that send
     * time; the history query is driven by that map.
     */
    private Map<Long, ControlWarningMemberNode> queryHasMembers(Map<Long, List<ControlWarningScheme>> schemeMap) {
        if(schemeMap==null || schemeMap.isEmpty()){
            return Maps.newHashMap();
        }
        Map<Long, String> warnSends = Maps.newHashMap();
        for(List<ControlWarningScheme> schemes : schemeMap.values()){
            for(ControlWarningScheme scheme : schemes){
                if(StringUtils.isNotEmpty(scheme.getRule().getSendTime())){
                    warnSends.put(scheme.getId(),scheme.getRule().getSendTime());
                }
            }
        }
        return innerQueryHasMembers(warnSends);
    }
    /**
     * Loads earlier warnings for the given schemes, resolves their members per model key string,
     * and builds one tree per scheme id. Each tree uses the model's dimension order, or the
     * business model's when one is set, with Period and BudgetPeriod left out. Protected, so
     * subclasses can replace how history is loaded.
     */
    protected Map<Long, ControlWarningMemberNode> innerQueryHasMembers(Map<Long, String> warnSends) {
        Map<Long, ControlWarningMemberNode> result = Maps.newHashMap();
        ControlWarningMessageCompilerHelper helper = new ControlWarningMessageCompilerHelper();
        if(warnSends.isEmpty()){
            return result;
        }
        DynamicObjectCollection warnCols  = ControlWarningHelper.queryHistWarn(warnSends);

        ControlWarningMemberCheckHelper.checkMember(usePercent);

        if(warnCols ==null || warnCols.isEmpty()){
            return result;
        }
        // warnMap is keyed by a string from which the model id and business model id are read back
        // further down.
        Map<String, Map<Long, DynamicObjectCollection>> warnMap = helper.splitWarnMap(warnCols);

        ControlWarningMemberCheckHelper.checkMember(usePercent);
        Map<String, Map<Long, List<Map<String, Member>>>> memberMap = helper.queryMemberMap(warnMap);
        ControlWarningMemberCheckHelper.checkMember(usePercent);

        if(memberMap== null || memberMap.isEmpty()){
            return result;
        }
        Long modelid = null;
        Long bussmodelid = null;
        IModelCacheHelper cachehelper = null;
        ControlWarningMemberNode node = null;
        List<Dimension> dimensions = null;
        String[] dimNumbers = null;
        for(Map.Entry<String, Map<Long, List<Map<String, Member>>>> memberEntry : memberMap.entrySet()){
            modelid = helper.getModelId(memberEntry.getKey());
            bussmodelid = helper.getBussModelId(memberEntry.getKey());
            cachehelper = ModelCacheContext.getOrCreate(modelid);
            dimensions = IDUtils.isNull(bussmodelid) ? cachehelper.getDimensionList()
                    : cachehelper.getDimensionListByBusModel(bussmodelid);
            if(dimensions == null || dimensions.isEmpty()){
                log.info("budget-control-warning-log : dimensions-is-empty:"+modelid);
                continue;
            }

            // The array is sized to the full dimension list, so each skipped period dimension
            // leaves a null slot at the end. For example, 10 dimensions including both period
            // dimensions fill 8 slots and leave the last 2 null.
            dimNumbers = new String[dimensions.size()];
            int index = 0;
            for(int i=0;i<dimensions.size();i++){
                if(SysDimensionEnum.Period.getNumber().equals(dimensions.get(i).getNumber()) ||
                        SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensions.get(i).getNumber())){
                    continue;
                }
                dimNumbers[index++] = dimensions.get(i).getNumber();
            }
            // One tree per scheme id; if the same scheme id shows up under two model keys, the
            // later tree replaces the earlier one in result.
            for(Map.Entry<Long, List<Map<String, Member>>> entry : memberEntry.getValue().entrySet()){
                node = ControlWarningMemberNode.createRoot(dimNumbers);
                result.put(entry.getKey(), node);
                for(Map<String, Member> _memberMap : entry.getValue()){
                    node.addMember(_memberMap);
                }

            }
        }

        ControlWarningMemberCheckHelper.checkMember(usePercent);
        // A failure while logging the trees as JSON is swallowed, so logging cannot stop the run.
        try{
            log.info("budget-control-warning-log : hasMembers = "+JSONUtils.toString(result));
        }catch (Throwable e){}

        return result;
    }

    /**
     * 查询预算记录中的成员
     * @param modelId
     * @param bussModelId
     * @param defaultMap
     * @param field
     * @param dimNumber
     * @return
     */
    private boolean queryByControlRecord(Long modelId, Long bussModelId, Map<String, Set<Long>> defaultMap,
                                         String field, String dimNumber) {
        // With no business model, the shared table is read and filtered by model id; otherwise the
        // business model's own record table is read without a model filter. Returns false when the
        // table is absent or holds no values, and on success stores the distinct ids under the
        // dimension number, replacing any earlier set for that dimension.
        String controlTable = IDUtils.isNull(bussModelId) ? "t_eb_bgcontrolrecord"
                : BizModel.getBgControlRecordTable(bussModelId);
        if(SqlBatchUtils.hasTable(controlTable)){
            SqlBuilder sql = new SqlBuilder();
            sql.append("select distinct "+field+" from "+controlTable);
            if(IDUtils.isNull(bussModelId)){
                sql.append(" where fmodelid = ?",modelId);
            }
            Set<Long> ids = Sets.newHashSet();
            try(DataSet ds = DB.queryDataSet("queryControlRecord", BgBaseConstant.epm, sql)){
                ds.forEach(f->ids.add(f.getLong(field)));
            }
            if(ids.isEmpty()){
                log.info("budget-control-warning-log : no-"+field+" = "+controlTable);
                return false;
            }
            defaultMap.put(dimNumber, ids);
        }else{
            log.info("budget-control-warning-log : no-table = "+controlTable);
            return false;
        }
        return true;
    }


    /**
     * 获取默认的控制版本
     * @param defaultMemberList
     */
    private void queryControlVersion(Map<Long, Map<String, Set<Long>>> defaultMemberList,Set<Long> modelIds){
        //获取启用的预算模型 - 有启用的预算模型才校验

        Collection<BizModel> bizModels = queryCacheByScenVerNoTime();
        // Uses the models enabled as of now and keeps those that have a start version and belong
        // to the requested model ids. It also records each model's control business model id on
        // the BizModel, with 0 when the version has none.
        if(bizModels==null){
            return;
        }
        for (BizModel bizModel :bizModels){
            if(bizModel.getStartVersion()==null || !modelIds.contains(bizModel.getId())){
               continue;
            }
            if(IDUtils.isNotNull(bizModel.getStartVersion().getLong("bussmodel.id"))) {
                bizModel.setControlBusModelId(bizModel.getStartVersion().getLong("bussmodel.id"));
            }else{
                bizModel.setControlBusModelId(0L);
            }
            //缓存模型默认版本、数据类型和审计跟踪
            Map<String, Set<Long>> membermap = defaultMemberList.computeIfAbsent(bizModel.getKey(), f->new HashMap<>(10));
            // The version id is always added to the set. A missing data type or audit trail id is
            // stored as 0L, a placeholder that calcMemberList later replaces with the Budget or
            // ATTotal member.
            membermap.computeIfAbsent(SysDimensionEnum.Version.getNumber(), g->new HashSet<>(10))
                    .add(bizModel.getStartVersion().getLong("version.id"));

            if(IDUtils.isNotNull(bizModel.getStartVersion().getLong("datatype.id"))) {
                membermap.computeIfAbsent(SysDimensionEnum.DataType.getNumber(), f -> new HashSet<>(10))
                        .add(bizModel.getStartVersion().getLong("datatype.id"));
            }else{
                membermap.computeIfAbsent(SysDimensionEnum.DataType.getNumber(), f -> new HashSet<>(10))
                        .add(0L);
            }

            if(IDUtils.isNotNull(bizModel.getStartVersion().getLong("audittrail.id"))) {
                membermap.computeIfAbsent(SysDimensionEnum.AuditTrail.getNumber(), f -> new HashSet<>(10))
                        .add(bizModel.getStartVersion().getLong("audittrail.id"));
            }else{
                membermap.computeIfAbsent(SysDimensionEnum.AuditTrail.getNumber(), f -> new HashSet<>(10))
                        .add(0L);
            }
        }
    }

    /**
     * Overridable source of the enabled models, always taken for the current date.
     */
    protected Collection<BizModel> queryCacheByScenVerNoTime(){
        return CacheServiceHelper.queryCacheByScenVer(new Date());
    }

    /**
     * 计算预警方案中维度成员组合集合
     * @param cachehelper
     * @param members
     * @param memberList
     * @param scheme
     * @param oneMembers
     * @param dimNumbers
     */
    private void calcMembers(IModelCacheHelper cachehelper, List<Map<String, String>> members,
                             Map<String, Set<String>> memberList, ControlWarningScheme scheme,
                             Map<String, String> oneMembers, Set<String> dimNumbers, ControlWarningMemberNode node) {
        // Moves the Account entry to the front so the account's dataset dimensions are known
        // before any other dimension is checked. For example, entries [Entity, Version, Account]
        // become [Account, Version, Entity]; the order of the other entries follows the map's
        // iteration order.
        if (members == null || memberList == null || memberList.isEmpty()
                || oneMembers == null) {
            return;
        }

        Map.Entry<String, Set<String>>[] entrys = memberList.entrySet().toArray(new Map.Entry[0]);
        Map.Entry<String, Set<String>> accEntry = null;
        int accIndex = -1;
        for(int i=0; i<entrys.length;i++){
            if(SysDimensionEnum.Account.getNumber().equals(entrys[i].getKey())){
                accEntry = entrys[i];
                accIndex = i;
            }
        }
        if(accIndex > 0){
            entrys[accIndex] = entrys[0];
            entrys[0] = accEntry;
        }
        calcMembers(cachehelper, members, entrys, oneMembers, dimNumbers, node, 0);
    }

    /**
     * Depth-first expansion: index walks the entries, and oneMembers holds the current partial
     * combination. Dimensions outside the current account's dataset are removed from oneMembers
     * and contribute no branching. An entry with an empty set in the branching path yields no
     * combination for that path.
     */
    private void calcMembers(IModelCacheHelper cachehelper, List<Map<String, String>> members,
                             Map.Entry<String, Set<String>>[] entrys,
                             Map<String, String> oneMembers, Set<String> dimNumbers, ControlWarningMemberNode node, int index) {

        Map.Entry<String, Set<String>> entry = entrys[index];
        if (SysDimensionEnum.Account.getNumber().equals(entry.getKey())
                || dimNumbers.contains(entry.getKey())) {
            // For each account number, dimNumbers is rebuilt from that account's dataset before
            // recursing. An unknown account, or a dataset with no dimensions, skips that account
            // entirely.
            for (String number : entry.getValue()) {
                if(SysDimensionEnum.Account.getNumber().equals(entry.getKey())){
                    //获取科目的数据集维度
                    dimNumbers.clear();
                    Member acc = cachehelper.getDimension(SysDimensionEnum.Account.getNumber()).getMember(number);
                    if(acc == null){
                        log.info("budget-control-warning-log :  acc-is-empty: "+number);
                        continue;
                    }
                    Long dataseteid = cachehelper.getDimension(SysDimensionEnum.Account.getNumber()).getMember(number).getDatasetId();
                    List<Dimension> dimensions = cachehelper.getDimensionList(dataseteid);
                    if(dimensions==null || dimensions.isEmpty()){
                        log.info("budget-control-warning-log :  dimensions-is-empty: "+number);
                        continue;
                    }
                    dimensions.forEach(f->dimNumbers.add(f.getNumber()));
                }
                oneMembers.put(entry.getKey(), number);

                // At the last entry the finished combination is copied into members unless the
                // history tree already holds it. For example, Account {A1,A2}, Entity {E1},
                // Version {V1}, where A1's dataset has Entity and Version and A2's has only
                // Version, yields {Account=A1, Entity=E1, Version=V1} and {Account=A2,
                // Version=V1}.
                if(entrys.length-1==index){
                    // When no InternalCompany member was chosen, "ICNone" is put in only for the
                    // history lookup and removed again on both paths, so the stored combination
                    // never carries it.
                    boolean hasIc = oneMembers.containsKey(SysDimensionEnum.InternalCompany.getNumber());
                    if(!hasIc){
                        oneMembers.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                    }
                    if(node==null || !node.hasMember(oneMembers)){
                        if(!hasIc){
                            oneMembers.remove(SysDimensionEnum.InternalCompany.getNumber());
                        }
                        members.add(new HashMap(oneMembers));
                    }
                    if(!hasIc) {
                        oneMembers.remove(SysDimensionEnum.InternalCompany.getNumber());
                    }
                }else{
                    calcMembers(cachehelper, members, entrys, oneMembers, dimNumbers, node, index + 1);
                }
            }
            return;
        }

        // Clears a value this dimension may hold from an earlier branch, so a dimension outside
        // the dataset never leaks into a combination.
        oneMembers.remove(entry.getKey());
        if(entrys.length-1==index){
            if(node==null || !node.hasMember(oneMembers)) {
                members.add(new HashMap(oneMembers));
            }
        }else{
            calcMembers(cachehelper, members, entrys, oneMembers, dimNumbers, node, index + 1);
        }

    }

    /**
     * 计算组合成员 - 除了默认的维度,其他维度需要按照组合计算
     * @param scheme
     * @param defaultMemberList
     * @param members
     * @param memberList
     */
    private void calcMemberList(ControlWarningScheme scheme, @NotNull Map<Long, Map<String, Set<Long>>> defaultMemberList,
                                List<Map<String, String>> members,
                                Map<String, Set<String>> memberList,
                                Map<String, Set<String>> oneMemberList,
                                Map<String, String> oneMembers,
                                Set<String> dimNumbers, ControlWarningMemberNode node) {
        // Builds the shared per-dimension member numbers for the scheme: version, currency, the
        // CurrentPeriod change type, metric and data type (for non-EB models only), audit trail,
        // the scheme's orgs and the current periods. Each scheme entry's own members are then
        // added and expanded into members. It returns with no combinations when the model has no
        // defaults or lacks a data type or audit trail default.
        if (scheme == null || memberList == null) {
            return;
        }
        IModelCacheHelper cachehelper = ModelCacheContext.getOrCreate(scheme.getModelId());
        Map<String, Set<Long>> defaultMap = defaultMemberList.get(scheme.getModelKey());
        if(defaultMap == null || defaultMap.isEmpty()){
            log.info("budget-control-warning-log :  defaultMap-is-empty: "+JSONUtils.toString(defaultMap));
            return;
        }

        //版本
        Dimension dimension = cachehelper.getDimension(SysDimensionEnum.Version.getNumber());
        addDefaultMember(memberList, dimension, defaultMap);

        //币种
        dimension = cachehelper.getDimension(SysDimensionEnum.Currency.getNumber());
        Set<Long> ids = new HashSet<>();
        addDefaultMember(memberList, dimension, defaultMap);

        //变动类型
        ids.clear();
        dimension = cachehelper.getDimension(SysDimensionEnum.ChangeType.getNumber());
        ids.add(dimension.getMember("CurrentPeriod").getId());
        addMember(memberList, dimension, ids);

        Set<Long> defIds = null;
        if(!cachehelper.getModelobj().isModelByEB()){
            //指标
            dimension = cachehelper.getDimension(SysDimensionEnum.Metric.getNumber());
            addDefaultMember(memberList, dimension, defaultMap);
            //数据类型
            dimension = cachehelper.getDimension(SysDimensionEnum.DataType.getNumber());
            defIds = defaultMap.get(dimension.getNumber());
            if(defIds==null){
                //没有控制数据类型,则不校验了
                return;
            }
            // Replaces the 0L placeholder with the Budget member id. This changes the set held in
            // defaultMemberList, so later schemes of the same model see Budget directly.
            if(defIds.contains(0L)){
                defIds.add(dimension.getMember("Budget").getId());
            }
            defIds.remove(0L);
            addDefaultMember(memberList, dimension, defaultMap);
        }

        //审计跟踪
        dimension = cachehelper.getDimension(SysDimensionEnum.AuditTrail.getNumber());
        defIds = defaultMap.get(dimension.getNumber());
        if(defIds==null){
            //没有控制审计跟踪,则不校验了
            return;
        }
        // Same placeholder handling as data type, using the ATTotal member.
        if(defIds.contains(0L)){
            defIds.add(dimension.getMember("ATTotal").getId());
        }
        defIds.remove(0L);
        addDefaultMember(memberList, dimension, defaultMap);

        //组织
        dimension = cachehelper.getDimension(SysDimensionEnum.Entity.getNumber());
        addMember(memberList, dimension, scheme.getOrgIds());

        //预算期间
        fillPeriodMember(memberList,cachehelper);

        // Runs checkMember each time more than MAX_BATCH new combinations pile up since the last
        // check. For example, totals of 30000 and then 70000 trigger one check at 70000, which
        // becomes the new lastCount.
        int lastCount = 0;
        for (ControlWarningSchemeEntry entry : scheme.getEntrys().values()) {
            oneMemberList.clear();
            // putAll copies the map but not its sets. Entry members for a dimension already in
            // memberList, such as Entity, go into that shared set and remain for the scheme's
            // later entries.
            oneMemberList.putAll(memberList);
            for(Map.Entry<Long, List<Long>> mEntrys : entry.getMemberMap().entrySet()){
                //判断成员是否存在
                dimension = cachehelper.getDimension(mEntrys.getKey());
                addMember(oneMemberList, dimension, mEntrys.getValue());
            }
            oneMembers.clear();
            calcMembers(cachehelper, members, oneMemberList, scheme, oneMembers, dimNumbers, node);
            if(members.size()-lastCount > MAX_BATCH){
                ControlWarningMemberCheckHelper.checkMember(usePercent);
                lastCount = members.size();
            }
        }

    }

    /**
     * Does nothing for a null dimension, and only logs when the model has no default ids for it.
     */
    private void addDefaultMember(Map<String, Set<String>> memberList, Dimension dimension, Map<String, Set<Long>> defaultMap) {
        if(dimension==null){
            return;
        }
        if(defaultMap.get(dimension.getNumber()) == null || defaultMap.get(dimension.getNumber()).isEmpty()){
            log.info("budget-control-warning-log :  defaultMap-"+dimension.getNumber()+"-is-empty: "+JSONUtils.toString(defaultMap));
            return;
        }
        addMember(memberList, dimension, defaultMap.get(dimension.getNumber()));
    }

    /**
     * EB models get the current year, the current month and M_YearTotal; other models get the
     * current month and the current year in BudgetPeriod, using user-defined period numbers when
     * the model has them. If a member is not found, the method stops and keeps the period members
     * added so far.
     */
    private void fillPeriodMember(Map<String, Set<String>> memberList,IModelCacheHelper cachehelper){
        Dimension dimension;
        Member m;
        String periodNumber;
        CalendarHelper helper = new CalendarHelper();
        BgPeriodUserDefinedUtils utils = new BgPeriodUserDefinedUtils(cachehelper.getModelobj().getId());
        if(cachehelper.getModelobj().isModelByEB()){
            //年度
            dimension = cachehelper.getDimension(SysDimensionEnum.Year.getNumber());
            String year = BgPeriodUtils.getPeriodYear(helper.getCurrentlyYear());
            m = dimension.getMember(year);
            if(m == null){
                //模型中没有该期间,则不校验了
                log.info("budget-control-warning-log :  year-not-found: "+year);
                return;
            }
            addMember(memberList, dimension, Lists.newArrayList(m.getId()));


            //月份
            dimension = cachehelper.getDimension(SysDimensionEnum.Period.getNumber());
            periodNumber = BgPeriodUtils.getPeriodMonth(helper.getCurrentlyMonth());

            m = dimension.getMember(periodNumber);
            if(m == null){
                //模型中没有该期间,则不校验了
                log.info("budget-control-warning-log :  period-not-fofoundunt: "+year);
                return;
            }
            addMember(memberList, dimension, Lists.newArrayList(m.getId()));


            //全年
            periodNumber = "M_YearTotal";
            m = dimension.getMember(periodNumber);
            if(m == null){
                //模型中没有该期间,则不校验了
                log.info("budget-control-warning-log :  period-not-found: "+year);
                return;
            }
            addMember(memberList, dimension, Lists.newArrayList(m.getId()));

        }else{
            //预算期间
            dimension = cachehelper.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
            periodNumber =BgPeriodUtils.getBgPeriodMonth(helper.getCurrentlyYear(), helper.getCurrentlyMonth());
            if(utils.isPeriodUserDefine()) {
                periodNumber = utils.getPeriodNumber(BgControlPeriodTypeEnum.MONTH.getIndex(), helper.getTime());
            }
            m = dimension.getMember(periodNumber);

            if(m == null){
                //模型中没有该期间,则不校验了
                log.info("budget-control-warning-log :  budgetperiod-not-found: "+periodNumber);
                return;
            }
            addMember(memberList, dimension, Lists.newArrayList(m.getId()));

            //全年
            periodNumber = BgPeriodUtils.getPeriodYear(helper.getCurrentlyYear());
            if(utils.isPeriodUserDefine()) {
                periodNumber = utils.getPeriodNumber(BgControlPeriodTypeEnum.YEAR.getIndex(), helper.getTime());
            }
            m = dimension.getMember(periodNumber);
            if(m == null){
                //模型中没有该期间,则不校验了
                log.info("budget-control-warning-log :  budgetperiod-not-found: "+periodNumber);
                return;
            }
            addMember(memberList, dimension, Lists.newArrayList(m.getId()));
        }
    }

    /**
     * 添加成员
     * @param memberList
     * @param dimension
     * @param orgIds
     */
    private void addMember(Map<String, Set<String>> memberList,
                           Dimension dimension, Collection<Long> orgIds) {
        // Turns member ids into member numbers and silently drops ids the dimension does not know.
        // The dimension key is created before the loop, so if no id resolves, an empty set is left
        // that yields no combinations in calcMembers.
        if (orgIds == null || orgIds.isEmpty()
                || dimension == null || memberList == null) {
            return;
        }
        Set<String> numbers = memberList.computeIfAbsent(dimension.getNumber(), f->new HashSet<>(16));
        orgIds.forEach(f->{
            if(dimension.getMember(f)!=null) {
                numbers.add(dimension.getMember(f).getNumber());
            }
        });
    }


    /**
     * 取数
     * @param scheme
     * @param report
     * @param members
     */
    private void getData(@NotNull DynamicObjectCollection result, @NotNull ControlWarningScheme scheme,
                         @NotNull DynamicObject report, @NotNull List<Map<String, String>> members, Long bussModelId) {
        //期间类型 - 取月度余额
        Set<String> types = new HashSet<>(1);
        // Only the monthly setting type is queried. The scheme rule's isQueryControlSet flag is
        // passed for two parameters of queryBalance.
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        //查询余额
        Collection<IBudgetBalance> balances = new BgControlCallerImpl().queryBalance(scheme.getModelId(), members, types,
                scheme.getRule().isQueryControlSet(), scheme.getRule().isQueryControlSet(), true, bussModelId);

        // Without balances the report is left unchanged, so the caller saves it as an empty
        // report.
        if(balances==null || balances.isEmpty() || scheme.getRule() == null){
            return;
        }
        //数据处理
        scheme.getRule().checkWarning(result, report, balances);
    }

    /**
     * 获取筛选列
     * @return
     */
    public List<Map<String, Object>> getCommonFilterColumns(){
        // Filter columns are derived from the scheme entity's metadata through the CommonFilter
        // getFilterFields method.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bgc_controlwarnningscheme");
        return getFilterFields(entityType);
    }

    /**
     * Whitelist of scheme fields open to the shared filter; the same set is returned whatever
     * entityNumber is passed.
     */
    @Override
    public Set<String> getRegistField(String entityNumber) {
        //注册可做统一过滤的字段
        Set<String> registField = Sets.newHashSet("number","name","remark","warnningrule","warnningmsg","modifier","modifydate");
        return registField;
    }
}
