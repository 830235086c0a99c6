/*
 * Recalculates the items of an analysis canvas box and writes a box's sandbox changes back into
 * the datasets. calc takes the calc type and one-shot parameters from the page cache. It lets the
 * slider, report, dupont and table2 item services record variable changes into one shared map and
 * pushes that map back to the items. It then runs the general item query and the report item
 * calculation in parallel on a pool, waiting up to five minutes for each. coverData loads the
 * box's stored item data, merges the cells each item type wants written per dataset, saves them
 * and fires the analysis rule chain. It then deletes the box's sandbox data in each analysis cube,
 * clears changeMembers and calls calc to refresh.
 */
package kd.epm.eb.business.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.item.ItemHelper;
import kd.epm.eb.business.analysiscanvas.item.ItemService;
import kd.epm.eb.business.analysiscanvas.item.ReportItemService;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.business.analysiscanvas.query.AnalysisPools;
import kd.epm.eb.business.analysiscanvas.query.QueryService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCanvasDatasetService;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

public class AnalysisService {

    /**
     * Shared logger; every log line in this class starts with a prefix that carries the request
     * trace id, so the steps of one run can be matched up.
     */
    private static final Log log = LogFactory.getLog(AnalysisService.class);

    /**
     * Singleton holder.
     */
    private static class InnerClass {
        /**
         * Class initialization creates the instance once, on the first getInstance call; the
         * private constructor prevents other instances.
         */
        private static final AnalysisService instance = new AnalysisService();
    }

    /**
     * Get singleton instance.
     */
    public static AnalysisService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisService() {
    }

    /**
     * Returns at once when itemList is null or empty, before the box is loaded. Any failure,
     * interrupt or timeout of the two pool tasks is logged and rethrown as AnalysisCanvasException
     * with the cause's message.
     */
    public void calc(long boxId, List<CustomItem> itemList, AnalysisCanvasConstants.CalcType reqCalcType,
                     AnalysisCanvasConstants.OptType optType, IFormView formView) {
        String traceId = RequestContext.get().getTraceId();
        String logPrefix = "AnalysisCanvas calc traceId:" + traceId;

        if (CollectionUtils.isEmpty(itemList)) {
            return;
        }

        // An explicit reqCalcType wins; only a null argument falls back to the "calcType" value in
        // the page cache, resolved through CalcType.find.
        AnalysisCanvasConstants.CalcType calcType = reqCalcType == null
                ? AnalysisCanvasConstants.CalcType.find(formView.getPageCache().get("calcType")) : reqCalcType;
        // getCalcParam removes the cached entry, so a stored parameter string is used by one calc
        // only; traceId is added so both pool tasks receive the request's trace id in the same
        // object.
        JSONObject calcParam = getCalcParam(formView);
        calcParam.put("traceId", traceId);

        AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(boxId);

        Stopwatch totalStopwatch = Stopwatch.createStarted();
        log.info("{} boxId:{} canvasId:{} boxName:{} calcType:{} optType:{} itemSize:{}", logPrefix, boxId,
                canvasBox.getCanvasId(), canvasBox.getName(), calcType.name(), optType.name(), itemList.size());

        ModelHelper.resetItems(itemList);

        ItemService filterItemService = ItemService.getInstance("select");
        ItemService sliderItemService = ItemService.getInstance("slider");
        ItemService reportItemService = ItemService.getInstance("report");
        ItemService dupontItemService = ItemService.getInstance("dupontnode");
        ItemService table2ItemService = ItemService.getInstance("table2");

        Stopwatch stepStopwatch = Stopwatch.createStarted();
        // Filter items are taken out first because every later step, including the pool tasks, is
        // handed them as the filter context.
        List<CustomItem> filterItemList = ModelHelper.getItems("select", itemList);
        // save data into box
        if (ModelHelper.needSaveIntoBox(optType)) {
            filterItemService.saveDataIntoBox(canvasBox, filterItemList, formView);
        }
        log.info("{} filterItemList.saveDataIntoBox size:{} cost:{}ms", logPrefix, filterItemList.size(),
                stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
        stepStopwatch.reset().start();

        // A single map is passed, in the order slider, report, dupont, table2, to every
        // processItemVar call that runs, so a later service receives whatever the earlier ones
        // left in it; 20 is only the initial capacity.
        Map<String, Object> calcChangeMembers = new HashMap<>(20);

        // slider 变量变更
        List<CustomItem> sliderItemList = ModelHelper.getItems("slider", itemList);
        // The same four gates apply to every item type: a non-empty list, a box that is not a base
        // box, a calc type accepted by isCalcQuery, and optType CALC; any other optType skips
        // variable processing for all four types.
        if (CollectionUtils.isNotEmpty(sliderItemList)
                && !ModelHelper.isBaseBox(canvasBox)
                && ModelHelper.isCalcQuery(calcType)
                && AnalysisCanvasConstants.OptType.CALC == optType) {
            sliderItemService.processItemVar(canvasBox, sliderItemList, filterItemList, calcChangeMembers, formView);
        }
        log.info("{} sliderItemList.processItemVar size:{} cost:{}ms", logPrefix, sliderItemList.size(),
                stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
        stepStopwatch.reset().start();

        // 报表单元变量变更
        List<CustomItem> reportItemList = ModelHelper.getItems("report", itemList);
        if (CollectionUtils.isNotEmpty(reportItemList)
                && !ModelHelper.isBaseBox(canvasBox)
                && ModelHelper.isCalcQuery(calcType)
                && AnalysisCanvasConstants.OptType.CALC == optType) {
            reportItemService.processItemVar(canvasBox, reportItemList, filterItemList, calcChangeMembers, formView);
        }
        log.info("{} reportItemList.processItemVar size:{} cost:{}ms", logPrefix, reportItemList.size(),
                stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
        stepStopwatch.reset().start();

        // 杜邦节点变量变更
        List<CustomItem> dupontItemList = ModelHelper.getItems("dupontnode", itemList);
        if (CollectionUtils.isNotEmpty(dupontItemList)
                && !ModelHelper.isBaseBox(canvasBox)
                && ModelHelper.isCalcQuery(calcType)
                && AnalysisCanvasConstants.OptType.CALC == optType) {
            dupontItemService.processItemVar(canvasBox, dupontItemList, filterItemList, calcChangeMembers, formView);
        }
        log.info("{} dupontItemList.processItemVar size:{} cost:{}ms", logPrefix, dupontItemList.size(),
                stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
        stepStopwatch.reset().start();
        // 新二维表变量变更
        List<CustomItem> table2ItemList = ModelHelper.getItems("table2", itemList);
        if (CollectionUtils.isNotEmpty(table2ItemList)
                && !ModelHelper.isBaseBox(canvasBox)
                && ModelHelper.isCalcQuery(calcType)
                && AnalysisCanvasConstants.OptType.CALC == optType) {
            table2ItemService.processItemVar(canvasBox, table2ItemList, filterItemList, calcChangeMembers, formView);
        }
        log.info("{} table2ItemList.processItemVar size:{} cost:{}ms", logPrefix, table2ItemList.size(),
                stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
        stepStopwatch.reset().start();

        //更新所有有变化的Sandbox成员,用以刷新
        ModelHelper.refreshChangeMembers(sliderItemList, calcChangeMembers);
        ModelHelper.refreshChangeMembers(reportItemList, calcChangeMembers);
        ModelHelper.refreshChangeMembers(dupontItemList, calcChangeMembers);
        ModelHelper.refreshChangeMembers(table2ItemList, calcChangeMembers);

        /*
         * 1. 进行item的数据查询条件解析;
         * 2. 查询数据;
         * 3. 获取查询结果，将各item数据刷新;
         * */
        Future<Void> itemFuture = AnalysisPools.ITEM_CALC_POOL.submit(() -> {
            Stopwatch itemStopwatch = Stopwatch.createStarted();
            List<QueryDto> queryList = new ArrayList<>(16);
            // 1. 进行item的数据查询条件解析
            ItemHelper.getInstance().buildQueryDim(canvasBox, itemList, filterItemList, queryList, optType, calcParam,
                    formView);
            log.info("{} buildQueryDim cost:{}ms", logPrefix, itemStopwatch.elapsed(TimeUnit.MILLISECONDS));
            itemStopwatch.reset().start();

            // 2. 查询数据
            QueryService.getInstance().calc(canvasBox, calcType, optType, queryList, calcParam);
            log.info("{} querySize:{} cost:{}ms", logPrefix, queryList.size(),
                    itemStopwatch.elapsed(TimeUnit.MILLISECONDS));
            itemStopwatch.reset().start();

            // 3. 处理查询结果
            ItemHelper.getInstance().processQueryResult(canvasBox, itemList, filterItemList, queryList, optType,
                    calcParam, formView);
            log.info("{} processQueryResult cost:{}ms", logPrefix, itemStopwatch.elapsed(TimeUnit.MILLISECONDS));
            itemStopwatch.reset().start();
            return null;
        }, RequestContext.getOrCreate());

        /*
         * 刷新报表单元数据
         * */
        Future<Void> reportItemFuture = AnalysisPools.ITEM_CALC_POOL.submit(() -> {
            Stopwatch itemStopwatch = Stopwatch.createStarted();
            ((ReportItemService) reportItemService).calc(reportItemList, canvasBox, filterItemList, calcType, optType,
                    calcParam, formView);
            log.info("{} reportItemList.calc size:{} cost:{}ms", logPrefix, reportItemList.size(),
                    itemStopwatch.elapsed(TimeUnit.MILLISECONDS));
            itemStopwatch.reset().start();
            return null;
        }, RequestContext.getOrCreate());

        // The waits are sequential, so the worst case is five minutes for each future, ten in all;
        // if the first get throws, the second future is not waited on and its task keeps running
        // on the pool.
        try {
            itemFuture.get(5, TimeUnit.MINUTES);
            reportItemFuture.get(5, TimeUnit.MINUTES);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.error(e.getMessage(), e);
            throw new AnalysisCanvasException(e, new ErrorCode("AnalysisService", e.getMessage()), e.getMessage());
        }

        log.info("{} complete cost:{}ms", logPrefix, totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Returns a new empty JSONObject when the cached value is missing or whitespace only. The
     * entry is removed before parsing, so a value that fails to parse is still gone from the
     * cache.
     */
    private JSONObject getCalcParam(IFormView formView) {
        final String paramStr = formView.getPageCache().get("calcParam");
        if (StringUtils.isNotBlank(paramStr)) {
            formView.getPageCache().remove("calcParam");
            return JSON.parseObject(paramStr);
        }

        return new JSONObject();
    }

    /**
     * Does nothing for a null or empty item list. With no saved box data only the filter items get
     * their options built; otherwise ItemHelper restores all items from the stored map.
     */
    public void getItemDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, IFormView formView) {
        if (CollectionUtils.isEmpty(itemList)) {
            return;
        }

        Map<String, String> boxData = AnalysisCanvasBoxDataService.getInstance().load(canvasBox.getId());
        if (boxData.isEmpty()) {
            List<CustomItem> filterItemList = ModelHelper.getItems("select", itemList);
            ModelHelper.buildOption(filterItemList, formView);
        } else {
            ItemHelper.getInstance().getDataFromBox(canvasBox, itemList, boxData, formView);
        }
    }

    /**
     * With no canvas found, the number "GPT_FORECAST" is used only in log lines and the item list
     * stays empty, so the final calc returns at once. The order matters: load item data, build and
     * save cover cells, run the rule chains, delete sandbox data in the cubes, clear
     * changeMembers, then recalculate.
     */
    public void coverData(long canvasId, long boxId, IFormView formView) {
        String traceId = RequestContext.get().getTraceId();
        String logPrefix = "AnalysisCanvas coverData traceId:" + traceId;

        String canvasName = "";
        String canvasNumber = "GPT_FORECAST";
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(canvasId);
        List<CustomItem> itemList = Collections.emptyList();
        if (canvas != null) {
            canvasName = canvas.getName();
            canvasNumber = canvas.getNumber();
            itemList = JSON.parseArray(canvas.getItem(), CustomItem.class);
        }

        ModelHelper.resetItems(itemList);

        // get box data
        AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(boxId);
        Map<String, String> boxData = AnalysisCanvasBoxDataService.getInstance().load(boxId);

        final Stopwatch totalStopwatch = Stopwatch.createStarted();
        log.info("{} start canvas:{}[{}] box:{}[{}]", logPrefix, canvasNumber, canvasId, canvasBox.getName(), boxId);

        ItemService filterItemService = ItemService.getInstance("select");
        List<CustomItem> filterItemList = ModelHelper.getItems("select", itemList);
        // Filter items are loaded first, with a null filter list, because the other four types are
        // handed filterItemList as context once it has been filled from boxData.
        filterItemService.getDataFromBox(filterItemList, canvasBox, null, boxData, formView);

        // 获取box中的item数据
        ItemService sliderItemService = ItemService.getInstance("slider");
        List<CustomItem> sliderItemList = ModelHelper.getItems("slider", itemList);
        sliderItemService.getDataFromBox(sliderItemList, canvasBox, filterItemList, boxData, formView);
        ItemService reportItemService = ItemService.getInstance("report");
        List<CustomItem> reportItemList = ModelHelper.getItems("report", itemList);
        reportItemService.getDataFromBox(reportItemList, canvasBox, filterItemList, boxData, formView);
        ItemService dupontItemService = ItemService.getInstance("dupontnode");
        List<CustomItem> dupontItemList = ModelHelper.getItems("dupontnode", itemList);
        dupontItemService.getDataFromBox(dupontItemList, canvasBox, filterItemList, boxData, formView);
        ItemService table2ItemService = ItemService.getInstance("table2");
        List<CustomItem> table2ItemList = ModelHelper.getItems("table2", itemList);
        table2ItemService.getDataFromBox(table2ItemList, canvasBox, filterItemList, boxData, formView);

        // build cover data
        Map<Long, Pair<Long, List<BGCell>>> sliderCoverDataMap = sliderItemService.buildCoverData(canvasBox, sliderItemList,
                filterItemList, formView);
        Map<Long, Pair<Long, List<BGCell>>> reportCoverDataMap = reportItemService.buildCoverData(canvasBox, reportItemList,
                filterItemList, formView);
        Map<Long, Pair<Long, List<BGCell>>> dupontCoverDataMap = dupontItemService.buildCoverData(canvasBox, dupontItemList,
                filterItemList, formView);
        Map<Long, Pair<Long, List<BGCell>>> table2CoverDataMap = table2ItemService.buildCoverData(canvasBox, table2ItemList,
                filterItemList, formView);

        // 执行覆写
        AtomicInteger coverDataCount = new AtomicInteger(0);
        Map<Long, Pair<Long, List<BGCell>>> coverDataMap = this.mergeCoverData(sliderCoverDataMap, reportCoverDataMap, dupontCoverDataMap, table2CoverDataMap);
        log.info("{} buildCoverData cost:{}ms", logPrefix, totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
        // Per dataset, the cells are saved first and the rule chain is then given only the cells
        // the save reports as changed. An empty list is logged but skips both the save and the
        // chain.
        coverDataMap.forEach((datasetId, pair) -> {
            Long modelId = pair.getLeft();
            List<BGCell> datas = pair.getRight();
            final Stopwatch started1 = Stopwatch.createStarted();
            log.info("{} doCover datas:{}", logPrefix, datas);
            if (CollectionUtils.isEmpty(datas)) {
                return;
            }
            coverDataCount.addAndGet(datas.size());
            SaveRequest request = new SaveRequest(modelId, datasetId, datas);
            SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
            List<BGCell> changedCells = saveBizTemplate.doService(request);
            log.info("{} doCoverSave modelId:{} datasetId:{} dataSize:{} cost:{}ms", logPrefix,
                    modelId, datasetId, datas.size(), started1.elapsed(TimeUnit.MILLISECONDS));
            started1.reset().start();

            // 触发规则链
            RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelId, changedCells,
                    RuleExecuteTypeEnum.ANALYSIS.getType());
            log.info("{} executeRuleChain modelId:{} datasetId:{} cost:{}ms", logPrefix,
                    modelId, datasetId, started1.elapsed(TimeUnit.MILLISECONDS));
            started1.reset().start();
        });

        // get datasets of analysisCube
        List<AnalysisCanvasDataset> canvasDatasetList = AnalysisCanvasDatasetService.getInstance().loadByBox(boxId);
        // reset analysis cube data
        canvasDatasetList.forEach(ds -> {
            try {
                long datasetId = ds.getDataset();
                Long modelId = this.getModelIdByDataset(datasetId);
                if (modelId == null) {
                    return;
                }

                final Stopwatch started1 = Stopwatch.createStarted();
                // set cube and call template
                OlapContext.setAnalysisContext(new AnalysisContext(ds.getAnalysisCubeId(), canvasId, boxId, ds.getSeq()));
                ShrekOlapServiceHelper.deleteData(modelId, datasetId, null, SysDimensionEnum.Sandbox.getNumber(),
                        SysDimensionEnum.Sandbox.getShortNumber() + ds.getSeq());
                log.info("{} reset analysisCube:{} cost:{}ms", logPrefix,
                        ds.getAnalysisCubeNum(), started1.elapsed(TimeUnit.MILLISECONDS));
                started1.reset().start();
            } finally {
                // clean cube info
                OlapContext.clearAnalysisContext();
            }
        });

        // 清除itemList中的changeMember数据
        sliderItemList.forEach(item -> {
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            varModel.setChangeMembers(null);
            ModelHelper.updateModel(item, varModel);
        });
        reportItemList.forEach(item -> {
            ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
            reportModel.setChangeMembers(null);
            ModelHelper.updateModel(item, reportModel);
        });
        dupontItemList.forEach(item -> {
            DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
            dupontModel.setChangeMembers(null);
            ModelHelper.updateModel(item, dupontModel);
        });
        table2ItemList.forEach(item -> {
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            tableModel.setChangeMembers(null);
            ModelHelper.updateModel(item, tableModel);
        });

        // refresh data of analysisBox
        Stopwatch started = Stopwatch.createStarted();
        // Refreshes the box by reusing calc with the edited items, calc type BASE and optType
        // CALC.
        this.calc(boxId, itemList, AnalysisCanvasConstants.CalcType.BASE, AnalysisCanvasConstants.OptType.CALC, formView);
        log.info("{} refresh analysisBox cost:{}ms", logPrefix, started.elapsed(TimeUnit.MILLISECONDS));
        started.reset().start();

        log.info("{} complete canvas:{}[{}] box:{}[{}] cost:{}ms", logPrefix, canvasNumber, canvasId, canvasBox.getName(),
                boxId, totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Reads the dataset through the cached loader; returns null when no "eb_dataset" record has
     * that id, otherwise the id of its model reference.
     */
    private Long getModelIdByDataset(long datasetId) {
        DynamicObject dyObject = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset");
        if (dyObject == null) {
            return null;
        }

        return dyObject.getLong("model.id");
    }

    /**
     * Combines the four per-type maps so each dataset is saved once. Example: slider
     * {A:(m1,[c1])}, report {A:(m1,[c2]), B:(m2,[c3])}, dupont {B:(m2,[c4])} gives A:(m1,[c1,c2])
     * from the loops. B:(m2,[c3]) is then added by putAll and becomes B:(m2,[c3,c4]) by merge. The
     * argument maps are changed: entries are removed from the last three.
     */
    private Map<Long, Pair<Long, List<BGCell>>> mergeCoverData(@NotNull Map<Long, Pair<Long, List<BGCell>>> sliderCoverDataMap,
                                                       @NotNull Map<Long, Pair<Long, List<BGCell>>> reportCoverDataMap,
                                                       @NotNull Map<Long, Pair<Long, List<BGCell>>> dupontCoverDataMap,
                                                       @NotNull Map<Long, Pair<Long, List<BGCell>>> table2CoverDataMap) {
        // A shallow copy: the pairs and lists are shared with the slider map, so the addAll calls
        // below extend the slider map's own lists, which must therefore be mutable.
        Map<Long, Pair<Long, List<BGCell>>> coverDataMap = new HashMap<>(sliderCoverDataMap);
        // 属于同一个dataset的数据放在一个list中
        coverDataMap.forEach((k, v) -> {
            // The model id of a dataset found in both maps is taken from the slider entry; the
            // report entry's cells are appended and the entry is removed, so it is not added again
            // later.
            Pair<Long, List<BGCell>> dataPair = reportCoverDataMap.remove(k);
            if (dataPair != null) {
                v.getRight().addAll(dataPair.getRight());
            }
        });
        coverDataMap.forEach((k, v) -> {
            Pair<Long, List<BGCell>> dataPair = dupontCoverDataMap.remove(k);
            if (dataPair != null) {
                v.getRight().addAll(dataPair.getRight());
            }
        });
        coverDataMap.forEach((k, v) -> {
            Pair<Long, List<BGCell>> dataPair = table2CoverDataMap.remove(k);
            if (dataPair != null) {
                v.getRight().addAll(dataPair.getRight());
            }
        });
        // What is left in the report, dupont and table2 maps are datasets absent from the slider
        // map; they are added, and cells of a dataset found in more than one of them are combined.
        if (MapUtils.isNotEmpty(reportCoverDataMap)) {
            // A plain putAll is enough here because every key also present in the slider map was
            // removed above.
            coverDataMap.putAll(reportCoverDataMap);
        }
        if (MapUtils.isNotEmpty(dupontCoverDataMap)) {
            // merge is needed from here on, since a leftover dupont or table2 dataset may already
            // have been added from the report map.
            dupontCoverDataMap.forEach((k, v) -> coverDataMap.merge(k, v, AnalysisService::joinCells));
        }
        if (MapUtils.isNotEmpty(table2CoverDataMap)) {
            table2CoverDataMap.forEach((k, v) -> coverDataMap.merge(k, v, AnalysisService::joinCells));
        }
        return coverDataMap;

    }

    /**
     * Builds a new list, so neither input list is changed; the model id comes from the entry
     * already in the map.
     */
    private static Pair<Long, List<BGCell>> joinCells(Pair<Long, List<BGCell>> first, Pair<Long, List<BGCell>> second) {
        List<BGCell> cells = new ArrayList<>(first.getRight());
        cells.addAll(second.getRight());
        return Pair.of(first.getLeft(), cells);
    }
}
