package kd.epm.eb.budget.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.multi.ReportCacheService;
import kd.epm.eb.budget.formplugin.report.multi.ReportTabInfo;
import kd.epm.eb.budget.formplugin.report.multi.ReportTabManager;
import kd.epm.eb.budget.formplugin.report.postman.AbstractReportPostman;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.spread.SpreadEasyInvoker;
import kd.epm.eb.budget.formplugin.template.TemplateSetBaseVarForEB;
import kd.epm.eb.common.ebcommon.bg.AppUtil;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.common.ebcommon.common.util.PeriodUtils;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.ReportServiceHelper;
import kd.epm.eb.ebSpread.domain.Domain;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.dao.Tuple;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, BeforeF7SelectListener{
    private ReportCacheService cacheService;

    /**
     * 是否是一键清理
     */
    private boolean inAllClean;
    private List<String> strInvalidDimLstForEB;		// 无效维度成员列表
    private Map<String, Map<String, String>> dimMapForEB;	// 匹配维度
    private boolean isNeedTransVarForEB;		// 是否需要转换变量

    /**
     * Order is fixed: entity, scenario, year, currency, period. collectCommonDimensionInfo reads
     * these by index and builds its member array in the same order, so reordering one without the
     * other puts members under the wrong keys.
     */
    private static String[] entityNums = new String[]{"epm_entitymembertree"
            ,"epm_scenemembertree"
            ,"epm_yearmembertree"
            ,"epm_currencymembertree"
            ,"epm_periodmembertree"};

    /**
     * These buttons are shown or hidden together, depending on whether the report is committed.
     */
    protected static final String[] hide_itemKey = {"btn_save", "btn_allclean", "ebimport", "delattachement"};

    /**
     * 构建报表页签控件
     */
    private void contructReportTab(){
        //更新reportTabControl.
        TabAp TabAp = new TabAp();
        TabAp.setKey("reporttab");
        TabAp.setName(new LocaleString("reporttab"));
        TabAp.setGrow(0);
        List<String> keys = new ArrayList<>();
        Iterator<ReportTabInfo> it = getReportTabInfoManager().iterator();
        while (it.hasNext()) {
            ReportTabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            TabAp.getItems().add(page);
        }

        // The busy tip is given only in zh_CN.
        Map<String, Object> features = TabAp.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_18", "epm-eb-budget", new Object[0]));
        features.put("busyTip",busyTips);

        getView().updateControlMetadata("reporttab", features);
        Map<String, Object> closeMap = new HashMap<>();
        closeMap.put("closable", true);

        // Every page gets its own closable flag, which lets the client raise the closeTab custom
        // event.
        keys.forEach(key -> getView().updateControlMetadata(key, closeMap));
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        String key = e.getEventArgs();
        if ("closeTab".equals(name)){
            // The last tab is never closed. Only the multi-report process form closes the whole
            // view; otherwise the event is ignored.
            if (getReportTabInfoManager().getTabCount() == 1) {
                if("eb_multireportprocess".equals(getView().getEntityId())){
                    getView().close();
                }
            } else {
                String selectKey = getPageCache().get("tabkey_selected");
                // A tab that is not selected is closed at once, without checking for unsaved
                // changes.
                if (!key.equals(selectKey)) {
                    closeTab(key);
                } else {
                    // A selected tab with edits asks to save first, except for MSN templates. If
                    // the report is already committed, no prompt is shown and the tab stays open.
                    if (isModified() && getTemplateModel().getTemplateType()!= TemplateTypeEnum.MSN.getType()) {
                        if(!hasCommitted()){
                            // The callback id carries the tab key after the comma, for use once
                            // the confirm is answered.
                            showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_14", "epm-eb-budget", new Object[0]),
                                    String.format("beforeChangeMember_confirmSave_closeTab,%s", key));
                        }
                        }
                    else {
                        closeTab(key);
                    }
                }
            }
        }
    }

    @Override
    public void closeTab() {
        // Runs after the save confirm and closes only if the confirm flow set this flag. The flag
        // is removed so a repeated call does not close another tab.
        if("true".equals(getPageCache().get("is_confirmsave_closetab"))){
            String key = getPageCache().get("confirmsave_tabkey");
            closeTab(key);
            getPageCache().remove("is_confirmsave_closetab");
        }
    }

    private void closeTab(String key) {
        if (key == null || key.isEmpty()) {
            return;
        }
        ReportTabManager reportTabManager = getReportTabInfoManager();
        // Order matters. The tab is dropped from the manager and its cache, and the shrunk manager
        // is cached again, before a neighbour is chosen.
        reportTabManager.releaseByKey(key);
        cacheService.release(key);
        cacheService.cacheReportTabInfoManager(reportTabManager);
        String lastTabKey = reportTabManager.getLastTabKey(key);
        // The active tab is switched only when the neighbour differs from the current selection.
        // Closing a tab that was not selected keeps the selection.
        if(lastTabKey!=null && !lastTabKey.equals(this.getPageCache().get("tabkey_selected"))){
            getPageCache().put("tabkey_selected", lastTabKey);
            Tab tab = this.getControl("reporttab");
            tab.activeTab(lastTabKey);
        }
        // The client tab is removed last, after server state no longer refers to it.
        getView().executeClientCommand("closeTab", new Object[]{key});
    }

    private String filterDimensinInfo = null;

    @Override
    protected String getCommonFilterDimensionInfo(){
        if(filterDimensinInfo == null){
            filterDimensinInfo = getPageCache().get("FilterDimensinInfo");
        }
        return filterDimensinInfo ;
    }

    @Override
    public String getModelNumber() {
        return QueryDimensionServiceHelper.getModelNumber(getTemplateModel().getModelId());
    }

    @Override
    protected long getTemplateId(){
        return this.getTemplateModel().getId();
    }

    private Long modelId = 0L;

    @Override
    public Long getModelId() {
        // 0 means the id is not resolved yet. If the template's model id is also 0, the page cache
        // is read and rewritten on every call.
        if(modelId != 0){
            return modelId;
        }
        String modelIdStr = this.getPageCache().get("KEY_MODEL_ID");
        // An empty or "0" cached id falls back to the template model, and that id is stored for
        // later calls.
        if(StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)){
            modelId = Long.valueOf(modelIdStr);
        }else {

            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(getTemplateModel().getModelId()));
            modelId = this.getTemplateModel().getModelId();
        }
        return modelId;
    }

    /**
     * 公共维度值收集（实体/情景/年/币别/期间）
     */
    protected void collectCommonDimensionInfo(AbstractReportPostman postman){

        DynamicObject dyEntity = null ;
        if(postman.isSortByEntity()){
            dyEntity =  queryDynamic(entityNums[0] , postman.getEntityPK(null));
        }else {
            // When the report is not sorted by entity, the entity comes from the first pair's p1.
            // With no pairs the entity stays null and is left out of the JSON.
            if(postman.getPairs() != null && postman.getPairs().size() > 0){
                dyEntity =  queryDynamic(entityNums[0] , ((Pair) postman.getPairs().get(0)).p1);
            }
        }
        DynamicObject dyScenario = queryDynamic(entityNums[1] , postman.getScenarioPK());
        DynamicObject dyYear = queryDynamic(entityNums[2] , postman.getYearPK());
        // Currency is not read by id like the others. The page currency is mapped to the model's
        // currency member, which can give null.
        DynamicObject dyCurrency = fixBaseCurrency2MembCurrency(postman.getCurrencyPK(),postman.getModelPK());
        DynamicObject dyPeriod = queryDynamic(entityNums[4] , postman.getPeriodPK() );
        JSONObject dimInfoMap = new JSONObject();

        int index = 0 ;

        // This array must follow the order of entityNums, because each key is chosen by position.
        for(DynamicObject dimObj : new DynamicObject[]{dyEntity,dyScenario,dyYear,dyCurrency,dyPeriod}){
            if(dimObj != null){

                Map<String,Object> dimItem = new HashMap<>();
                dimItem.put("name",dimObj.getString("name"));
                dimItem.put("number",dimObj.getString("number"));
                dimItem.put("id",dimObj.getLong("id"));

                dimInfoMap.put(entityNums[index++],dimItem);
            }else {

                // The index still advances for a missing member, so later members stay under their
                // own keys. A missing member simply has no key in the JSON.
                index++ ;
            }
        }

        // Version is added only for EB or WF apps, under its own entity number.
        if(AppUtil.isEb(getView().getFormShowParameter().getAppId()) || AppUtil.isWF(getView().getFormShowParameter().getAppId())){
            DynamicObject dyVersion = queryDynamic("epm_versionmembertree",postman.getVersionPK());
            if(dyVersion != null) {
                Map<String, Object> dimItem = new HashMap<>();
                dimItem.put("name", dyVersion.getString("name"));
                dimItem.put("number", dyVersion.getString("number"));
                dimItem.put("id", dyVersion.getLong("id"));
                dimInfoMap.put("epm_versionmembertree",dimItem);
            }
        }

        // getCommonFilterDimensionInfo reads this key. Once that method has read a non-null value,
        // it keeps returning it and never sees later writes.
        getPageCache().put("FilterDimensinInfo" , dimInfoMap.toJSONString());
    }

    private DynamicObjectCollection queryPeriodDynamic(String entityNum){

        return QueryServiceHelper.query(entityNum, "id,name,number,effmonth,expmonth",new QFilter[]{new QFilter("model","=",getModelId())});
    }


    private DynamicObject queryDynamic(String entityNum, Object pk){
        return  QueryServiceHelper.queryOne(entityNum, "id,name,number",new QFilter[]{new QFilter("id","=",IDUtils.toLong(pk))});
    }

    /**
     * 将页面币别转换成币别维度成员
     * @param baseCurrPk
     * @param modelPK
     * @return
     */
    protected DynamicObject fixBaseCurrency2MembCurrency(Object baseCurrPk, Object modelPK){
        return ReportServiceHelper.loadCurrencyMemberByDBCurrency(baseCurrPk, modelPK);
    }



    //-----------------------------------------------------------------------引擎相关-----------------------------------------------
    /**
     * 加载【报表】
     */
    @Override
    protected void loadReport() {
        getView().showLoading(new LocaleString(ResManager.loadKDString("加载中...", "AbstractMultiReportPlugin_19", "epm-eb-budget", new Object[0])));

        initPageViewPanel(); //初始化页面上除SpreadJson外的其它信息

        // Runs before bindCtrlMapping and initPage, so they work on current properties only.
        clearOutdatedProps();

        bindCtrlMapping(); //把模板上的维度页面控件和视点控件映拾关系填充到缓存，变量 中

        initPage();//初始选择的维度信息
        // A null result means the template has no saved style yet.
        Map<String, Object> spreadStyle = reloadReportSchema();

        if( isReportStyleShow() ) {

            initBtnState(); //初始化按钮
            // Business rules run on open only when editing, or in the isCsl case.
            if(!isView() || isCsl()) {
                execBizRuleWhenOpen();
            }
            intWeaveInfo();
            autoCalculate();    //初始进入后自动计算出所需要的指标
            refreshReport(); //刷新报表
             // A unit setting of 0 leaves the values as loaded.
             if(getReportUnitInfo() != 0) {
                 changeDataUnitDisplay();
              }
            if(spreadStyle == null) { //全新的模板
                afterLoadReport4WorkPaper();
                updateClientSpreadValues();
            }


            SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(),getSpreadKey());
            this.callBackControlSpreadStyle(spreadStyle);
            // Style values are pushed only when an existing schema was loaded; new templates were
            // handled above.
            if(spreadStyle!=null) {
                updateClientSpreadValues(spreadStyle);
            }
        }

        afterLoadReport();

        setSaveBtnEnabe();
        //报表未提交且可编辑时显示操作按钮，否则隐藏
        this.setReportCommittedBtnEnable();
        // Pairs with showLoading at the start of this method.
        getView().hideLoading();
    }

    /**
     * 处理操作按钮是否隐藏，如果报表已提交则隐藏这些操作按钮
     */
    private void setReportCommittedBtnEnable() {
        // Buttons are shown only when the report is not committed, is not a query form and its
        // template is not read-only.
        if(!hasCommitted() && !isReportQueryForm() && !this.isOnlyReadTemplate()) {
                visibleBtn(hide_itemKey);
        } else {
            hideBtn(hide_itemKey);
        }

    }

    /**
     * 判断当前报表是否已经提交
     */
    private Boolean hasCommitted() {
        // A missing flag counts as not committed; only the string "1" means committed.
        return "1".equals(this.getPageCache().get("isCommitted"));
    }

    private boolean isBase64Model(){
        String spreadStr = this.getCurrentTabModel().getSpreadJson();
        return spreadStr.startsWith("base64");
    }


    /**
     * 设置Spread所有界面显示需要的属性，如隐藏哪些部件，相关联的事件.
     * 适用于所有模版的界面属性设置，它们设置都是一样的
     */
    protected void setSpreadCommonStyle() {
        //隐藏
        SpreadClientInvoker.invokeHideContextMenuItems
                (this.getClientViewProxy(),"report", MapInitHelper.ofMap("isHide", false));
        SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(getClientViewProxy(), "report");
        SpreadClientInvoker.invokeLockClearSpreadMenuItems(getClientViewProxy(), "report");

        //锁定单元格
        SpreadClientInvoker.invokeLockLockCells(getClientViewProxy(), "report");

        //报表单元格"取消合并"
        if(isEPM()){
            SpreadClientInvoker.invokeLockMergeCells(getClientViewProxy(),"report");
        }

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(),"report");
        invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);
        //隐藏部分右键菜单
        hideContextMenuItem();
    }

    protected void afterLoadReport(){

    }

    protected void afterLoadReport4WorkPaper(){

    }
    //隐藏右键的部分功能
    private void hideContextMenuItem(){
        List<Map<String,Object>> MenuItems = new ArrayList<>();
        MenuItems.add(MapInitHelper.ofMap
                (SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum. deleteColumns,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),true));
        MenuItems.add(MapInitHelper.ofMap
                (SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.deleteRows,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),true));
        MenuItems.add(MapInitHelper.ofMap
                (SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertColumns,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),true));
        MenuItems.add(MapInitHelper.ofMap
                (SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertRows,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),true));
        MenuItems.add(MapInitHelper.ofMap
                (SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.pasteOptions,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),true));
        MenuItems.add(MapInitHelper.ofMap
                (SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.pasteAll,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),true));
        MenuItems.add(MapInitHelper.ofMap
                (SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.pasteFormula,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),true));
        MenuItems.add(MapInitHelper.ofMap
                (SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.pasteValues,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),true));
        MenuItems.add(MapInitHelper.ofMap
                (SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),true));
        //隐藏部分右键菜单
        SpreadClientInvoker.invokeHideContextMenuItems(
                this.getClientViewProxy(), "report",MenuItems);
    }


    /**
     * 是否需要显示报表
     */
    protected boolean isReportStyleShow(){
        return true;
    }


    /**
     * 刷新查询结果
     */
    @Override
    protected void refreshReport() {
        //将页面模板的维度更新到其它对应的地方
        refreshClientRptValue();
        // 选择期间 和 财年 时 转换mdb跳转到特定的值
        transPeriodOrFy2SpecificValue();
        //刷新
        super.refreshReport();
        // Values loaded by the refresh are not user edits. Clearing the flag keeps closeTab from
        // asking to save them.
        this.setModified(false);
    }

    protected void autoCalculate() {
        if(inAllClean){
            return;
        }
    }

    /**
     * 在组织拖动行、列维度时，获取组织的number
     */
    @Override
    protected String getNumOfOrgWhenOnRowOrColDim(){
        Map<DimTypesEnum, Object> params = this.getCurrentReportCommonParam("number");
        // The entity number is required to pick the default currency, so a missing entity stops
        // the operation.
        Object entity = params.get(DimTypesEnum.ENTITY);
        if(entity != null){
            return entity.toString();
        }else{
            throw new KDBizException(ResManager.loadKDString("组织在行列维时,未找到默认组织来确认默认币的具体币别。", "AbstractMultiReportPlugin_20", "epm-eb-budget", new Object[0]));
        }
    }

    /**
     *  选择期间 和 财年 时 转换mdb跳转到特定的值
     */
    protected void transPeriodOrFy2SpecificValue(){
        // A per-sheet marker makes this translation run once per sheet. A missing marker counts as
        // false.
        boolean hasTransPeriodOrFy2SpecificVal = getEffectiveSheet().getUserObject("hasTransPeriodOrFy2SpecificVal") == null ? false
                : (boolean)getEffectiveSheet().getUserObject("hasTransPeriodOrFy2SpecificVal");
        if (hasTransPeriodOrFy2SpecificVal) {
            return;
        }

        boolean hasFyDim = false;
        boolean hasPeriodDim = false;
        hasFyDim = this.getTemplateModel().getViewPointDimensionEntries().stream()
                .anyMatch(v -> v.getDimension().getNumber().equals(PresetConstant.FY_DIM))
                || this.getTemplateModel().getPageDimensionEntries().stream()
                .anyMatch(v -> v.getDimension().getNumber().equals(PresetConstant.FY_DIM));
        hasPeriodDim = this.getTemplateModel().getViewPointDimensionEntries().stream()
                .anyMatch(v ->  v.getDimension().getNumber().equals(PresetConstant.PERIOD_DIM))
                || this.getTemplateModel().getPageDimensionEntries().stream()
                .anyMatch(v -> v.getDimension().getNumber().equals(PresetConstant.PERIOD_DIM));

        // 特定变量处理（主要是财年）
        isNeedTransVarForEB = TemplateSetBaseVarForEB.needTransFyVar(hasFyDim, getEffectiveSheet(), this);
        // The variable-translation state is built only when needed, and a fresh invalid list is
        // started on each run.
        if (isNeedTransVarForEB) {
            dimMapForEB = TemplateSetBaseVarForEB.getVarBaseDimMap(getModelId());
            strInvalidDimLstForEB = new ArrayList<>();
            TemplateSetBaseVarForEB.transTypeVerstion2SpecificValue(this, this.getCurrentReportCommonParam("number"), dimMapForEB, getPageCache().get("current_taskproid"), null);
        }
        // Areas are walked only when the year or period is missing from viewpoint and page
        // dimensions, meaning it may sit on rows or columns.
        if (!hasFyDim || !hasPeriodDim) {//第一个只处理了界面上的期间，在边缘拖出来的期间
            Map<DimTypesEnum, Object> params = this.getCurrentReportCommonParam("number");
            this.getSpreadModel().getAreaManager().forEach(e -> {
                // Both key and value of each area tuple are domains and both are translated.
                this.transPeriodOrFy2SpecificVal((Domain) ((Tuple) e.getValue()).k, params);
                this.transPeriodOrFy2SpecificVal((Domain) ((Tuple) e.getValue()).v, params);
            });

            if (isNeedTransVarForEB) {
                String strInvalidDimInfo = TemplateSetBaseVarForEB.getInvaliadDimInfo(strInvalidDimLstForEB);
                // The error is shown only when some year could not be translated. The current year
                // is passed as the second argument.
                if (strInvalidDimInfo != null && !"".equals(strInvalidDimInfo)) {
                    getView().showErrorNotification(
                            ResManager.loadResFormat("财年[%s]不在维度管理-财年范围内，请检查。", "AbstractMultiReportPlugin_21", "epm-eb-budget", new Object[] { strInvalidDimInfo, (String) params.get(DimTypesEnum.YEAR) }));
                }
                // This is a separate marker for the year-variable translation, distinct from the
                // one set below.
                getEffectiveSheet().putUserObject("hasTransFyVar2SpecificVal", true);
            }
        }
        // Set even when nothing was translated, so later refreshes skip this work.
        getEffectiveSheet().putUserObject("hasTransPeriodOrFy2SpecificVal", true);
    }

    private void transPeriodOrFy2SpecificVal(Domain dom,Map<DimTypesEnum, Object> params){
        dom.getAllMembers().forEach (m -> {
            // 特定变量处理（主要是特定期间、特定财年）
            if(m.getDimension().getNumber().equals(PresetConstant.PERIOD_DIM)){
                Optional<String> temp = PeriodUtils.trans2SpecificPeriod(this.getModelNumber(),
                        (String) params.get(DimTypesEnum.PERIOD), m.getNumber(), false);
                temp.ifPresent(v -> {
                    ((DimMember)m).setOriNumber(m.getNumber());
                    m.setNumber(v);
                });
            }else if( m.getDimension().getNumber().equals(PresetConstant.FY_DIM)){
                Optional<String> temp = PeriodUtils.trans2SpecificFy(this.getModelNumber(), (String) params.get(DimTypesEnum.YEAR), m.getNumber());
                temp.ifPresent(v ->{
                    ((DimMember)m).setOriNumber(m.getNumber());
                    m.setNumber(v);
                } );
                // 特定变量处理
                if (isNeedTransVarForEB) {
                    // Every year member adds a result, which may be empty; getInvaliadDimInfo
                    // turns the list into the error text.
                    strInvalidDimLstForEB.add(TemplateSetBaseVarForEB.transFyVar2SpecificVal(this, m, params, dimMapForEB));
                }

            }
        });
    }

    protected void invokeCallBack(String callBackMethod) {
        // Sized for the two entries below.
        Map<String, Object> params = new HashMap<>(2);
        params.put(SpreadProperties.CallBackActionMethod.CALLBACK.k(), "invokeAction");
        params.put(SpreadProperties.CallBackActionMethod.INVOKEMETHOD.k(), callBackMethod);
        SpreadClientInvoker.invokeCallBack(getClientViewProxy(), "report", params);
    }

}
