package kd.epm.eb.budget.formplugin.template.multiview;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.budget.formplugin.spread.SpreadUtils;
import kd.epm.eb.budget.formplugin.template.AbstractTemplateBasePlugin;
import kd.epm.eb.budget.formplugin.template.ICommunicateBtwForm;
import kd.epm.eb.budget.formplugin.template.TemplateSetBaseVarForEB;
import kd.epm.eb.budget.formplugin.template.multiview.handle.ViewSwitchers;
import kd.epm.eb.budget.formplugin.util.TemplateDimSettingUtil;
import kd.epm.eb.common.ebcommon.common.enums.PositionTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.WeaveInfoEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.PrintLogger;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.event.IAfterEventHandle;

@SuppressWarnings("unchecked")
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {


    // 是否来自切换区域的操作
    private boolean isFromChangeArea = false;

    /**
     * F7值获取——默认从维度表取数据
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Both lookups use the same cell. Only index 0 of dimNums is read, and only when exactly
        // one entity number is found.
        String[] entityNum = this.findEntityNumFromTemplateModel(args.getR(), args.getC());
        String[] dimNums = getDimensionNumberOnRowOrColDim(args.getR(), args.getC());
        // With zero or several entity numbers no lookup is made, and the notice lists the numbers
        // found; this may be "null" when none were found.
        if (entityNum != null && entityNum.length == 1) {
            SpreadUtils.spreadF7lookUpData(getClientViewProxy(), "template_spread", entityNum[0], dimNums[0], args, this.getModelId());
        } else {
            getView().showErrorNotification(ResManager.loadResFormat("找不到维度实体或存在多个维度的情况。%1", "MultiViewTemplateProcess_46", "epm-eb-budget", Arrays.toString(entityNum)));
        }
    }


    /**
     * 打开页面 第一个参数是表单id，第二个参数是callbackid
     */
    private void openFormPage(String formId, String callBackId) {
        TemplateModel template = getTemplateModel();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Each callBackId prepares its own parameters. A branch that shows a tip and returns opens
        // no dialog at all, so it skips serialization and the close callback below.
        switch (callBackId) {
            case "callBack4DimSetting":
                formShowParameter.setCustomParam("hasSplit", this.hasSplit());
                formShowParameter.setCaption(ResManager.loadKDString("维度设置", "MultiViewTemplateProcess_47", "epm-eb-budget"));
                break;
            case "callBack4BaseSetting":
                TemplateModel templateModel = getTemplateModel();
                // Excludes the current template and checks whether any other template shares its
                // group. "exist" is sent as the negation, so it is true only when this template is
                // alone in its group.
                QFilter filter2 = new QFilter("id", "!=", templateModel.getId());
                QFilter filter = new QFilter("group", "=", templateModel.getGroup());
                QFilter[] filters = new QFilter[]{filter2, filter};
                boolean flag = QueryServiceHelper.exists("eb_templateentity_bg", filters);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCustomParam("exist", !flag);
                formShowParameter.setCaption(ResManager.loadKDString("基本信息", "MultiViewTemplateProcess_48", "epm-eb-budget"));
                break;
            case "callBack4BaseweaveSetting":
                formShowParameter.setCustomParam("weave", "isweave");
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCaption(ResManager.loadKDString("编制说明", "MultiViewTemplateProcess_49", "epm-eb-budget"));
                break;
            case "callBack4MembSetting":
                // Member setting needs at least one area, an area under the selection, and a data
                // start position on that area. Each failure stops with a tip.
                if (template.getAreaRangeEntries().size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先设置区域!", "MultiViewTemplateProcess_30", "epm-eb-budget"));
                    return;
                }
                AreaRangeEntry e = getOverlapAreaRange(getSpreadSelector().getRect());
                if (e == null) {
                    getView().showTipNotification(ResManager.loadKDString("选择位置未设置区域信息。", "MultiViewTemplateProcess_31", "epm-eb-budget"));
                    return;
                } else {
                    if (StringUtils.isEmpty(e.getStartPosition())) {
                        getView().showTipNotification(ResManager.loadKDString("未设置数据开始位置，请设置。", "MultiViewTemplateProcess_32", "epm-eb-budget"));
                        return;
                    }
                }
                formShowParameter.setCaption(ResManager.loadResFormat("行列维位置 - %1", "MultiViewTemplateProcess_50", "epm-eb-budget", e.getAreaRange()));
                formShowParameter.setCustomParam("areaRange", e.getAreaRange());
                formShowParameter.setCustomParam("startPosition", e.getStartPosition());
                formShowParameter.setCustomParam("isFromChangeArea", isFromChangeArea);
                break;
            case "cellF7":
                String[] entityNums = findEntityNumFromTemplateModel(getSelectorStartRow(), getSelectorStartCol());
                // Null or empty entity numbers mean the selected cell is outside every data area,
                // so no dialog is opened.
                if (entityNums == null || entityNums.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("无效的F7选择，因所选单元格F7不在有效的数据区域内，请检查！", "MultiViewTemplateProcess_51", "epm-eb-budget"));
                    return;
                }
                Long[] ids = getSelectCellMemberIDs(entityNums, false);
                // This assumes the selection overlaps a position; a null here would fail on
                // getAreaRange.
                PositionInfo e1 = getOverlapPosition(getSpreadSelector().getRect());
                formShowParameter.setCustomParam("areaRange", e1.getAreaRange());
                if (ids != null) {
                    // Member ids are sent as one ";"-joined string. For example, ids 11, 12 and 13
                    // are sent as "11;12;13".
                    formShowParameter.setCustomParam("ids", Joiner.on(";").join(ids));
                }

                PositionTypeEnum positionTypeEnum = judgeDimOnSelectCellPositionType(getSelectorStartRow(), getSelectorStartCol());
                formShowParameter.setCustomParam("positionType", positionTypeEnum.getValue());
                String lock = getLockType( e1 );
                if ( StringUtils.isNotEmpty( lock ) ) {
                    formShowParameter.setCustomParam( "lock", lock );
                }

                String lockDim = getLockDim();
                if ( StringUtils.isNotEmpty( lockDim ) ) {
                    formShowParameter.setCustomParam( "lockDim", lockDim );
                }

                dealCellF7FormWH(formShowParameter, positionTypeEnum);
                break;
            case "modifyCrossCellF7":
                // Cross-cell editing always reports ONCROSS, whatever cell is actually selected.
                // "checkAllFill" lets the dialog allow select-all.
                String[] entity = findEntityNumBySpecifiedArea(getSpreadSelector().getStartPosition());
                Long[] mids = getSelectCellMemberIDs(entity, true);
                PositionInfo e2 = getOverlapPosition(getSpreadSelector().getRect());
                formShowParameter.setCustomParam("areaRange", e2.getAreaRange());
                if (mids != null) {
                    formShowParameter.setCustomParam("ids", Joiner.on(";").join(mids));
                }
                formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONCROSS.getValue());
                // 设置可以全选的标记
                formShowParameter.setCustomParam("checkAllFill", true);
                break;
            case "callBackweaveinfo":
                formShowParameter.setCaption(ResManager.loadKDString("请填入编制信息", "MultiViewTemplateProcess_52", "epm-eb-budget"));
                formShowParameter.setCustomParam("selectrow", getSelectorStartRow());
                formShowParameter.setCustomParam("selectcol", getSelectorStartCol());
                break;
            case "callBack4FloatSetting":
                // Only the float setting dialog opens floating; every other dialog keeps the Modal
                // type set above.
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                break;
            case "callBacksetBaseYear":
                formShowParameter.setCustomParam("modleid", getModelId());
                formShowParameter.setCustomParam("varbaseforeb", getTemplateModel().getVarBase());
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                break;
            case "callBack4paramSetting":
                formShowParameter.setCustomParam("isallowaddic", getTemplateModel().isAllowaddic());
                formShowParameter.setCustomParam("isautocalculate", getTemplateModel().isAutoCalculate());
                formShowParameter.setCustomParam("accountreclass", getTemplateModel().getAccountreclass());
                formShowParameter.setCustomParam("issavebydim", getTemplateModel().isSaveByDim());
                break;
        }
        if (getPageCache().get("f7keys") != null) {
            formShowParameter.setCustomParam("f7keys", getPageCache().get("f7keys"));
        }

        // The current spread content is written into the template before it is serialized, so the
        // dialog gets the sheet as it is now and not the last cached state.
        template.setData(getSpreadModelSerial());
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getTemplateModelSerial());

        // The close callback uses the callBackId as its action id; closedCallBack dispatches on
        // exactly these strings.
        if (StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        getView().showForm(formShowParameter);
    }


    /**
     * 单元格F7维度页面宽高处理
     */
    private void dealCellF7FormWH (FormShowParameter formShowParameter, PositionTypeEnum positionTypeEnum) {
        // Only a selection on the area's start cell (the cross position) gets the taller dialog;
        // row and column selections keep the default size.
        if(positionTypeEnum == PositionTypeEnum.ONCROSS){//交叉设维弹框要变高
            StyleCss css = new StyleCss();
            css.setHeight("430px");
            css.setHeight("430px");
            formShowParameter.getOpenStyle().setInlineStyleCss(css);
        }
    }

    private String getLockType( PositionInfo e1){
        // An empty string means no lock. The caller only passes "lock" to the dialog when this is
        // non-empty.
        String lock = "";

        //第一个选择单元格位置 第一个设维单元格位置
        if( ExcelUtils.xy2Pos( this.getSelectorStartCol(), this.getSelectorStartRow() )
                .equals( e1.getStartPosition() ) ) {
            // Runs only when the first selected cell is the area's data start cell. For a start
            // position like "B3:..." only "B3" is used, so sx is the column and sy the row of that
            // cell.
            int sx = ExcelUtils.pos2X( e1.getStartPosition().split( ":" )[0] );
            int sy = ExcelUtils.pos2Y( e1.getStartPosition().split( ":" )[0] );
            // The first base point that starts on the same column (horizontal) or the same row
            // (vertical) as the start cell decides the lock. Later matches are ignored, and with
            // no match the result stays empty.
            for ( BasePointInfo b : e1.getBasePoints() ) {
                if ( b.isDirectHoriz() ) {
                    int x = ExcelUtils.pos2X( b.getDynaRange().split( ":" )[0] );
                    if ( x == sx ) {
                        lock = "col";
                        break;
                    }
                } else {//否则 纵向
                    int y = ExcelUtils.pos2Y( b.getDynaRange().split( ":" )[0] );
                    if ( y == sy ) {
                        lock = "row";
                        break;
                    }
                }
            }
        }
        return lock;
    }

    private String getLockDim() {

        //判定是否锁维
        Cell cell = this.getSpreadModel().getBook().getSheet(0).getCell(this.getSelectorStartRow(), this.getSelectorStartCol());

        // Returns null when the cell has no "vardim" user object, and the caller then leaves
        // "lockDim" out of the dialog parameters.
        if (cell.getUserObject("vardim") != null) {

            return (String)cell.getUserObject("vardim");

        }
        return null;
    }

    private boolean hasSplit() {
        return this.getSpreadModel().getAreaManager().getPostionInfoSet().stream().anyMatch(p -> p.isSplit());
    }

    /**
     * 根据选择区域获取维度位置类型
     *
     * @param r 选择行
     * @param c 选择列
     * @return PositionTypeEnum
     */
    private PositionTypeEnum judgeDimOnSelectCellPositionType(int r, int c) {
        // The first area whose stored range contains (r, c) decides the type. Overlapping areas
        // therefore resolve in the order of the template's area entries.
        for (AreaRangeEntry e : getTemplateModel().getAreaRangeEntries()) {
            String position = ExcelUtils.xy2Pos(c, r);
            // The stored spread position is looked up from the template entry's start position and
            // range. Its range and start cell are used instead of the entry's own values.
            PositionInfo spreadPositionInfo = this.getSpreadModel().getAreaManager().searchStorePositionInfo(new PositionInfo(e.getStartPosition(), e.getAreaRange()));
            String spreadArea = spreadPositionInfo.getAreaRange();
            if (ExcelUtils.isWithInScope(spreadArea, position)) {
                int[] xy = ExcelUtils.pos2XY(spreadPositionInfo.getStartPosition());
                // pos2XY gives [column, row], so xy[0] is compared with c and xy[1] with r. For a
                // start cell "B3" with columns counted from 0, (r=2, c=1) is the cross, r=5 with
                // c=1 is a row dimension, and any other column is a column dimension.
                if ( c == xy[0] &&
                        r == xy[1] ) {//在区域起始单元格，即是交叉
                    return PositionTypeEnum.ONCROSS;
                } else if ( c == xy[0] ) {//在区域第一列，则是行维
                    return PositionTypeEnum.ONROW;
                } else {
                    //否则 在列
                    return PositionTypeEnum.ONCOL;
                }
            }
        }
        // A cell outside every area is a hard error. Callers reach this only after an area check,
        // as in the cellF7 branch.
        throw new KDBizException(ResManager.loadKDString("找不到对应的维度信息!", "MultiViewTemplateProcess_53", "epm-eb-budget"));
    }

    private boolean isMockCreateNewData = false;

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The super call runs first. Each branch then stores what the dialog returned, and
        // destory() runs last for every action, including ones this method does not recognize.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "areafloat":
                getPageCache().put("pageId", null);
                getView().setEnable(true, "toolbarap");
                break;
            case "callBack4DimSetting":
                //维度设置
                cacheReturnTemplateSerial(closedCallBackEvent);
                if (closedCallBackEvent.getReturnData() != null) {
                    changePageViewDim();
                }
                break;
            case "callBack4MembSetting":
                cacheReturnTemplateSerial(closedCallBackEvent);
                //设维
                if (closedCallBackEvent.getReturnData() != null) {

                    // A missing "isChange" key counts as false, and then the old base points are
                    // kept.
                    boolean isChange = (boolean)getTemplateModel().containsKey("isChange") ? (boolean)getTemplateModel().get("isChange") : false;

                    if (isChange) {
                        PositionInfo ps = getOverlapPosition(getSelectorRect());
                        if (ps == null) {
                            getView().showErrorNotification(ResManager.loadKDString("找不到模型区域。", "MultiViewTemplateProcess_67", "epm-eb-budget"));
                            return;
                        }
                        // Base points are created when absent and then cleared, so later code sees
                        // an empty, non-null list. Clearing them together with the cross cell info
                        // and marking the position as split resets the area's dimension layout.
                        if(ps.getBasePoints() == null){
                            ps.setBasePoints(new ArrayList<>(3));
                        }
                        ps.getBasePoints().clear();
                        this.cleanCrossCellInfo(ps.getAreaRange());
                        ps.setSplit(true);
                    }
                    ViewSwitchers switchers = new ViewSwitchers();
                    switchers.switchView("tab_memb", MultiViewTemplateProcess.this, "template_spread", true);

                    // The model is cached only after the view switch, so the cache holds the state
                    // after switching.
                    cacheSpreadModel();
                    //输出模型
                    PrintLogger.outputLogFile(getEffectiveSheet());
                }
                break;
            case "callBack4BaseSetting":
                cacheReturnTemplateSerial(closedCallBackEvent);
                if ( this.getTemplateModel().isSaveByDim() ) {
                    getView().setVisible(true, "tab_view");
                } else {
                    getView().setVisible(false, "tab_view");
                    // 设置成不保存视图后，清除视图设维数据
                    TemplateDimSettingUtil.setDefaultValue(this, this.getTemplateModel(), getView(), false);
                    TemplateDimSettingUtil.fillBack2TemplateModel(this, this.getTemplateModel(), false);
                    if ( this.getTemplateModel().getAreaRangeEntries().size() > 0 ) {
                        this.getTemplateModel().getAreaRangeEntries().clear();
                        this.getSpreadModel().getAreaManager().getPostionInfoSet().clear();
                        this.cacheSpreadModel();
                    }
                    // The template is cached before changePageViewDim rebuilds the panel from it.
                    this.cacheTemplateModel(this.getTemplateModel());

                    //刷新视图
                    this.changePageViewDim();
                }
                break;
            case "cellF7":
                //获取F7对话框的返回值
                this.handleCellF7ReturnValues(closedCallBackEvent, false);
                cacheSpreadModel();
                break;
            case "modifyCrossCellF7":
                handleCellF7ReturnValues(closedCallBackEvent, true);
                cacheSpreadModel();
                break;
            case "callBackweaveinfo": //编制信息
                handleCallBackWeaveInfo(closedCallBackEvent);
                break;
            case "callBack4BaseweaveSetting"://编制说明
                cacheReturnTemplateSerial(closedCallBackEvent);
                break;
            case "callBacksetBaseYear":
                //接收基准期设置的值
                if (TemplateSetBaseVarForEB.isBudgetApp(this)) {
                    if (closedCallBackEvent.getReturnData() != null) {
                        handleCallBackBaseYear(closedCallBackEvent.getReturnData().toString());
                        Map<String,String[]> mapPos = TemplateSetBaseVarForEB.loopRecordHeadPos(this);
                        // The header position map is written to the page cache only when it is
                        // non-empty, so an earlier cached map stays when the new one is empty.
                        if(mapPos.size() > 0){
                            getPageCache().put("mapposforeb",ObjectSerialUtil.toByteSerialized(mapPos));
                        }
                        doRefreshCrossView();
                    }
                }
                break;
            case "callBack4FloatSetting":
                getPageCache().put("pageId", null);
                getView().setEnable(true, "toolbarap");
                break;
            case "callBack4paramSetting":
                if (closedCallBackEvent.getReturnData() != null) {
                    // The dialog is expected to return a Map with a String under "accountreclass"
                    // and Booleans under "isautocalculate" and "isallowaddic". "issavebydim" is
                    // sent to the dialog but not read back here.
                    Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
                    getTemplateModel().setAccountreclass((String) map.get("accountreclass"));
                    getTemplateModel().setAutoCalculate((Boolean) map.get("isautocalculate"));
                    getTemplateModel().setAllowaddic((Boolean) map.get("isallowaddic"));
                    cacheTemplateModel();
                }
                break;
            default:break;
        }
        destory();
    }

    private void changePageViewDim() {
        // This flag is set before createNewData so that handlers run during the reset can tell it
        // apart from a user-created record.
        this.isMockCreateNewData = true;
        //重新创建数据
        this.getModel().createNewData();
        //设置 noChangeType 线程缓存标记
        ThreadCache.put("noChangeType", true);
        //重建页面视图维度面板
        rebuildPageViewPanel();
    }

    /**
     * 处理基准期设置回传
     */
    private void handleCallBackBaseYear(String returndata) {
        TemplateModel template = this.getTemplateModel();
        if (template != null) {
            template.setVarBase(returndata);
            cacheTemplateModel(template);
            this.template = template;
        }
    }

    /**
     * 处理编制信息设置回传
     */
    private void handleCallBackWeaveInfo(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            // The return data is expected to be a String array: index 0 holds the formula, and
            // index 1 holds the display prefix for the unit, date and currency kinds.
            String[] returndata = (String[]) closedCallBackEvent.getReturnData();
            Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
            String cellvalue = null;

            String formula = returndata[0];
            // The formula is set even when it is null. A null formula, or one that matches none of
            // the three kinds, leaves the displayed value null.
            cell.setFormula(formula);
            if (formula == null) {
                cellvalue = null;
            } else if (formula.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                cellvalue = returndata[1] + " " + ResManager.loadKDString("编制单位", "MultiViewTemplateProcess_54", "epm-eb-budget");
            } else if (formula.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                cellvalue = returndata[1] + " " + ResManager.loadKDString("编制日期", "MultiViewTemplateProcess_55", "epm-eb-budget");
            } else if (formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                cellvalue = returndata[1] + " " + ResManager.loadKDString("金额单位", "MultiViewTemplateProcess_56", "epm-eb-budget");
            }
            cell.setValue(cellvalue);
            // The client spread gets the same value that was written to the model cell, so the
            // view and the model stay in step before the model is cached.
            this.invokeSpreadUpdateValueMethod(
                    Lists.newArrayList(this.packedUpdateCellMap(this.getSelectorStartRow(), this.getSelectorStartCol(), cellvalue))
            );

            cacheSpreadModel();
        }
    }

}
