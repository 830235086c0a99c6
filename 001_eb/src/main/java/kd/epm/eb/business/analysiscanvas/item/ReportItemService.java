/*
 * Serves analysis-canvas items backed by a budget report template. For each item it reads the
 * ReportModel through ModelHelper and rebuilds the template from the form's page cache under keys
 * ending in the item id. It then picks a fixed or dynamic report service to run calculation,
 * variable handling, cover-data collection and cell-to-member lookup. Only each item's
 * changeMembers are persisted into, and restored from, the sandbox box data. Changes to a
 * ReportModel reach the item only through ModelHelper.updateModel, so every mutating path ends
 * with that call.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxDataService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBoxData;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.query.report.AbstractReportService;
import kd.epm.eb.business.analysiscanvas.query.report.DynamicReportService;
import kd.epm.eb.business.analysiscanvas.query.report.FixReportService;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no state besides the logger, so one instance can serve any canvas; every call works on the
 * CustomItem list it is given.
 */
public class ReportItemService extends AbstractItemService {

    private static final Log log = LogFactory.getLog(ReportItemService.class);

    /**
     * Runs each item independently: items whose template cannot be parsed from the page cache are
     * skipped without any message, and an AnalysisCanvasException marks only the failing item with
     * code 1 and the exception text. formView must not be null, since the template is read from
     * its page cache. Persistence happens once after the loop, for all items in the list,
     * including skipped or failed ones.
     */
    public void calc(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList,
                     AnalysisCanvasConstants.CalcType calcType, AnalysisCanvasConstants.OptType optType, JSONObject calcParam, IFormView formView) {
        itemList.forEach(item -> {
            ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
            ITemplateModel templateModel = getTemplateModel(item.getId(), reportModel, formView);

            if (templateModel == null) {
                return;
            }

            try {
                AbstractReportService reportService = getReportService(item.getId(), canvasBox, templateModel, reportModel, formView);
                reportService.calc(canvasBox, calcType, optType, calcParam);
                // Reached only when calc succeeded, so a failed item keeps the model it had before
                // this call.
                ModelHelper.updateModel(item, reportModel);
            } catch (AnalysisCanvasException e) {
                item.setCode(1);
                item.setMsg(e.getMessage());
            }
        });
        // Whether this optType writes to the box is decided by ModelHelper, not here.
        if (ModelHelper.needSaveIntoBox(optType)) {
            this.saveDataIntoBox(canvasBox, itemList, formView);
        }
    }

    @Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {
        // The item ids both query existing box rows and scope the delete below; boxDataMap is
        // keyed by item id.
        List<String> itemListId = itemList.stream().map(CustomItem::getId).collect(Collectors.toList());
        Map<String, AnalysisCanvasBoxData> boxDataMap = AnalysisCanvasBoxDataService.getInstance().querySandboxData(canvasBox.getId(), itemListId);

        List<AnalysisCanvasBoxData> saveItemDataList = new ArrayList<>(itemList.size());
        itemList.forEach(item -> {
            AnalysisCanvasBoxData analysisCanvasBoxData = boxDataMap.get(item.getId());
            // Reuses the stored row for an item when one exists; otherwise a new row is built for
            // this canvas, box and item with no data yet.
            if (analysisCanvasBoxData == null) {
                analysisCanvasBoxData = AnalysisCanvasBoxDataService.getInstance().buildModel(canvasBox.getCanvasId(), canvasBox.getId(), item.getId(), null);
            }
            ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
            // Only changeMembers is stored, e.g. {"changeMembers":[{...},{...}]}; commands,
            // changed cells and report data are not kept in the box.
            JSONObject jsonObject = new JSONObject();
            jsonObject.fluentPut("changeMembers", reportModel.getChangeMembers());
            analysisCanvasBoxData.setData(jsonObject.toJSONString());
            saveItemDataList.add(analysisCanvasBoxData);
        });
        // The delete runs before the save and is given the rows about to be saved along with the
        // box id and item ids.
        AnalysisCanvasBoxDataService.getInstance().deleteByBoxIdAndItemIds(canvasBox.getId(), itemListId, saveItemDataList);
        AnalysisCanvasBoxDataService.getInstance().save(saveItemDataList);
    }



    @Override
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, Map<String, String> boxData, IFormView formView) {
        itemList.forEach(item -> {
            ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
            reportModel.setChangeMembers(null);
            JSONObject jsonObject = JSONObject.parseObject(boxData.get(item.getId()));
            if (jsonObject != null) {
                // The refreshDataRows page-cache entry for this item is removed only when stored
                // data exists for it.
                String pageCacheKeySuffix = "_" + item.getId();
                if (formView != null) {
                    formView.getPageCache().remove("refreshDataRows" + pageCacheKeySuffix);
                }
                // A malformed array is logged and leaves changeMembers null, so one bad entry does
                // not stop the other items from being restored.
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("changeMembers");
                    if (jsonArray != null) {
                        // Each array element is cast unchecked to a map; fastjson parses nested
                        // objects as JSONObject, which implements Map.
                        List<Map<String, Object>> changeMembers = jsonArray.stream().map(data -> (Map<String, Object>) data).collect(Collectors.toList());
                        reportModel.setChangeMembers(changeMembers);
                    }
                } catch (Exception e) {
                    ReportItemService.log.error(e.getMessage(), e);
                }
            }
            ModelHelper.updateModel(item, reportModel);
        });
    }

    @Override
    public void clearItemValue(List<CustomItem> itemList) {
        itemList.forEach(item -> {
            ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
            reportModel.setCommands(null);
            reportModel.setChangeCells(null);
            reportModel.setData(null);
            reportModel.setChangeMembers(null);
            ModelHelper.updateModel(item, reportModel);
        });
    }



    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
        itemList.forEach(item -> {
            ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
            Long modelId = IDUtils.toLong(reportModel.getModel());
            Long datasetId = IDUtils.toLong(reportModel.getDataset());
            // Cache lookup for the item's model, shared by the view and member quotes below.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

            // item对数据集的引用
            quotes.add(new MemberQuoteDao(modelId,
                    0L,
                    0L,
                    datasetId,
                    MemberTypeEnum.DATASET,
                    MemberQuoteResourceEnum.AnalysisCanvas,
                    canvasId));

            // Item对维度的引用
            JSONObject dimensionViews = reportModel.getDimensionViews();
            // The item's saved views, keyed by dimension number, so the quotes match the views the
            // item actually uses.
            Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
            List<MemberQuoteDao> viewQuoteDao = QuoteBuilder.buildView(modelId,
                    datasetId,
                    viewMap,
                    MemberQuoteResourceEnum.AnalysisCanvas,
                    canvasId,
                    modelCache);
            if (CollectionUtils.isNotEmpty(viewQuoteDao)) {
                quotes.addAll(viewQuoteDao);
            }

            // Item对维度成员的引用
            reportModel.getDims().forEach(dim -> {
                // Only dims with the S flag produce a member quote, and only their first member is
                // used, so such a dim must hold at least one member or get(0) throws.
                if (dim.getS()) {
                    String dimNumber = dim.getDim();
                    String memNumber = dim.getMems().get(0).getNum();
                    // The member is resolved in the item's saved view for that dimension; the item
                    // name is passed to the lookups along with the keys.
                    long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
                    Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
                    Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memNumber);

                    quotes.add(new MemberQuoteDao(modelId,
                            datasetId,
                            dimension.getId(),
                            member.getId(),
                            MemberQuoteResourceEnum.AnalysisCanvas,
                            canvasId));
                }
            });
        });
    }

    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
    }

    @Override
    public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, Object> calcChangeMembers, IFormView formView) {
        itemList.forEach(item -> {
            String itemId = item.getId();
            ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
            ITemplateModel templateModel = getTemplateModel(itemId, reportModel, formView);
            if (templateModel == null) {
                return;
            }

            AbstractReportService reportService = getReportService(itemId, canvasBox, templateModel, reportModel, formView);
            reportService.processItemChangeMember(canvasBox, reportModel, templateModel, calcChangeMembers);
            reportModel.setChangeCells(null);
            ModelHelper.updateModel(item, reportModel);
        });
    }



    @Override
    public Map<Long, Pair<Long, List<BGCell>>> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, IFormView formView) {
        Map<Long, Pair<Long, List<BGCell>>> bizModelDataMap = new HashMap<>(4);
        itemList.forEach(item -> {
            String itemId = item.getId();
            ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
            ITemplateModel templateModel = getTemplateModel(itemId, reportModel, formView);

            if (templateModel == null) {
                return;
            }

            Long modelId = IDUtils.toLong(reportModel.getModel());
            Long datasetId = IDUtils.toLong(reportModel.getDataset());
            // The entry is created before the service is asked for cells, so a dataset whose items
            // return no cells still maps to an empty list; items without a parsable template add
            // no entry.
            Pair<Long, List<BGCell>> pair = bizModelDataMap.computeIfAbsent(datasetId, k -> Pair.of(modelId, new ArrayList<>(16)));
            List<BGCell> bgCells = pair.getRight();

            AbstractReportService reportService = getReportService(itemId, canvasBox, templateModel, reportModel, formView);
            List<BGCell> coverData = reportService.getCoverData(reportModel);
            if (CollectionUtils.isNotEmpty(coverData)) {
                bgCells.addAll(coverData);
            }
        });

        return bizModelDataMap;
    }

    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList, JSONObject reqParam, IFormView formView) {
        ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);

        Long modelId = IDUtils.toLong(reportModel.getModel());
        Long datasetId = IDUtils.toLong(reportModel.getDataset());

        JSONObject dimensionViews = reportModel.getDimensionViews();
        Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);

        String itemId = item.getId();
        ITemplateModel templateModel = getTemplateModel(itemId, reportModel, formView);

        if (templateModel == null) {
            return null;
        }

        AbstractReportService reportService = getReportService(itemId, canvasBox, templateModel, reportModel, formView);
        Map<String, kd.epm.eb.common.ebcommon.common.Pair<Boolean, BigDecimal>> unitSetting = OlapQuerySync.getUnitSettings(templateModel);
        // Converts the platform pair into a commons Pair and turns its BigDecimal into text, e.g.
        // (true, 10000) becomes (true, "10000").
        Map<String, Pair<Boolean, String>> unitSettingMap = unitSetting.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v -> {
            kd.epm.eb.common.ebcommon.common.Pair<Boolean, BigDecimal> pair = v.getValue();
            return Pair.of(pair.p1, pair.p2.toString());
        }));

        // A blank data unit on the template base info is reported as "0".
        String dataUnit = StringUtils.isNotBlank(templateModel.getTemplateBaseInfo().getDataunit()) ? templateModel.getTemplateBaseInfo().getDataunit() : "0";

        DimInfoDto dto = new DimInfoDto();
        dto.setModelId(modelId);
        dto.setDatasetId(datasetId);
        dto.setTemplateId(IDUtils.toLong(reportModel.getTempId()));
        dto.setViewMap(viewMap);
        dto.setDataUnit(dataUnit);
        dto.setUnitSetting(unitSettingMap);

        // A missing or false "range" falls to the single-cell branch; missing coordinate keys read
        // as 0 through getIntValue.
        Boolean rangeFlag = reqParam.getBoolean("range");
        if (BooleanUtils.isTrue(rangeFlag)) {
            int startRow = reqParam.getIntValue("startRow");
            int endRow = reqParam.getIntValue("endRow");
            int startCol = reqParam.getIntValue("startCol");
            int endCol = reqParam.getIntValue("endCol");

            Set<String> rowDimSet = new HashSet<>(10);
            List<Map<String, String>> memberInfoList = new ArrayList<>((endRow + 1 - startRow) * (endCol + 1 - startCol));
            // Walks the inclusive rectangle row by row, e.g. rows 2..3 and cols 1..2 give four
            // member maps in the order (2,1),(2,2),(3,1),(3,2); rowDimSet is the union of the row
            // dimensions of those cells.
            for (int row = startRow; row <= endRow; row++) {
                for (int col = startCol; col <= endCol; col++) {
                    Map<String, String> memberInfo = reportService.getMemberMapByCell(row, col);
                    memberInfoList.add(memberInfo);

                    Set<String> rowDim = reportService.getRowDim(row, col);
                    if (CollectionUtils.isNotEmpty(rowDim)) {
                        rowDimSet.addAll(rowDim);
                    }
                }
            }

            dto.setRowDimSet(rowDimSet);
            dto.setMemberInfoList(memberInfoList);
        } else {
            // Describes a single cell only; rowDimSet and memberInfoList are not set in this
            // branch.
            int row = reqParam.getIntValue("row");
            int col = reqParam.getIntValue("col");

            Map<String, String> memberInfo = reportService.getMemberMapByCell(row, col);
            dto.setMemberInfo(memberInfo);
        }

        return dto;
    }

    /**
     * Rebuilds the template from two page-cache entries for the item: the template-model JSON and
     * the BgTemplate base info. It returns null only when the model entry does not parse. The base
     * info is attached unconditionally, and later getReportService reads it, so that entry must
     * parse too.
     */
    private ITemplateModel getTemplateModel(String itemId, ReportModel reportModel, IFormView formView) {
        String templateData = formView.getPageCache().get("templateModelCacheKey_" + itemId);
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templateData);
        if (templateModel == null) {
            return null;
        }
        String templateBaseData = formView.getPageCache().get("templateBaseCacheKey_" + itemId);

        BgTemplate bgTemplate = JSON.parseObject(templateBaseData, BgTemplate.class);

        templateModel.setTemplateBaseInfo(bgTemplate);

        // 将模板的维度视图重置为保存的视图
        templateModel.setDimemsionViews(ModelHelper.getViewMap(reportModel.getDimensionViews()));

        return templateModel;
    }

    @NotNull
    private AbstractReportService getReportService(String itemId, AnalysisCanvasBox canvasBox, ITemplateModel templateModel, ReportModel reportModel, IFormView formView) {
        String templateType = String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype());
        AbstractReportService reportService;
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(templateType)) {
            reportService = new FixReportService(itemId, canvasBox, reportModel, templateModel, formView);
        } else {
            reportService = new DynamicReportService(itemId, canvasBox, reportModel, templateModel, formView);
        }
        return reportService;
    }

}
