/*
 * Builds the Excel template used to import bills and provides the metadata helpers behind it.
 * getColConfig walks an entity's properties, recursing into entry properties, and builds a tree of
 * BillColGroup objects that hold one ExcelCol per importable field. updateColIndex then walks that
 * tree depth-first with a shared counter to give every column its sheet position.
 * buildXFileWithHead reads those positions to write the header rows, so it must run after
 * updateColIndex; before that, each column still has the -1 index that buildCol sets.
 * openImportPage separately opens the modal import form for a given entity key.
 */
package kd.epm.eb.business.billimpexp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.BooleanCol;
import kd.epm.eb.business.billimpexp.col.ComboCol;
import kd.epm.eb.business.billimpexp.col.DateCol;
import kd.epm.eb.business.billimpexp.col.DecimalCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.business.billimpexp.col.ItemClassCol;
import kd.epm.eb.business.billimpexp.col.ItemClassTypeCol;
import kd.epm.eb.business.billimpexp.col.MulBaseDataCol;
import kd.epm.eb.business.billimpexp.col.NumberCol;
import kd.epm.eb.business.billimpexp.col.TextCol;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * 单据导入导出工具类
 */
public class BillImpExpUtils {
    /**
     * 生成模板的头信息
     * @param colGroup
     * @return
     */
    public static Workbook buildXFileWithHead(BillColGroup colGroup) {
        // The header layout is fixed: row 0 holds group titles, row 1 a usage note in column 0,
        // row 2 the field keys used to map data back on import, and row 3 the display titles that
        // carry the type comments.
        XSSFWorkbook workBook = new XSSFWorkbook();
        XSSFSheet sheet = workBook.createSheet("sheet1");
        XSSFRow firstRow = sheet.createRow(0);
        XSSFRow secondRow = sheet.createRow(1);
        XSSFRow thirdRow = sheet.createRow(2);
        XSSFRow fourRow = sheet.createRow(3);
        // Default title style, used for optional fields and for every base-data name column.
        CellStyle titleCellStype = WriteExcelUtil.createCellStype(workBook, IndexedColors.GREY_25_PERCENT.getIndex(), IndexedColors.BLACK.getIndex());
        // Same grey fill as the default title style but with font colour index 10; it is chosen
        // only for must-input columns.
        CellStyle titleCellStypeRed = WriteExcelUtil.createCellStype(workBook, IndexedColors.GREY_25_PERCENT.getIndex(), (short) 10);
        CellStyle redStyle = POIUtils.getErrorStyle(workBook);
        // Collects the widest text seen per column index, in getStrLength units, so widths are
        // applied once at the end.
        Map<Integer, Integer> maxColWidth = new HashMap<>(16);
        XSSFCell secondRowCell = secondRow.createCell(0);
        secondRowCell.setCellValue(
                ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求\n" +
                        "2、红色的字段为必录字段","BillImpExpUtils_1","epm-eb-business",new Object[0]));
        secondRowCell.setCellStyle(redStyle);
        // Column 0 is given at least width 40 so the multi-line note in row 1 stays readable.
        addWidth(maxColWidth,0,40);
        CellStyle stringStyle = workBook.createCellStyle();
        // "@" is Excel's text format; it is set as the default style of base-data columns that
        // declare a number or name format, so typed codes are kept as text rather than turned into
        // numbers.
        stringStyle.setDataFormat(workBook.createDataFormat().getFormat("@"));
        // Breadth-first walk over the group tree. The write order does not matter because each
        // cell's position comes from the indexes already set by updateColIndex.
        Queue<BillColGroup> groupList = new LinkedList<>();
        groupList.add(colGroup);
        while(!groupList.isEmpty()){
            BillColGroup billColGroup = groupList.poll();
            // The group title sits above the group's first column in row 0.
            XSSFCell cell = firstRow.createCell(billColGroup.getBeginIndex());
            // The title has the form "title#groupKey", for example "Order#billentry", which keeps
            // the entry key readable next to its display name.
            String entryShowName = billColGroup.getTitle()+"#"+billColGroup.getGroupKey();
            cell.setCellValue(entryShowName);
            addWidth(maxColWidth,billColGroup.getBeginIndex(),getStrLength(entryShowName));
            // The root group is always must-input (getColConfig sets it), so its title always gets
            // the error style; entry groups get it only when the entry is marked must-input.
            if (billColGroup.isMustInput()){
                cell.setCellStyle(redStyle);
            }
            billColGroup.getBaseCols().values().forEach(col->{
                CellStyle cellStype = col.isMustInput() ? titleCellStypeRed : titleCellStype;
                int colIndex = col.getColIndex();
                // A base-data field takes two adjacent columns, number at colIndex and name at
                // colIndex + 1; this matches the extra addOne for BaseDataCol in updateColIndex.
                if (col instanceof BaseDataCol){
                    BaseDataCol baseDataCol = (BaseDataCol) col;
                    String numKey = col.getKey();
                    String numDisplay = col.getTitle()+"."+baseDataCol.getNumberPropText();
                    // The name key is derived from the number key. With key "material.number",
                    // number prop "number" and name prop "name", the result is "material.name".
                    // replace acts on every occurrence of ".number" in the key.
                    String nameKey = numKey.replace("."+baseDataCol.getNumberProp(),"."+baseDataCol.getNameProp());
                    String nameDisplay = col.getTitle()+"."+baseDataCol.getNamePropText();
                    addColCell(thirdRow,fourRow,colIndex, maxColWidth, numKey,numDisplay,cellStype,col.getProp());
                    // The name column always uses the plain title style and gets no comment,
                    // because the property passed in is null.
                    addColCell(thirdRow,fourRow,colIndex + 1,maxColWidth, nameKey, nameDisplay, titleCellStype,null);
                    // The text format is applied separately to each of the two columns, only where
                    // that side declares a format.
                    if (StringUtils.isNotEmpty(baseDataCol.getNumberFormat())){
                        sheet.setDefaultColumnStyle(colIndex, stringStyle);
                    }
                    if (StringUtils.isNotEmpty(baseDataCol.getNameFormat())){
                        sheet.setDefaultColumnStyle(colIndex + 1, stringStyle);
                    }
                } else {
                    addColCell(thirdRow,fourRow,colIndex, maxColWidth,col.getKey(),col.getTitle(),cellStype,col.getProp());
                }
            });
            // Child entry groups are queued after their parent, so the parent's row-0 title is
            // written before those of its entries.
            groupList.addAll(billColGroup.getChildEntrys().values());

        }
        // POI column width is in 1/256ths of a character, so each counted unit is multiplied by
        // 255. For example, "abc" measures 4 and gives width 1020.
        maxColWidth.forEach((colIndex,width)->{
            //有多少个字符就乘多少个255之后设置，每个中文汉字设置为2个字符宽
            sheet.setColumnWidth(colIndex,width * 255);
        });
        return workBook;
    }

    /**
     * 设置第三四行单元格内容
     * @param thirdRow
     * @param fourRow
     * @param colIndex
     * @param maxColWidth
     * @param key
     * @param title
     */
    private static void addColCell(XSSFRow thirdRow, XSSFRow fourRow,int colIndex,Map<Integer, Integer> maxColWidth,String key,String title,CellStyle titleCellStyle,IDataEntityProperty property){
        // Writes the key into row 2 and the title into row 3 of the same column. These two rows
        // are what an import reads to match columns to fields.
        XSSFCell keyCell = thirdRow.createCell(colIndex);
        XSSFCell titleCell = fourRow.createCell(colIndex);
        keyCell.setCellValue(key);
        titleCell.setCellValue(title);
        // The column is widened to fit whichever is longer of the key and the title, and never
        // shrinks below an earlier value.
        addWidth(maxColWidth,colIndex,getStrLength(key));
        addWidth(maxColWidth,colIndex,getStrLength(title));
        // A null style leaves the title cell with the workbook's default style.
        if (titleCellStyle != null){
            titleCell.setCellStyle(titleCellStyle);
        }
        // A null property means no type hint, as for base-data name columns.
        if (property != null){
            Comment cellComment = createCellComment(fourRow.getSheet(), property);
            titleCell.setCellComment(cellComment);
        }
    }

    /**
     * 根据元数据属性创建单元格批注
     * @param sheet
     * @param property
     * @return
     */
    public static Comment createCellComment(Sheet sheet, IDataEntityProperty property){
        // The comment is anchored with a default XSSFClientAnchor and is attached to a cell by the
        // caller (addColCell).
        Drawing drawing = sheet.createDrawingPatriarch();
        Comment comment = drawing.createCellComment(new XSSFClientAnchor());
        String commentText = null;
        // The type checks run in order and the first match decides the text. BasedataProp is
        // tested before MulBasedataProp.
        if (property instanceof BasedataProp){
            //基础资料，文本格式
            commentText = ResManager.loadKDString("基础资料，文本格式","BillImpExpUtils_2", "epm-eb-business", new Object[0]);
        } else if (property instanceof MulBasedataProp){
            //多个值用逗号分隔
            commentText = ResManager.loadKDString("多选基础资料，文本格式，多个值用逗号分隔","BillImpExpUtils_3", "epm-eb-business", new Object[0]);
        } else if (property instanceof ComboProp){
            //内容包含可选项值
            StringBuilder sb = new StringBuilder();
            // Combo comments list every allowed stored value with its localized label, one per
            // line. For example, items 1/Open and 2/Closed add "1=Open\n2=Closed\n" after the
            // heading.
            sb.append(ResManager.loadKDString("枚举项，文本格式，值映射：\n",
                    "BillImpExpUtils_4",
                    "epm-eb-business", new Object[0]));
            ComboProp comboProp = (ComboProp) property;
            // Each item is written as value=name using the current locale's name.
            for (ValueMapItem valueMapItem : comboProp.getComboItems()) {
                sb.append(valueMapItem.getValue()).append('=').append(valueMapItem.getName().getLocaleValue()).append('\n');
            }
            commentText = sb.toString();
        } else if (property instanceof IntegerProp){
            StringBuilder sb = new StringBuilder();
            IntegerProp integerProp = (IntegerProp) property;
            sb.append(ResManager.loadKDString("整数",
                    "BillImpExpUtils_5",
                    "epm-eb-business", new Object[0]));
            // The range text is appended only when the property defines a data scope; otherwise
            // the comment is just the type word.
            String dataScope = integerProp.getDataScope();
            if (dataScope != null) {
                sb.append(
                        ResManager.loadResFormat(",数值范围%1",
                                "BillImpExpUtils_6",
                                "epm-eb-business", new Object[]{dataScope}));
            }
            commentText = sb.toString();
        } else if (property instanceof DecimalProp){
            StringBuilder sb = new StringBuilder();
            DecimalProp decimalProp = (DecimalProp) property;
            sb.append(
                    ResManager.loadResFormat("浮点数，整体精度：%1 ,小数精度：%2",
                            "BillImpExpUtils_7",
                            "epm-eb-business",
                            new Object[]{decimalProp.getPrecision(),decimalProp.getScale()}));
            String dataScope = decimalProp.getDataScope();
            if (dataScope != null) {
                sb.append(
                        ResManager.loadResFormat(",数值范围%1",
                                "BillImpExpUtils_6",
                                "epm-eb-business", new Object[]{dataScope}));
            }
            commentText = sb.toString();
        } else if (property instanceof TextProp){
            StringBuilder sb = new StringBuilder();
            TextProp textProp = (TextProp) property;
            // Shows the configured minimum and maximum text length, for example "[0,50]".
            sb.append(ResManager.loadResFormat("文本，长度范围[%1,%2]",
                    "BillImpExpUtils_8",
                    "epm-eb-business",
                    new Object[]{textProp.getMinLenth(), textProp.getMaxLenth()}));
            commentText = sb.toString();
        } else if (property instanceof BooleanProp){
            commentText = ResManager.loadKDString("布尔值，文本格式，值映射：\n0 = 是\n1 = 否",
                    "BillImpExpUtils_9",
                    "epm-eb-business", new Object[0]);
        } else if (property instanceof DateProp){
            commentText = ResManager.loadKDString("日期",
                    "BillImpExpUtils_10",
                    "epm-eb-business", new Object[0]);
        }
        // For a property type not covered above, commentText is still null at this point.
        comment.setString(new XSSFRichTextString(commentText));
        return comment;
    }

    /**
     * 设置单元格最大宽度
     * @param maxWidth
     * @param colIndex
     * @param newWidth
     */
    private static void addWidth(Map<Integer, Integer> maxWidth,int colIndex,int newWidth){
        // Keeps the maximum. With 10 stored and 7 offered, 10 stays; a column seen for the first
        // time takes the offered value.
        Integer width = maxWidth.get(colIndex);
        if (width == null || width < newWidth){
            maxWidth.put(colIndex,newWidth);
        }
    }

    /**
     * 获取字符宽度，基础宽度为1，小写字母和数字各占用1个显示空间，其他字符各占用2个显示空间
     * @param showStr
     * @return
     */
    public static int getStrLength(String showStr){
        // Counting starts at 1 as base padding, so null or "" measures 1.
        int count = 1;
        if (showStr != null){
            for (int index = 0;index < showStr.length();index++){
                char c = showStr.charAt(index);
                // Lowercase letters and digits count 1. Everything else counts 2, including
                // uppercase letters, spaces, punctuation and CJK characters. For example, "ab1C"
                // gives 1+1+1+1+2 = 6.
                if (Character.isLowerCase(c) || Character.isDigit(c)){
                    count = count + 1;
                } else {
                    count = count + 2;
                }
            }
        }
        return count;
    }

    /**
     * 获取属性对应的“编码”字段
     * @param prop 追随属性
     * @return 对应字段名
     */
    public static String getNumberProp(IDataEntityProperty prop){
        // Returns the field name, not the display text; buildCol uses it to build "field.number"
        // keys.
        return getNumberProp(prop,false);
    }

    /**
     * 获取属性对应的“编码”字段
     * @param prop 追随属性
     * @param needDisplaceName 是否返回显示字符串
     * @return 对应字段名或显示名称
     */
    public static String getNumberProp(IDataEntityProperty prop,boolean needDisplaceName){
        // Number and name lookups share getPropInfo and differ only in the isNumber flag.
        return getPropInfo(prop,needDisplaceName,true);
    }

    /**
     * 获取属性对应的“名称”字段
     * @param prop 追随属性
     * @param needDisplaceName 是否返回显示字符串
     * @return 对应字段名或显示名称
     */
    public static String getNameProp(IDataEntityProperty prop,boolean needDisplaceName){
        // Gives the name side of a base-data property; with needDisplaceName true it returns the
        // localized label instead of the field name.
        return getPropInfo(prop,needDisplaceName,false);
    }

    /**
     * 获取属性对应的“名称”和“编码”字段
     * @param prop 追随属性
     * @param needDisplaceName 是否返回显示字符串
     * @param isNumber 获取“编码”还是“名称”
     * @return
     */
    public static String getPropInfo(IDataEntityProperty prop,boolean needDisplaceName,boolean isNumber){
        // A multi-select base-data property is resolved through its referenced base property, so
        // both kinds answer the same way.
        BasedataProp basedataProp = null;
        if (prop instanceof BasedataProp){
            basedataProp = (BasedataProp) prop;
        } else if (prop instanceof MulBasedataProp){
            basedataProp = (BasedataProp) ((MulBasedataProp) prop).getRefBaseProp();
        }
        if (basedataProp != null){
            // The number side uses the referenced number property and the name side uses the
            // display property.
            IDataEntityProperty property = isNumber ? basedataProp.getNumbProp() : basedataProp.getDispProp();
            // When no property object is resolved, the result falls back to the localized default
            // label "编码"/"名称" or to the configured property name string.
            if (property == null){
                if (needDisplaceName){
                    return isNumber ?
                            ResManager.loadKDString("编码","BillImpExpUtils_11", "epm-eb-business", new Object[0]) :
                            ResManager.loadKDString("名称","BillImpExpUtils_12", "epm-eb-business", new Object[0]);
                } else {
                    return isNumber ? basedataProp.getNumberProp() : basedataProp.getDisplayProp();
                }
            } else {
                // When the property object exists, the result is its localized display name or its
                // field name, depending on needDisplaceName.
                if (needDisplaceName){
                    return property.getDisplayName().getLocaleValue();
                } else {
                    return property.getName();
                }

            }
        }
        // Any property that is not base data gives null; buildCol treats that as "no sub-field
        // suffix".
        return null;
    }

    /**
     * 获取基础资料属性
     * @param property
     * @return
     */
    public static BasedataProp getBaseDataProp(IDataEntityProperty property){
        // Uses the same resolution as getPropInfo. Null input, or any type other than the two
        // base-data kinds, gives null.
        BasedataProp result = null;
        if (property != null){
            if (property instanceof BasedataProp){
                result = (BasedataProp) property;
            } else if (property instanceof MulBasedataProp){
                MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
                result = (BasedataProp) mulBasedataProp.getRefBaseProp();
            }
        }
        return result;
    }

    /**
     * 打开导入页面
     * @param currFormView 当前页面
     * @param targetEntityKey 模型
     * @param entityName 模型名称
     */
    public static void openImportPage(IFormView currFormView, String targetEntityKey,String entityName, Map<String, Object> params, CloseCallBack closeCallBack){
        // Without a view to open from, or without an entity key, the call does nothing.
        if (currFormView == null || StringUtils.isEmpty(targetEntityKey)){
            return;
        }
        // If no display name is passed in, it is read from the entity metadata, and a missing
        // entity aborts with KDBizException.
        if (StringUtils.isEmpty(entityName)){
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(targetEntityKey);
            if (dataEntityType == null){
                throw new KDBizException(ResManager.loadResFormat("获取%1元数据信息失败","BillImpExpUtils_13", "epm-eb-business", new Object[]{targetEntityKey}));
            }
            entityName = dataEntityType.getDisplayName().getLocaleValue();
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        // The caption is the entity name followed by "引入".
        String title = ResManager.loadResFormat("%1引入","BillImpExpUtils_14", "epm-eb-business", new Object[]{entityName});
        formShowParameter.setCaption(title);
        if (params != null){
            // The import form gets the entity key under IMPENTITYKEY; extra parameters are added
            // under IMPPARAMSKEY only when the map is non-null.
            formShowParameter.setCustomParam("IMPPARAMSKEY", params);
        }
        formShowParameter.setCustomParam("IMPENTITYKEY", targetEntityKey);
        formShowParameter.setFormId("eb_billimport");
        if (closeCallBack != null){
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        // The form opens modally; the result is reported only through the optional close callback.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        currFormView.showForm(formShowParameter);
    }

    /**
     *  重载获取配置列，将部分属性排列下顺序
     * @param entryKey 入口
     * @param entityType 模型元数据信息
     * @param ignoreSeqColumn 是否忽略seq列
     * @param formView
     * @param sortByMetaData
     * @param ignoreCols
     * @return
     */
    public static BillColGroup getColConfig(String entryKey,IDataEntityType entityType, boolean ignoreSeqColumn,IFormView formView,boolean sortByMetaData,Set<String> ignoreCols){
        // The root group is keyed by entryKey and titled with the entity's display name.
        BillColGroup colGroup = new BillColGroup();
        colGroup.setGroupKey(entryKey);
        // The root is always must-input, and that controls the red title style in the template.
        colGroup.setMustInput(true);
        colGroup.setTitle(entityType.getDisplayName().getLocaleValue());
        DataEntityPropertyCollection properties = entityType.getProperties();
        List<IDataEntityProperty> propertyList = null;
        // Ordering by form layout is used only when a view is given and sortByMetaData is true;
        // otherwise the metadata order is kept.
        if (formView != null && sortByMetaData){
            Control control = formView.getControl(entryKey);
            if (control instanceof Container){
                Map<String,Integer> sortIndex = new HashMap<>(16);
                int index = 0;
                // Each child control's key is mapped to its position in the container, for example
                // {"a":0,"b":1,"c":2}.
                for (Control item : ((Container) control).getItems()) {
                    sortIndex.put(item.getKey(),index);
                    index++;
                }
                if (sortIndex.size() > 0){
                    propertyList = new ArrayList<>(properties);
                    // Properties with no control in the container get position 0. List.sort is
                    // stable, so ties keep their metadata order, and unmatched properties end up
                    // among or before the first control's field.
                    propertyList.sort(Comparator.comparingInt(e -> sortIndex.getOrDefault(e.getName(), 0)));
                }
            }
        }

        // The original property collection is used directly when no sorted copy was made.
        if (propertyList == null){
            propertyList = properties;
        }
        propertyList.forEach(prop->{
            // ignoreCols is matched on property names at this level only; the recursive call below
            // passes no ignore set.
            if (ignoreCols == null || !ignoreCols.contains(prop.getName())){
                if (prop instanceof EntryProp){
                    // An entry property becomes a child group built with the short overload, so
                    // child entries are never reordered by form layout. The child's must-input
                    // flag comes from the entry setting.
                    BillColGroup entryConfig = getColConfig(prop.getName(),((EntryProp) prop).getItemType(),ignoreSeqColumn);
                    entryConfig.setMustInput(((EntryProp) prop).isEntryMustInput());
                    colGroup.getChildEntrys().put(prop.getName(),entryConfig);
                } else if (!(prop instanceof PKFieldProp || (ignoreSeqColumn && "seq".equals(prop.getName())) || (prop instanceof ItemClassTypeProp))) {
                    ExcelCol col = buildCol(prop);
                    if (col != null){
                        // An item class column is kept only when its matching type column exists.
                        // The type column is put ahead of it, and without a type column the item
                        // class column is dropped.
                        if (col instanceof ItemClassCol){
                            ItemClassCol itemClassCol = (ItemClassCol) col;
                            // The type property is looked up in the full property collection by
                            // name, so sorting does not affect the lookup.
                            ExcelCol typeCol = checkAndBuildItemClassType(itemClassCol,properties);
                            if (typeCol != null){
                                colGroup.getBaseCols().put(typeCol.getKey(),typeCol);
                                colGroup.getBaseCols().put(itemClassCol.getKey(),itemClassCol);
                            }
                        } else {
                            colGroup.getBaseCols().put(col.getKey(),col);
                        }

                    }
                }
            }

        });
        // Column indexes are still -1 here; updateColIndex must run before the group is used to
        // write a sheet.
        return colGroup;
    }

    /**
     * 获取配置列
     * @param entryKey 入口
     * @param entityType 模型元数据信息
     * @param ignoreSeqColumn 是否忽略seq列
     * @return
     */
    public static BillColGroup getColConfig(String entryKey,IDataEntityType entityType, boolean ignoreSeqColumn){
        return getColConfig(entryKey, entityType, ignoreSeqColumn,null,false,null);
    }

    /**
     * 检查有没有对应的科目类别列，并创建对应的列
     * @param itemClassCol  科目列
     * @param properties 数据模型属性
     * @return 科目对应的科目类别类型列
     */
    private static ExcelCol checkAndBuildItemClassType(ItemClassCol itemClassCol,DataEntityPropertyCollection properties){
        // Returns null when the column names no type field, when that field is not an
        // ItemClassTypeProp, or when buildCol rejects it.
        ExcelCol result = null;
        String itemClassTypeName = itemClassCol.getItemClassTypeName();
        if (itemClassTypeName != null){
            // The lookup is by the type field name stored on the item class column.
            IDataEntityProperty typeProp = properties.get(itemClassTypeName);
            if (typeProp instanceof ItemClassTypeProp){
                result = buildCol(typeProp);
            }
        }
        return result;
    }

    /**
     * 更新BillColGroup列索引
     * @param billColGroup 追随Group
     * @param colCount 列计数器
     */
    public static void updateColIndex(BillColGroup billColGroup,Count colCount){
        // The shared counter is advanced in place, so sibling and child groups continue numbering
        // where the previous group stopped.
        billColGroup.setBeginIndex(colCount.getCount());
        billColGroup.getBaseCols().values().forEach(col->{
            col.setColIndex(colCount.getCount());
            colCount.addOne();
            // Base-data columns take a second index for their name column. For example, root
            // columns text A and base B get A=0 and B=1 (name at 2), and the root ends at 3.
            if (col instanceof BaseDataCol){
                colCount.addOne();
            }
        });
        // endIndex is one past the group's last column; nested entries are not included.
        billColGroup.setEndIndex(colCount.getCount());
        // Children are numbered after all of the parent's columns, depth-first. Continuing the
        // example, a child entry with one column C gets begin 3, C=3, end 4.
        billColGroup.getChildEntrys().values().forEach(entry->{
            updateColIndex(entry,colCount);
        });
    }

    /**
     * 根据属性类型创建对应的列，初始化失败时返回null
     * @param fieldProp
     * @return
     */
    public static ExcelCol buildCol(@NotNull IDataEntityProperty fieldProp){
        // The column class is chosen by property type; anything not matched gets a plain ExcelCol.
        ExcelCol col;
        // The checks run in order and the first match wins, so ItemClassProp and ItemClassTypeProp
        // are decided before the general BasedataProp check.
        if (fieldProp instanceof ItemClassProp){
            col = new ItemClassCol();
        } else if (fieldProp instanceof ItemClassTypeProp) {
            col = new ItemClassTypeCol();
        } else if (fieldProp instanceof BasedataProp) {
            col = new BaseDataCol();
        } else if (fieldProp instanceof MulBasedataProp) {
            col = new MulBaseDataCol();
        } else if (fieldProp instanceof ComboProp) {
            col = new ComboCol();
        } else if (fieldProp instanceof DateProp){
            col = new DateCol();
        }  else if (fieldProp instanceof TextProp){
            col = new TextCol();
        } else if (fieldProp instanceof IntegerProp){
            col = new NumberCol();
        } else if (fieldProp instanceof DecimalProp){
            col= new DecimalCol();
        } else if (fieldProp instanceof BooleanProp){
            col= new BooleanCol();
        }else {
            col = new ExcelCol();
        }
        // For base-data properties the key gets the number field appended. For example, "material"
        // with number field "number" gives "material.number", and other types keep the bare field
        // name.
        String key = fieldProp.getName();
        // This is the field name, not the localized label, because the key must match the data
        // model.
        String numberProp = getNumberProp(fieldProp);
        if (numberProp != null){
            key = key + "." + numberProp;
        }
        col.setKey(key);
        // -1 marks the column as not yet placed; updateColIndex assigns the real index.
        col.setColIndex(-1);
        // The column validates the property while it configures itself; a false result makes this
        // return null, and callers skip null columns.
        boolean ok = col.initConfig(fieldProp);
        if (!ok){
            col = null;
        }
        return col;
    }
}
