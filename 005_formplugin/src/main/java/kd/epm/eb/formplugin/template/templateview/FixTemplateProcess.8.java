package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener,
        EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

    /**
     * 当前视图数据模型
     */
    private ITemplateModel templateModel = null;

    /**
     * 设置属性值
     *
     * @param r              维度所在行
     * @param c              维度所在列
     * @param dimNum         维度number
     * @param member         成员entity
     * @param propertyMap    属性分配map
     * @param propPosMap     属性位置信息集合
     * @param memEntitys     成员entity集合
     * @param isRowPartition 是否按行取属性单元格
     * @param eSheet         sheet模拟器
     * @return 属性单元格集合
     */
    private List<ECell> setCellProperty(int r, int c, String dimNum, IDimensionMember member, Map<String, List<PropertyObj>> propertyMap,
                                        Map<String, Integer> propPosMap, List<PropertyObj> memEntitys, Boolean isRowPartition, ISheet eSheet) {
        List<ECell> result = new ArrayList<>(16);
        // Nothing is produced unless positions exist and the dimension has properties assigned.
        // The property map itself must not be null, as it is not checked.
        if (propPosMap != null && propertyMap.containsKey(dimNum)) {
            Map<String, PropertyObj> memEntityMap = new HashMap<>(16);
            if (memEntitys != null) {
                // toMap throws on two entries with the same number, so memEntitys must hold unique
                // property numbers.
                memEntityMap = memEntitys.stream().collect(Collectors.toMap(entry -> entry.getNumber(), entry -> entry));
            }

            Integer pos = null;
            for (PropertyObj property : propertyMap.get(dimNum)) {
                // Properties with no recorded position have no cell on the sheet and are skipped.
                if ((pos = propPosMap.get(property.getNumber())) == null) {
                    continue;
                }
                ECell propertyCell;
                // With row partitioning the property sits in a row under the member's column;
                // otherwise it sits in a column beside the member's row.
                if (isRowPartition) {
                    propertyCell = eSheet.getECell(pos, c);
                } else {
                    propertyCell = eSheet.getECell(r, pos);
                }
                String memNum = (null == member) ? "" : member.getNumber();
                String propertyNum = "";
                // When the member has several values for a property, only the first is shown and
                // recorded.
                if (memEntityMap.containsKey(property.getNumber())) {
                    propertyCell.setUserObject("isproperty", "1");
                    List<PropertyMemObj> memPropertys = memEntityMap.get(property.getNumber()).getPropertyValueEntries();
                    if (memPropertys != null && memPropertys.size() > 0) {
                        propertyCell.setValue(memPropertys.get(0).getName());
                        propertyNum = memPropertys.get(0).getNumber();
                    } else {
                        propertyCell.setValue(null);
                    }
                } else {
                    propertyCell.setValue(null);
                }
                // The user object is written in every case, so even an emptied cell keeps which
                // dimension, member and property it belongs to.
                TemplateHelper.setPropertyCellUserObject(propertyCell, dimNum, memNum, property.getNumber(), property.getName(), propertyNum);
                // A detached copy is returned, so later changes to the result do not reach the
                // sheet cell.
                ECell cell = createCell(propertyCell);
                result.add(cell);
            }
        }
        return result;
    }

    /**
     * Only row, column, value and user object are copied; anything else on the source cell is left
     * out.
     */
    private ECell createCell(ECell cell) {
        ECell eCell = new ECell();
        eCell.setRow(cell.getRow());
        eCell.setCol(cell.getCol());
        eCell.setValue(cell.getValue());
        eCell.setUserObject(cell.getUserObject());
        return eCell;
    }

    private String getMembermodel(String dimNum) {
        String memberModel = "";
        List<IDimension> dimensions = getAllDims();
        for (IDimension dimension : dimensions) {
            // The first dimension with a matching number wins; when none matches, an empty string
            // comes back.
            if (dimension.getNumber().equals(dimNum)) {
                memberModel = dimension.getMemberModel();
                break;
            }
        }
        return memberModel;
    }


    /**
     * 返回指定单元格所在的维度
     *
     * @param row 行号
     * @param col 列号
     * @return 维度，不在维度表头上时为null
     */
    private IDimension getDimensionOnRowCol(int row, int col) {
        String dimNumber = getDimensionNumberOnRowCol(row, col);
        if (dimNumber != null) {
            return getDimByNumber(dimNumber);
        }
        return null;
    }

    /**
     * 返回指定单元格所在的维度number
     *
     * @param row 行号
     * @param col 列号
     * @return 维度number，不在维度表头上时为null
     */
    private String getDimensionNumberOnRowCol(int row, int col) {
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(row, col, getTemplateModel().getAreaRanges());
        if (null == area) { // 不在任何区域内
            return null;
        }
        Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        // The offsets are measured from the area's absolute start; a negative value means the cell
        // lies above or left of the area, and the method returns null.
        int areaRowIndex = row - dataPoint.y;
        int areaColIndex = col - dataPoint.x;
        String dimNum = null;
        if (null != area) {
            if (areaRowIndex < 0 || areaColIndex < 0) {
                return dimNum;
            }
            // Column dimensions stack as header rows and row dimensions sit side by side as header
            // columns, so the counts are swapped. Each dimension's property rows or columns add to
            // the depth.
            int rowCount = area.getColdims().size();
            int colCount = area.getRowdims().size();
            rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
            colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
            //如果当前区域在列维度中
            if (areaRowIndex < rowCount && areaColIndex >= colCount) {
                if (area.getColHeaders() != null && area.getColHeaders().size() > areaRowIndex) {
                    IHeaderInfo headerInfo = (IHeaderInfo) area.getColHeaders().get(areaRowIndex);
                    // Only headers whose type is "Dimension" yield a number; other header types
                    // give null.
                    if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
                        dimNum = headerInfo.getNumber();
                    }
                }
            }
            //如果当前区域在行维度中
            else if (areaColIndex < colCount && areaRowIndex >= rowCount) {
                if (area.getRowHeaders() != null && area.getRowHeaders().size() > areaColIndex) {
                    IHeaderInfo headerInfo = (IHeaderInfo) area.getRowHeaders().get(areaColIndex);
                    if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
                        dimNum = headerInfo.getNumber();
                    }
                }
            }
        }
        return dimNum;
    }

    private String searchDimNum(List<IHeaderInfo> headerInfos, int pos) {
        if (headerInfos != null && pos >= 0 && headerInfos.size() > pos) {
            IHeaderInfo headerInfo = headerInfos.get(pos);
            if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
                return headerInfo.getNumber();
            }
        }
        return null;
    }

    @Override
    public Long getModelId() {
        return getTemplateModel().getModelId();
    }

    /**
     * 重新构建简单视图
     */
    protected void rebuildPageView() {
        IEbSpreadManager spreadManager = new EbSpreadManager();
        spreadManager.initModelObj(templateModel);
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(this.getView(), this.getTemplateModelFullInfo(), spreadManager);
        pageViewPanelDraw.setNeedlockpage(true);//锁定按照页面全局锁
        pageViewPanelDraw.setNeedCheckPerm(false);
        pageViewPanelDraw.build();
    }

    /**
     * 获取客户端视图
     *
     * @return 客户端视图代理
     */
    public IClientViewProxy getClientViewProxy() {
        return (IClientViewProxy) getView().getService(IClientViewProxy.class);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        refreshEbTemplateListView();
        // The "isClose" cache entry is set only after the user confirms, so the second close
        // request skips the prompt. A cancelled close keeps the report locked, and it is unlocked
        // only when the page really closes.
        if (getPageCache().get("isClose") == null && isDataChanged()) {
            getView().showConfirm(ResManager.loadKDString("模板内容改变且未保存，是否退出？", "FixTemplateProcess_41", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("isClose"));
            e.setCancel(true);
        } else {
            unlockReport();
        }
    }

    /**
     * 模板数据是否改变
     */
    private boolean isDataChanged() {
        String ischanged = getPageCache().get("isdatachanged");
        // No cached value counts as unchanged.
        return ischanged == null ? false : Boolean.parseBoolean(ischanged);
    }

    /**
     *  缓存模板数据是否改变
     * @param ischanged 是否改变
     */
    private void setTemplateChange(boolean ischanged) {
        getPageCache().put("isdatachanged", String.valueOf(ischanged));
    }

    /**
     *  缓存是否已设置数据区域，删除全部区域后设置为false
     * @param isArea 是否已设置区域
     */
    private void setDataArea(boolean isArea) {
        getPageCache().put("issetarea", String.valueOf(isArea));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent m) {
        super.confirmCallBack(m);
        String key = m.getCallBackId();
        if ("isClose".equals(key)) {
            if (m.getResult().equals(MessageBoxResult.Yes)) {
                getPageCache().put("isClose", "true");
                getView().close();
            }
        }else if("btn_areasetting_callback".equals(key)) {
            if (m.getResult().equals(MessageBoxResult.Yes)) {
                this.clearAreaSetting(getSpreadSelector().getRect());
            }
        }else if("btn_areasetting_cellClick_callback".equals(key)) {
            // The area is cleared before the cell click is replayed, so the click sees the layout
            // with no area setting.
            if (m.getResult().equals(MessageBoxResult.Yes)) {
                this.clearAreaSetting(getSpreadSelector().getRect());
                this.cellClick(this.getSpreadSelector());
            }
        }else if("btn_deletearea_callback".equals(key)) {
            if (m.getResult().equals(MessageBoxResult.Yes)) {
                Map<String, Map<String, String>> formulaMap = getTemplateModel().getFormulaMap();
                if (formulaMap.size() > 0) {
                    TemplateFormulaUtil.getInstance().clearAllFormulas(getspreadContainer(), formulaMap);
                }

                String areaRange = this.getSpreadSelector().getRect();

                List<IMultiAreaSetting> listAreaSetting = FixTemplateProcessHelper.getListOverlapAreaRange(areaRange, this.getTemplateModel().getAreaRanges());
                Map<String, Long> dimViews = getTemplateModel().getDimemsionViews();

                if (listAreaSetting != null && dimViews != null && dimViews.size() > 0) {
                    for (IMultiAreaSetting area : listAreaSetting) {
                        Iterator<Map.Entry<String, Long>> it = dimViews.entrySet().iterator();
                        while (it.hasNext()){
                            Map.Entry<String, Long> entry = it.next();
                            // View keys end in "_" plus the area's start cell, so this removes the
                            // dimension views of every area about to be cleared.
                            if (entry.getKey().endsWith("_" + area.getAreaRangeStart())) {
                                it.remove();
                            }
                        }
                    }
                }

                this.clearAreaSetting(areaRange);
                hideToolbarAndContextMenuItems();
            }
            // This runs even when the user declines, so the area flag turns false whenever no
            // areas remain.
            List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
            if(areaRanges.size() == 0){
                setDataArea(false);
            }
        }else if("clearTemplateHyperLinkConfirm".equals(key)) {
            if (m.getResult().equals(MessageBoxResult.Cancel)){
                return;
            }
            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), this.getTemplateModel().getAreaRanges());
            if(CollectionUtils.isEmpty(areaSettings)){
                return;
            }
            // Only the first overlapping area is handled, even when the selection touches more
            // than one.
            IMultiAreaSetting areaSetting = areaSettings.get(0);

            ISheet areaSheet = areaSetting.getAreaSheet();
            if(areaSheet==null){
                return;
            }
            List<ECell> cells;
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
            String rect = getSpreadSelector().getRect();
            CellArea e = new CellArea(rect);
            cells = new ArrayList<>(16);
            //存放需要删除超链接的入参数据
            Set<CellHyperLinkPOJO> hyperLinkCellList = new HashSet<>(16);
            List<AreasStyle> areasStyles = new ArrayList<>(16);
            for (int i = 0; i < e.getRc(); i++) {
                for (int i1 = 0; i1 < e.getCc(); i1++) {
                    // With no hyperlinks in the area, every cell is skipped and the lists stay
                    // empty.
                    if(areaSetting.getCellHyperLinkMap()==null||areaSetting.getCellHyperLinkMap().size()==0){
                        continue;
                    }
                    ECell cell = areaSheet.getECellNotAdd(e.getR() + i, e.getC() + i1);
                    if(cell==null){
                        cell = createCell(e.getR() + i, e.getC() + i1, null);
                    }
                    CellHyperLinkPOJO cellHyperLinkPOJO = new CellHyperLinkPOJO();
                    // Positions are made relative to the area's data origin, matching how links
                    // are stored in the map.
                    cellHyperLinkPOJO.setR(e.getR() - dataPoint.y + i);
                    cellHyperLinkPOJO.setC(e.getC() - dataPoint.x + i1);
                    boolean hasHyperInfo = false;
                    //循环筛选需要删除的超链接信息
                    for (Map.Entry<String, Set<CellHyperLinkPOJO>> stringSetEntry : areaSetting.getCellHyperLinkMap().entrySet()) {
                        if(stringSetEntry.getValue().contains(cellHyperLinkPOJO)){
                            hasHyperInfo = true;
                            break;
                        }
                    }
                    if (cell != null && hasHyperInfo) {
                        cell.setValue(null);
                        cell.removeUserObject("templateId");
                        cells.add(cell);

                        hyperLinkCellList.add(new CellHyperLinkPOJO(e.getR() + i - dataPoint.y, e.getC() + i1 - dataPoint.x));
                        //超链接样式
                        AreasStyle areasStyle = new AreasStyle();
                        // Each style entry covers the whole selection, so one entry is added per
                        // cleared link cell, all with the same range.
                        areasStyle.setRange(Collections.singletonList(e));
                        areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(true));
                        areasStyles.add(areasStyle);
                    }


                }
            }
            Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();
            //重新构建需要清除超链接之后的区域超链接map
            if (cellHyperLinkInfo != null) {
                for(Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()){
                    // Cleared positions are removed from every link group, and the same map is set
                    // back on the area.
                    entry.getValue().removeAll(hyperLinkCellList);
                }
            }
            areaSetting.setCellHyperLinkMap(cellHyperLinkInfo);
            getspreadContainer().setCellStyle(areasStyles);
            getspreadContainer().unlockCells(Collections.singletonList(e));
            getspreadContainer().updateCellValue2(cells);
            cacheTemplateModel();
        }else if("publish_filter_dim_check".equals(key)) {
            if (m.getResult().equals(MessageBoxResult.Cancel)){
                return;
            }
            afterPublishFilterDimCheck();
        }
    }

    /**
     * 清除指定区域的区域设置信息
     *
     * @param areaRage 指定区域
     */
    public void clearAreaSetting(String areaRage) {
        List<IMultiAreaSetting> listAreaSetting = null;
        // Nothing is done without a selector, a range or a result from the overlap lookup; every
        // area overlapping the range is cleared, not just the first.
        if (getSpreadSelector() == null || areaRage == null || (listAreaSetting = FixTemplateProcessHelper.getListOverlapAreaRange(areaRage, this.getTemplateModel().getAreaRanges())) == null) {
            return;
        }

        listAreaSetting.forEach(area -> {
            Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
            // The range is expected in "start:end" form; a value without a colon makes
            // areaRange[1] throw.
            String[] areaRange = area.getAreaRange().split(":");
            Point startPoint = ExcelUtils.pos2Point(areaRange[0]);
            Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
            int rowCount = area.getColdims().size();
            int colCount = area.getRowdims().size();
            // Property header rows and columns are counted only when the area has a property map,
            // so rowCount and colCount hold the full header depth.
            if (propertyMap != null) {
                rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
                colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
            }

            //清除指定区域数据区的样式
            CellArea dataCellArea = FixTemplateProcessHelper.getDataCellArea(areaRage, this.getTemplateModel());
            if (dataCellArea != null) {
                getspreadContainer().clearCellsStyle(Lists.newArrayList(new CellArea[]{dataCellArea}));
            }
            ISheet areaSheet = area.getAreaSheet();
            //先把需要删除节点的数据全部清理掉
            List<ECell> eCells = new ArrayList<>(16);
            //清除超链接数据
            Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = area.getCellHyperLinkMap();
            if(cellHyperLinkInfo!=null && cellHyperLinkInfo.size() > 0) {
                for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                    if (CollectionUtils.isNotEmpty(entry.getValue())) {
                        for (CellHyperLinkPOJO cellHyperLinkPOJO : entry.getValue()) {
                            // Hyperlink positions are stored relative to the data origin, so
                            // dataPoint is added back to get absolute sheet coordinates; a cell
                            // missing from the area sheet is built empty so its value and
                            // templateId can still be cleared on the client.
                            ECell eCellNotAdd = areaSheet.getECellNotAdd(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x);
                            if(eCellNotAdd==null){
                                eCellNotAdd = createCell(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, null);
                            }
                            if (eCellNotAdd != null) {
                                eCellNotAdd.setValue(null);
                                eCellNotAdd.removeUserObject("templateId");
                                eCells.add(eCellNotAdd);
                            }
                        }
                    }
                }
                //清除后把所有超链接信息全部清空
                area.setCellHyperLinkMap(null);
            }
            getspreadContainer().updateCellValue2(eCells);
            //清除指定区域的锁定设置
            getspreadContainer().unlockCells(Collections.singletonList(new CellArea(startPoint.y, startPoint.x,
                    endPoint.y - startPoint.y, endPoint.x - startPoint.x)));
            //删除指定区域数据区的行列
            CellArea cellArea = new CellArea(startPoint.y, startPoint.x,
                    endPoint.y - startPoint.y + 1, endPoint.x - startPoint.x + 1);
            getspreadContainer().fieldDeleteRowCol(cellArea,
                    dataPoint.x, colCount, false);

            cellArea = new CellArea(startPoint.y, startPoint.x,
                    endPoint.y - startPoint.y + 1, endPoint.x - startPoint.x + 1 - colCount);
            // Columns go first, then rows; the row pass narrows the width by colCount so it never
            // reaches the row-header columns the first pass already handled.
            getspreadContainer().fieldDeleteRowCol(cellArea,
                    dataPoint.y, rowCount, true);

            // A copy is used so the removeIf below filters neighbours without touching the model's
            // own list; areas are matched by their range text.
            List<IMultiAreaSetting> otherRanges = new ArrayList<>(this.getTemplateModel().getAreaRanges());
            otherRanges.removeIf(e -> e.getAreaRange().equals(area.getAreaRange()));

            //检查与其他区域的行列重叠
            String overlapType = FixTemplateProcessHelper.checkRowColOverlap(area.getAreaRange(), otherRanges);
            //删除区域底部的行
            List<Integer> rowindexs = new ArrayList<>(16);
            List<Integer> colindexs = new ArrayList<>(16);
            // Bottom rows are physically deleted only when no other area shares rows with this one
            // ("row" or "rowcol"); otherwise the delete would cut through a neighbouring area.
            if (!"row".equals(overlapType) && !"rowcol".equals(overlapType)) {
                for (int i = 0; i < rowCount; i++) {
                    // Rows are listed from the bottom edge upward: with endPoint.y = 20 and
                    // rowCount = 3 this gives 20, 19, 18, one per column dimension and column
                    // property header row.
                    rowindexs.add(endPoint.y - i);
                }
            }

            //删除区域右侧的列
            if (!"col".equals(overlapType) && !"rowcol".equals(overlapType)) {
                for (int i = 0; i < colCount; i++) {
                    colindexs.add(endPoint.x - i);
                }
            }

            if (rowindexs.size() > 0 || colindexs.size() > 0) {
                getspreadContainer().deleteRowCol(rowindexs, colindexs);
            }

            //修正其他区域的范围
            if (!otherRanges.isEmpty() && (rowindexs.size() > 0 || colindexs.size() > 0)) {
                FixTemplateProcessHelper.rePositionAreaRanges(rowindexs, colindexs, otherRanges, true);
            }
            // The area leaves the model only after all spread changes are made, because the
            // lookups above still read it from the model's area list.
            this.getTemplateModel().getAreaRanges().remove(area);
            this.cacheTemplateModel();
        });

    }

}
