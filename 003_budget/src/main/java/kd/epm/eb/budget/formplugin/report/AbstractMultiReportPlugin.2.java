package kd.epm.eb.budget.formplugin.report;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.epm.eb.budget.formplugin.report.floatreport.FloatLogicImpl;
import kd.epm.eb.budget.formplugin.report.style.StyleContext;
import kd.epm.eb.budget.formplugin.spread.SpreadBasePlugin;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.template.model.AskExcuteInfo;
import kd.epm.eb.budget.formplugin.template.util.TemplateFloatUtil;
import kd.epm.eb.budget.formplugin.util.CellDataTypeUtil;
import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.common.ebcommon.common.enums.DataTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.RowColExcuteEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.RangeModel;
import kd.epm.eb.common.ebcommon.common.util.SpreadAreaUtil;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.ebBusiness.scale.CurrencyScaleHandler;
import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.event.EventConstant;
import kd.epm.eb.ebSpread.domain.view.event.NotifyEvent;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, BeforeF7SelectListener {

    /**
     * Once set, further non-numeric tips are suppressed.
     */
    private boolean unnum = false;

    private boolean overlimit = false;

    private List<Cell> needToClearCell = new ArrayList<>();

    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap;

    /**
     * This defaults to 2 decimals, the same default getCurrencyScale uses.
     */
    private int currencyScale = 2;


    private List<Integer> updateenumindex;

    private int upCellTipCount = 0;

    private boolean isOnRowOrColSettingFlag = false;

    /**
     * 判断浮动位置
     */
    private static class ClickOnFloatRecord {
        private Boolean ison = false;
    }

    /**
     * For a multidimensional data cell, lists each mapped F7 dimension as "dimName|number  name;"
     * on its own line, plus the cell's custom dimension numbers, in a modal form. Nothing opens
     * without mapped fields.
     */
    public void fetchCellInfo() {
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        if(cell != null && cell.isMdDataDomain()){
            String f7MapFields = getPageCache().get("f7MapFields");
            if(StringUtils.isEmpty(f7MapFields)){
                return;
            }
            String []fields = f7MapFields.split(";");
            StringBuilder info = new StringBuilder();
            for(String field : fields){
                // Field names from the cache that the page entity lacks are skipped.
                if (getModel().getDataEntityType().getProperties().containsKey(field)){
                    DynamicObject dyna = getModel().getDataEntity().getDynamicObject(field );
                    if(dyna != null){
                        String dimNum = dyna.getString("dimension.number");
                        String dimName = dyna.getString("dimension.name");
                        String membNum = dyna.getString("number");
                        String membName = dyna.getString("name");

                        //处理本位币
                        if(PresetConstant.CURRENCY_DIM.equals(dimNum) && "EC".equals(membNum)){
                            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                            if (ids.get(DimTypesEnum.ENTITY)!=null){
                                DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()), Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                                membNum = orgCurrency.getString("number");
                                membName = orgCurrency.getString("name");
                            }
                        }
                        info.append(dimName).append('|').append(membNum).append("  ").append(membName).append(';');
                        info.append("\n");
                    }
                }
            }

            // 客户自定义维度的编码显示
            cell.getMemberFromUserObjectDimNumbers().entrySet().forEach(e ->{
                info.append(e.getKey()).append('|').append(e.getValue()).append(";\n");
            });

            FormShowParameter formparam = new FormShowParameter();
            formparam.setFormId("eb_crossdiminfo");
            formparam.setParentPageId(getView().getPageId());
            formparam.getOpenStyle().setShowType(ShowType.Modal);
            formparam.setCustomParam("showMessage",info.toString());
            this.getView().showForm(formparam);
            return;
        }
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        super.afterSpreadEventHandle(actionName);

        // After a value update, dirty cached data for the collected cells is cleared first. Then
        // enum entries are refreshed within the float area of the selected cell.
        if(EventConstant.ActionName.UPDATE_VALUE == actionName){
            if(needToClearCell != null) {
                // 清理缓存中的脏数据
                FloatLogicImpl.cacheClearDatas(getPageCache(), needToClearCell);
            }
            if(updateenumindex != null){
                PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(this.getSpreadModel(), getSelectorStartRow(), getSelectorStartCol());
                if(ps !=null){
                    FloatLogicImpl.UpdateEnumByindex(this.getStyleContext(true), getPageCache(), getClientViewProxy(), updateenumindex, ps.getAreaRange());
                }
            }
        }
        // Float styling is reapplied after any action while a row/column setting is in progress.
        if(isOnRowOrColSettingFlag){
            StyleContext ctx = getStyleContext(true);
            controlFloatStyle(ctx);
        }
    }


    /**
     * Rounds a numeric data cell to the currency scale and pushes the display value to the client.
     * Text, non-numeric, float-member cells and data types other than DEFAULT or CURRENCY are left
     * untouched.
     */
    private void handleCurrencyScale(Cell cell){
        if(!cell.isMdDataDomain()){
            return;
        }
        Variant val = cell.getVariant();
        if(val.isNull() || val.isEmpty() || !val.isNumeric()){
            return;
        }

        if(cell.getUserObject("floatmember") != null && (Boolean)cell.getUserObject("floatmember") ){
            return;
        }

        DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(),getSpreadModel(),this.dataTypeMap);

        if(dataType != DataTypeEnum.DEFAULT && dataType != DataTypeEnum.CURRENCY ){
            return;
        }
        BigDecimal numVal = val.toBigDecimal();

        int scale = this.currencyScale;

        // The model keeps the rounded full value; only the value sent to the client is divided by
        // the report unit.
        if(numVal != null){
            numVal = CurrencyScaleHandler.handleByScaleEnum(numVal, scale);
            cell.setValue(numVal);
        }

        int unit = this.getReportUnitInfo();
        if(unit != 0 && numVal != null){
            // Dividing by a power of ten always terminates, so divide without a scale cannot
            // throw. Example: unit 4 turns 12345.67 into 1.234567.
            numVal = numVal.divide(BigDecimal.TEN.pow(unit));
        }


        //合并到spread提交的数据，统一提交给spread
        if(! cell.hasFormula()){
            mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), numVal)));
        }
    }


    protected int getCurrencyScale(){
        Map<DimTypesEnum, Object> param = getCurrentReportCommonParam("number");
        String scenario = param.get(DimTypesEnum.SCENARIO).toString();
        String currency = param.get(DimTypesEnum.CURRENCY).toString();

        //处理本位币
        if(currency.equals("EC")){
            String entityNumber = getCurrentOrgInfo().p2;
            QFilter numberFilter = new QFilter("number", "=", entityNumber);
            DynamicObject entity = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree", "id,number,currency", new QFilter[]{new QFilter("model", "=", getModelId()), numberFilter});
            currency = entity.getString("currency.number");
        }


        // The cache key is "modelId|scenario|currency". Currency EC is first resolved to the
        // entity's own currency, so the key never holds EC.
        String scaleCache = getPageCache().get(String.join("|", getModelId()+"", scenario, currency));

        if(StringUtils.isNotEmpty(scaleCache)){
            return Integer.parseInt(scaleCache);

        }





        String selectFields  = "scaleentry.scale as scale";
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter scenarioFilter = new QFilter("number", "=", scenario);
        QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", currency);

        QFilter[] filters = {modelFilter, scenarioFilter, currencyFilter};

        DynamicObject dimObj = QueryServiceHelper.queryOne("epm_scenemembertree", selectFields, filters);

        // When the scenario has no scale entry for this currency, scale 2 is used and cached as
        // well.
        int scale = 2;
        if(dimObj!=null && dimObj.get("scale")!=null){
            scale = dimObj.getInt("scale");
        }

        getPageCache().put(String.join("|", getModelId()+"", scenario, currency), String.valueOf(scale));
        return scale;
    }



    // 单元格值更新之前
    private void handleUpdateValueBeforeEvent(NotifyEvent e) {
        Cell cell = (Cell) e.getSource();
        if(isView() && template.getTemplateType()!= TemplateTypeEnum.MSN.getType()){
            upCellTipCount++;
            if( !isCsl() ) {
                e.setCancel( true );
            }
        }
        if(cell.isMdDataDomain()){
            // Text cells accept any input without validation.
            if(DataTypeEnum.TXT == getCellDataType(cell)){
                return;
            }
            Variant val = new Variant(e.getParam());
            // Blank or whitespace input clears the cell. The event is cancelled except in adjust
            // mode.
            if (val.isEmpty() || val.toString().trim().isEmpty()) {
                cell.setValue(null);
                if(!isAdjust()){
                    e.setCancel(true);
                }
                return;
            }

            if (!val.isNull() && !val.isNumber()) {
                cell.setValue(null);
                e.setCancel(true);
                if(!cell.hasFormula()){
                    String message = ResManager.loadKDString("不支持填入非数值内容!","AbstractMultiReportPlugin_6", "epm-eb-budget", new Object[0]);
                    // The non-numeric tip is shown only for the first offending edit. The flag
                    // stays set for the rest of this plugin instance.
                    showMessage(message, e, !unnum);
                    unnum = true;
                    rptAdjustOffsetTemplateUpdateNullValue(cell);
                }
            } else {
                if(!isPassValue(e)){
                    e.setCancel(true);
                    String message = ResManager.loadKDString("超过限制数值！","AbstractMultiReportPlugin_7", "epm-eb-budget", new Object[0]);
                    // The over-limit tip is likewise shown only once per plugin instance.
                    showMessage(message, e, !overlimit);
                    overlimit = true;
                }
            }
        }
    }

    /**
     * Always sends a null value for the source cell to the client. The tip itself is optional.
     */
    private void showMessage(String message, NotifyEvent e,boolean isShowTip) {
        Cell cell = (Cell) e.getSource();
        mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
        if(isShowTip){
            this.getView().showTipNotification(message);
        }
    }


    /**
     * Rejects values whose integer part has more than 18 digits. Scales above 14 are first rounded
     * HALF_UP to 10 places.
     */
    private boolean isPassValue(NotifyEvent e) {
        BigDecimal bd = checkUpdateCellValByUnit(e);

        // 小数位超过14位时按10位处理
        int xsws = bd.scale();
        xsws = xsws > 14 ? 10 : xsws;
        bd = bd.setScale(xsws, RoundingMode.HALF_UP);

        //判断整数部分位数不超过18位
        int allws = bd.precision();
        if(allws - xsws > 18){
            return false;
        }
        return true;
    }

    /**
     * Before a row/column insert or delete, blocks operations across the listing direction. On
     * delete, it also blocks single-line areas and the last line of a float area. With no position
     * info, everything is allowed.
     */
    private void checkRowColCanDeal(NotifyEvent e) {
        AskExcuteInfo excuteinfo = (AskExcuteInfo)e.getSource();
        if(this.getSpreadModel().getAreaManager() == null || this.getSpreadModel().getAreaManager().getPostionInfoSet() == null || this.getSpreadModel().getAreaManager().getPostionInfoSet().isEmpty()){
            return;
        }else{
            boolean direct = isDirectHoriz();


            // Operation 0 works on rows and 1 on columns, going by the messages.
            if(direct && excuteinfo.getOperation() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("横向罗列区域不能操作行。", "AbstractMultiReportPlugin_8", "epm-eb-budget", new Object[0]));
                e.setCancel(true);
                return;
            }else if (!direct && excuteinfo.getOperation() == 1){
                this.getView().showTipNotification(ResManager.loadKDString("纵向罗列区域不能操作列。","AbstractMultiReportPlugin_9", "epm-eb-budget", new Object[0]));
                e.setCancel(true);
                return;
            }

            List<MatchBaseInfo> matchbaseinfos = matchBasePositonWithOperationdata(direct,excuteinfo);

            //类型是删除列或者删除行
            if(RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()){

                matchbaseinfos.forEach(match->{
                    if(match.getBasepoint() != null){
                        if(match.isOnlyOneRowCol){
                            this.getView().showTipNotification(ResManager.loadResFormat("范围为%1的区域只有一行或者一列，不允许删除。","AbstractMultiReportPlugin_10", "epm-eb-budget", new Object[]{match.getBasepoint().getDynaRange()}));
                            e.setCancel(true);
                            this.getSpreadModel().getAreaManager().getDynaDelVal().clear();
                            // This return only leaves the lambda for the current match. Later
                            // matches are still checked and deleted.
                            return;
                        }
                        match.getRowOrcols().forEach(rowcol ->{
                            deleteOlapData(match);
                        });
                    }
                });
            }

            //类型是添加列或者添加行
            if(RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() || RowColExcuteEnum.INSERTROW == excuteinfo.getMethod()){
                for(MatchBaseInfo match : matchbaseinfos){
                    if(match.getBasepoint() != null){
                        adjustInsertIndex(excuteinfo, match.getBasepoint().getDynaRange());
                    }
                }
            }


            // The end cell of the dynamic range is read by column (X) when listed horizontally,
            // else by row (Y).
            if(RowColExcuteEnum.DELETEROW == excuteinfo.getMethod() || RowColExcuteEnum.DELETECOL == excuteinfo.getMethod()){

                for(MatchBaseInfo match : matchbaseinfos){
                    if(match.getBasepoint() != null){
                        String range[] = match.getBasepoint().getDynaRange().split(":");
                        int endindex = FloatLogicImpl.isDirectHoriz(getPageCache()) ? ExcelUtils.pos2X(range[1]): ExcelUtils.pos2Y(range[1]);
                        if(excuteinfo.getOperationdata().contains(endindex)){
                            this.getView().showTipNotification(ResManager.loadKDString("请不要删除浮动最后一行/列。", "AbstractMultiReportPlugin_12", "epm-eb-budget", new Object[0]));
                            e.setCancel(true);
                            return;
                        }
                    }
                }
            }
            // The spread model is cached only when no check above cancelled the event.
            this.cacheSpreadModel();
        }
    }
    /**
     * For a single insert exactly at the start of a float range, the insert index moves one
     * forward. Example: start row 5 becomes 6. Deletes are left unchanged.
     */
    private void adjustInsertIndex(AskExcuteInfo excuteinfo, String range) {
        //删除行或者列
        if(RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()){
            return;
        }else{
            String startPoint = range.split(":")[0];
            int start = RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() ? ExcelUtils.pos2X(startPoint) : ExcelUtils.pos2Y(startPoint);
            if(excuteinfo.getOperationdata().size() == 1 && excuteinfo.getOperationdata().get(0) == start){
                excuteinfo.getOperationdata().clear();
                excuteinfo.getOperationdata().add(start + 1);
            }
        }

    }

    /**
     * The operation list is copied through serialization because the overload below removes
     * matched indexes from the list it gets.
     */
    private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct,AskExcuteInfo excuteinfo) {
        // 深拷贝操作行列，避免修改原数据
        List<Integer> operationdata = (List<Integer>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
        return matchBasePositonWithOperationdata(direct,operationdata);
    }

    /**
     * 将操作行列与引起浮动的基准点进行匹配
     * 若行列匹配到基准点则表示当前处于浮动中
     * @return
     */
    private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct,List<Integer> operationdata) {
        List<MatchBaseInfo> matchbaseinfos = new ArrayList<MatchBaseInfo>();

        this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position ->{
            position.getBasePoints().forEach(basepoint -> {
                MatchBaseInfo matchbaseinfo = new MatchBaseInfo(position,basepoint,new ArrayList<Integer>());
                RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());

                Iterator<Integer> dataiterator = operationdata.iterator();
                while(dataiterator.hasNext()){
                    Integer data = dataiterator.next();
                    if(direct){
                        if(data >= rangemodel.getX_start() && data <= rangemodel.getX_end()){
                            matchbaseinfo.getRowOrcols().add(data);
                            dataiterator.remove();
                        }
                        // The single-row/column flag is only evaluated while indexes remain to
                        // iterate.
                        if(rangemodel.getX_start() == rangemodel.getX_end()){
                            matchbaseinfo.setOnlyOneRowCol(true);
                        }
                    }else{
                        if(data >= rangemodel.getY_start() && data <= rangemodel.getY_end()){
                            matchbaseinfo.getRowOrcols().add(data);
                            dataiterator.remove();
                        }
                        if(rangemodel.getY_start() == rangemodel.getY_end()){
                            matchbaseinfo.setOnlyOneRowCol(true);
                        }
                    }

                }
                if(matchbaseinfo.getRowOrcols().size() > 0){
                    matchbaseinfos.add(matchbaseinfo);
                }
            });
        });

        // The last entry always has a null position and base point and holds the unmatched
        // indexes. Callers skip it through their null base point checks.
        matchbaseinfos.add(new MatchBaseInfo(null, null, operationdata));

        // The result is also published in the thread cache under this key for later use in the
        // same request.
        ThreadCache.put("matchbaseinfowithrowcol", matchbaseinfos);
        return matchbaseinfos;
    }

    /**
     * 模板中是否横向罗列
     * @return
     */
    private boolean isDirectHoriz(){
        for(PositionInfo position : this.getSpreadModel().getAreaManager().getPostionInfoSet()){
            if(!position.isFloatPosition()){
                continue;
            }
            return position.getBasePoints().get(0).isDirectHoriz();
        }
        throw new KDBizException(ResManager.loadKDString("表格没有设置浮动。","AbstractMultiReportPlugin_13", "epm-eb-budget", new Object[0]));
    }

    /**
     * 是否点击在浮动区域
     * @param spreadPostDataInfo
     * @return
     */
    private boolean isClickOnFloatArea(SpreadPostDataInfo spreadPostDataInfo){
        List<Integer> selrows = spreadPostDataInfo.getSelRows();
        List<Integer> selcols = spreadPostDataInfo.getSelCols();

        // A holder object is used because the lambdas below cannot assign a local boolean.
        ClickOnFloatRecord record = new ClickOnFloatRecord();

        this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position ->{
            position.getBasePoints().forEach(basepoint -> {
                RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());

                if(basepoint.isDirectHoriz()){
                    for(Integer it : selcols){
                        if(it >= rangemodel.getX_start() && it <= rangemodel.getX_end()){
                            record.ison = true;
                            // This break only leaves the loop for the current base point; the
                            // remaining base points are still scanned.
                            break;
                        }
                    }
                }else{
                    for(Integer it : selrows){
                        if(it >= rangemodel.getY_start() && it <= rangemodel.getY_end()){
                            record.ison = true;
                            break;
                        }
                    }
                }
            });
        });
        return record.ison;
    }

    /**
     * 锁定或者开启spread菜单项
     * @param lock Boolean false表示解锁 true表示锁定
     */
    private void LockOrUnlockSpreadItems(boolean lock){
        SpreadClientInvoker.invokeSpreadToolBarItems((IClientViewProxy) getView().getService(IClientViewProxy.class),"report",lock);
    }

    protected void returndatatoView(AskExcuteInfo excuteinfo){
        SpreadBasePlugin.updateRowAndCol2View(getClientViewProxy(),"report", excuteinfo);

    }
}
