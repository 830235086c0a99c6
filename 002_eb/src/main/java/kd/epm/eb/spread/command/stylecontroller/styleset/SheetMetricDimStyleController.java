/*
 * Applies number formats, alignment, background colour and locking to a spreadsheet's value area,
 * based on the data type of the metric dimension member on each row or column. control loads the
 * model's metric format settings and decimal places, then decides whether styles are written
 * straight onto cells or queued as area styles in the context. If the metric is on the page view,
 * every value-area row gets one style. Otherwise, the first metric member in each row or column
 * partition picks a style. Styles are cached per instance, so the same style object is reused for
 * the same metric and use, and rows or columns that share it are grouped before being applied.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricUseEnum;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

@SuppressWarnings("unchecked")
public class SheetMetricDimStyleController implements ISpreadStyleControl {


    /**
     * Model-level metric format settings loaded from the template model; looked up by metric
     * number before falling back to decimal places.
     */
    private List<MetricCellStyleInfo> metricCellStyleInfos = null;
    /**
     * Metric number to decimal places, filled from the model's metric tree; used when no
     * model-level format exists for a metric.
     */
    private Map<String,Integer> metricDecimalMap = new HashMap<>(16);

    /**
     * The style-mode flag is only computed while it is still null, so the first call fixes it for
     * the lifetime of this instance.
     */
    @Override
    public void control(SpreadStyleControlContext styleControlContext) {
        initMetricCellStyleInfos(styleControlContext);
        if (styleInTable==null && styleControlContext.getEbSpreadManager() != null) {
            ISheet sheet = styleControlContext.getEbSpreadManager().getEbook().getSheet(0);
             // The size is the max column count multiplied by itself; for example, 120 columns
             // gives 14400, which is over 10000 and so selects area-style mode rather than
             // per-cell styling.
             int size = sheet.getMaxColumnCount() * sheet.getMaxColumnCount();
             if(size>10000){
                 setStyleInTable(Boolean.FALSE);
             }else{
                 setStyleInTable(Boolean.TRUE);
             }
        }
        // 指标在页签上
        if (isMetricOnPageView(styleControlContext)) {
            return;
        }
        // Only one of rows or cols is filled, depending on whether the metric is a row or column
        // partition dimension; the empty map makes its resolveRowColStyle call return at once.
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        Map<CellStyleInfo,List<Integer>> rows = new  HashMap<>();
        Map<CellStyleInfo,List<Integer>> cols = new  HashMap<>();
        if(ebSpreadManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())){
            this.checkRowColIsNumber(ebSpreadManager.getRowpartitionDimMems(), rows);
        }else {
            this.checkRowColIsNumber(ebSpreadManager.getColpartitionDimMems(), cols);
        }
        resolveRowColStyle(rows, ebSpreadManager, styleControlContext, true);
        resolveRowColStyle(cols, ebSpreadManager, styleControlContext, false);

    }

    /**
     * For each style and its list of row (isrow true) or column indexes, either styles every
     * value-area cell in that line directly or adds one single-line AreasStyle to the context,
     * according to isStyleInTable.
     */
    private void resolveRowColStyle(Map<CellStyleInfo,List<Integer>> rows, IEbSpreadManager ebSpreadManager, SpreadStyleControlContext styleControlContext,boolean isrow){
        if(rows.size() == 0){
            return ;
        }
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        Iterator<Entry<CellStyleInfo, List<Integer>>> rowiterator = rows.entrySet().iterator();
        while(rowiterator.hasNext()){
            Entry<CellStyleInfo, List<Integer>> rowinfo = rowiterator.next();
            List<Integer> rowlist = rowinfo.getValue();
            CellStyleInfo cellStyleInfo = rowinfo.getKey();
            boolean isLock = cellStyleInfo.isL();

            // A style without a background colour paints cells white, so any earlier background on
            // an unlocked cell is overwritten.
            String bkc = StringUtils.isNotEmpty(cellStyleInfo.getBkc())?cellStyleInfo.getBkc():"#FFFFFF";


            for(Integer rowcol:rowlist){
                if(isrow){
                    // In cell mode, the formatter and alignment are set on every cell, but lock
                    // and background are only set on cells that are not already locked, so earlier
                    // locks stay in place.
                    if(isStyleInTable()) {
                        for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                            StyleCell styleCell = (StyleCell) sheet.getECell(rowcol, col);
                            styleCell.setFormatter(cellStyleInfo.getFm());
                            styleCell.sethAlign(cellStyleInfo.getHa());
                            if (!styleCell.isLocked()) {
                                styleCell.setLocked(isLock);
                                styleCell.setBackColor(bkc);
                            }
                        }
                    }else{
                        // In area mode, the style is not applied here; a one-row area starting at
                        // the value-area column start is queued for later handling through the
                        // context.
                        AreasStyle areasStyle = new AreasStyle();
                        areasStyle.setRange(Collections.singletonList(new CellArea(rowcol,sheet.getValueAreaColStart(),1,sheet.getRealMaxCols())));
                        areasStyle.setStyle(cellStyleInfo);
                        styleControlContext.getAreasStyles().add(areasStyle);
                    }
                }else{
                    if(isStyleInTable()) {
                        for (int row = sheet.getValueAreaRowStart(); row< sheet.getRealMaxRows(); row++) {
                            StyleCell styleCell = (StyleCell)sheet.getECell(row, rowcol);
                            styleCell.setFormatter(cellStyleInfo.getFm());
                            styleCell.sethAlign(cellStyleInfo.getHa());
                            if(!styleCell.isLocked()){
                                styleCell.setLocked(isLock);
                                styleCell.setBackColor(bkc);
                            }
                        }
                    }else{
                        AreasStyle areasStyle = new AreasStyle();
                        // Same as the row case but for a one-column area starting at the
                        // value-area row start.
                        areasStyle.setRange(Collections.singletonList(new CellArea(sheet.getValueAreaRowStart(),rowcol,sheet.getRealMaxRows(),1)));
                        areasStyle.setStyle(cellStyleInfo);
                        styleControlContext.getAreasStyles().add(areasStyle);
                    }
                }
            }
        }
    }

    /**
     * The list index is used directly as the sheet row or column number, so partition position i
     * maps to row or column i; null or empty entries are skipped and add nothing.
     */
    private void checkRowColIsNumber(List<List<CellDimMember>> partitionDimMems,
                                     Map<CellStyleInfo,List<Integer>> rowcols) {
        for(int rowcol = 0;rowcol < partitionDimMems.size();rowcol++ ){
            List<CellDimMember> cellDimMembers = partitionDimMems.get(rowcol);
            if(cellDimMembers==null || cellDimMembers.size()==0){
                continue;
            }

            // 取第一个指标成员，按其数据类型设置样式
            for(CellDimMember cellDimMember : cellDimMembers){
                if(cellDimMember.isMetric()){
                    MetricCellDimMember metricCellDimMember = (MetricCellDimMember) cellDimMember;
                    CellStyleInfo cellStyleInfo = getCellStyleInfoByDataType(metricCellDimMember);
                    addCellStyleInfo(rowcols,cellStyleInfo,rowcol);
                    break;
                }
            }
        }
    }

    /**
     * Returns a cached style object for known data types, so repeated metrics reuse one instance
     * and group under the same map key. Template variables count as text. Any data type not
     * matched here gets a fresh empty CellStyleInfo on every call, so each such row or column
     * becomes its own key.
     */
    public CellStyleInfo getCellStyleInfoByDataType(MetricCellDimMember metricCellDimMember){
        if(TemplateVarCommonUtil.checkIsVar(metricCellDimMember.getDimMemberNumber(),SysDimensionEnum.Metric.getNumber())){
            // 表达式使用文本型
            return getCellStyleInfo_text();
        }else{
            int datatype = metricCellDimMember.getDatatype();
            if(MetricDataTypeEnum.CURRENCY.getIndex().equals(String.valueOf(datatype))
                    || MetricDataTypeEnum.NONMONETARY.getIndex().equals(String.valueOf(datatype))){
                // 货币 非货币
                return getSpecialCellStyleInfoByMetric(metricCellDimMember);
            }
            else if(MetricDataTypeEnum.RATE.getIndex().equals(String.valueOf(datatype))){
                // 比率
                return getSpecialCellStye_percent(metricCellDimMember);
            }
            else if(MetricDataTypeEnum.DATE.getIndex().equals(String.valueOf(datatype))){
                // 日期
                return getCellStyleInfo_date();
            }
            else if(MetricDataTypeEnum.TEXT.getIndex().equals(String.valueOf(datatype))
                    || MetricDataTypeEnum.ENUM.getIndex().equals(String.valueOf(datatype))){
                // 文本 、 枚举
                return getCellStyleInfo_text();
            }
        }
        return new CellStyleInfo();
    }


    /**
     * Lazily built and shared by all date metrics: ISO-style date format, right-aligned.
     */
    private CellStyleInfo cellStyleInfo_date = null;
    public CellStyleInfo getCellStyleInfo_date(){
        if(cellStyleInfo_date == null){
            cellStyleInfo_date = new CellStyleInfo();
            cellStyleInfo_date.setFm("yyyy-MM-dd");
            cellStyleInfo_date.setHa(HorizontalAlignEnum.RIGHT);
        }
        return cellStyleInfo_date;
    }

    /**
     * Lazily built and shared by text, enum and variable metrics: the "@" text format,
     * left-aligned.
     */
    private CellStyleInfo cellStyleInfo_text = null;
    public CellStyleInfo getCellStyleInfo_text(){
        if(cellStyleInfo_text == null){
            cellStyleInfo_text = new CellStyleInfo();
            cellStyleInfo_text.setFm("@");
            cellStyleInfo_text.setHa(HorizontalAlignEnum.LEFT);
        }
        return cellStyleInfo_text;
    }

    /**
     * Cache of currency and non-monetary styles keyed by metric number plus "_" plus use, so the
     * same metric with a different use gets a separate style.
     */
    private Map<String, CellStyleInfo> specialCellStyleInfoMap = new HashMap<>(16);
    private CellStyleInfo getSpecialCellStyleInfoByMetric(MetricCellDimMember metricCellDimMember){
        String metricNum = metricCellDimMember.getDimMemberNumber();
        String use = metricCellDimMember.getUse();
        CellStyleInfo cellStyleInfo_specialnumber = specialCellStyleInfoMap.get(metricNum+"_"+use);
        if(cellStyleInfo_specialnumber == null){
            cellStyleInfo_specialnumber = new CellStyleInfo();
            // The style is cached before its fields are set; the fields are filled in before the
            // method returns.
            specialCellStyleInfoMap.put(metricNum+"_"+use, cellStyleInfo_specialnumber);
            // 设置格式化
            String fm = null;
            // 先读取模型下指标的样式信息
            if(metricCellStyleInfos != null && metricNum!=null){
                Iterator<MetricCellStyleInfo> iterator = metricCellStyleInfos.iterator();
                while(iterator.hasNext()){
                    MetricCellStyleInfo metricCellStyleInfo = iterator.next();
                    if(metricNum.equals(metricCellStyleInfo.getMetricNumber())){
                        if(metricCellStyleInfo.getFm() != null){
                            fm = metricCellStyleInfo.getFm();
                            break;
                        }
                    }
                }
            }

            // Fallback order: first a format from the model settings, then decimal places from the
            // metric tree, then a default. For example, 3 stored decimal places goes through
            // MetricUtils.decimal2FormatStr, while with no entry "Amount" gets "#,##0" and any
            // other metric gets "#,##0.00".
            if(fm == null){
                Integer decimal = metricDecimalMap.get(metricNum);
                if(decimal != null){
                    fm = MetricUtils.decimal2FormatStr(decimal);
                }else{
                    if("Amount".equals(metricNum)){
                        fm ="#,##0";
                    }else{
                        fm = "#,##0.00";
                    }

                }
            }
            // Any use other than empty, the literal string "null" or Prepare gets a light
            // highlight background and is locked.
            if(StringUtils.isNotEmpty(use)
                    && !"null".equals(use)
                    && !MetricUseEnum.Prepare.getIndex().equals(use)){
                // 参数或调整
                cellStyleInfo_specialnumber.setBkc("#FFF8E1");
                cellStyleInfo_specialnumber.setL(true);
            }
            cellStyleInfo_specialnumber.setFm(fm);
            cellStyleInfo_specialnumber.setHa(HorizontalAlignEnum.RIGHT);
        }

        return cellStyleInfo_specialnumber;
    }

    /**
     * Cache of rate styles keyed the same way as the currency cache, metric number plus "_" plus
     * use.
     */
    private Map<String, CellStyleInfo> specialCellStye_percentMap = new HashMap<>(16);
    private CellStyleInfo getSpecialCellStye_percent(MetricCellDimMember metricCellDimMember){
        String metricNumber = metricCellDimMember.getDimMemberNumber();
        String use = metricCellDimMember.getUse();
        CellStyleInfo cellStyleInfo_percent = specialCellStye_percentMap.get(metricNumber+"_"+use);
        if(cellStyleInfo_percent == null){
            cellStyleInfo_percent = new CellStyleInfo();
            specialCellStye_percentMap.put(metricNumber+"_"+use, cellStyleInfo_percent);
            // 设置格式化
            String fm = null;
            // 先读取模型下指标的样式信息
            if(metricCellStyleInfos != null && metricNumber!=null){
                Iterator<MetricCellStyleInfo> iterator = metricCellStyleInfos.iterator();
                while(iterator.hasNext()){
                    MetricCellStyleInfo metricCellStyleInfo = iterator.next();
                    if(metricNumber.equals(metricCellStyleInfo.getMetricNumber())){
                        if(metricCellStyleInfo.getFm() != null){
                            fm = metricCellStyleInfo.getFm();
                            break;
                        }
                    }
                }
            }

            // Decimal places come from the member's own string first, then from the model's metric
            // tree. For example, "3" builds "0.000%", while zero, a negative value or no value at
            // all gives "0.00%". A non-numeric string makes Integer.parseInt throw
            // NumberFormatException.
            if(fm == null) {
                String decimalnum_str = metricCellDimMember.getDecimalnum();
                StringBuilder sb = new StringBuilder();
                Integer decimalnum = null;
                if(StringUtils.isNotEmpty(decimalnum_str) && !"null".equals(decimalnum_str)){
                    decimalnum = Integer.parseInt(decimalnum_str);
                }else{
                    decimalnum = metricDecimalMap.get(metricNumber);
                }
                if(decimalnum != null && decimalnum > 0){
                    sb.append("0.");
                    Integer i = 0;
                    while(i < decimalnum){
                        sb.append('0');
                        i++;
                    }
                    sb.append('%');
                }else{
                    sb.append("0.00%");
                }
                fm = sb.toString();
            }

            if(fm == null){
                fm = "0.00%";
            }

            // A model-level format without a percent sign has one appended; for example, "#,##0.0"
            // becomes "#,##0.0%".
            if(fm.indexOf("%")<0){
                fm = fm+'%';
            }

            cellStyleInfo_percent.setFm(fm);
            cellStyleInfo_percent.setHa(HorizontalAlignEnum.RIGHT);
            // Same use rule as for currency metrics: any use other than empty, "null" or Prepare
            // is highlighted and locked.
            if(StringUtils.isNotEmpty(metricCellDimMember.getUse())
                    && !"null".equals(metricCellDimMember.getUse())
                    && !MetricUseEnum.Prepare.getIndex().equals(metricCellDimMember.getUse())){
                cellStyleInfo_percent.setBkc("#FFF8E1");
                cellStyleInfo_percent.setL(true);
            }
        }

        return cellStyleInfo_percent;
    }

    /**
     * Groups row or column indexes under the style that applies to them; put runs on every call,
     * so it also stores a newly created list.
     */
    private void addCellStyleInfo(Map<CellStyleInfo,List<Integer>> rowcols,CellStyleInfo cellStyleInfo,int rowcol){
        List<Integer> rowcol_number = rowcols.get(cellStyleInfo);
        if(rowcol_number==null){
            rowcol_number = new  ArrayList<>();
        }
        rowcol_number.add(rowcol);
        rowcols.put(cellStyleInfo, rowcol_number);

    }

    /**
     * Does nothing without a template model. Otherwise it reads the model's metric formats and
     * loads number and decimal places for every metric of the model from the cached metric member
     * tree. Entries are added to metricDecimalMap and replace earlier values for the same number.
     */
    private void initMetricCellStyleInfos(SpreadStyleControlContext styleControlContext){
        ITemplateModel templateModel = styleControlContext.getTemplateModel();
        if (templateModel != null) {
            metricCellStyleInfos = templateModel.getMetricCellStyleInfo();
            Map<Object, DynamicObject> metricsMap = BusinessDataServiceHelper.loadFromCache("epm_metricmembertree", "number,decimalnum", new QFilter[] { new QFilter("model", "=", templateModel.getModelId()) });
            if(metricsMap != null){
                String number;
                Integer decimal;
                for(DynamicObject dynamicObject : metricsMap.values()){
                    number = dynamicObject.getString("number");
                    decimal = dynamicObject.getInt("decimalnum");
                    if(number != null && decimal!=null){
                        metricDecimalMap.put(number, decimal);
                    }
                }
            }
        }
    }

    /**
     * Returns false when the metric is not a page view dimension, so control goes on to style by
     * row or column. Otherwise it builds a metric member from the page view number and the data
     * type found in the spread manager's datatype map. It styles every value-area row with that
     * single style and returns true.
     */
    private boolean isMetricOnPageView(SpreadStyleControlContext styleControlContext) {
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        PageViewDimMember pageViewDimMember = ebSpreadManager.getPageViewDims().get(SysDimensionEnum.Metric.getNumber());

        //指标维度不存在直接返回
        if (pageViewDimMember==null){
            return false;
        }

        // 指标在页签上的样式只跟指标配置有关，跟行列无关
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        // 创建一个指标维度成员的实体，填充成员和数据类型
        MetricCellDimMember metricCellDimMember = new MetricCellDimMember(true,pageViewDimMember.getNumber());
        // The member built here gets no decimal places or use, so rate metrics fall back to the
        // metric tree and these styles are never locked or highlighted by use.
        metricCellDimMember.setDatatype(ebSpreadManager.getMetricDatatypeMap().get(pageViewDimMember.getNumber()));
        // 根据数据类型，获得样式
        CellStyleInfo cellStyleInfo = getCellStyleInfoByDataType(metricCellDimMember);

        // 构建样式行数据
        List<Integer> rowList = new ArrayList<>(sheet.getRealMaxRows());
        Map<CellStyleInfo,List<Integer>> rows = new  HashMap<>(1);
        rows.put(cellStyleInfo, rowList);

        // 填充数据区的所有行，按行设置样式
        for (int i = sheet.getValueAreaRowStart(); i< sheet.getRealMaxRows(); i++) {
            rowList.add(i);
        }

        // 设置行的样式
        this.resolveRowColStyle(rows, ebSpreadManager, styleControlContext, true);
        return true;
    }

    /**
     * Null until control or the setter assigns it; control always sets it first when it has a
     * spread manager.
     */
    public Boolean isStyleInTable() {
        return styleInTable;
    }

    public void setStyleInTable(Boolean styleInTable) {
        this.styleInTable = styleInTable;
    }

    /**
     * TRUE means styles are written to each cell; FALSE means one AreasStyle per row or column is
     * added to the context.
     */
    private Boolean styleInTable;

}
