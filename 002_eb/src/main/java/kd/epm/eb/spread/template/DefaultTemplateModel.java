/*
 * Holds a report template's configuration: the viewpoint, hidden, page and page-property entries,
 * the area range, the row and column partitions, the base info, styles, per-dimension view ids,
 * formulas and filter dimensions. Callers fill the entry lists through the add methods and the
 * other settings through setters. The retrieve methods then walk the viewpoint entries, the page
 * entries and the row and column partitions in that order, building a map keyed by dimension
 * number. Depending on the method, each value holds Member objects with their scope, plain member
 * numbers, numbers expanded through the model cache with variables resolved, or numbers grouped by
 * view id. Setters store the caller's object itself, and the list getters hand out the live final
 * lists.
 */
package kd.epm.eb.spread.template;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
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
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.arearangedim.DefaultAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.pageprop.IPageDimPropEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spread.style.StyleInfo;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * Mutable, per-template holder whose retrieve methods compute their results fresh from the current
 * fields on every call, except the two lazily cached transient fields near the end.
 */
public class DefaultTemplateModel implements ITemplateModel {

    /**
     * Hidden viewpoint-style entries, kept apart from viewpointmembentry; none of the retrieve
     * methods here read this list.
     */
    private final List<IViewPointDimensionEntry> hidedimentry = new ArrayList<>();
    /**
     * 视点维度集合
     */
    private final List<IViewPointDimensionEntry> viewpointmembentry = new ArrayList<>();
    /**
     * 页面维度集合
     */
    private final List<IPageDimensionEntry> pagemembentry = new ArrayList<>();

    /**
     * Page dimension property entries; only stored and returned, never read by the member
     * retrieval methods.
     */
    private final List<IPageDimPropEntry> pagemembpropentry = new ArrayList<>();

    /**
     * 区域设置
     */
    private IAreaRangeEntry areaRangeEntry = new DefaultAreaRangeEntry();
    /**
     * 报表分区
     */
    private IPartitionSetting partitionSetting;

    /**
     * 模板基本信息
     */
    private BgTemplate templateBaseInfo;

    private IHeaderAreaSetting headerAreaSetting;

    private StyleInfo styleInfo;

    /**
     * Stays null until setMetricCellStyleInfo is called, and the getter then returns the caller's
     * list itself.
     */
    private List<MetricCellStyleInfo> metricCellStyleInfo;

    /**
     * Dimension number to view id. Viewpoint and page lookups read it directly, while partitions
     * pass it to DimensionViewServiceHelper.getViewId with a partition key. The setter replaces
     * the whole map, so a later change to the caller's map shows up here.
     */
    private Map<String,Long> dimemsionViews =new HashMap<>();

    /**
     * Only stored and returned; no method in this class branches on it.
     */
    private boolean isHideMetric;

    /**
     * Only stored and returned; no method in this class reads its contents.
     */
    private Map<String,Map<String,String>> formulaMap =new HashMap<>(16);

    /**
     * Dimension numbers shown in the report filter. The setter replaces the list, so it may become
     * null if a caller passes null.
     */
    private List<String> filterDims = new ArrayList<>();





    /**
     * Returns the live final list, so changes made by callers go straight into this model.
     */
    @Override
    public List<IViewPointDimensionEntry> getViewpointmembentry() {
        return viewpointmembentry;
    }

    @Override
    public void addViewpointmembentry(IViewPointDimensionEntry viewpointmembentry) {
        this.viewpointmembentry.add(viewpointmembentry);
    }

    @Override
    public void addViewpointmembentry(List<IViewPointDimensionEntry> viewpointmembentrys) {
        this.viewpointmembentry.addAll(viewpointmembentrys);
    }

    @Override
    public List<IPageDimensionEntry> getPagemembentry() {
        return pagemembentry;
    }

    @Override
    public void addPagemembentry(IPageDimensionEntry pagemembentry) {
        this.pagemembentry.add(pagemembentry);
    }

    @Override
    public void addPagemembentrys(List<IPageDimensionEntry> pagemembentrys) {
        this.pagemembentry.addAll(pagemembentrys);
    }


    @Override
    public void setModelId(Long modelid) {
        if (this.templateBaseInfo != null) {
            this.templateBaseInfo.setModelID(modelid);
        }
    }

    @Override
    public Long getModelId() {
        return this.templateBaseInfo != null ? this.templateBaseInfo.getModelID() : null;
    }

    @Override
    public IAreaRangeEntry getAreaRangeEntry() {
        return areaRangeEntry;
    }

    @Override
    public void setAreaRangeEntry(IAreaRangeEntry areaRangeEntry) {
        this.areaRangeEntry = areaRangeEntry;
    }

    @Override
    public BgTemplate getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    @Override
    public void setTemplateBaseInfo(BgTemplate templateBaseInfo) {
        this.templateBaseInfo = templateBaseInfo;
    }

    @Override
    public IPartitionSetting getPartitionSetting() {
        return partitionSetting;
    }

    @Override
    public void setPartitionSetting(IPartitionSetting partitionSetting) {
        this.partitionSetting = partitionSetting;
    }

    @Override
    public List<IPageDimPropEntry> getPagemembpropentry() {
        return pagemembpropentry;
    }

    @Override
    public void addPagemembpropentrys(List<IPageDimPropEntry> iPageDimPropEntrys) {
        this.pagemembpropentry.addAll(iPageDimPropEntrys);
    }

    /**
     * The fastjson annotation tells the deserializer not to use this single-entry adder as a
     * property setter.
     */
    @Override
    @JSONField(deserialize = false)
    public void addPagemembpropentry(IPageDimPropEntry iPageDimPropEntry) {
        this.pagemembpropentry.add(iPageDimPropEntry);
    }

    @Override
    public List<IViewPointDimensionEntry> getHidedimentry() {
        return hidedimentry;
    }

    @Override
    public void addHidedimentry(IViewPointDimensionEntry hidedimentry) {
        this.getHidedimentry().add(hidedimentry);
    }

    @Override
    public void addHidedimentrys(List<IViewPointDimensionEntry> hidedimentrys) {
        this.getHidedimentry().addAll(hidedimentrys);
    }

    @Override
    public IHeaderAreaSetting getHeadAreaSetting() {
        return headerAreaSetting;
    }

    @Override
    public void setHeadAreaSetting(IHeaderAreaSetting headAreaSetting) {
        this.headerAreaSetting = headAreaSetting;
    }

    @Override
    public StyleInfo getStyleInfo() {
        return styleInfo;
    }

    @Override
    public void setStyleInfo(StyleInfo styleInfo) {
        this.styleInfo = styleInfo;
    }

    /**
     * Builds a sample model in memory and discards it: 30 viewpoint entries and 10 page entries,
     * each page entry holding 2000 members. Every dimension and member reuses a fixed id.
     */
    public static void main(String[] args) {
        ITemplateModel templateModel = TemplateFactory.buildTemplateModel();
        templateModel.setModelId(123456789L);
        for (int i = 0; i < 30; i++) {
            IViewPointDimensionEntry viewPointDimensionEntry = new DefaultViewPointDimensionEntry();
            IDimension dimension = new DefaultDimension();
            dimension.setId(11111L);
            // The name comes from a localized resource key, with the %1 placeholder filled by the
            // loop index i.
            dimension.setName(ResManager.loadResFormat("视点维度%1", "DefaultTemplateModel_0", "epm-eb-business", new Object[]{i}));
            dimension.setNumber("shidianwei" + i);
            viewPointDimensionEntry.setDimension(dimension);

            // 视点维度成员，维度名称+成员名称
            IDimensionMember dimensionMember = new DefaultDimMember();
            dimensionMember.setScope(10);
            dimensionMember.setId(222L);
            dimensionMember.setName(ResManager.loadResFormat("视点维度成员%1", "DefaultTemplateModel_1", "epm-eb-business", new Object[]{i}));
            dimensionMember.setNumber("shidian_member" + i);
            viewPointDimensionEntry.setMember(dimensionMember);

            // Each entry carries a dimension numbered shidianwei0 through shidianwei29 with one
            // member.
            templateModel.addViewpointmembentry(viewPointDimensionEntry);
        }

        // 页面维度，
        for (int i = 0; i < 10; i++) {
            IPageDimensionEntry pageDimensionEntry = new DefaultPageDimensionEntry();
            // 页面维度维度名称+成员名称 id-->number+name
            IDimension dimension = new DefaultDimension();
            dimension.setId(33333L);
            dimension.setName(ResManager.loadResFormat("页面维度%1", "DefaultTemplateModel_2", "epm-eb-business", new Object[]{i}));
            dimension.setNumber("yemianwei" + i);

            // 页面维度 2000个成员
            for (int j = 0; j < 2000; j++) {
                // 页面维度成员
                IDimensionMember dimensionMember = new DefaultDimMember();
                dimensionMember.setScope(10);
                dimensionMember.setId(4444L);
                dimensionMember.setName(ResManager.loadResFormat("页面维维度成员%1", "DefaultTemplateModel_3", "epm-eb-business", new Object[]{i}));
                dimensionMember.setNumber("yemianwei_member" + i);

                // addOneMember appends to this entry's own member collection, so the entry holds
                // one member per inner iteration.
                pageDimensionEntry.addOneMember(dimensionMember);
            }

            templateModel.addPagemembentry(pageDimensionEntry);
        }
    }

    @Override
    public List<MetricCellStyleInfo> getMetricCellStyleInfo() {
        return metricCellStyleInfo;
    }

    @Override
    public void setMetricCellStyleInfo(List<MetricCellStyleInfo> metricCellStyleInfo) {
        this.metricCellStyleInfo = metricCellStyleInfo;
    }

    @Override
    public Map<String, Collection<String>> retrieveQuoteMembers() {
        Map<String, Collection<String>> result = new HashMap<>(retrieveQuoteMembersWithScope().size());
        for (Map.Entry<String, Collection<Member>> entry : retrieveQuoteMembersWithScope().entrySet()) {
            result.put(entry.getKey(), entry.getValue().stream().map(member -> member.getNumber()).collect(Collectors.toList()));
        }
        return result;
    }


    /**
     * Collects every referenced dimension with its members as Member objects that keep their
     * range. Viewpoint entries get one member with RangeEnum.ONLY, page entries keep each member's
     * own scope, and the partition map is merged last. Because each step uses put, a later source
     * replaces an earlier one for the same dimension. For example, a dimension used both on the
     * page and in a row partition ends up with only its row members.
     */
    @Override
    public Map<String, Collection<Member>> retrieveQuoteMembersWithScope() {
        Map<String, Collection<Member>> dimensionMembersWithScope = new HashMap<>(16);
        Collection<Member> mems = null;
        /*
         * 1. 找出所有引用的维度/成员
         */
        // 1.1 视点维度
        for (IViewPointDimensionEntry entry : viewpointmembentry) {
            // A fresh set for each entry, so two viewpoint entries with the same dimension number
            // leave only the second one's member.
            mems = new HashSet<Member>(16);
            // Member needs a Dimension, and only its number is filled in; no id or name is copied
            // from the entry.
            Dimension dimension = new Dimension();
            dimension.setNumber(entry.getDimension().getNumber());
            Member mem = new Member(dimension);
            mem.setNumber(entry.getMember().getNumber());
            // A viewpoint holds exactly one member, so its range is fixed to ONLY instead of using
            // the entry's scope.
            mem.setRange(RangeEnum.ONLY.getIndex());

            mems.add(mem);
            dimensionMembersWithScope.put(entry.getDimension().getNumber(), mems);
        }
        // 1.2 页面维度
        for (IPageDimensionEntry entry : pagemembentry) {
            // Sized by the entry's member count; members equal under Member's equals collapse into
            // one.
            mems = new HashSet<Member>(entry.getMembers().size());
            Dimension dimension = new Dimension();
            dimension.setNumber(entry.getDimension().getNumber());
            for (IDimensionMember iDimensionMember : entry.getMembers()) {
                Member mem = new Member(dimension);
                mem.setNumber(iDimensionMember.getNumber());
                mem.setRange(iDimensionMember.getScope());
                mems.add(mem);
            }
            dimensionMembersWithScope.put(entry.getDimension().getNumber(), mems);
        }
        // 1.3 行列维度
        dimensionMembersWithScope.putAll(retrieveRowColMembersWithScope());
        return dimensionMembersWithScope;
    }

    @Override
    public Map<String, Collection<Member>> retrieveRowColMembersWithScope() {
        Map<String, Collection<Member>> dimensionMembersWithScope = new HashMap<>(16);
        /*
         * 找出行列分区中引用的维度/成员
         */
        // 1.3 行列维度
        if (partitionSetting != null) {
            Collection<Member> cellMems;
            //行分区维度
            for (RowColPartition partition : partitionSetting.getRowPartition()) {
                for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                    String dim = entry.getDimension().getNumber();
                    // Get-or-create, so a dimension repeated in another partition adds to the same
                    // set. The initial capacity comes only from the first entry that creates it.
                    cellMems = dimensionMembersWithScope.get(dim);
                    if (cellMems == null) {
                        cellMems = new HashSet<Member>(entry.getMembers().size());
                        dimensionMembersWithScope.put(dim, cellMems);
                    }
                    Dimension dimension = new Dimension();
                    dimension.setNumber(dim);
                    for (IDimensionMember m : entry.getMembers()) {
                        Member cellMem = new Member(dimension);
                        cellMem.setNumber(m.getNumber());
                        cellMem.setRange(m.getScope());
                        cellMems.add(cellMem);
                    }
                }
                // Metric members are kept on the partition itself rather than in its dimension
                // entries, so they need their own pass.
                if (!partition.getMetricDimMmebers().isEmpty()) {
                    String dim = SysDimensionEnum.Metric.getNumber();
                    cellMems = dimensionMembersWithScope.get(dim);
                    if (cellMems == null) {
                        cellMems = new HashSet<Member>(partition.getMetricDimMmebers().size());
                        dimensionMembersWithScope.put(dim, cellMems);
                    }

                    Dimension dimension = new Dimension();
                    dimension.setNumber(dim);
                    for (IDimensionMember m : partition.getMetricDimMmebers()) {
                        Member cellMem = new Member(dimension);
                        cellMem.setNumber(m.getNumber());
                        cellMem.setRange(m.getScope());
                        cellMems.add(cellMem);
                    }
                }
            }

            //列分区维度
            for (RowColPartition partition : partitionSetting.getColPartition()) {
                for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                    String dim = entry.getDimension().getNumber();
                    cellMems = dimensionMembersWithScope.get(dim);
                    if (cellMems == null) {
                        cellMems = new HashSet<Member>(entry.getMembers().size());
                        dimensionMembersWithScope.put(dim, cellMems);
                    }
                    Dimension dimension = new Dimension();
                    dimension.setNumber(dim);
                    for (IDimensionMember m : entry.getMembers()) {
                        Member cellMem = new Member(dimension);
                        cellMem.setNumber(m.getNumber());
                        cellMem.setRange(m.getScope());
                        cellMems.add(cellMem);
                    }
                }
                if (!partition.getMetricDimMmebers().isEmpty()) {
                    String dim = SysDimensionEnum.Metric.getNumber();
                    cellMems = dimensionMembersWithScope.get(dim);
                    if (cellMems == null) {
                        cellMems = new HashSet<Member>(partition.getMetricDimMmebers().size());
                        dimensionMembersWithScope.put(dim, cellMems);
                    }

                    Dimension dimension = new Dimension();
                    dimension.setNumber(dim);
                    for (IDimensionMember m : partition.getMetricDimMmebers()) {
                        Member cellMem = new Member(dimension);
                        cellMem.setNumber(m.getNumber());
                        cellMem.setRange(m.getScope());
                        cellMems.add(cellMem);
                    }
                }
            }
        }
        return dimensionMembersWithScope;
    }

    @Override
    public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId, MemberPropCache memberPropCache, Map<String, Map<String, String>> varValueMap) {
        return retrieveQuoteMembersWithChildren(modelId, varValueMap);
    }

    @Override
    public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId, MemberPropCache memberPropCache, Map<String, Map<String, String>> varValueMap, Boolean includeNotLeaf) {
        return retrieveQuoteMembersWithChildren(modelId, varValueMap, includeNotLeaf);
    }

    @Override
    public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId, Map<String, Map<String, String>> varValueMap) {
        return retrieveQuoteMembersWithChildren(modelId, varValueMap,Boolean.TRUE) ;

    }
    /**
     * Expands every referenced member into concrete member numbers, resolving report variables
     * through ReportVarUtil.getRealDimByVar with varValueMap. Page and partition members are
     * expanded by their scope through the model cache. With includeNotLeaf false, only leaf
     * members are kept. Viewpoint entries are not expanded, and Metric members are only
     * variable-resolved. includeNotLeaf must not be null, because it is unboxed in the tests
     * below.
     */
    public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId, Map<String, Map<String, String>> varValueMap,Boolean includeNotLeaf) {
        // A local cache for this model id obtained from ModelCacheContext; the transient
        // modelCache field is not used here.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        Map<String,Long> dimemsionViews = this.getDimemsionViews();
        Map<String, Collection<String>> dimensionMembersWithScope = new HashMap<>(16);
        Map<String,Long> busModelViews = new HashMap<>(16);

        // The dataset lookup is skipped when there is no base info or IDUtils reports the dataset
        // id as null. busModelViews then stays empty and no fallback view exists.
        Long datasetId = this.getTemplateBaseInfo() == null ? null : this.getTemplateBaseInfo().getDatasetID();
        if(IDUtils.isNotNull(datasetId)){
            // Reads the dataset's business model view entries through the cache, to serve as
            // fallback views when a partition has no view of its own.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset", "businessmodel, businessmodel.viewentry");
            DynamicObjectCollection dimViews = dynamicObject.getDynamicObjectCollection("businessmodel.viewentry");
            if(dimViews != null){
                for (DynamicObject dimView : dimViews) {
                    // Maps each dimension number to its business model view id; a dimension listed
                    // twice keeps the last view.
                    busModelViews.put(dimView.getString("dimension.number"),dimView.getLong("view.id"));
                }
            }
        }

        // 视点维度
        for (IViewPointDimensionEntry entry : viewpointmembentry) {
            String dimNumber = entry.getDimension().getNumber();
            String memberNumber = entry.getMember().getNumber();
            // Viewpoint members may be report variables, so the number is resolved against
            // varValueMap before any cache lookup.
            memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);
            if (!includeNotLeaf) {
                kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber,memberNumber);
                // When leaves only are wanted and the resolved member exists but is not a leaf,
                // the dimension gets an empty set. A member not found in the cache (null) is kept
                // as it is.
                if (member !=null && !member.isLeaf() ) {
                    dimensionMembersWithScope.put(dimNumber, new HashSet<>(16));
                    continue;
                }
            }
            // The set is mutable, so a row/column partition that later uses the same dimension
            // can add its members to it through computeIfAbsent.
            dimensionMembersWithScope.put(dimNumber, new HashSet<>(Collections.singleton(memberNumber)));
        }
        // 页面维度
        for (IPageDimensionEntry entry : pagemembentry) {
            // One set per page entry, filled with the expanded members of all its configured
            // members.
            Collection<String> members = new HashSet<String>(entry.getMembers().size());
            String dimNumber = entry.getDimension().getNumber();
            // 获取子孙成员
            for (IDimensionMember iDimensionMember : entry.getMembers()) {
                String memberNumber = iDimensionMember.getNumber();
                memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);
                // Expands the resolved member by its scope within the view configured in
                // dimemsionViews for this dimension.
                List<kd.epm.eb.common.cache.impl.Member> memberList = modelCache.getMember(dimNumber, dimemsionViews.get(dimNumber), memberNumber, iDimensionMember.getScope());
                if (includeNotLeaf){
                    members.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }else{
                    // Keeps only leaf members before taking their numbers.
                    Set<String> collect1 = memberList.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                    members.addAll(collect1) ;
                }
            }

            // put replaces a viewpoint set stored under the same dimension number.
            dimensionMembersWithScope.put(entry.getDimension().getNumber(), members);
        }
        Collection<String> members;
        if (partitionSetting != null) {
            // Counts partitions, not dimension entries, so every dimension in the same partition
            // uses the same view key. For example, the second row partition uses "r1".
            int rowColIndex = 0;
            for (RowColPartition partition : partitionSetting.getRowPartition()) {
                for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                    String dimNumber = entry.getDimension().getNumber();
                    // Adds to any set already created for this dimension by viewpoint, page or
                    // earlier partitions, so those members are merged rather than replaced.
                    members = dimensionMembersWithScope.computeIfAbsent(dimNumber, k -> new HashSet<String>(16));
                    // A view set for this partition position takes priority; without one, the
                    // dataset's business model view for the dimension is used.
                    Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimNumber, "r" + rowColIndex));
                    if (IDUtils.isNull(viewId)) {
                        viewId = IDUtils.toLong(busModelViews.get(dimNumber));
                    }
                    for (IDimensionMember m : entry.getMembers()) {
                        String memberNumber = m.getNumber();
                        memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);
                        // Expands the resolved member by scope through getMemberSort within the
                        // chosen view; any order in the returned list is lost once the numbers go
                        // into the HashSet.
                        List<kd.epm.eb.common.cache.impl.Member> memberList = (modelCache.getMemberSort(dimNumber,viewId,memberNumber,m.getScope()));

                        if (includeNotLeaf){
                            members.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                        }else{
                            Set<String> collect1 = memberList.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            members.addAll(collect1) ;
                        }
                    }
                }
                // Metric members are not expanded or leaf-filtered; only numbers starting with "@"
                // are resolved as variables, and all others are added as written.
                if (!partition.getMetricDimMmebers().isEmpty()) {
                    String metricDimNumber = SysDimensionEnum.Metric.getNumber();
                    members = dimensionMembersWithScope.computeIfAbsent(metricDimNumber, k -> new HashSet<String>(16));
                    for (IDimensionMember m : partition.getMetricDimMmebers()) {
                        if (m.getNumber().startsWith("@")) {
                            String memberNumber = ReportVarUtil.getRealDimByVar(modelId,m.getNumber(),metricDimNumber,varValueMap);
                            members.add(memberNumber);
                        } else {
                            members.add(m.getNumber());
                        }

                    }
                }
                // Advances after each partition, so the next one looks up its view under the next
                // index.
                rowColIndex++;
            }

            // Column keys restart at zero, so the first column partition uses "c0".
            rowColIndex = 0;
            // Mirrors the row pass above, merging into the same map with "c"-prefixed view keys.
            for (RowColPartition partition : partitionSetting.getColPartition()) {
                for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                    String dimNumber = entry.getDimension().getNumber();
                    members = dimensionMembersWithScope.computeIfAbsent(dimNumber, k -> new HashSet<String>(16));
                    Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimNumber, "c" + rowColIndex));

                    if (IDUtils.isNull(viewId)) {
                        viewId = IDUtils.toLong(busModelViews.get(dimNumber));
                    }

                    for (IDimensionMember m : entry.getMembers()) {
                        String memberNumber = m.getNumber();
                        memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);
                        List<kd.epm.eb.common.cache.impl.Member> memberList = (modelCache.getMemberSort(dimNumber,viewId,memberNumber ,m.getScope()));

                        if (includeNotLeaf){
                            members.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                        }else{
                            Set<String> collect1 = memberList.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            members.addAll(collect1) ;
                        }
                    }
                }
                if (!partition.getMetricDimMmebers().isEmpty()) {
                    String metricDimNumber = SysDimensionEnum.Metric.getNumber();
                    members = dimensionMembersWithScope.computeIfAbsent(metricDimNumber, k -> new HashSet<String>(16));
                    for (IDimensionMember m : partition.getMetricDimMmebers()) {

                        if (m.getNumber().startsWith("@")) {
                            String memberNumber = ReportVarUtil.getRealDimByVar(modelId,m.getNumber(),metricDimNumber,varValueMap);
                            members.add(memberNumber);
                        } else {
                            members.add(m.getNumber());
                        }
                    }
                }
                rowColIndex++;
            }
        }

        return dimensionMembersWithScope;
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return this.dimemsionViews;
    }

    @Override
    public void setDimemsionViews(Map<String, Long> dimemsionViews) {
        this.dimemsionViews = dimemsionViews;
    }

    @Override
    public boolean getIsHideMetric() {
        return this.isHideMetric;
    }

    @Override
    public void setIsHideMetric(boolean arg) {
        this.isHideMetric = arg;
    }

    @Override
    public Map<String, Map<String, String>> getFormulaMap() {
        return this.formulaMap;
    }

    @Override
    public void setFormulaMap(Map<String, Map<String, String>> formulaMap) {
        this.formulaMap = formulaMap;
    }

    @Override
    public List<String> getRowcolDims(){//在范围配置中的所有维度，行维度/指标维度(如果指标在行)/列维度/指标维度（如果指标在列）
        List<String> dims = new ArrayList(16);
        Boolean  isMetricInRow = this.getAreaRangeEntry().isMetricInRow();
        dims.addAll(this.getAreaRangeEntry().getRowdimensions().stream().map(e -> e.getNumber()).collect(Collectors.toList()));
        if(Boolean.TRUE.equals(isMetricInRow)){
            dims.add(SysDimensionEnum.Metric.getNumber());
        }
        dims.addAll(this.getAreaRangeEntry().getColdimensions().stream().map(e -> e.getNumber()).collect(Collectors.toList()));
        if(Boolean.FALSE.equals(isMetricInRow)){
            dims.add(SysDimensionEnum.Metric.getNumber());
        }
        return dims;
    }

    /**
     * 返回所有的维度 视图+成员
     */
    @Override
    public Map<String, Map<Long,Collection<String>>> retrieveQuoteMembersWithViewInfo() {
        Map<String, Map<Long,Collection<String>>> result = new HashMap(16);
        /*
         * 1. 找出所有引用的维度/成员
         */
        int rowColIndex = 0;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getTemplateBaseInfo().getDatasetID(), "eb_dataset", "businessmodel, businessmodel.viewentry");
        DynamicObjectCollection dimViews = dynamicObject.getDynamicObjectCollection("businessmodel.viewentry");
        Map<String,Long> busModelViews = new HashMap<>(16);
        if(dimViews != null){
            for (DynamicObject dimView : dimViews) {
                busModelViews.put(dimView.getString("dimension.number"),dimView.getLong("view.id"));
            }
        }
        Map<Long,Collection<String>> viewMembers =null;
        // 1.1 视点维度
        for (IViewPointDimensionEntry entry : viewpointmembentry) {
            String dimNumber = entry.getDimension().getNumber();
            // A one-view map per viewpoint entry, keyed by the dimension's configured view
            // converted with IDUtils.toLong; a repeated dimension replaces the earlier entry.
            viewMembers = Maps.newHashMapWithExpectedSize(1);
            viewMembers.put(IDUtils.toLong(this.getDimemsionViews().get(dimNumber)),new HashSet<>(Collections.singleton(entry.getMember().getNumber())));
            result.put(dimNumber, viewMembers);
        }
        // 1.2 页面维度
        for (IPageDimensionEntry entry : pagemembentry) {
            String dimNumber = entry.getDimension().getNumber();
            viewMembers = Maps.newHashMapWithExpectedSize(1);
            // Page entries are keyed by the raw view id from dimemsionViews, with all member
            // numbers of the entry in one set.
            viewMembers.put(this.getDimemsionViews().get(dimNumber),
                    entry.getMembers().stream().map(e->e.getNumber()).collect(Collectors.toSet()));
            result.put(dimNumber, viewMembers);
        }
        // 1.3 行列维度
        // 1.3.1 外层，行、列
        rowColIndex = 0;
        for (RowColPartition partition : partitionSetting.getRowPartition()) {
            // 1.3.1.1 内层，行、列
            for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                String dimNumber = entry.getDimension().getNumber();
                // Reuses the view map already created for this dimension so members from several
                // sources share it.
                viewMembers = result.get(dimNumber);
                if(viewMembers == null){
                    viewMembers = new HashMap<>(16);
                    result.put(dimNumber,viewMembers);
                }
                // The view is resolved per partition position with the same fallback as
                // retrieveQuoteMembersWithChildren. If two partitions give one dimension different
                // views, its members land in separate sets. For example, views 1 and 2 yield {1:
                // members of r0, 2: members of r1}.
                Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(this.getDimemsionViews(), dimNumber, "r" + rowColIndex));
                if (IDUtils.isNull(viewId)){
                    viewId = IDUtils.toLong(busModelViews.get(dimNumber));
                }
                Collection<String> memNumbers = viewMembers.get(viewId);
                if (memNumbers == null) {
                    memNumbers = new HashSet<String>(16);
                    viewMembers.put(viewId,memNumbers);
                }
                memNumbers.addAll(entry.getMembers().stream().map(e->e.getNumber()).collect(Collectors.toSet()));
            }
            // Incremented before the Metric step, which does not use the index, so the order has
            // no effect on Metric.
            rowColIndex++;
            if (!partition.getMetricDimMmebers().isEmpty()) {
                String dimNumber = SysDimensionEnum.Metric.getNumber();
                // Metric members of every partition are merged into the Metric entry, as is done
                // for other dimensions.
                viewMembers = result.computeIfAbsent(dimNumber, k -> Maps.newHashMapWithExpectedSize(1));
                // Metric members are keyed by the Metric dimension's view from dimemsionViews, not
                // by a per-partition view key.
                viewMembers.computeIfAbsent(IDUtils.toLong(this.getDimemsionViews().get(dimNumber)), k -> new HashSet<String>(16))
                        .addAll(partition.getMetricDimMmebers().stream().map(e->e.getNumber()).collect(Collectors.toSet()));
                // computeIfAbsent has already stored this map, so this put re-stores the same
                // value.
                result.put(dimNumber, viewMembers);
            }
        }

        // Column view keys restart at "c0" independently of the row count.
        rowColIndex = 0;
        // Same as the row pass but with "c"-prefixed keys, merging into the same per-dimension
        // view maps.
        for (RowColPartition partition : partitionSetting.getColPartition()) {
            for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                String dimNumber = entry.getDimension().getNumber();
                viewMembers =result.get(dimNumber);
                if(viewMembers == null){
                    viewMembers = new HashMap<>(16);
                    result.put(dimNumber,viewMembers);
                }
                Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(this.getDimemsionViews(), dimNumber, "c" + rowColIndex));
                if (IDUtils.isNull(viewId)){
                    viewId = IDUtils.toLong(busModelViews.get(dimNumber));
                }
                Collection<String> memNumbers = viewMembers.get(viewId);
                if (memNumbers == null) {
                    memNumbers = new HashSet<String>(16);
                    viewMembers.put(viewId,memNumbers);
                }
                memNumbers.addAll(entry.getMembers().stream().map(e->e.getNumber()).collect(Collectors.toSet()));
            }
            rowColIndex++;
            if (!partition.getMetricDimMmebers().isEmpty()) {
                String dimNumber = SysDimensionEnum.Metric.getNumber();
                viewMembers = result.computeIfAbsent(dimNumber, k -> Maps.newHashMapWithExpectedSize(1));
                viewMembers.computeIfAbsent(IDUtils.toLong(this.getDimemsionViews().get(dimNumber)), k -> new HashSet<String>(16))
                        .addAll(partition.getMetricDimMmebers().stream().map(e->e.getNumber()).collect(Collectors.toSet()));
                result.put(dimNumber, viewMembers);
            }
        }
        return result;
    }

    /**
     * Created lazily by getModelCache and reused afterwards. Being transient, it is skipped by
     * Java serialization.
     */
    private transient IModelCacheHelper modelCache = null;

    @Override
    public IModelCacheHelper getModelCache(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            throw new KDBizException("modelId is null.");
        }
        if (modelCache == null) {
            modelCache = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCache;
    }


    /**
     * Lazily computed view map, kept out of fastjson serialization and deserialization and out of
     * Java serialization.
     */
    @JSONField(serialize = false, deserialize = false)
    private transient Map<String, Long> dimensionView = null;



    @Override
    public Map<String, Long> getDimensionView() {
        if (dimensionView == null) {
            dimensionView = TemplateModelHelper.getDimensionViewIds(this);
        }
        return dimensionView;

    }
    
    /**
     * 获取过滤器中的维度
     * @return 过滤器中的维度编码
     */
    @Override
    public List<String> getFilterDims(){//过滤器中的维度
        return this.filterDims;
    }
    
    @Override
    public void setFilterDims(List<String> filterDims){
        this.filterDims=filterDims;
    }

    @Override
    public Map<String,List<ReportRelation>> getReportRelationList(Long modelId, MemberPropCache memberPropCache, Map<String, Map<String, String>> varValues) {
        Map<String, List<ReportRelation>> reportRelationMap = new HashMap(1);
        reportRelationMap.put("dynamic", new ArrayList<>());
        return reportRelationMap;
    }
}
