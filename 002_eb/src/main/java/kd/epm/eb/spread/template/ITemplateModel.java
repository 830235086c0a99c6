/*
 * Describes a spreadsheet template model: viewpoint, page, page-property and hidden dimension
 * entries, area range, partition and header-area settings, styles, dimension views, formulas and
 * `BgTemplate` base info. JSON conversion both ways is delegated to `TemplateModelJSONUtil`
 * through default methods. Many optional capabilities are default methods that return null or do
 * nothing: multi-area ranges, row and column dimensions, quoted-member retrieval and filter
 * dimensions. Callers must therefore handle null, and implementations override only what they
 * support. `usage()` derives edit or analysis mode by querying the stored dimension views.
 */
package kd.epm.eb.spread.template;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ViewUsageEnum;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.pageprop.IPageDimPropEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spread.style.StyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public interface ITemplateModel extends Serializable {

    List<IViewPointDimensionEntry> getViewpointmembentry();
    void addViewpointmembentry(IViewPointDimensionEntry viewpointDimensionEntry);
    void addViewpointmembentry(List<IViewPointDimensionEntry> viewpointDimensionEntries);

    List<IPageDimensionEntry> getPagemembentry();
    void addPagemembentry(IPageDimensionEntry pageDimensionEntry);
    void addPagemembentrys(List<IPageDimensionEntry> pageDimensionEntries);

    IAreaRangeEntry getAreaRangeEntry();

    void setModelId(Long modelId);
    Long getModelId();

    void setAreaRangeEntry(IAreaRangeEntry areaRangeEntry);

    BgTemplate getTemplateBaseInfo();

    List<MetricCellStyleInfo> getMetricCellStyleInfo();
    void setMetricCellStyleInfo(List<MetricCellStyleInfo> metricCellStyleInfos);

    void setTemplateBaseInfo(BgTemplate templateBaseInfo);

    IPartitionSetting getPartitionSetting();
    void setPartitionSetting(IPartitionSetting partitionSetting);

    default String toJson() {
        return TemplateModelJSONUtil.toJSONString(this);
    }

    /**
     * Parses the given JSON into a model and returns it. The instance it is called on is neither
     * read nor modified, so the returned value must be used.
     */
    default ITemplateModel paseStringToTemplate(String json) {
        return TemplateModelJSONUtil.parseITemplateModel(json);
    }

    List<IPageDimPropEntry> getPagemembpropentry();
    void addPagemembpropentrys(List<IPageDimPropEntry> pageDimPropEntries );

    void addPagemembpropentry(IPageDimPropEntry pageDimPropEntrys );

    List<IViewPointDimensionEntry> getHidedimentry();
    void addHidedimentry(IViewPointDimensionEntry viewpointDimensionEntry);
    void addHidedimentrys(List<IViewPointDimensionEntry> viewpointDimensionEntries);

    public IHeaderAreaSetting getHeadAreaSetting();
    public void setHeadAreaSetting(IHeaderAreaSetting headAreaSetting);

    StyleInfo getStyleInfo();
    void setStyleInfo(StyleInfo styleInfo);

    /**
     * Without an override, the getter returns null and the setter discards the value.
     */
    default String getSpreadSerial(){return null;}
    default void setSpreadSerilal(String spreadSerilal){}

    default List<String> getRowcolDims(){return null;}
    default void setRowcolDims(List<String> rowcolDims){}

    /**
     * Multi-area support is off by default: the getters return null and `addAreaRange` discards
     * its argument.
     */
    default List<IMultiAreaSetting> getAreaRanges(){return null;}
    default IMultiAreaSetting getAreaRangeByArea(String focusArea){return null;}
    default void addAreaRange(IMultiAreaSetting areaRange){}

    @Deprecated
    default Map<String, Collection<String>> retrieveQuoteMembers() { return null; }
    default Map<String, Collection<Member>> retrieveQuoteMembersWithScope() { return null; }

    default Map<String, Collection<Member>> retrieveRowColMembersWithScope() { return null; }

    /**
     * Each overload defaults to null on its own, so an implementation must override every overload
     * that callers may invoke.
     */
    default Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId, Map<String, Map<String, String>> varValueMap) { return null; }
    default Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId, MemberPropCache memberPropCache, Map<String, Map<String, String>> varValueMap) { return null; }
    default Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId, MemberPropCache memberPropCache, Map<String, Map<String, String>> varValueMap, Boolean includeNotLeaf) { return null; }

    /**
     * `usage()` reads views through this method, not through `getDimensionView`.
     */
    Map<String, Long> getDimemsionViews();
    void setDimemsionViews(Map<String, Long> dimemsionView);

    /**
     * Returns ANALYSIS's index if any mapped view id matches an `eb_dimensionview` row whose usage
     * is ANALYSIS; otherwise it returns EDIT's index. A null or empty map skips the query and
     * yields EDIT. For example, {"d1":10, "d2":20} where only view 20 is an analysis view gives
     * ANALYSIS. Each call runs one database existence query.
     */
    default String usage() {
        Map<String, Long> dimensionViews = getDimemsionViews();
        if (dimensionViews != null && dimensionViews.size() > 0) {
            boolean hasAnalysisView = QueryServiceHelper.exists("eb_dimensionview",
                    new QFilter[]{new QFilter("id", "in", dimensionViews.values()),
                            new QFilter("usage", "=", ViewUsageEnum.ANALYSIS.getIndex())});
            if (hasAnalysisView) {
                return ViewUsageEnum.ANALYSIS.getIndex();
            }
        }
        return ViewUsageEnum.EDIT.getIndex();
    }

    boolean getIsHideMetric();
    void setIsHideMetric(boolean isHideMetric);

    Map<String, Map<String, String>> getFormulaMap();
    void setFormulaMap(Map<String, Map<String, String>> formulaMap);

    /**
     * Returns null unless overridden, like the other retrieve methods.
     */
    default Map<String, Map<Long, Collection<String>>> retrieveQuoteMembersWithViewInfo() { return null; }

    IModelCacheHelper getModelCache(Long modelId);

    //获取维度-视图map
    Map<String, Long> getDimensionView();

    //行列维度二开自定义过滤属性，当前维度不生效
    default List<String> getFilterDims() { return null; }
    //行列维度二开自定义过滤属性，当前维度不生效
    default void setFilterDims(List<String> filterDims) {}

    /**
     * 获取每个维度成员过滤的范围
     * @param modelId : 体系Id
     * @param memberPropCache : 参数从外面传入
     * @param customParam : 过滤范围默认参数
     * @return
     */
    Map<String, List<ReportRelation>> getReportRelationList(Long modelId, MemberPropCache memberPropCache, Map<String, Map<String, String>> customParam);

}
