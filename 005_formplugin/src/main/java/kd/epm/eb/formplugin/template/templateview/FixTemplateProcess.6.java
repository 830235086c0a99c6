package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

    private void setSpreadF7CellValue(int r, int c, List<Object> values) {
        if (values != null && !values.isEmpty()) {
            List<ECell> eCells = new ArrayList<>(16);
            // 同一个位置的维度都在同一个设置相，所以用(r,c)就可以获取到维度设置相
            IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, getTemplateModel().getAreaRanges());
            // Only cells inside a configured multi-area setting get F7 values. Otherwise nothing
            // is written.
            if (area == null) {
                return;
            }

            Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
            String[] areaRange = area.getAreaRange().split(":");
            Point endPoint = ExcelUtils.pos2Point(areaRange[1]);

            // 获取维度设置相的起点位置的绝对位置
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());

            // 当前点相对于起始点的位置
            int areaRowIndex = r - dataPoint.y;

            int colSize = area.getColdims().size();
            // 维度设置项里的属性占得行数
            if (propertyMap.size() > 0) {
                colSize += FixTemplateProcessHelper.getPropertyCount(propertyMap,area.getColdims());
            }

            // true:往右填充f7点,false:往下填充f7点
            boolean isOnAreaRowPartition = areaRowIndex < colSize;
            for (Object value : values) {
                // F7下载后超范围不设置
                if (r > endPoint.y || c > endPoint.x) {
                    break;
                }
                ECell eCell = new ECell();
                eCell.setRow(r);
                eCell.setCol(c);
                eCell.setValue(value);
                eCells.add(eCell);

                if (isOnAreaRowPartition) {
                    c = c + 1;
                } else {
                    r = r + 1;
                }
            }
            // All cells go in one update. If every value is cut off by the bound, an empty list is
            // sent.
            getspreadContainer().updateCellValue2(Lists.newArrayList(eCells));
        } else {
            // A null or empty selection clears the single target cell.
            ECell eCell = new ECell();
            eCell.setRow(r);
            eCell.setCol(c);
            eCell.setValue(null);
            getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
        }
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        IDimension dimension = this.getDimensionOnRowCol(args.getR(), args.getC());
        if (dimension == null) {
            return;
        }
        // 有浮动设置的位置不处理
        if (FixTemplateProcessHelper.hasFloatSettingOnRowCol(args.getR(), args.getC(),
                getTemplateModel().getAreaRanges())) {
            return;
        }

        Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        String entity = dimension.getMemberModel();
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(args.getR(), args.getC(),
                getTemplateModel().getAreaRanges());
        // The view is resolved per area start, so two areas with the same dimension may search
        // different views.
        Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(), dataSetId,
                dimension.getNumber(), area.getAreaRangeStart());

        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", getModelId()));
        qFilters.add(new QFilter("dimension", "=", dimension.getId()));
        qFilters
                .add(new QFilter("name", "like", args.getLeft() + args.getValue().trim() + args.getRight())
                        .or(new QFilter("number", "like", args.getLeft() + args.getValue().trim() + args.getRight())));
        // 查询成员使用哪一个实体
        if (!DimensionViewServiceHelper.getInstance().isBaseView(viewId)) {
            entity = "eb_viewmember";
            List<Long> viewMemberIds = DimensionServiceHelper.getViewMemberIds(getModelId(), viewId);
            qFilters.add(new QFilter("view", "=", viewId));
            qFilters.add(new QFilter("memberid", "in", viewMemberIds));
            qFilters.add(new QFilter("dimension.number", "=", dimension.getNumber()));
        }
        // 添加科目表条件
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        }

        ORM orm = ORM.create();
        int top = 20;
        // The result count defaults to 20 unless the request gives an end count.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(args.getCountEnd())) {
            top = args.getCountEnd();
        }
        DataSet ds = orm.queryDataSet(this.getClass().getName(), entity, "id,number,name",
                qFilters.toArray(new QFilter[0]), "number", top);
        // The start count is 1-based from the client, hence the minus one for the offset.
        DynamicObjectCollection queryCollection = orm.toPlainDynamicObjectCollection(ds, args.getCountStart() - 1,
                top);
        List<Object> arrs = new ArrayList<>(16);
        Iterator<DynamicObject> iterator = queryCollection.iterator();
        while (iterator.hasNext()) {
            List<Object> arr = new ArrayList<>(16);
            DynamicObject dynamicObject = iterator.next();
            // Each lookup row is the list id, number, name, in that order.
            arr.add(dynamicObject.getString("id"));
            arr.add(dynamicObject.getString("number"));
            arr.add(dynamicObject.getString("name"));
            arrs.add(arr);
        }

        // Variable entries may be added to the result rows before they are returned to the lookup
        // cell.
        TemplateVarUtil.addVar2FixLookUp("isNeedVar", this.getModelId(), dimension, args.getValue().trim(),
                arrs);
        ECell eCell = new ECell();
        eCell.setRowAndCol(args.getR(), args.getC());
        getspreadContainer().setLookupData(eCell, arrs);
    }

    /**
     * 重建报表
     */
    protected void rebuildSpreadView() {
        String spreadSerial = getSpreadSerialFromDb();
        if (spreadSerial != null) {
            String spreadJson = FixTemplateProcessHelper.parseSpreadSerial(spreadSerial);
            if (spreadJson != null) {
                JSONObject jsonObject = JSON.parseObject(spreadJson);
                // Every sheet writes to the same cache keys, so when there are several sheets the
                // last one read wins.
                jsonObject.getJSONObject("sheets").entrySet().forEach(entry -> {
                    if (entry.getValue() instanceof JSONObject) {
                        getPageCache().put("columnCount",
                                ((JSONObject) entry.getValue()).getString("columnCount"));
                        getPageCache().put("rowCount", ((JSONObject) entry.getValue()).getString("rowCount"));
                    }
                });
            }
            // The spread is rebuilt from the stored serial even when it cannot be parsed for the
            // cached sizes.
            getspreadContainer().rebuildSpread(spreadSerial);
        }
    }

    /**
     * 从数据库获取报表
     */
    @SuppressWarnings("Duplicates")
    private String getSpreadSerialFromDb() {
        QFilter qFilter = new QFilter("id", "=", getTemplateModel().getTemplateBaseInfo().getId());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_templateentity",
                "spreadserial", new QFilter[]{qFilter}, null)) {
            // Only the first row is used. Null is returned when the template has no stored record.
            if (dataSet.hasNext()) {
                return dataSet.next().getString("spreadserial");
            }
        }
        return null;
    }

    /**
     * 为各设置项设置F7字段属性
     */
    @SuppressWarnings("Duplicates")
    private void setF7TypeOnCells(String selectedArea, ITemplateModel templateModel) {
        if (StringUtils.isEmpty(selectedArea) || templateModel == null) {
            return;
        }

        IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(selectedArea);
        if (areaSetting == null) {
            return;
        }

        List<IHeaderInfo> rowHeaders = areaSetting.getRowHeaders();
        List<IHeaderInfo> colHeaders = areaSetting.getColHeaders();
        Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
        List<AreasStyle> areasStyles = new ArrayList<>(16);
        List<CellArea> cellAreas = new ArrayList<>(16);
        List<CellArea> floatCellAreas = new ArrayList<>(16);
        String areaAddress = areaSetting.getAreaRange();
        String[] areaRange = areaAddress.split(":");
        int rowCount = areaSetting.getColdims().size();
        int colCount = areaSetting.getRowdims().size();

        if (propertyMap != null) {
            rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap,areaSetting.getColdims());
            colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap,areaSetting.getRowdims());
        }

        Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
        // 获取维度设置相的起点位置的绝对位置
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(),
                areaSetting.getStartPosition());
        // Width of the data part of the area, after the leading header columns (one per row
        // dimension plus its properties). Example: area columns 2..11 with colCount 3 gives 11 - 2
        // + 1 - 3 = 7. A negative result makes the header loops below add no cells.
        int areaColCount = endPoint.x - dataPoint.x + 1 - colCount;
        // Height of the data part of the area, after the header rows taken by column dimensions
        // and their properties.
        int areaRowCount = endPoint.y - dataPoint.y + 1 - rowCount;
        // 维度树节点放在同一个cellAreaMap中，key为cellarea，value为isProperty,即是否为维度属性
        Map<String, Boolean> cellAreaMap = new LinkedHashMap<>();
        List<Boolean> rowFlags = new LinkedList<>();
        List<Boolean> colFlags = new LinkedList<>();
        // 标记维度设置项中各标题是否为属性
        for (IHeaderInfo headerInfo : rowHeaders) {
            rowFlags.add("Property".equals(headerInfo.getType()));
        }
        for (IHeaderInfo headerInfo : colHeaders) {
            colFlags.add("Property".equals(headerInfo.getType()));
        }

        // Cells in the column-header band: rowCount rows, each spanning the data columns to the
        // right of the row-header columns.
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < areaColCount; j++) {
                CellArea cellArea = new CellArea(dataPoint.y + i, dataPoint.x + colCount + j, 1, 1);
                cellAreas.add(cellArea);
                // 维度属性contains判断不到根据索引判断,cellAreas和维度项、维度属性是一一对应的,可以用索引
                if (i < colFlags.size()) {
                    String key = getCellAreaKey(cellArea);
                    cellAreaMap.put(key, colFlags.get(i));
                }
            }
        }

        // Cells in the row-header band: colCount columns running down the data rows.
        for (int i = 0; i < colCount; i++) {
            for (int j = 0; j < areaRowCount; j++) {
                CellArea cellArea = new CellArea(dataPoint.y + rowCount + j, dataPoint.x + i, 1, 1);
                cellAreas.add(cellArea);
                if (i < rowFlags.size()) {
                    String key = getCellAreaKey(cellArea);
                    cellAreaMap.put(key, rowFlags.get(i));
                }
            }
        }

        if (!cellAreas.isEmpty()) {
            List<CellArea> dimCellAreas = new ArrayList<>(16);
            // 获取sheet
            ISheet table = areaSetting.getAreaSheet();
            cellAreas.forEach(c -> {
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setRange(Lists.newArrayList(c));
                // Sheet cells are addressed relative to the area start, so the absolute position
                // is shifted back.
                ECell cell = table.getECell(c.getR() - dataPoint.y, c.getC() - dataPoint.x);
                String key = getCellAreaKey(c);
                // Only cells marked as non-property dimension cells become F7 cells. Unmapped keys
                // fall to property styling.
                if (cellAreaMap.containsKey(key) && !cellAreaMap.get(key)) {
                    // 不为属性,获取各设置项单元格
                    dimCellAreas.add(c);
                    if (cell != null && cell.isFloatCell()) {
                        // 浮动成员单元格
                        floatCellAreas.add(c);
                    }
                    areasStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(cell != null && cell.isFloatCell()));
                } else {
                    // 维度属性
                    areasStyle.setStyle(FixTemplateProcessHelper.getPropertyCellStyleInfo());
                }
                areasStyles.add(areasStyle);
            });
            getspreadContainer().setCellStyle(areasStyles);
            // Floating cells are removed from cellAreas after styling. The F7 call below receives
            // dimCellAreas, which still includes them.
            cellAreas.removeAll(floatCellAreas);
            getspreadContainer().setFListCellArea(dimCellAreas, true, false);

        }
    }

    /**
     * 获取区域的唯一标识key
     */
    private String getCellAreaKey(CellArea cellAreas) {
        // A null area maps to an empty key.
        String result = "";
        if (cellAreas != null) {
            // The key is built from row, column and both spans, so equal areas made separately
            // give the same key.
            result = String.format("%s_%s_%s_%s", cellAreas.getR(), cellAreas.getC(), cellAreas.getRc(), cellAreas.getCc());
        }
        return result;
    }

    /**
     * 给维度设置项加上框线
     */
    @SuppressWarnings("Duplicates")
    private void extraStylingOnArea(String selectedArea, ITemplateModel templateModel) {
        if (StringUtils.isEmpty(selectedArea) || templateModel == null) {
            return;
        }

        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setBls(Lists.newArrayList("thin"));
        cellStyleInfo.setBlc(Lists.newArrayList("black"));
        FixTemplateProcessHelper.setStylesOnDataCellArea(selectedArea, templateModel, getspreadContainer(),
                cellStyleInfo);
    }

    /**
     * 设置行列标题内容
     */
    @SuppressWarnings("Duplicates")
    private void setRowColHeaders(String selectedArea, ITemplateModel templateModel) {
        if (StringUtils.isEmpty(selectedArea) || templateModel == null) {
            return;
        }

        IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(selectedArea);
        if (areaSetting == null) {
            return;
        }
        Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
        List<String> colDims = areaSetting.getColdims();
        List<String> rowDims = areaSetting.getRowdims();
        String lastColDimName = null;

        int rowCount = colDims.size();
        int colCount = rowDims.size();
        if (propertyMap != null) {
            rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
            colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
        }

        Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(),
                areaSetting.getStartPosition());
        List<ECell> eCells = new ArrayList<>(16);
        IDimension dimension = null;
        int r = startPoint.y;
        // Column-dimension names go in the last row-header column, one row per dimension or
        // property offset.
        int c = startPoint.x + colCount - 1;
        // 写行标头
        for (String dimNumber : colDims) {
            dimension = getDimByNumber(dimNumber);
            if (dimension != null) {
                lastColDimName = dimension.getName();
                // 统计某个维度对应所有的属性及属性对应行号索引
                Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
                // 获取维度及其属性在标题中的位置
                int curDimIndex = DimPropertyHelper.getDimAndPropPos(areaSetting.getColHeaders(), dimNumber, curDimPropIndexes);
                // 赋维度Name
                ECell eCell = createCell(r + curDimIndex, c, dimension.getName());
                eCells.add(eCell);
                // 赋属性Name
                if (propertyMap.containsKey(dimNumber)) {
                    for (PropertyObj property : propertyMap.get(dimNumber)) {
                        Integer index = curDimPropIndexes.get(property.getNumber());
                        if (index != null) {
                            ECell propertyCell = createCell(r + index, c, property.getName());
                            String propertyNum = "";
                            if (property.getPropertyValueEntries() != null && property.getPropertyValueEntries().size() > 0) {
                                // Only the first property value entry is recorded on the cell.
                                propertyNum = ((PropertyMemObj) property.getPropertyValueEntries().get(0)).getNumber();
                            }
                            // 设置属性单元格相关信息
                            TemplateHelper.setPropertyCellUserObject(propertyCell, dimNumber, "",
                                    property.getNumber(), property.getName(), propertyNum);
                            eCells.add(propertyCell);
                            // r moves forward for each property written, while dimension rows come
                            // from curDimIndex. The two offsets add together.
                            r++;
                        }
                    }
                }
            }
        }

        // 写列标头
        r = startPoint.y + rowCount - 1;
        c = startPoint.x;
        ECell crossRowColCell = null;
        for (String dimNumber : rowDims) {
            dimension = getDimByNumber(dimNumber);
            if (dimension != null) {
                Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
                // 获取维度及其属性在标题中的位置
                int curDimIndex = DimPropertyHelper.getDimAndPropPos(areaSetting.getRowHeaders(), dimNumber, curDimPropIndexes);

                // 赋维度Name
                ECell eCell = createCell(r, c + curDimIndex, dimension.getName());
                eCells.add(eCell);
                // Tracks the rightmost row-header cell. That cell sits at the corner where both
                // header bands meet.
                if (crossRowColCell == null || crossRowColCell.getCol() < eCell.getCol()) {
                    crossRowColCell = eCell;
                }
                // 赋属性Name
                if (propertyMap.containsKey(dimNumber)) {
                    for (PropertyObj property : propertyMap.get(dimNumber)) {
                    	 Integer index = curDimPropIndexes.get(property.getNumber());
                         if (index != null) {
                        	ECell propertyCell = createCell(r, c + index, property.getName());
                            String propertyNum = "";
                            if (property.getPropertyValueEntries() != null && property.getPropertyValueEntries().size() > 0) {
                                propertyNum = ((PropertyMemObj) property.getPropertyValueEntries().get(0)).getNumber();
                            }
                            // 设置属性单元格相关信息
                            TemplateHelper.setPropertyCellUserObject(propertyCell, dimNumber, "",
                                    property.getNumber(), property.getName(), propertyNum);
                            eCells.add(propertyCell);
                            if (crossRowColCell == null || crossRowColCell.getCol() < propertyCell.getCol()) {
                                crossRowColCell = propertyCell;
                            }
                         }
                    }
                }
            }
        }
        if (!eCells.isEmpty()) {

            if (crossRowColCell != null && lastColDimName != null) {
                // The corner cell shows the row header and the last column dimension, written as
                // "row \ column".
                crossRowColCell.setValue(crossRowColCell.getValue() + " \\ " + lastColDimName);
            }

            getspreadContainer().updateCellValue2(eCells);

            AreasStyle areasStyle = new AreasStyle();
            List<CellArea> cellAreas = new ArrayList<>(16);
            CellStyleInfo cellStyleInfo = new CellStyleInfo();
            cellStyleInfo.setBkc("#66CDAA");
            cellStyleInfo.setHa(HorizontalAlignEnum.Center);
            // These are the two header bands, painted with the same background: the last header
            // column down rowCount rows, and the last header row across colCount columns.
            CellArea cellAreaCol = new CellArea(startPoint.y, startPoint.x + colCount - 1, rowCount, 1);
            CellArea cellAreaRow = new CellArea(startPoint.y + rowCount - 1, startPoint.x, 1, colCount);
            cellAreas.add(cellAreaCol);
            cellAreas.add(cellAreaRow);
            areasStyle.setRange(cellAreas);
            areasStyle.setStyle(cellStyleInfo);
            getspreadContainer().setCellStyle(Lists.newArrayList(areasStyle));
        }
    }

    /**
     * Builds a value-only cell at an absolute position.
     */
    private ECell createCell(int row, int col, String value) {
        ECell eCell = new ECell();
        eCell.setRowAndCol(row, col);
        eCell.setValue(value);
        return eCell;
    }

}
