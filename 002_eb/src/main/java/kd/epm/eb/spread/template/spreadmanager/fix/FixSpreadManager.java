/*
 * Builds and holds the dimension member scope and per-area managers for a template laid out as
 * fixed multi-area ranges, and is serialized with custom Jackson classes. buildReportManager
 * drives the work: it loads the model record and the dimension views, stores hidden dimensions as
 * single-member page dimensions, and rejects viewpoint members the user may not see. It then
 * expands each floating row or column entry into concrete member numbers and finally builds one
 * MultiAreaManager per area range. The model cache, permission cache and data-lock cache are
 * created lazily from the model id, so modelobj must be set before any of them is asked for. The
 * results are shared through alldimensionWithMembers, rowcolentryScopes and the area manager list.
 */
package kd.epm.eb.spread.template.spreadmanager.fix;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.BaseEntry;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.AreaManagerStrategy;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerDeserializer;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializer;
import kd.epm.eb.spread.template.spreadmanager.sheet.AbstractESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

@JsonSerialize(using = FixSpreadManagerSerializer.class)
@JsonDeserialize(using = FixSpreadManagerDeserializer.class)
public class FixSpreadManager implements IEbSpreadManager {


    // <dimnmber, set<membernumber>>
    private Map<String, Set<String>> alldimensionWithMembers = new HashMap<>();

    /**
     * Only buildHidedimsIntoAllDimension fills this map, with one entry per hidden dimension, each
     * flagged true.
     */
    private Map<String, PageViewDimMember> pageViewDims = new HashMap<>();

    /**
     * Holds the model id, number and name; every lazy cache getter below reads its id.
     */
    private IBaseEntry modelobj;

    private boolean isShowNumber = false;

    private boolean isShowProperty = true;

    /**
     * One manager per area range that has a non-empty range string, kept in the order of the
     * template's area ranges.
     */
    private List<MultiAreaManager> multiAreaManager = new ArrayList<>();

    private boolean hasFloat = false;

    private boolean floatOnRow = true;

    /**
     * Built on first use by getMemberPerm and then reused, including by resolvePageMemberScope.
     */
    private IMemberPermCache memberPerm;

    /**
     * Transient, so Java serialization leaves it out; getDataLock rebuilds it on demand.
     */
    private transient IBgmdDataLockCache dataLockCache;

    private IModelCacheHelper modelCacheHelper;

    private Log log = LogFactory.getLog(FixSpreadManager.class);

    /**
     * Maps a dimension number to a view id; initDimensionViews fills it, and entries from the
     * template overwrite those from the business model.
     */
    private Map<String, Long> dimemsionViews = new HashMap<>();
    /**
     * busModelid and datasetid are set from the dataset record in initDimensionViews; busModelid
     * feeds the permission and data-lock caches.
     */
    private Long busModelid, datasetid, reportProcessId;//模板对应业务模型id
    private Long processId;
    private String processType;
    /**
     * varFlagStr and isPreview are only held here and passed on to the EbSpreadManager built in
     * resolvePageMemberScope.
     */
    private String varFlagStr;
    private boolean isPreview;

    @Override
    public Integer getMetricRowIndex() {
        // This manager has no metric row or column, so both metric index getters return null.
        return null;
    }

     @Override
    public Integer getMetricColIndex() {
        return null;
    }

    /**
     * Only stored and handed out through its getter and setter; 16 is the initial capacity.
     */
    private Map<String, Map<String, String>> formulaMap = new HashMap<>(16);

    /**
     * Starts at 1 and is overwritten from the template base info whenever initDimensionViews finds
     * a dataset.
     */
    private int dimMemDefaultDisplayType = 1;

    @Override
    public IEBook getEbook() {
        // This manager keeps no workbook; getEbook and setEbook both throw RuntimeException on any
        // call.
        throw new RuntimeException();
    }

    @Override
    public void setEbook(IEBook iEbook) {
        throw new RuntimeException();
    }

    @Override
    public void buildReportManager(ITemplateModel templateModel) {
        // A missing model, a null id or an id of 0 all trigger loading. initModelObj also loads
        // the dimension views, so the next check only loads views when the model object was
        // already present but the view map is empty.
        if (getModelobj() == null || getModelobj().getId() == null || getModelobj().getId() == 0L) {
            initModelObj(templateModel);
        }
        if (getDimemsionViews() == null || getDimemsionViews().isEmpty()){
            initDimensionViews(templateModel);
        }
        // Order matters: after the views are loaded, hidden dimensions are stored, then view members
        // are checked, then float members are resolved; area settings are built after the floating
        // entries have been expanded.
        buildHidedimsIntoAllDimension(templateModel);
        checkViewMemberPermission(templateModel);
        getMembersWithFloat(templateModel);
        buildAreaSettings(templateModel);
    }

    @Override
    public Map<IRowColDimensionEntry, Set<String>> getRowcolentryScopes() {
        // Returns the live map, so callers see the scopes written by getMembersWithFloat.
        return rowcolentryScopes;
    }

    /**
     * Keyed by the row or column entry object itself. Each value holds member numbers in the order
     * they were resolved, and a fresh set replaces any earlier one for the same entry.
     */
    private Map<IRowColDimensionEntry, Set<String>> rowcolentryScopes = new HashMap<>();

    /**
     * Loaded on first call to getMetricDatatypeMap and then kept.
     */
    private Map<String, Integer> metricDatatypeMap;

    /**
     * Walks each area range that has float infos, then each float partition entry, and turns its
     * members into permitted member numbers. Ordinary members are resolved through the model cache
     * by number and scope. Property members, whose long number has the form "property!value", are
     * resolved to every member carrying that property value. Each member found goes into both the
     * dimension-wide set and the entry's own scope. Afterwards each property member in the entry
     * is replaced by the concrete members it stood for.
     */
    public void getMembersWithFloat(ITemplateModel templateModel) {
        Long dataset = templateModel.getTemplateBaseInfo().getDatasetID();
        Map<String,Map<String,String>> varValus = null;
        // Variable values are loaded only when a process id is present; otherwise member numbers
        // are used exactly as written in the template.
        if(IDUtils.isNotNull(processId)
                && templateModel.getTemplateBaseInfo() != null) {
            varValus = ReportVarUtil.getVarValues(getProcessType(), modelobj.getId(),processId,templateModel.getTemplateBaseInfo().getVarBase());
        }
        MemberPropCache memberPropCache = null;
        Long viewId = null;
        for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
            if (areaRange.getFloatInfos() == null || areaRange.getFloatInfos().size() <= 0) {
                continue;
            }
            for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                for (IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()) {
                    String dimnumber = rowColDimensionEntry.getDimension().getNumber();
                    Dimension dimension = getModelCacheHelper().getDimension(dimnumber);
                    // This view depends on where the area starts. Only the property-value lookup
                    // uses it; the named-member lookup uses the dimension-wide view from
                    // getDimemsionViews().
                    viewId = DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimnumber, areaRange.getAreaRangeStart());
                    Set<String> onedim_nums = alldimensionWithMembers.get(dimnumber);
                    if (onedim_nums == null) {
                        onedim_nums = new HashSet<>();
                        alldimensionWithMembers.put(dimnumber, onedim_nums);
                    }
                    Set<String> rowcolentryscope = new LinkedHashSet<>();//行列维度成员
                    rowcolentryScopes.put(rowColDimensionEntry, rowcolentryscope);

                    Map<IDimensionMember, List<Member>> propMems2DimMems = new HashMap<>(16);
                    for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
                        // A member takes the ordinary path unless it is a Property type and also
                        // has a non-empty long number; a Property member without a long number is
                        // resolved by its number.
                        if (!RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())
                                || !StringUtils.isNotEmpty(member.getLongNumber())) {
                            if (varValus != null && modelobj != null && rowColDimensionEntry.getDimension() != null) {
                                // Writes the variable-resolved number back into the template's
                                // member, so the entry itself now holds the real number.
                                member.setNumber(ReportVarUtil.getRealDimByVar(modelobj.getId(), member.getNumber(), rowColDimensionEntry.getDimension().getNumber(), varValus));
                            }
                            List<Member> members = getModelCacheHelper().getMember(rowColDimensionEntry.getDimension().getNumber(), getDimemsionViews().get(rowColDimensionEntry.getDimension().getNumber()), member.getNumber(), member.getScope());
                            if (members != null) {
                                // Range type 0 keeps only leaf members, for example expanding a
                                // parent with children A (leaf) and B (non-leaf) yields only A.
                                if (floatInfo.getRangeType() == 0) {
                                    members = members.stream().filter(e -> e.isLeaf()).collect(Collectors.toList());
                                }
                                //取科目
                                //如果是科目维度，过滤掉数据集与模板不一致的成员
                                if (SysDimensionEnum.Account.getNumber().equals(rowColDimensionEntry.getDimension().getNumber())) {
                                    // Example: with a template dataset of 100, an account tied to
                                    // dataset 200 is removed, while one tied to 100 or with no
                                    // dataset stays.
                                    members.removeIf(m -> m.getDatasetId() != null && !m.getDatasetId().equals(dataset.longValue()));
                                }
                                for (Member member1 : members) {
                                    // Members the user may not see, when checking is enabled, go
                                    // into neither the dimension set nor the entry scope.
                                    if (isNeedCheckPerm() && getMemberPerm().isNoperm(rowColDimensionEntry.getDimension().getNumber(), member1.getNumber())) {
                                        continue;
                                    }
                                    onedim_nums.add(member1.getNumber());
                                    rowcolentryscope.add(member1.getNumber());
                                }
                            }
                        } else {
                            // The list is created before the format check, so a property member
                            // whose long number does not split into two parts still gets an empty
                            // entry here and is later removed from the entry with nothing added in
                            // its place.
                            List<Member> transedMems = propMems2DimMems.computeIfAbsent(member, f -> new LinkedList<>());
                            // Example: "color!red" splits into ["color", "red"] and is looked up;
                            // "color" alone gives one part and is skipped.
                            String[] propValueNums = member.getLongNumber().split("!");
                            if (propValueNums.length != 2) {
                                continue;
                            }
                            if (Objects.isNull(memberPropCache)) {
                                // The property cache is fetched at most once per call, and only
                                // when a property member appears.
                                memberPropCache = MemberPropCacheService.getOrCreate(modelobj.getId());
                            }
                            CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(dimnumber, propValueNums[0], propValueNums[1]);
                            if (Objects.nonNull(customPropertyValue)) {
                                // The lookup uses the dimension id, the view of this area's start
                                // position and the property value id.
                                List<Member> dimMembers = memberPropCache.getMembersByPropValues(dimension.getId(), viewId, customPropertyValue.getId());
                                if (floatInfo.getRangeType() == 0 && dimMembers != null) {
                                    dimMembers = dimMembers.stream().filter(e -> e.isLeaf()).collect(Collectors.toList());
                                }
                                if (dimMembers != null && dimMembers.size() > 0) {
                                    for (Member member1 : dimMembers) {
                                        if (isNeedCheckPerm() && getMemberPerm().isNoperm(rowColDimensionEntry.getDimension().getNumber(), member1.getNumber())) {
                                            continue;
                                        }
                                        onedim_nums.add(member1.getNumber());
                                        rowcolentryscope.add(member1.getNumber());
                                        transedMems.add(member1);
                                    }
                                }
                            }
                        }
                    }

                    // The replacement happens only after the loop over the entry's members has
                    // finished, because changing that list while iterating it would throw a
                    // ConcurrentModificationException. The concrete members are appended at the
                    // end of the list with scope ONLY, so later resolution treats each as itself
                    // alone.
                    if (!propMems2DimMems.isEmpty()) {
                        List<IDimensionMember> members = rowColDimensionEntry.getMembers();
                        for (Map.Entry<IDimensionMember, List<Member>> entry : propMems2DimMems.entrySet()) {
                            members.addAll(entry.getValue()
                                    .stream()
                                    .map(e -> new DefaultDimMember(e.getId(), e.getName(), e.getNumber(), RangeEnum.ONLY.getIndex(),e.isLeaf()))
                                    .collect(Collectors.toList()));
                            members.remove(entry.getKey());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns without building anything when there are no area ranges, and skips any area whose
     * range string is null or empty. A single strategy object is shared by all areas, and its
     * variable loading is turned on only for variable templates.
     */
    private void buildAreaSettings(ITemplateModel templateModel) {
        List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
        if (areaRanges == null || areaRanges.size() == 0) {
            return;
        }
        AreaManagerStrategy areaManager = new AreaManagerStrategy();
        areaManager.setLoadVarValue(TemplateVarUtil.isVarTemplate(templateModel));
        for (IMultiAreaSetting areaRange : areaRanges) {
            if (areaRange == null || StringUtils.isEmpty(areaRange.getAreaRange())){
               continue;
            }
           buildOneAreaSetting(areaManager, areaRange);
        }
    }

    /**
     * The manager is linked back to this spread manager before build, and its area index is the
     * range start. Any floatOnWhere other than -1 marks the template as floating. Hyperlink info
     * is applied only after build, because it writes into cells of the sheet that build creates.
     */
    private void buildOneAreaSetting(AreaManagerStrategy areaManager, IMultiAreaSetting areaRange) {
        MultiAreaManager multiAreaManager = new MultiAreaManager();
        multiAreaManager.setEbSpreadManager(this);
        multiAreaManager.setAreaIndex(areaRange.getAreaRangeStart());
        multiAreaManager.build(areaManager, areaRange);
        //设置浮动
        if (areaRange.getFloatOnWhere() != -1) {
            this.setHasFloat(true);
        }
        setCellHyperInfo(multiAreaManager, areaRange);
        this.multiAreaManager.add(multiAreaManager);
    }

    /**
     * Each hyperlink key is split on "]" into a template name and id. For example "Plan A]1001"
     * gives name "Plan A" and id "1001", and both are stored as user objects on every cell listed
     * in that key's set. A key that does not split into exactly two parts leaves its cells
     * untouched, but the area is still flagged as having hyperlink info.
     */
    private void setCellHyperInfo(MultiAreaManager areaManager, IMultiAreaSetting areaRange) {
        if (areaManager == null || areaRange == null || areaRange.getCellHyperLinkMap() == null) {
            return;
        }
        Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkMap = areaRange.getCellHyperLinkMap();
        if (cellHyperLinkMap != null && cellHyperLinkMap.size() > 0) {
            areaManager.setHasCellHyperLinkInfo(Boolean.TRUE);
            Set<Map.Entry<String, Set<CellHyperLinkPOJO>>> entries = cellHyperLinkMap.entrySet();
            for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : entries) {
                Set<CellHyperLinkPOJO> value = entry.getValue();
                String key = entry.getKey();
                String[] split1 = key.split("]");
                if(CollectionUtils.isNotEmpty(value)) {
                    for (CellHyperLinkPOJO map : value) {
                        ECell eCellNotAdd = areaManager.getData().getDataSheet().getECell(map.getR(), map.getC());
                        if(split1.length == 2) {
                            eCellNotAdd.setUserObject("templateId",split1[1]);
                            eCellNotAdd.setUserObject("templateName",split1[0]);
                        }
                    }
                }
            }
        }
    }

    //把隐藏的维度全放入alldimensionWithMembers中
    private void buildHidedimsIntoAllDimension(ITemplateModel templateModel) {
        List<IViewPointDimensionEntry> hidedims = templateModel.getHidedimentry();
        for (IViewPointDimensionEntry hidedim : hidedims) {
            alldimensionWithMembers.put(hidedim.getDimension().getNumber(), Sets.newHashSet(hidedim.getMember().getNumber()));
            PageViewDimMember pageViewDimMember = new PageViewDimMember(hidedim.getMember().getNumber(), true);
            pageViewDims.put(hidedim.getDimension().getNumber(), pageViewDimMember);
        }
    }

    /**
     * Fails on the first viewpoint member the user has no permission for, when checking is
     * enabled, with a message naming the dimension number; members that pass are not recorded
     * anywhere.
     */
    private void checkViewMemberPermission(ITemplateModel templateModel) {
        for (IViewPointDimensionEntry iViewPointDimensionEntry : templateModel.getViewpointmembentry()) {
            String dimnumber = iViewPointDimensionEntry.getDimension().getNumber();
            String membernum = iViewPointDimensionEntry.getMember().getNumber();
            if (isNeedCheckPerm() && getMemberPerm().isNoperm(dimnumber, membernum)) {
                throw new KDBizException(ResManager.loadResFormat("编码为：%1 的维度没有有权的成员，请联系管理员处理。", "FixSpreadManager_0", "epm-eb-business", dimnumber));
            }
        }
    }
    @Override
    public Map<String, Integer> getMetricDatatypeMap () {
        // The result is cached even when empty, so the query runs only once per instance.
        if (metricDatatypeMap == null) {
            metricDatatypeMap = queryMetricDataType(getModelobj().getId());
        }
        return metricDatatypeMap;
    }

    /**
     * Reads number and data type of every metric member of the model through the business-data
     * cache. If two records share a number, the one iterated last wins.
     */
    private Map<String, Integer> queryMetricDataType(Long modelId) {
        QFilter modelqfilter = new QFilter("model", "=", modelId);
        Map<Object, DynamicObject> metricmembers = BusinessDataServiceHelper.loadFromCache("epm_metricmembertree", "number, datatype", new QFilter[]{modelqfilter});
        Map<String, Integer> metricDatatypeMap = new HashMap<>();
        if (metricmembers != null && metricmembers.size() > 0) {
            for (Map.Entry<Object, DynamicObject> metricobjects : metricmembers.entrySet()) {
                DynamicObject metricobject = metricobjects.getValue();
                metricDatatypeMap.put(metricobject.getString("number"), metricobject.getInt("datatype"));
            }
        }
        return metricDatatypeMap;
    }

    @Override
    public Map<String, CellDimMember> getColpartitionDimMemsByCol(Integer col) {
        throw new RuntimeException();
    }

    @Override
    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(Integer row) {
        throw new RuntimeException();
    }

    @Override
    public Map<String, Set<String>> getAlldimensionWithMembers() {
        return alldimensionWithMembers;
    }

    /**
     * Returns null when no area floats; otherwise it returns the union over all areas of their
     * page-view members and their row and column partition members, keyed by dimension number. A
     * partition dimension with no members still gets a key with an empty set.
     */
    @Override
    public Map<String, Set<String>> getFloatMembers() {
        Map<String, Set<String>> floatMemberMap = null;
        if (isHasFloat()) {
            floatMemberMap = Maps.newHashMapWithExpectedSize(alldimensionWithMembers.size());
            List<MultiAreaManager> areas = getMultiAreaManager();
            if (areas != null) {
                for (MultiAreaManager _area : areas) {
                    if (_area.getAreaPageViewDims() != null && !_area.getAreaPageViewDims().isEmpty()) {
                        for (Map.Entry<String, PageViewDimMember> entry : _area.getAreaPageViewDims().entrySet()) {
                            Set<String> _members = floatMemberMap.computeIfAbsent(entry.getKey(), f -> Sets.newLinkedHashSet());
                            _members.add(entry.getValue().getNumber());
                        }
                    }

                    //计算行维度
                    if (!_area.getRowpartitionDimMems().isEmpty()) {
                        List<String> rowPartitionDims = _area.getRowpartitionDims();
                        // Row cells are read at the dimension's header position when the row
                        // headers know it, otherwise at its index in the partition list. For
                        // example, with partition dimensions [Entity, Account] and headers placing
                        // Account first, Account is read from cell 0. If Account has no header
                        // position, it is read from cell 1 when the row has one.
                        Map<String, Integer> dimPosMap = DimPropertyHelper.getDimPosMap(_area.getRowHeaders());
                        for (int i = 0, in = rowPartitionDims.size(); i < in; i++) {
                            String rowPartitionDim = rowPartitionDims.get(i);
                            Set<String> _members = floatMemberMap.computeIfAbsent(rowPartitionDim, f -> Sets.newLinkedHashSet());
                            for (int j = 0, jn = _area.getRowpartitionDimMems().size(); j < jn; j++) {
                                List<CellDimMember> cells = _area.getRowpartitionDimMems().get(j);
                                if (cells != null && !cells.isEmpty()) {
                                    Integer index = dimPosMap.get(rowPartitionDim);
                                    CellDimMember cell;
                                    if (index != null) {
                                        cell = cells.get(index);
                                    } else {
                                        cell = cells.size() > i ? cells.get(i) : null;
                                    }
                                    if (cell != null) {
                                        _members.add(cell.getDimMemberNumber());
                                    }
                                }
                            }
                        }
                    } else {
                        List<String> rowpartitionDims = _area.getRowpartitionDims();
                        if (rowpartitionDims != null) {
                            for (String rowpartitionDim : rowpartitionDims) {
                                floatMemberMap.computeIfAbsent(rowpartitionDim, f -> Sets.newLinkedHashSet());
                            }
                        }
                    }

                    if (!_area.getColpartitionDimMems().isEmpty()) {
                        // Column cells are always read by the dimension's index in the partition
                        // list; rows shorter than that index are skipped.
                        for (int i = 0, in = _area.getColpartitionDims().size(); i < in; i++) {
                            Set<String> _members = floatMemberMap.computeIfAbsent(_area.getColpartitionDims().get(i), f -> Sets.newLinkedHashSet());
                            for (int j = 0, jn = _area.getColpartitionDimMems().size(); j < jn; j++) {
                                List<CellDimMember> cells = _area.getColpartitionDimMems().get(j);
                                if (cells != null && !cells.isEmpty()) {
                                    CellDimMember cell = cells.size() > i ? cells.get(i) : null;
                                    if (cell != null) {
                                        _members.add(cell.getDimMemberNumber());
                                    }
                                }
                            }
                        }
                    } else {
                        List<String> colpartitionDims = _area.getColpartitionDims();
                        if (colpartitionDims != null) {
                            for (String rowpartitionDim : colpartitionDims) {
                                floatMemberMap.computeIfAbsent(rowpartitionDim, f -> Sets.newLinkedHashSet());
                            }
                        }
                    }
                }
            }
        }
        return floatMemberMap;
    }

    @Override
    public IBaseEntry getModelobj() {
        return modelobj;
    }

    @Override
    public void setModelobj(IBaseEntry modelobj) {
        this.modelobj = modelobj;
    }

    @Override
    public Map<String, PageViewDimMember> getPageViewDims() {
        return pageViewDims;
    }

    @Override
    public Set<String> getToDeleteData() {
        throw new RuntimeException();
    }

    @Override
    public void setToDeleteData(Set<String> toDeleteData) {
        throw new RuntimeException();
    }

    @Override
    public List<List<CellDimMember>> getColpartitionDimMems() {
        throw new RuntimeException();
    }

    @Override
    public void setColpartitionDimMems(List<List<CellDimMember>> colpartitionDimMems) {
        throw new RuntimeException();
    }

    @Override
    public List<String> getColpartitionDims() {
        throw new RuntimeException();
    }

    @Override
    public void setColpartitionDims(List<String> colpartitionDims) {
        throw new RuntimeException();
    }

    @Override
    public List<List<CellDimMember>> getRowpartitionDimMems() {
        throw new RuntimeException();
    }

    @Override
    public void setRowpartitionDimMems(List<List<CellDimMember>> rowpartitionDimMems) {
        throw new RuntimeException();
    }

    @Override
    public List<String> getRowpartitionDims() {
        throw new RuntimeException();
    }

    @Override
    public void setRowpartitionDims(List<String> rowpartitionDims) {
        throw new RuntimeException();
    }

    @Override
    public boolean isShowNumber() {
        return isShowNumber;
    }

    @Override
    public void setShowNumber(boolean showNumber) {
        this.isShowNumber = showNumber;
    }

    @Override
    public boolean isShowProperty() {
        return isShowProperty;
    }

    @Override
    public void setShowProperty(boolean showProperty) {
        this.isShowProperty = showProperty;
    }

    @Override
    public boolean isShowMetricNumber() {
        return false;
    }

    @Override
    public void setShowMetricNumber(boolean showMetricNumber) {

    }

    @Override
    public Map<String, List<Long>> getApproveBillDimMembers() {
        return null;
    }

    @Override
    public void setApproveBillDimMembers(Map<String, List<Long>> approveBillDimMembers) {

    }

    @Override
    public boolean isDimensionCombine(int row, int col) {
        return false;
    }

    @Override
    public boolean isDimensionCombine(ECell cell) {
        return false;
    }

    @Override
    public String getDeleteSepar(){
        // Separator between parts of a delete key for this manager.
        return "&";
    }

    @Override
    public IMemberPermCache getMemberPerm() {
        // Built from the model id and the business model id, so modelobj must be set, and
        // busModelid should be loaded before the first call.
        if(memberPerm==null)
            memberPerm = MemberPermCacheServiceHelper.build(null, getModelobj().getId(), getBusModelid(), null);
        return memberPerm;
    }

    @Override
    public IBgmdDataLockCache getDataLock() {
        if(dataLockCache == null){
            // Keyed by the model id and the business model id and reused after the first call.
            dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(getModelobj().getId(),getBusModelid());
        }
        return dataLockCache;
    }

    /**
     * Hands the work to a new EbSpreadManager that receives this instance's permission cache,
     * process id and type, variable flag, preview flag and permission-check setting, so both
     * managers filter members the same way.
     */
    @Override
    public Map<String, Set<Member>> resolvePageMemberScope(ITemplateModel templateModel){
        EbSpreadManager sm = new EbSpreadManager();
        sm.initModelObj(templateModel);
        sm.setMemberPerm(getMemberPerm());
        sm.setProcessId(getProcessId());
        sm.setProcessType(getProcessType());
        sm.setVarFlagStr(getVarFlagStr());
        sm.setIsPreview(getIsPreview());
        sm.setNeedCheckPerm(isNeedCheckPerm());
        return sm.resolvePageMemberScope(templateModel);
    }

    @Override
    public void initModelObj(ITemplateModel templateModel) {
            // Reads at most one model record by id. If no row is found, modelobj keeps its old
            // value; the dimension views are loaded either way.
            Long modelid  = templateModel.getModelId();
            QFilter qFilter = new QFilter("id", "=", modelid);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_model", "shownumber, name", new QFilter[]{qFilter}, null, 1)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    String number = row.getString("shownumber");
                    String name = row.getString("name");
                    setModelobj(new BaseEntry(modelid, number, name));
                }
            }
            initDimensionViews( templateModel);
    }

    @Override
    public Map<Integer, List<ECell>> getIndentcells() {
        return null;
    }

    @Override
    public Map<Integer, Boolean> getIndentParents() {
        return null;
    }

    @Override
    public boolean isRowSpan() {
        return false;
    }

    @Override
    public List<MultiAreaManager> getMultiAreaManager() {
        // Never returns null; a null list is replaced by an empty one.
        if (multiAreaManager == null) {
            multiAreaManager = new ArrayList<>();
        }
        return multiAreaManager;
    }

    @Override
    public AreaInfo getAreaInfoByRowCol(int row, int col) {
        // A one-cell range, with columns given before rows. The first area containing the cell
        // answers, and null means no area covers it.
        RangeModel rangeModel = new RangeModel(col, col, row, row);
        for (MultiAreaManager multiAreaManager : multiAreaManager) {
            if (rangeModel.checkIsInArea(multiAreaManager.getAreaRange())) {
                return multiAreaManager.getAreaInfo(row, col);
            }
        }
        return null;
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        if(modelCacheHelper == null){
            modelCacheHelper =  ModelCacheContext.getOrCreate(getModelobj().getId());
        }
        return modelCacheHelper;
    }

    @Override
    public boolean isHasFloat() {
        // Computed from the built area managers rather than stored: it is true as soon as one
        // floats on 0 or 1, and false before any area has been built.
        if (multiAreaManager != null) {
            for (MultiAreaManager m : multiAreaManager) {
                if (m.getFloatonWhere() == 0 || m.getFloatonWhere() == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setHasFloat(boolean hasFloat) {
        this.hasFloat = hasFloat;
    }

    @Override
    public boolean isFloatOnRow() {
        return floatOnRow;
    }

    @Override
    public void setFloatOnRow(boolean floatOnRow) {
        this.floatOnRow = floatOnRow;
    }

    @Override
    public Set<Member> resolveScopeByDimensionEntry(IRowColDimensionEntry dimensionEntry) {
        // Only a DefaultRowColDimensionEntry gets a view: its own view id string wins, otherwise
        // the dimension-wide view is used; any other entry type is resolved with a null view. The
        // linked set removes members reached twice and keeps first-seen order.
        Set<Member> result = new LinkedHashSet<>();
        Long viewId = null;
        if(dimensionEntry instanceof DefaultRowColDimensionEntry){
            String viewIdStr = ((DefaultRowColDimensionEntry) dimensionEntry).getViewId();
            if(StringUtils.isNotEmpty(viewIdStr)){
                viewId = IDUtils.toLong(viewIdStr);
            }else{
                viewId  =getDimemsionViews().get(dimensionEntry.getDimension().getNumber());
            }
        }
        for (IDimensionMember member : dimensionEntry.getMembers()) {
            List<Member> members = getModelCacheHelper().getMember(dimensionEntry.getDimension().getNumber(), viewId, member.getNumber(), member.getScope());
            for (Member member1 : members) {
                if (isNeedCheckPerm() && getMemberPerm().isNoperm(dimensionEntry.getDimension().getNumber(), member1.getNumber())) {
                    continue;
                }
                result.add(member1);
            }
        }
        return result;
    }

    @Override
    public Set<String> resolveScopeNumsByDimensionEntry(IRowColDimensionEntry dimensionEntry) {
        // Same member resolution as above, but always through the dimension-wide view, and it
        // returns numbers instead of members.
        Set<String> result = new LinkedHashSet<>();
        for (IDimensionMember member : dimensionEntry.getMembers()) {
            List<Member> members = getModelCacheHelper().getMember(dimensionEntry.getDimension().getNumber(), getDimemsionViews().get(dimensionEntry.getDimension().getNumber()), member.getNumber(), member.getScope());
            for (Member member1 : members) {
                if (isNeedCheckPerm() && getMemberPerm().isNoperm(dimensionEntry.getDimension().getNumber(), member1.getNumber())) {
                    continue;
                }
                result.add(member1.getNumber());
            }
        }
        return result;
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    @Override
    public void setDimemsionViews(Map<String, Long> dimemsionViews) {
        this.dimemsionViews = dimemsionViews;
    }

    // 取维度视图的值
    private void initDimensionViews( ITemplateModel templateModel) {
        if(templateModel!=null
                && templateModel.getTemplateBaseInfo()!=null
                && templateModel.getTemplateBaseInfo().getDatasetID()!=null) {
            Long dataSet = templateModel.getTemplateBaseInfo().getDatasetID();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataSet, "eb_dataset", "businessmodel,businessmodel.viewentry");
            this.setBusModelid(dynamicObject.getLong("businessmodel.id"));
            this.setDatasetid(dynamicObject.getLong("id"));
            this.setDimMemDefaultDisplayType(templateModel.getTemplateBaseInfo().getDimMemDefaultDisplayType());
            DynamicObjectCollection dimViews = dynamicObject.getDynamicObjectCollection("businessmodel.viewentry");
            if (dimViews != null) {
                for (DynamicObject dimView : dimViews) {
                    dimemsionViews.put(dimView.getString("dimension.number"), dimView.getLong("view.id"));
                }
            }
            Map<String, Long> templateDimViews = templateModel.getDimemsionViews();
            if (templateDimViews != null && templateDimViews.size() > 0) {
                dimemsionViews.putAll(templateDimViews);
            }
        }
    }
    /**
     * Finds the smallest data start and the largest data end over all areas; an empty list yields
     * all zeros. Starts begin at the sheet's default maximum, so any area lowers them. Example:
     * area A with data from row 3, col 2 to row 10, col 5, and area B from row 1, col 6 to row 8,
     * col 9, give row 1, col 2 to row 10, col 9.
     */
    public RangeModel getValueStartEnds() {
        if (getMultiAreaManager() == null || getMultiAreaManager().isEmpty()) {
            return new RangeModel(0, 0, 0, 0);
        }
        int valueAreaRowStart = AbstractESheet.getDefaultMaxRow();
        int valueAreaColStart = AbstractESheet.getDefaultMaxCol();
        int realMaxRows = 0, realMaxCols = 0;
        for (MultiAreaManager multiAreaManager : getMultiAreaManager()) {
            MultiAreaManager.ValueArea vStart = multiAreaManager.getValueAreaStart();
            Integer[] vEnd = multiAreaManager.getValueAreaEnd();
            valueAreaRowStart = Math.min(valueAreaRowStart, vStart.getData_row_start());
            valueAreaColStart = Math.min(valueAreaColStart, vStart.getData_col_start());
            // Index 2 of the end array is read as the last data row and index 3 as the last data
            // column.
            realMaxRows = Math.max(realMaxRows, vEnd[2]);
            realMaxCols = Math.max(realMaxCols, vEnd[3]);
        }

        return new RangeModel(valueAreaColStart, realMaxCols, valueAreaRowStart, realMaxRows);
    }

    @Override
    public Long getBusModelid() {
        return busModelid;
    }
    @Override
    public void setBusModelid(Long busModelid) {
        this.busModelid = busModelid;
    }

    @Override
    public Long getDatasetid() {
        return datasetid;
    }

    @Override
    public void setDatasetid(Long datasetid) {
        this.datasetid = datasetid;
    }

    @Override
    public String getVarFlagStr() {
        return this.varFlagStr;
    }

    @Override
    public Long getReportProcessId() {
        return reportProcessId;
    }

    @Override
    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    @Override
    public Long getProcessId() {
        return processId;
    }

    @Override
    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    @Override
    public String getProcessType() {
        return processType;
    }

    @Override
    public void setProcessType(String processType) {
        this.processType = processType;
    }

    @Override
    public void setVarFlagStr(String varFlagStr) {
        this.varFlagStr = varFlagStr;
    }

    @Override
    public void setIsPreview(boolean isPreview) {
        this.isPreview = isPreview;
    }

    @Override
    public boolean getIsPreview() {
        return isPreview;
    }

    @Override
    public Map<String, Map<String, String>> getFormulaMap() {
        return formulaMap;
    }

    @Override
    public void setFormulaMap(Map<String, Map<String, String>> formulaMap) {
        this.formulaMap = formulaMap;
    }

    @Override
    public int getDimMemDefaultDisplayType() {
        return dimMemDefaultDisplayType;
    }

    @Override
    public void setDimMemDefaultDisplayType(int dimMemDefaultDisplayType) {
        this.dimMemDefaultDisplayType = dimMemDefaultDisplayType;
    }


}
