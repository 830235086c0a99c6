package kd.epm.eb.budget.formplugin.report;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.epm.eb.budget.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.epm.eb.budget.formplugin.report.floatreport.FloatLogicImpl;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.template.model.AskExcuteInfo;
import kd.epm.eb.budget.formplugin.template.model.SpreadDataModel;
import kd.epm.eb.budget.formplugin.util.CellDataTypeUtil;
import kd.epm.eb.common.ebcommon.common.enums.DataTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.RowColExcuteEnum;
import kd.epm.eb.common.ebcommon.common.enums.WeaveInfoEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OrgCurrencyServiceHelper;
import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.event.NotifyEvent;

/**
 * Report plugin for multi-report sheets. It handles clearing floated cells, inserting rows and
 * columns, and converting cell values between display units and actual values using the sheet's
 * power-of-ten data unit.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, BeforeF7SelectListener {

    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap;

    /**
     * Collects client updates that clear the data cells of one area column (horizontal) or area
     * row, within the area's start:end range.
     */
    private List<Map<String, Object>> collectNeedToClearCell(boolean isH, PositionInfo ps, int r, int c, boolean isClearMd,
                                                               boolean checkType, boolean needUpdata) {
        // The data-type map is loaded once here and reused; the unit-change methods below reload
        // it on every call.
        if (checkType && dataTypeMap == null) {
            dataTypeMap=FloatLogicImpl.getAllDataType(this.getPageCache(), this.getSpreadModel(), this.getTemplateModel());
        }
        String datarange = ps.getAreaRange();
        List<Map<String, Object>> cellValues = new ArrayList<>();
        // Horizontal mode walks the area's rows in column c; otherwise it walks the area's columns
        // in row r.
        int rc = isH ? c : r;
        if (isH) {
            int startrow = ExcelUtils.pos2Y(datarange.split(":")[0]);
            int endrow = ExcelUtils.pos2Y(datarange.split(":")[1]);
            for (int j = startrow; j <= endrow; j++) {
                Cell cell = this.getEffectiveSheet().getCell(j, rc);
                collectNeedToClearCellLogic(ps, isClearMd, checkType, needUpdata, cellValues, cell);
            }
        } else {
            int startcol = ExcelUtils.pos2X(datarange.split(":")[0]);
            int endcol = ExcelUtils.pos2X(datarange.split(":")[1]);
            for (int j = startcol; j <= endcol; j++) {
                Cell cell = this.getEffectiveSheet().getCell(rc, j);
                collectNeedToClearCellLogic(ps, isClearMd, checkType, needUpdata, cellValues, cell);
            }
        }
        return cellValues;
    }

    private void collectNeedToClearCellLogic(PositionInfo ps, boolean isClearMd, boolean checkType, boolean needUpdata, List<Map<String, Object>> cellValues, Cell cell) {
        if (cell.isMdDataDomain()) {
            if (isClearMd) {
                // Cells without a "needseq" user object have their member combination recorded as
                // a dynamic deletion for this position, ordered by dimension.
                if (cell.getUserObject("needseq") == null) {
                    Map<String, String> mem2dim = new HashMap<>();
                    cell.getMemberFromUserObject().forEach(member -> mem2dim.put(member.getDimension().getNumber(), member.getNumber()));
                    cell.setChangeVal(true);
                    List<String> newmems = FloatLogicImpl.sortMemByDim(this.getSpreadModel(), mem2dim, ps);
                    this.getSpreadModel().getAreaManager().putDynaDelVal(ps, newmems.toArray(new String[newmems.size()]), null);
                }
            }
            if (checkType) {
                DataTypeEnum typeEnum = getCellDataType(cell);
                // With checkType, text and date cells are kept, and so is any cell already holding
                // a number. Only non-numeric values in numeric cells go on to be cleared.
                if (DataTypeEnum.TXT == typeEnum || DataTypeEnum.DATETP == typeEnum) {
                    return;
                }
                if (cell.getVariant().isNumeric()) {
                    return;
                }
            }
            if (needUpdata) {
                // Sends null to the client and resets the changed flag, because the cleared value
                // is already in step with the client.
                cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                cell.setValue(null);
                cell.setChangeVal(false);
            }
        }
    }

    @Override
    protected void autoFloat() {
        AutoFloatLogicImpl impl = new AutoFloatLogicImpl(this);
        impl.setRelaMembSupplier(getOrgRelaMembSupplier());
        impl.autoFloat(isCsl(), isBase64Model(), (String) this.getCurrentOrgInfo().p2);
        // The post-float hook runs only when an "Offset" entry is in the thread cache; this class
        // leaves the hook empty.
        if(ThreadCache.get("Offset")!=null){
            afterDealFloatData();
        }
        // The spread model is cached after floating, so the page cache holds the floated layout.
        cacheSpreadModel();
    }

    public void adjustSheetModelAndJs(AskExcuteInfo excuteinfo) {
        SpreadDataModel.adjustSheet(excuteinfo, getSpreadModel());
        adjustPositonInfo(excuteinfo);
    }

    protected void afterDealFloatData() {

    }

    public int insertRank(int start2insert, int num, String range, boolean isCol) {
        List<Integer> insertdata = new ArrayList<>();
        boolean ischeck = true;
        if (StringUtils.isNotEmpty(range)) {
            int beginindex = isCol ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
            int endindex = isCol ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
            // Shrinks the requested count by the rows or columns already between the insertion
            // point and the range end. Example: range 5..9, start 7, num 4 gives num 2. The loop
            // below is inclusive, so num 2 adds three insert indexes, and a negative num adds
            // none.
            num = num - (endindex - start2insert);
            if (start2insert == beginindex || start2insert == endindex) {
                List<Integer> tem = new ArrayList<>();
                tem.add(start2insert);
                if (start2insert == beginindex) {
                    // Inserting at the first index of the range moves the insertion one place
                    // further, so the new lines come after the range's first line.
                    start2insert = start2insert + 1;
                }
                AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem);
                // When the insertion point sits on a range edge, the position-match info is put in
                // the thread cache before the sheet is adjusted, and the later check is switched
                // off.
                ThreadCache.put("matchbaseinfowithrowcol", matchBasePositonWithOperationdata(isCol, excuteinfo));
                ischeck = false;
            }
        }
        if (num >= 0) {// 需要新增的数量大于等于0
            for (int i = 0; i <= num; i++) {
                insertdata.add(start2insert);
            }
        }
        AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        excuteinfo.setCheck(ischeck);
        excuteinfo.setCon(true);
        if (StringUtils.isNotEmpty(range)) {
            this.adjustInsertIndex(excuteinfo, range);
        }
        // Several indexes become one batch entry: the first index plus a count. The single-index
        // list is emptied so the sheet is not adjusted twice.
        if (excuteinfo.getOperationdata().size() > 1) {
            AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
            batch.addBatchOperationInfo(excuteinfo.getOperationdata().get(0), excuteinfo.getOperationdata().size());
            excuteinfo.getOperationdata().clear();
            excuteinfo.setBatchOperateData(batch);
        }
        SpreadDataModel.adjustSheet(excuteinfo, getSpreadModel());
        this.adjustPositonInfo(excuteinfo);
        // Never returns a negative count.
        return num < 0 ? 0 : num;
    }

    protected void changeDataUnitDisplay() {
        String unitName = "";
        int dataUnit = getReportUnitInfo();
        // The unit is a power-of-ten exponent. Only 3, 4, 6, 8 and 10 get a label; 0 and any other
        // value leave the label empty.
        switch (dataUnit) {
            case 3:
                unitName = ResManager.loadKDString("千","AbstractMultiReportPlugin_98","epm-eb-budget",new Object[0]);
                break;
            case 4:
                unitName = ResManager.loadKDString("万","AbstractMultiReportPlugin_99","epm-eb-budget",new Object[0]);
                break;
            case 6:
                unitName = ResManager.loadKDString("百万","AbstractMultiReportPlugin_100","epm-eb-budget",new Object[0]);
                break;
            case 8:
                unitName = ResManager.loadKDString("亿","AbstractMultiReportPlugin_101","epm-eb-budget",new Object[0]);
                break;
            case 10:
                unitName = ResManager.loadKDString("百亿","AbstractMultiReportPlugin_102","epm-eb-budget",new Object[0]);
                break;
            case 0:
            default:
        }
        String unitPosition = (String) this.getPageCache().get("positionOfUnit");
        String newUnitPositon = (String) this.getPageCache().get("positionOfNewrptUnit");
        String newUnitInfo = (String) this.getPageCache().get("CurrencyNewrptUnitInfo");
        List<String> newrptPositionList = new ArrayList<>(10);
        List<String> newUnitInfoList = new ArrayList<>(10);
        //多行多列更新
        if (newUnitPositon != null) {
            // Positions are "col:row" joined by commas, matched by index to the unit infos split
            // on "UNIT-SPLIT". When positions are cached, the infos must be cached with at least
            // as many entries.
            newrptPositionList.addAll(Arrays.asList(newUnitPositon.split(",")));
            newUnitInfoList.addAll(Arrays.asList(newUnitInfo.split("UNIT-SPLIT")));
        }
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        for (int i = 0; i < newrptPositionList.size(); i++) {
            String[] XY = newrptPositionList.get(i).split(":");
            // Each info splits on "UNIT-INFO" into the text before and after the unit label.
            String[] currencyUnitInfo = newUnitInfoList.get(i).split("UNIT-INFO");
            // Positions are stored column first, so XY[1] is the row.
            Cell cell = this.getEffectiveSheet().getCell(Integer.parseInt(XY[1]), Integer.parseInt(XY[0]));
            String value = currencyUnitInfo[0] + unitName + currencyUnitInfo[1];
            cell.setValue(value);
            cellValues.add(packedUpdateCellMap(Integer.parseInt(XY[1]), Integer.parseInt(XY[0]), value));
        }
        //单行单列更新
        if (unitPosition != null) {
            String[] XY = unitPosition.split(":");
            String[] currencyUnitInfo = ((String) this.getPageCache().get("CurrencyUnitInfo")).split("UNIT-INFO");
            Cell cell = this.getEffectiveSheet().getCell(Integer.parseInt(XY[1]), Integer.parseInt(XY[0]));
            String value = currencyUnitInfo[0] + unitName + currencyUnitInfo[1];
            cell.setValue(value);
            cellValues.add(packedUpdateCellMap(Integer.parseInt(XY[1]), Integer.parseInt(XY[0]), value));
        }
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
        Map<String, Object> language = new HashMap<>();
        Map<String, Object> parm = new HashMap<>();
        language.put("zh_CN", ResManager.loadResFormat("%1元表", "AbstractMultiReportPlugin_103","epm-eb-budget", unitName));
        parm.put("text", language);
        getView().updateControlMetadata("btn_dataunit", parm);
    }

    /**
     * direct 1 在当前列中按行查找，2 在当前行中按列查找
     */
    public void findPositionOfUnit(int direct) {

        Sheet activeSheet = this.getEffectiveSheet();
        String position = (String) this.getPageCache().get("positionOfUnit");
        if (position == null) {
            return;
        }
        int nowRow = Integer.parseInt(position.split(":")[1]);
        int nowCol = Integer.parseInt(position.split(":")[0]);
        Cell cell = activeSheet.getCell(nowRow, nowCol);
        if (cell != null) {
            String formula = cell.getFormula();
            // Keep the cached position while its cell still holds the currency formula.
            if (formula != null && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                return;
            }
        }
        if (direct == 1) {
            int maxRow = activeSheet.getMaxRowCount();
            for (int row = 0; row < maxRow; row++) {
                cell = activeSheet.getCell(row, nowCol);
                if (cell != null) {
                    String formula = cell.getFormula();
                    if (formula != null && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                        this.getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
                        return;
                    }
                }
            }
        } else if (direct == 2) {
            int maxCol = activeSheet.getMaxColumnCount();
            for (int col = 0; col < maxCol; col++) {
                cell = activeSheet.getCell(nowRow, col);
                if (cell != null) {
                    String formula = cell.getFormula();
                    if (formula != null && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                        this.getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
                        return;
                    }
                }
            }
        }
        // No currency formula was found in the searched row or column, so the cached position is
        // dropped.
        this.getPageCache().put("positionOfUnit", null);
    }

    public BigDecimal checkUpdateCellValByUnit(NotifyEvent e) {
        Cell cell = (Cell) e.getSource();
        int unit = this.getReportUnitInfo();
        BigDecimal val = new Variant(e.getParam()).toBigDecimal();
        // In EPM, cells whose dimensions include a percentage or a non-currency member keep the
        // entered value unscaled.
        if(isEPM() && val != null && isEbCellDimContainPercentOrNotCurrency(cell) ){
            return val;
        }
        // Only DEFAULT-type cells (which include currency and non-currency) are scaled by the
        // report unit.
        if(val != null && unit != 0 && getCellDataType(cell) == DataTypeEnum.DEFAULT){
            // Multiplying by 10^unit keeps the scale of val, so the last `unit` fraction digits
            // become zero. Dropping them with setScale is exact and needs no rounding mode.
            // Example: unit 4 and 1.23456 give 12345.60000 (scale 5), reduced to 12345.6 (scale
            // 1); 1.5 gives 15000.0, reduced to scale 0, giving 15000.
            val = val.multiply(BigDecimal.TEN.pow(unit));
            int nowscale = val.scale();
            nowscale = nowscale < unit ? 0 : nowscale - unit;
            val = val.setScale(nowscale);
        }
        return val;
    }

    /**
     * 按数据单位将单元格数值换算为实际值
     */
    public void updateCellWhenChangeByUnit(Cell cell) {

        int unit = this.getReportUnitInfo();
        if(unit ==0){
            return;
        }
        if (!cell.isMdDataDomain()) {
            return;
        }
        Variant val = cell.getVariant();
        // A Variant holding null is handled the same as no value.
        if (val.getValue() == null) {
            val = null;
        }
        if (val != null && getCellDataType(cell) == DataTypeEnum.DEFAULT && val.isNumeric()) {

            BigDecimal numVal = val.toBigDecimal();
            int nowscale = numVal.scale();
            // The scale is read before scaling, and trailing zeros are stripped, which can leave a
            // negative scale. setScale then restores a non-negative scale, rounding HALF_UP.
            // Example: 0.25 with unit 3 becomes 2.5E+2, then 250.
            numVal = numVal.multiply(BigDecimal.TEN.pow(unit)).stripTrailingZeros();
            nowscale = nowscale < unit ? 0 : nowscale - unit;
            numVal = numVal.setScale(nowscale, RoundingMode.HALF_UP);
            cell.setValue(numVal);
        }
    }

    /**
     * 获取工作表缓存的数据单位信息
     */
    public int getReportUnitInfo() {
        Sheet activeSheet = this.getEffectiveSheet();
        // Stores 0 on first read, so a sheet with no unit set means no scaling anywhere.
        if (activeSheet.getUserObject("dataunit") == null) {
            activeSheet.putUserObject("dataunit", 0);
            return 0;
        }
        return (Integer) activeSheet.getUserObject("dataunit");
    }

    /**
     * 根据单位，获取更新后的数据
     */
    public void updateClientValuesWhenUnitChange() {
        Sheet activeSheet = this.getEffectiveSheet();
        List<Map<String, Object>> cellValues = new ArrayList<>();
        int unit = this.getReportUnitInfo();
        dataTypeMap = FloatLogicImpl.getAllDataType(this.getPageCache(), this.getSpreadModel(), this.getTemplateModel());
        activeSheet.iteratorCells(cell -> {
            Variant value = cell.getVariant();
            if (cell.isMdDataDomain() && !value.isNull()) {

                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                if (isEPM()) {
                    if(isEbCellDimContainPercentOrNotCurrency(cell) || !value.isNumeric()){
                       e.put("v", value.getValue());
                    }else{
                        if(value.isNumeric()){
                            // Converts the stored actual value back to display units. Example:
                            // 15000 with unit 4 shows as 1.5.
                            e.put("v", value.toBigDecimal().divide(BigDecimal.TEN.pow(unit)));
                        }
                    }
                } else {
                    if (getCellDataType(cell) == DataTypeEnum.DEFAULT && value.isNumeric()) {
                        e.put("v", value.toBigDecimal().divide(BigDecimal.TEN.pow(unit)));
                    } else {
                        e.put("v", value.getValue());
                    }
                }
                cellValues.add(e);
            }
        });
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
            cacheSpreadModel();
        }
    }

    /**
     * 按数据单位转换待更新单元格的显示值
     */
    public void changeCellValueDisplayByUnit(List<Map<String, Object>> cellsUpdate) {
        Sheet activeSheet = this.getEffectiveSheet();
        int unitSize = getReportUnitInfo();
        if (unitSize == 0) {
            return;
        }
        BigDecimal unit = BigDecimal.TEN.pow(unitSize);
        dataTypeMap = FloatLogicImpl.getAllDataType(this.getPageCache(), this.getSpreadModel(), this.getTemplateModel());
        for (Map<String, Object> cellData : cellsUpdate) {
            Object value = cellData.get("v");
            int row = (Integer) cellData.get("r");
            int col = (Integer) cellData.get("c");
            Cell cell = activeSheet.getCell(row, col);
            // The EPM branch converts the value stored in the cell, not the one in the map. The
            // other branch expects a String or a BigDecimal in "v".
            if(isEPM() && value != null){
                if(isEbCellDimContainPercentOrNotCurrency(cell) || !cell.getVariant().isNumeric()){
                    cellData.put("v", value);
                }else{
                    cellData.put("v", cell.getVariant().toBigDecimal().divide(unit));
                }
            }else{
                if (value != null && getCellDataType(cell) == DataTypeEnum.DEFAULT) {
                    if(value instanceof String){
                        cellData.put("v", new BigDecimal(value.toString()).divide(unit));
                    }else{
                        cellData.put("v", ((BigDecimal) value).divide(unit));
                    }
                }
            }

        }
    }

    public void setFormShowParameter(DynamicObject dsc) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("userid", UserUtils.getUserId());
        formShowParameter.setCustomParam("templateid", this.template.getId());
        formShowParameter.setCustomParam("description", this.template.getDescription());
        // Without a description record, the description form opens with its display flag off.
        if (dsc == null) {
            formShowParameter.setCustomParam("isshowdescription", false);
        } else {
            formShowParameter.setCustomParam("isshowdescription", dsc.getBoolean("isshowdescription"));
        }
        formShowParameter.setFormId("eb_editdescription");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    protected DataTypeEnum getCellDataType(Cell cell) {
        if (cell.isMdDataDomain()) {
            DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel(), dataTypeMap);
            // Currency and non-currency types fold into DEFAULT, so they are scaled by unit. Any
            // type other than proportion is treated as text.
            if (DataTypeEnum.DEFAULT == dataType||DataTypeEnum.CURRENCY == dataType || DataTypeEnum.UNCURRENCY == dataType) {
                return DataTypeEnum.DEFAULT;
            } else if (DataTypeEnum.PROPORTION == dataType) {
                return DataTypeEnum.PROPORTION;
            }
            if (cell.getValue() != null) {
                // Side effect: a text-typed cell's value is replaced by its string form.
                cell.setValue(String.valueOf((Object) cell.getValue()));
            }
            return DataTypeEnum.TXT;
        }
        return DataTypeEnum.TXT;
    }

    protected void invokeJsupdateCellValues(int r, int c, int ordinal) {
        String msg = this.getEffectiveSheet().getCell(r, c).displayDimMsg(ordinal);
        this.getEffectiveSheet().getCell(r, c).setValue(msg);
        List<Map<String, Object>> cellValues = new ArrayList<>();
        cellValues.add(packedUpdateCellMap(r, c, msg));
        this.invokeSpreadUpdateValueMethod(cellValues);
    }

    protected void collectupdateCellValues(int r, int c, int ordinal, List<Map<String, Object>> cellValues) {
        String msg = getEffectiveSheet().getCell(r, c).displayDimMsg(ordinal);
        getEffectiveSheet().getCell(r, c).setValue(msg);
        cellValues.add(packedUpdateCellMap(r, c, msg));
    }

    protected String getConvertInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.createConvertInfoFromEntity());
        return sb.toString();
    }

    private String createConvertInfoFromEntity() {
        Map<String, Object> map = this.getCurrentReportCommonParam4StringKey("id");
        long orgId = Long.parseLong(map.get("Entity").toString());
        long yearId = Long.parseLong(map.get("Year").toString());
        long periodId = Long.parseLong(map.get("Period").toString());
        StringBuilder sb = new StringBuilder();
        DynamicObject org = this.getRealOrg(orgId);
        orgId = org.getLong("id");

        // Organisations with level below 3 produce an empty conversion text.
        if (org.getInt("level") < 3) {
            return sb.toString();
        }
        // Builds "number(currency->parent currency)" from the organisation's currency and its
        // parent's currency for the given year and period.
        DynamicObject before = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
        DynamicObject after = OrgCurrencyServiceHelper.getParentCurrencyDynByIdThrow(orgId, yearId, periodId);
        sb.append(org.getString("number")).append('(').append(before.getString("name"))
                .append("->").append(after.getString("name")).append(')');
        return sb.toString();
    }

    private DynamicObject getRealOrg(Object orgId) {
        // 当前组织
        QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(this.getRealOrgInfo().p1));
        StringBuilder selectFields = new StringBuilder("id, number, parent.currency.number, model, level");
        DynamicObject org = QueryServiceHelper.queryOne("epm_entitymembertree", selectFields.toString(), new QFilter[]{qFilter});

        return org;
    }
}
