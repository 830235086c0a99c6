/*
 * Works out the number format and alignment for the value cells of a fixed spreadsheet from the
 * metric dimension, and appends the results as AreasStyle entries to the context. controlFix first
 * loads the template's per-metric formats and the model's metric decimal places. It then takes the
 * first case that applies: a metric on the sheet page styles every area's whole value region, a
 * metric on an area's own page styles that whole area, and otherwise each metric row or column
 * gets its own style. Styles are cached per controller instance, so one CellStyleInfo object is
 * shared by every row or column with the same metric key.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset.fix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;

/**
 * 指标样式设置（行列）
 */
public class FixSheetMetricDimStyleController implements ISpreadStyleControl {

    /**
     * Per-metric formats from the template model; stays null when the context has no template, and
     * the format lookups then skip straight to decimal places.
     */
    private List<MetricCellStyleInfo> metricCellStyleInfos = null;
    /**
     * 指标精度
     */
    private Map<String, Integer> metricDecimalMap = new HashMap<>(16);

    /**
     * Row and column styles are both resolved for each area, so an area with metrics on both axes
     * gets row styles added before column styles.
     */
    @Override
    public void controlFix(FixSpreadStyleControlContext styleControlContext) {
        // Must run first because the style getters read metricCellStyleInfos and metricDecimalMap.
        initMetricCellStyleInfos(styleControlContext);
        //如果指标在页维度上 则直接按照指标的精度设置整个区域
        if (isMetricOnPageView(styleControlContext)) {
            return;
        }
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        for (MultiAreaManager multiAreaManager : ebSpreadManager.getMultiAreaManager()) {
            //如果指标在区域自己的页维度上 则不需要再进行行列维度上的判断
            if (isMetricOnAreaPageView(styleControlContext, multiAreaManager))
                continue;

            // Maps each style to the zero-based row or column indexes, counted from the value area
            // start, that use it.
            Map<CellStyleInfo, List<Integer>> rows = new HashMap<>();
            Map<CellStyleInfo, List<Integer>> cols = new HashMap<>();

            //判断指标行
            if (multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
                checkRowColIsNumber(multiAreaManager.getRowpartitionDimMems(), rows);
            }

            //判断指标列
            if (multiAreaManager.getColpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
                checkRowColIsNumber(multiAreaManager.getColpartitionDimMems(), cols);
            }
            resolveRowColStyle(rows, multiAreaManager, styleControlContext, true);
            resolveRowColStyle(cols, multiAreaManager, styleControlContext, false);
        }

    }

    /**
     * Decimal places are read from the cached epm_metricmembertree records of the template's
     * model, keyed by metric number; the map is never cleared, so a second call only adds or
     * overwrites entries.
     */
    private void initMetricCellStyleInfos(FixSpreadStyleControlContext styleControlContext) {
        ITemplateModel templateModel = styleControlContext.getTemplateModel();
        if (templateModel != null) {
            this.metricCellStyleInfos = templateModel.getMetricCellStyleInfo();
            // 获取指标精度设置
            Map<Object, DynamicObject> metricsMap = BusinessDataServiceHelper.loadFromCache("epm_metricmembertree",
                    "number,decimalnum",
                    new QFilter[]{new QFilter("model", "=", templateModel.getModelId())});
            if (metricsMap != null) {
                for (DynamicObject dynamicObject : metricsMap.values()) {
                    String number = dynamicObject.getString("number");
                    Integer decimal = dynamicObject.getInt("decimalnum");
                    if (number != null && decimal != null) {
                        this.metricDecimalMap.put(number, decimal);
                    }
                }
            }
        }
    }

    /**
     * 判断指标是否在页维度设置 页有指标则按照指标的精度设置
     * 如果指标在页维度上 则直接按照当前指标的精度设置整个区域的样式
     */
    private boolean isMetricOnPageView(FixSpreadStyleControlContext styleControlContext) {
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        PageViewDimMember pageViewDimMember = ebSpreadManager.getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        if (pageViewDimMember == null) return false;

        //构造样式
        MetricCellDimMember metricCellDimMember = new MetricCellDimMember(true, pageViewDimMember.getNumber());
        // The datatype comes from the spread manager's map keyed by metric number; if that map has
        // no entry, getCellStyleInfoByDataType returns a plain new CellStyleInfo.
        metricCellDimMember.setDatatype(ebSpreadManager.getMetricDatatypeMap().get(pageViewDimMember.getNumber()));
        CellStyleInfo cellStyleInfo = getCellStyleInfoByDataType(metricCellDimMember);

        //设置区域
        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setStyle(cellStyleInfo);
        areasStyle.setRange(new ArrayList<>());

        //构造所有的区域
        for (MultiAreaManager multiAreaManager : ebSpreadManager.getMultiAreaManager()) {
            MultiAreaManager.ValueArea valueArea_start = multiAreaManager.getValueAreaStart();
            int rows = multiAreaManager.getAreaRange().getY_end() - valueArea_start.getData_row_start() + 1;
            int cols = multiAreaManager.getAreaRange().getX_end() - valueArea_start.getData_col_start() + 1;
            CellArea cellArea = new CellArea(valueArea_start.getData_row_start(), valueArea_start.getData_col_start(), rows, cols);
            areasStyle.getRange().add(cellArea);
        }

        // The style is only added when at least one area was found.
        if (areasStyle.getRange().size() > 0) styleControlContext.getAreasStyles().add(areasStyle);
        return true;
    }


    /**
     * 如果指标在区域页维度上 指标单值 则直接按照指标的精度设置整个区域的样式
     */
    private boolean isMetricOnAreaPageView(FixSpreadStyleControlContext styleControlContext, MultiAreaManager multiAreaManager) {
        if (multiAreaManager == null || multiAreaManager.getAreaPageViewDims() == null ||
                multiAreaManager.getEbSpreadManager() == null || multiAreaManager.getEbSpreadManager().getMetricDatatypeMap() == null) {
            return false;
        }
        PageViewDimMember pageViewDimMember = multiAreaManager.getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        if (pageViewDimMember == null) return false;

        //构造样式
        MetricCellDimMember metricCellDimMember = new MetricCellDimMember(true, pageViewDimMember.getNumber());
        metricCellDimMember.setDatatype(multiAreaManager.getEbSpreadManager().getMetricDatatypeMap().get(pageViewDimMember.getNumber()));
        CellStyleInfo cellStyleInfo = getCellStyleInfoByDataType(metricCellDimMember);

        //设置区域
        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setStyle(cellStyleInfo);
        areasStyle.setRange(new ArrayList<>());

        //构造一个区域
        MultiAreaManager.ValueArea valueArea_start = multiAreaManager.getValueAreaStart();
        int rows = multiAreaManager.getAreaRange().getY_end() - valueArea_start.getData_row_start() + 1;
        int cols = multiAreaManager.getAreaRange().getX_end() - valueArea_start.getData_col_start() + 1;
        CellArea cellArea = new CellArea(valueArea_start.getData_row_start(), valueArea_start.getData_col_start(), rows, cols);
        areasStyle.getRange().add(cellArea);

        if (areasStyle.getRange().size() > 0) styleControlContext.getAreasStyles().add(areasStyle);
        return true;
    }


    /**
     * CellArea takes start row, start column, row count and column count. With data starting at
     * row 5, column 2, area end y 14 and x 9, row index 3 becomes CellArea(8, 2, 1, 8) and column
     * index 3 becomes CellArea(5, 5, 10, 1).
     */
    private void resolveRowColStyle(Map<CellStyleInfo, List<Integer>> rowsinfos,
                                    MultiAreaManager multiAreaManager,
                                    FixSpreadStyleControlContext styleControlContext, boolean isrow) {
        // 获取数据区域的开始位置
        MultiAreaManager.ValueArea valueArea_start = multiAreaManager.getValueAreaStart();
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        int rows = multiAreaManager.getAreaRange().getY_end() - valueArea_start.getData_row_start() + 1;
        int cols = multiAreaManager.getAreaRange().getX_end() - valueArea_start.getData_col_start() + 1;

        //按单个区域 检查页维度上有无指标, 有的话 按页上的顺序来生成样式
        Map<String, PageViewDimMember> pageViewDimMemberMap = multiAreaManager.getAreaPageViewDims();
        // Without a metric on the area page, each distinct style becomes one AreasStyle holding a
        // one-row or one-column range for every index grouped under it.
        if (pageViewDimMemberMap == null || !pageViewDimMemberMap.containsKey(SysDimensionEnum.Metric.getNumber())) {
            for (Map.Entry<CellStyleInfo, List<Integer>> rowinfo : rowsinfos.entrySet()) {
                List<Integer> rowlist = rowinfo.getValue();
                CellStyleInfo cellStyleInfo = rowinfo.getKey();
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setStyle(cellStyleInfo);
                areasStyle.setRange(new ArrayList<>());
                for (Integer rowcol : rowlist) {
                    CellArea cellArea;
                    if (isrow) {//行
                        cellArea = new CellArea(valueArea_start.getData_row_start() + rowcol,
                                valueArea_start.getData_col_start(), 1, cols);
                    } else {
                        cellArea = new CellArea(valueArea_start.getData_row_start(),
                                valueArea_start.getData_col_start() + rowcol, rows, 1);
                    }
                    areasStyle.getRange().add(cellArea);
                }
                styleControlContext.getAreasStyles().add(areasStyle);
            }

        } else {
            // Only the row call adds the whole-region style, so calling this for both rows and
            // columns does not add it twice.
            if (isrow) {
                PageViewDimMember pageViewDimMember = pageViewDimMemberMap.get(SysDimensionEnum.Metric.getNumber());
                //构造样式
                MetricCellDimMember metricCellDimMember = new MetricCellDimMember(true, pageViewDimMember.getNumber());
                metricCellDimMember.setDatatype(ebSpreadManager.getMetricDatatypeMap().get(pageViewDimMember.getNumber()));
                //设置区域
                AreasStyle areasStyle = new AreasStyle();
                // Goes straight to the numeric style path whatever the page metric's datatype is,
                // unlike getCellStyleInfoByDataType.
                areasStyle.setStyle(getSpecialCellStyleInfoByMetric(metricCellDimMember));
                areasStyle.setRange(new ArrayList<>());
                areasStyle.getRange().add(new CellArea(valueArea_start.getData_row_start(), valueArea_start.getData_col_start(), rows, cols));
                styleControlContext.getAreasStyles().add(areasStyle);
            }
        }


    }

    /**
     * For each row or column, only the first metric member decides its style; null or empty member
     * lists and non-metric members are skipped, and an index with no metric member gets no style.
     */
    private void checkRowColIsNumber(List<List<CellDimMember>> partitionDimMems, Map<CellStyleInfo, List<Integer>> rowcols) {
        for (int rowcol = 0; rowcol < partitionDimMems.size(); rowcol++) {
            List<CellDimMember> cellDimMembers = partitionDimMems.get(rowcol);
            if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
            for (CellDimMember cellDimMember : cellDimMembers) {
                if (cellDimMember == null || !cellDimMember.isMetric()) continue;
                // Relies on isMetric() being true only for MetricCellDimMember instances,
                // otherwise the cast throws ClassCastException.
                MetricCellDimMember metricCellDimMember = (MetricCellDimMember) cellDimMember;
                addCellStyleInfo(rowcols, getCellStyleInfoByDataType(metricCellDimMember), rowcol);
                break;//直接找到数值后退出
            }
        }
    }


    private CellStyleInfo cellStyleInfo_date = null;

    /**
     * Created once and then shared by every date metric, so changing the returned object changes
     * all date cells styled by this controller.
     */
    public CellStyleInfo getCellStyleInfo_date() {
        if (cellStyleInfo_date == null) {
            cellStyleInfo_date = new CellStyleInfo();
            cellStyleInfo_date.setFm("yyyy-MM-dd");
            cellStyleInfo_date.setHa(HorizontalAlignEnum.RIGHT);
        }
        return cellStyleInfo_date;
    }

    private CellStyleInfo cellStyleInfo_text = null;

    /**
     * Created once and shared by every text and enum metric, formatted as text ("@") and aligned
     * left.
     */
    public CellStyleInfo getCellStyleInfo_text() {
        if (cellStyleInfo_text == null) {
            cellStyleInfo_text = new CellStyleInfo();
            cellStyleInfo_text.setFm("@");
            cellStyleInfo_text.setHa(HorizontalAlignEnum.LEFT);
        }
        return cellStyleInfo_text;
    }


    /**
     * The datatype is compared as a string, so a null datatype becomes "null", matches no branch
     * and gets an empty CellStyleInfo. Currency and non-monetary use the per-metric number style,
     * rate uses the percent style.
     */
    public CellStyleInfo getCellStyleInfoByDataType(MetricCellDimMember metricCellDimMember) {
        String datatype = String.valueOf(metricCellDimMember.getDatatype());
        if (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype)) {
            return getSpecialCellStyleInfoByMetric(metricCellDimMember);
        } else if (MetricDataTypeEnum.RATE.getIndex().equals(datatype)) {
            return getSpecialCellStye_percent(metricCellDimMember);
        } else if (MetricDataTypeEnum.DATE.getIndex().equals(datatype)) {
            return getCellStyleInfo_date();
        } else if (MetricDataTypeEnum.TEXT.getIndex().equals(datatype) || MetricDataTypeEnum.ENUM.getIndex().equals(String.valueOf(datatype))) {
            return getCellStyleInfo_text();
        } else {
            return new CellStyleInfo();
        }
    }

    /**
     * Cache keyed by metric number, datatype and use joined with "_", such as "M1_1_2"; a null
     * part becomes the text "null".
     */
    private Map<String, CellStyleInfo> specialCellStyleInfoMap = new HashMap<>(16);

    /**
     * The format is taken from the first of these that gives one: the template's format for the
     * metric, the model's decimal places through MetricUtils.decimal2FormatStr, then a default
     * chosen by metric number or datatype.
     */
    private CellStyleInfo getSpecialCellStyleInfoByMetric(MetricCellDimMember metricCellDimMember) {
        String metricNum = metricCellDimMember.getDimMemberNumber();
        String datatype = String.valueOf(metricCellDimMember.getDatatype());
        String use = metricCellDimMember.getUse();
        CellStyleInfo cellStyleInfo_specialnumber = specialCellStyleInfoMap.get(metricNum + "_" + datatype + "_" + use);
        if (cellStyleInfo_specialnumber == null) {
            cellStyleInfo_specialnumber = new CellStyleInfo();
            // The entry is cached before its format is filled in, so the date and text branches
            // below, which return fresh objects, leave an empty style under this key for later
            // calls.
            specialCellStyleInfoMap.put(metricNum + "_" + datatype + "_" + use, cellStyleInfo_specialnumber);

            String fm = null;

            //先从指标上获取
            if (this.metricCellStyleInfos != null && metricNum != null) {
                for (MetricCellStyleInfo metricCellStyleInfo : this.metricCellStyleInfos) {
                    if (metricNum.equals(metricCellStyleInfo.getMetricNumber()) && metricCellStyleInfo.getFm() != null) {
                        fm = metricCellStyleInfo.getFm();
                        break;
                    }
                }
            }
            //单独指标维度上获取
            if (fm == null) {
                Integer decimal = metricDecimalMap.get(metricNum);
                if (decimal != null) {
                    fm = MetricUtils.decimal2FormatStr(decimal);
                } else {
                    // The metric numbered "Amount" gets a whole-number grouped format no matter
                    // what its datatype is.
                    if ("Amount".equals(metricNum)) {
                        fm = "#,##0";
                    } else if (MetricDataTypeEnum.RATE.getIndex().equals(String.valueOf(metricCellDimMember.getDatatype()))) {
                        fm = "0.00%";
                    } else if (MetricDataTypeEnum.DATE.getIndex().equals(datatype)) {
                        CellStyleInfo cellStyleInfo_text = new CellStyleInfo();
                        cellStyleInfo_text.setFm("yyyy-MM-dd");
                        cellStyleInfo_text.setHa(HorizontalAlignEnum.RIGHT);
                        return cellStyleInfo_text;
                    } else if (MetricDataTypeEnum.TEXT.getIndex().equals(datatype) || MetricDataTypeEnum.ENUM.getIndex().equals(datatype)) {
                        CellStyleInfo cellStyleInfo_text = new CellStyleInfo();
                        cellStyleInfo_text.setFm("@");
                        cellStyleInfo_text.setHa(HorizontalAlignEnum.LEFT);
                        return cellStyleInfo_text;
                    } else if (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype)) {
                        fm = "#,##0.00";
                    }
                }
            }

            // The L flag is set for any non-empty use other than Prepare; a null or empty use
            // leaves it unset.
            if (StringUtils.isNotEmpty(use) && !MetricUseEnum.Prepare.getIndex().equals(use)) {
                cellStyleInfo_specialnumber.setL(true);
            }

            // fm can still be null here, for example for an unknown datatype with no template
            // format or decimal places.
            cellStyleInfo_specialnumber.setFm(fm);
            cellStyleInfo_specialnumber.setHa(HorizontalAlignEnum.RIGHT);
        }
        return cellStyleInfo_specialnumber;
    }


    /**
     * Cache keyed by metric number and use only, since every entry is a percent style.
     */
    private Map<String, CellStyleInfo> specialCellStye_percentMap = new HashMap<>(16);

    /**
     * 获取百分比的样式
     */
    private CellStyleInfo getSpecialCellStye_percent(MetricCellDimMember metricCellDimMember) {

        String metricNumber = metricCellDimMember.getDimMemberNumber();
        String use = metricCellDimMember.getUse();
        CellStyleInfo cellStyleInfo_percent = specialCellStye_percentMap.get(metricNumber + "_" + use);
        if (cellStyleInfo_percent == null) {
            cellStyleInfo_percent = new CellStyleInfo();
            specialCellStye_percentMap.put(metricNumber + "_" + use, cellStyleInfo_percent);

            String fm = null;
            //从指标上获取
            if (this.metricCellStyleInfos != null && metricNumber != null) {
                for (MetricCellStyleInfo metricCellStyleInfo : this.metricCellStyleInfos) {
                    if (metricNumber.equals(metricCellStyleInfo.getMetricNumber()) && metricCellStyleInfo.getFm() != null) {
                        fm = metricCellStyleInfo.getFm();
                        break;
                    }
                }
            }
            if (fm == null) {
                String decimalnum_str = metricCellDimMember.getDecimalnum();
                // 拼接样式
                StringBuilder sb = new StringBuilder();
                Integer decimalnum = null;
                // A non-numeric decimalnum string makes Integer.parseInt throw
                // NumberFormatException.
                if (StringUtils.isNotEmpty(decimalnum_str) && !"null".equals(decimalnum_str)) {
                    decimalnum = Integer.parseInt(decimalnum_str);
                } else {
                    decimalnum = metricDecimalMap.get(metricNumber);
                }

                // Three decimal places give "0.000%". Zero, negative or missing decimals fall back
                // to "0.00%", so zero places never give "0%".
                if (decimalnum != null && decimalnum > 0) {
                    sb.append("0.");
                    for (Integer i = 0; i < decimalnum; i++) {
                        sb.append('0');
                    }
                    sb.append('%');
                } else {
                    // 默认百分比精度
                    sb.append("0.00%");
                }
                fm = sb.toString();
            }

            // 默认两位小数

            if (fm == null) {
                fm = "0.00%";
            }
            // Makes sure a template format is shown as a percentage. For example "#,##0.0" becomes
            // "#,##0.0%".
            if (fm.indexOf("%") < 0) {
                fm = fm + "%";
            }
            cellStyleInfo_percent.setFm(fm);
            cellStyleInfo_percent.setHa(HorizontalAlignEnum.RIGHT);
            if (StringUtils.isNotEmpty(use) && !MetricUseEnum.Prepare.getIndex().equals(use)) {
                cellStyleInfo_percent.setL(true);
            }
        }
        return cellStyleInfo_percent;
    }

    /**
     * Groups indexes by style. Because the getters return cached objects, rows or columns with the
     * same metric key share one map key, for example rows 0 and 4 both end up under one style as
     * [0, 4].
     */
    private void addCellStyleInfo(Map<CellStyleInfo, List<Integer>> rowcols, CellStyleInfo cellStyleInfo, int rowcol) {
        List<Integer> rowcol_number = rowcols.get(cellStyleInfo);
        if (rowcol_number == null) {
            rowcol_number = new ArrayList<>();
        }
        rowcol_number.add(rowcol);
        rowcols.put(cellStyleInfo, rowcol_number);
    }

}
