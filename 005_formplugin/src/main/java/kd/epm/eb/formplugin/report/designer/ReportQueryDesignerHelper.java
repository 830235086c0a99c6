/*
 * Turns a report template into a map from dimension-control key to dimension attributes, and
 * derives those control keys from the model's dimensions. The class is a singleton with no
 * instance state. getPointEntryFromTemplateModel first moves viewpoint dimensions to page
 * dimensions when the template is incomplete. It then adds row, column, metric and page dimensions
 * in that order, keyed like ebf7_<dim>_<row|col|page>. Most of these keys come from
 * getControlKeyByDimNum over getAllF7Map, which can limit the dimensions to those of a dataset
 * plus Account.
 */
package kd.epm.eb.formplugin.report.designer;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class ReportQueryDesignerHelper implements ReportQueryDesignerConstant {

    private static final ReportQueryDesignerHelper instance = new ReportQueryDesignerHelper();

    public static ReportQueryDesignerHelper getInstance() {
        return instance;
    }

    /**
     * 转换数据的存储方式
     *
     * @param templateModel 模板
     * @return Map<维度控件key, 维度信息>
     */
    public Map<String, Map<String, String>> getPointEntryFromTemplateModel(ITemplateModel templateModel, Long dataSetId) {

        // LinkedHashMap keeps the order row, column, metric, page. A later put with an existing
        // key replaces the value but keeps the original position.
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        if (templateModel == null) {
            return result;
        }
        // 兼容逻辑
        checkDimensionisAll(templateModel);

        // Read after the compatibility step, so it already contains any viewpoint dimensions moved
        // here.
        List<IPageDimensionEntry> pageEntry = templateModel.getPagemembentry();// 可见维度

        IAreaRangeEntry areaRangeEntry = templateModel.getAreaRangeEntry();// 行列区
        List<IDimension> rowdimensions = areaRangeEntry.getRowdimensions();
        List<IDimension> coldimensions = areaRangeEntry.getColdimensions();
        if (rowdimensions.size() > 0) {
            for (IDimension dimension : rowdimensions) {
                getDimInfoMap(templateModel.getModelId(), dataSetId, dimension, "rowdimpanel1", "row", result);
            }
        }
        if (coldimensions.size() > 0) {
            for (IDimension dimension : coldimensions) {
                getDimInfoMap(templateModel.getModelId(), dataSetId, dimension, "coldimpanel1", "col", result);
            }
        }


        // 专门处理度量维度。度量维度在行区或者列区，都需要往 result 里面增加一条值
        if (templateModel.getAreaRangeEntry().isMetricInRow() != null) {
            // Runs only when the template records where the metric dimension sits; a null position
            // adds no metric entry.
            addMetricDim(templateModel, result);
        }

        // 可见维度
        if (pageEntry.size() > 0) {
            for (IPageDimensionEntry pageDim : pageEntry) {
                IDimension dimension = pageDim.getDimension();
                getDimInfoMap(templateModel.getModelId(), dataSetId, dimension, "pagedimpanel1", "page", result);
            }
        }
        return result;
    }

    // 专门处理度量维度。度量维度在行区或者列区，都需要往 result 里面增加一条值
    private void addMetricDim(ITemplateModel template, Map<String, Map<String, String>> allDimMap) {
        if (template.getAreaRangeEntry() == null) {
            return;
        }

        // Looks up the model's dimension numbered Metric with status C and enable 1; queryOne
        // returns that single row.
        List<QFilter> filters = new ArrayList<>(16);
        List<String> dimList = new ArrayList<>(16);
        dimList.add("Metric");

        filters.add(new QFilter("number", "in", dimList));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        Long modelId = template.getModelId();
        filters.add(new QFilter("model", "=", modelId));

        String metricFields = "id as dimid,number as dimnum,name as dimname,dseq,membermodel as membermodel";
        DynamicObject metricDy = QueryServiceHelper.queryOne("epm_dimension", metricFields, filters.toArray(new QFilter[0]));
        String dimNum = metricDy.getString("dimnum");

        Boolean isMetricInRow = template.getAreaRangeEntry().isMetricInRow();

        // isMetricInRow is unboxed here: true selects the row area and false selects the column
        // area.
        String rowCol = isMetricInRow ? "row" : "col";

        // The key is built directly, without getAllF7Map or the dataset filter. For example,
        // number Metric in the row area gives ebf7_metric_row.
        String ctrKey = "ebf7_" + dimNum.toLowerCase() + "_" + rowCol;

        String panel = isMetricInRow ? "rowdimpanel1" : "coldimpanel1";

        String memberTreeModel = SysDimensionEnum.getMemberTreemodelByNumber(dimNum);
        Map<String, String> map = ReportQueryHelper.getDimMap(metricDy.getLong("dimid"), dimNum, metricDy.getString("dimname"),
                metricDy.getInt("dseq"), memberTreeModel, ctrKey, panel);
        // 度量维度所在位置：1行区，2列区
        map.put("pos", isMetricInRow ? "1" : "2");
        // Besides the common fields, this entry carries "pos", which getDimInfoMap entries lack.
        allDimMap.put(ctrKey, map);
    }

    private void getDimInfoMap(Long modelId, Long dataSetId, IDimension dimension, String panel, String suffix,
                               Map<String, Map<String, String>> result) {

        // Stores id, number, name, the control key as "sign", the sequence, the member model as
        // "entity" and the panel. The result key equals the "sign" value.
        Map<String, String> map = new HashMap<>();
        String number = dimension.getNumber();
        map.put("id", dimension.getId().toString());
        map.put("number", number);
        map.put("name", dimension.getName());
        // The key depends on dataSetId because getAllF7Map numbers custom dimensions only among
        // the dimensions it keeps.
        String ctrlKey = getControlKeyByDimNum(modelId, dataSetId, number, suffix);
        map.put("sign", ctrlKey);
        map.put("seq", dimension.getDSeq().toString());
        map.put("entity", dimension.getMemberModel());
        map.put("panel", panel);
        result.put(ctrlKey, map);
    }


    /**
     * 获取维度key值
     *
     * @param modelId 模型ID
     * @param dimNum  维度编码
     * @param suffix  拼接后缀  eg：ebf7_account_row、ebf7_account_col、ebf7_account_page
     * @return 维度控件key
     */
    public String getControlKeyByDimNum(Long modelId, Long dataSetId, String dimNum, String suffix) {
        String controlKey = "";
        // Rebuilds the whole dimension map on every call, with the dataset check switched on.
        Map<String, String> f7KeyMap = getAllF7Map(modelId, dataSetId, true);
        if (f7KeyMap.size() > 0) {
            // Matching ignores case, and the last matching entry wins. For example, the entry
            // ebf7_account → Account with suffix row gives ebf7_account_row. With no match,
            // controlKey keeps its initial value.
            for (Map.Entry<String, String> f7Key : f7KeyMap.entrySet()) {
                if (dimNum.equalsIgnoreCase(f7Key.getValue())) {
                    controlKey = f7Key.getKey() + "_" + suffix;
                }
            }
        }
        return controlKey;
    }

    /**
     * 获取模型下所有维度
     *
     * @param modelId 模型 id
     * @return Map<F7控件key, 维度编码>
     */
    public Map<String, String> getAllF7Map(Long modelId, Long dataSetId, Boolean isCheckBizModel) {
        Map<String, String> f7KeyMap = new LinkedHashMap<>(16);
        // 需要校验业务模型时，只保留数据集下的维度
        List<String> bizModelDims = new ArrayList<>(16);
        // isCheckBizModel is unboxed, so it must not be null.
        if (isCheckBizModel) {
            bizModelDims = getBizModelDims(dataSetId);
        }
        //自定义成员树
        AtomicInteger userdefined_index = new AtomicInteger(1);

        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        Map<Long, Dimension> dimensionMap = orCreate.getDimensions();

        for (Dimension dimension : dimensionMap.values()) {
            String dimnumber = dimension.getNumber();    //维度编码
            //判断是否需要业务模型校验
            if (bizModelDims.size() > 0 && !bizModelDims.contains(dimnumber)) {
                continue;
            }
            String memberTreemodel = SysDimensionEnum.getMemberTreemodelByNumber(dimnumber);
            boolean isuserdefined = false;
            // Dimensions whose member tree model is epm_userdefinedmembertree get sequential keys
            // ebf7_customize1, ebf7_customize2 and so on, in the iteration order of the cache map.
            // Other dimensions use ebf7_ plus the lower-cased number, so Entity gives ebf7_entity.
            if ("epm_userdefinedmembertree".equals(memberTreemodel)) {
                isuserdefined = true;
            }

            String f7key = "ebf7_" + dimnumber.toLowerCase();
            if (isuserdefined) {
                f7key = "ebf7_customize" + userdefined_index.get();
                userdefined_index.incrementAndGet();
            }
            f7KeyMap.put(f7key, dimnumber);
        }
        return f7KeyMap;
    }

    /**
     * 根据业务模型数据集获取对应维度
     */
    private List<String> getBizModelDims(Long dataSetId) {
        List<String> dimsList = new ArrayList<>(16);
        QFilter dimFilter = new QFilter("id", "=", dataSetId);
        // Each entry row of the dataset yields one dimension number.
        String dimFields = "entryentity.datasetdim.id as dimid," +
                "entryentity.datasetdim.number as dimnum," +
                "entryentity.datasetdim.name as dimname," +
                "entryentity.datasetdim.dseq as dseq";
        DynamicObjectCollection dataSetDimDys = QueryServiceHelper.query("eb_dataset", dimFields, new QFilter[]{dimFilter});
        if (dataSetDimDys != null && dataSetDimDys.size() > 0) {
            for (DynamicObject dataSetDimDy : dataSetDimDys) {
                dimsList.add(dataSetDimDy.getString("dimnum"));
            }
            // 添加科目
            if (!dimsList.contains(SysDimensionEnum.Account.getNumber())) {
                dimsList.add(SysDimensionEnum.Account.getNumber());
            }
        }
        return dimsList;
    }

    /**
     * 兼容逻辑：维度不完整时，将视点维度转为可见维度，并清空视点维度
     *
     * @param templateModel 模板
     */
    public void checkDimensionisAll(ITemplateModel templateModel) {
        boolean isAllDims = AbstractReportPlugin.checkDimensionisAll(templateModel);
        // When the shared check reports missing dimensions, each viewpoint dimension becomes a
        // page dimension holding its single member. The viewpoint list is then emptied, so each
        // dimension sits in one place. The passed template is changed in place.
        if (!isAllDims) {
            //重组数据
            if (templateModel.getViewpointmembentry() != null) {
                for (IViewPointDimensionEntry viewPointDimensionEntry : templateModel.getViewpointmembentry()) {
                    IPageDimensionEntry pageDimensionEntry = new DefaultPageDimensionEntry();
                    pageDimensionEntry.setDimension(viewPointDimensionEntry.getDimension());
                    pageDimensionEntry.setMembers(Lists.newArrayList(viewPointDimensionEntry.getMember()));
                    templateModel.addPagemembentry(pageDimensionEntry);
                }
                templateModel.getViewpointmembentry().clear();
            }
        }
    }
}
