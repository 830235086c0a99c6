/*
 * Supports spreadsheet report templates. A static method builds a template model from a stored
 * record. Instance methods rewrite an Apache POI sheet when rows or columns are deleted and merge
 * another workbook's JSON into a base JSON map. Static helpers resolve absolute cell positions and
 * dimension numbers. fieldDeleteRowCol works in a fixed order: it copies the cells after the
 * deleted block back by count, rewrites the merged regions, then clears the freed tail of the
 * area. The style map and POIHelper instance are per-instance state shared by successive copy
 * calls.
 */
package kd.epm.eb.spread.report.excel.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class TemplateHelper {

    private static final Log log = LogFactory.getLog(TemplateHelper.class);

    /**
     * 模型解析文件
     *
     * @param templateDynamicObject 模型动态类型
     * @return iTemplateModel
     */
    public static ITemplateModel parseTemplateModel(DynamicObject templateDynamicObject) {
        // A null record, blank "data" and a parse that yields no model all return null, so every
        // caller must handle a null result.
        if (templateDynamicObject == null)
            return null;
        // The base info is built before parsing but is attached only when parsing succeeds. The
        // spread type is always the report type, whatever the record holds.
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setVarBase((templateDynamicObject.getString("varbaseforeb")));
        templateBaseInfo.setId(templateDynamicObject.getLong("id"));
        templateBaseInfo.setName(templateDynamicObject.getString("name"));
        templateBaseInfo.setNumber(templateDynamicObject.getString("number"));
        templateBaseInfo.setTemplatetype(templateDynamicObject.getInt("templatetype"));
        templateBaseInfo.setDataunit(templateDynamicObject.getString("dataunit"));
        templateBaseInfo.setModelID(templateDynamicObject.getLong("model.id"));
        templateBaseInfo.setCatalog(templateDynamicObject.getLong("templateCatalog.id"));
        templateBaseInfo.setDatasetID(templateDynamicObject.getLong("dataset.id"));
        templateBaseInfo.setSpreadType(SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
        // 容错处理  模型解析JSON
        String data = (String) templateDynamicObject.get("data");
        ITemplateModel templateModel = null;
        // Whitespace-only data is treated the same as missing data and is never handed to the
        // parser.
        if (StringUtils.isNotBlank(data)) {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        }
        if (templateModel == null)
            return null;

        templateModel.setSpreadSerilal(templateDynamicObject.getString("spreadserial"));
        templateModel.setTemplateBaseInfo(templateBaseInfo);
        return templateModel;
    }

    /**
     * This map is passed into every copyRow/copyCol call made by this instance. Whatever POIHelper
     * stores in it carries over across deletions done with the same helper. Its key/value meaning
     * is set by POIHelper.
     */
    private Map<Short, Short> styles = new HashMap<>(16);
    /**
     * Cell copies go through getPoiHelper(), so a helper injected with setPoiHelper is used for
     * them. Removals and shifts call static POIHelper methods instead.
     */
    private POIHelper poiHelper = new POIHelper();

    public Map<Short, Short> getStyles() {
        return styles;
    }

    public void setStyles(Map<Short, Short> styles) {
        this.styles = styles;
    }

    public POIHelper getPoiHelper() {
        return poiHelper;
    }

    public void setPoiHelper(POIHelper poiHelper) {
        this.poiHelper = poiHelper;
    }

    /**
     * Deletes count rows (isRow) or columns starting at index, only inside range, leaving the rest
     * of the sheet untouched. The code assumes the block lies within the area and does not check
     * it. Example: area rows 2..11 (r=2, rc=10), index=4, count=2. Rows 6..11 are copied onto
     * 4..9, merges are adjusted, then rows 11 and 10 are cleared within the area's columns.
     */
    public void fieldDeleteRowCol(XSSFSheet xssfSheet,CellArea range, int index, int count, boolean isRow) {
        int startCol = range.getC();
        int colCount = range.getCc();
        int startRow = range.getR();
        int rowCount = range.getRc();
        // This is the first row or column after the deleted block. Everything from here to the end
        // of the area moves back by count.
        int oldIndexStart = index + count;
        if (isRow) {
            //copy单元格
            for (int i = oldIndexStart; i < startRow + rowCount; i++) {
                // Copying in ascending order reads each source row before a later step overwrites
                // it as a target, because every target lies count positions below its source.
                getPoiHelper().copyRow(xssfSheet, i, i - count,  startCol, colCount , styles);
            }
            //copy合并单元格
            copyRowMergeRegions(xssfSheet, range, index, count);
        } else {
            for (int i = oldIndexStart; i < startCol + colCount; i++) {
                getPoiHelper().copyCol(xssfSheet, startRow, rowCount, i, i - count, styles);
            }
            copyColMergeRegions(xssfSheet, range, index, count);
        }
        //移除单元格
        if (isRow) {
            // start..end+1 are the last count rows of the area, now duplicated higher up. With the
            // example above, start=11 and end=9, so rows 11 and 10 are cleared.
            int start = startRow + rowCount -1;
            int end = startRow + rowCount - count - 1;
            for (int i = start; i > end; i--) {
                POIHelper.removeRowCellsInArea(xssfSheet, i, startCol, colCount);
            }
        } else {
            // Same tail clearing for columns: the last count columns of the area, from right to
            // left.
            int start = startCol + colCount -1;
            int end = startCol + colCount - count - 1;
            for (int i = start; i > end; i--) {
                POIHelper.removeColCellsInArea(xssfSheet, i, startRow, rowCount);
            }
        }
    }

    /**
     * Moves merged regions inside range up by count rows. Regions lying wholly after the deleted
     * block are shifted, and regions spanning its end have their last row pulled back by count and
     * start no lower than index.
     */
    private void copyRowMergeRegions(XSSFSheet xssfSheet, CellArea range, int index, int count) {
        List<CellRangeAddress> mergedRegions = xssfSheet.getMergedRegions();
        List<CellRangeAddress> toAddRegions = new ArrayList<>(16);
        List<Integer> toDeleteIndexList = new ArrayList<>(16);
        int lastIndex = index + count -1;
        for (int i = 0; i < mergedRegions.size(); i++) {
            CellRangeAddress mergedRegion = mergedRegions.get(i);
            // Only regions inside range are touched. Regions above the block and regions ending
            // within it match neither branch and stay as they are.
            if (POIHelper.mergedAddressIsInRange(range,mergedRegion)) {
                int firstRow = mergedRegion.getFirstRow();
                int lastRow = mergedRegion.getLastRow();
                if (firstRow > lastIndex) {
                    CellRangeAddress copy = mergedRegion.copy();
                    int newFirstRow = copy.getFirstRow() - count;
                    int newLastRow = copy.getLastRow() - count;
                    // A negative shifted first row is not applied. If the shifted last row is zero
                    // or below, the region is dropped instead of re-added.
                    if (newFirstRow >= 0) {
                        copy.setFirstRow(newFirstRow);
                    }
                    if (newLastRow <= 0) {
                        toDeleteIndexList.add(i);
                    } else {
                        copy.setLastRow(newLastRow);
                        toDeleteIndexList.add(i);
                        toAddRegions.add(copy);
                    }
                } else if (lastRow > lastIndex && firstRow <= lastIndex) {
                    CellRangeAddress copy = mergedRegion.copy();
                    copy.setFirstRow(Math.min(firstRow, index));
                    int newLastRow = copy.getLastRow() - count;
                    if (copy.getFirstRow() > newLastRow) {
                        toDeleteIndexList.add(i);
                    } else {
                        copy.setLastRow(newLastRow);
                        toDeleteIndexList.add(i);
                        toAddRegions.add(copy);
                    }
                }
            }
        }
        // All indices are removed in one call. Each index was taken before any removal, so it
        // still points at the region it was collected for.
        if (CollectionUtils.isNotEmpty(toDeleteIndexList)) {
            xssfSheet.removeMergedRegions(toDeleteIndexList);
        }
        // Second pass over the regions still on the sheet. Every region that intersects one about
        // to be re-added is queued for removal. It is queued again as a re-add, unchanged, only
        // when its last row minus count is positive and below its first row.
        List<CellRangeAddress> mergedRegions1 = xssfSheet.getMergedRegions();
        List<CellRangeAddress> newToAddRegions = new ArrayList<>(16);
        List<Integer> newToDeleteIndexList = new ArrayList<>(16);
        for (CellRangeAddress toAddRegion : toAddRegions) {
            Map<Integer, CellRangeAddress> toModifyRegions = new HashMap<>(16);
            for (int i = 0; i < mergedRegions1.size(); i++) {
                CellRangeAddress mergedRegion = mergedRegions1.get(i);
                boolean intersects = mergedRegion.intersects(toAddRegion);
                if (intersects) {
                    toModifyRegions.put(i, mergedRegion);
                }
            }
            for (Entry<Integer, CellRangeAddress> entry :toModifyRegions.entrySet()) {
                Integer key = entry.getKey();
                newToDeleteIndexList.add(key);
                CellRangeAddress toModifyRegion = entry.getValue();
                CellRangeAddress copy = toModifyRegion.copy();
                int newLastRow = copy.getLastRow() - count;
                if (newLastRow <= 0) {
                    newToDeleteIndexList.add(key);
                    continue;
                }
                if (copy.getFirstRow() <= newLastRow) {
                    newToDeleteIndexList.add(key);
                    continue;
                }
                newToAddRegions.add(copy);
            }
        }
        if (CollectionUtils.isNotEmpty(newToDeleteIndexList)) {
            xssfSheet.removeMergedRegions(newToDeleteIndexList);
        }
        toAddRegions.addAll(newToAddRegions);
        // POI's addMergedRegion throws for some regions, such as one overlapping an existing
        // merge. Each failure is logged and skipped, so the remaining regions are still added.
        for (CellRangeAddress newToAddRegion : toAddRegions) {
            try {
                xssfSheet.addMergedRegion(newToAddRegion);
            } catch (Exception exception) {
                log.error(exception);
            }
        }
    }

    /**
     * Column counterpart of copyRowMergeRegions: the same two passes on first/last column. Example
     * with index=2, count=3 (lastIndex 4): columns 6-8 shift to 3-5, and columns 3-6, which
     * straddle the block, become 2-3.
     */
    private void copyColMergeRegions(XSSFSheet xssfSheet, CellArea range, int index, int count) {
        List<CellRangeAddress> mergedRegions = xssfSheet.getMergedRegions();
        List<CellRangeAddress> toAddRegions = new ArrayList<>(16);
        List<Integer> toDeleteIndexList = new ArrayList<>(16);
        int lastIndex = index + count -1;
        for (int i = 0; i < mergedRegions.size(); i++) {
            CellRangeAddress mergedRegion = mergedRegions.get(i);
            if (POIHelper.mergedAddressIsInRange(range,mergedRegion)) {
                int firstColumn = mergedRegion.getFirstColumn();
                int lastColumn = mergedRegion.getLastColumn();
                if (firstColumn > lastIndex) {
                    CellRangeAddress copy = mergedRegion.copy();
                    int newFirstCol = copy.getFirstColumn() - count;
                    int newLastCol = copy.getLastColumn() - count;
                    if (newFirstCol >= 0) {
                        copy.setFirstColumn(newFirstCol);
                    }
                    if (newLastCol <= 0) {
                        toDeleteIndexList.add(i);
                    } else {
                        copy.setLastColumn(newLastCol);
                        toDeleteIndexList.add(i);
                        toAddRegions.add(copy);
                    }
                } else if (lastColumn > lastIndex && firstColumn <= lastIndex) {
                    CellRangeAddress copy = mergedRegion.copy();
                    copy.setFirstColumn(Math.min(firstColumn, index));
                    int newLastCol = copy.getLastColumn() - count;
                    if (copy.getFirstColumn() > newLastCol) {
                        toDeleteIndexList.add(i);
                    } else {
                        copy.setLastColumn(newLastCol);
                        toDeleteIndexList.add(i);
                        toAddRegions.add(copy);
                    }
                }
            }
        }
        // Removal is batched for the same reason as in the row version: indices collected before
        // any removal stay valid.
        if (CollectionUtils.isNotEmpty(toDeleteIndexList)) {
            xssfSheet.removeMergedRegions(toDeleteIndexList);
        }
        List<CellRangeAddress> mergedRegions1 = xssfSheet.getMergedRegions();
        List<CellRangeAddress> newToAddRegions = new ArrayList<>(16);
        List<Integer> newToDeleteIndexList = new ArrayList<>(16);
        for (CellRangeAddress toAddRegion : toAddRegions) {
            Map<Integer, CellRangeAddress> toModifyRegions = new HashMap<>(16);
            for (int i = 0; i < mergedRegions1.size(); i++) {
                CellRangeAddress mergedRegion = mergedRegions1.get(i);
                boolean intersects = mergedRegion.intersects(toAddRegion);
                if (intersects) {
                    toModifyRegions.put(i, mergedRegion);
                }
            }
            for (Entry<Integer, CellRangeAddress> entry :toModifyRegions.entrySet()) {
                Integer key = entry.getKey();
                CellRangeAddress toModifyRegion = entry.getValue();
                CellRangeAddress copy = toModifyRegion.copy();
                int newLastCol = copy.getLastColumn() - count;
                newToDeleteIndexList.add(key);
                if (newLastCol <= 0) {
                    newToDeleteIndexList.add(key);
                    continue;
                }
                if (copy.getFirstColumn() <= newLastCol) {
                    newToDeleteIndexList.add(key);
                    continue;
                }
                newToAddRegions.add(copy);
            }
        }
        if (CollectionUtils.isNotEmpty(newToDeleteIndexList)) {
            xssfSheet.removeMergedRegions(newToDeleteIndexList);
        }
        toAddRegions.addAll(newToAddRegions);
        // Failed additions are logged and skipped, as in the row version.
        for (CellRangeAddress newToAddRegion : toAddRegions) {
            try {
                xssfSheet.addMergedRegion(newToAddRegion);
            } catch (Exception exception) {
                log.error(exception);
            }
        }
    }


    /**
     * Only the first element of each list is used as the position, and the list size as the count.
     * The lists must therefore be ordered so that their first element is the position
     * POIHelper.shiftRow/shiftColumn should receive. Rows are shifted before columns.
     */
    public void deleteRowCol(XSSFSheet xssfSheet, List<Integer> rowIndexList, List<Integer> colIndexList) {
        if (CollectionUtils.isNotEmpty(rowIndexList)) {
            Integer maxRowIndex = rowIndexList.get(0);
            POIHelper.shiftRow(xssfSheet, maxRowIndex, rowIndexList.size());
        }
        if (CollectionUtils.isNotEmpty(colIndexList)) {
            Integer maxColIndex = colIndexList.get(0);
            POIHelper.shiftColumn(xssfSheet, maxColIndex, colIndexList.size());
            int lastFilledColumn = POIHelper.getLastFilledColumn(xssfSheet);
            // After the column shift, the width of each column from the first listed index up to
            // (excluding) the last filled column is copied onto the column list-size positions to
            // its left.
            for (int i = maxColIndex; i<lastFilledColumn; i++) {
                xssfSheet.setColumnWidth(i - colIndexList.size(),xssfSheet.getColumnWidth(i));
            }
        }
    }

    /**
     * Adds a "row:col"-style offset to the start cell of an "A1:B2"-style range. Example: if the
     * start cell maps to Point(2,3) and relatedPosition is "1:4", the result is Point(3,7). Empty
     * inputs give null.
     */
    public static Point getAbsolutePosPoint(String areaRange, String relatedPosition) {
        if (StringUtils.isEmpty(areaRange) || StringUtils.isEmpty(relatedPosition)) {
            return null;
        }
        String[] startEndPos = areaRange.split(":");// 区域起始坐标
        String[] relatedPos = relatedPosition.split(":");// 相对坐标
        // Null is returned only when neither string splits into exactly two parts.
        if (!(startEndPos.length == 2 || relatedPos.length == 2)) {
            return null;
        }
        Point startPoint = ExcelUtils.pos2Point(startEndPos[0]);// 区域起始坐标对应point
        // Integer.parseInt throws NumberFormatException for non-numeric offset parts. That
        // exception is not caught here.
        Point dataPoint = new Point(Integer.parseInt(relatedPos[0]), Integer.parseInt(relatedPos[1]));//  偏移坐标对应point
        return new Point(dataPoint.x + startPoint.x, dataPoint.y + startPoint.y);
    }

    /**
     * Appends the sheets of fromJson to baseJsonMap's "sheets" object under the key fromSheetName.
     * All other top-level keys of fromJson overwrite those in the base. A blank fromJson leaves
     * the base unchanged.
     */
    public void addSheetToJson(LinkedHashMap<String,Object> baseJsonMap, String fromJson, String fromSheetName) {
        try {
            JSONObject baseSheets = (JSONObject) baseJsonMap.get("sheets");
            //从模型获取json
            if (StringUtils.isBlank(fromJson)) {
                return;
            }
            // Feature.OrderedField keeps the source key order, so top-level entries are copied in
            // document order.
            LinkedHashMap<String, Object> fromJsonMap = JSON.parseObject(fromJson, LinkedHashMap.class, Feature.OrderedField);
            for (Entry<String, Object> entry : fromJsonMap.entrySet()){
                String key = entry.getKey();
                Object value = entry.getValue();
                if (StringUtils.equals("sheets", key)) {
                    continue;
                }
                // The base's own "sheets" object is never replaced, since that key is skipped.
                // Every other shared key takes the value from fromJson.
                baseJsonMap.put(key, value);
            }
            JSONObject fromSheets = (JSONObject) fromJsonMap.get("sheets");
            // Numbering continues after the base's sheets. Example: with 2 base sheets and one
            // source sheet, that sheet gets index 3, and sheetCount becomes 3.
            int newBaseSheetCount = baseSheets.size();
            Iterator<Entry<String, Object>> iterator = fromSheets.entrySet().iterator();
            while (iterator.hasNext()){
                newBaseSheetCount++;
                Entry<String, Object> entry = iterator.next();
                JSONObject sheet = (JSONObject) entry.getValue();
                sheet.put("index", newBaseSheetCount);
                sheet.put("name",fromSheetName);
                // Every source sheet is renamed to fromSheetName and stored under that key, so
                // each one written replaces the previous one under the same key.
                baseSheets.put(fromSheetName,sheet);
                baseJsonMap.put("sheetCount",newBaseSheetCount);
            }
        } catch (Exception exception){
            log.error(exception);
            throw new KDBizException(ThrowableHelper.toString(exception));
        }
    }

    /**
     * Reverse lookup: returns the first key, in map iteration order, whose value matches pos under
     * IDUtils.equals. A null or empty map, or no match, gives "".
     */
    public static String getDimNumByPos(Map<String,Integer> dimPosMap, int pos){
        String dim = "";
        if (dimPosMap == null || dimPosMap.size() == 0)
            return dim;
        for (Entry<String,Integer> dimPosKV : dimPosMap.entrySet()){
            if (IDUtils.equals(dimPosKV.getValue(), pos)){
                return dimPosKV.getKey();
            }
        }
        return dim;
    }

}
