package kd.epm.eb.formplugin.report.reportview;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.PeriodDistributionCommand;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin
        implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport {

    protected ITemplateModel templateModel = null;

    private Log logger = LogFactory.getLog(FixReportProcess.class);

    /**
     * 选中单元格所在区域的行成员  键：维度编码， 值：成员编码
     *
     * @return
     */
    public Map<String, String> getRowMemberMapByCell() {
        Map<String, String> dimMap = new LinkedHashMap<>(16);
        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
        // A negative relative row or column means the selected cell lies outside the area body, so
        // an empty map is returned rather than members of some other row.
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return dimMap;
        }
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
        Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager()
                .getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
        if (rowMems != null) {
            dimMemberMap.putAll(rowMems);
        }
        // Collectors.toMap rejects null values, so a missing member is mapped to an empty string;
        // this also makes the result a plain map rather than keeping the insertion order of the
        // LinkedHashMap above.
        dimMap = dimMemberMap.entrySet().stream()
                .collect(Collectors.toMap(key -> key.getKey(),
                        value -> value.getValue() == null ? "" : value.getValue().getDimMemberNumber()));

        return dimMap;
    }


    /**
     * 获取浮动维度列表
     *
     * @return
     */
    public List<String> getRowFloatDimByCell() {
        List<String> dimList = new ArrayList<>(16);
        Map<String, ECell> dimCellMap = getRowFloatDimCellByCell();
        if (dimCellMap == null || dimCellMap.size() == 0) {
            return dimList;
        }
        dimList = dimCellMap.keySet().stream().collect(Collectors.toList());
        return dimList;
    }

    /**
     * 获取浮动维度单元格对应map
     *
     * @return
     */
    public Map<String, ECell> getRowFloatDimCellByCell() {
        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();
        return getRowFloatDimCellByCell(row, col);
    }


    public Map<String, ECell> getRowFloatDimCellByCell(int row, int col) {
        Map<String, ECell> dimCellMap = new LinkedHashMap<>(16);
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return dimCellMap;
        }

        List<ECell> rowCells = areaInfo.getMultiAreaManager().getData().getDataSheet().getRow(areaInfo.getRelativerow());
        String dimNum = "";
        for (ECell rowCell : rowCells) {
            if (rowCell != null && rowCell.isFloatCell()) {
                // Float cells are keyed by dimension number, so if two float cells in one row
                // resolve to the same dimension, the later cell replaces the earlier one.
                dimNum = getDimByAreaInfo(areaInfo, rowCell.getRow(), rowCell.getCol());
                dimCellMap.put(dimNum, rowCell);
            }
        }

        return dimCellMap;
    }


    /**
     * 维度属性重新加载名称
     */
    public void resetDimPropertyName() {
        try {
            ITemplateModel templateModel = getTemplateModel();

            // Area settings and multi-area managers are matched by list index, so both lists must
            // be kept in the same order and have the same length.
            for (int i = 0; i < templateModel.getAreaRanges().size(); i++) {
                IMultiAreaSetting multiAreaSetting = templateModel.getAreaRanges().get(i);
                MultiAreaManager areaManager = getSpreadManager().getMultiAreaManager().get(i);

                Map<String, List<PropertyObj>> newPropertyMap = TemplateHelper.reloadHeadDimensionPropertys(templateModel.getModelId(), multiAreaSetting.getDimPropertys());
                multiAreaSetting.setDimPropertys(newPropertyMap);

                List<List<ECell>> ecellLists = areaManager.getData().getDataSheet().getTable();

                if (ecellLists == null || ecellLists.size() == 0) {
                    continue;
                }
                List<ECell> updateECells = DimPropertyHelper.getUpdatePropertyCells(ecellLists, templateModel.getModelId(), getMemberDisplayType());
                if (updateECells.isEmpty()) {
                    continue;
                }
                // The start point is stored as "x:y" and is added to the area range start, e.g.
                // range start (2,5) with "1:3" gives point (3,8), which turns area-relative cells
                // into absolute sheet cells.
                String[] startPointSplit = areaManager.getStartpoint().split(":");
                Point startPoint = new Point(areaManager.getAreaRange().getX_start() + Integer.parseInt(startPointSplit[0]), areaManager.getAreaRange().getY_start() + Integer.parseInt(startPointSplit[1]));
                updateECells = FixTemplateProcessHelper.getRealECells(updateECells, startPoint);
                ISpreadContainer spreadContainer = getspreadContainer();
                spreadContainer.updateCellValue2(updateECells);
            }

            // The template model is cached again only after every area has been processed; any
            // exception skips this and shows only a tip, so areas already updated stay changed on
            // screen.
            cacheTemplateModel();
        } catch (Exception e) {
            getView().showTipNotification(ResManager.loadKDString("维度属性值更新失败！", "FixReportProcess_15", "epm-eb-formplugin", new Object[0]));
        }

    }


    @Override
    public Map<String, String> getMemberMapByCell(int row, int col) {
        return ReportHelper.getMemberMapByCellFix(getSpreadManager(), row, col);
    }


    public void mulCustomF7(IFormView formView, String dimNumber, List<QFilter> qFilters, Set<Long> seletedIds, CloseCallBack closeCallBack,
                            List<String> filters, Long viewId, boolean isOnlyLeaf) {
        Long modelId = getTemplateModel().getTemplateBaseInfo().getModelID();
        Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        Long dataModelId = getTemplateModel().getTemplateBaseInfo().getBizModel();

        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setDatasetId(dataSetId);
        // When the template has no business model, it is looked up from the dataset so the F7
        // still receives one.
        if (IDUtils.isNull(dataModelId)) {
            dataModelId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(dataSetId);
        }

        f7Param.setBusModelId(dataModelId);
        f7Param.setSelectIds(seletedIds);
        f7Param.setViewId(viewId);
        f7Param.setOnlySelLeaf(isOnlyLeaf);

        Set<Long> selectRangeIds = NewF7Utils.transMemberNumber(dimNumber, filters, this.getModelCacheHelper());
        f7Param.setSelectRangeIds(selectRangeIds);

        if (qFilters != null) {
            f7Param.addCustomFilter(qFilters);
        }

        // The F7 dialog opens only if backFloatF7Scopes returns true.
        boolean isOpenF7 = backFloatF7Scopes(dimNumber, f7Param, seletedIds);

        if (isOpenF7) {
            NewF7Utils.openF7(formView, f7Param, closeCallBack);
        }
    }


    /**
     * 在选区中生成维度信息
     *
     * @param memberDisplayType
     */
    @Override
    public void buildSpreadRowColDimension(int memberDisplayType, Map<String, List<PropertyObj>> propertyMap) {

        List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(memberDisplayType, getModelCacheHelper());

        FixSpreadManager spreadManager = (FixSpreadManager) getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();


        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        List<ECell> eCells = new LinkedList<>();
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            // Column-floating areas are skipped, so their dimension cells are never rewritten
            // here.
            if (multiAreaManager.getFloatonWhere() != 0) continue;//只处理行浮动区域

            MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
            int rowStart = valueArea.getRow_start();
            int colStart = valueArea.getCol_start();
            List<String> rowDims = multiAreaManager.getRowpartitionDims();//行的维度列表
            List<List<CellDimMember>> rowDimMems = multiAreaManager.getRowpartitionDimMems();
            Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());//行维度位置对应关系

            String dimNumber, memNumber, longName = "";
            int index = 0;
            for (int i = 0; i < rowDims.size(); i++) {
                dimNumber = rowDims.get(i);
                Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(
                        spreadManager.getDimemsionViews(), dimNumber, multiAreaManager.getAreaIndex()));
                // Every row dimension must appear in the row headers, or unboxing the missing
                // position throws a NullPointerException.
                int colPos = rowDimIndex.get(dimNumber);
                // The index counts member rows, including deleted (null) rows, so each cell stays
                // on its own sheet row.
                index = 0;


                //生成列中的维度信息
                for (List<CellDimMember> oneRowDimMembers : rowDimMems) {
                    if (oneRowDimMembers == null) {//有可能被删除为空
                        index++;
                        continue;
                    }
                    CellDimMember cellDimMember = oneRowDimMembers.get(colPos);
                    if (cellDimMember != null) {
                        memNumber = cellDimMember.getDimMemberNumber();

                        ECell c = new ECell();
                        c.setRowAndCol(rowStart + index, colStart + colPos);

                        Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
                        // In export mode the subclass fills the cell and the display type is not
                        // applied.
                        if (isExportTemplate()) {
                            setRowColMemberForExportTemplate(member, c, memNumber);
                        } else {
                            // Number display needs no member lookup, so the code is written even
                            // when the member is not in the cache; for other display types a
                            // missing member leaves the cell value unset, although the cell is
                            // still added.
                            if (MemberDisplayTypeEnum.NUMBER.getIndex() == memberDisplayType) {
                                c.setValue(memNumber);
                            } else if (member != null) {
                                String simpleName = StringUtils.isBlank(member.getSimpleName()) ? member.getName() : member.getSimpleName();
                                if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == memberDisplayType
                                        || MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == memberDisplayType) {
                                    // Long name display uses the plain name with the number at
                                    // this step; setCellValueByLongDisplayType below may replace
                                    // it with the long name.
                                    c.setValue(member.getName() + ":" + cellDimMember.getDimMemberNumber());
                                } else if (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == memberDisplayType) {
                                    c.setValue(simpleName + ":" + cellDimMember.getDimMemberNumber());
                                } else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == memberDisplayType) {
                                    c.setValue(simpleName);
                                } else if (MemberDisplayTypeEnum.NAME.getIndex() == memberDisplayType
                                        || MemberDisplayTypeEnum.LONGNAME.getIndex() == memberDisplayType) {
                                    c.setValue(member.getName());
                                } else if (MemberDisplayTypeEnum.LONGNUMBER.getIndex() == memberDisplayType) {
                                    c.setValue(memNumber);
                                }
                                c.setUserObject("dimnumber", dimNumber);

                                String longNumber = member.getLongNumber();
                                if (modelCacheHelper != null && kd.epm.eb.common.utils.StringUtils.isNotEmpty(longNumber)) {
                                    longName = member.getLongName(modelCacheHelper.getParentsByOrder(viewId, member, false));

                                }
                                setCellValueByLongDisplayType(memberDisplayType, c, longDisplayDimNums, longName, longNumber);
                            }
                        }

                        eCells.add(c);
                    }

                    index++;
                }
            }
        }
        // The "@" format marks the written cells as text, so member numbers keep their exact form
        // instead of being read as numbers.
        if (eCells.size() > 0) {//更新单元格并设置文本样式
            getspreadContainer().updateCellValue2(eCells);
            AreasStyle areasStyle = new AreasStyle();
            CellStyleInfo styleInfo = new CellStyleInfo();
            styleInfo.setFm("@");
            areasStyle.setStyle(styleInfo);
            List<CellArea> cellAreas = new LinkedList<>();
            eCells.forEach(e -> {
                cellAreas.add(new CellArea(e.getRow(), e.getCol(), 1, 1));
            });
            areasStyle.setRange(cellAreas);
            getSpreadContainer().setCellStyle(Collections.singletonList(areasStyle));
        }

    }

    public boolean isExportTemplate() {
        return false;
    }

    // 只作子类重写
    public void setRowColMemberForExportTemplate(Member member, ECell c, String memNumber) {
    }

    @Override
    public void periodDistributionAverage(Object args) {
        super.periodDistributionAverage(args);
        periodDistribution(PeriodDistributionCommand.TypeEnum.average);
    }

    @Override
    public void periodDistributionRate(Object args) {
        super.periodDistributionRate(args);
        periodDistribution(PeriodDistributionCommand.TypeEnum.rate);
    }

    private void periodDistribution(PeriodDistributionCommand.TypeEnum average) {
        // A closed task blocks distribution before the unsaved-changes check, so the user sees the
        // closed-task message first.
        if (BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(getPageCache().get("current_task")))) {// 任务已禁用
            getView().showErrorNotification(
                    ResManager.loadKDString("该任务已禁用，无法进行此操作。",
                            "CommitCommand_3", "epm-eb-formplugin", new Object[0]));
            return;// 任务禁用
        }
        // Distribution works on saved data, so unsaved edits must be saved first.
        if (isModified()) {
            getView().showErrorNotification(
                    ResManager.loadKDString("执行期间分解前请先保存。",
                            "PeriodDistributionCommand_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        new PeriodDistributionCommand(average).execute(this);
    }

    public void insertFloatRows(Object param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setShowTitle(true);
        formShowParameter.setFormId("eb_insertfloatrows");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback goes to the parent plugin when there is one, otherwise to the first
        // plugin of the view, so the "insertFloatRows" result reaches the form that handles it.
        IFormPlugin callBackPlugin = parentPlugin != null ? parentPlugin : getView().getService(FormViewPluginProxy.class).getPlugIns().get(0);
        formShowParameter.setCloseCallBack(new CloseCallBack(callBackPlugin, "insertFloatRows"));
        getView().showForm(formShowParameter);
    }

    public void openAdjustmementPage(Object param) {
        try {
            showAdjustTrialPage(true, false);
        } catch (Exception exp) {
            // The adjustment locks are released before the error is rethrown, so a failed open
            // does not leave them held.
            ReportAdjustUtils.unlock(dLockList);
            logger.error("FixReportProcess.openAdjustmementPage error:", exp);
            throw new KDException(exp, BosErrorCode.systemError, new Object[]{exp.getMessage()});
        }
    }

    /**
     * 排序-升序-选中的浮动维度添加为排序条件（结果集排序）
     *
     * @param param
     */
    public void orderByAsc(Object param) {
        Map<String, Object> sortMap = getSortDimnumber(false);
        String sortInfo = (String) getPageCache().get(this.getSortInfoKey());
        // The sort map is used only when it holds exactly the two keys "areaIndex" and "dimList";
        // a null map (no selector, no manager or a cell outside any area) leaves the cached sort
        // untouched and skips the refresh.
        if (sortMap == null || sortMap.size() != 2) {
            return;
        }
        List<String> dimList = (List<String>) sortMap.get("dimList");
        String areaIndex = (String) sortMap.get("areaIndex");
        // An empty dimList means the selection did not touch a dimension column or row, so nothing
        // is cached and no refresh happens.
        if (CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
            List<FixReportSortDiminfoDto> sortDtoList = new ArrayList<>(dimList.size());
            for (int i = 0; i < dimList.size(); i++) {
                // Each selected dimension becomes one ascending sort entry; its priority is its
                // position in the selection, so the leftmost selected column sorts first.
                FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto("0", "0", i, dimList.get(i), false);// 默认升序
                sortDtoList.add(temp);
            }
            // Sort settings from other areas already in the page cache are kept; only the entry
            // for this area index is replaced.
            if (StringUtils.isNotEmpty(sortInfo)) {
                Map<String, List<FixReportSortDiminfoDto>> map = SerializationUtils.fromJsonString(sortInfo, Map.class);
                map.put(areaIndex, sortDtoList);
                this.getPageCache().put(this.getSortInfoKey(), SerializationUtils.toJsonString(map));
            } else {
                Map<String, List<FixReportSortDiminfoDto>> map = new HashMap<>(16);
                map.put(areaIndex, sortDtoList);
                this.getPageCache().put(this.getSortInfoKey(), SerializationUtils.toJsonString(map));
            }
            refreshBySortChange();
        }
    }

    /**
     * 取得选择的排序维度<br/>
     * 流式报表: 多部件时取光标所在的部件<br/>
     * 固定报表: 显示行取所有列维度编码、显示列取所有行维度编码<br/>
     *
     * @return
     */
    private Map<String, Object> getSortDimnumber(boolean isCustom) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        AreaInfo areaInfo = null;
        if (spreadSelector != null && this.getSpreadManager() != null) {
            areaInfo = this.getSpreadManager().getAreaInfoByRowCol(spreadSelector.getStartRow(),
                    spreadSelector.getStartCol());
        } else {
            return null;
        }
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return null;
        }
        List<String> sortDimnumberList = new ArrayList<>(16);

        // 定义每个维度(12个模型同一位置维度数量可能不同)
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        // These counts add the property columns or rows to the dimension columns or rows, so that
        // property columns also fall inside the dimension range.
        int rowPropetyCount = 0;// 行维度所在列(2、3、4、5、6...) 只需要考虑部件内横向字段
        int colPropetyCount = 0;//列维度所在行(2、3、4、5、6...)
        // 获取部件内横向字段位置、垂直字段位置
        // 变化后为：{groupinfo=1,gztype=2,employeedetail=3,version=4,child=5,haspackage=6,probation=7,age=8,seniority=9,seq=10,sex=11,nation=12,study=13,type=14,document=15,dept=16,position=17}
        Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
        Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColHeaders());
        // Without property settings both counts stay 0 and only the dimension columns or rows
        // themselves are treated as sortable.
        if (multiAreaManager != null && multiAreaManager.getDimPropertys() != null) {
            // {职务=2, 员工明细=3, 部门=2}
            rowPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getRowpartitionDims());
            colPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getColpartitionDims());
        }
        if (areaInfo.getMultiAreaManager().getFloatonWhere() == 0) {// 0为行浮动，1为列浮动
            // Within a row-floating area the first columns hold the row dimensions followed by
            // their property columns, so the selection counts as a dimension column only if its
            // relative column is below dimensions plus property count, e.g. 2 dimensions with 3
            // properties covers relative columns 0 to 4.
            if (areaInfo.getRelativecol() < (areaInfo.getMultiAreaManager().getRowpartitionDims().size() + rowPropetyCount)) {// 是维度所在列
                if (isCustom) {
                    // 取出浮动列的所有维度编码(自定义排序)
                    sortDimnumberList.addAll(rowDimIndex.keySet());
                } else {
                    // 取出选择的浮动列的最底层维度编码(排序)
                    int selectColCount = spreadSelector.getEndCol() - spreadSelector.getStartCol();// 选择列数-1
                    if (selectColCount >= 0) {
                        for (int i = 0; i <= selectColCount; i++) {
                            // getECellNotAdd is used so that reading an empty position does not
                            // create a cell in the data sheet; empty positions are simply skipped.
                            ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol() + i);
                            if (cell != null) {
                                // 成员及属性列都需要排序
                                String dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol() + i);
                                sortDimnumberList.add(dimnumber);
                            }
                        }
                    }
                }
            }
        } else {
            if (areaInfo.getMultiAreaManager().getFloatonWhere() == 1) {// 0为行浮动，1为列浮动
                // The column-floating case mirrors the row case with rows and columns swapped:
                // only rows below the column dimensions plus their property rows count as
                // dimension rows.
                if (areaInfo.getRelativerow() < (areaInfo.getMultiAreaManager().getColpartitionDims().size() + colPropetyCount)) {// 是维度所在行
                    if (isCustom) {
                        // 取出浮动列的所有维度编码(自定义排序)
                        sortDimnumberList.addAll(colDimIndex.keySet());
                    } else {
                        // 取出选择的浮动行的最底层维度编码(排序)
                        int selectrowCount = spreadSelector.getEndRow() - spreadSelector.getStartRow();// 选择行数-1
                        if (selectrowCount >= 0) {
                            for (int i = 0; i <= selectrowCount; i++) {
                                ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow() + i, areaInfo.getRelativecol());
                                if (cell != null) {
                                    // 成员及属性列都需要排序
                                    String dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow() + i);
                                    sortDimnumberList.add(dimnumber);
                                }
                            }
                        }
                    }
                }
            }
        }
        Map<String, Object> sortMap = new HashMap<>(2);
        // The area index identifies the area whose sort entry is replaced in the cached sort map.
        sortMap.put("areaIndex", areaInfo.getMultiAreaManager().getAreaIndex());
        sortMap.put("dimList", sortDimnumberList);
        return sortMap;
    }

}
