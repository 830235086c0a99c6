package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.SpreadAreaUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description: 报表类型模板设置区域 @descriptionEN report new template area setting
 */
public class FixTemplateProcess extends AbstractSpreadPlugin implements
                                                             ITemplateModelSupport,
                                                             BeforeF7SelectListener,
                                                             EbMembPerm,
                                                             BgmdMainSubController,
                                                             ISpreadRightClickSupport {

    private ITemplateModel templateModel = null;

    /**
     * set cell hyperlink setting
     */
    private void setRangeHyperLink(ClosedCallBackEvent closedCallBackEvent) {
        Object template = closedCallBackEvent.getReturnData();
        if (template instanceof List) {
            List<String> result = (List) template;
            // The return data must be exactly three strings: the template id, then two display
            // parts that build the bracketed label. Any other size is ignored.
            if (CollectionUtils.isEmpty(result) || result.size() != 3) {
                return;
            }
            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
            if (CollectionUtils.isEmpty(areaSettings)) {
                return;
            }
            // Only the first overlapping area receives the hyperlink, even if the selection
            // touches several areas.
            IMultiAreaSetting areaSetting = areaSettings.get(0);
            ISheet areaSheet = areaSetting.getAreaSheet();
            if (areaSheet == null) {
                return;
            }
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
            String text = "[" + result.get(1) + " " + result.get(2) + "]";
            String rect = getSpreadSelector().getRect();
            CellArea e = new CellArea(rect);
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setRange(Collections.singletonList(e));
            areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
            getspreadContainer().setCellStyle(Collections.singletonList(areasStyle));
            List<ECell> cells = new ArrayList<>(16);
            Set<CellHyperLinkPOJO> hyperLinkCellList = new HashSet<>(16);
            for (int i = 0; i < e.getRc(); i++) {
                for (int i1 = 0; i1 < e.getCc(); i1++) {
                    ECell cell = createCell(e.getR() + i, e.getC() + i1, text);
                    cell.setUserObject("templateId", result.get(0));
                    cells.add(cell);
                    // Hyperlink positions are stored relative to the area's data origin, not as
                    // sheet coordinates. For example, with the origin at row 5, col 2 and a
                    // selected cell at row 7, col 4, the stored pair is (2, 2).
                    hyperLinkCellList.add(new CellHyperLinkPOJO(e.getR() + i - dataPoint.y, e.getC() + i1 - dataPoint.x));
                }
            }
            // The cells are locked before their values are written, so a hyperlink cell cannot be
            // edited as a plain value.
            getspreadContainer().lockECells(cells);
            getspreadContainer().updateCellValue2(cells);
            Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();
            // The map key joins the bracketed display text with the template id, for example
            // "[code name]" plus "123" gives "[code name]123". setCellHyperlink later splits the
            // key on "]" to recover the name and id, so this format must not change.
            String key = text + result.get(0);
            if (cellHyperLinkInfo == null || cellHyperLinkInfo.size() == 0) {
                Map<String, Set<CellHyperLinkPOJO>> temp = new HashMap<>(16);
                temp.put(key, hyperLinkCellList);
                areaSetting.setCellHyperLinkMap(temp);
            } else {
                // Each cell keeps at most one hyperlink. The new cells are added under the
                // matching key and removed from every other key, so re-linking a cell moves it
                // instead of duplicating it.
                for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                    if (entry.getKey().equals(key)) {
                        entry.getValue().addAll(hyperLinkCellList);
                    } else {
                        if (CollectionUtils.isNotEmpty(entry.getValue())) {
                            entry.getValue().removeAll(hyperLinkCellList);
                        }
                    }
                }
                // This covers a key seen for the first time when the map already holds other keys.
                if (!cellHyperLinkInfo.containsKey(key)) {
                    cellHyperLinkInfo.put(key, hyperLinkCellList);
                }
                areaSetting.setCellHyperLinkMap(cellHyperLinkInfo);

            }
            cacheTemplateModel();
        }
    }

    /**
     * handle cell formula json data
     */
    private void handleCellFormulaReturnValue(Map<String, String> formulaMap) {
        TemplateFormulaUtil.getInstance().handleCellFormulaReturnValue(getSpreadSelector(), getspreadContainer(), getTemplateModel().getFormulaMap(), formulaMap);
    }

    // single area setting action: set dim member style on cells
    public void doAreaSetting(String selectedArea, ITemplateModel templateModel) {
        // return when not have current areasetting
        IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(selectedArea);
        if (areaSetting == null) {
            return;
        }

        // 0.append new rows and cols when out of boundary
        appendRowsAndCols4SelectedArea(selectedArea, templateModel);

        // 1.set dim member's F7 type on areas
        setF7TypeOnCells(selectedArea, templateModel);

        // 2.set color style on column header and row header
        setRowColHeaders(selectedArea, templateModel);

        // 3.set color style on none-setting area,adjust cell height and width
        extraStylingOnArea(selectedArea, templateModel);

        // 4.save current selected area to templateModel
        this.templateModel = templateModel;
        cacheTemplateModel();
    }

    /**
     * after once-setting mems,update areaSetting
     */
    public void updateAreaAfterBatMembsSet(IMultiAreaSetting newAreaSet,
                                           String oldAreaRange) {
        if (newAreaSet == null) {
            return;
        }
        templateModel = this.getTemplateModel();
        //1.caculate no-DimArea
        String newAreaRange = newAreaSet.getAreaRange();
        // Elements 2 and 3 of the index array are used as the end column (x) and end row (y) of
        // the range.
        int[] newRangeIndex = SpreadAreaUtil.getGreenIndex(newAreaRange);
        int rowDimSize = newAreaSet.getRowdims().size();
        int colDimSize = newAreaSet.getColdims().size();
        Map<String, List<PropertyObj>> propertyMap = newAreaSet.getDimPropertys();//属性的处理
        if (propertyMap != null) {
            rowDimSize += FixTemplateProcessHelper.getPropertyCount(propertyMap, newAreaSet.getRowdims());//行维度的属性
            colDimSize += FixTemplateProcessHelper.getPropertyCount(propertyMap, newAreaSet.getColdims());
        }
        int x_end = newRangeIndex[2];
        int y_end = newRangeIndex[3];
        // Header rows and columns, including one per configured dimension property, are subtracted
        // from the end point. What remains marks the corner of the part of the area that holds no
        // members.
        int noDimX = x_end - rowDimSize;
        int noDimY = y_end - colDimSize;
        //2.clear old dimemsion area,if new area exceed lower and right boundary,expand it
        int colCount = this.getColumnCount();
        int rowCount = this.getRowCount();
        //2.1 clear old area
        this.clearAreaSetting(oldAreaRange);
        if (x_end > colCount || y_end > rowCount) {
            // The sheet grows by exactly the shortfall: rows by y_end - rowCount and columns by
            // x_end - colCount.
            this.expendSheet(y_end - rowCount, x_end - colCount);
        }
        //2.2 clear new no-member's area
        String noDimAreaStr = newAreaRange.split(":")[0] + ":" + ExcelUtils.xy2Pos(noDimX, noDimY);
        // The range stored on the setting is replaced by the reduced range before it is added to
        // the model. Later lookups therefore see the shortened area.
        newAreaSet.setAreaRange(noDimAreaStr);
        templateModel.addAreaRange(newAreaSet);
        this.doAreaSetting(noDimAreaStr, templateModel);
        this.updateFixMemberCells(newAreaSet);
        cacheTemplateModel();
    }

    private void updateFixMemberCells(IMultiAreaSetting multiAreaSetting) {
        this.updateFixMemberCells(multiAreaSetting, false);
    }

    /**
     * update
     *
     * @param multiAreaSetting areaSetting
     */
    private void updateFixMemberCells(IMultiAreaSetting multiAreaSetting, boolean needClearHyper) {
        if (multiAreaSetting == null || multiAreaSetting.getAreaSheet() == null) {
            return;
        }
        ISheet areaSheet = multiAreaSetting.getAreaSheet();
        List<ECell> f7Cells = new ArrayList<>(16);
        List<CellArea> spanInfo = new ArrayList<>(16);
        List<AreasStyle> areasStyles = new ArrayList<>(16);
        int spreadShowType = this.getSpreadShowType();
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(multiAreaSetting.getAreaRange(), multiAreaSetting.getStartPosition());
        List<String> longDisplayDimNums = new ArrayList<>(16);

        List<String> rowDims = multiAreaSetting.getRowdims();
        List<String> colDims = multiAreaSetting.getColdims();
        String[] areaRange = multiAreaSetting.getAreaRange().split(":");
        Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
        // Value cells begin after the column-dimension header rows and the row-dimension header
        // columns. Property columns are not counted in this offset.
        int valueRowStart = dataPoint.y + colDims.size();
        int valueColStart = dataPoint.x + rowDims.size();
        int valueRowEnd = endPoint.y;
        int valueColEnd = endPoint.x;
        Set<Integer> restHyperLinkCellRow = new HashSet<>(16);
        //range cells
        areaSheet.iteratorECells(cell -> {
            if (cell == null) {
                return;
            }
            ECell copyCell = new ECell();
            if (cell.isFloatCell()) {
                // Rows that contain floating cells are recorded. Hyperlinks that fall on these
                // rows are dropped below, not redrawn.
                restHyperLinkCellRow.add(cell.getRow());
            } else {
                if (!TemplateHelper.checkPropertyCell(cell)) {
                    copyCell.setUserObject(cell.getUserObject());
                    setCellValueByDisplayType(spreadShowType, copyCell, cell.getUserObject("name") != null ? cell.getUserObject("name").toString() : "", longDisplayDimNums);
                } else {
                    copyCell.setValue(cell.getValue());
                }
            }
            copyCell.setCol(cell.getCol() + dataPoint.x);
            copyCell.setRow(cell.getRow() + dataPoint.y);
            // A cell that already carries a template id keeps its shown value, so it is not
            // written back as a dimension cell. It still gets the hyperlink style.
            if (cell.getUserObject("templateId") == null) {
                f7Cells.add(copyCell);
            }
            AreasStyle areasStyle = new AreasStyle();
            if (cell.getSpanInfo() != null) {
                CellArea cellSpan = new CellArea(copyCell.getRow(), copyCell.getCol(), cell.getSpanInfo().getRowcount(), cell.getSpanInfo().getColcount());
                spanInfo.add(cellSpan);
                areasStyle.setRange(Collections.singletonList(cellSpan));
            } else {
                areasStyle.setRange(Collections.singletonList(new CellArea(copyCell.getRow(), copyCell.getCol(), 1, 1)));
            }
            if (cell.getUserObject("templateId") != null) {
                areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
            } else {
                areasStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(cell.isFloatCell()));
            }
            areasStyles.add(areasStyle);
        });

        ISpreadContainer spreadContainer = getspreadContainer();
        //返回未设置的单元格
        List<CellArea> restCell = new ArrayList<>(16);
        // Hyperlinks are redrawn only when clearing is not requested and a non-empty link map
        // exists. Otherwise this block does nothing.
        if (needClearHyper || multiAreaSetting.getCellHyperLinkMap() == null || multiAreaSetting.getCellHyperLinkMap().size() <= 0) {
        } else {
            for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : multiAreaSetting.getCellHyperLinkMap().entrySet()) {
                if (CollectionUtils.isNotEmpty(entry.getValue())) {
                    Set<CellHyperLinkPOJO> deleteCell = new HashSet<>(16);
                    for (CellHyperLinkPOJO cellHyperLinkPOJO : entry.getValue()) {
                        if (CollectionUtils.isNotEmpty(restHyperLinkCellRow)) {
                            // A hyperlink that lands on a floating-cell row is removed from the
                            // map and its cell is unlocked.
                            if (!restHyperLinkCellRow.contains(cellHyperLinkPOJO.getR())) {
                                setCellHyperlink(areaSheet, f7Cells, areasStyles, entry, cellHyperLinkPOJO, dataPoint);
                            } else {
                                restCell.add(new CellArea(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, 1, 1));
                                deleteCell.add(cellHyperLinkPOJO);
                            }
                        } else {
                            setCellHyperlink(areaSheet, f7Cells, areasStyles, entry, cellHyperLinkPOJO, dataPoint);
                        }
                    }
                    // Removal happens after the inner loop finishes, so the set is not changed
                    // while it is being iterated.
                    entry.getValue().removeAll(deleteCell);
                }
            }
        }
        // Each container call is skipped when its list is empty, which avoids sending empty
        // updates.
        if (!f7Cells.isEmpty()) {
            spreadContainer.updateCellValue2(f7Cells);
        }
        if (!areasStyles.isEmpty()) {
            spreadContainer.setCellStyle(areasStyles);
        }
        if (!spanInfo.isEmpty()) {
            spreadContainer.setSpan(spanInfo);
        }
        if (CollectionUtils.isNotEmpty(restCell)) {
            spreadContainer.unlockCells(restCell);
        }
    }

    private void setCellHyperlink(ISheet areaSheet, List<ECell> f7Cells, List<AreasStyle> areasStyles,
                                  Map.Entry<String, Set<CellHyperLinkPOJO>> entry, CellHyperLinkPOJO cellHyperLinkPOJO,
                                  Point dataPoint) {
        ECell eCellNotAdd = areaSheet.getECellNotAdd(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x);
        if (eCellNotAdd == null) {
            // When the sheet holds no cell at that position, a blank cell is created there to
            // carry the hyperlink.
            eCellNotAdd = createCell(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, null);
        }
        String key = entry.getKey();
        // The key is split on "]". Only a key with exactly two parts, the bracketed text and the
        // id, is applied. The name kept here has no closing bracket, and a name that itself
        // contains "]" is skipped.
        String[] split = key.split("]");
        if (split.length == 2) {
            eCellNotAdd.setUserObject("templateId", split[1]);
            eCellNotAdd.setUserObject("templateName", split[0]);
            eCellNotAdd.setValue(split[0]);
            f7Cells.add(eCellNotAdd);
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
            areasStyle.setRange(Collections.singletonList(new CellArea(cellHyperLinkPOJO.getR() + dataPoint.y,
                    cellHyperLinkPOJO.getC() + dataPoint.x, 1, 1)));
            areasStyles.add(areasStyle);
        }
    }

    /**
     * 1.single or one-by-one source data;
     * 2.update touch area dimension members
     * 3.backfill data to cells
     */
    private void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        Object result = closedCallBackEvent.getReturnData();
        // A single DynamicObject is wrapped as a one-row selection, so that both return shapes
        // follow the same path below.
        if (result instanceof DynamicObject) {
            //如果直接返回了一个DynamicObject类型数据
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(((DynamicObject) result).get("id"));
            row.setNumber(((DynamicObject) result).getString("number"));
            row.setName(((DynamicObject) result).getString("name"));
            rows.add(row);
            result = rows;
        } else if (result instanceof Map) {
            // Map results carry the selection under "result". Anything other than a row collection
            // ends here with no effect.
            result = ((Map) result).get("result");
        }

        if (result instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
            List<IDimensionMember> members = new ArrayList<>(16);
            int startRow = getSpreadSelector().getStartRow();
            int startCol = getSpreadSelector().getStartCol();
            // An empty selection clears the member and the cell value at the selector's start
            // cell.
            if (coll.size() == 0) {
                updateTemplateModelDimMembers(startRow, startCol, null);
                setSpreadF7CellValue(startRow, startCol, null);
            } else {
                for (int i = 0; i < coll.size(); i++) {
                    ListSelectedRow row = coll.get(i);
                    // The primary key must parse as a long. A non-numeric key throws
                    // NumberFormatException.
                    DefaultDimMember dfMember = new DefaultDimMember(Long.parseLong(row.getPrimaryKeyValue().toString()), row.getName(), row.getNumber(), 0);
                    if (row.getDataMap() != null && row.getDataMap().get("use") != null) {
                        dfMember.setUse(row.getDataMap().get("use").toString());
                    }
                    if (row.getDataMap() != null && row.getDataMap().get("simplename") != null) {
                        dfMember.setSimpleName(row.getDataMap().get("simplename").toString());
                    }
                    members.add(dfMember);
                }
                Map<String, List<ECell>> cellsMap = updateTemplateModelDimMembers(startRow, startCol, members);
                List<Object> names = new ArrayList<>(members.size());
                members.forEach(e -> {
                    names.add(e != null ? e.getName() : null);
                });
                setSpreadF7CellValue(startRow, startCol, names);
                // Property cells are filled only when the member update reports them under
                // "property".
                if (cellsMap.containsKey("property")) {// 属性成员赋值
                    setSpreadPropertyValue(startRow, startCol, cellsMap.get("property"));
                }
            }
        }

    }

    /**
     * 设置属性值
     *
     * @param r
     * @param c
     * @param propertyCells
     */
    private void setSpreadPropertyValue(int r, int c, List<ECell> propertyCells) {
        if (propertyCells == null || propertyCells.isEmpty()) {
            return;
        }
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, getTemplateModel().getAreaRanges());
        if (area == null) {
            return;
        }
        setSpreadPropertyValue(area, propertyCells);
    }

    private void setSpreadPropertyValue(IMultiAreaSetting area, List<ECell> propertyCells) {
        if (propertyCells == null || propertyCells.isEmpty()) {
            return;
        }
        List<ECell> eCells = new ArrayList<>(16);
        if (area == null) {
            return;
        }
        String[] areaRange = area.getAreaRange().split(":");
        Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        int row = 0;
        int col = 0;
        for (ECell cell : propertyCells) {
            row = dataPoint.y + cell.getRow();
            col = dataPoint.x + cell.getCol();
            // Filling stops at the first property cell that falls outside the area's end point.
            // Cells after it in the list are not written, even if they lie inside the area.
            if (row > endPoint.y || col > endPoint.x) {
                break;
            }
            ECell eCell = new ECell();
            eCell.setRow(row);
            eCell.setCol(col);
            eCell.setValue(cell.getValue());
            eCell.setUserObject(cell.getUserObject());
            eCells.add(eCell);
        }
        getspreadContainer().updateCellValue2(Lists.newArrayList(eCells));
    }//赋属性值

    /**
     * set str display name
     *
     * @param arg real args
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        Map<String, List<ECell>> cellsMap = null;
        // An id of 0, or a blank name together with a blank number, is treated as clearing the
        // member.
        if (arg.getId() == 0 || (StringUtils.isEmpty(arg.getName()) && StringUtils.isEmpty(arg.getNumber()))) {
            cellsMap = updateTemplateModelDimMembers(arg.getR(), arg.getC(), null);
        } else {
            DefaultDimMember dimMem = new DefaultDimMember(arg.getId(), arg.getName(), arg.getNumber(), 10);
            // The "use" value is read from the metric member tree by id. It is set only when that
            // row exists and its value is not blank.
            DynamicObject currentMetric = QueryServiceHelper.queryOne("epm_metricmembertree", "use", new QFilter("id", "=", arg.getId()).toArray());
            if (currentMetric != null && org.apache.commons.lang.StringUtils.isNotBlank(currentMetric.getString("use"))) {
                dimMem.setUse(currentMetric.getString("use"));
            }
            cellsMap = updateTemplateModelDimMembers(arg.getR(), arg.getC(), Lists.newArrayList(new IDimensionMember[]{dimMem}));
        }
        if (cellsMap != null && cellsMap.containsKey("property")) {// 属性成员赋值
            setSpreadPropertyValue(arg.getR(), arg.getC(), cellsMap.get("property"));
        }
        // The model is cached before the cell text is written, so the stored state already holds
        // the new member.
        cacheTemplateModel();
        setSpreadF7CellValue(arg.getR(), arg.getC(), Lists.newArrayList(new Object[]{arg.getName()}));
    }

}
