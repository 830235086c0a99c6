package kd.epm.eb.formplugin.report.reportview;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.adjustdecompose.BasedataUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.excel.report.ExcelFixReportProcess;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport {
    protected ITemplateModel templateModel = null;

    private Log logger = LogFactory.getLog(FixReportProcess.class);

    public void orderByCustom(Object param) {

        Map<String, Object> sortMap = getSortDimnumber(true);
        // Exactly two entries are expected: "dimList" and "areaIndex". Any other size means the
        // selection has nothing to sort.
        if (sortMap != null && sortMap.size() == 2) {
            List<String> dimList = (List<String>) sortMap.get("dimList");
            if (CollectionUtils.isNotEmpty(dimList)) {
                FormShowParameter form = new FormShowParameter();
                form.setFormId("eb_report_customsort");
                form.getOpenStyle().setShowType(ShowType.Floating);
                // The close callback goes to the parent plugin when embedded, otherwise to the
                // first plugin on the view, so the "customSort" result reaches the plugin that
                // owns the report.
                IFormPlugin callBackPlugin = this.parentPlugin != null ? this.parentPlugin : (IFormPlugin) ((FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class)).getPlugIns().get(0);
                CloseCallBack closeCallBack = new CloseCallBack(callBackPlugin, "customSort");
                form.setCloseCallBack(closeCallBack);

                String historyInfo = getPageCache().get(getSortInfoKey());
                if (StringUtils.isNotEmpty(historyInfo)) {
                    Map<String, List<Map<String, Object>>> sortInfoMap = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(historyInfo, Map.class);
                    // Sort history is stored per area index, so only the current area's entries
                    // are offered.
                    List<Map<String, Object>> sortInfo = sortInfoMap.get(sortMap.get("areaIndex"));
                    if (CollectionUtils.isNotEmpty(sortInfo)) {
                        List<Map<String, Object>> temp = new ArrayList<>(sortInfo.size());
                        for (Map<String, Object> map : sortInfo) {
                            // Only entries the user marked custom are passed back as history; they
                            // are ordered by their "index" so the dialog shows them in the saved
                            // sequence.
                            if (map.containsKey("custom") && (boolean) map.get("custom")) {
                                temp.add(map);
                            }
                        }
                        if (temp.size() > 0) {
                            temp.sort((a, b) -> Integer.compare((int) a.get("index"), (int) b.get("index")));
                            form.setCustomParam("historyInfo", SerializationUtils.toJsonString(temp));
                        }
                    }

                }
                form.setCustomParam("sortMap", SerializationUtils.toJsonString(sortMap));
                form.setCustomParam("modelid", getTemplateModel().getModelId());
                form.setCaption(ResManager.loadKDString("排序设置", "FixReportProcess_32", "epm-eb-formplugin"));
                getView().showForm(form);
            }

        }
    }

    public void orderByDesc(Object param) {
        Map<String, Object> sortMap = getSortDimnumber(false);
        String sortInfo = getPageCache().get(getSortInfoKey());
        if (sortMap != null && sortMap.size() == 2) {
            List<String> dimList = (List<String>) sortMap.get("dimList");
            String areaIndex = (String) sortMap.get("areaIndex");
            if (CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
                List<FixReportSortDiminfoDto> sortDtoList = new ArrayList<>(dimList.size());
                for (int i = 0; i < dimList.size(); i++) {
                    // Descending order replaces any previous sort of this area with one entry per
                    // dimension, indexed by position in dimList; sorts stored for other areas are
                    // kept.
                    FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto("1", "0", i, dimList.get(i), false);
                    sortDtoList.add(temp);
                }
                // Existing sort info is merged rather than overwritten so other areas keep their
                // order.
                if (StringUtils.isNotEmpty(sortInfo)) {
                    Map<String, List<FixReportSortDiminfoDto>> map = (Map<String, List<FixReportSortDiminfoDto>>) SerializationUtils.fromJsonString(sortInfo, Map.class);
                    map.put(areaIndex, sortDtoList);
                    getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
                } else {
                    Map<String, List<FixReportSortDiminfoDto>> map = new HashMap<>(16);
                    map.put(areaIndex, sortDtoList);
                    getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
                }
                refreshBySortChange();
            }
        }
    }

    // 高级调整日志
    public void openAdjuestmementLogPage(Object param) {
        showAdjustTrialPage(true, true);
    }

    public void showAdjustTrialPage(boolean isExecCheck, boolean isRecord) {
        try {
            Long modelId = getTemplateModel().getModelId();
            BgTemplate templateBaseInfo = getTemplateBaseInfo();
            // The parent-organization check is skipped for log viewing; with no template it checks
            // with id 0.
            if (!isRecord && ApproveOptimization.getInstance().isParentEntityInApprove(this.getView(), templateBaseInfo != null ? templateBaseInfo.getId().longValue() : 0L, modelId)) {
                throw new KDBizException(ResManager.loadKDString("上级组织报表已提交，不允许进行审批调整", "Fn_25", "epm-eb-formplugin"));
            }
            FormShowParameter parameter = new FormShowParameter();
            if (isExecCheck) {
                ReportAdjustUtils.loadDynamicDimenData(parameter, modelId, getTemplateModel());
                parameter.setCustomParam("reportProcessId", getProcessId());
                Long approveBillId = getApproveBillId();
                // Falls back to looking the approve bill up by report process when the view has
                // none.
                if (IDUtils.isNull(approveBillId)) {
                    approveBillId = getApproveBillIdByReportProcessId(getProcessId());
                }
                parameter.setCustomParam("approveBillId", approveBillId);
                parameter.setCustomParam("taskApproveBill", approveBillId);
                loadTableData(parameter, isRecord);
            }
            visitNewPage(parameter, isRecord, this.parentPlugin == null ? this : this.parentPlugin);
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());

        }
    }

    private void loadTableData(FormShowParameter parameter, boolean isRecord) {
        // 需要调整的区域字段信息
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long modelId = getSpreadManager().getModelobj().getId();
        Long bizModelId = 0L;
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            bizModelId = templateBaseInfo.getBizModel();
            datasetId = templateBaseInfo.getDatasetID();
        }
        int startCol = getSpreadSelector().getStartCol();
        int endCol = getSpreadSelector().getEndCol();
        int startRow = getSpreadSelector().getStartRow();
        int endRow = getSpreadSelector().getEndRow();
        List<Map<String, String>> selectedDimensions = new ArrayList<>(10);
        List<Map<String, String>> selectedDimViewMap = new ArrayList<>(10);
        AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
        Set<String> rowSet = new LinkedHashSet<>(10);
        Set<String> colSet = new LinkedHashSet<>(10);
        // Every cell in the selected rectangle must sit in a data area with row and column
        // partition dimensions and resolvable members; the first cell that fails aborts the whole
        // load with an exception.
        for (int i = startRow; i <= endRow; i++) {
            int j = startCol;

            while (j <= endCol) {
                AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(i, j);
                // The prefix is the spreadsheet-style position of the current cell, so every error
                // below names the cell that failed.
                indexName = BasedataUtil.loadIndexName(j, i) + ":";
                if (areaInfo == null || areaInfo.getMultiAreaManager() == null) {
                    String msg = ResManager.loadKDString("无效数据区域", "Fn_19", "epm-eb-formplugin");
                    throw new KDBizException(indexName + msg);
                }
                List<String> rowpartitionDims = areaInfo.getMultiAreaManager().getRowpartitionDims();
                // Row and column members are looked up by offset inside the area, so the absolute
                // row and column are converted using the area's start.
                Map<String, CellDimMember> rowpartitionDimMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(i - areaInfo.getRow_start());
                if (rowpartitionDims == null || rowpartitionDims.size() == 0 || rowpartitionDimMems == null || rowpartitionDimMems.isEmpty()) {
                    String msg = ResManager.loadKDString("缺少行维数据", "FixReportProcess_18", "epm-eb-formplugin");
                    throw new KDBizException(indexName + msg);
                }
                List<String> colpartitionDims = areaInfo.getMultiAreaManager().getColpartitionDims();
                Map<String, CellDimMember> colpartitionDimMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(j - areaInfo.getCol_start());
                if (colpartitionDims == null || colpartitionDims.size() == 0 || colpartitionDimMems == null || colpartitionDimMems.isEmpty()) {
                    String msg = ResManager.loadKDString("缺少列维数据", "FixReportProcess_17", "epm-eb-formplugin");
                    throw new KDBizException(indexName + msg);
                }
                Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
                if (dimenData == null || dimenData.isEmpty()) {
                    String msg = ResManager.loadKDString("无效数据区域", "Fn_19", "epm-eb-formplugin");
                    throw new KDBizException(indexName + msg);
                }
                // Permission and parent/child checks apply only to a real adjustment; opening the
                // adjustment log skips them.
                if (!isRecord) {
                    try {
                        // 权限校验
                        ReportAdjustUtils.canAdjust(modelCacheHelper, bizModelId, datasetId, dimenData, adjustParam, getSpreadManager().getReportProcessId());
                        // 维度上下级关系校验
                        ReportAdjustUtils.checkDimsRelation(this.getView(), modelCacheHelper, dimenData, this.getSpreadManager());
                    } catch (KDBizException e) {
                        throw new KDBizException(indexName + e.getMessage());
                    }
                }
                Map<String, Long> dimemsionViews = templateModel.getDimensionView();
                Map<String, String> dimViewMap = ReportAdjustUtils.getDimViewMapFix(dimemsionViews, dimenData, modelCacheHelper, areaInfo.getMultiAreaManager().getAreaIndex());
                selectedDimensions.add(dimenData);
                selectedDimViewMap.add(dimViewMap);
                // LinkedHashSet keeps the first-seen order of dimensions and drops duplicates
                // across cells in different areas.
                rowSet.addAll(rowpartitionDims);
                colSet.addAll(colpartitionDims);
                j++;
            }

        }

        // The parent/child check runs once over all selected cells together, after every cell has
        // passed its own checks. The message prefix is the position of the last cell visited, not
        // of a related pair.
        if (!isRecord && AdjustServiceHelper.hasRelationShip(modelId, selectedDimensions)) {
            String fn9 = ResManager.loadKDString("当前单元格之间存在上下级关系，不允许同时进行调整", "Fn_9", "epm-eb-formplugin");
            throw new KDBizException(indexName + fn9);
        }
        Map<String, List<String>> rowAndCol = new HashMap<>(16);
        rowAndCol.put("cols", new ArrayList<>(colSet));
        rowAndCol.put("rows", new ArrayList<>(rowSet));
        // When trylocks returns true, every lock taken so far is released and the dialog parameter
        // is left without table data; the caller still opens the page.
        if (!isRecord && ReportAdjustUtils.trylocks(modelId, selectedDimensions, this::addLockKey)) {
            ReportAdjustUtils.unlock(this.dLockList);
            return;
        }
        ReportAdjustUtils.dealAdjustParameter(parameter, selectedDimensions, selectedDimViewMap, rowAndCol, getDataUnit());
    }

    public Map<String, String> getDimenDataLocalCache(Long datasetId, int i, int j) {
        Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
        String dimenStr = pageViewDims.values().stream().map(pageViewDimMember -> pageViewDimMember.getNumber()).collect(Collectors.joining());
        // The cache key is datasetId, then every page-view member number joined with no separator,
        // then row and column, all joined by "_"; for example dataset 5, page members A and B,
        // cell (3,2) gives "5_AB_3_2". Changing a page member makes a new key, so stale cell
        // members are not reused.
        String join = String.join("_", datasetId.toString(), dimenStr, String.valueOf(i), String.valueOf(j));
        Map<String, String> dimenData = (Map) cacheDimenData.get(join); // key: datasetId_pageDimStr_i_j
        // An empty cached map counts as a miss, so a cell that resolved to no members is looked up
        // again every time rather than remembered as empty.
        if (dimenData == null || dimenData.size() == 0) {
            dimenData = getMemberMapByCell(i, j);
            cacheDimenData.put(join, dimenData);
        }
        return dimenData;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        logger.info("FixReportProcess.confirmCallBack {}", key);
        if ("repeat_confirm".equals(key)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            boolean fromExcel = this instanceof ExcelFixReportProcess;
            // excel and common callback result is inverse
            if (fromExcel ? result.getValue() == MessageBoxResult.Cancel.getValue() : result.getValue() == MessageBoxResult.Yes.getValue()) {
                String areaStyleListStr = getView().getPageCache().get("areaStyleListCacheKey");

                if (StringUtils.isEmpty(areaStyleListStr)) {
                    return;
                }
                // The cached styles are removed before they are applied, so a second confirmation
                // cannot undo twice.
                List<AreasStyle> areasStyleList = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(areaStyleListStr);

                getView().getPageCache().remove("areaStyleListCacheKey");
                //提交到前端执行撤销动作
                spreadContainer.setCellStyle(areasStyleList);
                getPageCache().remove("floatMembers");
            } else if (fromExcel ? result.getValue() == MessageBoxResult.Yes.getValue() : result.getValue() == MessageBoxResult.Cancel.getValue()) {
                // Saving pasted float rows must happen before the cell data is saved so the new
                // members exist when the values are written.
                String floatMembers = getPageCache().get("floatMembers");
                if (StringUtils.isNotEmpty(floatMembers)) {
                    List<FloatRows> floatRows = (List<FloatRows>) SerializationUtils.deSerializeFromBase64(floatMembers);
                    saveFloatInfo(floatRows);
                }
                confirmSave();

            }
        } else if ("confirmSort".equals(key)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Yes saves the pending data before the view is refreshed for the new sort; otherwise
            // edits are discarded by clearing the modified flag first.
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                super.saveReportData();
                // 保存后刷新视图
                refreshSperadView();
            } else {
                this.setModified(false);
                refreshSperadView();
            }
        }
    }


    private void confirmSave() {
        // 待保存的预算数据
        List<BGCell> datas = (List<BGCell>) SerializationUtils.deSerializeFromBase64(getPageCache().get("repeat_cells_CacheKey"));

        try {
            saveToOlap(datas);
        } catch (Exception e) {
            logger.error(e);
            writeLog(ResManager.loadKDString("报表保存", "FixReportProcess_4", "epm-eb-formplugin"), ResManager.loadKDString("Olap保存失败", "FixReportProcess_7", "epm-eb-formplugin"));
            throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin", ThrowableHelper.getMessage(e)));
        }

        // 刷新spread视图
        refreshSpreadAfterSave();
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0", "epm-eb-formplugin"));
    }

    // 快速新增 参数
    public void quickAddNew(Object param) {
        if (param instanceof Map && ((Map) param).get("cell") instanceof Map) {
            Map<String, Object> cell = (Map<String, Object>) ((Map) param).get("cell");
            Integer r = (Integer) cell.get("r");
            Integer c = (Integer) cell.get("c");
            Object v = cell.get("v");
            // Nothing happens unless the row, column and a non-blank value are all present.
            if (r == null || c == null || v == null || StringUtils.isEmpty(String.valueOf(v).trim())) return;

            AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(r, c);
            if (areaInfo == null) return;

            ECell scopeCell = areaInfo.getMultiAreaManager().getScopeCell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
            if (scopeCell != null) {
                IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) scopeCell.getUserObject("scope");
                IDimension dimension = dimensionEntry.getDimension();
                String parentNum = dimensionEntry.getDefaultParentNum();
                // Quick add applies only to a scope cell whose dimension has a default parent
                // member.
                if (dimension != null && parentNum != null) {
                    String dimNumber = dimension.getNumber();
                    Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
                    Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimNumber, areaInfo.getMultiAreaManager().getAreaIndex());

                    FloatPasteInfo floatPasteInfo = new FloatPasteInfo();
                    floatPasteInfo.setDimNumber(dimNumber);
                    floatPasteInfo.setViewId(viewId);
                    floatPasteInfo.setPosition(new Point(c, r).toString());
                    floatPasteInfo.setPasteValue(String.valueOf(v));
                    floatPasteInfo.setParentNumber(parentNum);
                    // 检查是否存在：0 不存在，1 已存在
                    int isExist = checkIsExistProperty(v, parentNum, dimNumber);
                    floatPasteInfo.setCheckResult(isExist);
                    // The info is marked to be dealt with and carries the area index so the
                    // confirmation form applies it to the right area.
                    floatPasteInfo.setDeal(1);
                    floatPasteInfo.setAreaIndex(areaInfo.getMultiAreaManager().getAreaIndex());

                    List<FloatPasteInfo> floatPasteInfos = Lists.newArrayList(floatPasteInfo);

                    FloatPasteCheckPlugin floatPasteCheckPlugin = new FloatPasteCheckPlugin();
                    floatPasteCheckPlugin.setModelId(this.getTemplateModel().getModelId());
                    floatPasteCheckPlugin.setModelCacheHelper(this.getModelCacheHelper());
                    try {
                        FormShowParameter form = createForm(floatPasteInfos);
                        this.getView().showForm(form);
                    } catch (Exception e) {
                        this.getView().showErrorNotification(e.getMessage());
                    }
                }
            }
        }
    }

    private int checkIsExistProperty(Object v, String parentNum, String dimNumber) {
        int isExist = 0;
        if (StringUtils.isNotEmpty(dimNumber) && StringUtils.isNotEmpty(parentNum)) {
            QFilter qFilter = new QFilter("model", "=", this.getTemplateModel().getModelId());
            // Members are matched by long-number prefix: with the dimension itself as parent the
            // pattern is "dim!%", otherwise "dim!%parent!%", so only members below that parent
            // path are searched.
            QFilter qFilter2 = new QFilter("longnumber", "like", parentNum.equals(dimNumber) ? dimNumber + "!%" : dimNumber + "!%" + parentNum + "!%");
            QFilter and = qFilter.and(qFilter2);
            Map<Object, DynamicObject> epm_userdefinedmembertrees = BusinessDataServiceHelper.loadFromCache("epm_userdefinedmembertree", "propertyvalue,customselected,propertyentry,longnumber,number,name,fullname,model", and.toArray());
            if (epm_userdefinedmembertrees != null && epm_userdefinedmembertrees.size() > 0) {
                for (DynamicObject epm_userdefinedmembertree : epm_userdefinedmembertrees.values()) {
                    // A match is on the localized display name equal to the entered text, not on
                    // the member number; the first match stops the search.
                    String name = epm_userdefinedmembertree.getLocaleString("name") != null ? epm_userdefinedmembertree.getLocaleString("name").getLocaleValue() : null;
                    if (name != null) {
                        if (name.equals(String.valueOf(v))) {
                            isExist = 1;
                            break;
                        }
                    }
                }
            }
        }
        return isExist;
    }

}
