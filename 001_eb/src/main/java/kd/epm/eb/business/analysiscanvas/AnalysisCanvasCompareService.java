/*
 * Builds side-by-side comparison tables of analysis-canvas results across sandboxes, and also
 * reads, copies and deletes the stored comparison records of entity eb_analysiscanvas_cmp.
 * getCompareDataByAll and getCompareDataByItem sort canvas items by type and hand them to
 * getCompareData. getCompareData turns item change members into merged QueryDto lists, runs one
 * pooled calculation per sandbox on that sandbox's own copy of the list, and waits for each
 * result. It then picks a base sandbox and fills the value, report and data sections, looking up
 * each cell per sandbox and colouring it against the base. The field keys built from the sandbox
 * key plus a suffix must agree between each head and its rows.
 */
package kd.epm.eb.business.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.item.ItemHelper;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.ChartAxisModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.ChartSerialModel;
import kd.epm.eb.business.analysiscanvas.model.CompareData;
import kd.epm.eb.business.analysiscanvas.model.CompareHead;
import kd.epm.eb.business.analysiscanvas.model.CompareTable;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DataModel;
import kd.epm.eb.business.analysiscanvas.model.DimensionDto;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.MapModel;
import kd.epm.eb.business.analysiscanvas.model.MapValue;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.business.analysiscanvas.model.VarRange;
import kd.epm.eb.business.analysiscanvas.query.AnalysisPools;
import kd.epm.eb.business.analysiscanvas.query.QueryService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class AnalysisCanvasCompareService {
    private static final Log log = LogFactory.getLog(AnalysisCanvasCompareService.class);
    private static final int MAX_NUMBER_COUNT = 50;
    /**
     * Entity behind every persistence method here: query, checkName, copy, delete and
     * deleteByCanvasIds all read or write it.
     */
    private static final String ENTITY_NAME = "eb_analysiscanvas_cmp";
    /**
     * A sandbox key plus one of these suffixes is a box's column key in the value, report or data
     * section, so box "sandbox2" gets "sandbox2_V" in the value section.
     */
    private static final String VALUE_SUFFIX = "_V";
    private static final String REPORT_SUFFIX = "_R";
    private static final String DATA_SUFFIX = "_D";
    /**
     * "NAME" plus a suffix is the first, label column of a section; heads and rows must both use
     * these keys for their label cells.
     */
    private static final String VALUE_KEY = "NAME" + VALUE_SUFFIX;
    private static final String REPORT_KEY = "NAME" + REPORT_SUFFIX;
    private static final String DATA_KEY = "NAME" + DATA_SUFFIX;

    /**
     * The JVM initializes this holder once, on the first getInstance call, so every caller shares
     * the single instance created here.
     */
    private static class InnerClass {
        private static final AnalysisCanvasCompareService instance = new AnalysisCanvasCompareService();
    }

    public static AnalysisCanvasCompareService getInstance() {
        return AnalysisCanvasCompareService.InnerClass.instance;
    }

    /**
     * Private so the holder's field is the only instance.
     */
    private AnalysisCanvasCompareService() {
    }

    /**
     * Loads the full record, including the "entryentity" rows that copy and getCompareDataByAll
     * read.
     */
    public DynamicObject query(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
    }

    /**
     * Returns true when some other record of the same canvas already has the name; the record's
     * own id is excluded, so keeping its current name is not reported as a clash.
     */
    public boolean checkName(Long id, Long canvasId, String name) {
        QFilter qFilter = new QFilter("id", "!=", id).and("canvas", "=", canvasId).and("name", "=", name);
        return QueryServiceHelper.exists(ENTITY_NAME, qFilter.toArray());
    }
    
    /**
     * Copies one compare record under a new id, name and number. The header goes through
     * SaveServiceHelper and the entry rows through a raw batch insert, and both run in one
     * transaction. Returns the new id.
     */
    public Long copy(Long compareId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(compareId, ENTITY_NAME);
        String name = dynamicObject.getString("name");
        Set<String> nameSet = new HashSet<>(16);
        // Filters on at most the first 44 characters, because getCopyName keeps at least 44
        // characters of the name whenever its suffix is six characters or fewer ("copy" plus up to
        // two digits). Copies of long names therefore still match the filter.
        String filterName = name.length() > 44 ? name.substring(0, 44) : name;
        QFilter qfilter = new QFilter("name", "ftlike", filterName);
        // The filter is on name only, so the set holds matching names from every canvas, not just
        // this record's canvas.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_NAME, "name", new QFilter[]{qfilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                nameSet.add(row.getString("name"));
            }
        }
        String copyName = getCopyName(name, nameSet);
        // The number is "Analysis_" followed by the current time in milliseconds.
        String copyNumber = "Analysis_" + System.currentTimeMillis();
        Long newId = GlobalIdUtil.genGlobalLongId();
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        copy.set("id", newId);
        // The "_id" fields read the referenced ids of the source record, which are then set as
        // plain ids on the copy.
        copy.set("canvas", dynamicObject.getLong("canvas_id"));
        copy.set("model", dynamicObject.getLong("model_id"));
        copy.set("dataset", dynamicObject.getLong("dataset_id"));
        copy.set("name", copyName);
        copy.set("number", copyNumber);
        copy.set("desc", dynamicObject.getString("desc"));
        // The entry rows are not attached to the copy; packageObjects rebuilds them with new entry
        // ids for the SQL batch insert below.
        DynamicObjectCollection data = dynamicObject.getDynamicObjectCollection("entryentity");

        // Column order fid, fentryid, fseq, fdata must match the array layout that packageObjects
        // builds.
        String entitySql = "insert into t_eb_analysiscanvas_cmp_d (fid, fentryid, fseq, fdata) VALUES(?,?,?,?)";
        List<Object[]> entityObject = packageObjects(data, newId);
        // The header save and the entry insert commit together. Any throwable marks the
        // transaction for rollback, is logged, and is rethrown as KDBizException with the same
        // message.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{copy});
                // A source with no entry rows skips the batch, leaving only the header copied.
                if (CollectionUtils.isNotEmpty(entityObject)) {
                    DB.executeBatch(BgBaseConstant.epm, entitySql, entityObject);
                }
            } catch (Throwable ex) {
                tx.markRollback();
                AnalysisCanvasCompareService.log.error(ex.getMessage(), ex);
                throw new KDBizException(ex.getMessage());
            }
        }
        return newId;
    }

    /**
     * Deletes the given records in a transaction. Any failure rolls back and is rethrown as
     * KDBizException without logging.
     */
    public void delete(List<Long> ids) {
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", ids)});
            } catch (Throwable ex) {
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * Removes every compare record of the given canvases. Unlike delete, it has no TX block of its
     * own and does not wrap exceptions.
     */
    public void deleteByCanvasIds(List<Long> canvasIds) {
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("canvas", "in", canvasIds)});
    }

    /**
     * Tries "copy", then "copy1", "copy2" and so on appended to the name, and returns the first
     * candidate not in nameSet. For name "Plan" with set {"Plan", "Plancopy"}, "Plancopy" is taken
     * and "Plancopy1" is returned. The loop runs at most nameSet.size() times, so an empty set
     * returns "" and a fully taken range returns the last candidate tried.
     */
    private String getCopyName(String name, Set<String> nameSet) {
        String copyName = "";
        for (int i = 0; i < nameSet.size(); i++) {
            StringBuilder appendName = new StringBuilder("copy");
            StringBuilder preName = new StringBuilder(name);
            if (i > 0) {
                appendName.append(i);
            }
            // Keeps the result within 50 characters by cutting the name before the suffix. For a
            // 48-character name and "copy1", 48 + 5 = 53 > 50, so 45 characters plus "copy1" gives
            // 50.
            copyName = name.length() + appendName.length() > 50 ? preName.substring(0, 50 - appendName.length()) + appendName : preName.append(appendName).toString();
            if (!nameSet.contains(copyName)) {
                break;
            }
        }
        return copyName;
    }

    /**
     * Builds one insert row per entry, in the order fid, fentryid, fseq, fdata. All entry ids are
     * fetched in a single batch call sized to the collection, and seq and data are kept from the
     * source rows.
     */
    private List<Object[]> packageObjects(DynamicObjectCollection data, Long newId) {
        List<Object[]> objs = new ArrayList<>(data.size());
        long[] id = GlobalIdUtil.genGlobalLongIds(data.size());
        for (int i = 0; i < data.size(); i++) {
            Object[] obj = new Object[4];
            obj[0] = newId;
            obj[1] = id[i];
            obj[2] = data.get(i).getLong("seq");
            obj[3] = data.get(i).get("data");
            objs.add(obj);
        }
        return objs;
    }

    /**
     * Compares every calculable item of the canvas plus the platform data stored on the compare
     * record. Returns null when the record has no entry rows; otherwise only the first entry's
     * data is parsed as the DataModel. The canvas is loaded from the record's own canvas
     * reference, while the activated box comes from the canvasId argument.
     */
    public CompareTable getCompareDataByAll(Long compareId, Long canvasId, List<Long> sandboxIds, IFormView view) {
        DynamicObject compare = getInstance().query(compareId);
        DynamicObjectCollection entryEntity = compare.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return null;
        } else {
            DataModel dataModel = JSONObject.parseObject(entryEntity.get(0).getString("data"), DataModel.class);
            AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(compare.getLong("canvas.id"));
            List<CustomItem> allItems = StringUtils.isEmpty(canvas.getItem()) ? Collections.emptyList() : JSON.parseArray(canvas.getItem(), CustomItem.class);
            // 主和变量
            List<CustomItem> sliderItemList = ModelHelper.getItems("slider", allItems);
            // 杜邦分析
            List<CustomItem> dupontItemList = ModelHelper.getItems("dupontnode", allItems);
            // 表格
            List<CustomItem> reportItemList = ModelHelper.getItems("report", allItems);
            // 自由表
            List<CustomItem> table2ItemList = ModelHelper.getItems("table2", allItems);
            // 过滤器
            List<CustomItem> filterItemList = ModelHelper.getItems("select", allItems);
            // 所有的计算项
            List<CustomItem> calcItemList = Lists.newArrayList();
            // Only slider, dupontnode, report and table2 items take part in the calculation;
            // filter items only steer query dimensions and narrow change members.
            calcItemList.addAll(sliderItemList);
            calcItemList.addAll(dupontItemList);
            calcItemList.addAll(reportItemList);
            calcItemList.addAll(table2ItemList);

            // 计算过滤器数值
            AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().loadActivated(canvasId);
            // Filter items are run through getItemDataFromBox with the activated box before
            // getCompareData uses them to build query dimensions and to narrow change members.
            AnalysisService.getInstance().getItemDataFromBox(filterItemList, canvasBox, view);

            // A null customItem means no single item is recomputed per sandbox. The non-null
            // dataModel makes getCompareData build the data section from platform members instead
            // of from an item.
            CompareTable compareData = getCompareData(null, filterItemList, calcItemList, dataModel, sandboxIds, view);
            // The export title joins the canvas name and the compare record name.
            String title = ResManager.loadResFormat("%1-%2引出", "AnalysisCanvasCompareService_3", "epm-eb-business", new Object[]{canvas.getName(), compare.getString("name")});
            compareData.setTitle(title);
            return compareData;
        }
    }

    /**
     * Compares one item across sandboxes. Because dataModel is null, the data section comes from
     * each sandbox's recomputed copy of customItem, which is a bizindicator or a chart, so
     * customItem must not be null.
     */
    public CompareTable getCompareDataByItem(CustomItem customItem, List<CustomItem> allItems, List<Long> sandboxIds, IFormView view) {
        // 过滤器
        List<CustomItem> filterItemList = ModelHelper.getItems("select", allItems);
        // 主和变量
        List<CustomItem> sliderItemList = ModelHelper.getItems("slider", allItems);
        // 杜邦分析
        List<CustomItem> dupontItemList = ModelHelper.getItems("dupontnode", allItems);
        // 表格
        List<CustomItem> reportItemList = ModelHelper.getItems("report", allItems);
        // 自由表
        List<CustomItem> table2ItemList = ModelHelper.getItems("table2", allItems);
        // 所有的计算项
        List<CustomItem> calcItemList = Lists.newArrayList();
        calcItemList.addAll(sliderItemList);
        calcItemList.addAll(dupontItemList);
        calcItemList.addAll(reportItemList);
        calcItemList.addAll(table2ItemList);

        return getCompareData(customItem, filterItemList, calcItemList, null, sandboxIds, view);
    }

    /**
     * Runs all sandbox calculations and assembles the comparison table. Query dimensions are built
     * once from the change members and the optional DataModel. Each sandbox then calculates on its
     * own clones, and the results are read back per model, dataset and view to fill each section.
     * The base sandbox is the reference for every cell colour. When dataModel is null, customItem
     * must be non-null, since the data section then reads the base box's item.
     */
    public CompareTable getCompareData(CustomItem customItem, List<CustomItem> filterItemList, List<CustomItem> calcItemList, DataModel dataModel, List<Long> sandboxIds, IFormView view) {
        //计算项变化成员
        List<Long> itemIds = calcItemList.stream().map(p -> IDUtils.toLong(p.getId())).collect(Collectors.toList());
        // Maps each item id to its change maps across the given sandboxes. Each map goes from
        // dimension number to member number, plus a "_v" entry that every reader below skips.
        Map<Long, List<Map<String, Object>>> itemChangeMembers = AnalysisCanvasBoxDataService.getInstance().getItemChangeMembers(itemIds, sandboxIds);
        // 构建item查询维度
        List<QueryDto> queryList = new ArrayList<>(16);
        // Items without change members add no query dimensions, so they also produce no value or
        // report rows later.
        buildItemQueryDim(calcItemList, itemChangeMembers, queryList);
        // 构建data查询维度
        if (dataModel != null) {
            buildDataQueryDim(dataModel, queryList);
        }
        // The trace id travels in calcParam to every pooled task and to the query and item helpers
        // they call.
        String traceId = RequestContext.get().getTraceId();
        JSONObject calcParam = new JSONObject();
        calcParam.put("traceId", traceId);
        List<AnalysisCanvasBox> canvasBoxList = AnalysisCanvasBoxService.getInstance().load(sandboxIds);
        // Futures are collected in box order, so boxCustomModels, the head columns and every row's
        // cells all follow the order of canvasBoxList.
        List<Future<BoxCalcModel>> futureList = new ArrayList<>(canvasBoxList.size());
        // 获取所有沙盘的数值
        for (AnalysisCanvasBox canvasBox : canvasBoxList) {
            // One task per sandbox. The current request context is handed to the pool with each
            // task.
            Future<BoxCalcModel> future = AnalysisPools.COMPARE_POOL.submit(() -> {
                AnalysisCanvasConstants.CalcType calcType;
                // The base box is calculated as BASE and every other box as SAND; the same type
                // later picks the base model for colouring.
                if (ModelHelper.isBaseBox(canvasBox)) {
                    calcType = AnalysisCanvasConstants.CalcType.BASE;
                } else {
                    calcType = AnalysisCanvasConstants.CalcType.SAND;
                }
                BoxCalcModel calcModel = new BoxCalcModel();
                List<QueryDto> copyQueryList;
                if (customItem != null) {
                    // Deep-copies the item through a JSON round trip, so processQueryResult writes
                    // this box's values into its own item and never into the shared customItem or
                    // another box's copy.
                    CustomItem compareItem = JSON.parseObject(JSON.toJSONString(customItem), CustomItem.class);
                    List<CustomItem> itemList = Collections.singletonList(compareItem);
                    // Each sandbox gets its own clone of the shared query list, with its own query
                    // dimensions, made before the query dimensions are built. The item's dimensions
                    // and calc results then go into that box's copies, so different boxes do not
                    // overwrite each other.
                    copyQueryList = queryList.stream().map(QueryDto::clone).collect(Collectors.toList());
                    copyQueryList.forEach(dto -> {
                        Map<String, Set<String>> queryDim = new HashMap<>(16);
                        dto.getQueryDim().forEach((dim, members) -> queryDim.put(dim, new HashSet<>(members)));
                        dto.setQueryDim(queryDim);
                    });
                    // The order matters: build dimensions, then calc fills the query results, then
                    // processQueryResult reads those results into compareItem. Reordering would
                    // leave the item without this box's values.
                    ItemHelper.getInstance().buildQueryDim(canvasBox, itemList, filterItemList, copyQueryList, AnalysisCanvasConstants.OptType.CALC, calcParam, view);
                    QueryService.getInstance().calc(canvasBox, calcType, AnalysisCanvasConstants.OptType.CALC, copyQueryList, calcParam);
                    ItemHelper.getInstance().processQueryResult(canvasBox, itemList, filterItemList, copyQueryList, AnalysisCanvasConstants.OptType.CALC, calcParam, view);
                    calcModel.item = compareItem;
                } else {
                    // Cloned even without an item, so each box's query results stay in its own
                    // list and are read back per box by the builders.
                    copyQueryList = queryList.stream().map(QueryDto::clone).collect(Collectors.toList());
                    QueryService.getInstance().calc(canvasBox, calcType, AnalysisCanvasConstants.OptType.CALC, copyQueryList, calcParam);
                }
                // "sandbox" plus the box seq is the key for this box in queryResultMaps and the
                // prefix of all its field keys, so it must be unique per box.
                calcModel.sandbox = "sandbox" + canvasBox.getSeq();
                calcModel.name = canvasBox.getName();
                calcModel.CalcType = calcType;
                calcModel.queryList = copyQueryList;
                return calcModel;
            }, RequestContext.getOrCreate());
            futureList.add(future);
        }
        List<BoxCalcModel> boxCustomModels = new ArrayList<>(futureList.size());
        for (Future<BoxCalcModel> future : futureList) {
            try {
                // Waits for each future in turn with a one-minute limit per future, so the total
                // wait grows with the number of boxes. An interrupt, task failure or timeout
                // aborts the whole comparison with AnalysisCanvasException.
                BoxCalcModel customModel = future.get(1, TimeUnit.MINUTES);
                boxCustomModels.add(customModel);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                AnalysisCanvasCompareService.log.error(e.getMessage(), e);
                throw new AnalysisCanvasException(e, new ErrorCode("AnalysisService", e.getMessage()), e.getMessage());
            }
        }
        //构建表格
        CompareTable table = new CompareTable();
        // The first BASE box is the reference; if none was calculated as BASE, the first box is
        // used. An empty sandbox list makes get(0) throw IndexOutOfBoundsException.
        Optional<BoxCalcModel> base = boxCustomModels.stream().filter(boxModel -> boxModel.CalcType == AnalysisCanvasConstants.CalcType.BASE).findFirst();
        BoxCalcModel baseModel = base.orElseGet(() -> boxCustomModels.get(0));
        //构建表格表头
        buildTableHead(table, boxCustomModels);
        //构建表格数值数据
        buildValueDataDaTa(table, calcItemList, itemChangeMembers, boxCustomModels, baseModel, filterItemList);
        //构建表格维度数据
        buildReportDataDaTa(table, calcItemList, itemChangeMembers, boxCustomModels, baseModel, filterItemList);
        //构建平台数据
        if (dataModel != null) {
            // Only the first row field and the first column field of the DataModel shape the data
            // section. Their members are expanded by scope for the row labels and the column
            // heads.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dataModel.getModel());
            JSONObject dimensionViews = dataModel.getDimensionViews();
            List<Member> rowMemberList = getMemberList(modelCache, dataModel.getRowFields().get(0), dimensionViews);
            List<Member> colMemberList = getMemberList(modelCache, dataModel.getColFields().get(0), dimensionViews);
            // Builds the data head from platform column members; the no-DataModel overload builds
            // its own head instead.
            buildTableHead(table, boxCustomModels, colMemberList);
            buildTableDataDaTa(table, boxCustomModels, baseModel, dataModel, modelCache, rowMemberList, colMemberList);
        } else {
            buildTableDataDaTa(table, boxCustomModels, baseModel);
        }

        return table;
    }

    /**
     * For each item with change members, collects per dataset dimension the member numbers seen in
     * those change maps, or the dimension's none member when none is seen. The result is merged
     * into the QueryDto for the item's model, dataset and view map. For change maps {Entity:E1,
     * Metric:M1} and {Entity:E2, Metric:M1} over Entity, Metric and Period, this gives Entity {E1,
     * E2}, Metric {M1} and Period {none member}.
     */
    private void buildItemQueryDim(List<CustomItem> calcItemList, Map<Long, List<Map<String, Object>>> itemChangeMembers, List<QueryDto> queryList) {
        //各个模型的查询维度
        calcItemList.forEach(item -> {
            List<Map<String, Object>> changeMember = itemChangeMembers.get(IDUtils.toLong(item.getId()));
            if (CollectionUtils.isEmpty(changeMember)) {
                return;
            }
            // Items whose model cannot be read are skipped without error.
            BaseModel baseModel = ModelHelper.getModel(item);
            if (baseModel == null) {
                return;
            }
            //维度视图
            Long modelId = IDUtils.toLong(baseModel.getModel());
            Long datasetId = IDUtils.toLong(baseModel.getDataset());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            JSONObject dimensionViews = baseModel.getDimensionViews();
            Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
            // A fresh map per item; merging into a QueryDto that other items share is left to
            // mergeQueryDim.
            Map<String, Set<String>> queryDim = new HashMap<>(20);
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
            dimensionList.forEach(d -> {
                String number = d.getNumber();
                Set<String> memberSet = changeMember.stream().map(p -> p.get(number)).filter(Objects::nonNull).map(Object::toString).collect(Collectors.toSet());
                Set<String> querySet = queryDim.computeIfAbsent(number, k -> new HashSet<>(memberSet.size()));
                querySet.addAll(CollectionUtils.isNotEmpty(memberSet) ? memberSet : Collections.singleton(d.getNoneNumber()));
            });
            QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, queryList);
            QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
        });
    }

    /**
     * Expands the hidden, row and column fields of the DataModel into one query-dimension map and
     * merges it into the QueryDto for that model, dataset and view map. Every sandbox then fetches
     * these cells along with the item cells.
     */
    private void buildDataQueryDim(DataModel dataModel, List<QueryDto> queryList) {
        //维度视图
        Long modelId = dataModel.getModel();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        JSONObject dimensionViews = dataModel.getDimensionViews();
        Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
        //构建查询维度
        Map<String, Set<String>> queryDim = new HashMap<>(20);
        processQueryDim(modelCache, dimensionViews, dataModel.getHideFields(), queryDim);
        processQueryDim(modelCache, dimensionViews, dataModel.getRowFields(), queryDim);
        processQueryDim(modelCache, dimensionViews, dataModel.getColFields(), queryDim);
        QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, dataModel.getDataset(), viewMap, queryList);
        QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
    }

    /**
     * Expands each configured member by its scope in the dimension's view and adds the resulting
     * member numbers to that dimension's set. Fields sharing a dimension are unioned rather than
     * replaced.
     */
    private void processQueryDim(IModelCacheHelper modelCache, JSONObject dimensionViews, List<DimensionDto> fields, Map<String, Set<String>> queryDim) {
        fields.forEach(dto -> {
            String dimNumber = dto.getDim();
            Long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
            dto.getMembers().forEach(member -> {
                List<Member> memberList = modelCache.getMember(dimNumber, viewId, member.getNum(), member.getScope().intValue());
                Set<String> memberSet = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                Set<String> querySet = queryDim.computeIfAbsent(dimNumber, k -> new HashSet<>(memberSet.size()));
                querySet.addAll(memberSet);
            });
        });
    }

    /**
     * Expands members the same way as processQueryDim but keeps them in a list, in configuration
     * order and with any repeats. The list order becomes the order of rows or column heads.
     */
    private List<Member> getMemberList(IModelCacheHelper modelCache, DimensionDto dimensionDto, JSONObject dimensionViews) {
        Long viewId = ModelHelper.getViewId(dimensionDto.getDim(), dimensionViews);
        List<Member> memberList = new ArrayList<>(16);
        dimensionDto.getMembers().forEach(memberModel -> {
            List<Member> members = modelCache.getMember(dimensionDto.getDim(), viewId, memberModel.getNum(), memberModel.getScope().intValue());
            memberList.addAll(members);
        });
        return memberList;
    }

    /**
     * Value and report heads each start with a label column, then add one column per box in box
     * order. For boxes sandbox1 "Base" and sandbox2 "Plan", the value head keys are NAME_V,
     * sandbox1_V and sandbox2_V.
     */
    private void buildTableHead(CompareTable table, List<BoxCalcModel> boxCalcModels) {
        List<CompareHead> valueHeadList = new ArrayList<>(boxCalcModels.size() + 1);
        CompareHead head = new CompareHead();
        head.setFieldKey(VALUE_KEY);
        head.setName(ResManager.loadKDString("变量名称", "AnalysisCanvasCompareService_0", "epm-eb-business"));
        valueHeadList.add(head);

        List<CompareHead> reportHeadList = new ArrayList<>(boxCalcModels.size() + 1);
        CompareHead reportHead = new CompareHead();
        reportHead.setFieldKey(REPORT_KEY);
        reportHead.setName(ResManager.loadKDString("维度组合", "AnalysisCanvasCompareService_2", "epm-eb-business"));
        reportHeadList.add(reportHead);

        boxCalcModels.forEach(boxModel -> {
            CompareHead value = new CompareHead();
            value.setFieldKey(boxModel.sandbox + VALUE_SUFFIX);
            value.setName(boxModel.name);
            valueHeadList.add(value);

            CompareHead report = new CompareHead();
            report.setFieldKey(boxModel.sandbox + REPORT_SUFFIX);
            report.setName(boxModel.name);
            reportHeadList.add(report);
        });
        table.setValueHead(valueHeadList);
        table.setReportHead(reportHeadList);
    }

    /**
     * The data head has a label column, then one parent column per box with a child per column
     * member. A child key is the sandbox key plus the member number with dots removed, so "A.B"
     * under sandbox1 becomes "sandbox1AB". buildTableDataDaTa builds its cell keys the same way.
     */
    private void buildTableHead(CompareTable table, List<BoxCalcModel> boxCalcModels, List<Member> colMemberList) {
        List<CompareHead> dataHeadList = new ArrayList<>(16);
        CompareHead dataKey = new CompareHead();
        dataKey.setFieldKey(DATA_KEY);
        dataKey.setName(ResManager.loadKDString("比较范围", "AnalysisCanvasCompareService_1", "epm-eb-business"));
        dataHeadList.add(dataKey);

        boxCalcModels.forEach(boxModel -> {
            CompareHead data = new CompareHead();
            data.setFieldKey(boxModel.sandbox + DATA_SUFFIX);
            data.setName(boxModel.name);
            dataHeadList.add(data);

            List<CompareHead> headChild = colMemberList.stream().map(member -> {
                CompareHead c = new CompareHead();
                c.setFieldKey(boxModel.sandbox + member.getNumber().replaceAll("\\.", ""));
                c.setName(member.getName());
                return c;
            }).collect(Collectors.toList());
            data.setChild(headChild);
        });
        table.setDataHead(dataHeadList);
    }

    /**
     * Builds the value section: one row per slider variable and one per dupont node that has a
     * change member after filtering. Each row is a label cell followed by one cell per box,
     * holding that box's value coloured against the base box.
     */
    private void buildValueDataDaTa(CompareTable table, List<CustomItem> calcItemList, Map<Long, List<Map<String, Object>>> itemChangeMembers, List<BoxCalcModel> boxCustomModels, BoxCalcModel baseModel, List<CustomItem> filterItemList) {
        //构建表格数据
        List<CustomItem> sliderItemList = ModelHelper.getItems("slider", calcItemList);
        //杜邦
        List<CustomItem> dupontItemList = ModelHelper.getItems("dupontnode", calcItemList);

        List<List<CompareData>> dataDataList = new ArrayList<>();
        sliderItemList.forEach(slider -> {
            List<Map<String, Object>> changeMembers = itemChangeMembers.get(IDUtils.toLong(slider.getId()));
            if (CollectionUtils.isEmpty(changeMembers)) {
                return;
            }
            // When a selector filters this item, only change maps whose member equals the selected
            // member on every filtered dimension are kept.
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(slider.getId(), filterItemList);
            if (MapUtils.isNotEmpty(filterDim)) {
                changeMembers = changeMembers.stream().filter(change -> {
                    boolean matchFlag = true;
                    for (Map.Entry<String, String> entry : filterDim.entrySet()) {
                        if (!change.get(entry.getKey()).equals(entry.getValue())) {
                            matchFlag = false;
                        }
                    }
                    return matchFlag;
                }).collect(Collectors.toList());
            }
            VarModel varModel = ModelHelper.getModel(slider, VarModel.class);
            Long modelId = IDUtils.toLong(varModel.getModel());
            Long datasetId = IDUtils.toLong(varModel.getDataset());
            JSONObject dimensionViews = varModel.getDimensionViews();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
            List<Dimension> allDims = modelCache.getDimensionList(datasetId);
            List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

            // Result maps per box key, all read from the QueryDto for this slider's model, dataset
            // and view map, which buildItemQueryDim filled.
            Map<String, Map<MembersKey, BGCell>> queryResultMaps = new HashMap<>(boxCustomModels.size());
            boxCustomModels.forEach(box -> {
                QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, box.queryList);
                Map<MembersKey, BGCell> queryResult = queryDto.getQueryResult();
                queryResultMaps.put(box.sandbox, queryResult);
            });

            Map<MembersKey, BGCell> baseQueryResult = queryResultMaps.get(baseModel.sandbox);
            List<VarRange> vars = varModel.getVars();
            // Rows follow the slider's variable order. Each variable uses the first change map
            // whose member on the variable dimension equals the variable's number, and a variable
            // without such a map gets no row.
            for (VarRange var : vars) {
                Optional<Map<String, Object>> optionalChangeMap = changeMembers.stream().filter(p -> var.getNum().equals(String.valueOf(p.get(varModel.getVarDim())))).findFirst();
                if (optionalChangeMap.isPresent()) {
                    List<CompareData> compareDataList = new ArrayList<>(16);
                    CompareData title = new CompareData();
                    title.setFieldKey(VALUE_KEY);
                    // A non-empty label wins over the variable name as the row title.
                    title.setValue(StringUtils.isNotEmpty(var.getLabel()) ? var.getLabel() : var.getName());
                    compareDataList.add(title);

                    Map<String, Object> map = optionalChangeMap.get();
                    // The cell address is the change map with every value stringified and "_v"
                    // left out.
                    Map<String, String> queryCellMap = new HashMap<>(map.size());
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        if ("_v".equals(entry.getKey())) {
                            continue;
                        }
                        queryCellMap.put(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                    // The Metric member of the cell decides the format; a rate metric is shown as
                    // a percentage.
                    String dimNumber = SysDimensionEnum.Metric.getNumber();
                    String memNumber = queryCellMap.get(SysDimensionEnum.Metric.getNumber());
                    long metricViewId = ModelHelper.getViewId(dimNumber, dimensionViews);
                    Member metricMember = modelCache.getMember(dimNumber, metricViewId, memNumber);
                    queryCellMap.remove("_v");
                    boxCustomModels.forEach(box -> {
                        Map<MembersKey, BGCell> queryResult = queryResultMaps.get(box.sandbox);
                        // A missing cell reads as 0 for both the box and the base, so it is shown
                        // as 0 and coloured as such.
                        Object compareValue = getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
                        Object baseValue = getCellValue(modelCache, queryCellMap, sortedDimList, baseQueryResult);
                        CompareData compareData = new CompareData();
                        compareData.setFieldKey(box.sandbox + VALUE_SUFFIX);
                        compareData.setValue(formatCompareData(compareValue, metricMember.getDatatype()));
                        compareData.setColor(formatColor(baseValue, compareValue));
                        compareDataList.add(compareData);
                    });
                    dataDataList.add(compareDataList);
                }
            }
        });

        // Same as the slider block, except each row comes from a dupont config entry and is
        // matched on that entry's own dimension and number, and its title is the entry's name.
        dupontItemList.forEach(dupont -> {
            List<Map<String, Object>> changeMembers = itemChangeMembers.get(IDUtils.toLong(dupont.getId()));
            if (CollectionUtils.isEmpty(changeMembers)) {
                return;
            }
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(dupont.getId(), filterItemList);
            if (MapUtils.isNotEmpty(filterDim)) {
                changeMembers = changeMembers.stream().filter(change -> {
                    boolean matchFlag = true;
                    for (Map.Entry<String, String> entry : filterDim.entrySet()) {
                        if (!change.get(entry.getKey()).equals(entry.getValue())) {
                            matchFlag = false;
                        }
                    }
                    return matchFlag;
                }).collect(Collectors.toList());
            }

            //杜邦模型
            DupontModel dupontModel = ModelHelper.getModel(dupont, DupontModel.class);
            Long modelId = IDUtils.toLong(dupontModel.getModel());
            Long datasetId = IDUtils.toLong(dupontModel.getDataset());
            JSONObject dimensionViews = dupontModel.getDimensionViews();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
            List<Dimension> allDims = modelCache.getDimensionList(datasetId);
            List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

            Map<String, Map<MembersKey, BGCell>> queryResultMaps = new HashMap<>(boxCustomModels.size());
            boxCustomModels.forEach(box -> {
                QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, box.queryList);
                Map<MembersKey, BGCell> queryResult = queryDto.getQueryResult();
                queryResultMaps.put(box.sandbox, queryResult);
            });

            Map<MembersKey, BGCell> baseQueryResult = queryResultMaps.get(baseModel.sandbox);
            // Rows follow the dupont configuration order.
            List<BizValue> dupontConfig = dupontModel.getDupontConfig();
            for (BizValue bizValue : dupontConfig) {
                Optional<Map<String, Object>> optionalChangeMap = changeMembers.stream().filter(p -> bizValue.getNum().equals(String.valueOf(p.get(bizValue.getDim())))).findFirst();
                if (optionalChangeMap.isPresent()) {
                    List<CompareData> compareDataList = new ArrayList<>(16);
                    CompareData title = new CompareData();
                    title.setFieldKey(VALUE_KEY);
                    title.setValue(bizValue.getName());
                    compareDataList.add(title);

                    Map<String, Object> map = optionalChangeMap.get();
                    Map<String, String> queryCellMap = new HashMap<>(map.size());
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        if ("_v".equals(entry.getKey())) {
                            continue;
                        }
                        queryCellMap.put(entry.getKey(), String.valueOf(entry.getValue()));
                    }

                    String dimNumber = SysDimensionEnum.Metric.getNumber();
                    String memNumber = queryCellMap.get(SysDimensionEnum.Metric.getNumber());
                    long metricViewId = ModelHelper.getViewId(dimNumber, dimensionViews);
                    Member metricMember = modelCache.getMember(dimNumber, metricViewId, memNumber);
                    queryCellMap.remove("_v");
                    boxCustomModels.forEach(box -> {
                        Map<MembersKey, BGCell> queryResult = queryResultMaps.get(box.sandbox);
                        Object compareValue = getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
                        Object baseValue = getCellValue(modelCache, queryCellMap, sortedDimList, baseQueryResult);
                        CompareData compareData = new CompareData();
                        compareData.setFieldKey(box.sandbox + VALUE_SUFFIX);
                        compareData.setValue(formatCompareData(compareValue, metricMember.getDatatype()));
                        compareData.setColor(formatColor(baseValue, compareValue));
                        compareDataList.add(compareData);
                    });
                    dataDataList.add(compareDataList);
                }
            }
        });
        table.setValueData(dataDataList);
    }

    /**
     * Builds the report section from report and table2 items. Each distinct combination of row and
     * column dimension members in the change maps becomes a row, labelled with the member names
     * and followed by one cell per box.
     */
    private void buildReportDataDaTa(CompareTable table, List<CustomItem> calcItemList, Map<Long, List<Map<String, Object>>> itemChangeMembers, List<BoxCalcModel> boxCustomModels, BoxCalcModel baseModel, List<CustomItem> filterItemList) {
        List<List<CompareData>> dataDataList = new ArrayList<>();
        //报表
        List<CustomItem> reportItemList = ModelHelper.getItems("report", calcItemList);
        // Template ids of all report items are gathered first, so queryTemplate loads every
        // template in one query.
        List<Long> templateIds = reportItemList.stream().map(reportItem -> IDUtils.toLong(ModelHelper.getModel(reportItem, ReportModel.class).getTempId())).collect(Collectors.toList());
        Map<Long, List<String>> rowColDimMaps = queryTemplate(templateIds);
        reportItemList.forEach(report -> {
            List<Map<String, Object>> changeMembers = itemChangeMembers.get(IDUtils.toLong(report.getId()));
            if (CollectionUtils.isEmpty(changeMembers)) {
                return;
            }
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(report.getId(), filterItemList);
            if (MapUtils.isNotEmpty(filterDim)) {
                changeMembers = changeMembers.stream().filter(change -> {
                    boolean matchFlag = true;
                    for (Map.Entry<String, String> entry : filterDim.entrySet()) {
                        if (!change.get(entry.getKey()).equals(entry.getValue())) {
                            matchFlag = false;
                        }
                    }
                    return matchFlag;
                }).collect(Collectors.toList());
            }

            ReportModel reportModel = ModelHelper.getModel(report, ReportModel.class);
            Long modelId = IDUtils.toLong(reportModel.getModel());
            Long datasetId = IDUtils.toLong(reportModel.getDataset());
            JSONObject dimensionViews = reportModel.getDimensionViews();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
            List<Dimension> allDims = modelCache.getDimensionList(datasetId);
            List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

            Map<String, Map<MembersKey, BGCell>> queryResultMaps = new HashMap<>(boxCustomModels.size());
            boxCustomModels.forEach(box -> {
                QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, box.queryList);
                Map<MembersKey, BGCell> queryResult = queryDto.getQueryResult();
                queryResultMaps.put(box.sandbox, queryResult);
            });
            Map<MembersKey, BGCell> baseQueryResult = queryResultMaps.get(baseModel.sandbox);
            // A report whose template was not found contributes no rows.
            List<String> rowColDim = rowColDimMaps.get(IDUtils.toLong(reportModel.getTempId()));
            if (null == rowColDim) {
                return;
            }
            // Change maps are keyed by their row and column member values, concatenated in the
            // change map's own entry order; a later map with the same key replaces an earlier one.
            // With row/column dimensions Entity and Account, maps {Entity:E1, Account:A1,
            // Metric:M1} and {Entity:E1, Account:A1, Metric:M2} share one key, and only the second
            // survives. With an empty dimension list every map lands on the key "" and yields a
            // single row.
            Map<String, Map<String, String>> queryCellMaps = new HashMap<>(changeMembers.size());
            changeMembers.forEach(map -> {
                Map<String, String> queryCellMap = new HashMap<>(map.size());
                StringBuilder dimKey = new StringBuilder();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    if (!"_v".equals(entry.getKey())) {
                        queryCellMap.put(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                    if (rowColDim.contains(entry.getKey())) {
                        dimKey.append(entry.getValue());
                    }
                }
                queryCellMaps.put(dimKey.toString(), queryCellMap);
            });

            // Rows come out in the HashMap order of those keys, not in change order.
            queryCellMaps.values().forEach(queryCellMap -> {
                List<String> memberName = new ArrayList<>(rowColDim.size());
                rowColDim.forEach(dimName -> {
                    long viewId = ModelHelper.getViewId(dimName, dimensionViews);
                    Member member = modelCache.getMember(dimName, viewId, queryCellMap.get(dimName));
                    // A member missing from its view is shown by its raw number in the label.
                    memberName.add(member != null ? member.getName() : queryCellMap.get(dimName));
                });
                List<CompareData> compareDataList = new ArrayList<>(16);
                CompareData title = new CompareData();
                title.setFieldKey(REPORT_KEY);
                // The label joins the member names with commas, in the template's row and column
                // dimension order.
                title.setValue(StringUtils.join(memberName, ","));
                compareDataList.add(title);

                String dimNumber = SysDimensionEnum.Metric.getNumber();
                String memNumber = queryCellMap.get(SysDimensionEnum.Metric.getNumber());
                long metricViewId = ModelHelper.getViewId(dimNumber, dimensionViews);
                Member metricMember = modelCache.getMember(dimNumber, metricViewId, memNumber);
                queryCellMap.remove("_v");
                boxCustomModels.forEach(box -> {
                    Map<MembersKey, BGCell> queryResult = queryResultMaps.get(box.sandbox);
                    Object compareValue = getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
                    Object baseValue = getCellValue(modelCache, queryCellMap, sortedDimList, baseQueryResult);
                    CompareData compareData = new CompareData();
                    compareData.setFieldKey(box.sandbox + REPORT_SUFFIX);
                    compareData.setValue(formatCompareData(compareValue, metricMember.getDatatype()));
                    compareData.setColor(formatColor(baseValue, compareValue));
                    compareDataList.add(compareData);
                });
                dataDataList.add(compareDataList);
            });
        });

        //自由表
        List<CustomItem> table2ItemList = ModelHelper.getItems("table2", calcItemList);
        // Same procedure for free tables, except the row and column dimensions come from the table
        // model instead of a template.
        table2ItemList.forEach(table2 -> {
            List<Map<String, Object>> changeMembers = itemChangeMembers.get(IDUtils.toLong(table2.getId()));
            if (CollectionUtils.isEmpty(changeMembers)) {
                return;
            }
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(table2.getId(), filterItemList);
            if (MapUtils.isNotEmpty(filterDim)) {
                changeMembers = changeMembers.stream().filter(change -> {
                    boolean matchFlag = true;
                    for (Map.Entry<String, String> entry : filterDim.entrySet()) {
                        if (!change.get(entry.getKey()).equals(entry.getValue())) {
                            matchFlag = false;
                        }
                    }
                    return matchFlag;
                }).collect(Collectors.toList());
            }

            TableModel tableModel = ModelHelper.getModel(table2, TableModel.class);
            Long modelId = IDUtils.toLong(tableModel.getModel());
            Long datasetId = IDUtils.toLong(tableModel.getDataset());
            JSONObject dimensionViews = tableModel.getDimensionViews();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
            List<Dimension> allDims = modelCache.getDimensionList(datasetId);
            List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

            Map<String, Map<MembersKey, BGCell>> queryResultMaps = new HashMap<>(boxCustomModels.size());
            boxCustomModels.forEach(box -> {
                QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, box.queryList);
                Map<MembersKey, BGCell> queryResult = queryDto.getQueryResult();
                queryResultMaps.put(box.sandbox, queryResult);
            });
            Map<MembersKey, BGCell> baseQueryResult = queryResultMaps.get(baseModel.sandbox);

            // Row and column dimensions are lists of lists. They are flattened and then
            // deduplicated in first-seen order, so the label order is row dimensions before column
            // dimensions.
            List<String> allRowColDim = Stream.of(tableModel.getRowDim(), tableModel.getColDim()).flatMap(Collection::stream).flatMap(Collection::stream).map(DimensionModel::getDim).collect(Collectors.toList());
            Set<String> RowColDim = new LinkedHashSet<>(allRowColDim);
            Map<String, Map<String, String>> queryCellMaps = new HashMap<>(changeMembers.size());
            changeMembers.forEach(map -> {
                Map<String, String> queryCellMap = new HashMap<>(map.size());
                StringBuilder dimKey = new StringBuilder();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    if (!"_v".equals(entry.getKey())) {
                        queryCellMap.put(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                    if (RowColDim.contains(entry.getKey())) {
                        dimKey.append(entry.getValue());
                    }
                }
                queryCellMaps.put(dimKey.toString(), queryCellMap);
            });
            log.info("table2ItemList queryCellMaps: {}", queryCellMaps);
            queryCellMaps.values().forEach(queryCellMap -> {
                List<String> memberName = new ArrayList<>(RowColDim.size());
                RowColDim.forEach(dimName -> {
                    long viewId = ModelHelper.getViewId(dimName, dimensionViews);
                    Member member = modelCache.getMember(dimName, viewId, queryCellMap.get(dimName));
                    if (member == null) {
                        log.info("table2ItemList member: {}, {}, {}", dimName, viewId, queryCellMap.get(dimName));
                    }
                    memberName.add(member != null ? member.getName() : queryCellMap.get(dimName));
                });
                List<CompareData> compareDataList = new ArrayList<>(16);
                CompareData title = new CompareData();
                title.setFieldKey(REPORT_KEY);
                title.setValue(StringUtils.join(memberName, ","));
                compareDataList.add(title);

                String dimNumber = SysDimensionEnum.Metric.getNumber();
                String memNumber = queryCellMap.get(SysDimensionEnum.Metric.getNumber());
                long metricViewId = ModelHelper.getViewId(dimNumber, dimensionViews);
                Member metricMember = modelCache.getMember(dimNumber, metricViewId, memNumber);
                queryCellMap.remove("_v");
                boxCustomModels.forEach(box -> {
                    Map<MembersKey, BGCell> queryResult = queryResultMaps.get(box.sandbox);
                    Object compareValue = getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
                    Object baseValue = getCellValue(modelCache, queryCellMap, sortedDimList, baseQueryResult);
                    CompareData compareData = new CompareData();
                    compareData.setFieldKey(box.sandbox + REPORT_SUFFIX);
                    compareData.setValue(formatCompareData(compareValue, metricMember.getDatatype()));
                    compareData.setColor(formatColor(baseValue, compareValue));
                    compareDataList.add(compareData);
                });
                dataDataList.add(compareDataList);
            });
        });
        table.setReportData(dataDataList);
    }

    /**
     * Fills the data section from platform data. Hidden fields fix one member each, the row member
     * and then each column member are set on the same cell map before every lookup, and each row
     * holds one cell per box per column member. With 2 boxes and 3 column members, a row has 1 + 6
     * cells, matching the head children from the three-argument buildTableHead.
     */
    private void buildTableDataDaTa(CompareTable table, List<BoxCalcModel> boxCustomModels, BoxCalcModel baseModel, DataModel dataModel, IModelCacheHelper modelCache, List<Member> rowMemberList, List<Member> colMemberList) {
        Long modelId = dataModel.getModel();
        Long datasetId = dataModel.getDataset();
        JSONObject dimensionViews = dataModel.getDimensionViews();
        String rowDimNumber = dataModel.getRowFields().get(0).getDim();
        String colDimNumber = dataModel.getColFields().get(0).getDim();
        Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
        List<Dimension> allDims = modelCache.getDimensionList(dataModel.getDataset());
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        List<DimensionDto> hideFields = dataModel.getHideFields();
        // Each hidden dimension is fixed to its first configured member; a later hidden field on
        // the same dimension replaces an earlier one.
        Map<String, String> queryCellMap = new HashMap<>(hideFields.size());
        hideFields.forEach(dimensionDto -> {
            String previous = queryCellMap.put(dimensionDto.getDim(), dimensionDto.getMembers().get(0).getNum());
        });
        String dimNumber = SysDimensionEnum.Metric.getNumber();
        // The Metric member, and so the percent format, is read only from the hidden fields.
        String memNumber = queryCellMap.get(SysDimensionEnum.Metric.getNumber());
        long metricViewId = ModelHelper.getViewId(dimNumber, dimensionViews);
        Member metricMember = modelCache.getMember(dimNumber, metricViewId, memNumber);
        Map<String, Map<MembersKey, BGCell>> queryResultMaps = new HashMap<>(boxCustomModels.size());
        List<List<CompareData>> dataDataList = new ArrayList<>();
        boxCustomModels.forEach(box -> {
            QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, box.queryList);
            Map<MembersKey, BGCell> queryResult = queryDto.getQueryResult();
            queryResultMaps.put(box.sandbox, queryResult);
        });

        Map<MembersKey, BGCell> baseQueryResult = queryResultMaps.get(baseModel.sandbox);
        rowMemberList.forEach(row -> {
            // The map is shared and mutated; the row is set here and the column just before each
            // lookup, so every lookup sees the current row and column.
            queryCellMap.put(rowDimNumber, row.getNumber());
            List<CompareData> compareDataList = new ArrayList<>(16);
            CompareData title = new CompareData();
            title.setFieldKey(DATA_KEY);
            title.setValue(row.getName());
            compareDataList.add(title);

            boxCustomModels.forEach(box -> {
                Map<MembersKey, BGCell> queryResult = queryResultMaps.get(box.sandbox);
                colMemberList.forEach(col -> {
                    queryCellMap.put(colDimNumber, col.getNumber());
                    Object compareValue = getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
                    Object baseValue = getCellValue(modelCache, queryCellMap, sortedDimList, baseQueryResult);
                    CompareData compareData = new CompareData();
                    // Must match the child keys of the data head: the sandbox key plus the column
                    // member number without dots.
                    compareData.setFieldKey(box.sandbox + col.getNumber().replaceAll("\\.", ""));
                    compareData.setValue(formatCompareData(compareValue, metricMember.getDatatype()));
                    compareData.setColor(formatColor(baseValue, compareValue));
                    compareDataList.add(compareData);
                });
            });
            dataDataList.add(compareDataList);
        });
        table.setDataData(dataDataList);
    }

    /**
     * Builds the data section from the recomputed item when there is no DataModel. The label
     * column is added here and the helpers add the box columns. The base box's item is read, so
     * this path needs the item that getCompareData sets only for a non-null customItem.
     */
    private void buildTableDataDaTa(CompareTable table, List<BoxCalcModel> boxCustomModels, BoxCalcModel baseModel) {
        List<CompareHead> dataHeadList = new ArrayList<>(16);
        CompareHead dataKey = new CompareHead();
        dataKey.setFieldKey(DATA_KEY);
        dataKey.setName(ResManager.loadKDString("比较范围", "AnalysisCanvasCompareService_1", "epm-eb-business"));
        dataHeadList.add(dataKey);
        List<List<CompareData>> dataDataList = new ArrayList<>();
        CustomItem baseItem = baseModel.item;
        if ("bizindicator".equals(baseItem.getType())) {
            buildBuildBizData(baseItem, boxCustomModels, dataHeadList, dataDataList);
        } else {
            buildBuildChartData(baseItem, boxCustomModels, dataHeadList, dataDataList);
        }
        table.setDataHead(dataHeadList);
        table.setDataData(dataDataList);
    }

    /**
     * Compares a bizindicator item. One row shows the main member from config entry 0, and a
     * second row the sub member from entry 1 when the config has exactly two entries. Each box's
     * value comes from its own recomputed item, coloured against the base item's value.
     */
    private void buildBuildBizData(CustomItem baseItem, List<BoxCalcModel> boxCustomModels, List<CompareHead> dataHeadList, List<List<CompareData>> dataDataList) {
        BizModel baseBizModel = ModelHelper.getModel(baseItem, BizModel.class);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(baseBizModel.getModel()));
        BizValue baseMainMem = baseBizModel.getBizConfig().get(0);
        if (baseMainMem != null) {
            JSONObject dimensionViews = baseMainMem.getDimensionViews();
            // The view id comes from the entry's own dimension views, keyed by its dimension
            // number.
            Long viewId = IDUtils.toLong(dimensionViews.getString(baseMainMem.getDim()));
            Member member = modelCache.getMember(baseMainMem.getDim(), viewId, baseMainMem.getNum());
            if (member != null) {
                List<CompareData> compareDataList = new ArrayList<>(16);
                CompareData title = new CompareData();
                title.setFieldKey(DATA_KEY);
                title.setValue(member.getName());
                compareDataList.add(title);
                // Box columns are added only here, so when the main member is not found the head
                // keeps just the label column while a sub-member row can still be added.
                boxCustomModels.forEach(box -> {
                    CompareHead data = new CompareHead();
                    data.setFieldKey(box.sandbox + DATA_SUFFIX);
                    data.setName(box.name);
                    dataHeadList.add(data);

                    BizModel bizModel = ModelHelper.getModel(box.item, BizModel.class);
                    BizValue mainMem = bizModel.getBizConfig().get(0);
                    CompareData compareData = new CompareData();
                    compareData.setFieldKey(box.sandbox + DATA_SUFFIX);
                    compareData.setValue(formatCompareData(mainMem.getValue(), mainMem.getDt()));
                    compareData.setColor(formatColor(baseMainMem.getValue(), mainMem.getValue()));
                    compareDataList.add(compareData);
                });
                dataDataList.add(compareDataList);
            }
        }
        // A config with more than two entries gets no sub-member row.
        if (baseBizModel.getBizConfig().size() == 2) {
            BizValue baseSubMem = baseBizModel.getBizConfig().get(1);
            JSONObject dimensionViews = baseSubMem.getDimensionViews();
            Long viewId = IDUtils.toLong(dimensionViews.getString(baseSubMem.getDim()));
            Member member = modelCache.getMember(baseSubMem.getDim(), viewId, baseSubMem.getNum());
            if (member != null) {
                List<CompareData> compareDataList = new ArrayList<>(16);
                CompareData title = new CompareData();
                title.setFieldKey(DATA_KEY);
                title.setValue(member.getName());
                compareDataList.add(title);

                boxCustomModels.forEach(box -> {
                    BizModel bizModel = ModelHelper.getModel(box.item, BizModel.class);
                    BizValue subMem = bizModel.getBizConfig().get(1);
                    CompareData compareData = new CompareData();
                    compareData.setFieldKey(box.sandbox + DATA_SUFFIX);
                    compareData.setValue(formatCompareData(subMem.getValue(), subMem.getDt()));
                    compareData.setColor(formatColor(baseSubMem.getValue(), subMem.getValue()));
                    compareDataList.add(compareData);
                });
                dataDataList.add(compareDataList);
            }
        }
    }

    /**
     * Compares a chart item in one of three layouts. Bar-like charts get a parent column per box
     * with a child per axis. Map charts get one column per box and a row per map region. Other
     * charts get one bare column per box. Each box's values are read at the same series, axis or
     * region index as the base, so every box's chart must have at least as many entries as the
     * base.
     */
    private void buildBuildChartData(CustomItem baseItem, List<BoxCalcModel> boxCustomModels, List<CompareHead> dataHeadList, List<List<CompareData>> dataDataList) {
        ChartModel baseChartModel = ModelHelper.getModel(baseItem, ChartModel.class);
        if ("bar".equals(baseChartModel.getType()) || "line".equals(baseChartModel.getType()) || "sortbar".equals(baseChartModel.getType()) || "barLine".equals(baseChartModel.getType())) {
            List<ChartSerialModel> dataList = baseChartModel.getSerVals();
            if (CollectionUtils.isEmpty(dataList)) {
                return;
            }
            boxCustomModels.forEach(box -> {
                CompareHead parent = new CompareHead();
                parent.setFieldKey(box.sandbox);
                parent.setName(box.name);
                // Child columns come from the axes of the first base series only, keyed by the
                // sandbox key plus the axis number without dots.
                List<CompareHead> child = dataList.get(0).getAxisList().stream().map(axis -> {
                    CompareHead head = new CompareHead();
                    head.setFieldKey(box.sandbox + axis.getNum().replaceAll("\\.", ""));
                    head.setName(axis.getName());
                    return head;
                }).collect(Collectors.toList());
                parent.setChild(child);
                dataHeadList.add(parent);
            });

            for (int i = 0; i < dataList.size(); i++) {
                ChartSerialModel chartSerialModel = dataList.get(i);
                List<CompareData> compareDataList = new ArrayList<>(16);
                CompareData title = new CompareData();
                title.setFieldKey(DATA_KEY);
                // One row per base series, titled with the series name; its cells go box by box,
                // axis by axis.
                title.setValue(chartSerialModel.getSerial());
                compareDataList.add(title);

                List<ChartAxisModel> baseAxisList = chartSerialModel.getAxisList();
                int finalI = i;
                boxCustomModels.forEach(box -> {
                    for (int j = 0; j < baseAxisList.size(); j++) {
                        ChartAxisModel baseChartAxisModel = baseAxisList.get(j);
                        ChartModel chartModel = ModelHelper.getModel(box.item, ChartModel.class);
                        // The box's cell is taken at the same series and axis index as the base,
                        // and its key uses the box's own axis number.
                        ChartAxisModel chartAxisModel = chartModel.getSerVals().get(finalI).getAxisList().get(j);
                        CompareData compareData = new CompareData();
                        compareData.setFieldKey(box.sandbox + chartAxisModel.getNum().replaceAll("\\.", ""));
                        compareData.setValue(formatCompareData(chartAxisModel.getValue(), chartAxisModel.getDt()));
                        compareData.setColor(formatColor(baseChartAxisModel.getValue(), chartAxisModel.getValue()));
                        compareDataList.add(compareData);
                    }
                });
                dataDataList.add(compareDataList);
            }
        } else if ("map".equals(baseChartModel.getType())) {
            boxCustomModels.forEach(box -> {
                CompareHead parent = new CompareHead();
                parent.setFieldKey(box.sandbox);
                parent.setName(box.name);
                dataHeadList.add(parent);
            });
            MapModel baseMap = baseChartModel.getMap();
            for (int i = 0; i < baseMap.getMapValues().size(); i++) {
                MapValue baseMapValue = baseMap.getMapValues().get(i);
                // Regions without a member get no row, but the index still advances, so the rows
                // stay aligned by index with each box's map values.
                if (baseMapValue.getMember() != null) {
                    List<CompareData> compareDataList = new ArrayList<>(16);
                    CompareData title = new CompareData();
                    title.setFieldKey(DATA_KEY);
                    title.setValue(baseMapValue.getName());
                    compareDataList.add(title);

                    int finalI = i;
                    boxCustomModels.forEach(box -> {
                        ChartModel chartModel = ModelHelper.getModel(box.item, ChartModel.class);
                        MapModel map = chartModel.getMap();
                        MapValue mapValue = map.getMapValues().get(finalI);
                        CompareData compareData = new CompareData();
                        compareData.setFieldKey(box.sandbox);
                        // Map values use the base map's data type for formatting, not each box's.
                        compareData.setValue(formatCompareData(mapValue.getValue(), baseMap.getDt()));
                        compareData.setColor(formatColor(baseMapValue.getValue(), mapValue.getValue()));
                        compareDataList.add(compareData);
                    });
                    dataDataList.add(compareDataList);
                }
            }
        } else {
            List<ChartSerialModel> dataList = baseChartModel.getSerVals();
            if (CollectionUtils.isEmpty(dataList)) {
                return;
            }
            boxCustomModels.forEach(box -> {
                CompareHead parent = new CompareHead();
                parent.setFieldKey(box.sandbox);
                parent.setName(box.name);
                dataHeadList.add(parent);
            });
            for (int i = 0; i < dataList.size(); i++) {
                ChartSerialModel chartSerialModel = dataList.get(i);
                List<CompareData> compareDataList = new ArrayList<>(16);
                CompareData title = new CompareData();
                title.setFieldKey(DATA_KEY);
                title.setValue(chartSerialModel.getSerial());
                compareDataList.add(title);

                List<ChartAxisModel> baseAxisList = chartSerialModel.getAxisList();
                int finalI = i;
                boxCustomModels.forEach(box -> {
                    for (int j = 0; j < baseAxisList.size(); j++) {
                        ChartAxisModel baseChartAxisModel = baseAxisList.get(j);
                        ChartModel chartModel = ModelHelper.getModel(box.item, ChartModel.class);
                        ChartAxisModel chartAxisModel = chartModel.getSerVals().get(finalI).getAxisList().get(j);
                        CompareData compareData = new CompareData();
                        // Every cell gets the bare sandbox key, so a series with several axes adds
                        // several cells under the same key.
                        compareData.setFieldKey(box.sandbox);
                        compareData.setValue(formatCompareData(chartAxisModel.getValue(), chartAxisModel.getDt()));
                        compareData.setColor(formatColor(baseChartAxisModel.getValue(), chartAxisModel.getValue()));
                        compareDataList.add(compareData);
                    }
                });
                dataDataList.add(compareDataList);
            }
        }
    }

    /**
     * Only a rate data type is reformatted. Any other value is returned unchanged, including the 0
     * default for a missing cell.
     */
    private Object formatCompareData(Object val, String dataType) {
        if (MetricDataTypeEnum.RATE.getIndex().equals(dataType)) {
            BigDecimal bigDecimal;
            if (val instanceof BigDecimal) {
                bigDecimal = (BigDecimal) val;
            } else {
                // Non-BigDecimal values are parsed from their string form.
                bigDecimal = new BigDecimal(val.toString());
            }
            // The value is multiplied by 100 and then rounded to two decimals. For example,
            // 0.12345 becomes "12.35%".
            bigDecimal = bigDecimal.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);
            return bigDecimal + "%";
        }
        return val;
    }

    /**
     * Picks the cell colour from how the base value compares with this box's value. A larger
     * comparison value gives COLOR[0], an equal one COLOR[2] and a smaller one COLOR[1]. compareTo
     * ignores scale, so 1.0 and 1.00 count as equal. A value whose string form is not numeric
     * makes the BigDecimal constructor throw NumberFormatException.
     */
    private String formatColor(Object baseValue, Object comPareValue) {
        BigDecimal baseDecimal;
        if (baseValue instanceof BigDecimal) {
            baseDecimal = (BigDecimal) baseValue;
        } else {
            baseDecimal = new BigDecimal(baseValue.toString());
        }

        BigDecimal comPareDecimal;
        if (comPareValue instanceof BigDecimal) {
            comPareDecimal = (BigDecimal) comPareValue;
        } else {
            comPareDecimal = new BigDecimal(comPareValue.toString());
        }

        // The base box compared with itself always lands in the equal branch.
        int i = baseDecimal.compareTo(comPareDecimal);
        if (i < 0) {
            return BgConstant.COLOR[0];
        } else if (i == 0) {
            return BgConstant.COLOR[2];
        } else {
            return BgConstant.COLOR[1];
        }
    }

    /**
     * Missing cells default to 0.0, which both display and colouring then treat as a real zero.
     */
    private Object getCellValue(IModelCacheHelper modelCache, Map<String, String> queryCellMap, List<String> sortedDimList, Map<MembersKey, BGCell> keyBGCellMap) {
        return getCellValue(modelCache, queryCellMap, sortedDimList, keyBGCellMap, 0D);
    }

    /**
     * Builds a MembersKey with one slot per dataset dimension after an unused leading slot at
     * index 0, filled in dataset dimension order. Dimensions absent from the cell map take their
     * none member. With dimensions Entity, Account, Period and cell map {Entity:E1, Account:A1},
     * the keys are [null, E1, A1, Period's none member]. The lookup only hits when the query
     * results use the same layout.
     */
    private Object getCellValue(IModelCacheHelper modelCache, Map<String, String> queryCellMap, List<String> sortedDimList, Map<MembersKey, BGCell> keyBGCellMap, Object defaultValue) {
        String[] keys = new String[sortedDimList.size() + 1];
        for (int i = 0; i < sortedDimList.size(); i++) {
            String dimNumber = sortedDimList.get(i);
            if (queryCellMap.containsKey(dimNumber)) {
                keys[i + 1] = queryCellMap.get(dimNumber);
            } else {
                Dimension dimension = modelCache.getDimension(dimNumber);
                keys[i + 1] = dimension.getNoneNumber();
            }
        }
        MembersKey membersKey = new MembersKey(keys);
        BGCell bgCell = keyBGCellMap.get(membersKey);
        Object value;
        if (bgCell == null) {
            value = defaultValue;
        } else {
            value = bgCell.getValue();
        }
        return value;
    }

    /**
     * Per-sandbox result of one pooled calculation. sandbox is the key used for result maps and
     * field keys, name is the column title, and item is set only when one item was recomputed.
     * CalcType marks the base box, and queryList holds this box's query results.
     */
    private static class BoxCalcModel {
        String sandbox;
        String name;
        CustomItem item;
        AnalysisCanvasConstants.CalcType CalcType;
        List<QueryDto> queryList;
    }

    /**
     * Loads the given templates in one query and maps each id to its row and column dimension
     * numbers. A template whose data does not parse gets an empty list, and ids not found are
     * simply absent, which makes buildReportDataDaTa skip that report.
     */
    private Map<Long, List<String>> queryTemplate(List<Long> templateIds) {
        QFilter qf = new QFilter("id", "in", templateIds);
        DynamicObjectCollection template = QueryServiceHelper.query("eb_templateentity", "id, data", qf.toArray());
        return template.stream().collect(Collectors.toMap(t -> t.getLong("id"), o -> {
            ITemplateModel data = TemplateModelJSONUtil.parseITemplateModel(o.getString("data"));
            if (data == null) {
                return new ArrayList<>();
            }
            return data.getRowcolDims();
        }));
    }
}
