/*
 * Builds an Apache POI XSSF workbook for central relation records: one sheet holding a merged
 * title row, a red "required" tip row, a column header row and, from row 3 on, one data row per
 * record. The dimension set is turned into an ordered list once, and that same order drives the
 * styling, header and data steps, so the column of each dimension stays the same in every step.
 * Each dimension takes two adjacent columns (code, name), followed by status, enable date and
 * disable date. checkTemplateFormat rebuilds the same header texts to test whether an uploaded
 * sheet's header matches this layout.
 */
package kd.epm.eb.formplugin.centralrelation;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CentralRelRelationExportUtils {

    /**
     * Returns a new object on each call; the class keeps no fields, so instances hold no shared
     * state.
     */
    public static CentralRelRelationExportUtils getInstance() {
        return new CentralRelRelationExportUtils();
    }

    /**
     * 将数据保存到 excel
     */
    public XSSFWorkbook getExportDataExcelBook(int startCol,IModelCacheHelper modelCache,Set<String> centralRangeDim,List<CentralRelationRecord> records){
        // Copies the set once so that the sheet style, header row and data rows all read the
        // dimensions in one fixed order.
        List<String> centralRangeDimList = new ArrayList<>(centralRangeDim);
        // 创建新的 xls
        XSSFWorkbook excelBook = new XSSFWorkbook();
        XSSFSheet billSheet = excelBook.createSheet(ResManager.loadKDString("归口关系", "CentralRelRelationExportUtils_1", "epm-eb-formplugin", new Object[0]));
        // 设置 样式
        setSheetStyle(startCol,excelBook, billSheet,centralRangeDimList);
        // 创建表头行
        createColHeaderRow(startCol,excelBook, billSheet,modelCache,centralRangeDimList);

        // 写入数据
        if (CollectionUtils.isNotEmpty(records)){
            // The date style is only built when there are records to write; the templates below
            // pass an empty list and so get just the three header rows.
            CellStyle dateCellStyle = getDateCellStyle(excelBook);
            createDataRows(startCol,dateCellStyle,billSheet,modelCache,centralRangeDimList,records);
        }

        return excelBook;
    }

    public XSSFWorkbook getImportTemplateExcelBook(IModelCacheHelper modelCache,Set<String> centralRangeDim){
        // Import template: the layout starts at column 0 and has no data rows.
        return getExportDataExcelBook(0,modelCache,centralRangeDim,new ArrayList<>(0));
    }

    public XSSFWorkbook getExportRrrTemplateExcelBook(IModelCacheHelper modelCache,Set<String> centralRangeDim){
        // Same empty layout as the import template, but shifted one column right (startCol 1).
        return getExportDataExcelBook(1,modelCache,centralRangeDim,new ArrayList<>(0));
    }

    /**
     * Each call adds a new style and font to the workbook, so callers build it once and reuse it.
     */
    public CellStyle getTitleCellStyle(XSSFWorkbook excelBook){
        // 设置字体样式
        XSSFCellStyle cellStyle = excelBook.createCellStyle();
        XSSFFont font = excelBook.createFont();
        font.setFontHeightInPoints((short) 20);
        cellStyle.setFont(font);
        // 设置水平居中
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        return cellStyle;
    }

    /**
     * Header cells get a light grey solid fill; required headers also get a red font, matching the
     * red tip in row 1.
     */
    public CellStyle getColHeaderCellStyle(XSSFWorkbook excelBook,boolean isMustInput){
        XSSFCellStyle cellStyle = excelBook.createCellStyle();
        if(isMustInput){
            XSSFFont font = excelBook.createFont();
            font.setColor(IndexedColors.RED.index);
            cellStyle.setFont(font);
        }
        cellStyle.setFillForegroundColor(
                new XSSFColor(new Color(240, 240, 240), new DefaultIndexedColorMap()));
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return cellStyle;
    }

    /**
     * The yyyy-MM-dd format is only a display format; createDataRows writes dates as preformatted
     * text, so this style does not parse them.
     */
    public CellStyle getDateCellStyle(XSSFWorkbook excelBook){
        XSSFCellStyle styleDate = excelBook.createCellStyle();
        DataFormat formatDate =  excelBook.createDataFormat();
        styleDate.setDataFormat(formatDate.getFormat("yyyy-MM-dd"));
        return styleDate;
    }

    /**
     * Lays out the rows above the header: row 0 is the title and row 1 the red tip. It also sets
     * the sheet-wide defaults: column width, a date style on two columns, and a status dropdown.
     */
    public void setSheetStyle(int startCol,XSSFWorkbook excelBook, XSSFSheet billSheet,List<String> centralRangeDim){
        //默认列宽
        billSheet.setDefaultColumnWidth(15);

        CellStyle titleCellStyle = getTitleCellStyle(excelBook);
        CellStyle styleDate = excelBook.createCellStyle();
        DataFormat formatDate =  excelBook.createDataFormat();
        styleDate.setDataFormat(formatDate.getFormat("yyyy-MM-dd"));
        // With n dimensions the date default style goes on columns 2n+1 and 2n+2, counted from
        // column 0 without startCol; for example, two dimensions give columns 5 and 6.
        billSheet.setDefaultColumnStyle((short) (centralRangeDim.size()*2+1), styleDate);
        billSheet.setDefaultColumnStyle((short) (centralRangeDim.size()*2+2), styleDate);

        // 设置表头
        CellRangeAddress region = new CellRangeAddress(0, 0, startCol,centralRangeDim.size()*2+2+startCol);
        //合并单元格
        billSheet.addMergedRegion(region);
        // 1.第一行
        XSSFRow titleRow = billSheet.createRow(0);// excel 第一行
        // Row height is given in twentieths of a point, so 500 gives 25 points.
        titleRow.setHeight((short) 500);// 设置行高为25

        XSSFCell cell = titleRow.createCell(startCol, CellType.STRING);
        cell.setCellValue(ResManager.loadKDString("归口管理关系", "CentralRelRelationExportUtils_2", "epm-eb-formplugin", new Object[0]));
        cell.setCellStyle(titleCellStyle);

        // 2.第二行
        XSSFCell cell1 = billSheet.createRow(1).createCell(startCol);
        XSSFCellStyle redMustInputTipStyle = excelBook.createCellStyle();
        //设置字体颜色
        XSSFFont font = excelBook.createFont();
        font.setColor(IndexedColors.RED.index);
        redMustInputTipStyle.setFont(font);
        cell1.setCellStyle(redMustInputTipStyle);
        cell1.setCellValue(ResManager.loadKDString("红色*必填", "CentralRelRelationExportUtils_3", "epm-eb-formplugin", new Object[0]));

        // 3.设置下拉 选择框
        CellRangeAddressList addressList = new CellRangeAddressList(3, 5000, centralRangeDim.size()*2+startCol, centralRangeDim.size()*2+startCol);
        DataValidationHelper helper = billSheet.getDataValidationHelper();
        String[] comboItems = {ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("禁用", "CentralRelRelationExportUtils_5", "epm-eb-formplugin", new Object[0])};
        // The two entries are the same localized texts that createDataRows writes for an enabled
        // or disabled record, so exported values fit the list.
        DataValidationConstraint constraint = helper.createExplicitListConstraint(comboItems);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        billSheet.addValidationData(dataValidation);
    }

    /**
     * Writes header row 2 with the same texts, in the same order, that getColHeaderList returns,
     * so a sheet made here passes checkTemplateFormat when it is read with the same dimension
     * order.
     */
    public void createColHeaderRow(int startCol,XSSFWorkbook excelBook, XSSFSheet billSheet,IModelCacheHelper modelCache,List<String> centralRangeDim){
        //设置列头的样式
        CellStyle mustInputCellStyle = getColHeaderCellStyle(excelBook,true);
        CellStyle noMustInputCellStyle = getColHeaderCellStyle(excelBook,false);

        // 4.第三行,设置表头行
        XSSFRow row = billSheet.createRow(2);
        int i = startCol;

        // Each dimension uses two columns, so i advances by 2 per dimension whether or not a
        // header is written.
        for (String dimNumber : centralRangeDim) {
            XSSFCell cell1 = row.createCell(i++, CellType.STRING);
            XSSFCell cell2 = row.createCell(i++, CellType.STRING);
            // The Entity dimension is the only one whose code header is styled as required.
            if ("Entity".equals(dimNumber)) {
                cell1.setCellStyle(mustInputCellStyle);
                cell2.setCellStyle(noMustInputCellStyle);
                cell1.setCellValue(ResManager.loadKDString("*归口组织编码", "CentralRelRelationExportUtils_6", "epm-eb-formplugin", new Object[0]));
                cell2.setCellValue(ResManager.loadKDString("归口组织名称", "CentralRelRelationExportUtils_7", "epm-eb-formplugin", new Object[0]));
            } else {
                Dimension dimension = modelCache.getDimension(dimNumber);
                // If the model has no such dimension, both cells stay empty and unstyled, but
                // their columns are still used, so later columns do not shift.
                if (dimension != null) {
                    cell1.setCellStyle(noMustInputCellStyle);
                    cell2.setCellStyle(noMustInputCellStyle);
                    cell1.setCellValue(ResManager.loadResFormat("%1编码", "CentralRelRelationExportUtils_8", "epm-eb-formplugin", new Object[]{dimension.getName(), dimension.getNumber()}));
                    cell2.setCellValue(ResManager.loadResFormat("%1名称", "CentralRelRelationExportUtils_9", "epm-eb-formplugin", new Object[]{dimension.getName(), dimension.getNumber()}));
                }
            }
        }

        XSSFCell cell3 = row.createCell(i++, CellType.STRING);
        cell3.setCellStyle(noMustInputCellStyle);
        cell3.setCellValue(ResManager.loadKDString("状态", "CentralRelRelationExportUtils_10", "epm-eb-formplugin", new Object[0]));

        // One drawing patriarch is shared by both date header comments.
        XSSFDrawing drawing = billSheet.createDrawingPatriarch();

        XSSFCell cell4 = row.createCell(i, CellType.STRING);
        cell4.setCellStyle(noMustInputCellStyle);
        cell4.setCellValue(ResManager.loadKDString("启用日期", "CentralRelRelationExportUtils_11", "epm-eb-formplugin", new Object[0]));

        // The comment box is anchored between column 3 row 3 and column 5 row 6, whatever the
        // cell's position; i only sets the end offsets.
        XSSFComment comment1 = drawing.createCellComment(new XSSFClientAnchor(2,2,i,i,3,3,5,6));
        comment1.setString(new XSSFRichTextString(ResManager.loadKDString("日期格式：yy-MM-dd", "CentralRelRelationExportUtils_13", "epm-eb-formplugin", new Object[0])));
        cell4.setCellComment(comment1);

        // i is pre-incremented here because the enable date cell above used i without advancing
        // it.
        XSSFCell cell5 = row.createCell(++i, CellType.STRING);
        cell5.setCellStyle(noMustInputCellStyle);
        cell5.setCellValue(ResManager.loadKDString("禁用日期", "CentralRelRelationExportUtils_12", "epm-eb-formplugin", new Object[0]));

        XSSFComment comment2 = drawing.createCellComment(new XSSFClientAnchor(2,2,i,i,3,3,5,6));
        comment2.setString(new XSSFRichTextString(ResManager.loadKDString("日期格式：yy-MM-dd", "CentralRelRelationExportUtils_13", "epm-eb-formplugin", new Object[0])));
        cell5.setCellComment(comment2);
    }

    /**
     * 检查模板的格式
     */
    public boolean checkTemplateFormat(IModelCacheHelper modelCache,Set<String> centralRangeDim,List<String> headerList){
        List<String> colHeaderList = getColHeaderList(modelCache, centralRangeDim);

        for (int i = 0; i < colHeaderList.size(); i++) {
            if (!StringUtils.equals(colHeaderList.get(i), headerList.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取列头
     */
    private List<String> getColHeaderList(IModelCacheHelper modelCache,Set<String> centralRangeDim){

        List<String> colHeaderList = new ArrayList<>(10);
        for (String dimNumber : centralRangeDim) {
            String number = null;
            String name = null;
            if ("Entity".equals(dimNumber)) {
                number = ResManager.loadKDString("*归口组织编码", "CentralRelRelationExportUtils_6", "epm-eb-formplugin", new Object[0]);
                name = ResManager.loadKDString("归口组织名称", "CentralRelRelationExportUtils_7", "epm-eb-formplugin", new Object[0]);
            } else {
                Dimension dimension = modelCache.getDimension(dimNumber);
                if (dimension != null) {
                    number = ResManager.loadResFormat("%1编码", "CentralRelRelationExportUtils_8", "epm-eb-formplugin", new Object[]{dimension.getName(), dimension.getNumber()});
                    name = ResManager.loadResFormat("%1名称", "CentralRelRelationExportUtils_9", "epm-eb-formplugin", new Object[]{dimension.getName(), dimension.getNumber()});
                }
            }
            colHeaderList.add(number);
            colHeaderList.add(name);
        }

        colHeaderList.add(ResManager.loadKDString("状态", "CentralRelRelationExportUtils_10", "epm-eb-formplugin", new Object[0]));
        colHeaderList.add(ResManager.loadKDString("启用日期", "CentralRelRelationExportUtils_11", "epm-eb-formplugin", new Object[0]));
        colHeaderList.add(ResManager.loadKDString("禁用日期", "CentralRelRelationExportUtils_12", "epm-eb-formplugin", new Object[0]));

        return colHeaderList;
    }

    /**
     * Writes one row per record starting at row 3, directly under the header row, using the same
     * column order as the header.
     */
    public void createDataRows(int startCol,CellStyle dateCellStyle, XSSFSheet billSheet,IModelCacheHelper modelCache, List<String> centralRangeDim,List<CentralRelationRecord> records){
        // A new formatter for each call; SimpleDateFormat is not thread-safe, so it is not kept in
        // a shared field.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        int rowIndex = 3;
        for (CentralRelationRecord record : records) {
            XSSFRow row = billSheet.createRow(rowIndex++);
            int i = startCol;
            Map<String,MemberCondition> centralDimMemberInfo = record.getCentralDimMemberInfo();
            for (String dimNumber : centralRangeDim) {
                XSSFCell cell1 = row.createCell(i++, CellType.STRING);
                XSSFCell cell2 = row.createCell(i++, CellType.STRING);
                if ("Entity".equals(dimNumber)) {
                    // The entity member is looked up by the record's entity id, not through the
                    // condition map used for the other dimensions.
                    Member member = modelCache.getMember(dimNumber, record.getEntityId());
                    if (member != null) {
                        cell1.setCellValue(member.getNumber());
                        cell2.setCellValue(member.getName());
                    }
                } else {
                    // If a record has no condition for a dimension, both of its cells stay blank.
                    if (centralDimMemberInfo != null){
                        MemberCondition condition = centralDimMemberInfo.get(dimNumber);
                        if (condition != null){
                            // Other dimensions are found through the condition's view id and
                            // member number.
                            Member member = modelCache.getMember(dimNumber,IDUtils.toLong(condition.getViewId()), condition.getNumber());

                            if (member != null) {
                                cell1.setCellValue(member.getNumber());
                                // The name cell gets a range suffix: a leaf member is marked ONLY
                                // and any other member ALL. For example, a non-leaf member gets
                                // its name, then "_", then the name of RangeEnum.ALL.
                                RangeEnum rangeEnum = member.isLeaf() ? RangeEnum.ONLY : RangeEnum.ALL;
                                cell2.setCellValue(member.getName() +"_"+ rangeEnum.getName());
                            }
                        }
                    }

                }
            }

            XSSFCell cell3 = row.createCell(i++, CellType.STRING);
            // Uses the same localized texts as the status dropdown, so re-imported values match
            // the list.
            cell3.setCellValue(record.isStatus() ? ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("禁用", "CentralRelRelationExportUtils_5", "epm-eb-formplugin", new Object[0]));

            XSSFCell cell4 = row.createCell(i++, CellType.STRING);
            cell4.setCellStyle(dateCellStyle);
            if (record.getEnableDate() != null){
                // Stored as a text string such as 2024-01-31, not as a date number, so the date
                // cell style does not change how it looks.
                cell4.setCellValue(sdf.format(record.getEnableDate()));
            }

            XSSFCell cell5 = row.createCell(i, CellType.STRING);
            cell5.setCellStyle(dateCellStyle);
            if (record.getDisableDate() != null){
                cell5.setCellValue(sdf.format(record.getDisableDate()));
            }
        }
    }
}
