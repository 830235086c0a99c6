/*
 * Holds a fixed-layout report template: template-level viewpoint, page and hidden dimension
 * entries, a list of area settings that each carry their own sheet, per-dimension view ids,
 * formulas and the base template record. Accessors inherited from ITemplateModel that do not apply
 * to this layout return null, return false or throw RuntimeException. The retrieve methods read
 * the same sources in the same order and merge them into maps keyed by dimension number. That
 * order is template viewpoints, page dimensions, and then, for each area, its local viewpoints,
 * the sheet cells tagged with "dimnumber" and "number", and its floating row/column partitions
 * when getFloatOnWhere is not -1. getReportRelationList reads the header cells of each area sheet
 * into tuples of member numbers, one list per row and one per column.
 */
package kd.epm.eb.spread.template.afix;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.ebcommon.common.util.RangeModel;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixTemplateSerializer;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateDeserializer;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.pageprop.IPageDimPropEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spread.style.StyleInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 自定义模板模型定义
 */
@JsonSerialize(using = FixTemplateSerializer.class)
@JsonDeserialize(using = FixtemplateDeserializer.class)
public class FixTemplateModel implements ITemplateModel {

    /**
     * Hidden dimension entries, only ever appended to; none of the retrieve methods below read
     * them.
     */
    private final List<IViewPointDimensionEntry> hidedimentry = new ArrayList<>();
    /**
     * Template-level viewpoint entries, each with one dimension and one member. The retrieve
     * methods put each one into their maps by dimension number, so a later entry for the same
     * dimension replaces an earlier one.
     */
    private final List<IViewPointDimensionEntry> viewpointmembentry = new ArrayList<>();
    /**
     * Page dimension entries, each with a dimension and several members that carry their own
     * scope.
     */
    private final List<IPageDimensionEntry> pagemembentry = new ArrayList<>();
    /**
     * Source of the model id and dataset id. setModelId and getModelId do nothing or return null
     * while this is unset, and retrieveQuoteMembersWithViewInfo reads the dataset id without a
     * null check, so it must be set before that call.
     */
    private BgTemplate templateBaseInfo;
    /**
     * Style list for metric cells, stored as given and null until setMetricCellStyleInfo is
     * called.
     */
    private List<MetricCellStyleInfo> metricCellStyleInfo;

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

    /**
     * Ignored when templateBaseInfo is null, so setTemplateBaseInfo has to run first or the id is
     * lost.
     */
    @Override
    public void setModelId(Long modelid) {
        if (templateBaseInfo != null) {
            templateBaseInfo.setModelID(modelid);
        }
    }

    /**
     * This layout has no single metric row or column, so both index getters return null.
     */
    public Integer getMetricRowIndex() {
        return null;
    }

    public Integer getMetricColIndex() {
        return null;
    }


    @Override
    public Long getModelId() {
        return templateBaseInfo != null ? templateBaseInfo.getModelID() : null;
    }

    /**
     * Row/column dimension numbers. The setter swaps in the caller's list instead of copying it.
     */
    private List<String> rowcolDims = new ArrayList<>();


    /**
     * Area settings in insertion order. Each getAreaRange string is split on ":", and the part
     * before it serves as the area index for filtering and for view lookup; for example "A1:F20"
     * gives "A1".
     */
    private List<IMultiAreaSetting> areaRanges = new ArrayList<>();

    /**
     * Fixed templates keep their areas in areaRanges through addAreaRange, so the single-area
     * setter always throws and the getter below returns null.
     */
    @Override
    public void setAreaRangeEntry(IAreaRangeEntry areaRangeEntry) {
        throw new RuntimeException();
    }

    public IAreaRangeEntry getAreaRangeEntry() {
        return null;
    }

    public BgTemplate getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    public void setTemplateBaseInfo(BgTemplate templateBaseInfo) {
        this.templateBaseInfo = templateBaseInfo;
    }


    /**
     * Partition settings sit inside each area's float infos here, so the template-level getter
     * returns null and the setter throws.
     */
    public IPartitionSetting getPartitionSetting() {
        return null;
    }

    @Override
    public void setPartitionSetting(IPartitionSetting partitionSetting) {
        throw new RuntimeException();
    }


    /**
     * Page property entries are not kept: the getter returns null and both adders throw.
     */
    public List<IPageDimPropEntry> getPagemembpropentry() {
        return null;
    }

    @Override
    public void addPagemembpropentrys(List<IPageDimPropEntry> pageDimPropEntries) {
        throw new RuntimeException();
    }

    @Override
    public void addPagemembpropentry(IPageDimPropEntry pageDimPropEntry) {
        throw new RuntimeException();
    }


    /**
     * Returns the live list, so the two adders below and any caller holding this list change the
     * same entries.
     */
    public List<IViewPointDimensionEntry> getHidedimentry() {
        return hidedimentry;
    }

    public void addHidedimentry(IViewPointDimensionEntry hidedimentry) {

        this.getHidedimentry().add(hidedimentry);
    }

    public void addHidedimentrys(List<IViewPointDimensionEntry> hidedimentrys) {

        this.getHidedimentry().addAll(hidedimentrys);
    }

    /**
     * Header area and style info are not held at template level: the getters return null and the
     * setters throw.
     */
    public IHeaderAreaSetting getHeadAreaSetting() {
        return null;
    }

    @Override
    public void setHeadAreaSetting(IHeaderAreaSetting headAreaSetting) {
        throw new RuntimeException();
    }


    public StyleInfo getStyleInfo() {
        return null;
    }

    @Override
    public void setStyleInfo(StyleInfo styleInfo) {
        throw new RuntimeException();
    }


    /**
     * Written only through setSpreadSerilal and returned unchanged by getSpreadSerial.
     */
    private String spreadSerial;

    public String getSpreadSerial() {
        return spreadSerial;
    }

    public void setSpreadSerilal(String spreadSerilal) {
        this.spreadSerial = spreadSerilal;
    }



    /*
        获取行列维度
     */
    public List<String> getRowcolDims() {
        return rowcolDims;
    }

    public void setRowcolDims(List<String> rowcolDims) {
        this.rowcolDims = rowcolDims;
    }



    /**
     * Live list; the order of addAreaRange calls decides which area getAreaRangeByArea returns
     * when ranges overlap.
     */
    public List<IMultiAreaSetting> getAreaRanges() {
        return areaRanges;
    }

    public void addAreaRange(IMultiAreaSetting areaRange) {
        areaRanges.add(areaRange);
    }

    /**
     * Parses focusArea into a RangeModel and returns the first area setting for which
     * focusRangeModel.checkIsInArea(area range) holds. It returns null when no area matches or the
     * list is empty.
     */
    @Override
    public IMultiAreaSetting getAreaRangeByArea(String focusArea) {

        RangeModel focusRangeModel = new RangeModel(focusArea);

        if (areaRanges != null && areaRanges.size() > 0) {
            for (IMultiAreaSetting areaRange : areaRanges) {
                String thisArea = areaRange.getAreaRange();
                RangeModel rangeModel = new RangeModel(thisArea);
                if (focusRangeModel.checkIsInArea(rangeModel)) {
                    return areaRange;
                }
            }
        }
        return null;
    }


    public List<MetricCellStyleInfo> getMetricCellStyleInfo() {
        return metricCellStyleInfo;
    }


    public void setMetricCellStyleInfo(List<MetricCellStyleInfo> metricCellStyleInfo) {
        this.metricCellStyleInfo = metricCellStyleInfo;
    }

    /**
     * Drops the dimension and range from each Member and keeps only its number, so {"Entity":
     * [Member E1 with range ONLY]} becomes {"Entity": ["E1"]}.
     */
    public Map<String, Collection<String>> retrieveQuoteMembers() {
        Map<String, Collection<Member>> quoteMembersWithScope = retrieveQuoteMembersWithScope();
        Map<String, Collection<String>> result = new HashMap<>(quoteMembersWithScope.size());
        for (Map.Entry<String, Collection<Member>> entry : quoteMembersWithScope.entrySet()) {
            result.put(entry.getKey(), entry.getValue().stream().map(member -> member.getNumber()).collect(Collectors.toList()));
        }
        return result;
    }

    /**
     * Builds Member objects whose Dimension carries only a number. Viewpoint entries go in first
     * and page entries second, each with put, so a page entry replaces a viewpoint entry for the
     * same dimension.
     */
    public Map<String, Collection<Member>> retrieveQuoteMembersWithScope() {

        Map<String, Collection<Member>> dimensionMembersWithScope = new HashMap<>(16);
        // A new set is created for each entry so that no two dimensions share a collection.
        Collection<Member> mems = null;
        for (IViewPointDimensionEntry entry : this.viewpointmembentry) {
            mems = new HashSet<>(1);
            Dimension dimension = new Dimension();
            dimension.setNumber(entry.getDimension().getNumber());
            Member mem = new Member(dimension);
            mem.setNumber(entry.getMember().getNumber());
            // A viewpoint names exactly one member, so its range is fixed to ONLY, unlike page
            // members, which keep their own scope.
            mem.setRange(RangeEnum.ONLY.getIndex());
            mems.add(mem);
            dimensionMembersWithScope.put(entry.getDimension().getNumber(), mems);
        }
        for (IPageDimensionEntry entry : this.pagemembentry) {
            mems = new HashSet<>(entry.getMembers().size());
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

        // putAll replaces whole collections instead of merging them. If "Period" is a page
        // dimension with {Q1} and an area cell holds Period P1, the result holds only {P1} for
        // Period.
        dimensionMembersWithScope.putAll(retrieveRowColMembersWithScope());
        return dimensionMembersWithScope;
    }

    public Map<String, Collection<Member>> retrieveRowColMembersWithScope() {
        // A null area index means no filtering, so members from every area are merged.
        return retrieveRowColMembersWithScope(null);
    }
    /**
     * 提取表宝报表引用的行列参数维度成员
     */
    public Map<String, Collection<Member>> retrieveRowColMembersWithScope(String areaIndex) {

        Map<String, Collection<Member>> dimensionMembersWithScope = new HashMap<>(16);

        for (IMultiAreaSetting multiAreaSetting : this.areaRanges) {

            // With no ":" in the range, split returns the whole string, and the whole range acts
            // as the index.
            String _areaIndex = multiAreaSetting.getAreaRange().split(":")[0];

            if (StringUtils.isNotEmpty(areaIndex)) {
                if (!areaIndex.equals(_areaIndex)) {
                    continue;
                }
            }

            // 处理局部参数
            for (IViewPointDimensionEntry entry : multiAreaSetting.getAreaViewpointmembentry()) {
                Collection<Member> mems = dimensionMembersWithScope.get(entry.getDimension().getNumber());
                if (mems == null) {
                    mems = new HashSet<>(1);
                    dimensionMembersWithScope.put(entry.getDimension().getNumber(), mems);
                }
                Dimension dimension = new Dimension();
                dimension.setNumber(entry.getDimension().getNumber());
                Member mem = new Member(dimension);
                mem.setNumber(entry.getMember().getNumber());
                mem.setRange(RangeEnum.ONLY.getIndex());
                mems.add(mem);
            }

            // 处理静态数据集成员
            multiAreaSetting.getAreaSheet().iteratorECells(cell -> {
                // Only cells whose user object has both "dimnumber" and "number" count.
                // String.valueOf turns whatever object is stored into the key and the member
                // number.
                if (cell.getUserObject() != null && cell.getUserObject().get("dimnumber") != null && cell.getUserObject().get("number") != null) {
                    String dimNumber = String.valueOf(cell.getUserObject().get("dimnumber"));
                    String memNumber = String.valueOf(cell.getUserObject().get("number"));
                    Collection<Member> cellMems = dimensionMembersWithScope.get(dimNumber);
                    if (cellMems == null) {
                        cellMems = new HashSet<>(1);
                        dimensionMembersWithScope.put(dimNumber, cellMems);
                    }
                    Dimension dimension = new Dimension();
                    dimension.setNumber(dimNumber);
                    Member mem = new Member(dimension);
                    mem.setNumber(memNumber);
                    mem.setRange(RangeEnum.ONLY.getIndex());
                    cellMems.add(mem);
                }
            });

            // 处理浮动成行列参数
            if (multiAreaSetting.getFloatOnWhere() != -1) {
                // A floating position of -1 means the area has no floating rows or columns, and
                // this block is skipped.
                multiAreaSetting.getFloatInfos().forEach(floatInfo -> {
                    RowColPartition rowColPartition = floatInfo.getPartition();
                    for (IRowColDimensionEntry entry : rowColPartition.getRowColDimensionEntries()) {
                        String dimNumber = entry.getDimension().getNumber();
                        Dimension dimension = new Dimension();
                        dimension.setNumber(dimNumber);
                        // The first entry of a dimension sizes the new set; later entries and the
                        // sets already built from local viewpoints and cells are extended, not
                        // replaced.
                        Collection<Member> cellMems = dimensionMembersWithScope.computeIfAbsent(dimNumber, v -> new HashSet<>(entry.getMembers().size()));
                        for (IDimensionMember member : entry.getMembers()) {

                            Member mem = new Member(dimension);
                            mem.setNumber(member.getNumber());
                            // 属性类型成员保留长编码
                            if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                                mem.setLongNumber(member.getLongNumber());
                            }
                            mem.setRange(member.getScope());
                            // The type is copied so that callers can tell property-type members,
                            // which also keep the long number, from ordinary ones.
                            mem.setType(member.getType());
                            cellMems.add(mem);
                        }
                    }
                    // A second pass over the same entries. An entry flagged for quick add that has
                    // a dimension and a non-empty default parent number adds that parent as an
                    // ONLY member, so the parent shows up among the referenced members even when
                    // the entry's own member list lacks it.
                    for (IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()) {
                        if (rowColDimensionEntry != null && rowColDimensionEntry.isQuickAddNew() && rowColDimensionEntry.getDimension() != null
                                && StringUtils.isNotEmpty(rowColDimensionEntry.getDefaultParentNum())) {
                            Collection<Member> cellMems = dimensionMembersWithScope.get(rowColDimensionEntry.getDimension().getNumber());
                            if (cellMems == null) {
                                cellMems = new HashSet<>(16);
                                dimensionMembersWithScope.put(rowColDimensionEntry.getDimension().getNumber(), cellMems);
                            }
                            Dimension dimension = new Dimension();
                            dimension.setNumber(rowColDimensionEntry.getDimension().getNumber());
                            Member mem = new Member(dimension);
                            mem.setNumber(rowColDimensionEntry.getDefaultParentNum());
                            mem.setRange(RangeEnum.ONLY.getIndex());
                            cellMems.add(mem);
                        }
                    }
                });
            }
        }
        return dimensionMembersWithScope;
    }

    /**
     * 取出指定模板引用的成员
     */
    @Override
    public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId, Map<String, Map<String, String>> varValueMap) {
        // Passes no property cache, which is created later only if a property member is met, and
        // includes non-leaf members.
        return retrieveQuoteMembersWithChildren(modelId, null, varValueMap, Boolean.TRUE);
    }

    @Override
    public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId, MemberPropCache memberPropCache, Map<String, Map<String, String>> varValueMap) {
        return retrieveQuoteMembersWithChildren(modelId, memberPropCache, varValueMap, Boolean.TRUE);
    }

    @Override
    public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId, MemberPropCache memberPropCache, Map<String, Map<String, String>> varValueMap, Boolean includeNotLeaf) {
        // Uses ModelCacheContext directly, not the cached modelCache field, so the cache always
        // matches the modelId passed in.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // View ids configured on this template for each dimension; page members are expanded under
        // these views.
        Map<String, Long> dimemsionViews = this.getDimemsionViews();//所有维度的视图
        Map<String, Long> busModelViews = new HashMap<>(16);

        //获取业务模型所有维度的视图
        Long datasetId = this.getTemplateBaseInfo() == null ? null : this.getTemplateBaseInfo().getDatasetID();
        // Runs only when a dataset id exists. It collects the default view id of the business
        // model for each dimension, which serves as the fallback for floating dimensions that have
        // no area-specific view. The loaded dataset is dereferenced directly, so the id must
        // resolve.
        if (IDUtils.isNotNull(datasetId)) {
            //加载数据集
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(datasetId,
                    "eb_dataset", "businessmodel, businessmodel.viewentry");
            DynamicObjectCollection dimViews = dynamicObject.getDynamicObjectCollection("businessmodel.viewentry");
            if (dimViews != null) {
                for (DynamicObject dimView : dimViews) {
                    busModelViews.put(dimView.getString("dimension.number"), dimView.getLong("view.id"));
                }
            }
        }

        Map<String, Collection<String>> dimensionMembersWithScope = Maps.newLinkedHashMap();
        for (IViewPointDimensionEntry entry : this.viewpointmembentry) {
            String dimNumber = entry.getDimension().getNumber();
            String memberNumber = entry.getMember().getNumber();

            memberNumber = ReportVarUtil.getRealDimByVar(modelId, memberNumber, dimNumber, varValueMap);

            // In leaf-only mode, a non-leaf viewpoint member still lists its dimension but with an
            // empty set. A number the cache cannot find is treated as usable and kept.
            if (!includeNotLeaf) {
                kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, memberNumber);
                if (member != null && (!member.isLeaf())) {
                    dimensionMembersWithScope.put(dimNumber, new HashSet<>(16));
                    continue;
                }
            }

            // put replaces, so only the last viewpoint entry of a dimension survives.
            dimensionMembersWithScope.put(dimNumber, new HashSet<>(Collections.singleton(memberNumber)));
        }
        for (IPageDimensionEntry entry : this.pagemembentry) {
            Set<String> members = new HashSet<>(entry.getMembers().size());
            String dimNumber = entry.getDimension().getNumber();

            for (IDimensionMember iDimensionMember : entry.getMembers()) {
                String memberNumber = iDimensionMember.getNumber();
                memberNumber = ReportVarUtil.getRealDimByVar(modelId, memberNumber, dimNumber, varValueMap);
                // Expands the member by its scope under the template's view for the dimension; the
                // view id is null when none is configured.
                List<kd.epm.eb.common.cache.impl.Member> memberList = modelCache.getMember(dimNumber, dimemsionViews.get(dimNumber), memberNumber, iDimensionMember.getScope());
                // If the expansion returns P, L1 and L2 and only L1 and L2 are leaves, including
                // non-leaf adds all three numbers, while leaf-only adds {L1, L2}.
                if (includeNotLeaf) {
                    members.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                    continue;
                }
                Set<String> collect1 = memberList.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                members.addAll(collect1);
            }
            // A page dimension replaces any viewpoint set already stored for the same dimension.
            dimensionMembersWithScope.put(entry.getDimension().getNumber(), members);
        }

        // Every area source below uses computeIfAbsent, so area members are added to the sets
        // built so far instead of replacing them.
        for (IMultiAreaSetting multiAreaSetting : this.areaRanges) {
            // 处理局部参数
            for (IViewPointDimensionEntry entry : multiAreaSetting.getAreaViewpointmembentry()) {
                String dimNumber = entry.getDimension().getNumber();
                String memberNumber = entry.getMember().getNumber();
                Collection<String> members = dimensionMembersWithScope.computeIfAbsent(dimNumber, k -> new HashSet<>(16));

                // A non-leaf local member is skipped in leaf-only mode, while a number the cache
                // cannot resolve is still added.
                if (!includeNotLeaf) {
                    kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, memberNumber);
                    if (member != null && !member.isLeaf()) {
                        continue;
                    }
                }
                members.add(memberNumber);
            }

            // 处理静态数据集成员
            multiAreaSetting.getAreaSheet().iteratorECells(cell -> {
                if (cell.getUserObject() != null && cell.getUserObject().get("dimnumber") != null
                        && cell.getUserObject().get("number") != null) {
                    String dimNumber = String.valueOf(cell.getUserObject().get("dimnumber"));
                    String memberNumber = String.valueOf(cell.getUserObject().get("number"));
                    memberNumber = ReportVarUtil.getRealDimByVar(modelId, memberNumber, dimNumber, varValueMap);
                    Collection<String> members = dimensionMembersWithScope.computeIfAbsent(dimNumber, k -> new HashSet<>());
                    // Cells are stricter in leaf-only mode: a number is added only when the cache
                    // finds it and it is a leaf.
                    if (!includeNotLeaf) {
                        kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, memberNumber);
                        if (member != null && member.isLeaf()) {
                            members.add(memberNumber);
                        }
                    } else {
                        members.add(memberNumber);
                    }
                }
            });

            // 处理浮动成行列参数
            if (multiAreaSetting.getFloatOnWhere() != -1) {
                // The area index picks the area-specific view of each floating dimension.
                String _areaIndex = multiAreaSetting.getAreaRange().split(":")[0];

                for (MultiAreaSetting.FloatInfo floatInfo : multiAreaSetting.getFloatInfos()) {
                    RowColPartition rowColPartition = floatInfo.getPartition();// 分区
                    for (IRowColDimensionEntry entry : rowColPartition.getRowColDimensionEntries()) {
                        String dimNumber = entry.getDimension().getNumber();
                        // The area-specific view from the template's dimension views is tried
                        // first; if it is null, the business model's default view is used, and the
                        // id stays null when neither exists.
                        Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(this.getDimemsionViews(), dimNumber, _areaIndex));
                        if (IDUtils.isNull(viewId)) {
                            viewId = IDUtils.toLong(busModelViews.get(dimNumber));
                        }
                        Collection<String> members =
                                dimensionMembersWithScope.computeIfAbsent(dimNumber, k -> new HashSet<>(16));

                        for (IDimensionMember member : entry.getMembers()) {
                            String memberNumber = member.getNumber();
                            // 如果是属性维度
                            if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                                // The property cache is created at most once per call and reused
                                // for later property members, because the parameter itself is
                                // reassigned.
                                if (memberPropCache == null) {
                                    memberPropCache = MemberPropCacheService.getOrCreate(modelId);
                                }
                                // Property members add every member that refers to the property
                                // long number. Leaf filtering is not applied to them.
                                Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(dimNumber,
                                        member.getLongNumber());
                                if (CollectionUtils.isNotEmpty(refMembers)) {
                                    members.addAll(refMembers);
                                }
                            } else {
                                memberNumber = ReportVarUtil.getRealDimByVar(modelId, memberNumber, dimNumber, varValueMap);
                                // Ordinary members are resolved and then expanded by their scope
                                // under the chosen view, the same way as page members.
                                List<kd.epm.eb.common.cache.impl.Member> memberList = modelCache.getMember(dimNumber, viewId, memberNumber, member.getScope());
                                if (includeNotLeaf) {
                                    members.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                                    continue;
                                }
                                Set<String> collect = memberList.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                                members.addAll(collect);
                            }
                        }
                    }
                }
            }
        }
        return dimensionMembersWithScope;
    }

    /**
     * Returns the live map; getDimensionView and the view lookups in the retrieve methods depend
     * on its contents.
     */
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    public void setDimemsionViews(Map<String, Long> dimemsionViews) {
        this.dimemsionViews = dimemsionViews;
    }

    //维度及视图信息
    private Map<String, Long> dimemsionViews = new HashMap<>();

    //固定表是否隐藏指标
    @Override
    public boolean getIsHideMetric() {
        // Fixed templates never hide the metric, so the getter returns false and the setter does
        // nothing.
        return false;
    }

    @Override
    public void setIsHideMetric(boolean arg) {
    }

    //公式
    private Map<String, Map<String, String>> formulaMap = new HashMap<>(16);

    public Map<String, Map<String, String>> getFormulaMap() {
        return formulaMap;
    }

    public void setFormulaMap(Map<String, Map<String, String>> formulaMap) {
        this.formulaMap = formulaMap;
    }

    /*
取出引用的维度成员(包含浮动维度参数)
return:map 维度编码:{视图id:[成员1,成员2...]}
*/
    @Override
    public Map<String, Map<Long, Collection<String>>> retrieveQuoteMembersWithViewInfo() {

        // Raw member numbers are grouped by dimension and then by view id, without expanding
        // scopes or resolving variables. The dataset is loaded with loadSingle, not from cache, on
        // every call.
        Map<String, Map<Long, Collection<String>>> result = new HashMap<>(16);

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getTemplateBaseInfo().getDatasetID(),
                "eb_dataset", "businessmodel, businessmodel.viewentry");
//默认视图
        DynamicObjectCollection dimViews = dynamicObject.getDynamicObjectCollection("businessmodel.viewentry");
        Map<String, Long> busModelViews = new HashMap<>(16);
        if (dimViews != null) {
            for (DynamicObject dimView : dimViews) {
                busModelViews.put(dimView.getString("dimension.number"), dimView.getLong("view.id"));
            }
        }

        Map<Long, Collection<String>> viewMembers = null;

        // Template viewpoints use only the template-level view of the dimension, and each entry
        // replaces the previous mapping of its dimension.
        for (IViewPointDimensionEntry entry : this.viewpointmembentry) {
            String dimNumber = entry.getDimension().getNumber();
            viewMembers = Maps.newHashMapWithExpectedSize(1);
            viewMembers.put(IDUtils.toLong(this.getDimemsionViews().get(dimNumber)), new HashSet<>(Collections.singleton(entry.getMember().getNumber())));
            result.put(dimNumber, viewMembers);
        }
        // Page members are stored under the same template-level view and replace any viewpoint
        // mapping for that dimension.
        for (IPageDimensionEntry entry : this.pagemembentry) {
            String dimNumber = entry.getDimension().getNumber();
            viewMembers = Maps.newHashMapWithExpectedSize(1);
            viewMembers.put(IDUtils.toLong(this.getDimemsionViews().get(dimNumber)), entry.getMembers().stream().map(e -> e.getNumber()).collect(Collectors.toSet()));
            result.put(dimNumber, viewMembers);
        }

        // Area sources merge into the existing view-keyed maps, so one dimension can hold sets
        // under several views. With viewpoint Entity {E1} under view 100 and an area cell E2 whose
        // view is 200, the result is Entity {100: {E1}, 200: {E2}}.
        for (IMultiAreaSetting multiAreaSetting : this.areaRanges) {
// 处理局部参数
            String _areaIndex = multiAreaSetting.getAreaRange().split(":")[0];

            for (IViewPointDimensionEntry entry : multiAreaSetting.getAreaViewpointmembentry()) {
                String dimNumber = entry.getDimension().getNumber();
                viewMembers = result.get(dimNumber);
                if (viewMembers == null) {
                    viewMembers = new HashMap<>(16);
                    result.put(dimNumber, viewMembers);
                }

                // The area-specific view is preferred, then the business model default; a null id
                // is still used as a map key.
                Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(this.getDimemsionViews(), dimNumber, _areaIndex));
                if (IDUtils.isNull(viewId)) {
                    viewId = IDUtils.toLong(busModelViews.get(dimNumber));
                }
                Collection<String> memNumbers = viewMembers.get(viewId);
                if (memNumbers == null) {
                    memNumbers = new HashSet<>(16);
                    viewMembers.put(viewId, memNumbers);
                }
                memNumbers.add(entry.getMember().getNumber());
            }

// 处理静态数据集成员
            multiAreaSetting.getAreaSheet().iteratorECells(cell -> {
                // The same cell tag rule as in the other retrieve methods: both "dimnumber" and
                // "number" must be present.
                if (cell.getUserObject() != null && cell.getUserObject().get("dimnumber") != null
                        && cell.getUserObject().get("number") != null) {
                    String _dimNumber = String.valueOf(cell.getUserObject().get("dimnumber"));
                    String _memNumber = String.valueOf(cell.getUserObject().get("number"));

                    Map<Long, Collection<String>> _viewMembers = result.get(_dimNumber);
                    if (_viewMembers == null) {
                        _viewMembers = new HashMap<>(1);
                        result.put(_dimNumber, _viewMembers);
                    }

                    Long _viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(this.getDimemsionViews(), _dimNumber, _areaIndex));
                    if (IDUtils.isNull(_viewId)) {
                        _viewId = IDUtils.toLong(busModelViews.get(_dimNumber));
                    }
                    Collection<String> _memNumbers = _viewMembers.get(_viewId);
                    if (_memNumbers == null) {
                        _memNumbers = new HashSet<>(16);
                        _viewMembers.put(_viewId, _memNumbers);
                    }

                    _memNumbers.add(_memNumber);
                }
            });

// 处理浮动成行列参数
            if (multiAreaSetting.getFloatOnWhere() != -1) {
                // Only areas with a floating position other than -1 contribute partition members,
                // and those are added as raw numbers without scope expansion.
                multiAreaSetting.getFloatInfos().forEach(floatInfo -> {
                    RowColPartition rowColPartition = floatInfo.getPartition();// 分区
                    for (IRowColDimensionEntry entry : rowColPartition.getRowColDimensionEntries()) {
                        String _dimNumber = entry.getDimension().getNumber();
                        Map<Long, Collection<String>> _viewMembers = result.get(_dimNumber);
                        if (_viewMembers == null) {
                            _viewMembers = new HashMap<>(1);
                            result.put(_dimNumber, _viewMembers);
                        }

                        Long _viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(this.getDimemsionViews(), _dimNumber, _areaIndex));
                        if (IDUtils.isNull(_viewId)) {
                            _viewId = IDUtils.toLong(busModelViews.get(_dimNumber));
                        }
                        Collection<String> _memNumbers = _viewMembers.get(_viewId);
                        if (_memNumbers == null) {
                            _memNumbers = new HashSet<>(16);
                            _viewMembers.put(_viewId, _memNumbers);
                        }
                        _memNumbers.addAll(entry.getMembers().stream().map(e -> e.getNumber()).collect(Collectors.toSet()));
                    }
                    // Quick-add entries with a default parent number add that parent under the
                    // same view resolution.
                    for (IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()) {
                        if (rowColDimensionEntry != null && rowColDimensionEntry.isQuickAddNew() && rowColDimensionEntry.getDimension() != null
                                && StringUtils.isNotEmpty(rowColDimensionEntry.getDefaultParentNum())) {
                            String _dimNumber = rowColDimensionEntry.getDimension().getNumber();
                            Map<Long, Collection<String>> _viewMembers = result.get(_dimNumber);
                            if (_viewMembers == null) {
                                _viewMembers = new HashMap<>(1);
                                result.put(_dimNumber, _viewMembers);
                            }

                            Long _viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(this.getDimemsionViews(), _dimNumber, _areaIndex));
                            if (IDUtils.isNull(_viewId)) {
                                _viewId = IDUtils.toLong(busModelViews.get(_dimNumber));
                            }
                            Collection<String> _memNumbers = _viewMembers.get(_viewId);
                            if (_memNumbers == null) {
                                _memNumbers = new HashSet<>(16);
                                _viewMembers.put(_viewId, _memNumbers);
                            }
                            _memNumbers.add(rowColDimensionEntry.getDefaultParentNum());
                        }
                    }
                });
            }
        }
        return result;
    }


    /**
     * Excluded from fastjson and transient. It is filled on the first getModelCache call, and that
     * cache is returned for every later call whatever modelId is passed.
     */
    @JSONField(serialize = false, deserialize = false)
    private transient IModelCacheHelper modelCache = null;

    @Override
    public IModelCacheHelper getModelCache(Long modelId) {
        // A null id is rejected even when a cache is already held.
        if (IDUtils.isNull(modelId)) {
            throw new KDBizException("modelId is null.");
        }
        if (modelCache == null) {
            modelCache = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCache;
    }

    /**
     * Also excluded from serialization. It is computed once by TemplateModelHelper from this
     * model, so changes made to the model after the first call are not reflected.
     */
    @JSONField(serialize = false, deserialize = false)
    private transient Map<String, Long> dimensionView = null;

    @Override
    public Map<String, Long> getDimensionView() {
        // Lazily filled on the first call and reused afterwards.
        if (this.dimensionView == null) {
            this.dimensionView = TemplateModelHelper.getDimensionViewIds(this);
        }
        return dimensionView;
    }

    /**
     * List of dimension numbers, replaced as a reference by setFilterDims.
     */
    private List<String> filterDims = new ArrayList<>();

    public List<String> getFilterDims() {
        return filterDims;
    }

    public void setFilterDims(List<String> filterDims) {
        this.filterDims = filterDims;
    }


    /**
     * 获取各区域行、列表头的成员组合关系
     */
    @Override
    public Map<String, List<ReportRelation>> getReportRelationList(Long modelId, MemberPropCache memberPropCache, Map<String, Map<String, String>> varValues) {
        // The layout assumed for each area sheet: the top coldims.size() rows are column headers
        // and the left getRowHeaders().size() columns are row headers. Each area range maps to a
        // row relation followed by a column relation, and duplicate range strings append to the
        // same list.
        List<IMultiAreaSetting> areaSettings = this.getAreaRanges();
        Map<String, List<ReportRelation>> reportRelationMap = new HashMap<>(areaSettings.size());

        for (IMultiAreaSetting areaSetting : areaSettings) {
            List<ReportRelation> reportRelations = reportRelationMap.computeIfAbsent(areaSetting.getAreaRange(), v -> new ArrayList<>());

            ReportRelation rowRelation = new ReportRelation();
            ReportRelation colRelation = new ReportRelation();

            reportRelations.add(rowRelation);
            reportRelations.add(colRelation);

            List<String> rowdims = areaSetting.getRowdims();
            List<String> coldims = areaSetting.getColdims();

            int colDimSize = coldims.size();
            int rowHeadSize = areaSetting.getRowHeaders().size();

            ISheet sheet = areaSetting.getAreaSheet();
            int realMaxCols = sheet.getRealMaxCols();
            int realMaxRows = sheet.getRealMaxRows();
            // 获取行格网数据
            for (int i = colDimSize; i < realMaxRows; i++) {
                List<ECell> rowCellList = new ArrayList<>(rowHeadSize);
                for (int j = 0; j < rowHeadSize; j++) {
                    ECell eCellNotAdd = sheet.getECellNotAdd(i, j);
                    if (eCellNotAdd == null) {
                        break;
                    }
                    UserObject userObject = eCellNotAdd.getUserObject();
                    Object isproperty = userObject == null ? null : userObject.get("isproperty");
                    if (!Objects.equals("1", isproperty)) {
                        rowCellList.add(eCellNotAdd);
                    }
                }
                // Only rows whose non-property header cells match the row dimensions one to one
                // produce a tuple; setting the dimension numbers again for each row writes the
                // same array.
                if (CollectionUtils.isNotEmpty(rowCellList) && rowCellList.size() == rowdims.size()) {
                    rowRelation.setDimNumbers(rowdims.toArray(new String[0]));
                    String[] strings = new String[rowdims.size()];
                    boolean add = true;
                    for (int k = 0; k < rowCellList.size(); k++) {
                        ECell eCell = rowCellList.get(k);
                        UserObject userObject = eCell.getUserObject();
                        // One header cell without user data drops the whole row.
                        if (userObject == null || userObject.size() == 0) {
                            add = false;
                            break;
                        } else {
                            Object isproperty = userObject.get("isproperty");
                            if (Objects.equals("1", isproperty)) {
                                continue;
                            }
                            String number = (String) userObject.get("number");
                            // A number containing "@" is treated as a variable and resolved only
                            // when varValues is given; otherwise its slot stays null and the tuple
                            // is still added.
                            if (StringUtils.isNotEmpty(number) && number.contains("@")) {
                                if (varValues != null) {
                                    String realNumber = ReportVarUtil.getRealDimByVar(modelId, number, String.valueOf(userObject.get("dimnumber")), varValues);
                                    strings[k] = realNumber;
                                }
                            } else {
                                strings[k] = number;
                            }
                        }
                    }
                    if (add) {
                        rowRelation.addMemberRelation(strings);
                    }
                }
            }
            // 获取列格网数据
            for (int i = rowHeadSize; i < realMaxCols; i++) {
                List<ECell> colCellList = new ArrayList<>(colDimSize);
                for (int j = 0; j < colDimSize; j++) {
                    ECell eCellNotAdd = sheet.getECellNotAdd(j, i);
                    if (eCellNotAdd == null) {
                        break;
                    }
                    colCellList.add(eCellNotAdd);
                }
                // Only columns whose header cells are all present produce a tuple.
                if (CollectionUtils.isNotEmpty(colCellList) && colCellList.size() == colDimSize) {
                    colRelation.setDimNumbers(coldims.toArray(new String[0]));
                    String[] strings = new String[colDimSize];
                    boolean add = true;
                    for (int k = 0; k < colCellList.size(); k++) {
                        ECell eCell = colCellList.get(k);
                        UserObject userObject = eCell.getUserObject();
                        // One header cell without user data drops the whole column.
                        if (userObject == null || userObject.size() == 0) {
                            add = false;
                            break;
                        } else {
                            String number = (String) userObject.get("number");
                            // Variable numbers are handled as in rows: resolved with varValues, or
                            // left null when it is absent.
                            if (StringUtils.isNotEmpty(number) && number.contains("@")) {
                                if (varValues != null) {
                                    String realNumber = ReportVarUtil.getRealDimByVar(modelId, number, String.valueOf(userObject.get("dimnumber")), varValues);
                                    strings[k] = realNumber;
                                }
                            } else {
                                strings[k] = number;
                            }
                        }
                    }
                    if (add) {
                        colRelation.addMemberRelation(strings);
                    }
                }
            }
        }
        return reportRelationMap;
    }
}
