/*
 * Builds OLAP query requests from the dimension members a spreadsheet report covers, runs them,
 * and writes the returned values into the visible rows of the sheet. The main constructor turns
 * the members into one or more QueryRequest objects, split by partition when partitions use
 * different dimension views, and checks that every dimension keeps a non-empty member code.
 * getDataByQueryInfo sends them and keys each returned BGCell by a MembersKey whose array slots
 * follow getDimIndex. The inner OlapDataProcess rebuilds the same key per cell through
 * getDimNumbers, scales numbers by the data unit, and pushes only changed values plus attachment,
 * remark, adjustment and relation-graph markers to the spread control. onlyQueryFloatMembers is a
 * separate path that asks the report service which members fill the floating rows of a fixed
 * template.
 */
package kd.epm.eb.spread.adaptor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.olap.impl.bizrule.event.CalcButtonEvent;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * One instance holds one query session: the constructors capture the template, spread manager and
 * container, and the setters below (process, organisation, rules, relation-graph target, export)
 * change what the query and render methods do only if they are called before those methods run.
 */
public class OlapQuerySync {

    private ITemplateModel templateModel;
    private IEbSpreadManager ebSpreadManager;
    private ISpreadContainer spreadContainer; //spread控件
    /**
     * Filled by initQueryInfo in the main constructor; with the four-argument constructor it stays
     * empty, so getDataByQueryInfo returns null and sets the counter to -1.
     */
    private List<QueryRequest> queryRequests = new LinkedList<>();
    private int first_size = 8192;
    /**
     * Rows startrow to endrow, both inclusive, are rendered by both render loops; with the
     * four-argument constructor this stays null, which also makes getAlldimensionWithMembers fall
     * back to the spread manager.
     */
    private ViewArea viewArea; //当前视口
    /**
     * The iteration order of this map's keys decides the slot each dimension gets in every
     * MembersKey, through getDimIndex.
     */
    private Map<String, Set<CellDimMember>> alldimensionWithMembers; //包含行列维度跟页面维度的成员
    private IModelCacheHelper modelCacheHelper = null;//缓存管理
    /**
     * Rows already written; both render loops skip them, and the fixed-template loop also accepts
     * a null set.
     */
    private Set<Integer> refreshedRows; //已经刷新的行
    private Log log = LogFactory.getLog(OlapQuerySync.class);
    private Long processId; //流程节点id
    private String processType;
    /**
     * The organisation number and long number restrict floating Entity members in
     * onlyQueryFloatMembers to this organisation and its descendants.
     */
    private String currentOrgNumber;
    private String currentOrgLongNumber;
    private Set<Long> bizRules;//规则执行

    /**
     * Dimension number to member number of the cell to highlight; getDimNumbers builds
     * relationGraphPointMemberKey from it, and a render loop sets findRelationGraphPointCell once
     * it has coloured that cell.
     */
    private Map<String, String> relationGraphPointMemberMap;
    private MembersKey relationGraphPointMemberKey = new MembersKey();
    private boolean findRelationGraphPointCell = false;

    private Long rptEntityId;
    private boolean isExport = false;//是否导出

    private boolean isRuleExecution;//规则执行
    /**
     * Set only by runSync; when true the render loops change the sheet model but send no per-cell
     * updates, and refreshCellData checks whether the run has been cancelled.
     */
    private boolean issync; //是否后台执行
    private String pageid;
    /**
     * Set to true at the end of either render loop, so it stays false when refreshCellData returns
     * early.
     */
    private boolean syncSuccessed;



    /**
     * Builds queryRequests right away through initQueryInfo, so alldimensionWithMembers and a
     * model object from modelCacheHelper must be present for fixed and default templates, and any
     * dimension left without a usable member code throws a KDBizException here.
     */
    public OlapQuerySync(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer,String pageid, ViewArea viewArea, Set<Integer> refreshedRows, Map<String, Set<CellDimMember>> alldimensionWithMembers, IModelCacheHelper modelCacheHelper) {
        this.viewArea = viewArea;
        this.templateModel = templateModel;
        this.ebSpreadManager = ebSpreadManager;
        this.spreadContainer = spreadContainer;
        this.refreshedRows = refreshedRows;
        this.alldimensionWithMembers = alldimensionWithMembers;
        this.modelCacheHelper = modelCacheHelper;
        this.pageid=pageid;
        this.initQueryInfo();
    }
    /**
     * Leaves queryRequests empty and viewArea, refreshedRows and alldimensionWithMembers null, so
     * data queries return null and getAlldimensionWithMembers derives the members from the spread
     * manager.
     */
    public OlapQuerySync(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer, IModelCacheHelper modelCacheHelper){
        this.templateModel = templateModel;
        this.ebSpreadManager = ebSpreadManager;
        this.spreadContainer = spreadContainer;
        this.modelCacheHelper = modelCacheHelper;
    }
    /**
     * When true, getDataByQueryInfo also queries all leaf cells and posts them in a
     * CalcButtonEvent; the returned map is not affected.
     */
    public void setIsRuleExecution(boolean isRuleExecution) {
        this.isRuleExecution = isRuleExecution;
    }
    public boolean getIsRuleExecution() {
        return isRuleExecution;
    }
    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getRptEntityId() {
        return rptEntityId;
    }

    public void setRptEntityId(Long rptEntityId) {
        this.rptEntityId = rptEntityId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }
    public String getCurrentOrgNumber() {
        return currentOrgNumber;
    }

    public void setCurrentOrgNumber(String currentOrgNumber) {
        this.currentOrgNumber = currentOrgNumber;
    }
    public String getCurrentOrgLongNumber() {
        return currentOrgLongNumber;
    }

    public void setCurrentOrgLongNumber(String currentOrgLongNumber) {
        this.currentOrgLongNumber = currentOrgLongNumber;
    }
    public Set<Long> getBizRules() {
        return bizRules;
    }

    public void setBizRules(Set<Long> bizRules) {
        this.bizRules = bizRules;
    }

    public Map<String, String> getRelationGraphPointMemberMap() {
        return relationGraphPointMemberMap;
    }

    public void setRelationGraphPointMemberMap(Map<String, String> relationGraphPointMemberMap) {
        this.relationGraphPointMemberMap = relationGraphPointMemberMap;
    }

    public boolean isFindRelationGraphPointCell() {
        return findRelationGraphPointCell;
    }

    public void setFindRelationGraphPointCell(boolean findRelationGraphPointCell) {
        this.findRelationGraphPointCell = findRelationGraphPointCell;
    }

    /**
     * 仅仅查询浮动成员
     * @return
     */
    public List<FloatRows> onlyQueryFloatMembers() {

        // Returns null unless the template is fixed, the manager is a FixSpreadManager and the
        // sheet has floating rows.
        if (!getEbSpreadManager().isHasFloat() || !(templateModel instanceof FixTemplateModel) || !(ebSpreadManager instanceof FixSpreadManager)) {
            return null;
        }
        List<FloatQueryRequest> requests = new LinkedList<>();
        FixTemplateModel fixTemplateModel = (FixTemplateModel)templateModel;
        FixSpreadManager fixSpreadManager = (FixSpreadManager) ebSpreadManager;
        Long modelId = fixTemplateModel.getModelId();
        Long datasetId = fixTemplateModel.getTemplateBaseInfo().getDatasetID();
        List<String> rowcolDims = templateModel.getRowcolDims();
        // Page-view dimensions are every dimension that is not a row or column dimension; each
        // value is copied into a new HashSet so later additions do not touch the spread manager's
        // sets.
        Map<String, Set<String>> pageViewDimMems = new HashMap<>(16); //选择的页面维度过来的成员
        ebSpreadManager.getAlldimensionWithMembers().forEach((k,v)->{
            if (rowcolDims.contains(k)) {
                return;
            }
            pageViewDimMems.put(k, new HashSet<>(v));
        });
        //变量值
        Map<String, Map<String, String>> varValus = null;
        // Variable values are loaded only when a process node is set; otherwise null is passed to
        // getRealDimByVar.
        if (IDUtils.isNotNull(getProcessId())) {
            varValus = ReportVarUtil.getVarValues(getProcessType(), templateModel.getModelId(), getProcessId(), templateModel.getTemplateBaseInfo().getVarBase());
        }
        // FixSpreadManager多维区域
        List<MultiAreaManager> multiAreaManagers = fixSpreadManager.getMultiAreaManager();
        // Areas whose floating position is not 0 build no request at all.
        for (IMultiAreaSetting multiAreaSetting : fixTemplateModel.getAreaRanges()) {
            String areaIndex = multiAreaSetting.getAreaRangeStart(); //编号
            if (multiAreaSetting.getFloatOnWhere() != 0) { //只处理浮动位置为0的区域
                continue;
            }
            // Pairs the setting with the manager that has the same area index.
            MultiAreaManager multiAreaManager = multiAreaManagers.stream().filter(e -> e.getAreaIndex().equals(areaIndex)).findFirst().get();
            if (multiAreaManager == null) {
                continue;
            }
            // The counter restarts at 0 for each area, so an area number plus its seq identifies
            // one request.
            int partitionSeq = 0;
            for (MultiAreaSetting.FloatInfo floatInfo : multiAreaSetting.getFloatInfos()) { //浮动信息
                //一个分区一个请求
                FloatQueryRequest request = new FloatQueryRequest();
                request.setModelId(modelId);
                request.setDatasetId(datasetId);
                request.setNumber(areaIndex); //编号
                request.setSeq(partitionSeq++); //一个floatInfo一定对应某次分区值，不会重复
                request.setRangeType(floatInfo.getRangeType());
                request.setFilterTopItems(floatInfo.isFilterTopItems());
                // 浮动维度
                List<String> floatDims = new LinkedList<>();
                // 固定维度信息
                FloatQueryRequest.FixedDim fixedDim = new FloatQueryRequest.FixedDim();  //fixedDim记录固定维度和对应成员
                fixedDim.setDimNumbers(new LinkedList<>());
                fixedDim.setMemberNumbers(new LinkedList<>());
                // dimNumbers gets the area page dimensions first and the column dimensions after
                // them, and each member list follows the same order; for example area page
                // {Entity: E1} and column [M1, P1] over [Metric, Period] give dimNumbers [Entity,
                // Metric, Period] and member list [E1, M1, P1].
                Map<String, PageViewDimMember> apv = multiAreaManager.getAreaPageViewDims(); //区域页面维度及其成员
                List<String> apvMems = new LinkedList<>();
                if (!(apv == null || apv.size() <= 0)) {
                    for (Entry<String, PageViewDimMember> entry : apv.entrySet()) {
                        if (entry.getKey() == null || entry.getValue() == null) {
                            continue;
                        }
                        fixedDim.getDimNumbers().add(entry.getKey());
                        apvMems.add(entry.getValue().getNumber());
                    }
                }
                fixedDim.getDimNumbers().addAll(multiAreaManager.getColpartitionDims()); //列维度,包括度量
                for (List<CellDimMember> cellDimMembers : multiAreaManager.getColpartitionDimMems()) {
                    // A column with no members or with a null member stops the whole query with a
                    // message naming the area.
                    if (cellDimMembers == null || cellDimMembers.contains(null)) { //列维度和成员有问题
                        throw new KDBizException(ResManager.loadResFormat("报表模板在浮动数据区域%1中列维成员设置不完整，请检查模板设置并重新发布。", "OlapQuerySync_8", "epm-eb-spread", multiAreaManager.getAreaIndex()));
                    }
                    // Property members are dropped so the list lines up with the dimension numbers
                    // only.
                    List<String> mems = cellDimMembers.stream().filter(e -> !e.isProperty()).map(CellDimMember::getDimMemberNumber).collect(Collectors.toList());
                    if (apvMems.size() > 0) { //区域页面维度有成员
                        List<String> fixMems = new LinkedList<>(apvMems);
                        fixMems.addAll(mems);
                        fixedDim.getMemberNumbers().add(fixMems);
                    } else {
                        fixedDim.getMemberNumbers().add(mems);
                    }
                }
                // A setting with no column combinations sends no request for this float info.
                if (fixedDim.getMemberNumbers().isEmpty()) {
                    continue;
                }
                request.setFixedDim(fixedDim);
                //成员信息
                Map<String, Set<String>> memberInfo = new HashMap<>(pageViewDimMems);
                // Area page dimensions replace any member set from the report page for the same
                // dimension.
                if (!(multiAreaManager.getAreaPageViewDims() == null || multiAreaManager.getAreaPageViewDims().isEmpty())) {
                    multiAreaManager.getAreaPageViewDims().forEach((k, v) -> memberInfo.put(k, Sets.newHashSet(v.getNumber())));
                }
                // For column dimension i, the member at that dimension's header position in every
                // column is added. For example, columns [[M1,P1],[M2,P1]] give Metric={M1,M2} and Period={P1}.
                Map<String, Integer> colDimPosMap = DimPropertyHelper.getDimPosMap(multiAreaManager.getColHeaders());
                for (int i = 0; i < multiAreaManager.getColpartitionDims().size(); i++) {
                    String dimNumber = multiAreaManager.getColpartitionDims().get(i);
                    int realPos = colDimPosMap.get(dimNumber);
                    for (int j = 0; j < multiAreaManager.getColpartitionDimMems().size(); j++) {
                        Set<String> memNumbers = memberInfo.computeIfAbsent(dimNumber, f -> new HashSet<>());
                        memNumbers.add(multiAreaManager.getColpartitionDimMems().get(j).get(realPos).getDimMemberNumber());
                    }
                }
                // 浮动维度的本质是行维设置[指定一个成员]，需要[拿到当前行维成员下的成员]
                for (IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()) {
                    String dimNumber = rowColDimensionEntry.getDimension().getNumber();
                    List<IDimensionMember> dimMembers =  rowColDimensionEntry.getMembers();
                    if (dimNumber == null || dimMembers == null || dimMembers.isEmpty()) {
                        continue;
                    }
                    Long dimensionViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), datasetId, dimNumber, areaIndex);
                    // A floating dimension is expanded through the member cache using each
                    // member's scope; range type 0 keeps only leaves.
                    if (rowColDimensionEntry.isFloat()) {
                        floatDims.add(dimNumber);
                        Set<String> memNumbers = memberInfo.computeIfAbsent(dimNumber, f -> new HashSet<>());
                        for (IDimensionMember dimMember : dimMembers) {
                            String memNumber = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), dimMember.getNumber(), dimNumber, varValus);
                            List<Member> cacheMems = modelCacheHelper.getMember(dimNumber, dimensionViewId, memNumber, dimMember.getScope());
                            // A member the cache cannot resolve is skipped instead of failing the
                            // request.
                            if (cacheMems == null) {
                                continue;
                            }
                            if (floatInfo.getRangeType() == 0) {
                                cacheMems = cacheMems.stream().filter(e -> e.isLeaf()).collect(Collectors.toList());
                            }
                            List<String> collect = null;
                            // For Entity with an organisation set, a member is kept if its number
                            // equals the organisation number or its long number starts with the
                            // organisation long number plus "!"; with long number A!B, A!B!C is
                            // kept but A!BC is not.
                            if (getCurrentOrgLongNumber() != null && SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                                collect = cacheMems.stream().filter(e -> (e.getNumber() != null && e.getNumber().equals(getCurrentOrgNumber())) || (e.getLongNumber() != null && e.getLongNumber().startsWith(getCurrentOrgLongNumber() + "!"))).map(BaseCache::getNumber).collect(Collectors.toList());
                            } else {
                                collect = cacheMems.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                            }
                            memNumbers.addAll(collect);
                        }
                    } else {
                        String memNumber = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), dimMembers.get(0).getNumber(), dimNumber, varValus); //获取变量
                        memberInfo.put(dimNumber, Sets.newHashSet(memNumber));
                    }
                }
                request.setFloatDims(floatDims);
                request.setMemberInfo(memberInfo);
                log.info("request:{}", request.toString());
                requests.add(request);
            }
        }
        // 过滤参数为空的请求
        Iterator<FloatQueryRequest> iterator = requests.iterator();
        while (iterator.hasNext()) {
            FloatQueryRequest request = iterator.next();
            Map<String, Set<String>> memberInfo = request.getMemberInfo();
            memberInfo.forEach((k, v) -> v.removeIf(StringUtils::isEmpty));
            boolean hasEmptyMembers = memberInfo.values().stream().anyMatch(v -> CollectionUtils.isEmpty(v));
            if (hasEmptyMembers) {
                iterator.remove();
            }
        }

        // Any failure from the report service is logged and rethrown as a KDBizException that
        // carries the cause's message.
        try {
            return OlapReportService.getInstance().getFloatMember(templateModel.getTemplateBaseInfo().getId(), requests, templateModel.getTemplateBaseInfo().getFloatcalculate());
        } catch (Exception ex) {
            log.error("budget-olap-log : ", ex);
            throw new KDBizException(ResManager.loadResFormat("olap查询浮动成员失败，%1", "OlapQuerySync_5", "epm-eb-spread", ThrowableHelper.getMessage(ex)));
        }
    }

    /**
     * 仅仅查询数据
     * @param counter
     * @return
     */
    public Map<MembersKey, Object> onlyQueryData(Counter counter, boolean isOnlyDetail) {
        return this.getDataByQueryInfo(counter, isOnlyDetail);
    }
    /**
     * The export flag stays set on this instance, so later queries through getDataByQueryInfo also
     * use the export service.
     */
    public Map<MembersKey, Object> onlyQueryData(Counter counter, boolean isOnlyDetail,boolean isExport) {
        this.isExport = isExport;
        return this.getDataByQueryInfo(counter, isOnlyDetail);
    }


    /**
     * Falls back to the spread manager's members only when both the member map and the view area
     * are null, which is the state left by the four-argument constructor.
     */
    public Map<String, Set<CellDimMember>> getAlldimensionWithMembers() {
        if (alldimensionWithMembers == null && this.viewArea == null) {
            return this.getAlldimensionWithMembersFromSM();
        }
        return alldimensionWithMembers;
    }

    /**
     * Wraps each member code of the spread manager in a CellDimMember and skips dimensions whose
     * set is null; returns null when the manager or its map is missing.
     */
    private Map<String, Set<CellDimMember>> getAlldimensionWithMembersFromSM() {
        if (this.ebSpreadManager == null || this.ebSpreadManager.getAlldimensionWithMembers() == null) {
            return null;
        }
        Map<String, Set<CellDimMember>> result = new HashMap<>(this.ebSpreadManager.getAlldimensionWithMembers().size());
        for (Entry<String, Set<String>> entry : this.ebSpreadManager.getAlldimensionWithMembers().entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            result.computeIfAbsent(entry.getKey(), f -> toSetCellDimMember(entry.getValue()));
        }
        return result;
    }

    private Set<CellDimMember> toSetCellDimMember(Set<String> origin) {
        if (origin == null) {
            return null;
        }
        Set<CellDimMember> target = new HashSet<>(origin.size());
        origin.forEach(e -> target.add(new CellDimMember(e)));
        return target;
    }
    /**
     * Puts this instance into background mode, so the refresh below changes the sheet model
     * without pushing per-cell updates to the client.
     */
    public void runSync(String pageid){
        this.issync=true;
        this.pageid=pageid;
        this.refreshCellData();
    }
    public void refreshCellData() {
        this.refreshCellData(false);
    }

    /**
     * Returns the number of cells the query produced, not the number of cells changed; rendering
     * is skipped when the counter is -1, which getDataByQueryInfo sets when no request exists.
     */
    public int refreshCellData(boolean isOnlyDetail) {
        Counter counter = new Counter();
        Map<MembersKey, Object> datas = getDataByQueryInfo(counter, isOnlyDetail);
        if (counter.getSize() >= 0) {
            // In background mode, when the name stored under "currentThread" in the page cache is
            // not a prefix of this thread's name, the method returns 0 without writing any cell;
            // the log text calls this an early cancellation.
            if(issync&&!Thread.currentThread().getName().startsWith(new PageCache(pageid).get("currentThread"))){
                log.info("动态报表后台刷数线程被提前取消"+Thread.currentThread().getName());
                return 0;
            }
            new OlapDataProcess(datas, counter.getSize()).refreshCellData();
        }
        if (datas != null) {
            return datas.size();
        }
        return 0;
    }

    /**
     * Chooses the service call: export when the export flag is set, otherwise reportQuery by
     * template id when the template entity loads from cache, otherwise reportQuery by the business
     * rule ids.
     */
    public Map<MembersKey, Object> getDataByQueryInfo(Counter counter, boolean isOnlyDetail) {
        if (queryRequests == null || queryRequests.isEmpty()) {
            counter.setSize(-1);  //queryRequests无法获取到请求参数
            return null;
        }
        List<BGCell> bgCells = null;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(templateModel.getTemplateBaseInfo().getId(), "eb_templateentity");
        if(isExport){
            bgCells = OlapReportService.getInstance().export(templateModel.getTemplateBaseInfo().getId(), queryRequests);
        } else if (dynamicObject != null) {
                 bgCells = OlapReportService.getInstance().reportQuery(templateModel.getTemplateBaseInfo().getId(), queryRequests);
        } else {
                 bgCells = OlapReportService.getInstance().reportQuery(this.getBizRules(), queryRequests);
        }

        // This second query uses the full member sets of the spread manager rather than the
        // partitioned requests above, and its leaf cells go only to the posted event.
        if(isRuleExecution) {
           //重新查询下所有数据传递到规则执行
           Long modelId = modelCacheHelper.getModelobj().getId();
           Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
           Map<String, Set<String>> alldimensionWithMembers=ebSpreadManager.getAlldimensionWithMembers();
           List<BGCell> leafCells = OlapCommService.getInstance().queryLeafList(new QueryRequest(modelId, datasetId, alldimensionWithMembers));
           log.info("查询所有明细数据:" + leafCells.size());
           EventBusUtil.post(new CalcButtonEvent(modelId, datasetId, leafCells));
        }
        return this.convertToMembersKeyMap(counter, bgCells, this.getDimIndex());
    }

    /**
     * 查询到的数据转换 MembersKey
     * @param counter
     * @param bgCellList
     * @return
     */
    private Map<MembersKey, Object> convertToMembersKeyMap(Counter counter, List<BGCell> bgCellList, Map<String, Integer> dimindexs) {
        // A null cell list or index map returns null and leaves the counter unchanged.
        if (bgCellList == null || dimindexs == null) {
            return null;
        }
        Map<MembersKey, Object> returnMap = Maps.newHashMapWithExpectedSize(bgCellList.size());
        for (BGCell bgCell : bgCellList) {
            String[] keys = new String[dimindexs.size() + 1];
            bgCell.getMemberMap().forEach((k, v) -> keys[dimindexs.get(k)] = v);
            returnMap.put(new MembersKey(keys), bgCell.getValue());
            counter.setSize(counter.getSize() + 1);
        }
        return returnMap;
    }

    /**
     * Templates that are neither fixed nor default get no requests; checkQueryInfo still runs and
     * then has nothing to check.
     */
    private void initQueryInfo(){
        if(templateModel instanceof FixTemplateModel){
            this.initQueryInfo_fix((FixTemplateModel)templateModel);
        }else if(templateModel instanceof DefaultTemplateModel){
            this.initQueryInfo_dy((DefaultTemplateModel)templateModel);
        }
        checkQueryInfo();
    }

    /**
     * 1.去掉各维度中为空的成员编码;
     * 2.某个维度无有效成员, 则抛异常;
     */
    private void checkQueryInfo(){
        for (QueryRequest queryRequest : this.queryRequests) {
            Map<String, Set<String>> memberInfo = queryRequest.getMemberInfo();
            Map<String, Set<String>> memberInfoCopy = Maps.newHashMapWithExpectedSize(memberInfo.size());

            for (Entry<String, Set<String>> entry : memberInfo.entrySet()) {
                Set<String> value = entry.getValue();
                Set<String> valueCopy =  Sets.newHashSet(value);
                valueCopy.removeIf(StringUtils::isEmpty);
                if(CollectionUtils.isEmpty(valueCopy)){
                    throw new KDBizException(ResManager.loadResFormat("编码为：%1的维度无有效成员，请联系管理员处理。", "OlapQuerySync_6", "epm-eb-spread", entry.getKey()));
                }
                memberInfoCopy.put(entry.getKey(), valueCopy);
            }
            queryRequest.setMemberInfo(memberInfoCopy);
        }
    }

    /**
     * 补充查询参数
     */
    private void initQueryInfo_fix(FixTemplateModel fixTemplateModel) {
        // No area ranges means no request, so later data queries return null.
        if(fixTemplateModel == null || fixTemplateModel.getAreaRanges().isEmpty()){
            return;
        }
        // 通过模板基础信息获取
        Long modelId=modelCacheHelper.getModelobj().getId();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        List<String> selectDims = new LinkedList<>(alldimensionWithMembers.keySet());
        Map<String, Long>  dimensionViews = templateModel.getDimemsionViews();

        if (fixTemplateModel.getAreaRanges().size() > 1) {
            List<String> rowColDims = fixTemplateModel.getRowcolDims();
            Map<String, IMultiAreaSetting> areaSettingMap = new HashMap<>(16);
            fixTemplateModel.getAreaRanges().forEach(e -> areaSettingMap.put(e.getAreaRangeStart(), e));
            Map<String, Map<String, List<CellDimMember>>> partitionMap_byDimNum = new HashMap<>(16); //按维度
            Map<String, Map<String, List<CellDimMember>>> partitionMap_byPartNum = new HashMap<>(16); //按分区
            Map<String, String> pageViewDimMems = new HashMap<>(16); //选择的页面维度过来的成员

            for (Entry<String, Set<CellDimMember>> entry : alldimensionWithMembers.entrySet()) {
                String dimNumber = entry.getKey();
                if (rowColDims.contains(dimNumber)) {
                    partitionMap_byDimNum.put(dimNumber, entry.getValue().stream().collect(Collectors.groupingBy(e -> e.getPartition())));
                } else {
                    // A page dimension contributes only the first member its set yields.
                    pageViewDimMems.put(dimNumber, entry.getValue().iterator().next().getDimMemberNumber());
                }
            }

            for (Entry<String, Map<String, List<CellDimMember>>> entry : partitionMap_byDimNum.entrySet()) {
                String dimNumber = entry.getKey();
                for (Entry<String, List<CellDimMember>> partEntry : entry.getValue().entrySet()) {
                    String partNumber = partEntry.getKey();
                    Map<String, List<CellDimMember>>  allDimMemsInPartition = partitionMap_byPartNum.get(partNumber);
                    if(null == allDimMemsInPartition){
                        allDimMemsInPartition = new HashMap<>(16);
                        partitionMap_byPartNum.put(partNumber, allDimMemsInPartition);
                    }
                    allDimMemsInPartition.put(dimNumber, partEntry.getValue());
                }
            }
            for (Entry<String, Map<String, List<CellDimMember>>> entry : partitionMap_byPartNum.entrySet()) {
                String partitionKey = entry.getKey();
                Map<String, List<CellDimMember>>  colDimMems = entry.getValue();
                Map<String, Set<String>> memberInfo = new HashMap<>(16);
                colDimMems.forEach((k,v)->memberInfo.put(k, v.stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet())));
                pageViewDimMems.forEach((k,v)->memberInfo.put(k, Sets.newHashSet(v)));
                // Each request gets only the views that belong to its partition, plus the plain
                // views, through extractDimensionViewsByPartition.
                queryRequests.add(new QueryRequest(modelId, datasetId,extractDimensionViewsByPartition(dimensionViews, partitionKey, null),
                        memberInfo, selectDims));
            }
        } else {
            // A single area sends one request with every member of every dimension and throws on
            // the first dimension with no members.
            Map<String, Set<String>> memberInfo = new HashMap<>(16);
            for (Entry<String, Set<CellDimMember>> entry : alldimensionWithMembers.entrySet()) {
                if(entry.getValue() == null || entry.getValue().size()<=0){
                    throw new KDBizException(ResManager.loadResFormat("编码为：%1的维度无有效成员，请联系管理员处理。", "OlapQuerySync_6", "epm-eb-spread", entry.getKey())) ;
                }else{
                    memberInfo.put(entry.getKey(), entry.getValue().stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
                }
            }
            queryRequests.add(new QueryRequest(modelId, datasetId, dimensionViews, memberInfo, selectDims));
        }

    }

    /**
     * Requests for a default template are split by partition only when some dimension is given
     * different views in different partitions; otherwise one request covers all members.
     */
    private void initQueryInfo_dy(DefaultTemplateModel templateModel) {
        if (templateModel == null) {
            return;
        }
        Long modelId = modelCacheHelper.getModelobj().getId();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        List<String> selectDims = new LinkedList<>(alldimensionWithMembers.keySet());
        Map<String, Long>  dimensionViews = templateModel.getDimemsionViews();
        boolean isNeedPartition = false;
        // Partition-specific views are looked at only when some view key already contains "_".
        if (dimensionViews != null && dimensionViews.keySet().stream().anyMatch(k -> k.contains("_"))) {
            int partNum = 0;
            for (RowColPartition rcp : templateModel.getPartitionSetting().getRowPartition()) {
                for (IRowColDimensionEntry rcde : rcp.getRowColDimensionEntries()) {
                    String dimNumber = rcde.getDimension().getNumber();
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)
                            || SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)
                            || "epm_userdefinedmembertree".equals(rcde.getDimension().getMemberModel())) {
                        // Adds keys such as "Entity_r0" for Entity, ChangeType and user-defined
                        // dimensions in row partition 0, using the spread manager's view for that
                        // dimension; computeIfAbsent keeps any key already present. These entries
                        // are written into the map returned by getDimemsionViews.
                        dimensionViews.computeIfAbsent(dimNumber + "_" + "r" + partNum, f -> IDUtils.toLong(ebSpreadManager.getDimemsionViews().get(rcde.getDimension().getNumber()))); //分区视图
                    }
                }
                partNum++;
            }
            partNum = 0;
            for (RowColPartition rcp : templateModel.getPartitionSetting().getColPartition()) {
                for (IRowColDimensionEntry rcde : rcp.getRowColDimensionEntries()) {
                    String dimNumber = rcde.getDimension().getNumber();
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)
                            || SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)
                            || "epm_userdefinedmembertree".equals(rcde.getDimension().getMemberModel())) {
                        dimensionViews.computeIfAbsent(dimNumber + "_" + "c" + partNum, f -> IDUtils.toLong(ebSpreadManager.getDimemsionViews().get(rcde.getDimension().getNumber())));
                    }
                }
                partNum++;
            }
            // Keys are compared by the text before the first "_"; Entity_r0 mapped to 10 and
            // Entity_c0 mapped to 12 set isNeedPartition, while both mapped to 10 leave a single
            // request.
            Map<String, Long> checkMap = new HashMap<>(16);
            for (Entry<String, Long> entry : dimensionViews.entrySet()) {
                String dimNumber = entry.getKey().split("_")[0];
                if (!checkMap.containsKey(dimNumber)) {
                    checkMap.put(dimNumber, entry.getValue());
                } else {
                    if (!IDUtils.equals(checkMap.get(dimNumber), entry.getValue())) {
                        isNeedPartition = true; //同一维度在不同分区的视图不一致
                        break;
                    }
                }
            }
        }
        if (isNeedPartition) {  //按行列分区拆分查询
            List<String> rowDimNums = templateModel.getAreaRangeEntry().getRowdimensions().stream().map(e -> e.getNumber()).collect(Collectors.toList());
            List<String> colDimNums = templateModel.getAreaRangeEntry().getColdimensions().stream().map(e -> e.getNumber()).collect(Collectors.toList());
            Boolean isMetricInRow = templateModel.getAreaRangeEntry().isMetricInRow();
            Map<String, Map<String, List<CellDimMember>>> rowPartitionMap_byDimNum = new HashMap<>(16);
            Map<String, Map<String, List<CellDimMember>>> rowPartitionMap_byPartNum = new HashMap<>(16);
            Map<String, Map<String, List<CellDimMember>>> colPartitionMap_byDimNum = new HashMap<>(16);
            Map<String, Map<String, List<CellDimMember>>> colPartitionMap_byPartNum = new HashMap<>(16);
            Map<String, String> pageViewDimMems = new HashMap<>(16); //选择的页面维度过来的成员

            for (Entry<String, Set<CellDimMember>> entry : alldimensionWithMembers.entrySet()) {
                // Metric goes to the row side when it is in rows and to the column side when it is
                // not; a null flag puts it among the page dimensions.
                if (rowDimNums.contains(entry.getKey()) || (SysDimensionEnum.Metric.getNumber().equals(entry.getKey()) && Boolean.TRUE.equals(isMetricInRow))) {
                    rowPartitionMap_byDimNum.put(entry.getKey(), entry.getValue().stream().collect(Collectors.groupingBy(e -> e.getPartition())));
                } else if (colDimNums.contains(entry.getKey()) || (SysDimensionEnum.Metric.getNumber().equals(entry.getKey()) && Boolean.FALSE.equals(isMetricInRow))) {
                    colPartitionMap_byDimNum.put(entry.getKey(), entry.getValue().stream().collect(Collectors.groupingBy(e -> e.getPartition())));
                } else {
                    // A page dimension with no members throws; otherwise only its first member is
                    // used.
                    if (entry.getValue() == null || entry.getValue().isEmpty()) {
                        throw new KDBizException(ResManager.loadResFormat("编码为：%1的维度无有效成员，请联系管理员处理。", "OlapQuerySync_6", "epm-eb-spread", entry.getKey()));
                    } else {
                        pageViewDimMems.put(entry.getKey(), entry.getValue().iterator().next().getDimMemberNumber());
                    }
                }
            }

            // Regroups the members from dimension to partition into partition to dimension, so
            // each partition holds all its dimensions' members.
            for (Entry<String, Map<String, List<CellDimMember>>> entry : rowPartitionMap_byDimNum.entrySet()) {
                String dimNumber = entry.getKey();
                for (Entry<String, List<CellDimMember>> partEntry : entry.getValue().entrySet()) {
                    String partNumber = partEntry.getKey();
                    Map<String, List<CellDimMember>> allDimMemsInPartition = rowPartitionMap_byPartNum.get(partNumber);
                    if (null == allDimMemsInPartition) {
                        allDimMemsInPartition = new HashMap<>(16);
                        rowPartitionMap_byPartNum.put(partNumber, allDimMemsInPartition);
                    }
                    allDimMemsInPartition.put(dimNumber, partEntry.getValue());
                }
            }

            for (Entry<String, Map<String, List<CellDimMember>>> entry : colPartitionMap_byDimNum.entrySet()) {
                String dimNumber = entry.getKey();
                for (Entry<String, List<CellDimMember>> partEntry : entry.getValue().entrySet()) {
                    String partNumber = partEntry.getKey();
                    Map<String, List<CellDimMember>> allDimMemsInPartition = colPartitionMap_byPartNum.get(partNumber);
                    if (null == allDimMemsInPartition) {
                        allDimMemsInPartition = new HashMap<>(16);
                        colPartitionMap_byPartNum.put(partNumber, allDimMemsInPartition);
                    }
                    allDimMemsInPartition.put(dimNumber, partEntry.getValue());
                }
            }

            // One request is built for every pair of row and column partitions, so 2 row
            // partitions and 3 column partitions give 6 requests; if either side has no partition,
            // no request is built and later data queries return null.
            for (Entry<String, Map<String, List<CellDimMember>>> rowEntry : rowPartitionMap_byPartNum.entrySet()) {
                String rowPartition = rowEntry.getKey();
                Map<String, List<CellDimMember>> rowDimMems = rowEntry.getValue();
                for (Entry<String, Map<String, List<CellDimMember>>> colEntry : colPartitionMap_byPartNum.entrySet()) {
                    String colPartition = colEntry.getKey();
                    Map<String, List<CellDimMember>> colDimMems = colEntry.getValue();
                    Map<String, Set<String>> memberInfo = new HashMap<>(16);
                    rowDimMems.forEach((k,v)->memberInfo.put(k, v.stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet())));
                    colDimMems.forEach((k,v)->memberInfo.put(k, v.stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet())));
                    pageViewDimMems.forEach((k, v) -> memberInfo.put(k, Sets.newHashSet(v)));
                    queryRequests.add(new QueryRequest(modelId, datasetId,extractDimensionViewsByPartition(dimensionViews, rowPartition, colPartition),
                            memberInfo, selectDims));
                }
            }
        } else { //无分区
            Map<String, Set<String>> memberInfo = new HashMap<>(16);
            for (Entry<String, Set<CellDimMember>> entry : alldimensionWithMembers.entrySet()) {
                if(entry.getValue() == null || entry.getValue().size()<=0){
                    throw new KDBizException(ResManager.loadResFormat("编码为：%1的维度无有效成员，请联系管理员处理。", "OlapQuerySync_6", "epm-eb-spread", entry.getKey())) ;
                }else{
                    memberInfo.put(entry.getKey(), entry.getValue().stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
                }
            }
            queryRequests.add(new QueryRequest(modelId, datasetId, dimensionViews, memberInfo, selectDims));
        }
    }

    /**
     * 根据分区条件维度视图返回分区视图
     */
    private Map<String, Long> extractDimensionViewsByPartition(Map<String, Long> dimensionViews, String rowPartition, String colPartition) {
        if(dimensionViews == null){
            return null;
        }

        Map<String, Long> dimViewsByPart = new HashMap<>(16);
        dimensionViews.forEach((k, v) -> {
           if (k.endsWith("_" + rowPartition) || k.endsWith("_" + colPartition)) {
               dimViewsByPart.put(k.substring(0, k.indexOf("_")), v);
           } else if (!k.contains("_") && !dimViewsByPart.containsKey(k)){
               dimViewsByPart.put(k, v);
           }
        });
        return dimViewsByPart;
    }

    /**
     * Packs row, column and value under the update keys the spread control reads; the
     * fixed-template loop replaces row and column with absolute sheet positions.
     */
    protected Map<String,Object> getPacageCellMap(ECell cell) {
        Map<String, Object> valMap = new HashMap<String, Object>(3);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
        return valMap;
    }

    private void packageCells(List<Map<String, Object>> parameters, ECell cell) {
        parameters.add(getPacageCellMap(cell));
    }


    /**
     * Renders the fixed-template sheet from data already queried; the counter size only sets the
     * starting capacity of the update list.
     */
    public void refreshFixCellData(Map<MembersKey, Object> datas, Counter counter) {
        OlapDataProcess olapDataProcess = new OlapDataProcess(datas, counter.getSize());
        olapDataProcess.setIsfix(true);
        olapDataProcess.refreshCellData();
    }

    /**
     * Inner class, so it reads the outer instance's view area, refreshed rows, background flag and
     * relation-graph target, and sets syncSuccessed and findRelationGraphPointCell on it.
     */
    class OlapDataProcess {
        private Map<MembersKey, Object> querydatas;
        private int allsize;
        private boolean isfix;

        public void setIsfix(boolean isfix) {
            this.isfix = isfix;
        }



        public OlapDataProcess(Map<MembersKey, Object> querydatas, int allsize) {
            this.querydatas = querydatas;
            this.allsize = allsize;
        }

        public void refreshCellData() {
            // Only refreshFixCellData sets isfix, so refreshCellData(boolean) uses the
            // dynamic-template loop.
            if (isfix) {
                refreshCellDataWithOlapData_Fix();
            } else {
                refreshCellDataWithOlapData();
            }
        }

        /**
         * @Description: 根据olap返回解析单元格
         */
        private void refreshCellDataWithOlapData() {
            BigDecimal unit = getDataUnit(templateModel.getTemplateBaseInfo().getDataunit());
            Map<String, Pair<Boolean, BigDecimal>> unitSettings = getUnitSettings(templateModel);
            Map<String, Integer> dimindexs = getDimIndex();
            ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
            List<Map<String, Object>> parameters = new ArrayList<>(allsize);
            MembersKey membersKey = new MembersKey();
            MembersKey relationGraphPointMemberkey = new MembersKey();
            List<String> row_dimnums = ebSpreadManager.getRowpartitionDims();
            List<String> col_dimnums = ebSpreadManager.getColpartitionDims();
            // Reorders the index map so the dimension list used for task-cell lookups follows
            // dimension position; the slot numbers themselves stay the same.
            dimindexs = AttachmentHelper.sortDimNumByPos(dimindexs); //dimindexs的key按维度顺序
            List<String> allDimNums = dimindexs.keySet().stream().collect(Collectors.toList());
            // Task-cell keys map to tag text; any cell whose key is present gets both an
            // attachment tag and a remark.
            Map<MembersKey, String> membersKeyMap = AttachmentHelper.getTaskCellKeys(ebSpreadManager.getModelobj().getId(), allDimNums);
            //获取任务流附件所在的单元格
            List<String> attachementRanges = new ArrayList<>(16);
            List<String> rangesInAdjust = new ArrayList<>(16); //调整单元格区域
            // 获取页面维度的值
            Map<String, String> pageDimMemberMap = new HashMap<>(16);
            Map<String, PageViewDimMember> pageViewDimMemberMap = ebSpreadManager.getPageViewDims();
            if (pageViewDimMemberMap != null) {
                // Page dimensions with no member are mapped to "", so the cell member maps still
                // contain every page dimension.
                pageDimMemberMap = pageViewDimMemberMap.entrySet().stream().filter(Objects::nonNull).collect(Collectors.toMap(Entry::getKey, kv -> kv.getValue() != null ? kv.getValue().getNumber() : ""));
            }
            // 从缓存中获取调整维度值(成员+维度)组合的hash集合
            Map<Integer, Set<Map<String, String>>> adjustMemberMap = AdjustServiceHelper.getAdjustMemberMap(modelCacheHelper, ebSpreadManager.getBusModelid(), ebSpreadManager.getDatasetid(), pageDimMemberMap);
            CellArea cellArea = null;
            Map<String, String> rangesRemarkMap = new HashMap<>(16);//获取任务流备注所在的单元格

            for (int row = viewArea.getStartrow(); row <= viewArea.getEndrow(); ++row) { //渲染行
                if (refreshedRows.contains(row)) {
                    continue;
                }
                List<CellDimMember> row_dimMembers = ebSpreadManager.getRowpartitionDimMems().get(row);
                if (row_dimMembers == null || row_dimMembers.size() == 0) {
                    continue;
                }
                for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); ++col) {
                    List<CellDimMember> col_dimMembers = ebSpreadManager.getColpartitionDimMems().get(col);
                    if (col_dimMembers == null || col_dimMembers.size() == 0) {
                        continue;
                    }
                    membersKey = new MembersKey();
                    String metricNumber = getDimNumbers(membersKey, dimindexs, row_dimnums, col_dimnums, row_dimMembers, col_dimMembers, null, relationGraphPointMemberkey);
                    // getDimNumbers leaves the keys null when any row or column member is missing,
                    // and such a cell is skipped.
                    if (membersKey.getKeys() == null) {
                        continue;
                    }
                    String cellTagDy = membersKeyMap.get(membersKey);
                    if (StringUtils.isNotEmpty(cellTagDy)) {
                        String posStr = ExcelUtils.xy2Pos(col, row);
                        rangesRemarkMap.put(posStr, cellTagDy);
                        attachementRanges.add(posStr);
                    }
                    Map<String, String> dimMemberMap = ReportHelper.getMemberMapByCell(ebSpreadManager, row, col);
                    // If more than one cell matches the relation-graph key, the last one visited
                    // is highlighted.
                    if (relationGraphPointMemberMap != null && relationGraphPointMemberKey.getKeys() != null && membersKey.equals(relationGraphPointMemberKey)) {
                        cellArea = new CellArea(row, col, 1, 1);
                    }
                    Set<Map<String, String>> adjustMemberSet = adjustMemberMap.get(dimMemberMap.hashCode());
                    if (adjustMemberSet != null && adjustMemberSet.contains(dimMemberMap)) {
                        String posStr = ExcelUtils.xy2Pos(col, row);
                        rangesInAdjust.add(posStr);
                    }

                    // Looking up without creating keeps empty positions free of cell objects; a
                    // cell is created only when a value has to be written.
                    ECell cell = sheet.getECellNotAdd(row, col);
                    Object oldvalue = cell == null ? null : cell.getValue();
                    Object newvalue = querydatas.get(membersKey);
                    newvalue = getRealValueWithDataUnit(unit, unitSettings.get(metricNumber), newvalue);
                    // A cell is written only when the value changed: old 5 and new 5 is skipped,
                    // null and null is skipped, old 5 and new null clears it. BigDecimal equals
                    // also compares scale, so 5.0 against 5.00 counts as a change.
                    if ((newvalue == null || !newvalue.equals(oldvalue)) && (newvalue != null || oldvalue != null)) {
                        if (cell == null) {
                            cell = sheet.getECell(row, col);
                        }
                        // A zero BigDecimal is stored as an empty cell in this loop.
                        if (newvalue instanceof BigDecimal && ((BigDecimal) newvalue).compareTo(BigDecimal.ZERO) == 0) {
                            cell.setValue(null);
                        } else {
                            cell.setValue(newvalue);
                        }

                        if(!issync){
                            packageCells(parameters, cell);
                        }
                    }
                }

            }
                // All changed cells are sent in one batch after the loop, and only in foreground
                // runs.
                if (parameters.size() > 0 && !issync) {
                    spreadContainer.updateCellValue(parameters);
                }
                if (attachementRanges.size() > 0) {
                    AttachmentHelper.setTaskCellTagsByRange(attachementRanges, true, spreadContainer);
                }
                if (rangesRemarkMap.size() > 0) {
                    AttachmentHelper.setCellCommonByRange(rangesRemarkMap, true, spreadContainer);
                }
                // This call is made even when no adjusted cell was found.
                AttachmentHelper.setTaskCellTagsByRange(rangesInAdjust, true, spreadContainer,3);
                if (cellArea != null) {
                    setRelationGraphCellStyle(cellArea);
                }
            syncSuccessed=true;
        }
        /**
         * Colours the cell red, selects it twice through the two setSelections overloads, and
         * records that the target cell was found.
         */
        private void setRelationGraphCellStyle(CellArea cellArea) {
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setRange(Lists.newArrayList(cellArea));
            CellStyleInfo cellStyle = new CellStyleInfo();
            cellStyle.setBkc("#ff0000");
            areasStyle.setStyle(cellStyle);
            spreadContainer.setCellStyle(Lists.newArrayList(areasStyle));
            spreadContainer.setSelections(cellArea);
            spreadContainer.setSelections(cellArea, true);
            findRelationGraphPointCell = true;
        }


        /**
         * @Description: 根据olap返回解析单元格【固定模板】
         */
        private void refreshCellDataWithOlapData_Fix() {
            BigDecimal unit = getDataUnit(templateModel.getTemplateBaseInfo().getDataunit());
            Map<String, Pair<Boolean, BigDecimal>> unitSetting = getUnitSettings(templateModel);
            Map<String, Integer> dimindexs = getDimIndex();
            List<Map<String, Object>> parameters = new ArrayList<>(allsize);
            MembersKey membersKey = null;
            dimindexs = AttachmentHelper.sortDimNumByPos(dimindexs); //dimindexs的key按维度顺序
            List<String> allDimNums = dimindexs.keySet().stream().collect(Collectors.toList());
            Map<MembersKey, String> membersKeyMap = AttachmentHelper.getTaskCellKeys(ebSpreadManager.getModelobj().getId(), allDimNums);
            //获取任务流附件所在单元格
            List<String> attachementRanges = new ArrayList<>(16);
            // 备注所在单元格
            Map<String, String> rangesRemarkMap = new HashMap<>(16);
            CellArea cellArea = null;
            List<String> rangesInAdjust = new ArrayList<>(16); //调整单元格区域
            // 获取页面维度的值
            Map<String, String> pageDimMemberMap = new HashMap<>(16);
            Map<String, PageViewDimMember> pageViewDimMemberMap = ebSpreadManager.getPageViewDims();
            if (pageViewDimMemberMap != null) {
                pageDimMemberMap = pageViewDimMemberMap.entrySet().stream().filter(Objects::nonNull).collect(Collectors.toMap(Entry::getKey, kv -> kv.getValue() != null ? kv.getValue().getNumber() : ""));
            }
            // 从缓存中获取调整维度值(成员+维度)组合的hash集合
            Map<Integer, Set<Map<String, String>>> adjustMemberMap = AdjustServiceHelper.getAdjustMemberMap(modelCacheHelper, ebSpreadManager.getBusModelid(), ebSpreadManager.getDatasetid(), pageDimMemberMap);

            // The variable values loaded below come from the same process node and template
            // variable base as in onlyQueryFloatMembers.
            boolean isApprovelBill = isApprovelBill(); //审批页面
            Map<String, Map<String, String>> varValus = null; //变量值
            if (IDUtils.isNotNull(getProcessId())) { //有流程节点时获取变量
                varValus = ReportVarUtil.getVarValues(getProcessType(), templateModel.getModelId(), getProcessId(), templateModel.getTemplateBaseInfo().getVarBase());
            }

            for (MultiAreaManager multiAreaManager : ebSpreadManager.getMultiAreaManager()) { //每个多维分区Area的渲染
                MultiAreaManager.ValueArea valueRowColStart = multiAreaManager.getValueAreaStart(); //数据区域起始点
                int row_start = valueRowColStart.getRow_start(); //数据区域起始行
                int col_start = valueRowColStart.getCol_start();
                List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
                List<String> col_dimnums = multiAreaManager.getColpartitionDims();
                // Header counts include property columns, since property members take their own
                // header cells.
                int rowHeadDimsCount = row_dimnums.size(); //获取行维度,包括指标等和其属性个数
                int colHeadDimsCount = col_dimnums.size(); //列
                if (!(multiAreaManager.getDimPropertys() == null)) { //维度有属性
                    rowHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), row_dimnums);
                    colHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), col_dimnums);
                }

                ISheet sheet = multiAreaManager.getData().getDataSheet();
                int rowSize = multiAreaManager.getRowpartitionDimMems().size();//行维成员的行数
                for (int viewRow = viewArea.getStartrow(); viewRow <= viewArea.getEndrow(); ++viewRow) {
                    if (refreshedRows != null && refreshedRows.contains(viewRow)) { //已经刷新就不刷新
                        continue;
                    }

                    // With row_start 3 and 2 column-header rows, view row 7 maps to row 2 when the
                    // area floats at position 1 and to row 4 otherwise; rows outside the area's
                    // member rows are skipped.
                    int row = multiAreaManager.getFloatonWhere() == 1
                            ? viewRow - row_start - colHeadDimsCount : viewRow - row_start; //真实渲染的行号

                    if (row < 0 || row > rowSize - 1) {
                        continue;
                    }
                    List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(row);
                    if (row_dimMembers == null || row_dimMembers.size() == 0) {
                        continue;
                    }
                    // Only rows where every row dimension has a non-property member are rendered;
                    // rows that hold only properties or partial members are skipped.
                    long rowDimCount = row_dimMembers.stream().filter(dimmem -> dimmem != null && !dimmem.isProperty()).count();
                    if (row_dimnums.size() == rowDimCount) {
                        // For areas floating at position 1, data rows sit below the column
                        // headers, so the header row count is added back to get the data-sheet
                        // row.
                        int relativerow = multiAreaManager.getFloatonWhere() == 1 ? row + colHeadDimsCount : row;
                        for (int col = 0; col < multiAreaManager.getColpartitionDimMems().size(); ++col) {
                            List<CellDimMember> col_dimMembers = multiAreaManager.getColpartitionDimMems().get(col);
                            if (col_dimMembers == null || col_dimMembers.size() == 0) {
                                continue;
                            }
                            long colDimCount = col_dimMembers.stream().filter(dimmem -> dimmem != null && !dimmem.isProperty()).count();
                            // Columns follow the same rule: every column dimension must have a
                            // non-property member.
                            if (col_dimnums.size() == colDimCount) {
                                membersKey = new MembersKey();
                                String metricNumber = getDimNumbers(membersKey, dimindexs, row_dimnums, col_dimnums, row_dimMembers, col_dimMembers, multiAreaManager, null);
                                // A null metric number means a missing member or no Metric
                                // anywhere in the key, and that cell is skipped.
                                if (metricNumber == null) {
                                    continue;
                                }
                                // For areas floating at position 0, the row header columns come
                                // first, so column 1 with 2 row-header columns lands in data-sheet
                                // column 3.
                                int relativecol = multiAreaManager.getFloatonWhere() == 0 ? col + rowHeadDimsCount : col;
                                ECell cell = sheet.getECellNotAdd(relativerow, relativecol);
                                Object oldvalue = cell == null ? null : cell.getValue();
                                Object newvalue = querydatas.get(membersKey);
                                // Unlike the dynamic loop, the cell is created before the change
                                // test, so every rendered position gets a cell object.
                                if (cell == null) {
                                    cell = sheet.getECell(relativerow, relativecol);
                                }
                                String cellTagDy = membersKeyMap.get(membersKey);
                                if (StringUtils.isNotEmpty(cellTagDy)) {
                                    // Absolute sheet positions add the value-area start to the
                                    // cell's data-sheet row and column.
                                    String posStr = ExcelUtils.xy2Pos(cell.getCol()+col_start, cell.getRow()+row_start);
                                    rangesRemarkMap.put(posStr, cellTagDy);
                                    attachementRanges.add(posStr);
                                }
                                if (relationGraphPointMemberMap != null && relationGraphPointMemberKey.getKeys() != null && membersKey.equals(relationGraphPointMemberKey)) {
                                    cellArea = new CellArea(cell.getRow()+row_start, cell.getCol()+col_start, 1, 1);
                                }
                                Map<String, String> dimMemberMap = ReportHelper.getMemberMapByCellFix(ebSpreadManager, cell.getRow() + row_start, cell.getCol() + col_start);
                                Set<Map<String, String>> adjustMemberSet = adjustMemberMap.get(dimMemberMap.hashCode());
                                if (adjustMemberSet != null && adjustMemberSet.contains(dimMemberMap)) {
                                    String posStr = ExcelUtils.xy2Pos(cell.getCol() + col_start, cell.getRow() + row_start);
                                    rangesInAdjust.add(posStr);
                                }
                                newvalue = getRealValueWithDataUnit(unit, unitSetting.get(metricNumber), newvalue);
                                // Same change test as the dynamic loop, but a zero value is stored
                                // as it is instead of being cleared.
                                if ((newvalue == null || !newvalue.equals(oldvalue)) && (newvalue != null || oldvalue != null)) {
                                    cell.setValue(newvalue);
                                    if(!issync){
                                        // In foreground runs, the cell is packaged with its
                                        // absolute sheet position.
                                        Map<String, Object> valMap = getPacageCellMap(cell);
                                        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow() + row_start);
                                        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol() + col_start);
                                        parameters.add(valMap);
                                    }
                                }
                            }
                        }
                    }
                }
                }
                if (parameters.size() > 0 && !issync) {
                    spreadContainer.updateCellValue(parameters);
                }
                if (attachementRanges.size() > 0) {
                    AttachmentHelper.setTaskCellTagsByRange(attachementRanges, true, spreadContainer);
                }
                if (rangesRemarkMap.size() > 0) {
                    AttachmentHelper.setCellCommonByRange(rangesRemarkMap, true, spreadContainer);
                }
                if (cellArea != null) {
                    setRelationGraphCellStyle(cellArea);
                }
                AttachmentHelper.setTaskCellTagsByRange(rangesInAdjust, true, spreadContainer,3);
            syncSuccessed=true;
        }

    }



    /**
     * Only Long and BigDecimal values are divided; other types and null pass through unchanged. A
     * metric whose setting is (FALSE, u) uses u; otherwise the report unit is used. Dataunit "4"
     * gives 10000, so 123450000 becomes 12345, and a (FALSE, 1) metric stays unchanged.
     */
    private Object getRealValueWithDataUnit(BigDecimal unit, Pair<Boolean, BigDecimal> unitSetting, Object value) {
        if (value instanceof Long || value instanceof BigDecimal) {
            if (unitSetting != null && Boolean.FALSE.equals(unitSetting.p1) && unitSetting.p2 != null) {
                unit = unitSetting.p2;
            }

            // divide without a rounding mode throws ArithmeticException for a quotient with no
            // exact decimal form; dividing by a power of ten always has one.
            if (unit != null) {
                if (value instanceof Long) { //从cube获取数据
                    value = BigDecimal.valueOf(((Long) value).longValue()).divide(unit);
                } else if (value instanceof BigDecimal) {
                    value = ((BigDecimal) value).divide(unit);
                }
            }
        }
        return value;
    }

    /**
     * The unit is 10 to the power of the data unit, so "3" gives 1000; null, empty or "0" gives
     * null, meaning no scaling, and text that is not an integer makes Integer.parseInt throw.
     */
    public static BigDecimal getDataUnit(String dataunit) {
        BigDecimal unit = null;
        if (kd.bos.util.StringUtils.isNotEmpty(dataunit) && !"0".equals(dataunit)) {
            unit = BigDecimal.TEN.pow(Integer.parseInt(dataunit));
        }
        return unit;
    }

    /**
     * Maps each metric number to whether it uses the report unit and which unit applies. Template
     * styles are applied first; leaf metrics of the model then fill only the metrics still
     * missing. The report unit text is "unit" plus the template's data unit, or "unit0" when the
     * template entity is not cached or has no data unit.
     */
    public static Map<String, Pair<Boolean,BigDecimal>> getUnitSettings(ITemplateModel templateModel) {
        String reportUnit = null;
        DynamicObject templateObject = BusinessDataServiceHelper.loadSingleFromCache(templateModel.getTemplateBaseInfo().getId(), "eb_templateentity");
        if (templateObject != null && templateModel.getTemplateBaseInfo() != null && templateModel.getTemplateBaseInfo().getDataunit() != null) {
            reportUnit = "unit" + templateModel.getTemplateBaseInfo().getDataunit();
        } else {
            reportUnit = "unit0";
        }

        Map<String, Pair<Boolean,BigDecimal>> unitSetting = new HashMap<>(16);
        if (templateModel.getMetricCellStyleInfo() != null && !templateModel.getMetricCellStyleInfo().isEmpty()) {
            for (MetricCellStyleInfo info : templateModel.getMetricCellStyleInfo()) {
                if (info.getMetricNumber() == null || info.getUseRptunit() == null) {
                    continue;
                }

                // The style's data type is compared as text with the enum indexes; currency and
                // non-monetary metrics follow their style's report-unit switch, and every other
                // type gets (FALSE, 1), which leaves values unscaled.
                if (MetricDataTypeEnum.CURRENCY.getIndex().equals(info.getDatatype() + "") || MetricDataTypeEnum.NONMONETARY.getIndex().equals(info.getDatatype() + "")) {
                    if (info.getUseRptunit()) {
                        unitSetting.put(info.getMetricNumber(), Pair.onePair(info.getUseRptunit(), MetricUtils.unitStr2BigDecimal(reportUnit)));
                    } else {
                        unitSetting.put(info.getMetricNumber(), Pair.onePair(info.getUseRptunit(), MetricUtils.unitStr2BigDecimal(info.getUnit())));
                    }
                } else { //非货币、非非货币
                    unitSetting.put(info.getMetricNumber(), Pair.onePair(Boolean.FALSE, BigDecimal.ONE));
                }
            }
        }

        Map<Object, DynamicObject> metricsMap = BusinessDataServiceHelper.loadFromCache("epm_metricmembertree", "number,datatype,decimalnum", new QFilter[]{new QFilter("model", "=", templateModel.getModelId()), new QFilter("isleaf", "=", Boolean.TRUE)});
        if (metricsMap != null) {
            for (DynamicObject dynamicObject : metricsMap.values()) {
                String number = dynamicObject.getString("number");
                String dataType = dynamicObject.getString("datatype");
                Integer decimalnum = dynamicObject.getInt("decimalnum");
                if (unitSetting.containsKey(number)) {
                    continue;
                }
                // Currency metrics default to the report unit; non-monetary and plain metrics get
                // (FALSE, 1).
                if (MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)) { //货币
                    unitSetting.put(number, Pair.onePair(Boolean.TRUE, MetricUtils.unitStr2BigDecimal(reportUnit)));
                } else if (MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType)) { //非货币
                    unitSetting.put(number, Pair.onePair(Boolean.FALSE, BigDecimal.ONE));
                } else { //普通格式
                    unitSetting.put(number, Pair.onePair(Boolean.FALSE, BigDecimal.ONE));
                }
            }
        }
        return unitSetting;
    }



    /**
     * Fills membersKey with member numbers ordered by dimIndex slot: report page dimensions first,
     * area page dimensions next (replacing page members), then row and column members. Returns the
     * metric number, where a metric member on a row or column overrides a Metric page dimension,
     * or null with the keys left unset when any needed row or column member is null.
     */
    private String getDimNumbers(MembersKey membersKey, Map<String, Integer> dimindexs, List<String> row_dimnums, List<String> col_dimnums, List<CellDimMember> row_dimMembers, List<CellDimMember> col_dimMembers, MultiAreaManager multiAreaManager, MembersKey relationGraphPointMemberKey) {
        Map<String, String> relationGraphPointMemberMap = getRelationGraphPointMemberMap();
        String[] dimensionmembers = new String[dimindexs.size() + 1];
        String metricNumber = null;
        String[] relationGraphMembers = new String[dimindexs.size() + 1];
        // Relation-graph members are collected only when at least one report page dimension
        // appears in the target map; the key is then stored on the outer instance, not in the
        // parameter of the same name.
        boolean isRelationGraphFlag = false;
        for (Entry<String, PageViewDimMember> pageViewDimMemberEntry : this.ebSpreadManager.getPageViewDims().entrySet()) {
            if ("Metric".equals(pageViewDimMemberEntry.getKey())) {
                //存放页面维度 metric 成员编码
                metricNumber = modelCacheHelper.getMember(pageViewDimMemberEntry.getKey(), pageViewDimMemberEntry.getValue().getNumber()).getNumber();
            }
            dimensionmembers[dimindexs.get(pageViewDimMemberEntry.getKey())] = pageViewDimMemberEntry.getValue().getNumber(); //以维度顺序，存放页面维度成员编码
            if (relationGraphPointMemberMap != null && relationGraphPointMemberMap.containsKey(pageViewDimMemberEntry.getKey())) {
                relationGraphMembers[dimindexs.get(pageViewDimMemberEntry.getKey())] = relationGraphPointMemberMap.get(pageViewDimMemberEntry.getKey());
                isRelationGraphFlag = true;
            }
        }
        // 多维区域的页面维度
        if (!(multiAreaManager == null || multiAreaManager.getAreaPageViewDims() == null)) {
            for (Entry<String, PageViewDimMember> pageViewDimMemberEntry : multiAreaManager.getAreaPageViewDims().entrySet()) {
                if ("Metric".equals(pageViewDimMemberEntry.getKey())) {
                    metricNumber = modelCacheHelper.getMember(pageViewDimMemberEntry.getKey(), pageViewDimMemberEntry.getValue().getNumber()).getNumber();
                }
                dimensionmembers[dimindexs.get(pageViewDimMemberEntry.getKey())] = pageViewDimMemberEntry.getValue().getNumber(); // 以维度顺序，存放区域页面维度成员编码，已存在则覆盖
                if (isRelationGraphFlag && relationGraphPointMemberMap != null && relationGraphPointMemberMap.containsKey(pageViewDimMemberEntry.getKey())) {
                    relationGraphMembers[dimindexs.get(pageViewDimMemberEntry.getKey())] = relationGraphPointMemberMap.get(pageViewDimMemberEntry.getKey());
                }
            }
        }

        //多维区域按表头中的维度位置取成员，否则按维度顺序取
        Map<String, Integer> rowDimPosMap = multiAreaManager == null ? null : DimPropertyHelper.getDimPosMap(multiAreaManager.getRowHeaders());
        int len = row_dimnums.size();
        for (int i = 0; i < len; ++i) {
            String dimKey = row_dimnums.get(i);
            // In a multi-dimensional area the member is read at the dimension's header position,
            // which can differ from i when property columns sit between dimensions; elsewhere
            // position i is used.
            int realPos = rowDimPosMap == null ? i : rowDimPosMap.get(dimKey);
            CellDimMember cellDimMember = row_dimMembers.get(realPos);
            if (cellDimMember == null) {
                return null;
            }
            if (cellDimMember instanceof MetricCellDimMember) {
                metricNumber = String.valueOf(((MetricCellDimMember) cellDimMember).getDimMemberNumber());
            }
            dimensionmembers[dimindexs.get(dimKey)] = cellDimMember.getDimMemberNumber(); //存放行维度成员编码
            if (isRelationGraphFlag && relationGraphPointMemberMap != null && relationGraphPointMemberMap.containsKey(dimKey)) {
                relationGraphMembers[dimindexs.get(dimKey)] = relationGraphPointMemberMap.get(dimKey);
            }
        }
        Map<String, Integer> colDimPosMap = multiAreaManager == null ? null : DimPropertyHelper.getDimPosMap(multiAreaManager.getColHeaders());
        int len1 = col_dimnums.size();
        for (int i = 0; i < len1; ++i) {
            String dimKey = col_dimnums.get(i);
            int realPos = colDimPosMap == null ? i : colDimPosMap.get(dimKey);
            CellDimMember cellDimMember = col_dimMembers.get(realPos);
            if (cellDimMember == null) {
                return null;
            }
            if (cellDimMember instanceof MetricCellDimMember) {
                metricNumber = String.valueOf(((MetricCellDimMember) cellDimMember).getDimMemberNumber());
            }
            dimensionmembers[dimindexs.get(dimKey)] = cellDimMember.getDimMemberNumber();
            if (isRelationGraphFlag && relationGraphPointMemberMap != null && relationGraphPointMemberMap.containsKey(dimKey)) {
                relationGraphMembers[dimindexs.get(dimKey)] = relationGraphPointMemberMap.get(dimKey);
            }
        }
        if (isRelationGraphFlag) {
            this.relationGraphPointMemberKey.setKeys(relationGraphMembers);
        }
        membersKey.setKeys(dimensionmembers);
        return metricNumber;
    }


    /**
     * 是否审批页面
     */
    private boolean isApprovelBill() {
        boolean flag = false;
        if (pageid != null) {
            PageCache pageCache = new PageCache(pageid);
            if (StringUtils.isNotEmpty(pageCache.get("isApproveBill"))) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 维度索引
     */
    private Map<String, Integer> dimIndex = null;

    /**
     * Built once and then cached, so later changes to the member map do not change slot numbers;
     * {Entity, Metric, Period} give slots 1, 2 and 3, and every key array then has length 4.
     */
    private Map<String, Integer> getDimIndex() {
        if (dimIndex == null) {
            Map<String, Set<CellDimMember>> alldimensionWithMembers = getAlldimensionWithMembers();
            // A one-element array acts as a counter the lambda can change, since a plain local int
            // cannot be modified inside it.
            int[] index = {1};
            dimIndex = new LinkedHashMap<>(16);
            alldimensionWithMembers.forEach((K, V) -> {
                dimIndex.put(K, index[0]); //按维度顺序，key:维度，value：序号
                ++index[0];
            });
        }
        return dimIndex;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    public boolean isSyncSuccessed() {
        return syncSuccessed;
    }

    /**
     * Row bounds are inclusive in the render loops; the serializable form lets a view area be
     * stored between requests.
     */
    public static class ViewArea implements Serializable {

        private int startrow = -1;
        private int endrow = -1;
        private int startcol = -1;
        private int endcol = -1;

        /**
         * Clamps the requested range to the sheet's value area: rows 0 to 500 on a sheet whose
         * values start at row 5 and whose real max is 200 become 5 to 200.
         */
        public ViewArea(int startrow, int endrow, int startcol, int endcol, ISheet sheet) {
            this.startrow = Math.max(startrow, sheet.getValueAreaRowStart());
            this.endrow = Math.min(endrow, sheet.getRealMaxRows());
            this.startcol = Math.max(startcol, sheet.getValueAreaColStart());
            this.endcol = Math.min(endcol, sheet.getRealMaxCols());
        }

        public ViewArea(int startrow, int endrow, int startcol, int endcol) {
            this.startrow = startrow;
            this.endrow = endrow;
            this.startcol = startcol;
            this.endcol = endcol;
        }

        /**
         * Clamps the requested range to the range model's bounds in the same way, with y bounds as
         * rows and x bounds as columns.
         */
        public ViewArea(int startrow, int endrow, int startcol, int endcol, RangeModel rangeModel) {
            this.startrow = Math.max(startrow, rangeModel.getY_start());
            this.endrow = Math.min(endrow, rangeModel.getY_end());
            this.startcol = Math.max(startcol, rangeModel.getX_start());
            this.endcol = Math.min(endcol, rangeModel.getX_end());
        }

        public int getStartrow() {
            return startrow;
        }

        public int getEndrow() {
            return endrow;
        }

        public int getStartcol() {
            return startcol;
        }

        public int getEndcol() {
            return endcol;
        }

        //创建首屏视图
        public static ViewArea ofFirstScreenView() {
            // The first screen covers rows 0 to 100 and columns 0 to 50, without clamping to any
            // sheet.
            return new ViewArea(0, 100, 0, 50);
        }

        @Override
        public String toString() {
            return "ViewArea{" +
                    "startrow=" + startrow +
                    ", endrow=" + endrow +
                    ", startcol=" + startcol +
                    ", endcol=" + endcol +
                    '}';
        }
    }




    /**
     * The flag stays set for every later query on this instance.
     */
    public void setExport(boolean export) {
        isExport = export;
    }
}
