package kd.epm.eb.budget.formplugin.template.multiview;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.template.AbstractTemplateBasePlugin;
import kd.epm.eb.budget.formplugin.template.ICommunicateBtwForm;
import kd.epm.eb.budget.formplugin.template.TemplateSetBaseVarForEB;
import kd.epm.eb.budget.formplugin.template.model.AskExcuteInfo;
import kd.epm.eb.budget.formplugin.template.multiview.handle.ViewSwitchers;
import kd.epm.eb.budget.formplugin.template.util.TemplateFloatUtil;
import kd.epm.eb.budget.formplugin.util.MarkSpecialCell;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.budget.formplugin.util.RegexUtils;
import kd.epm.eb.common.ebcommon.common.enums.PositionTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.RowColExcuteEnum;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.epm.eb.ebSpread.domain.view.event.EventConstant;
import kd.epm.eb.ebSpread.domain.view.event.IAfterEventHandle;
import kd.epm.eb.ebSpread.domain.view.event.NotifyEvent;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.model.StatusBarModel;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.epm.eb.budget.formplugin.spread.SpreadEasyInvoker;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.common.ebcommon.common.PairList;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import java.util.Date;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.budget.formplugin.spread.SpreadUtils;
import kd.epm.eb.budget.formplugin.util.TemplateDimSettingUtil;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.ebBusiness.serviceHelper.ConfigServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.TemplateServiceHelper;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.util.EntityVersioningUtil;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import org.apache.commons.lang3.ObjectUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.ebcommon.common.Recorder;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.ebcommon.common.util.Point;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.ebBusiness.template.model.ColDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.Dimension;
import kd.epm.eb.ebBusiness.template.model.RowDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.ViewPointDimensionEntry;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.budget.formplugin.report.dynamic.DynamicUtils;
import kd.epm.eb.budget.formplugin.template.util.TemplateScanMemberService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.ebcommon.bg.AppUtil;
import kd.epm.eb.common.ebcommon.common.FormluaMessage;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.WeaveInfoEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DistrubutionRecordHelper;
import kd.epm.eb.ebBusiness.template.model.MembSettingBaseDetail;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebBusiness.util.SerialSpliter;
import kd.epm.eb.ebSpread.model.DimMember;
import com.google.common.base.Joiner;
import kd.bos.bill.OperationStatus;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.epm.eb.ebSpread.domain.view.builder.PrintLogger;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.epm.eb.common.ebcommon.common.SystemSeparatorChar;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.util.DataEntityUtils;
import kd.epm.eb.ebBusiness.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.ebBusiness.template.model.BaseEntry;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.epm.eb.budget.formplugin.common.IRefreshList;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.ebBusiness.serviceHelper.MutexServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.UserServiceHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.ebBusiness.convert.convertor.CvtInfluenceConvertor;

/**
 * The casts suppressed here are mostly of values deserialized from the page cache (for example the
 * MAPPOS position map) and of raw F7 return data. Through ICommunicateBtwForm and MainPage, the
 * area-setting and float-setting child pages call back into communicateMsg and dealMsg.
 */
@SuppressWarnings("unchecked")
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

    /**
     * Set to true by changePageViewDim just before it re-creates the model data, so that
     * afterCreateNewData stops right after its super call instead of rebuilding tabs, re-rendering
     * the sheet and re-requesting the mutex.
     */
    private boolean isMockCreateNewData = false;

    private static final String PAGEID = "pageId";

    /**
     * 多维报表子页面
     */
    protected static final String TAB_VIEW = "tab_view";

    /**
     * 表尺定义映射系统位置
     */
    protected static final String MAPPOS = "mapposforeb";

    /**
     * Localized year suffix passed to TemplateSetBaseVarForEB.getHeadVar when doBaseVarReplace
     * rewrites year-variable header cells.
     */
    protected static String getCON_YEARC() {
        return ResManager.loadKDString("年", "MultiViewTemplateProcess_0", "epm-eb-budget", new Object[0]);
    }
    /**
     * 缓存维度信息的标示
     */

    private static final String DIM_CACHE_KEY = "diminfo";

    //保存字段

    private static String[] savefields = new String[]{"id", "model", "templatecatalog", "templatetype",
            "number", "name"};

    //互斥控制缓存键
    private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";

    /**
     * Key name for the flag requestMutex writes when the template lock is refused. mutexControl
     * reads the same literal key, so after one refusal it stops requesting again and keeps the
     * page read-only.
     */
    private static final String PAGECACHE_LOCKED = "pageCache_locked";



    /**
     * Runs on each request before the event handlers. It wires the toolbar, the sub-tab listener
     * and the spread event handlers, then binds the dynamic F7 properties unless the thread-local
     * "unbind" flag is set.
     */
    @Override
    public void initialize() {
        super.initialize();
        //初始化菜单、页签
        addItemClickListeners("toolbarap");
        Tab reporttab = this.getControl(TAB_VIEW);
        // Tab changes go through reportTabSelected, which may finish the switch asynchronously
        // after the client returns its spread JSON.
        reporttab.addTabSelectListener(this::reportTabSelected);//页签切换监听
        initSpreadListener();
        // bindCtrlMapping adds the viewpoint and page F7 properties to the entity type copy made
        // in getEntityType. This has to happen before any model value is read or set for those
        // keys.
        if(ThreadCache.get("unbind")==null){//未设置取消绑定标记时绑定控件映射
            bindCtrlMapping();
        }
        // The style-fill button starts hidden here; setButtonVisible and lockToolbar change only
        // its enabled state or hide it again.
        this.getView().setVisible(false,"btn_stylefill");
    }

    /**
     * 多维报表子页签切换
     *
     * @param evt
     */
    protected void reportTabSelected(TabSelectEvent evt) {
        // evt.getTabKey() is the tab being entered, while getCurrentViewTab() reads the key cached
        // under "tab_current_key", which is compared with tab_style. Leaving the style tab cannot
        // switch straight away, because the client's styled JSON must first be copied into the
        // template model.
        String tabKey = evt.getTabKey();
        //当前为样式页签时，先将样式同步到模型
        if ("tab_style".equals(this.getCurrentViewTab())) {
            //表尺的变量需要先缓存
            MarkSpecialCell.cacheOldFloat(this.getPageCache(), this.getSpreadModel());
            // The actual view switch for this branch happens later in syncroStyle2Model, which the
            // client calls through the "invokeAction" callback with this invokemethod name.
            Map<String, String> params = new HashMap<>();
            params.put("callback", "invokeAction");// 设置回调事件
            params.put("invokemethod", "syncroStyle2Model");//设置高级样式格式化回调监听
            SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "template_spread", params);
        }else {//子页签跳转
            // The last argument false passes no refresh request to the switcher, unlike the true
            // used after area or member edits.
            new ViewSwitchers().switchView(tabKey, this, "template_spread", false);
            // "dosave" is set when Save was pressed on another sub-tab. Once the style tab is
            // shown, the pending save runs and the flag is cleared so it fires only once.
            if (isTrueFlagInCache("dosave")) {
                this.invokeSaveEvent();
                this.getPageCache().remove("dosave");
            }
            // Budget templates get their year-variable header cells rewritten after every direct
            // switch.
            doBaseVarReplace();
        }
        // isIncludeViewsOnCurrView reads the Tab control, so here it sees the tab just selected.
        // An empty StatusBarModel clears the status bar on the member tab.
        if(isIncludeViewsOnCurrView("tab_memb")){
            StatusBarModel statusBarModel = new StatusBarModel();
            SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "template_spread", statusBarModel);
        }
          // The context-menu setup is sent again whenever the style tab is shown.
          if(isIncludeViewsOnCurrView("tab_style")){
                 setViewSpreadJs();
          }
            // Re-applied on each switch so that a page without the template lock stays read-only
            // after the view is re-rendered.
            mutexControl();
    }

    /**
     * Only for budget applications. It shows the year button on the cross tab and, when a base
     * year greater than 0 is set, replaces the text of every recorded year-variable header cell
     * with its display value for that year.
     */
    private void doBaseVarReplace() {
        if (TemplateSetBaseVarForEB.isBudgetApp(this)) {//系统预算追加基础变量、年切换按钮
            setYearButtonVisible();
            // With a base year set, combinations cannot be edited on the cross tab, so the modify
            // button is hidden.
            if(this.isIncludeViewsOnCurrView("tab_cross") &&  TemplateSetBaseVarForEB.getVarBaseYear(this.getTemplateModel().getVarBase()) > 0){//交叉才进行
                setYearButtonVisible(false, "btn_modifycross");
                // A missing or empty MAPPOS entry means no variable headers were recorded, so
                // there is nothing to replace.
                if(getPageCache().get(MAPPOS) == null || getPageCache().get(MAPPOS).length() == 0){
                    return;
                }
                // Each map value is a cell position stored as a String pair of row then column, as
                // written by cellChangeRecordHeadPos and loopRecordHeadPos.
                Map<String, String[]> mapPos = (Map<String, String[]>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(MAPPOS));
                int iBaseYear = TemplateSetBaseVarForEB.getVarBaseYear(this.getTemplateModel().getVarBase());//基础值必须为@年
                for(Map.Entry<String, String[]> map:mapPos.entrySet()) {
                    // getHeadVar returns at least the original text. When it returns two or more
                    // elements, element 1 is the new cell text for the given base year.
                    String[] sDisplayValue = TemplateSetBaseVarForEB.getHeadVar(map, iBaseYear, "@Y", getCON_YEARC(),true);
                    if(sDisplayValue.length > 1) {
                        String[] cell = map.getValue();
                        // For example a value {"4","2"} addresses row 4, column 2 of the client
                        // sheet.
                        int irow = Integer.parseInt(cell[0]);
                        int icol = Integer.parseInt(cell[1]);
                        String sNewCellValue = sDisplayValue[1];
                        // Each header cell is sent as its own one-cell client update.
                        invokeSpreadUpdateValueMethod(Lists.newArrayList(packedUpdateCellMap(irow, icol, sNewCellValue)));
                    }
                }

            }
        }
    }

    /**
     * Used after the base-year dialog closes: re-renders the current tab with the refresh flag
     * set, then re-applies the year-variable text, which the re-render would otherwise overwrite.
     */
    private void doRefreshCrossView() {
        Tab reporttab = this.getControl(TAB_VIEW);
        new ViewSwitchers().switchView(reporttab.getCurrentTab(), this, "template_spread", true);
        doBaseVarReplace();
    }

    /**
     * The year-variable button is shown only while the cross tab is current.
     */
    private void setYearButtonVisible(){
        if(this.isIncludeViewsOnCurrView("tab_cross")){
            setYearButtonVisible(true, "btn_yearvar");
        }else{
            setYearButtonVisible(false, "btn_yearvar");
        }
    }

    /**
     * Thin wrapper so callers can toggle one toolbar control by key.
     */
    private void setYearButtonVisible(boolean bolShow, String btnName) {
        this.getView().setVisible(bolShow, btnName);
    }

    /**
     * 高级样式同步回调
     * @param spreadJson
     */
    public void syncroStyle2Model(String spreadJson){
        // Client callback that completes a switch away from the style tab. It stores the client
        // JSON as the template's spread JSON and caches it, then renders whatever tab the Tab
        // control now shows. This is the tab the user picked, since reportTabSelected did not
        // switch itself.
        this.getTemplateModel().setSpreadJson(spreadJson);
        this.cacheTemplateModel();
        Tab reporttab = this.getControl(TAB_VIEW);
        new ViewSwitchers().switchView(reporttab.getCurrentTab(), this, "template_spread", false);
        doBaseVarReplace();
        mutexControl();
    }


    /**
     * 初始化spread事件监听
     */
    protected void initSpreadListener() {
        // 更新前事件，不做处理
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE,e -> {});
        // 设置一个更新后事件，在更新了单元格数据之后，将用户输入进行解析并绑定维度成员
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            // The event source is the model Cell that was already updated from the client value.
            Cell cell = (Cell) e.getSource();
            //成员视图下解析并绑定维度成员
            if (this.isIncludeViewsOnCurrView("tab_memb")) {
                // On the member tab a typed value is parsed and, when it matches a dimension
                // member, bound to the cell.
                this.handleUpdateValueEvent(cell);
            }
            //风格切换时不同步到模板
            if (this.isIncludeViewsOnCurrView("tab_style")) {//内容不进行同步,仅仅收集变量信息
                // On the style tab, values are not bound to members. For budget applications the
                // changed cell is checked for a year-variable header, and the MAPPOS map is read,
                // updated and written back so positions build up across edits.
                if (TemplateSetBaseVarForEB.isBudgetApp(this)) {
                    // Starts empty when nothing has been cached yet, so the first recorded header
                    // creates the map.
                    Map<String, String[]> mapPos = new HashMap<String, String[]>();
                    if (getPageCache().get(MAPPOS) != null && getPageCache().get(MAPPOS).length() > 0) {
                        mapPos = (Map<String, String[]>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(MAPPOS));
                    }
                    TemplateSetBaseVarForEB.cellChangeRecordHeadPos(this, mapPos, cell);//记录所有变量头
                    getPageCache().put(MAPPOS, ObjectSerialUtil.toByteSerialized(mapPos));
                }
                //数据为空时，清理单元格的公式信息
                if (cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString())) {
                    // A cell emptied on the style tab also loses its formula, so no stale formula
                    // is saved for it.
                    cell.setFormula(null);
                }
            }
        });
        // 交叉维度选择监听：用于交叉信息的展示
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            // Pushes the new selection to an open area or float child page, if one is registered
            // under "pageId".
            sendMsg();//同步ribbon
            // Member-combination info is displayed for the selected cell on both the style and the
            // cross tab.
            if((isIncludeViewsOnCurrView("tab_style","tab_cross"))){//内容、交叉维度切换
                displaySelectCellDimCrossInfoUsedByTemplate();
            }
        });
        // 公式输入验证
        registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> {
            //校验合法性
            Cell cell = (Cell) e.getSource();
            // The formula already on the model cell wins. Only if it is empty is the event
            // parameter, the text being entered, checked instead.
            String value = cell.getFormula();
            // String.valueOf turns a null parameter into the text "null", which is not empty and
            // therefore reaches the acct check.
            if (StringUtils.isEmpty(value)) {
                value = String.valueOf(e.getParam());
            }
            if(StringUtils.isNotEmpty(value)) {
                // Only formulas mentioning acct, in any letter case, are checked against the
                // member rules in checkCanAddFormula.
                boolean b = value.toLowerCase().contains("acct");
                if (b) {
                    // checkCanAddFormula returns null when the cell may hold the formula, or a
                    // message explaining why not.
                    String msg = this.checkCanAddFormula(cell.getRow(), cell.getCol());
                    if (StringUtils.isNotEmpty(msg)) {
                        //展示提示
                        this.getView().showTipNotification(msg);
                        //执行取消
                        Map<String, Object> formula = new HashMap<>();
                        // The rejection is undone on the client by sending a null formula for the
                        // same row and column.
                        formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                        formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                        formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                        SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(formula));
                        // Cancelling stops the formula from being stored in the model.
                        e.setCancel(true);
                        return;
                    }
                }
            }
        });
        // 调整行列回调事件,需要重新调整引用信息到模型，并刷新标注。
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, this::invokeAddOrRemove);
        // All four structural edits share one handler, which re-computes area ranges, float marks
        // and formulas.
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.ADD_COL, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, this::invokeAddOrRemove);
    }


    /**
     * 判断tabCode是否在当前页签中
     * @param targetTab
     * @return
     */
    public boolean isIncludeViewsOnCurrView(String... targetTab) {
        // Compares the Tab control's current tab with each given key. It returns true on the first
        // match and false for no match or an empty argument list.
        Tab reporttab = this.getControl(TAB_VIEW);
        String currView = reporttab.getCurrentTab();
        for (String view : targetTab) {
            if (currView.equals(view)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Runs after a row or column insert or delete. Order matters: float variables are cached
     * before positions move, the client is told to carry out the operation, area ranges are
     * shifted in both models, and only then are float marks redrawn from the adjusted ranges and
     * formulas re-synced.
     */
    private void invokeAddOrRemove(NotifyEvent notifyEvent) {
        //调整标注前缓存变量
        MarkSpecialCell.cacheOldFloat(this.getPageCache(), this.getSpreadModel());
        // 调整表尺范围，并进行相应的方法调用。
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
        // status true tells the client method to apply the operation data it originally proposed.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("status", true);
        map.put("data", info.getOperationdata());
        // The client method name comes from the operation enum, so one call site serves add and
        // remove of rows and columns.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // 调动方法
        clientViewProxy.invokeControlMethod("template_spread", info.getMethod().getMethod(), new Object[]{map});
        // 调整模型数据
        this.adjustPosition(info);
        //同步模型的表尺信息，用于后续的标注处理
        TemplateFloatUtil.setRightFloatModel(this.getSpreadModel(), this.getTemplateModel());
        // Caches the template model after setRightFloatModel has copied the shifted float ranges
        // into it.
        this.cacheTemplateModel();
        //进行错位的标注处理
        MarkSpecialCell.clearAreaMarkPoint(this.getSpreadModel(), this.getView(), "template_spread");
        // Marks are cleared first and then redrawn, so markers at the old positions do not remain.
        MarkSpecialCell.drawMarkPoint(this.getPageCache(), this.getView(), this.getSpreadModel(), "template_spread");
        // Last step: the client's formulas, already shifted by the row or column change, are
        // copied back into the model.
        this.selfAdaptionEvent();
    }

    /**
     * Asks the client for its spread JSON. The reply arrives in formulaSelfAdaption through the
     * invokeAction callback.
     */
    private void selfAdaptionEvent() {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");// 设置回调事件
        params.put("invokemethod", "formulaSelfAdaption");//设置公式自适应回调监听
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "template_spread", params);
    }

    /**
     * 公式自适应回调，从spread数据同步单元格公式
     * @param spreadjson
     */
    public void formulaSelfAdaption(String spreadjson) {

        // Takes the client's formulas after a row or column change and writes them onto the
        // matching model cells, so model and client formulas agree.
        List<JSONObject> dataTables = getDataTableFromSpreadjson(spreadjson);
        if(dataTables.size()>0){
            // Only the first sheet's dataTable is used, matching the single model sheet 0 iterated
            // below.
            JSONObject dataTable = dataTables.get(0);//仅取一个表尺
            // Only cells that already have a formula in the model are touched; cells without one
            // are not given new formulas.
            this.getSpreadModel().getBook().getSheet(0).iteratorCells( c -> {
                if(c != null && c.hasFormula()) {
                    String formula = c.getFormula().toLowerCase();
                    // Formulas mentioning acct, currency, unit or date are kept as they are, which
                    // protects report and preparation-info formulas from being overwritten.
                    if (formula.contains("acct") || formula.contains("currency") || formula.contains("unit")
                            || formula.contains("date")) {
                        return;
                    }
                    // dataTable is keyed by row index, then column index, both as strings. A
                    // missing cell object leaves the model formula unchanged.
                    JSONObject jsonObject = dataTable.getJSONObject(String.valueOf(c.getRow())).getJSONObject(String.valueOf(c.getCol()));
                    if (jsonObject != null) {
                        c.setFormula(jsonObject.getString("formula"));
                    }
                }
            });
        }
        // The model is cached even when no data table was found.
        this.cacheSpreadModel();
    }

    /**
     * Returns one dataTable object per sheet, in sheet order, from the compressed client JSON. A
     * null input gives an empty list.
     */
    private List<JSONObject> getDataTableFromSpreadjson(String spreadjson) {
        JSONObject object = this.toJsonObject(spreadjson);
        List<JSONObject> dataTables = new ArrayList<>(10);
        //json格式：{"activeSheetTabIndex":0,"tabStripVisible":false,"sheets":{"sheet1":{}}}
        if (object != null) {
            // The parsed JSON has a "sheets" object keyed by sheet name; each sheet holds
            // data.dataTable.
            JSONObject sheets = (JSONObject) object.get("sheets");
            //遍历各sheet
            for(Map.Entry<String, Object> entry : sheets.entrySet()) {
                JSONObject sheet = (JSONObject) entry.getValue();
                JSONObject data = (JSONObject) sheet.get("data");
                // A sheet without a dataTable adds a null entry, which keeps indexes aligned with
                // sheet order.
                dataTables.add((JSONObject)data.get("dataTable"));
            }
        }
        return dataTables;

    }

    /**
     * 根据行列增删调整表尺位置
     * @param info
     */
    private void adjustPosition(AskExcuteInfo info) {
        // 这里假设是判断为删除行列的调整，如果为删除行列，则影响范围可以确认是否删除的那一行列，如果为新增，则为这一行列右边或下边的行列（因为左边或上面是不会移动的）
        boolean deleteOrAdd = info.getMethod() == RowColExcuteEnum.DELETECOL || info.getMethod() == RowColExcuteEnum.DELETEROW;
        // 点位信息的调整
        info.getOperationdata().forEach(dealdata -> {
            // The step is -1 for deleting and +1 for inserting. For example, deleting one row
            // moves every area below it up by one row.
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, info.getOperation(), deleteOrAdd ? -1 : 1);
            // Every stored PositionInfo is tried for each operation entry, so several inserted or
            // deleted rows adjust the ranges one entry at a time.
            this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos -> {
                String adjustBeforePos = pos.getAreaRange();
                // The template entry is found by the range before the adjustment and the original
                // start position, so this lookup must run before adjustRange. Positions with no
                // matching entry are not moved.
                AreaRangeEntry result = this.getTemplateModel().findAreaByArea(adjustBeforePos,pos.getOriginalStartPosition());
                if(result != null) {
                    // The shifted range and start position are copied back so the template model
                    // and the spread model stay in step.
                    pos.adjustRange(adjust);
                    result.setAreaRange(pos.getAreaRange());
                    //同步坐标位置同步到模型
                    result.setStartPosition(pos.getStartPosition());
                }
            });
        });

    }

    /**
     * 处理表尺更新事件
     *
     * @param cell 更新的单元格
     */
    private void handleUpdateValueEvent(Cell cell) {
        // 这里所有值，需要先清理
        cell.clearMembersOfUserObject();
        // Members were already cleared just above, so a failed parse leaves the cell unbound. A
        // null value is treated as empty input.
        String input = cell.getValue() == null ? "" : cell.getValue().toString();
        // 首要判断是否属于模板配置区域
        boolean isOnRowOrColSetting = isOnRowOrColSetting(cell.getRow(), cell.getCol());
        // 是否验证成功（即是否成功绑定了维度成员）
        boolean isValidate = true;
        // 在行列配置区域
        if (isOnRowOrColSetting) {
            // resolveInput splits rule-style input into segments of the form dimension!member, one
            // per dimension bound at this cell.
            String[] membArrs = RegexUtils.resolveInput(input);
            String[] entitys = findEntityNumFromTemplateModel(cell.getRow(), cell.getCol());
            String[] dimNums = getDimensionNumberOnRowOrColDim(cell.getRow(), cell.getCol());
            // Rule-style input is used only when the segment count equals the number of member
            // entities at this cell, so each segment pairs with the entity of the same index.
            if (entitys.length > 0 && membArrs.length > 0 && entitys.length == membArrs.length && StringUtils.isNotEmpty(input) && RegexUtils.isMatches(input) ) {
                int idx = 0;
                //一一对应
                for (String entity : entitys) {
                    String combine = membArrs[idx++];
                    // The member part is split on "|". Two parts means the second is a member
                    // number; one part is matched as a member name. For example "Dept!Sales"
                    // matches by name, and "Dept!Sales|D01" matches the number D01.
                    String[] membArr = combine.split("!")[1].split("\\|");
                    // isFilterNum decides both which field is filtered and which part of the split
                    // is used as the filter value.
                    boolean isFilterNum = membArr.length == 2;
                    // The dimension is looked up by the name before "!", limited to the current
                    // model. Each successful lookup adds one more member to the cell.
                    isValidate = buildDimMemberGroup(() -> new QFilter("name", "=", combine.split("!")[0]).and(this.getQFilterByModelID()), () -> new QFilter(isFilterNum?"number" :"name", "=", combine.split("!")[1].split("\\|")[isFilterNum ? 1 : 0]).and(this.getQFilterByModelID()), entity, cell);
                    // The first segment that fails stops the loop. buildDimMemberGroup has then
                    // already cleared every member added so far.
                    if(!isValidate) break;
                }
                // 说明已经在用户使用表格规则进行填写
            } else if (entitys.length == 1 && StringUtils.isNotEmpty(input) && !RegexUtils.isMatches(input) ) {//单个维度的非表格规则填写
                // 需要进行转换为表单填写形式，即用于解析成对应编码的单元格数据值
                isValidate = buildDimMemberGroup(() -> new QFilter("number", "=", dimNums[0]).and(this.getQFilterByModelID()), () -> new QFilter("name", "=", input).or(new QFilter("number", "=", input)).and(this.getQFilterByModelID()), entitys[0], cell);
                // Free text for one dimension is matched against member name or number within the
                // dimension number found at this cell. The bound members are then rewritten on the
                // client in the standard display form.
                this.mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.displayDimMsg())));
            } else {
                // Input matching neither form, including empty input, counts as a failed binding.
                isValidate = false;
            }
        }
        // 绑定不成功，将相应单元格数据清空
        if (!isValidate) {
            // A failed binding clears the client cell. Cells outside the start row and start
            // column never reach this point, because isValidate stays true for them.
            this.mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
        }
        //异常数据清理
        if (cell.getValue() == null && (cell.getFormula() != null && !cell.getFormula().startsWith("acct"))) {
            // A valueless cell may keep only an acct formula; any other leftover formula is
            // removed.
            cell.setFormula(null);
        }
    }

    /**
     * Binds one member to the cell only when both lookups are unique. Exactly one dimension must
     * match dimFilter, and exactly one non-shared member of that dimension must match membFilter
     * in entityNum. Zero or several matches return false and clear every member already bound to
     * the cell.
     */
    private boolean buildDimMemberGroup(Supplier<QFilter> dimFilter, Supplier<QFilter> membFilter, String entityNum, Cell cell) {
        boolean isValidate = true;
        //查询维度信息。
        DynamicObject[] dimDyna = BusinessDataServiceHelper.load("epm_dimension", "id,number,name", new QFilter[]{dimFilter.get()});
        // 只有说明维度能查询到的情况下才进行尝试。这里也需要判断是否有重复，如果有重复，则不进行自动动配置
        if (dimDyna != null && dimDyna.length == 1) {
            //匹配维度成员信息
            DynamicObject[] membDyna = BusinessDataServiceHelper.load(entityNum, "id,number,name", new QFilter[]{membFilter.get().and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex())),
                    new QFilter("dimension.id", "=", dimDyna[0].get("id"))});
            // 只有说明维度成员能查询到的情况下才进行尝试进行绑定，这里也需要判断是否有重复，如果有重复，则不进行自动动配置
            if (membDyna != null && membDyna.length == 1) {
                // The loaded rows are converted to the spread's own dimension and member types
                // before being stored in the cell's user object.
                IDimension dim = ObjectConvertUtils.toIDimension(dimDyna[0]);
                IDimMember memb = ObjectConvertUtils.toDimMember(membDyna[0], dim);
                cell.addDim2UserObject(memb);
            } else {
                // Clearing here also drops members bound by earlier segments in the same parse, so
                // a partly valid input leaves nothing bound.
                isValidate = false;
                cell.clearMembersOfUserObject();
            }
        } else {
            isValidate = false;
            cell.clearMembersOfUserObject();
        }
        return isValidate;
    }

    /**
     * 获取单元格所在行列区域的维度编码
     *
     * @param r 行
     * @param c 列
     * @return 维度编码
     */
    private String[] getDimensionNumberOnRowOrColDim(int r, int c) {
        // The cell is turned into a one-cell range such as "C5:C5" so that the same overlap
        // helpers used for areas can be reused.
        String tarArea = ExcelUtils.xy2Pos(c, r) + ":" + ExcelUtils.xy2Pos(c, r);
        List<String> dimNums = new ArrayList<>();
        // judgeDimOnSelectCellPositionType throws when the cell lies in no area, so this method
        // never returns for such a cell.
        PositionTypeEnum positionType = this.judgeDimOnSelectCellPositionType(r, c);
        // The template entry is the first one, in list order, whose range overlaps the cell.
        AreaRangeEntry areaRange = getOverlapAreaRange(tarArea);
        // 需要判断举证对应的行列维度是有了值的
        if (areaRange != null) {
            // A cross cell lists row dimensions before column dimensions.
            // findEntityNumFromTemplateModel uses the same order, so index i of both arrays refers
            // to the same dimension.
            switch (positionType) {
                case ONCROSS:
                    areaRange.getRowDimEntries().forEach(e -> dimNums.add(e.getDimension().getNumber()));
                    areaRange.getColDimEntries().forEach(e -> dimNums.add(e.getDimension().getNumber()));
                    break;
                case ONROW:
                    areaRange.getRowDimEntries().forEach(e -> dimNums.add(e.getDimension().getNumber()));
                    break;
                case ONCOL:
                    areaRange.getColDimEntries().forEach(e -> dimNums.add(e.getDimension().getNumber()));
                    break;
            }
        }
        return dimNums.toArray(new String[0]);
    }

    /**
     * 注册F6快捷键，用于修复无维度模板
     */
    @Override
    protected void registSpreadShortcutKey() {
        // Adds F6 on top of the base shortcuts. Pressing it calls repairNoneDimTemplateConfirm
        // back on this plugin.
        super.registSpreadShortcutKey();
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "template_spread", "repairNoneDimTemplateConfirm", "F6", true, true, true);
    }

    /**
     * Builds the form after new data is created. The order is: tabs and the dimension panel, the
     * template model from the list entry, the style render, defaults for unit and variables,
     * button states, report and mutex locks.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // True only when changePageViewDim triggered the re-creation; then only the dimension
        // panel is rebuilt, by changePageViewDim itself.
        if (isMockCreateNewData) { // 控制插件逻辑不生效
            return;
        }
        //获取等级信息
        String sRank = (String)this.getFormCustomParam("rank");
        // The rank passed by the opener is kept in the page cache for later requests.
        this.getPageCache().put("rank", sRank);
        // The sub-tabs are generated at runtime via control metadata rather than declared in the
        // form layout.
        contructReportTab();//这里构造子界面
        rebuildPageViewPanel();//重构pageViewPanel
        this.hideEbAppCtrl(getModelId());
        // A missing List_entry parameter counts as false.
        Boolean isListEntry = (Boolean) this.getFormCustomParam("List_entry");
        if (isListEntry == null) {
            isListEntry = false;
        }
        // When opened from the list, the serialized template model passed by the list is cached so
        // later getTemplateModel calls read it.
        if (isListEntry) {//从列表入口打开
            this.getPageCache().put(KEY_TEMPLATE_MODEL, (String) this.getFormCustomParam(KEY_TEMPLATE_MODEL));
        }
        // 初始化后默认显示的是样式，因此需要进行样式的渲染
        new ViewSwitchers().switchView("tab_style", this, "template_spread", false);
        // 初始化的单位值
        this.initUnitInfo();
        // Calls a method with an empty body.
        this.intBtnSaveState();
        //系统预算保存基础变量
        this.getPageCache().put(MAPPOS, this.getTemplateModel().getVarJson());
        // The year-variable button starts hidden, because the first tab rendered is the style tab.
        this.setYearButtonVisible(false, "btn_yearvar");
        setButtonVisible();//按钮
        // EPM forms outside the EB application also lock the template's reports through
        // ITemplateMutexService; beforeClosed unlocks them.
        if (isEPM() && !isEb()) {
            lockReport();
        }
        // Templates not saved by dimension have no dimension views, so the whole sub-tab strip is
        // hidden.
        if(!getTemplateModel().isSaveByDim()){//不按维度保存时，页签不显示
            this.getView().setVisible(false,TAB_VIEW);
        }
        // Shortcuts are registered after the first render.
        registSpreadShortcutKey();
        setViewSpreadJs();
        // Requests the template mutex on open, or locks the sheet and toolbar if it is held
        // elsewhere.
        mutexControl();
    }

    /**
     * Rebuilds the spread context menu: first un-hides every item (isHide false), then hides
     * eleven paste, comment, filter, sort and hide or unhide items, and finally adds insert and
     * delete row and column items limited to the viewport.
     */
    private void setViewSpreadJs(){
        //隐藏右键菜单
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "template_spread", MapInitHelper.ofMap("isHide", false));
        // Each entry names one built-in menu item and sets it hidden, and all entries are sent in
        // one client call.
        List<Map<String, Object>> MenuItems = new ArrayList<>();
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertComment, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.filter, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        // The hide list goes to the control returned by getSpreadKey(), while the other calls here
        // name "template_spread" directly.
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);
        //重置右击菜单
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "template_spread");
        // The item keys reuse the insert and delete method keys, and the labels are localized.
        spreadEasyInvoker.addContextMenuItem(SpreadProperties.InsertMethod.INSERTROW.k(), ResManager.loadKDString("插入行", "MultiViewTemplateProcess_2", "epm-eb-budget", new Object[0]), new String[]{"viewport"});
        spreadEasyInvoker.addContextMenuItem(SpreadProperties.InsertMethod.INSERTCOL.k(), ResManager.loadKDString("插入列", "MultiViewTemplateProcess_3", "epm-eb-budget", new Object[0]), new String[]{"viewport"});
        spreadEasyInvoker.addContextMenuItem(SpreadProperties.DelMethod.DELROW.k(), ResManager.loadKDString("删除行", "MultiViewTemplateProcess_4", "epm-eb-budget", new Object[0]), new String[]{"viewport"});
        spreadEasyInvoker.addContextMenuItem(SpreadProperties.DelMethod.DELCOL.k(), ResManager.loadKDString("删除列", "MultiViewTemplateProcess_5", "epm-eb-budget", new Object[0]), new String[]{"viewport"});
    }

    /**
     * Only the CM application hides the style-fill button here.
     */
    private void setButtonVisible(){
        ApplicationTypeEnum sign = ModelUtil.queryApp(this.getView());
        if (ApplicationTypeEnum.CM == sign) {
            this.getView().setVisible(false, new String[]{"btn_stylefill"});
        }
    }

    /**
     * Builds the tab_view metadata with three pages in a fixed order (style, member, cross) and
     * replaces the control's metadata on the client. Later code switches among these three keys.
     */
    private void  contructReportTab(){
        // 使用TAP方式实现
        TabAp tabap = new TabAp();
        tabap.setKey( "tab_view" );
        tabap.setName( new LocaleString( "tab_view" ) );
        tabap.setGrow( 0 );
        // PairList keeps insertion order, so the pages appear in the order added.
        PairList< String, String > tabs = new PairList<>();
        tabs.addPair( "tab_style", ResManager.loadKDString( "报表表样", "MultiViewTemplateProcess_6", "epm-eb-budget", new Object[ 0 ] ) );
        tabs.addPair( "tab_memb", ResManager.loadKDString( "维度及成员","MultiViewTemplateProcess_7", "epm-eb-budget", new Object[ 0 ] ) );
        tabs.addPair( "tab_cross",ResManager.loadKDString("成员组合","MultiViewTemplateProcess_8", "epm-eb-budget", new Object[ 0 ] ) );
        tabs.forEach( p -> {
            TabPageAp page = new TabPageAp();
            page.setKey( p.p1 );
            page.setName( new LocaleString( p.p2 ) );
            tabap.getItems().add( page );
        } );
        // createControl turns the designer object into the feature map that updateControlMetadata
        // sends to the client.
        Map< String, Object > features = tabap.createControl();

        //翻译内容
        Map< String, Object> busyTips = new HashMap<>( 1 );
        busyTips.put( "zh_CN", ResManager.loadKDString( "数据加载中，请稍后...",  "MultiViewTemplateProcess_10", "epm-eb-budget", new Object[0] ) );
        // The busy tip is supplied only under the zh_CN locale key.
        features.put( "busyTip", busyTips );
        this.getView().updateControlMetadata( "tab_view", features );

    }

    /**
     * Fills the template's data unit once. An existing unit is kept; otherwise the sheet's
     * "dataunit" user object is used, or "0" when absent. actionSave parses this string back to an
     * int, so it must stay numeric.
     */
    private void  initUnitInfo( ){
        if (getTemplateModel().getDataUnit() != null) {/* 已设置单位时，不用重复设置 */
            return;
        } else { /* 初始化单位信息 */
            // Sheet 0 holds the unit stored by an earlier save, where actionSave writes it as a
            // user object.
            Object dataUnit = getSpreadModel().getBook().getSheet( 0 ).getUserObject("dataunit");
            if( dataUnit == null )
                dataUnit = "0";
            // Stored as text, for example 0 becomes "0".
            getTemplateModel().setDataUnit( String.valueOf( dataUnit ) );
            cacheTemplateModel();
        }
    }

    private void intBtnSaveState(){
    }

    //页维度控件样式构建
    private void rebuildPageViewPanel(){
        // Properties are bound before the panel is built and before values are set, because
        // setValue on an F7 key needs the property on the entity type.
        bindCtrlMapping();
        buildPageViewPanel();
        initPageviewPanelValues();
    }

    /**
     * Returns the tab key cached under "tab_current_key", which may differ from the Tab control's
     * own current tab while a switch is in progress.
     */
    private String getCurrentViewTab(){
        return getPageCache().get( "tab_current_key" );
    }

    /**
     * Save is handled first, whatever the tab. Every other button is routed to the handler of the
     * cached current tab, and an unknown tab key raises a business exception.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        final String itemKey = evt.getItemKey();
        final String currentViewKey = getCurrentViewTab();

        switch( itemKey ) {
            case "btn_save": {

                // "isSaveEntry" marks that this save came from the Save button rather than from
                // another path.
                getPageCache().put("isSaveEntry", Boolean.TRUE.toString());   // 标记当前为真正的保存动作

                // On a non-style tab beforeItemClick has already cancelled the click, so this line
                // normally runs with the style tab current.
                handleSaveEvent();
                return;
            }
            default: {
                // Buttons with the same key can do different things per tab, so routing uses the
                // tab key and not only the button key.
                switch( currentViewKey ) {
                    case "tab_style": {
                        this.handleStyleViewItemClickEvent( itemKey );
                        break;
                    }
                    case "tab_memb": {
                        this.handleMemberViewItemClickEvent( itemKey );
                        break;
                    }
                    case "tab_cross": {
                        this.handleCrossViewItemClickEvent( itemKey );
                        break;
                    }
                    default:
                        // A null tab key fails earlier, when the switch evaluates it.
                        throw new KDBizException( ResManager.loadResFormat( "未支持的模板视图%s!",  "MultiViewTemplateProcess_12", "epm-eb-budget", new Object[]{ currentViewKey } ) );
                }
            }
        }

    }

    /**
     * Saving needs the style tab's JSON. On another tab the click is cancelled, the style tab is
     * activated, and "dosave" asks reportTabSelected to save once the switch is done.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        if( itemKey.equals( "btn_save")){

            // 保存动作时若当前不是报表表样页面，则先切换至报表表样页面。
            if (!"tab_style".equals(getPageCache().get("tab_current_key"))){
                // activeTab moves the control to the style tab, which starts the style render in
                // reportTabSelected.
                Tab reporttab = (Tab)this.getControl("tab_view");
                reporttab.activeTab("tab_style");
                // Cancelling keeps itemClick from saving against the wrong tab.
                evt.setCancel( true );

                // 设定 dosave
                cacheTrueOrFalseFlag( "dosave", true );
            }
        }

    }

    /**
     * 报表表样视图命令按钮事件
     */
    private void handleStyleViewItemClickEvent(String itemKey){
        // Base info and weave explanation open the template entity form with different callbacks.
        // Weave info is allowed only outside every data area.
        switch (itemKey){
            case "btn_baseinfo":{ /* 基础信息设置 */
                openFormPage( "eb_templateentity_bg", "callBack4BaseSetting" );
                break;
            }
            case "btn_weaveexplain": {  // 编制说明
                openFormPage("eb_templateentity_bg", "callBack4BaseweaveSetting");
                break;
            }
            case "btn_weaveinfo": {    /* 编制信息 */
                // Preparation info belongs in the header around the data, so a selection
                // overlapping an area is rejected with a tip.
                if (!this.checkDataPositionSettingCondition2()) {
                    return;
                }
                this.openFormPage( "eb_weaveinfoentity", "callBackweaveinfo" );
                break;
            }
            default:
                break;
        }
    }

    /**
     * 数据及维度设置命令按钮事件
     */
    private void handleMemberViewItemClickEvent(String itemKey){
        // Member-tab buttons: area setting, dimension setting, member setting (only after an area
        // with a start position exists), float setting and area deletion.
        switch ( itemKey ) {
            case "btn_areasetting": {    /* 数据区域设置 */
                this.confirmSettingArea();
                break;
            }
            case "btn_dimsetting": {    /* 维度信息设置 */
                this.openFormPage( "eb_template_dimsetting", "callBack4DimSetting" );
                break;
            }
            case "btn_membsetting": {    /* 成员设置 */
                if (!this.checkMembSettingConditional()) {
                    return;
                }
                openFormPage( "eb_template_ranksetting", "callBack4MembSetting" );
                break;
            }
            case "btn_floatsetting": {    /* 浮动设置 */
                this.openFloatSetting();
                break;
            }
            case "btn_deletearea": {    //删除区域
                this.handleDeleteAreaEvent();
                break;
            }
        }
    }

    /**
     * Opens the area-setting float directly when the selection overlaps no area. Otherwise it
     * first asks whether to replace the existing area and clear its data; a Yes reply arrives as
     * "resetarea_comfirm" in confirmCallBack.
     */
    private void confirmSettingArea(){
        PositionInfo pos = this.getOverlapPosition(getSelectorRect());
        // Cached dimension info is dropped so the area dialog starts from the current template.
        getPageCache().remove( "diminfo" );
        // pos is the area position overlapping the current selection rectangle, or null.
        if( pos == null ) {
            this.openFloat( "area" );
        } else {
            // The same formatted text is used for both the title and the message.
            getView().showConfirm( ResManager.loadResFormat( "已存在数据区域(%1),是否修改为新数据区域(%2),且将清空已有数据？" , "MultiViewTemplateProcess_13", "epm-eb-budget", new Object[]{pos.getAreaRange(),getSelectorRect()}),
                    ResManager.loadResFormat( "已存在数据区域(%1),是否修改为新数据区域(%2),且将清空已有数据？" ,"MultiViewTemplateProcess_13", "epm-eb-budget", new Object[]{pos.getAreaRange(),getSelectorRect()}),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("resetarea_comfirm", this));
        }
    }

    /**
     * 成员组合设置命令按钮事件
     */
    private void handleCrossViewItemClickEvent(String itemKey){
        // Clear and restore both reject selections touching float cells. Modify rejects a start
        // cell inside a float range. Year opens the base-year dialog.
        switch ( itemKey ) {
            case "btn_clearcross": {  // 清除组合
                // Throws a business exception on failure, which stops the clear before any cell
                // changes.
                this.checkIsInDynaScopeModify();
                handleDimCrossSetting( true );
                break;
            }
            case "btn_restorecross": { // 恢复组合
                this.checkIsInDynaScopeModify();
                handleDimCrossSetting( false );
                break;
            }
            case "btn_modifycross": {  // 修改组合
                /* 修改组合前，校验是否在浮动范围内 */
                boolean can = TemplateFloatUtil.checkIfCanChangeMember( TemplateFloatUtil.getPositionInfobyCell( getSpreadModel(), getSpreadSelector().getStartPosition() ),  getSpreadSelector().getStartPosition() );
                // checkIfCanChangeMember decides by the float area that holds the selection's
                // start cell.
                if( !can ) {
                    getView().showTipNotification( ResManager.loadKDString( "当前范围设置了浮动，不允许修改组合。",  "MultiViewTemplateProcess_14", "epm-eb-budget", new Object[0] ) );
                    return;
                }
                this.handleModifyCrossSetting();
                break;
            }
            case "btn_yearvar": {    //年份设置
                this.openFormPage( "eb_setbaseyear", "callBacksetBaseYear" );
                break;
            }
            default:
                break;
        }
    }

    /**
     * Throws if any selected cell inside an area also lies in one of that area's float ranges.
     * Horizontal floats are checked by column span, vertical ones by row span.
     */
    private void checkIsInDynaScopeModify( ) {
        this.checkSelectedPositionOnArea();
        //校验当前选择的范围是否包含浮动单元格
        String[] area = getSelectorRect().split(":");

        // pos2XY returns column then row, so index 1 is the row and index 0 the column in the
        // iteration below.
        int[] startXY = ExcelUtils.pos2XY(area[0]);
        int[] endXY = ExcelUtils.pos2XY(area[1]);

        // All overlapping areas are checked, not just the first.
        List<PositionInfo> poss = this.getOverlapPositions(getSelectorRect());

        for (PositionInfo pos : poss) {
            // Areas without floats cannot conflict.
            if (pos.getBasePoints().isEmpty())
                continue;
            pos.getBasePoints().forEach((bp) -> {
                String[] dynaRange = bp.getDynaRange().split(":");
                int[] fromXY = ExcelUtils.pos2XY(dynaRange[0]);
                int[] toXY = ExcelUtils.pos2XY(dynaRange[1]);

                // Visits every cell of the selection, given as start row, end row, start column,
                // end column.
                this.getEffectiveSheet().iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], true, (cell) -> {
                    String position = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
                    //判断是否包含在当前数据范围
                    if (ExcelUtils.isOverlap(pos.getAreaRange(), String.join(":", position, position))) {
                        boolean isInnerRange = Boolean.FALSE;
                        // For example, a horizontal float spanning columns 3 to 5 rejects a
                        // selected cell in column 4 that lies inside the area, whatever its row.
                        if (bp.isDirectHoriz()) {
                            if (cell.getCol() >= fromXY[0] && cell.getCol() <= toXY[0]) {
                                isInnerRange = Boolean.TRUE;
                            }
                        } else {
                            if (cell.getRow() >= fromXY[1] && cell.getRow() <= toXY[1]) {
                                isInnerRange = Boolean.TRUE;
                            }
                        }
                        // The first conflicting cell aborts the whole operation by exception,
                        // before anything is changed.
                        if (isInnerRange) {
                            throw new KDBizException(ResManager.loadKDString("选中范围包含浮动单元格，不可执行该操作。", "MultiViewTemplateProcess_17", "epm-eb-budget", new Object[0]));
                        }
                    }
                });

            });
        }

    }

    /**
     * 删除区域
     */
    private void handleDeleteAreaEvent(){
        // Rejects a selection outside every area, so pos below is not null.
        this.checkSelectedPositionOnArea();
        PositionInfo pos = this.getOverlapPosition( getSelectorRect());
        // Deletion happens only after the user confirms, in confirmCallBack under
        // "deletearea_comfirm".
        getView().showConfirm(ResManager.loadResFormat( "是否确定删除数据区域%s？如确认将删除该区域内所有维度成员相关设置信息。" ,  "MultiViewTemplateProcess_19", "epm-eb-budget", new Object[]{pos.getAreaRange()} ), MessageBoxOptions.OKCancel, new ConfirmCallBackListener( "deletearea_comfirm", this ) );
    }

    /**
     * Removes the area under the current selection from the spread model, its entry from the
     * template model, and all bindings on its cells, then re-renders and clears the dimension
     * cache.
     */
    private void deleteAreaRelaSetting(){
        PositionInfo pos = this.getOverlapPosition(getSelectorRect());
        //删除区域
        getSpreadModel().getAreaManager().removeArea(pos);
        //删除维度设置
        getTemplateModel().getAreaRangeEntries().remove( getTemplateModel().findAreaByArea(pos.getAreaRange()) );
        // Runs before caching so the cleared cells are stored with the model.
        cleanCrossCellInfo( pos.getAreaRange() );//清除区域内的单元格上绑定的成员组合信息
        //保存节点
        cacheSpreadModel();
        cacheTemplateModel();

        //刷新界面
        Tab reporttab = (Tab)this.getControl("tab_view");
        // Re-renders the current tab with refresh, so area marks and bindings disappear on the
        // client.
        new ViewSwitchers().switchView(reporttab.getCurrentTab(),this, "template_spread",true);
        getView().showSuccessNotification( ResManager.loadResFormat("成功删除区域%s", "MultiViewTemplateProcess_20", "epm-eb-budget", new Object[]{pos.getAreaRange()}));


        // Cached dimension info is dropped so later dialogs rebuild it without the deleted area.
        getPageCache().remove("diminfo");
    }

    /**
     * Guard that throws when the selection rectangle overlaps no area position.
     */
    private void checkSelectedPositionOnArea(){
        PositionInfo pos = this.getOverlapPosition( getSelectorRect());
        if (pos == null) {
            throw new KDBizException( ResManager.loadKDString( "请选择数据区域内的单元格进行该操作。",  "MultiViewTemplateProcess_21", "epm-eb-budget", new Object[0] ) );
        }
    }

    /**
     * 修改成员组合
     */
    private void handleModifyCrossSetting(){
        // Only the selection's start cell decides, and a null result means it lies in no area. The
        // member list dialog then opens with the "modifyCrossCellF7" callback.
        String[] entityNums = this.findEntityNumBySpecifiedArea( getSpreadSelector().getStartPosition() );
        if (entityNums == null) {
            throw new KDBizException( ResManager.loadResFormat( "所选单元格%s未在任何数据区域内!",  "MultiViewTemplateProcess_22" , "epm-eb-budget", new Object[]{getSpreadSelector().getStartPosition()} )  );
        }
        
        this.openFormPage( "eb_template_membsetlist", "modifyCrossCellF7" );
    }

    /**
     * 处理成员组合设置
     *
     * @param isClear 是否清除成员组合设置
     */
    private void handleDimCrossSetting( boolean isClear ) {
        // Throws when the selection touches no area, so pos below is not null.
        this.checkSelectedPositionOnArea();

        PositionInfo pos = this.getOverlapPosition( getSelectorRect() );
        //判断选择区域在数据区域内
        if( !ExcelUtils.isWithInScope( pos.getAreaRange(), getSpreadSelector().getStartPosition() ) ) {
            throw new KDBizException( ResManager.loadResFormat( "选择区域%1部分单元格在数据区域%2之外！",  "MultiViewTemplateProcess_23", "epm-eb-budget", new Object[]{getSelectorRect(),pos.getAreaRange()}) );
        }
        //过滤非数据区域
        String[] splitArr = getSelectorRect().split( ":" );
        // Row and column bounds of the selection; pos2XY yields column then row.
        int[] startXY = ExcelUtils.pos2XY( splitArr[ 0 ] );
        int[] endXY = ExcelUtils.pos2XY( splitArr[ 1 ] );

        // isClear true marks cells as excluded from combination and wipes their combination,
        // binding and value. false removes only the mark, so the cells combine again on the next
        // render. Both drop "edit_cross".
        this.getEffectiveSheet().iteratorRangeCells( startXY[ 1 ], endXY[ 1 ], startXY[ 0 ], endXY[ 0 ], true, cell -> {
            // 设置“不进行成员组合”、清除“编辑成员组合”信息
            cell.setUserObject( "not_cross", isClear );
            // Any manual combination edit is discarded in both modes.
            cell.removeUserObject( "edit_cross" );

            // Only clearing also removes the combination data and the displayed value.
            if( isClear ) {
                // 成员组合、绑定信息清除
                cell.removeUserObject( "cross_nums" );
                cell.removeUserObject( "cross_name" );
                cell.setMdDataDomain( false );
                cell.setValue( null );
            }

        } );

        // Re-renders the cross tab with refresh so the cleared or restored combinations show, then
        // caches the edited cells.
        new ViewSwitchers().switchView( "tab_cross", MultiViewTemplateProcess.this, "template_spread", true );
        this.cacheSpreadModel();
    }

	/**
	 * 打开浮动设置
	 */
	private void openFloatSetting() {

		// The raw selection is kept and sent to the float dialog alongside the checked position.
		String select = getSpreadSelector().getRect();
		PositionInfo ps0 = getOverlapPosition(select);
		// checkAreaSetting works on the area overlapping the selection; its result is what the
		// dialog receives as "ps".
		PositionInfo ps = checkAreaSetting(ps0, true);
		FormShowParameter formShowParameter = new FormShowParameter();
		TemplateModel template = getTemplateModel();
		formShowParameter.setFormId("eb_template_floatsetting");
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		// 当前Spread序列化dto
		template.setData(getSpreadModelSerial());
		// template.setData just above stores the current spread model, so the serialized template
		// model includes the cells as they are now.
		formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
		formShowParameter.setCustomParam("ps", toByteSerialized(ps));
		formShowParameter.setCustomParam("select", select);
		formShowParameter.setCaption(ResManager.loadKDString("浮动设置", "MultiViewTemplateProcess_24", "epm-eb-budget"));
		// The page id is reused per form key from the page cache, and is also stored under
		// "pageId" so sendMsg can push selections into this dialog.
		formShowParameter.setPageId(this.getPageIdAndCache(this.getPageCache(), "eb_template_floatsetting"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "callBack4FloatSetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		// sendMsg uses this id to push each new selection to the open float dialog.
		this.getPageCache().put("pageId", formShowParameter.getPageId());
		getView().showForm(formShowParameter);
		// The toolbar stays disabled until "callBack4FloatSetting" re-enables it in
		// closedCallBack.
		getView().setEnable(false,"toolbarap");
	}

	/**
	 * 保存
	 */
	protected void handleSaveEvent() {
		// Same rule as in beforeItemClick: saving runs only from the style tab, otherwise the
		// style tab is activated and "dosave" defers the save.
		if ("tab_style".equals(getPageCache().get("tab_current_key"))) {
			invokeSaveEvent();
		} else {
			Tab reporttab = this.getControl("tab_view");
			reporttab.activeTab("tab_style");
			cacheTrueOrFalseFlag("dosave", true);
		}

	}

	/**
	 * 模板已有报表数据时，确认是否覆盖报表表样后再保存
	 */
	private void invokeSaveEvent() {
		// Checks whether reports were already generated from this template, using the template
		// field inherited from the base class.
		boolean hasReport = QueryServiceHelper.exists("eb_reportentity",
				new QFilter[] { new QFilter("model", "=", template.getModelId()),
						new QFilter("template", "=", template.getId()) });
		// With existing reports the user must confirm that their layout will be overwritten; a Yes
		// reply arrives in confirmCallBack as "actionSaveConfirm".
		if (hasReport) {
			getView().showConfirm(ResManager.loadKDString("该模板已经有报表数据生成，保存模板将覆盖报表表样数据，是否继续？", "MultiViewTemplateProcess_68", "epm-eb-budget"), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("actionSaveConfirm", this));
		} else {
			invokeActionSaveConfirm();
		}
	}

	/**
	 * 获取前端spread的json，回调actionSave执行保存
	 */
	private void invokeActionSaveConfirm() {
		// The save itself runs later in actionSave, once the client returns its compressed spread
		// JSON.
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "actionSave");
		// The client reply is routed to the "invokeAction" callback with invokemethod
		// "actionSave".
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
	}

	/**
	 * With the thread-local noChangeType flag set by changePageViewDim, changes made while the
	 * panel is rebuilt are ignored. No further handling follows after the super call.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (ThreadCache.get("noChangeType") != null) {
			return;
		}
	}

	/**
	 * Handles the confirmation dialogs opened by this plugin, keyed by callback id. Only a Yes
	 * result, where checked, performs the action.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String key = e.getCallBackId();
		switch (key) {
			case "deletearea_comfirm": // 删除区域弹出确认窗口
				if (e.getResult() == MessageBoxResult.Yes) {
					// 清除区域单元格设置信息
					deleteAreaRelaSetting();
				}
				break;
			// Raised by beforeClosed. Both branches set "close_window" and drop "formulaedit", so
			// the next close attempt is not prompted again.
			case "save_comfirm": // 关闭弹出保存确认窗口
				// After a successful save actionSave checks this flag and closes the view.
				this.cacheTrueOrFalseFlag("close_window", true);
				// Removing the pending formula edit keeps beforeClosed from prompting again when
				// the view closes.
				this.getPageCache().remove("formulaedit");
				if (e.getResult() == MessageBoxResult.Yes) {
					this.handleSaveEvent();
				} else {
					this.getView().close();
				}
				break;
			// Yes opens the area-setting float to define the replacement area.
			case "resetarea_comfirm": // 重置区域信息
				if (e.getResult() == MessageBoxResult.Yes) {
					this.openFloat("area");
				}
				break;
			case "repair_scenario":
				if (e.getResult() == MessageBoxResult.Yes) {
					repairNoneDimTemplate();
				}
				break;
			// Yes requests the client spread JSON, which continues the save in actionSave.
			case "actionSaveConfirm":
				if (e.getResult() == MessageBoxResult.Yes) {
					// 保存执行
					invokeActionSaveConfirm();
				}
			default:
				break;
		}

	}

	/**
	 * Applies the area chosen in the area-setting dialog and records the outcome as "true" or
	 * "false" under "areasetting". Several overlapped areas are merged into one new area; no
	 * overlap adds a new area; one overlap is resized in place.
	 */
	private void handleAreaSettingEvent() {
		if (this.getSpreadSelector() == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择单元格范围，再进行设置。", "MultiViewTemplateProcess_26", "epm-eb-budget"));
			// Without a selector there is nothing to apply, so the area-setting flag is marked
			// failed.
			this.getPageCache().put("areasetting", "false");
		} else {
			// 判断该区域是否有涉及到区域对象
			List<AreaRangeEntry> entries = getTemplateModel().findOverlapAreaByAreas(this.getSelectorRect());
			// Overlap is decided against template entries, not spread positions.
			boolean isMoreOne = entries.size() > 1;
			// 如果选择的区域涉及到区域对象数量大于1 去除涉及到的区域对象并且新增区域对象
			if (isMoreOne) {
				entries.forEach(area -> {
					PositionInfo ps1 = new PositionInfo(area.getStartPosition(), area.getAreaRange());
					// The stored PositionInfo equal to the entry is looked up, since only that
					// instance can be removed from the area manager.
					ps1 = getSpreadModel().getAreaManager().searchStorePositionInfo(ps1);
					if (ps1 != null) {
						getSpreadModel().getAreaManager().removeArea(ps1);
						// 清除遗留单元格色彩信息(交叉清除)
						cleanCrossCellInfo(ps1.getAreaRange());
					}
					// The template entry is removed even when no spread position was found for it.
					getTemplateModel().getAreaRangeEntries().remove(area);
				});
				// One new area spanning the selection replaces all removed ones, with the
				// selection's start as data start.
				AreaRangeEntry newArea = this.addArea2TemplateModel();
				PositionInfo newps = new PositionInfo(newArea.getStartPosition(), newArea.getAreaRange());
				// New and resized areas are flagged split; hasSplit later passes this state to the
				// dimension-setting dialog.
				newps.setSplit(true);
				getSpreadModel().getAreaManager().addArea(newps, null, null);
				this.getTemplateModel().getAreaRangeEntries().add(newArea);
			} else {
				// 判断该区域是否已经设置 根据区域判断
				PositionInfo ps = this.getOverlapPosition(this.getSelectorRect());
				// ps is null when the selection overlaps no stored position, so a fresh area is
				// added to both models.
				if (ps == null) {
					AreaRangeEntry areaEntry = this.addArea2TemplateModel();
					// 新增区域信息
					this.getTemplateModel().getAreaRangeEntries().add(areaEntry);
					PositionInfo newps = new PositionInfo(areaEntry.getStartPosition(), areaEntry.getAreaRange());
					newps.setSplit(true);
					getSpreadModel().getAreaManager().addArea(newps, null, null);
				} else {
					//非重叠区域切割
					String area = this.getSelectorRect();
					//切割后，数据开始位置
					int[] startPosXY = ExcelUtils.pos2XY(this.getSpreadSelector().getStartPosition());
					// Inside the selection, cells off the new start row and start column lose
					// their bindings and value; cells marked not_cross lose them wherever they are
					// in the selection. Header cells on the new start row and column keep their
					// members.
					SpreadUtils.cleanCellInfoBySpecifiedArea(getEffectiveSheet(), area, cell -> {
						// For example, with new start B2, a cell in row 2 or column B is kept
						// unless it is marked not_cross.
						if (!(cell.getRow() == startPosXY[1] || cell.getCol() == startPosXY[0]) && ExcelUtils.isOverlap(this.getSelectorRect(), String.join(":", cell.getExcelAxis(), cell.getExcelAxis())) ||
								cell.getUserObject("not_cross", false) ) {
							cell.clearAllUserObject();
							cell.setValue(null);
							cell.setMdDataDomain(false);
						}
					});
					// 更新区域信息
					ps.getBasePoints().clear();
					// Float base points are dropped, then start and range are updated in the
					// spread position.
					ps.setStartPosition(this.getSpreadSelector().getStartPosition());
					ps.setAreaRange(area);
					ps.setSplit(true);
					// The single overlapping template entry is updated to the same start and range
					// as the spread position.
					AreaRangeEntry areaEntry = entries.get(0);
					// 在原有数据的基础上更新为当前选中的区域
					areaEntry.setStartPosition(this.getSpreadSelector().getStartPosition());
					areaEntry.setAreaRange(this.getSelectorRect());
				}
			}
			// Both models are cached on every successful path, and the success message shows the
			// new data start position.
			this.cacheSpreadModel();
			this.cacheTemplateModel();
			this.getView().showSuccessNotification(ResManager.loadResFormat("数据开始位置[%1]设置成功。", "MultiViewTemplateProcess_27", "epm-eb-budget", this.getSpreadSelector().getStartPosition()));
			// Marks the area setting as applied for later requests in this page.
			this.getPageCache().put("areasetting", "true");
		}
	}

	/**
	 * Wipes value, data-domain flag and every user object on each cell of the given range,
	 * including bound members and combination data.
	 */
	private void cleanCrossCellInfo(String area) {
		SpreadUtils.cleanCellInfoBySpecifiedArea(getEffectiveSheet(), area, cell -> {
			cell.setValue(null);
			cell.setMdDataDomain(false);
			cell.clearAllUserObject();
		});
	}

	/**
	 * Builds an entry from the current selection but does not add it; callers add it to the
	 * template model themselves.
	 */
	private AreaRangeEntry addArea2TemplateModel(){
		AreaRangeEntry area = new AreaRangeEntry(this.getTemplateModel());
		area.setAreaRange(this.getSpreadSelector().getRect());
		area.setStartPosition(this.getSpreadSelector().getStartPosition());
		return area;
	}

	/**
	 * Returns true only when the selection overlaps no area; weave info must be placed outside
	 * data areas.
	 */
	private boolean checkDataPositionSettingCondition2() {
		AreaRangeEntry e = this.getOverlapAreaRange(this.getSpreadSelector().getRect());
		if (e != null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择区域外的单元格后重试。", "MultiViewTemplateProcess_29", "epm-eb-budget"));
			return false;
		}
		return true;
	}

	/**
	 * Member setting needs at least one area, a selection inside one, and a data start position on
	 * that area. Each failed check shows a tip and returns false.
	 */
	private boolean checkMembSettingConditional() {
		if (this.getTemplateModel().getAreaRangeEntries().size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先设置区域!", "MultiViewTemplateProcess_30", "epm-eb-budget"));
			return false;
		}
		AreaRangeEntry e = this.getOverlapAreaRange(this.getSpreadSelector().getRect());
		if (e == null) {
			this.getView().showTipNotification(ResManager.loadKDString("选择位置未设置区域信息。", "MultiViewTemplateProcess_31", "epm-eb-budget"));
			return false;
		}
		if (StringUtils.isEmpty(e.getStartPosition())) {
			this.getView().showTipNotification(ResManager.loadKDString("未设置数据开始位置，请设置。", "MultiViewTemplateProcess_32", "epm-eb-budget"));
			return false;
		}
		return true;
	}

	/**
	 * 返回与选择区域重叠的第一个区域设定
	 *
	 * @param tarArea ‘A1:B2’这种格式
	 */
	private AreaRangeEntry getOverlapAreaRange(String tarArea) {
		// Returns the first overlapping entry in list order, or null when none overlaps.
		for (AreaRangeEntry e : this.getTemplateModel().getAreaRangeEntries()) {
			if (ExcelUtils.isOverlap(e.getAreaRange(), tarArea)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * 判断单元格是否位于所在区域的数据开始行或开始列上
	 *
	 * @param r 行坐标
	 * @param c 列坐标
	 */
	private boolean isOnRowOrColSetting(int r, int c) {
		// The single cell as a one-cell range, so it can be tested with the area overlap lookup.
		String area = ExcelUtils.xy2Pos(c, r) + ":" + ExcelUtils.xy2Pos(c, r);
		PositionInfo p = this.getOverlapPosition(area);
		if (p != null) {
			int[] startXY = ExcelUtils.pos2XY(p.getStartPosition());
			// The end cell is the second half of the area range.
			int[] endXY = ExcelUtils.pos2XY(p.getAreaRange().split(":")[1]);
			// True on the start column from start row to end row, or on the start row from start
			// column to end column. For area B2:E6 with start B2, cells B4 and D2 qualify while C4
			// does not.
			if ((startXY[0]==c && startXY[1] <= r && endXY[1] >= r)
					|| (startXY[1] == r && c >= startXY[0] && c <= endXY[0])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 保存
	 */
	public void actionSave(String spreadJson) {

		// Client callback that performs the save with the compressed spread JSON. The steps run in
		// order: checks, sheet renaming and locking, building report data on a copy, correcting
		// formulas, a uniqueness check, then a transactional replace.
		TemplateModel template = this.getTemplateModel();
		// Dimensions added to the model since the last setup must be configured first; saving
		// stops with a tip.
		if (!TemplateDimSettingUtil.checkDimension(this, template)) {
			this.getView().showTipNotification(ResManager.loadKDString("出现新增的维度，请查看维度设置选择新维度成员。", "MultiViewTemplateProcess_33", "epm-eb-budget"));
			return;
		}
		// The unit string must be an integer string; initUnitInfo defaults it to "0".
		getEffectiveSheet().putUserObject("dataunit", Integer.parseInt(template.getDataUnit()));
		template.setModifierId(this.getUserId());
		template.setModifyTime(this.getCurrentSysTime());
		// An empty client JSON keeps the spread JSON stored earlier.
		if (StringUtils.isNotEmpty(spreadJson)) {
			// 前端spread的json
			template.setSpreadJson(spreadJson);
		}

		// Decoded once more here to walk the sheets; a null JSON would leave object null.
		JSONObject object = this.toJsonObject(spreadJson);
		assert object != null;
		JSONObject sheets = (JSONObject) object.get("sheets");
		String temName = getTemplateModel().getName();
		int i = 0;
		// Iterates over a copy because sheets are renamed in the live object inside the loop.
		for (Map.Entry<String, Object> entry : new ArrayList<>(sheets.entrySet())) {
			// The first sheet gets the template name and later sheets get the name plus a number.
			// For template name "T" with three sheets: "T", "T2", "T3".
			String sheetName = i++ == 0 ? temName : temName + i;
			JSONObject sheet = (JSONObject) entry.getValue();
			JSONObject data = (JSONObject) sheet.get("data");
			JSONObject dataTable = (JSONObject) data.get("dataTable");
			// Lock flags from each sheet's dataTable are copied onto model sheet 0, the only sheet
			// the model holds.
			this.setTemplateLockedCellStatus(dataTable);
			// 判断当前标签名称是否一致，不一致覆盖之并且删除原来的页签信息
			if (!entry.getKey().equals(sheetName)) {
				// A renamed sheet is removed and re-added under the new key, which moves it to the
				// end of the ordered JSON.
				sheets.remove(entry.getKey());
				sheets.put(sheetName, ObjectUtils.clone(entry.getValue()));
			}
			JSONObject name = (JSONObject) sheets.get(sheetName);
			name.put("name", sheetName);
		}
		// Runs after renaming, because it looks the sheet up by the template name.
		this.lockStyleCellB4Save(sheets);
		// Keeps the model sheet name in step with the renamed client sheet.
		getSpreadModel().getBook().getSheet(0).setSheetName(temName);
		// 去除公式单元格报表公式，保存后端的spreadJson
		String rptjson = TempFormulaUtil.removeAccFormula(this.getSpreadModel(), object);
		// The report-side spread JSON is derived from both the model and the parsed client JSON by
		// TempFormulaUtil.removeAccFormula.
		template.setRptSpreadJson(rptjson);
		// The builder works on a deserialized copy, so its changes stay out of the cached spread
		// model; the copy is also used for formula correction and report data.
		String serial = getSpreadModelSerial();
		SpreadManager spreadCopy = JsonSerializerUtil.toSpreadManager(serial);
		FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(spreadCopy,
				template);
		// Builds the report structure on the copy with the flags true and false.
		builder.doBuildReport(true, false);
		// Year-variable positions collected in MAPPOS are saved with the template.
		template.setVarJson(this.getPageCache().get("mapposforeb"));
		template.setVarBase(this.getTemplateModel().getVarBase());
		// A template with no effective date is new: it starts at the model's begin date with
		// status "0".
		if (template.getEffectiveDate() == null) {
			template.setEffectiveDate(EntityVersioningUtil.getModelBeginDate(this.getModelId()));
			template.setStatus("0");// 没有生效日期，说明新模板
		}
		// A true result means formulas on invalid cells were cleared and a new save was already
		// started, so this pass stops without writing.
		if (this.correctAcctCellLeaf(spreadCopy)) {
			return;
		}
		// Number uniqueness: same model, same number, a different id, excluding the template types
		// returned by getWPTypes.
		QFilter filter = new QFilter("model", "=", template.getModelId());
		filter = filter.and(new QFilter("number", "=", template.getNumber()))
				.and(new QFilter("id", "!=", template.getId()));
		filter = filter.and("templatetype", "not in", TemplateTypeEnum.getWPTypes());

		String templateentity = "eb_templateentity_bg";
		// Both branches use the same entity name.
		String appnum = this.getView().getFormShowParameter().getAppId();
		if (ApplicationTypeEnum.BGMD.getAppnum().equals(appnum)) {
			templateentity = "eb_templateentity_bg";
			filter.and("id", "!=", template.getId());
		}
		// A duplicate number stops the save with a tip and leaves everything unsaved.
		boolean exists = QueryServiceHelper.exists(templateentity, new QFilter[] { filter });
		if (exists) {
			this.getView().showTipNotification(ResManager.loadResFormat("同一体系下已经存在编码为%1的模板!", "MultiViewTemplateProcess_34", "epm-eb-budget", template.getNumber()));
		} else {
			// Must run before saveQuote, since it fills dimAndMem, which saveQuote reads.
			this.ScanSpreadMemberFill2TemplateModel(this.getSpreadModel(), spreadCopy, template);
			template.setData(getSpreadModelSerial());
			// Dynamic or fixed type is recomputed on each save.
			template.setTemplateType(findTemplateType(spreadCopy).getType());
			// Templates saved by dimension keep the built copy as report data; others keep the
			// serialized model taken before building.
			if(template.isSaveByDim()) {
				// 按维度保存序列化到RptData
				template.setRptData(getSpreadModelSerial(spreadCopy));
			}else {
				template.setRptData(serial);
			}

			// t is generated before the template data is reset inside the transaction and supplies
			// the id, creator and entity type below.
			DynamicObject t = template.genDynamicObject();
			// Caches the whole template model before the database is written.
			TemplateServiceHelper.cacheTemplateWholeModel(new TemplateModel[] { template });
			// Must run before the write, so a template whose catalog no longer exists is moved
			// under the model's root catalog.
			checkTemplateCatalogExist(t);
			// Any failure inside marks the transaction for rollback and is rethrown, so delete,
			// save and follow-up writes commit together or not at all.
			try (TXHandle tx = TX.required("eb_template_save")) {// 使用事务
				try {
					long templateid = t.getLong("id");

					// The original creation time is read before the row is deleted; with no row,
					// as for a new template, the current time is used.
					DataSet dataSet = DB.queryDataSet("getEBTemplateCreattime", DBRoute.of("epm"), "select fcreatetime from t_eb_ebtemplate where fid = ? ", new Object[]{templateid});
					Date fcreatetime = TimeServiceHelper.now();
					while (dataSet.hasNext()) {
						// 取原模板的创建时间
						Row next = dataSet.next();
						fcreatetime = next.getDate("fcreatetime");
					}
					dataSet.close();


					// The stored template is replaced rather than updated: deleted by primary key,
					// then saved again.
					BusinessDataWriter.delete(t.getDataEntityType(), new Object[] { t.getPkValue() });
					// 按维度分配中保存了具体的维度成员取消选择范围，后台删除
					this.autoDispenseTemplateRecord(templateid);
					// eb模板重新设定
					template.setData(JsonSerializerUtil.toJson(this.getSpreadModel()));
					// The saved object is regenerated after template data was reset to the JSON of
					// the live spread model.
					BusinessDataWriter.save(t.getDataEntityType(), new Object[] { template.genDynamicObject() });
					// 保留原创建人和创建时间
					DB.execute(DBRoute.of("epm"),"update t_eb_ebtemplate set fcreatorid = "+t.getLong("creator")+" ,fcreatetime = ? where fid = ?",new Object[]{fcreatetime,templateid});
					// Follow-up writes in the transaction: beginning-period dimension rows, report
					// sync, member references, and for templates not saved by dimension the
					// default organization assignment when model parameter CM016 is on.
					this.saveBopOfTemplate(templateid);
					// The default implementation copies report data to existing reports in EPM
					// applications.
					this.afterSaveTemplate((Long) t.getPkValue());
					// 引用保存
					saveQuote((Long) t.getPkValue(), template);

					// 非按维度保存时，根据参数CM016执行默认分配
					if (!template.isSaveByDim()) {
						// CM016 is read as a boolean for this model.
						boolean flag = ConfigServiceHelper.getBoolParam(getModelId(), "CM016");
						if (flag) {
							// 执行默认分配
							this.defautDistribu();
						}
					}

				} catch (Throwable e1) {
					// markRollback is needed because the try-with-resources close would otherwise
					// end the transaction normally.
					tx.markRollback();
					throw e1;
				}
			}
			// Runs after the commit, marking every cell unchanged so beforeClosed no longer sees
			// pending edits.
			SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(),false);
			// Writes the mirror row in eb_templateentity_bg only for template types "0" and "1" in
			// the BGMD application.
			this.saveOneIntoEbTemplate(t);
			// The pending formula-edit marker is cleared because the save succeeded.
			this.getPageCache().remove("formulaedit");
			this.cacheTemplateModel();
			this.cacheSpreadModel();
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiViewTemplateProcess_36", "epm-eb-budget"));
			// Set when the save was started from the close prompt, so the form closes after
			// saving.
			if (this.isTrueFlagInCache("close_window")) {
				this.getView().close();
			}

		}
	}

	/**
	 * 去掉前缀后解压文本，转为保持字段顺序的JSONObject
	 */
	private JSONObject toJsonObject(String orignalJson) {
		// Null in, null out.
		if (orignalJson == null) {
			return null;
		}
		// 去掉前6个字符后Base64解码并解压
		orignalJson = orignalJson.substring(6);
		// The first six characters are dropped, then the rest is Base64-decoded, GZIP-uncompressed
		// and read as UTF-8 text.
		String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(orignalJson)), java.nio.charset.StandardCharsets.UTF_8);
		// OrderedField keeps key order while parsing, so sheets and cells keep their client order.
		LinkedHashMap<String, Object> orderedJsonObject = JSON.parseObject(ssjson, LinkedHashMap.class,
				Feature.OrderedField);
		// The true argument makes the JSONObject ordered, so the copied map keeps that order.
		JSONObject dataier123 = new JSONObject(true);

		dataier123.putAll(orderedJsonObject);
		return dataier123;
	}

	/**
	 * 设置锁定状态
	 */
	private void setTemplateLockedCellStatus(JSONObject dataTable) {
		// Copies each cell's style "locked" flag from one client dataTable into the model cell's
		// user object. A null table does nothing.
		if (dataTable == null) {
			return;
		}

		// Only model cells that exist are visited, so lock flags on client-only cells are not
		// copied.
		getSpreadModel().getBook().getSheet(0).iteratorCells(c -> {
			if (c == null) {
				return;
			}
			// Table keys are row and column indexes as strings.
			JSONObject rowCells = (JSONObject) dataTable.get(c.getRow() + "");
			if (rowCells == null || rowCells.get(c.getCol() + "") == null) {
				return;
			}
			JSONObject cell = (JSONObject) rowCells.get(c.getCol() + "");

			if (cell == null || cell.get("style") == null) {
				return;
			}
			// Only inline style objects carry a lock flag here; styles stored in any other form
			// are skipped.
			if (cell.get("style") instanceof JSONObject) {/* JSONObject */
				JSONObject style = (JSONObject) cell.get("style");
				if (style == null || style.get("locked") == null) {
					return;
				}
				boolean locked = (Boolean) style.get("locked");
				c.getUserObject().put("locked", locked);

			}
		});
		// Caches even when no flag changed.
		cacheSpreadModel();
	}

	/**
	 * 数据区和浮动区以外有数据的单元格全部锁定
	 */
	public void lockStyleCellB4Save(JSONObject sheets) {
		// Only for EPM forms. It marks as locked every non-empty client cell outside all data
		// areas and float ranges, on model sheet 0.
		if (!isEPM()) {
			return;
		}
		TemplateModel templateModel = this.getTemplateModel();
		// The sheet is found by the template name given to it by actionSave's renaming loop.
		JSONObject currentSheet = sheets.getJSONObject(templateModel.getName());
		if (currentSheet == null) {
			return;
		}
		JSONObject currentTable = currentSheet.getJSONObject("data").getJSONObject("dataTable");
		if (currentTable == null) {
			return;
		}
		List<AreaRangeEntry> areaRangeEntries = this.getTemplateModel().getAreaRangeEntries();
		// Without data areas nothing is locked.
		if (areaRangeEntries.isEmpty()) {
			return;
		}
		// Covered cells are stored as "row_col" keys. An area B2:C3 adds four keys, one per row
		// and column pair.
		Set<String> dataRangePoint = new HashSet<>();
		for (AreaRangeEntry range : areaRangeEntries) {
			String area = range.getAreaRange();
			String[] areas = area.split(":");
			Point startPoint = ExcelUtils.pos2Point(areas[0]);
			Point endPoint = ExcelUtils.pos2Point(areas[1]);
			for (int y = startPoint.y; y <= endPoint.y; y++) {
				for (int x = startPoint.x; x <= endPoint.x; x++) {
					dataRangePoint.add(y + "_" + x);
				}
			}
		}
		// Float ranges are excluded too, even where they lie outside their area's range.
		for (PositionInfo positionInfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			for (BasePointInfo floatInfo : positionInfo.getBasePoints()) {
				String floatRange = floatInfo.getDynaRange();
				Point startPoint = ExcelUtils.pos2Point(floatRange.split(":")[0]);
				Point endPoint = ExcelUtils.pos2Point(floatRange.split(":")[1]);
				for (int y = startPoint.y; y <= endPoint.y; y++) {
					for (int x = startPoint.x; x <= endPoint.x; x++) {
						dataRangePoint.add(y + "_" + x);
					}
				}
			}
		}
		// 需要锁定的单元格
		List<String> lockedCellInfo = new LinkedList<>();
		// Every cell entry in the client table outside the covered set, except null ones, is
		// collected for locking.
		JSONObject data = null;
		for (Iterator<Map.Entry<String, Object>> iterator = currentTable.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, Object> entry = iterator.next();
			String rowIndex = entry.getKey();
			for (Iterator<Map.Entry<String, Object>> colIterator = ((JSONObject) entry.getValue()).entrySet()
					.iterator(); colIterator.hasNext();) {
				Map.Entry<String, Object> colEntry = colIterator.next();
				String colIndex = colEntry.getKey();
				String pointStr = rowIndex + "_" + colIndex;
				// The key uses the same row and column indexes as the table keys, so one set
				// lookup decides coverage.
				if (dataRangePoint.contains(pointStr)) {
					continue;
				}
				data = (JSONObject) colEntry.getValue();
				if (data == null) {
					continue;
				}
				lockedCellInfo.add(pointStr);
			}
		}
		// Locks go to the model; cells missing there are skipped.
		Sheet sheet = this.getSpreadModel().getBook().getSheet(0);
		for (String rowcolStr : lockedCellInfo) {
			String[] strs = rowcolStr.split("_");
			int row = Integer.parseInt(strs[0]);
			int col = Integer.parseInt(strs[1]);
			Cell cell = sheet.getCell(row, col);
			if (cell != null) {
				cell.getUserObject().put("locked", Boolean.TRUE);
			}
		}
		// The model is re-cached only if some cell was locked.
		if (!lockedCellInfo.isEmpty()) {
			cacheSpreadModel();
		}

	}

	/**
	 * 添加默认的组织分配方案
	 */
	private void defautDistribu() {
		// Creates the default organization assignment for this template only if none exists yet,
		// so repeated saves do not duplicate it.
		QFilter qf = new QFilter("model", "=", this.getModelId()).and("template", "=",
				Long.valueOf(this.template.getId()));
		// 分配是否已存在
		DynamicObject dis = QueryServiceHelper.queryOne("eb_distributionentity", "id", new QFilter[] { qf });
		// The existing-assignment check runs before any lookup of the organization root.
		if (null == dis) {
			// The organization member numbered "Entity" in this model is the assigned member;
			// without it nothing is saved.
			QFilter orgqf = new QFilter("model", "=", this.getModelId()).and("number", "=", "Entity");
			DynamicObject org = QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter[] { orgqf });
			if (null != org) {
				// The new row sets model, template, member, range value VALUE_40 and a localized
				// label.
				DynamicObject dd = BusinessDataServiceHelper.newDynamicObject("eb_distributionentity");
				dd.set("model", this.getModelId());
				dd.set("template", this.template.getId());
				dd.set("entity", org.get("id"));
				dd.set("memrangdecombo", RangeEnum.VALUE_40.getValue());
				dd.set("textname", ResManager.loadKDString("组织", "MultiViewTemplateProcess_37", "epm-eb-budget"));
				SaveServiceHelper.save(new DynamicObject[] { dd });
			}
		}
	}

	/**
	 * Clears formulas on data-area cells that cannot hold them. It returns true after clearing,
	 * having updated model and client and started a new save. First cells of floats whose fixed
	 * members are all valid keep their formulas.
	 */
	private boolean correctAcctCellLeaf(SpreadManager spreadCopy) {
		Set<PositionInfo> infos = spreadCopy.getAreaManager().getPostionInfoSet();
		// No areas means nothing to check and the save continues.
		if (infos.isEmpty())
			return false;
		Recorder<Boolean> rtFlag = new Recorder<>(false);
		// Non-leaf or label member numbers per dimension number; a formula on a cell bound to any
		// of them is removed.
		Map<String, Set<String>> map = getViewPointRowColNotLeafDimMem();
		Set<Point> firstfloatCells = Sets.newHashSet();
		// Page and page-property dimensions plus viewpoint dimensions are subtracted from the
		// model's dimension count.
		int pSize = this.getTemplateModel().getPagePropEntries().size()
				+ this.getTemplateModel().getPageDimensionEntries().size();
		int vSize = this.getTemplateModel().getViewPointDimensionEntries().size();
		int dimSize = DimensionServiceHelper.getDimensionNumListByModel(this.getModelId()).size(); // 系统维度个数
		// Number of row and column dimensions a fully bound cell has. For example, 10 model
		// dimensions with 2 page and 3 viewpoint leave 5.
		Recorder<Integer> rowColSize = new Recorder<Integer>(dimSize - pSize - vSize);
		List<String> areas = new ArrayList<>(infos.size());
		for (PositionInfo info : infos) {
			areas.add(info.getAreaRange());
			String[] parea = info.getAreaRange().split(":");
			int[] pstartXY = ExcelUtils.pos2XY(parea[0]);
			int[] pendXY = ExcelUtils.pos2XY(parea[1]);
			// For each float, the cells on its first row or column whose fixed members are all
			// valid are recorded and skip formula clearing.
			for (BasePointInfo baseInfo : info.getBasePoints()) {
				Map<Integer, List<IDimMember>> rcMems = baseInfo.getFixMemberPosition();
				String[] area = baseInfo.getDynaRange().split(":");
				int[] startXY = ExcelUtils.pos2XY(area[0]);
				// Direction 1 walks the area's rows and keeps the float's start column. Index i
				// minus the area's start row selects that row's fixed members.
				if (baseInfo.getDirect() == 1) {

					for (int i = pstartXY[1]; i <= pendXY[1]; i++) {
						boolean isClear = false;
						// A float with no fixed members at all keeps no cell on its first column.
						if (rcMems.size() == 0) {
							isClear = true;
						}
						// A non-leaf or label member anywhere in the row's fixed members
						// disqualifies that row.
						if (rcMems.get(i - pstartXY[1]) != null) {
							for (IDimMember iDimMember : rcMems.get(i - pstartXY[1])) {
								String dimNum = iDimMember.getDimension().getNumber();
								String memNum = iDimMember.getNumber();
								// map has an entry only for dimensions used in viewpoint, row or
								// column settings.
								if (map.get(dimNum).contains(memNum)) {// 需要清除的公式
									isClear = true;
									break;
								}
							}
						}
						// For example, an area starting at row 2 with a float starting in column D
						// keeps D2, D3 and so on for each valid row.
						if (!isClear) {
							firstfloatCells.add(new Point(startXY[0], i));
						}
					}
					continue;
				}
				// Other directions walk the area's columns and keep the float's start row, using
				// the column offset.
				for (int i = pstartXY[0]; i <= pendXY[0]; i++) {
					boolean isClear = false;
					if (rcMems.size() == 0) {
						isClear = true;
					}
					if (rcMems.get(i - pstartXY[0]) != null) {
						for (IDimMember iDimMember : rcMems.get(i - pstartXY[0])) {
							String dimNum = iDimMember.getDimension().getNumber();
							String memNum = iDimMember.getNumber();
							if (map.get(dimNum).contains(memNum)) {// 需要清除的公式
								isClear = true;
								break;
							}
						}
					}
					if (!isClear) {
						firstfloatCells.add(new Point(i, startXY[1]));
					}
				}
			}

		}
		// Both lists are filled while scanning the copy and sent to the client in two batches.
		Set<Point> clearCells = Sets.newHashSet();
		List<Map<String, Object>> fCellValues = new ArrayList<>();
		List<Map<String, Object>> vCellValues = new ArrayList<>();
		// Only cells with a formula inside some area are candidates, and kept float cells are
		// skipped.
		spreadCopy.getBook().getSheet(0).iteratorCells(cell -> {
			if (!StringUtils.isEmpty(cell.getFormula())) {
				// 只处理数据区的单元格
				boolean isInarea = false;
				// Every area is tested; the cell is processed if any area contains it.
				for (String a : areas) {
					if (ExcelUtils.isOverlap(a, ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()))) {
						isInarea = true;
					}
				}
				if (!isInarea) {
					return;
				}
				Point p = new Point(cell.getCol(), cell.getRow());
				// Kept first float cells are never cleared here.
				if (firstfloatCells.contains(p)) {
					return;
				}
				// A fully bound cell is cleared only if one of its members is non-leaf or label;
				// otherwise its formula stays.
				if (cell.getMemberFromUserObject() != null
						&& cell.getMemberFromUserObject().size() == rowColSize.getRecord()) {
					for (IDimMember member : cell.getMemberFromUserObject()) {
						if (map.get(member.getDimension().getNumber()).contains(member.getNumber())) {
							clearCells.add(new Point(cell.getCol(), cell.getRow()));
							this.formulaSetting(cell.getRow(), cell.getCol(), null, fCellValues);
							vCellValues.add(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
							cell.setFormula(null);
							cell.setValue(null);
							rtFlag.setRecord(true);
							return;
						}
					}
					return;
				}
				// A formula cell in an area that is partly bound or unbound is always cleared.
				clearCells.add(new Point(cell.getCol(), cell.getRow()));
				this.formulaSetting(cell.getRow(), cell.getCol(), null, fCellValues);
				vCellValues.add(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
				cell.setFormula(null);
				cell.setValue(null);
				rtFlag.setRecord(true);
			}
		});

		// Clearing happened on the copy, so the same cells are cleared on the live model before
		// caching and updating the client.
		if (!fCellValues.isEmpty()) {
			// 统一清理公式
			this.getSpreadModel().getBook().getSheet(0).iteratorCells(cell -> {
				Point p = new Point(cell.getCol(), cell.getRow());
				if (clearCells.contains(p)) {
					cell.setFormula(null);
					cell.setValue(null);
				}
			});
			// The live model is cached before the client receives the formula and value clears.
			cacheSpreadModel();
			SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "template_spread", fCellValues);
			SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "template_spread",
					Lists.newArrayList(vCellValues));
			// The save is started again, now without the invalid formulas; the caller returns
			// because of the true result.
			invokeSaveEvent();
		}
		return rtFlag.getRecord();

	}

	/**
	 * 按维度编码返回视点维度和行列维度中非末级或纯标签成员的编码
	 */
	private Map<String, Set<String>> getViewPointRowColNotLeafDimMem() {

		// Keyed by dimension number. A dimension used in several places is queried again and its
		// set replaced with the same result.
		Map<String, Set<String>> map = Maps.newHashMapWithExpectedSize(16);
		// The filter selects members of this model that are non-leaf or stored as labels.
		QFBuilder qf = new QFBuilder("model", "=", this.getModelId());
		qf.add(new QFilter("isleaf", "=", Boolean.FALSE)
				.or(new QFilter("storagetype", "=", StorageTypeEnum.LABEL.getOIndex())));
		// Viewpoint dimensions are included, so viewpoint members can be checked too.
		for (ViewPointDimensionEntry views : getTemplateModel().getViewPointDimensionEntries()) {
			Dimension dimension = views.getDimension();
			DynamicObjectCollection doc = QueryServiceHelper.query(dimension.getMemberEntityNumber(), "number",
					qf.toArray());
			Set<String> numbers = Sets.newHashSet();
			for (DynamicObject dy : doc) {
				numbers.add(dy.getString("number"));
			}
			// Only member numbers are kept; lookups compare numbers.
			map.put(dimension.getNumber(), numbers);
		}

		// Row and column dimensions of every area are added after the viewpoint ones.
		for (AreaRangeEntry area : getTemplateModel().getAreaRangeEntries()) {
			for (ColDimensionEntry colDimEntry : area.getColDimEntries()) {
				Dimension dimension = colDimEntry.getDimension();
				DynamicObjectCollection doc = QueryServiceHelper.query(dimension.getMemberEntityNumber(), "number",
						qf.toArray());
				Set<String> numbers = Sets.newHashSet();
				for (DynamicObject dy : doc) {
					numbers.add(dy.getString("number"));
				}
				map.put(dimension.getNumber(), numbers);
			}

			for (RowDimensionEntry rowDimEntry : area.getRowDimEntries()) {
				Dimension dimension = rowDimEntry.getDimension();
				DynamicObjectCollection doc = QueryServiceHelper.query(dimension.getMemberEntityNumber(), "number",
						qf.toArray());
				Set<String> numbers = Sets.newHashSet();
				for (DynamicObject dy : doc) {
					numbers.add(dy.getString("number"));
				}
				map.put(dimension.getNumber(), numbers);
			}
		}
		return map;
	}

	/**
	 * If the template's catalog id no longer exists, the template is moved under the model's root
	 * catalog, the one with parent 0. A model without a root catalog stops the save with a
	 * business exception.
	 */
	private void checkTemplateCatalogExist(DynamicObject t) {
		Long templatecatalogid = t.getLong("templatecatalog");
		if (QueryServiceHelper.exists("eb_templatecatalog_bg", new QFilter[] { new QFilter("id", "=", templatecatalogid) }))
			return;
		// Root is the catalog with parent id 0 in the same model.
		QFilter rootqfilter = new QFilter("parent", "=", 0L);
		QFilter modelqfilter = new QFilter("model", "=", t.getLong("model"));
		DynamicObject root = QueryServiceHelper.queryOne("eb_templatecatalog_bg", "id", new QFilter[] { modelqfilter, rootqfilter });
		if (root == null)
			throw new KDBizException(ResManager.loadKDString("模板分类数据异常，请联系管理员修复数据。","MultiViewTemplateProcess_38", "epm-eb-budget"));
		templatecatalogid = root.getLong("id");
		t.set("templatecatalog", templatecatalogid);
	}

	/**
	 * Writes a copy of the six savefields columns into eb_templateentity_bg, replacing any row
	 * with the same id. This happens only for template types "0" and "1" in the BGMD application,
	 * and outside the save transaction.
	 */
	private void saveOneIntoEbTemplate(DynamicObject t) {
		String templatetype = t.getString("templatetype");
		// Other template types are not mirrored.
		if (!"0".equals(templatetype) && !"1".equals(templatetype))
			return;
		// Only the BGMD application keeps this copy.
		if (!ApplicationTypeEnum.BGMD.getAppnum().equals(this.getView().getFormShowParameter().getAppId()))
			return;
		DynamicObject templateobj = ORM.create().newDynamicObject("eb_templateentity_bg");
		// Only id, model, catalog, type, number and name are copied.
		for (String savefield : savefields) {
			templateobj.set(savefield, t.get(savefield));
		}
		// Type "1" is stored as "3" in the copy; type "0" is copied unchanged.
		if ("1".equals(templatetype)) {
			templateobj.set("templatetype", "3");
		}
		// Deleted by id first, so the save writes a fresh row instead of failing on an existing
		// one.
		DeleteServiceHelper.delete("eb_templateentity_bg",
				new QFilter[] { new QFilter("id", "=", Long.valueOf(templateobj.getLong("id"))) });
		SaveServiceHelper.save(new DynamicObject[] { templateobj });

		// Outside the EB application the template's reports are locked again after saving.
		if (!this.isEb()) {
			this.lockReport();
		}
	}

	/**
	 * 保存模板引用的维度成员：扫描到的成员、页面维度成员和视图点成员
	 * @param templateId
	 * @param template
	 */
	private void saveQuote(Long templateId, TemplateModel template) {
		// Records which members the template uses: scanned cell members, page dimension members
		// and viewpoint members, sent in one call to MemberQuoteService. An empty template id
		// records nothing.
		if(IDUtils.isNull(templateId)){
			return;
		}
		List<MemberQuoteDao> quotes = new LinkedList<>();

		Long modelId = this.getModelId();
		// Dimensions and members are resolved from the model cache rather than queried.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		Map<String, kd.epm.eb.common.cache.impl.Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
		
		//维度成员，key为 维度编码_成员编码
		if(dimAndMem != null && !dimAndMem.isEmpty()){
			// Keys have the form dimension number, underscore, member number, split at the first
			// underscore. For "Account_1001" the dimension is "Account" and the member "1001";
			// keys without an underscore or starting with one are skipped.
			for(String dimKey : dimAndMem.keySet()){
				// Everything after the first underscore is treated as the member number.
				int index = dimKey.indexOf('_');
				if(index<=0) continue;
				String dimNumber = dimKey.substring(0, index);
				String memberNumber = dimKey.substring(index + 1);
				kd.epm.eb.common.cache.impl.Dimension dimension = dimensionMap.get(dimNumber);
				Member member = dimension.getMember(memberNumber);
				// Member numbers unknown to the cached dimension are skipped.
				if(member != null){
					quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(), MemberQuoteResourceEnum.Template, templateId));
				}
			}
		}

		//页面维度
		if(template.getPageDimensionEntries() != null){
			// A page dimension can carry both a member list and a single member; both go into one
			// ordered set without duplicates, one reference entry per dimension.
			for(PageDimensionEntry page : template.getPageDimensionEntries()){
				Set<Long> memberIds = new LinkedHashSet<>();
				if(page.getDimension() != null && page.getMembers() != null){
					for(kd.epm.eb.ebBusiness.template.model.Member _member : page.getMembers()){
						if(_member == null) continue;
						memberIds.add(_member.getId());
					}
				}
				// The single member is added after the list.
				if(page.getDimension() != null && page.getMember() != null){
					memberIds.add(page.getMember().getId());
				}
				// Page dimensions with no members add no reference.
				if(!memberIds.isEmpty()){
					quotes.add(new MemberQuoteDao(modelId,0L,Long.valueOf(page.getDimension().getId()),memberIds,MemberQuoteResourceEnum.Template,templateId));
				}
			}
		}

		//视图点
		if(template.getViewPointDimensionEntries() != null){
			// Viewpoint entries missing a dimension or member are skipped; the others add one
			// reference each.
			for(ViewPointDimensionEntry entry : template.getViewPointDimensionEntries()){
				if(entry.getDimension() == null || entry.getMember() == null) continue;
				quotes.add(new MemberQuoteDao(modelId, 0L, Long.valueOf(entry.getDimension().getId()), Long.valueOf(entry.getMember().getId()), MemberQuoteResourceEnum.Template,templateId));
			}
		}

		// Nothing is sent when no reference was collected.
		if(!quotes.isEmpty()){
			DispatchServiceHelper.invokeBizService("epm","eb","MemberQuoteService","save", new Object[]{quotes});
		}
	}

	/**
	 * 模板保存后的处理
	 * @param templateId 
	 */
	protected void afterSaveTemplate(Long templateId) {
		// Extension point called inside the save transaction; subclasses may replace the report
		// sync.
		afterSaveTemplateByEb(templateId);
	}

	/**
	 * 保存模板后，把模板的数据和spread同步到使用该模板的报表
	 */
	protected void afterSaveTemplateByEb(Long templateId) {
		// Only EPM application ids sync reports.
		String appId = this.getView().getFormShowParameter().getAppId();
		if(!AppUtil.isEpmAppId(appId)){
			return;
		}

		// Null or 0 ids are skipped.
		if(templateId == null || templateId == 0){
			return;
		}
		QFilter qFilter = new QFilter("id","=",templateId);
		// The stored report data and spread JSON are read back rather than taken from memory, so
		// reports get exactly what was written in this transaction.
		DynamicObject templateInfo = QueryServiceHelper.queryOne("eb_templateentity_bg", "rptdata, rptspreadjson", new QFilter[]{qFilter});
		String rptdata = templateInfo.getString("rptdata");
		String rptspreadjson = templateInfo.getString("rptspreadjson");

		// Every report row of this template gets the same data and spread JSON.
		String sql = "update t_eb_report set fdata = ?, fspreadjson = ? where ftemplateid = ?";
		DB.execute(BgBaseConstant.epm, sql,new Object[]{rptdata,rptspreadjson,templateId});
	}

	/**
	 * 判断模板类型：动态表或固定表
	 */
	private TemplateTypeEnum findTemplateType(SpreadManager spread) {
		// The type is decided from the live spread model via isDynamicReport; DYNA if dynamic,
		// otherwise FIX.
		TemplateTypeEnum type = TemplateTypeEnum.FIX;
		if (DynamicUtils.isDynamicReport(getSpreadModel())) {
			type = TemplateTypeEnum.DYNA;
		}
		return type;
	}

	/**
	 * 把视图点上的组织成员自动分配到当前的模板
	 * @param templateid
	 */
	private void autoDispenseTemplateRecord(long templateid){
		// Every viewpoint entry whose members come from the organization member tree is recorded
		// as an assignment of its member to this template.
		getTemplateModel().getViewPointDimensionEntries().forEach(e -> {
			if("epm_entitymembertree".equals(e.getDimension().getMemberEntityNumber())){
				DistrubutionRecordHelper.saveRecordForTemplateSetting(getModelId(),templateid,e.getMember().getId(),e.getMember().getName());
			}
		});
	}

	/**
	 * 扫描并获取所有的成员，并存储
	 * @param spread
	 * @param spreadCopy
	 * @param temp
	 */
	private void ScanSpreadMemberFill2TemplateModel(SpreadManager spread, SpreadManager spreadCopy,TemplateModel temp) {
		// The scan runs on the live models, while updaterule works on the copy.
		TemplateScanMemberService service = new TemplateScanMemberService(getSpreadModel(), getTemplateModel());
		service.scan();
		// Kept in the dimAndMem field for saveQuote later in the same save.
		dimAndMem = service.getDimAndMem();
		// Rules are updated on the copy used for report data.
		service.updaterule(spreadCopy);
		String spreadJson = temp.getSpreadJson();
		// Only when the scan produced formula changes and a spread JSON exists is the JSON
		// rebuilt.
		if(!service.getCellValues().isEmpty() && StringUtils.isNotEmpty(spreadJson)){
			// dealBase64Str prepares the stored string for the Base64 decode below.
			spreadJson = TempFormulaUtil.dealBase64Str(spreadJson);
			String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson)), java.nio.charset.StandardCharsets.UTF_8);
			LinkedHashMap<String, Object> orderedJsonObject = (LinkedHashMap<String, Object>) JSON.parseObject(ssjson,LinkedHashMap.class, Feature.OrderedField);
			JSONObject object = new JSONObject(true);
			object.putAll(orderedJsonObject);
			// The client receives the formula changes from the scan as well.
			SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "template_spread", service.getCellValues());
			// Rebuilt JSON is written back into the template's spread JSON.
			String json = TempFormulaUtil.removeUnUsedFormula(spread, spreadCopy, object, service.getCellValues());
			temp.setSpreadJson(json);
		}
	}

	//扫描得到的维度成员
	private HashMap<String, Pair<Long, Object>> dimAndMem = null;

	/**
	 * 打开多维的F7选择
	 * @param row
	 * @param col
	 */
	public void spreadF7Click(int row, int col) {
		// Opens a member picker for the clicked cell, so the chosen member can be bound to it.
		// With exactly one member entity a single-select member F7 opens; otherwise the
		// multi-dimension member list dialog opens.
		String[] entityNums = this.findEntityNumFromTemplateModel(row, col);
		
		// One entity means one dimension is bound at this cell, so a single-select F7 is enough.
		if (entityNums.length == 1) {
			String[] dimNums = this.getDimensionNumberOnRowOrColDim(row, col);
			// Members already bound to the selected cell are preselected in the F7.
			Long[] memberIds = this.getSelectCellMemberIDs(entityNums, false);
			Long modelId =this.getModelId();
			MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNums[0]));
			// The preselection is skipped when no members were found.
			if (memberIds != null && memberIds.length > 0) {
				f7Param.setSelectIds(Arrays.stream(memberIds).collect(Collectors.toSet()));
			}
			NewF7Utils.openF7(this.getView(), f7Param, NewF7Utils.closeCallBack(this, "cellF7"));
		} else {
			// Zero or several entities open the member list dialog; with zero entities
			// openFormPage shows a tip instead.
			openFormPage("eb_template_membsetlist", "cellF7");
		}
	}

	/**
	 * 判断该单元格是否能添加公式，根据视图点及所在的行列成员判断
	 * @param row
	 * @param col
	 * @return 不能添加时的提示信息，能添加时为null
	 */
	private String checkCanAddFormula(int row,int col) {

		//已有编制信息的单元格不能添加公式
		String formula = this.getEffectiveSheet().getCell(row, col).getFormula();
		// No existing formula: viewpoint members are checked first, then the column header above
		// and the row header to the left of the cell. An existing formula is rejected only if it
		// starts with a unit, date or currency preparation-info formula.
		if(formula == null){
			TemplateModel templatemodel = this.getTemplateModel();
			Long modelid =templatemodel.getModelId();
			QFilter modelfilter = new QFilter("model","=",modelid);
			String dchangetype = null;
			String changetypeMemberNum = null;
			/*
			 * 视图点成员的判断
			 */
			Iterator<ViewPointDimensionEntry> iter = templatemodel.getViewPointDimensionEntries().iterator();
			// The first viewpoint member that fails returns its message.
			while(iter.hasNext()){
				ViewPointDimensionEntry dement = iter.next();
				String entityname = dement.getMember().getDataEntityNumber();
				String number = dement.getMember().getNumber();
				String msg = this.checkFormulaDimember(entityname, number, modelfilter, dchangetype, changetypeMemberNum);
				if(StringUtils.isNotEmpty(msg)){
					return msg;
				}
			}
			
			
			// A selection outside every area needs no header checks.
			PositionInfo e = this.getOverlapPosition(this.getSpreadSelector().getRect());
			if(e == null){
				return null;
			}
			int[] dataxy = ExcelUtils.pos2XY(e.getStartPosition());
			// Old templates shift the data start back by one row and one column before the headers
			// are read.
			int	srow = this.getTemplateModel().isOldTemplate() ? dataxy[1]-1 : dataxy[1];
			int scol = this.getTemplateModel().isOldTemplate() ? dataxy[0]-1 : dataxy[0];
			
			// The header cell in the start row above this column is checked against the area's
			// column dimensions.
			String msg1 = checkRowAndCol(srow, col, modelfilter, dchangetype, changetypeMemberNum, false);
			if(StringUtils.isNotEmpty(msg1)){
				return msg1;
			}
			// The header cell in the start column left of this row is checked against the row
			// dimensions.
			String msg2 = checkRowAndCol(row, scol, modelfilter, dchangetype, changetypeMemberNum, true);
			if(StringUtils.isNotEmpty(msg2)){
				return msg2;
			}
			
			return null;
		}else{
			// For example, a cell holding a unit preparation formula cannot also take an acct
			// formula, while one holding another formula can.
			if(formula.startsWith(WeaveInfoEnum.UNIT.getFormlua()) || formula.startsWith(WeaveInfoEnum.DATE.getFormlua())
					|| formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())){
				return ResManager.loadKDString("此单元格已包含编制信息，不可添加公式", "MultiViewTemplateProcess_42", "epm-eb-budget", new Object[0]);
			}else{
				return null;
			}
		}
	}

	/**
	 * Returns a message when the member cannot take formulas, null when it can. Process members
	 * other than "IRpt" and audit-trail members other than "EntityInput" are rejected without a
	 * query. Other members must be leaf and not label; an unknown member number raises a business
	 * exception.
	 */
	private String checkFormulaDimember(String entityname,String number,QFilter modelfilter,String dchangetype,String changetypeMemberNum ) {
		if("epm_changetypemembertree".equals(entityname)){
			changetypeMemberNum = number;
		}
		// These two dimensions allow only one fixed member each, checked by number before any
		// query.
		if("epm_processmembertree".equals(entityname) && !"IRpt".equals(number)){
			return FormluaMessage.getProcessMseeage();
		}
		// Same rule for audit-trail members.
		if("epm_audittrialmembertree".equals(entityname) && !"EntityInput".equals(number))
		{
			return FormluaMessage.getAuditTrailMseeage();
		}
		QFilter numberqfilter = new QFilter("number","=",number);
		String selectfields = null;
		boolean isScene = false;
		// Scenario members also load dchangetype.
		if("epm_scenemembertree".equals(entityname)){
			selectfields = "isleaf, dchangetype, storagetype";
			isScene = true;
		}else{
			selectfields = "isleaf, storagetype";
		}
		// The member is looked up by number in the given entity, limited to the model.
		DynamicObject dot = QueryServiceHelper.queryOne(entityname, selectfields, new QFilter[]{modelfilter , numberqfilter});
		if(dot != null){
			boolean isleaf = dot.getBoolean("isleaf");
			String storagetype = dot.getString("storagetype");
			// Non-leaf is checked before label storage, so a non-leaf label member gets the
			// non-leaf message.
			if(!isleaf){
				return FormluaMessage.getDetailMseeage();
			}else if(StorageTypeEnum.LABEL.index.equals(storagetype)){
				return FormluaMessage.getStoragetypeMseeage();
			}else {
				if(isScene){
					dchangetype = dot.getString("dchangetype");
				}
				return null;
			}
		}else{
			// A missing member is an error, not just a refusal.
			throw new KDBizException(ResManager.loadResFormat("编码为: %1 的维度成员不存在", "MultiViewTemplateProcess_43", "epm-eb-budget", new Object[]{number}));
		}
	}

	/**
	 * Checks the members bound to one header cell against the dimensions of the selected area. An
	 * unbound header, or a header on a float's start row or column, returns null.
	 */
	private String checkRowAndCol(int row,int col,QFilter modelfilter,String dchangetype,String changetypeMemberNum,boolean isRow) {
		Cell rowdimensionmember = this.getEffectiveSheet().getCell(row, col);
		// Cells outside the data domain or without members have nothing to check.
		if(!rowdimensionmember.isMdDataDomain() || rowdimensionmember.getMemberFromUserObject() == null || rowdimensionmember.getMemberFromUserObject().isEmpty()){
			return null;
		}else {
			// Float headers change at runtime, so a header on a float's start line is not checked.
			// Direction 1 compares columns; other directions compare rows.
			for(PositionInfo info : this.getSpreadModel().getAreaManager().getPostionInfoSet()){
				String parea = info.getStartPosition();
				ExcelUtils.pos2XY(parea);
				for(BasePointInfo baseInfo : info.getBasePoints()){
					String[]  area = baseInfo.getDynaRange().split(":");
					int[] startXY = ExcelUtils.pos2XY(area[0]);
					ExcelUtils.pos2XY(area[1]);
					// Direction 1 matches the column test used for floats in correctAcctCellLeaf.
					if(baseInfo.getDirect() == 1){
						if(startXY[0] == col){
							return null;
						}
					}else {
						if(startXY[1] == row){
							return null;
						}
					}
				}
			}

			// The area is the template entry for the current selection; without one the list stays
			// empty and null is returned.
			AreaRangeEntry area = this.getTemplateModel().findAreaByArea(getSelectorRect());
			List<MembSettingBaseDetail> list = new ArrayList<MembSettingBaseDetail>();
			if(isRow){
				if(area != null){
					area.getRowDimEntries().forEach(r -> list.add(r));
				}
			}else {
				if(area != null){
					area.getColDimEntries().forEach(r->list.add(r));
				}
			}
			String msg1 = null;
			// For each row or column dimension the header's member of that dimension is checked;
			// the first message found is returned.
			for(MembSettingBaseDetail m : list){
				String rowdimnumber = m.getDimension().getNumber();
				String rowentity = DimEntityNumEnum.getEntieyNumByNumber(rowdimnumber);
				String rowdimmemberNum = null;
				// The first bound member with a matching dimension number is used.
				for(IDimMember member:rowdimensionmember.getMemberFromUserObject()){
					if(rowdimnumber.equals(member.getDimension().getNumber())){
						rowdimmemberNum = member.getNumber();
						break;
					}
				}
				// The entity name comes from the dimension number via DimEntityNumEnum.
				msg1 = this.checkFormulaDimember(rowentity, rowdimmemberNum, modelfilter, dchangetype, changetypeMemberNum);
				if(msg1 != null){
					return msg1;
				}
			}
			return msg1;
		}
	}

	/**
	 * 获取选中行列交叉点的维度不同的成员ids
	 * @param entityNums
	 * @return
	 */
	private Long[] getSelectCellMemberIDs(String[] entityNums,boolean isOnCross){
		// The members and the serialized combination are both read from the selection's start
		// cell.
		List<IDimMember> members = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol()).getMemberFromUserObject();
		String serial = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol()).getUserObject("cross_nums","");
		AreaRangeEntry areaEntry =getTemplateModel().findAreaByArea(getSelectorRect());
		
		// Bound members are used outside the cross view: each member yields an id for the first
		// row dimension and for the first column dimension with the same number.
		if(areaEntry != null &&  members != null && !isOnCross){
			List<Long> ids = new ArrayList<>();
			for(IDimMember m : members){
				// anyMatch stops after the first matching dimension entry; a member whose
				// dimension is both a row and a column dimension adds two ids.
				areaEntry.getRowDimEntries().stream().anyMatch(r -> {
					if(r.getDimension().getNumber().equals(m.getDimension().getNumber())){
						DynamicObject dynaObj1 = getMemberInfo(r.getDimension().getMemberEntityNumber(), m.getDimension().getNumber(), m.getNumber());
						ids.add(dynaObj1.getLong("id"));
						return true;
					}
					return false;
				});
				areaEntry.getColDimEntries().stream().anyMatch(c -> {
					if(c.getDimension().getNumber().equals(m.getDimension().getNumber())){
						DynamicObject dynaObj1 = getMemberInfo(c.getDimension().getMemberEntityNumber(), m.getDimension().getNumber(), m.getNumber());
						ids.add(dynaObj1.getLong("id"));
						return true;
					}
					return false;
				});
			}
			// Ids follow the order of the bound members.
			return ids.toArray(new Long[0]);
		}
		else if(StringUtils.isNotEmpty(serial) && serial.split(String.valueOf('#')).length == entityNums.length){
			// In the cross view, or without bound members, the "cross_nums" serial is used. It is
			// split on '#', and its part count must equal the number of entities.
			SerialSpliter spliter = new SerialSpliter(serial);
			Long[] ids = new Long[entityNums.length];
			// When the parsed pairs differ in count from the entities, null is returned.
			if(spliter.getPairs().size() == entityNums.length){
				ids = new Long[entityNums.length];
				for(int i = 0; i < entityNums.length ;i++){
					DynamicObject dynaObj = getMemberInfo(entityNums[i], spliter.getPairs().getPair(i).p1, spliter.getPairs().getPair(i).p2);
					ids[i] = dynaObj.getLong("id");
				}
				return ids;
			}else{
				return null;
			}
		}
		// Null means no preselection.
		return null;
	}

	/**
	 * 已经选择了F7,回填已经选择的成员
	 * @param arg
	 */
    public void setSpreadF7Item(F7ItemFillBackArgs arg){
		// Applies a member chosen in the spreadsheet's in-cell F7. The dimension comes from the
		// cell's first member entity and dimension number, and the chosen member replaces whatever
		// was bound before.
		String[] entityNums = findEntityNumFromTemplateModel(arg.getR(),arg.getC());
		this.checkEntityExists(entityNums);
		String[] dimNums = getDimensionNumberOnRowOrColDim(arg.getR(),arg.getC());
		// The dimension row must match the member entity, the model and the dimension number found
		// at the cell.
		DynamicObject dynaObj = QueryServiceHelper.queryOne("epm_dimension", "id,name,number",
				new QFilter[] {new QFilter("membermodel", "=", entityNums[0]),this.getQFilterByModelID(),
				new QFilter("number","=",dimNums[0])});
		IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
		// The member is built from the returned name and number, the name being passed in both
		// name positions.
		IDimMember member = new DimMember(arg.getName(),arg.getNumber(),arg.getName(),dimension);
    	this.getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
		// An empty member number leaves the cell with no member.
		if(!StringUtils.isEmpty(member.getNumber())){
			this.getEffectiveSheet().getCell(arg.getR(), arg.getC()).addDim2UserObject(member);
		}
		this.invokeJsupdateCellValues(arg.getR(), arg.getC());
		this.cacheSpreadModel();
    }

    // 是否来自切换区域的操作
    private boolean isFromChangeArea = false;

    /**
     * F7值获取——默认从维度表取数据
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Serves lookup data for in-cell F7 typing. It works only when exactly one member entity
        // is bound at the cell, and shows an error naming the entities otherwise.
        String[] entityNum = this.findEntityNumFromTemplateModel(args.getR(), args.getC());
        String[] dimNums = getDimensionNumberOnRowOrColDim(args.getR(), args.getC());
        // Several entities mean the typed text cannot be tied to one dimension.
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
        // Opens a modal child form for a toolbar action or F7. Each callback id adds its own
        // parameters, some paths show a tip and return without opening, and every form receives
        // the current serialized template with spread data.
        TemplateModel template = getTemplateModel();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id picks both the extra parameters and the later handler in closedCallBack.
        switch (callBackId) {
            case "callBack4DimSetting":
                formShowParameter.setCustomParam("hasSplit", this.hasSplit());
                formShowParameter.setCaption(ResManager.loadKDString("维度设置", "MultiViewTemplateProcess_47", "epm-eb-budget"));
                break;
            case "callBack4BaseSetting":
                TemplateModel templateModel = getTemplateModel();
                // Looks for other templates in the same group with a different id.
                QFilter filter2 = new QFilter("id", "!=", templateModel.getId());
                QFilter filter = new QFilter("group", "=", templateModel.getGroup());
                QFilter[] filters = new QFilter[]{filter2, filter};
                boolean flag = QueryServiceHelper.exists("eb_templateentity_bg", filters);
                formShowParameter.setStatus(OperationStatus.EDIT);
                // "exist" is true when no other template shares the group.
                formShowParameter.setCustomParam("exist", !flag);
                formShowParameter.setCaption(ResManager.loadKDString("基本信息", "MultiViewTemplateProcess_48", "epm-eb-budget"));
                break;
            case "callBack4BaseweaveSetting":
                formShowParameter.setCustomParam("weave", "isweave");
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCaption(ResManager.loadKDString("编制说明", "MultiViewTemplateProcess_49", "epm-eb-budget"));
                break;
            case "callBack4MembSetting":
                // Same checks as checkMembSettingConditional, repeated because communicateMsg
                // reaches this case directly.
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
                // Tells the dialog whether it was reached from the area-change flow in
                // communicateMsg.
                formShowParameter.setCustomParam("isFromChangeArea", isFromChangeArea);
                break;
            case "cellF7":
                // Entities come from the selection's start cell; an empty result means the cell is
                // outside every area.
                String[] entityNums = findEntityNumFromTemplateModel(getSelectorStartRow(), getSelectorStartCol());
                if (entityNums == null || entityNums.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("无效的F7选择，因所选单元格F7不在有效的数据区域内，请检查！", "MultiViewTemplateProcess_51", "epm-eb-budget"));
                    return;
                }
                // The current members are preselected through the "ids" parameter, joined with
                // ";".
                Long[] ids = getSelectCellMemberIDs(entityNums, false);
                PositionInfo e1 = getOverlapPosition(getSpreadSelector().getRect());
                formShowParameter.setCustomParam("areaRange", e1.getAreaRange());
                if (ids != null) {
                    formShowParameter.setCustomParam("ids", Joiner.on(";").join(ids));
                }

                // The dialog is told whether the cell is the cross cell, a row header or a column
                // header.
                PositionTypeEnum positionTypeEnum = judgeDimOnSelectCellPositionType(getSelectorStartRow(), getSelectorStartCol());
                formShowParameter.setCustomParam("positionType", positionTypeEnum.getValue());
                // "lock" is sent only for cross cells at a float's start line; see getLockType.
                String lock = getLockType( e1 );
                if ( StringUtils.isNotEmpty( lock ) ) {
                    formShowParameter.setCustomParam( "lock", lock );
                }

                // A locked dimension from the cell's "vardim" user object is passed when present.
                String lockDim = getLockDim();
                if ( StringUtils.isNotEmpty( lockDim ) ) {
                    formShowParameter.setCustomParam( "lockDim", lockDim );
                }

                dealCellF7FormWH(formShowParameter, positionTypeEnum);
                break;
            case "modifyCrossCellF7":
                String[] entity = findEntityNumBySpecifiedArea(getSpreadSelector().getStartPosition());
                // In the cross view ids come from the cell's "cross_nums" serial, not from bound
                // members.
                Long[] mids = getSelectCellMemberIDs(entity, true);
                PositionInfo e2 = getOverlapPosition(getSpreadSelector().getRect());
                formShowParameter.setCustomParam("areaRange", e2.getAreaRange());
                if (mids != null) {
                    formShowParameter.setCustomParam("ids", Joiner.on(";").join(mids));
                }
                // The modify dialog always works in cross mode and may select all members.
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
        // F7 keys cached in the page are passed to every dialog.
        if (getPageCache().get("f7keys") != null) {
            formShowParameter.setCustomParam("f7keys", getPageCache().get("f7keys"));
        }

        // template.setData mutates the cached template so the serialization on the next line
        // includes the current spread cells.
        template.setData(getSpreadModelSerial());
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getTemplateModelSerial());

        // Every call site passes a callback id, so a close callback is set in practice.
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
        // Cross-cell dialogs list several dimensions and get a taller 430px window; other
        // positions keep the default size.
        if(positionTypeEnum == PositionTypeEnum.ONCROSS){//交叉设维弹框要变高
            StyleCss css = new StyleCss();
            css.setHeight("430px");
            css.setHeight("430px");
            formShowParameter.getOpenStyle().setInlineStyleCss(css);
        }
    }

    /**
     * Returns "col" or "row" when the selection starts at the area's start cell and a float begins
     * on that start column (horizontal) or start row (vertical); the first matching float wins.
     * Otherwise it returns an empty string.
     */
    private String getLockType( PositionInfo e1){
        String lock = "";

        //第一个选择单元格位置 第一个设维单元格位置
        if( ExcelUtils.xy2Pos( this.getSelectorStartCol(), this.getSelectorStartRow() )
                .equals( e1.getStartPosition() ) ) {
            // Only the part before any ":" of the start position is used.
            int sx = ExcelUtils.pos2X( e1.getStartPosition().split( ":" )[0] );
            int sy = ExcelUtils.pos2Y( e1.getStartPosition().split( ":" )[0] );
            // Horizontal floats are compared by column, vertical ones by row.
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
        // An empty result means no lock parameter is sent.
        return lock;
    }

    /**
     * Reads the "vardim" user object of the selection's start cell on sheet 0 as a String, or null
     * when unset.
     */
    private String getLockDim() {

        //判定是否锁维
        Cell cell = this.getSpreadModel().getBook().getSheet(0).getCell(this.getSelectorStartRow(), this.getSelectorStartCol());

        // Non-null "vardim" values are returned as the locked dimension.
        if (cell.getUserObject("vardim") != null) {

            return (String)cell.getUserObject("vardim");

        }
        return null;
    }

    /**
     * True if any stored area position is flagged as split.
     */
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
        // Checks template areas in list order against their stored positions and classifies the
        // cell by the first area containing it. The start cell is the cross, the start column
        // holds row headers, and every other cell, including the start row and inner cells, counts
        // as column. For area B2:E6 with start B2: B2 is cross, B4 row, D2 and D4 column.
        for (AreaRangeEntry e : getTemplateModel().getAreaRangeEntries()) {
            String position = ExcelUtils.xy2Pos(c, r);
            // The stored position is used instead of the template entry, so its range and start
            // match the current spread.
            PositionInfo spreadPositionInfo = this.getSpreadModel().getAreaManager().searchStorePositionInfo(new PositionInfo(e.getStartPosition(), e.getAreaRange()));
            String spreadArea = spreadPositionInfo.getAreaRange();
            if (ExcelUtils.isWithInScope(spreadArea, position)) {
                int[] xy = ExcelUtils.pos2XY(spreadPositionInfo.getStartPosition());
                // Both coordinates equal to the start means the cross cell.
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
        // A cell outside every area raises a business exception.
        throw new KDBizException(ResManager.loadKDString("找不到对应的维度信息!", "MultiViewTemplateProcess_53", "epm-eb-budget"));
    }

    /**
     * Handles child-form closings by action id. destory() runs after every action except the
     * member-setting case that returns early.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // Clearing "pageId" stops sendMsg from pushing selections to the closed area dialog,
            // and the toolbar disabled by openFloat is enabled again.
            case "areafloat":
                getPageCache().put("pageId", null);
                getView().setEnable(true, "toolbarap");
                break;
            // The returned template replaces the cached one. When data came back, the dimension
            // panel is rebuilt for the new dimension setup.
            case "callBack4DimSetting":
                //维度设置
                cacheReturnTemplateSerial(closedCallBackEvent);
                // With no returned data nothing changed and the panel stays.
                if (closedCallBackEvent.getReturnData() != null) {
                    changePageViewDim();
                }
                break;
            // Returned member settings are cached, then the member tab is re-rendered and cached.
            case "callBack4MembSetting":
                cacheReturnTemplateSerial(closedCallBackEvent);
                //设维
                if (closedCallBackEvent.getReturnData() != null) {

                    // The dialog flags a changed layout through "isChange" in the template map;
                    // absent means false.
                    boolean isChange = getTemplateModel().containsKey("isChange") ? (boolean)getTemplateModel().get("isChange") : false;

                    // A changed layout makes old floats and bindings invalid, so they are cleared
                    // for the selected area before re-rendering.
                    if (isChange) {
                        PositionInfo ps = getOverlapPosition(getSelectorRect());
                        if (ps == null) {
                            getView().showErrorNotification(ResManager.loadKDString("找不到模型区域。", "MultiViewTemplateProcess_67", "epm-eb-budget"));
                            return;
                        }
                        // A null base-point list is replaced with an empty one before clearing.
                        if(ps.getBasePoints() == null){
                            ps.setBasePoints(new ArrayList<>(3));
                        }
                        ps.getBasePoints().clear();
                        this.cleanCrossCellInfo(ps.getAreaRange());
                        ps.setSplit(true);
                    }
                    // Re-renders the member tab with refresh, then caches and logs the sheet.
                    ViewSwitchers switchers = new ViewSwitchers();
                    switchers.switchView("tab_memb", MultiViewTemplateProcess.this, "template_spread", true);

                    cacheSpreadModel();
                    //输出模型
                    PrintLogger.outputLogFile(getEffectiveSheet());
                }
                break;
            // Base settings decide whether the template keeps dimension views: saved by dimension
            // shows the sub-tabs; otherwise dimension values are reset and all areas are removed
            // from both models.
            case "callBack4BaseSetting":
                cacheReturnTemplateSerial(closedCallBackEvent);
                // The value checked is the one just cached from the dialog.
                if ( this.getTemplateModel().isSaveByDim() ) {
                    getView().setVisible(true, "tab_view");
                } else {
                    // Hiding the tabs is followed by clearing dimension defaults and areas, since
                    // the layout no longer keeps them.
                    getView().setVisible(false, "tab_view");
                    // 设置成不保存视图后，清除视图设维数据
                    TemplateDimSettingUtil.setDefaultValue(this, this.getTemplateModel(), getView(), false);
                    // Pushes the reset default values back into the template model.
                    TemplateDimSettingUtil.fillBack2TemplateModel(this, this.getTemplateModel(), false);
                    // Areas are cleared from both models together, so template entries and spread
                    // positions stay consistent.
                    if ( this.getTemplateModel().getAreaRangeEntries().size() > 0 ) {
                        this.getTemplateModel().getAreaRangeEntries().clear();
                        this.getSpreadModel().getAreaManager().getPostionInfoSet().clear();
                        this.cacheSpreadModel();
                    }
                    // Cached even when there were no areas to clear.
                    this.cacheTemplateModel(this.getTemplateModel());

                    //刷新视图
                    this.changePageViewDim();
                }
                break;
            // Applies the picked members to the selected cell, then caches.
            case "cellF7":
                //获取F7对话框的返回值
                this.handleCellF7ReturnValues(closedCallBackEvent, false);
                cacheSpreadModel();
                break;
            // Same as cellF7 but in cross mode, which also rebuilds the combination serial and
            // re-renders the cross tab.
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
            // Budget applications only, and only when a base year came back. The new base is
            // stored, all variable header positions are scanned again, and the cross view is
            // refreshed with the new year text.
            case "callBacksetBaseYear":
                //接收基准期设置的值
                if (TemplateSetBaseVarForEB.isBudgetApp(this)) {
                    if (closedCallBackEvent.getReturnData() != null) {
                        handleCallBackBaseYear(closedCallBackEvent.getReturnData().toString());
                        // Header positions are re-scanned across the sheet rather than kept from
                        // before.
                        Map<String,String[]> mapPos = TemplateSetBaseVarForEB.loopRecordHeadPos(this);
                        // An empty scan keeps the old cached positions.
                        if(mapPos.size() > 0){
                            getPageCache().put("mapposforeb",ObjectSerialUtil.toByteSerialized(mapPos));
                        }
                        // Re-renders the current tab and re-applies the year-variable text.
                        doRefreshCrossView();
                    }
                }
                break;
            // Same cleanup as "areafloat" for the float-setting dialog.
            case "callBack4FloatSetting":
                getPageCache().put("pageId", null);
                getView().setEnable(true, "toolbarap");
                break;
            // The dialog returns a map of three flags that are copied into the template model.
            case "callBack4paramSetting":
                if (closedCallBackEvent.getReturnData() != null) {
                    Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
                    getTemplateModel().setAccountreclass((String) map.get("accountreclass"));
                    getTemplateModel().setAutoCalculate((Boolean) map.get("isautocalculate"));
                    getTemplateModel().setAllowaddic((Boolean) map.get("isallowaddic"));
                    cacheTemplateModel();
                }
                break;
            default:break;
        }
        // Runs after the switch for every action that did not return early.
        destory();
    }

    /**
     * Re-creates the form data so dimension F7 fields match the changed template. The mock flag
     * and the thread-local noChangeType flag keep afterCreateNewData and propertyChanged from
     * doing their usual work during this.
     */
    private void changePageViewDim() {
        // Set before createNewData, because that call can raise afterCreateNewData.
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
        // Stores the base-year value in the cached template and in the template field; a null
        // template is ignored.
        TemplateModel template = this.getTemplateModel();
        if (template != null) {
            template.setVarBase(returndata);
            cacheTemplateModel(template);
            // Keeps the inherited template field in step with the cached copy.
            this.template = template;
        }
    }

    /**
     * 处理编制信息设置回传
     */
    private void handleCallBackWeaveInfo(ClosedCallBackEvent closedCallBackEvent) {
        // The returned array holds the formula at index 0 and a label prefix at index 1; a null
        // return changes nothing.
        if (closedCallBackEvent.getReturnData() != null) {
            String[] returndata = (String[]) closedCallBackEvent.getReturnData();
            Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
            String cellvalue = null;

            // The cell's formula is replaced even when null.
            String formula = returndata[0];
            cell.setFormula(formula);
            // The display text is the prefix plus a localized suffix for unit, date or currency.
            // For example prefix "X" with a unit formula shows "X" followed by a space and the
            // unit label; other formulas give no text.
            if (formula == null) {
                cellvalue = null;
            } else if (formula.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                cellvalue = returndata[1] + " " + ResManager.loadKDString("编制单位", "MultiViewTemplateProcess_54", "epm-eb-budget");
            } else if (formula.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                cellvalue = returndata[1] + " " + ResManager.loadKDString("编制日期", "MultiViewTemplateProcess_55", "epm-eb-budget");
            } else if (formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                cellvalue = returndata[1] + " " + ResManager.loadKDString("金额单位", "MultiViewTemplateProcess_56", "epm-eb-budget");
            }
            // Model and client get the same text, and the model is then cached.
            cell.setValue(cellvalue);
            this.invokeSpreadUpdateValueMethod(
                    Lists.newArrayList(this.packedUpdateCellMap(this.getSelectorStartRow(), this.getSelectorStartCol(), cellvalue))
            );

            cacheSpreadModel();
        }
    }

	/**
	 * An empty entity array aborts with the selection position in the message.
	 */
	private void checkEntityExists(String[] entityNums) {
		if(entityNums.length ==0 ) {
			throw new RuntimeException(ResManager.loadResFormat("找不到对应的维度成员实体编码，r:%1 c:%2","MultiViewTemplateProcess_57","epm-eb-budget",getSelectorStartRow(),getSelectorStartCol()));
		}
	}

	/**
	 * 处理单元格F7选择的返回值
	 */
	private void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent,boolean isOnCross){
		// Turns F7 results into members and applies them to the selection's start cell. In the
		// normal view they replace the cell's members; in the cross view the client display, the
		// "not_cross" mark and the "cross_nums" serial are updated.
		if(closedCallBackEvent.getReturnData()==null) {
			return;
		}

		// Cross mode resolves entities by the start position over the whole area; normal mode
		// resolves them from the cell's position type.
		String[] entityNums = isOnCross ? findEntityNumBySpecifiedArea(getSpreadSelector().getStartPosition())
				: findEntityNumFromTemplateModel(getSelectorStartRow(), getSelectorStartCol());
		checkEntityExists(entityNums);
		Object result = closedCallBackEvent.getReturnData();
		int positionType = -1;
		// A list result is converted to selected rows.
		if(result instanceof List) {
			result = NewF7Utils.to((List) result, ListSelectedRow.class);
		}
		// A single DynamicObject becomes a one-row collection keyed by its "memberid".
		if(result instanceof DynamicObject) {
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			DynamicObject resultObj = (DynamicObject) result;
			ListSelectedRow selectedRow = new ListSelectedRow(resultObj.get("memberid"));
			rows.add(selectedRow);
			result = rows;
		}else if(result instanceof Map){
			// A map result carries the position type the dialog used plus the actual result.
			positionType  = (int) ((Map) result).get("positionType");
			result = ((Map) result).get("result");
		}
		// Results of any other type are ignored.
		if(result instanceof ListSelectedRowCollection){
			ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
			List<IDimMember> members = new ArrayList<>();
			// An empty selection clears the cell's members, and in cross mode removes the
			// not_cross mark.
			if(coll.size() == 0) {
				getEffectiveSheet().getCell(getSelectorStartRow(),getSelectorStartCol()).clearMembersOfUserObject();
				invokeJsupdateCellValues(getSelectorStartRow(),getSelectorStartCol());
				// Cross cells are unmarked so they take part in combination again.
				if(isOnCross){
					getEffectiveSheet().getCell(getSelectorStartRow(),
							getSelectorStartCol()).setUserObject("not_cross",false);
				}
			}else {
				// When the dialog used a position type and its row count differs from the
				// entities, entities are recomputed as all row or all column dimensions of the
				// selected area.
				if(positionType != -1 && entityNums.length != coll.size()){
					AreaRangeEntry areaEntry = this.getTemplateModel().
							findAreaByArea(this.getSelectorRect());
					// ONROW takes row dimensions, any other type takes column dimensions.
					entityNums = positionType == PositionTypeEnum.ONROW.getValue()?
							this.collectEntityNumbers(areaEntry.getRowDimEntries()).toArray(new String[]{})
							: this.collectEntityNumbers(areaEntry.getColDimEntries()).toArray(new String[]{});
				}
				// Selected row i is loaded from entity i, so rows must arrive in the same
				// dimension order as the entities.
				for(int i = 0 ; i < entityNums.length ; i ++){
					ListSelectedRow row = coll.get(i);
					// Loaded from cache with the dimension's id, name and number, so each member
					// carries its dimension.
					DynamicObject memberObj = BusinessDataServiceHelper.loadSingleFromCache(
							row.getPrimaryKeyValue(), entityNums[i],
							"id,name,number,dimension.id,dimension.name,dimension.number");
					// Rows whose member cannot be loaded are skipped.
					if (memberObj == null) {
						continue;
					}
					DynamicObject dynaObj = memberObj.getDynamicObject("dimension");
					IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
					IDimMember  member = ObjectConvertUtils.toDimMember(memberObj, dimension);
					members.add(member);
				}
				if(!members.isEmpty()){
					// Cross mode only updates the client display; the normal view replaces the
					// model cell's members.
					if(isOnCross) {
						invokeJsupdateCellValues(getSelectorStartRow(),getSelectorStartCol(),members);
					}
					else {
						// Members are cleared before the new set is added, so earlier selections
						// do not remain.
						getEffectiveSheet().getCell(getSelectorStartRow(),getSelectorStartCol()).clearMembersOfUserObject();
						getEffectiveSheet().getCell(getSelectorStartRow(),getSelectorStartCol())
								.addDims2UserObject(members);
						invokeJsupdateCellValues(getSelectorStartRow(),getSelectorStartCol());
					}
					// Cross mode marks the cell as manually combined and in the data domain, and
					// stores the members as a serial.
					if(isOnCross){
						//打标记
						getEffectiveSheet().getCell(getSelectorStartRow(),
								getSelectorStartCol()).setUserObject("not_cross",true);
						// The data-domain flag is set together with the not_cross mark.
						getEffectiveSheet().getCell(getSelectorStartRow(),getSelectorStartCol()).setMdDataDomain(true);
						// Each member adds dimension number, separator, member number and the pair
						// separator; the trailing separator is then removed.
						StringBuilder sb = new StringBuilder();
						members.forEach(m->{
							sb.append(m.getDimension().getNumber()).
									append(SystemSeparatorChar.COLON_SPLIT).append(m.getNumber()).append(SystemSeparatorChar.S_SPLIT);
						});
						// Requires at least one member, which the surrounding isEmpty check
						// ensures.
						sb.deleteCharAt(sb.length() - 1);
						getEffectiveSheet().getCell(getSelectorStartRow(),getSelectorStartCol()).
								setUserObject("cross_nums", sb.toString());
						// "edit_cross" marks the combination as edited by hand; clear and restore
						// both remove it.
						getEffectiveSheet().getCell(getSelectorStartRow(),getSelectorStartCol()).setUserObject("edit_cross", true);

					}
				}
			}
		}
		// Cross mode re-renders the cross tab, including when nothing was selected.
		if(isOnCross){
			new ViewSwitchers().switchView("tab_cross", this, "template_spread", true);
		}
	}

	/**
	 * Member entity numbers bound at a cell, in the same order as getDimensionNumberOnRowOrColDim:
	 * row then column on the cross cell, row dimensions on the start column, column dimensions
	 * elsewhere. It returns an empty array, never null, when the cell is in no area.
	 */
	private String[] findEntityNumFromTemplateModel(int r , int c){
		List<String> items = new ArrayList<>();
		for (AreaRangeEntry e : getTemplateModel().getAreaRangeEntries()) {
			// The stored spread position decides containment and start, so ranges moved by row and
			// column edits are honoured.
			String position = ExcelUtils.xy2Pos(c, r);
			// 源模型的悬浮范围
			PositionInfo spreadPositionInfo = getSpreadModel().getAreaManager()
					.searchStorePositionInfo(new PositionInfo(e.getStartPosition(), e.getAreaRange()));
			// The range of the stored position may differ from the template entry after edits.
			String spreadArea = spreadPositionInfo.getAreaRange();
			if (ExcelUtils.isWithInScope(spreadArea, position)) {
				int[] xy = ExcelUtils.pos2XY(spreadPositionInfo.getStartPosition());
				// The cross cell combines both lists.
				if (c == xy[0] && r == xy[1]) {
					// 交叉区域
					items.addAll(this.collectEntityNumbers(e.getRowDimEntries()));
					items.addAll(this.collectEntityNumbers(e.getColDimEntries()));
				} else if (c == xy[0]) {
					// 在行维上
					items.addAll(this.collectEntityNumbers(e.getRowDimEntries()));
				} else {
					// 在列维上
					items.addAll(this.collectEntityNumbers(e.getColDimEntries()));
				}
				// Only the first area containing the cell is used.
				break;
			}
		}
		// An empty result tells callers the cell is outside every area.
		return items.toArray(new String[] {});
	}

	/**
	 * Caches and adopts the template a dialog returned; a null return keeps the current one.
	 */
	private void cacheReturnTemplateSerial(ClosedCallBackEvent closedCallBackEvent) {
		if(closedCallBackEvent.getReturnData()==null) {
			return;
		}
		TemplateModel template = (TemplateModel)getReturnData(closedCallBackEvent);
		if(template!=null) {
			cacheTemplateModel(template);
			// The template field is replaced too, so later reads through it see the dialog's
			// result.
			this.template = template;
		}
	}

	/**
	 * 构架页面维度面板
	 */
	private void buildPageViewPanel() {
		// Builds the "dimpanel" with one fieldset containing an F7 per viewpoint, page and
		// page-property dimension, and replaces the panel's metadata on the client.
		FlexPanelAp pageviewpanel = new FlexPanelAp();
		pageviewpanel.setKey("dimpanel");

		pageviewpanel.setTextAlign(ResManager.loadKDString("视点页面维","MultiViewTemplateProcess_58","epm-eb-budget"));
		FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
		fieldsetpanelap.setKey("fieldsetpanelap");
		pageviewpanel.getItems().add(fieldsetpanelap);
		// The same margin style is shared by the panel and the fieldset.
		Style style = new Style();
		Margin margin = new Margin();
		margin.setTop("1px");
		margin.setBottom("1px");
		style.setMargin(margin);
		fieldsetpanelap.setStyle(style);
		pageviewpanel.setStyle(style);
		// Viewpoint fields are single-select (locked true); page and page-property fields are
		// multi-select.
		addF7Items((ContainerAp) fieldsetpanelap,
				getTemplateModel().getViewPointDimensionEntries(),true);
		addF7Items((ContainerAp) fieldsetpanelap,
				getTemplateModel().getPageDimensionEntries(),false);
		addF7Items((ContainerAp) fieldsetpanelap,
				getTemplateModel().getPagePropEntries(),false);
		// The client receives the generated panel in one metadata update.
		getView().updateControlMetadata("dimpanel", pageviewpanel.createControl());
	}

	//绑定实体和控件的关系
	private void bindCtrlMapping() {
		// Viewpoint properties are bound before page properties.
		bindViewPointDimCtrlMapping();
		bindPageDimCtrlMapping();
	}

	/**
	 * 初始化页面的视点维的数据
	 */
	private void initPageviewPanelValues() {
		// Fills the panel fields from the template. Viewpoints get one member each, page
		// dimensions a list of member ids and page properties a list of property ids. Visibility
		// is adjusted per application.
		ApplicationTypeEnum appType = ModelUtil.queryApp(getView());
		new Recorder(true);
		getTemplateModel().getViewPointDimensionEntries().forEach(e->{
			// The intercompany viewpoint is skipped when the model has no intercompany entity,
			// matching addF7Items.
			if(DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !needDisplayIcF7()) {
				return;
			}
			String f7Key =  sugarKey(e.getDimension().getNumber());
			// The viewpoint member is set as a simple data object.
			getModel().setValue(f7Key, e.getMember().convert2SimpleDynamicObject());
			hideRptAppCtrl(e.getDimension().getNumber(),f7Key,appType);
			// In the EB, BGMD and BGM applications viewpoint fields are hidden, while page
			// dimension fields below stay visible.
			if (ApplicationTypeEnum.EB == ModelUtil.queryApp(this.getView()) ||
					ApplicationTypeEnum.BGMD == ModelUtil.queryApp(this.getView()) ||
					ApplicationTypeEnum.BGM == ModelUtil.queryApp(this.getView())) {
				getView().setVisible(false, f7Key);
			}
		});
		// Page dimensions take every member id of the entry.
		getTemplateModel().getPageDimensionEntries().forEach(e->
		{
			String f7Key =  sugarKey(e.getDimension().getNumber());
			List<Object> ids = new ArrayList<>();
			e.getMembers().forEach(m->{
				ids.add(Long.valueOf(m.getId()));
			});
			getView().updateView(f7Key);
			// An eb_scenario field with no current value is left empty, and the ids collected for
			// it are not applied.
			if(getModel().getValue(f7Key) == null && f7Key.equals("eb_scenario")) {
				return;
			}
			// Ids are set as an object array for the multi-select field.
			getModel().setValue(f7Key,ids.toArray());
			hideRptAppCtrl(e.getDimension().getNumber(),f7Key,appType);
			if (ApplicationTypeEnum.EB == ModelUtil.queryApp(this.getView()) ||
					ApplicationTypeEnum.BGMD == ModelUtil.queryApp(this.getView()) ||
					ApplicationTypeEnum.BGM == ModelUtil.queryApp(this.getView())) {
				getView().setVisible(true, f7Key);
			}
		});
		// Page properties take the ids of all member properties.
		getTemplateModel().getPagePropEntries().forEach(e->
		{
			String f7Key =  sugarKey(e.getDimension().getNumber());
			List<Object> ids = new ArrayList<>();
			e.getAllMembProperties().forEach(p->{
				ids.add(Long.valueOf(p.getId()));
			});
			getModel().setValue(f7Key,ids.toArray());
		});
	}

	/**
	 * The RPT application hides the audit-trail, entity and process F7 fields.
	 */
	private void hideRptAppCtrl(String dimNum,String f7Key,ApplicationTypeEnum appType) {
		if(ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView())
				&& (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum) || DimTypesEnum.ENTITY.getNumber().equals(dimNum)
				|| DimTypesEnum.PROCESS.getNumber().equals(dimNum) )) {
			getView().setVisible(false, f7Key);
		}
	}

	/**
	 * 视点维和控件绑定
	 */
	private void bindViewPointDimCtrlMapping(){
		// Adds a single-select F7 property to the entity type for each viewpoint dimension.
		// Scenario dimensions also get a second "4formula" F7 used by formula management.
		MainEntityType mainEntityType = this.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		getTemplateModel().getViewPointDimensionEntries().forEach(e->
		{
			String membEntityNum = e.getDimension().getMemberEntityNumber();
			// The existing-property check uses the member entity number, not the F7 key.
			if(!props.containsKey(membEntityNum)) {
				if(DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !needDisplayIcF7()) {
					return;
				}
				String f7Key =  sugarKey(e.getDimension().getNumber());
				// The "4formula" field is filtered to the template's scenario members in
				// onGetControl.
				if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
					String f7Key4Formula = f7Key+"4formula";
					DataEntityUtils.addBasedataF7ToMainEntity((Container)getControl("dimpanel"),mainEntityType, f7Key4Formula, membEntityNum,getModel(),getView());//公式管理用的场景
				}
				DataEntityUtils.addBasedataF7ToMainEntity((Container)getControl("dimpanel"),mainEntityType, f7Key, membEntityNum,getModel(),getView());
			}
		});
	}

	/**
	 * 页面维度和控件绑定
	 */
	private void bindPageDimCtrlMapping(){
		// Adds a multi-select F7 property for each page dimension whose key is not yet on the
		// entity type; scenario dimensions also get a single-select "4formula" field.
		MainEntityType mainEntityType = this.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		getTemplateModel().getPageDimensionEntries().forEach(e->
		{
			String membEntityNum = e.getDimension().getMemberEntityNumber();
			String f7Key =  sugarKey(e.getDimension().getNumber());
			// Existing keys are skipped, so binding again on a later request does not add
			// duplicates.
			if(!props.containsKey(f7Key)) {
				DataEntityUtils.addMultiBasedataF7ToMainEntity((Container)getControl("dimpanel"),mainEntityType, f7Key, membEntityNum,getModel(),getView());
				// Scenario page dimensions gain the formula-management field as well.
				if(DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
					String f7Key4Formula = f7Key+"4formula";
					DataEntityUtils.addBasedataF7ToMainEntity((Container)getControl("dimpanel"),mainEntityType, f7Key4Formula, membEntityNum,getModel(),getView());//公式管理用的场景
				}
			}
		});
		getTemplateModel().getPagePropEntries().forEach(e->
		{
			String f7Key =  sugarKey(e.getDimension().getNumber());
			if(!props.containsKey(f7Key)) {
			}
		});
	}

	/**
	 * Creates controls for the dynamically added F7 properties, whose keys start with "epm_" and
	 * do not end with "_id". Page dimensions and properties get multi-select edits; other keys get
	 * single-select edits limited to the model.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		String ctrlKey = e.getKey();
		// Other keys are left to the default control lookup.
		if(ctrlKey.startsWith("epm_") && !ctrlKey.endsWith("_id")) {
			// Multi-select applies when the key matches a page dimension or page property field.
			if(isMultiF7(ctrlKey)) {
				MulBasedataEdit bsEdit = new MulBasedataEdit();
				bsEdit.setKey(ctrlKey);
				bsEdit.setModel(getModel());
				bsEdit.setView(this.getView());
				bsEdit.setQFilter(getQFilterByModelID());
				bsEdit.setFieldKey(ctrlKey);
				bsEdit.setDisplayProp("name");
				e.setControl(bsEdit);
			}else {
				BasedataEdit bsEdit = new BasedataEdit();
				bsEdit.setKey(ctrlKey);
				bsEdit.setModel(getModel());
				bsEdit.setView(this.getView());
				List<QFilter> qFilters = new ArrayList<>();
				qFilters.add(getQFilterByModelID());
				// Formula-management fields are also limited to the scenario member ids from
				// viewpoint and page entries.
				if(ctrlKey.endsWith("4formula")) {//公式管理特定的场景过滤条件
					List<Object> ids = new ArrayList<>();
					getTemplateModel().getViewPointDimensionEntries().forEach(m->
					{
						if(DimTypesEnum.SCENARIO.getNumber().equals(m.getDimension().getNumber())){
							ids.add(Long.valueOf(m.getMember().getId()));
						}
					});
					getTemplateModel().getPageDimensionEntries().forEach(m->
					{
						if(DimTypesEnum.SCENARIO.getNumber().equals(m.getDimension().getNumber())){
							m.getMembers().forEach(n->{
								ids.add(Long.valueOf(n.getId()));
							});
						}
					});
					// An empty id list still adds the filter.
					qFilters.add(new QFilter("id","in",ids));
				}
				bsEdit.setQFilters(qFilters);
				bsEdit.setFieldKey(ctrlKey);
				bsEdit.setDisplayProp("name");
				e.setControl(bsEdit);
			}
		}

	}

	/**
	 * True when the key belongs to a page dimension or a page property.
	 */
	private boolean isMultiF7(String ctrlKey) {
		return (getTemplateModel().getPageDimensionEntries().stream().anyMatch(p->
				sugarKey(p.getDimension().getNumber()).equals(ctrlKey)))||
				(getTemplateModel().getPagePropEntries().stream().anyMatch(p->
						sugarKey(p.getDimension().getNumber()).equals(ctrlKey)));
	}

	/**
	 * Gives the form its own clone of the entity type, so properties added by bindCtrlMapping go
	 * to that copy rather than to the original type.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			e.setNewEntityType( (MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Appends one F7 field per entry to the panel; single-select when locked is true, multi-select
	 * otherwise. Intercompany is skipped when not needed.
	 */
	private void addF7Items(ContainerAp<Container> pageviewpanel, List<? extends BaseEntry> entries,boolean locked) {
		for(BaseEntry e : entries){
			if(DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !needDisplayIcF7()) {
				continue;
			}
			EntryFieldAp f7Field = new EntryFieldAp();
			// Single-select fields also hide the detail view.
			if(locked){
				BasedataField basedata = new BasedataField();
				basedata.setViewDetail(false);
				f7Field.setField(basedata);
			}else{
				MulBasedataField basedata = new MulBasedataField();
				f7Field.setField(basedata);
			}
			f7Field.setName(new LocaleString(e.getDimension().getName()));
			f7Field.setKey(sugarKey(e.getDimension().getNumber()));
			f7Field.setFieldTextAlign("center");
			f7Field.setTextAlign("right");
			f7Field.setAlignSelf("center");
			Style style = new Style();
			Margin margin = new Margin();
			margin.setRight("1px");
			margin.setTop("1px");
			margin.setBottom("10px");
			style.setMargin(margin);
			f7Field.setStyle(style);
			f7Field.setLabelDirection("h");
			// Fields are locked in new, edit and view states, so the panel is display only.
			f7Field.setLock("new,edit,view");
			pageviewpanel.getItems().add(f7Field);
		}
	}

	/**
	 * Memo flag for needDisplayIcF7, so the intercompany check is queried at most once per plugin
	 * instance.
	 */
	private boolean hasInitIcEnt = false;

	/**
	 * Result of the intercompany check, true until checked.
	 */
	private boolean needDisplayIcF7 = true;

	/**
	 * Queries the model once, then returns the cached result.
	 */
	private boolean needDisplayIcF7(){
		if(!hasInitIcEnt) {
			needDisplayIcF7 = QueryDimensionServiceHelper.checkIcEnt(getModelId());
			hasInitIcEnt=true;
		}
		return needDisplayIcF7;
	}

	/**
	 * Pushes the current selection range into the "area" field of the open area or float dialog.
	 * It does nothing when no dialog page id is cached or there is no main view.
	 */
	private void sendMsg(){
		String pageId = getPageCache().get("pageId");
		// "pageId" is set when such a dialog opens and cleared when it closes.
		if(pageId == null) {
			return;
		}

		String area=getSpreadSelector().getRect();
		IFormView mainPageView = this.getView().getMainView();
		if(mainPageView == null) {
			return;
		}
		// The child view is found through the main view by its page id.
		IFormView childFormView = mainPageView.getView(pageId);
		IDataModel imodel = childFormView.getModel();
		imodel.setValue("area", area);
		// sendFormAction pushes the child's updated model to its client.
		this.getView().sendFormAction(childFormView);

	}

    /**
     * Called by the area-setting page to apply an area typed there. The area is validated and
     * selected, applied to the models, and member setting is opened with isFromChangeArea set.
     * False means the area was rejected and a tip shown.
     */
    @Override
    public boolean communicateMsg() {

    	//用于与地址选择时同步数据到spread的地址选择区域
        final String area = (String) this.getFormCustomParam("area");

        // A bad area stops here, with "areasetting" already marked "false".
        if(!this.checkCell(area)) {
        	return false;
        }

        // Applies the selection checkCell just stored.
        handleAreaSettingEvent();

        //标记已从区域范围设置进入
        this.isFromChangeArea = true;
        //维度设置
        this.openFormPage("eb_template_ranksetting", "callBack4MembSetting");
        // Records success for the area-setting flow.
        this.getPageCache().put("areasetting", "true");
        return true;
    }

    /**
     * Validates an area text such as "B2:D5", selects it in the client and caches it as the spread
     * selector. Empty text, text without the separator, or an unparsable position shows a tip,
     * marks "areasetting" as "false" and returns false.
     */
    private boolean checkCell(final String area) {
    	//校验单元格格式
        String msg = "";
        // Empty and separator-free input are rejected before parsing.
        if(StringUtils.isEmpty(area)){
            msg = ResManager.loadKDString("区域不能为空。","MultiViewTemplateProcess_59", "epm-eb-budget", new Object[0]);
        }else if(area.indexOf(58)==-1) {
            msg= ResManager.loadKDString("请输入正确的单元格范围。" ,"MultiViewTemplateProcess_60", "epm-eb-budget", new Object[0]);
        }

        if (StringUtils.isNotEmpty(msg)){
            this.getView().showTipNotification(msg);
            this.getPageCache().put("areasetting", "false");
            return false;
        }

        // Number-format and other illegal-argument failures from parsing are caught below.
        try {
            //左上地址，右下地址
            final int[] rangeSxy = ExcelUtils.pos2XY(area.split(":")[0]);
            final int[] rangeExy = ExcelUtils.pos2XY(area.split(":")[1]);
            final int c = rangeSxy[0];
            final int r = rangeSxy[1];
            // Counts include both ends: "B2:D5" gives 3 columns and 4 rows, starting at the column
            // of B and row 2.
            final int cc = rangeExy[0] - rangeSxy[0] + 1;
            final int rc = rangeExy[1] - rangeSxy[1] + 1;
            if(cc==0 || rc==0){
                throw new NumberFormatException();
            }
            //电子表格设置选择区
            final Map<String, Object> params = new HashMap<>();
            params.put(SpreadProperties.FieldInsertMethod.R.k(), r);
            params.put(SpreadProperties.FieldInsertMethod.C.k(), c);
            params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
            params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
            // The client selection is set from start row, start column and the two counts.
            SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(), "template_spread", params);
            //记录选区变化，以便其它事件中用到区域信息
            final SpreadSelector selector = new SpreadSelector(rangeSxy[1], rangeSxy[0], rangeExy[1], rangeExy[0]);
            this.setSelector(selector);
            // The serialized selector is cached so later requests see this selection.
            this.getPageCache().put("spread_selector", ObjectSerialUtil.toByteSerialized(selector));

            return true;
        }
        catch (IllegalArgumentException e) {
        	// The failure is logged before the tip is shown.
        	this.log.error(e);
            this.getView().showTipNotification(ResManager.loadKDString("请输入正确的单元格范围。", "MultiViewTemplateProcess_60", "epm-eb-budget", new Object[0]));
            this.getPageCache().put("areasetting", "false");
            return false;
        }

    }

    /**
     * 打开浮动层
     */
    private void openFloat(final String pageType) {
        // Opens the area-setting dialog as a floating form; pageType tells the dialog which mode
        // to use.
        final FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_template_areasetting");
        //页面的一个标识
        formShowParameter.setCustomParam("type", pageType);
        formShowParameter.setCustomParam("area", this.getSpreadSelector().getRect());
        // The dialog gets the current spread model serialized.
        formShowParameter.setCustomParam(KEY_SPREAD_MODEL, this.getSpreadModelSerial());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        final CloseCallBack closeCallBack = new CloseCallBack(this, "areafloat");
        formShowParameter.setCloseCallBack(closeCallBack);
        // Caching the page id lets sendMsg update the dialog's area as the user changes the
        // selection.
        this.getPageCache().put("pageId", formShowParameter.getPageId());
        this.getView().showForm(formShowParameter);
        // Disabled until "areafloat" closes the dialog.
        this.getView().setEnable(Boolean.valueOf(false), new String[] { "toolbarap" });
    }

    /**
     * Prompts to save only when this page holds the lock, or the P001 placeholder, and either the
     * model has unsaved changes outside a save-then-close, or a formula edit is pending. Otherwise
     * EPM forms outside EB unlock reports and refresh through a service, and other forms refresh
     * the opening list.
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
    	//拿缓存里的pageCache_oldMutexKey判断是否上过锁
        if(null != this.getPageCache().get("pageCache_oldMutexKey") 
                && (this.getSpreadModel().hasModified(false) && !this.isTrueFlagInCache("close_window") || null != this.getPageCache().get("formulaedit"))) {
            //模板有未保存的修改，提示是否保存
            this.getView().showConfirm(ResManager.loadKDString("模板发生了变化，是否进行保存？", "MultiViewTemplateProcess_61", "epm-eb-budget", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
            //取消本次关闭操作
            e.setCancel(true);
        }
        else{
            // "listPageID" is the list page that opened this editor.
            final String listPageID = (String) this.getFormCustomParam("listPageID");
            // EPM forms outside EB release the report lock taken in afterCreateNewData before the
            // refresh service runs.
            if (this.isEPM() && !isEb()) {
                this.unlockReport();
                // The refresh service receives the list page id and this page's id.
                DispatchServiceHelper.invokeBizService("epm", "eb", "IBcmTemplateRefresh", "refresh", new Object[] { listPageID, this.getView().getPageId() });
			} else if (StringUtils.isNotEmpty(listPageID)){
				// The list view is reached through the main view; a closed list is skipped.
				final IFormView listView = this.getView().getMainView().getView(listPageID);
				if (listView != null) {
					final FormViewPluginProxy pluginProxy = listView.getService(FormViewPluginProxy.class);
					// Every plugin of the list that implements IRefreshList refreshes it.
					pluginProxy.getPlugIns().forEach(p -> {
						if (IRefreshList.class.isAssignableFrom(p.getClass())) {
							IRefreshList.class.cast(p).refreshList();
						}
					});
					// The refreshed list is pushed to its client.
					this.getView().sendFormAction(listView);
				}
			}
        }
    }

    /**
     * Decides whether this page may edit. With global parameter P001 off, the lock counts as held.
     * Otherwise the mutex is requested only when no earlier refusal or holding is cached, and
     * without the lock the toolbar and the whole sheet are locked.
     */
    private void mutexControl() {
        // With P001 off, the placeholder key makes every later check treat the lock as held.
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
        	//未启用互斥锁时视为已持有锁
        	this.getPageCache().put("pageCache_oldMutexKey", "P001");
        }
        //锁定页面
        boolean success;
        // "pageCache_locked" records an earlier refusal.
        final String locked = this.getPageCache().get("pageCache_locked");
        final String mutexKey = this.getPageCache().get("pageCache_oldMutexKey");
        // The first call requests the lock; later calls reuse the cached result without asking
        // again.
        if (locked == null && mutexKey == null) {
            success = this.requestMutex();
        }
        else {
            // Holding means a cached holder key is present.
            success = (mutexKey != null);
        }
        //如果没申请到锁 禁止操作
        if (!success) {
            // lockToolbar(false) disables the editing buttons, and the client toolbar and sheet
            // are locked as well.
            this.lockToolbar(false);
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), "template_spread", true);
            this.lockSheet();
        }
    }

    /**
     * Requests the edit mutex for this template id. On refusal it caches the locked flag and tells
     * the user who holds the lock; on success it caches this page id as holder.
     */
    private boolean requestMutex() {
        //申请锁，申请不到时提示锁定人
        final String opDesc = ResManager.loadKDString("修改","MultiViewTemplateProcess_62", "epm-eb-budget", new Object[0]);
        // The lock key is the template id as text.
        final String mutexKey = this.getTemplateModel().getId() + "";
        final boolean mutex = MutexServiceHelper.request(mutexKey, "eb_templateentity_bg", opDesc);
        // The locked flag keeps mutexControl from requesting again in later requests.
        if (!mutex) {
            this.getPageCache().put("pageCache_locked", "true");
            //查看锁信息
            Map<String, String> lockInfo = null;
            lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "eb_templateentity_bg", opDesc);
            if (lockInfo != null) {
                final String tips = ResManager.loadResFormat("已被 %s 锁定，只能查看", "MultiViewTemplateProcess_63", "epm-eb-budget", UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                // The holder's user name is shown in a tip with duration value 3000.
                this.getView().showTipNotification(tips, (Integer)3000);
            }
        }
        else {
        	// The page id under "pageCache_oldMutexKey" is what beforeClosed and
        	// releaseOldMutexLock use to tell the lock is held.
        	this.getPageCache().put("pageCache_oldMutexKey", this.getView().getPageId());
        }
        return mutex;
    }

    /**
     * 锁定整个表格
     */
    private void lockSheet() {
        // Locks every cell of the effective sheet on the client, from row 0, column 0, by its
        // maximum row and column counts.
        final Sheet sheet = this.getEffectiveSheet();
        final SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "template_spread");
        // Counts come from the sheet, so the lock covers its full size.
        easyInvoker.lockCell(0 ,0 ,sheet.getMaxRowCount() ,sheet.getMaxColumnCount());
    }

	/**
	 * Sets the enabled state of all editing buttons and the formula view bar at once; false makes
	 * the form read-only.
	 */
	private void lockToolbar(boolean success) {
		this.getView().setEnable(success, new String[] {"btn_save","btn_baseinfo", "btn_weaveexplain", "btn_weaveinfo","btn_dimsetting","btn_areasetting","btn_deletearea","btn_membsetting","btn_floatsetting","btn_clearcross","btn_restorecross","btn_modifycross", "btn_yearvar","btn_stylefill",
				"bar_formulaview"});
	}

    /**
     * 释放上次操作锁
     */
    private void releaseOldMutexLock() {
        // Releases the template mutex when any holder key is cached, including the P001
        // placeholder.
        final String mutexHolder = this.getPageCache().get("pageCache_oldMutexKey");
        if(mutexHolder!=null) {
            final String opDesc = ResManager.loadKDString("修改","MultiViewTemplateProcess_62", "epm-eb-budget", new Object[0]);
            MutexServiceHelper.release(this.getTemplateModel().getId() + "", "eb_templateentity_bg", opDesc);
        }
    }

    /**
     * Runs when the page is released, so a held template lock does not outlive the page.
     */
    @Override
    public void pageRelease(final EventObject e) {
        this.releaseOldMutexLock();
    }

    /**
     * True when the form was opened under the EB application id.
     */
    public boolean isEb() {
    	return ApplicationTypeEnum.EB.getAppnum().equals(getView().getFormShowParameter().getAppId());
    }

    /**
     * 锁定或解锁浮动区域中组织成员之后的单元格
     */
    private void lockArea(final PositionInfo currentinfo, final boolean dolock, final SpreadManager sManager) {
        // Locks or unlocks the strip of cells after the organization member inside a float area.
        // The strip runs along the start row when the first float's direction is 1, otherwise down
        // the start column, from that point to the area's edge. Locking also clears the strip's
        // values and members.
        final int orgMemColIndex = currentinfo.getOrgMemColIndex();

        // -1 means the area has no organization member, so nothing is locked.
        if (orgMemColIndex != -1) {
            final String startposition = currentinfo.getOriginalStartPosition();

            // The direction comes from the first base point, so an area needs at least one float.
            if (!currentinfo.getBasePoints().isEmpty()) {
                final int direct = currentinfo.getBasePoints().get(0).getDirect();
                final String areaRange = currentinfo.getAreaRange();

                final List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
                final Map<String, Object> cell = new HashMap<String, Object>();
                final String[] splitArr = areaRange.split(":");
                int cc = 1;
                int rc = 1;
                String lockposition;
                // Direction 1 offsets the start position past the organization member and spans to
                // the area's last column. If the offset lands in column D and the area ends in
                // column G, cc is 4.
                if (direct == 1) {
                    //右横
                    lockposition = ExcelUtils.offsetAxisByRow(startposition, orgMemColIndex + 1);
                    // One row high; cc covers the rest of the row.
                    cc = ExcelUtils.pos2X(splitArr[1]) - ExcelUtils.pos2X(lockposition) + 1;
                }
                else {
                    //下纵
                    lockposition = ExcelUtils.offsetAxisByCol(startposition, orgMemColIndex + 1);
                    // Other directions span to the area's last row, one column wide.
                    rc = ExcelUtils.pos2Y(splitArr[1]) - ExcelUtils.pos2Y(lockposition) + 1;
                }
                final int startRowIndex = ExcelUtils.pos2Y(lockposition);
                final int startColIndex = ExcelUtils.pos2X(lockposition);

                // One lock request describes the strip by start row, start column and counts.
                cell.put(SpreadProperties.LockCellMethod.R.k(), startRowIndex);
                cell.put(SpreadProperties.LockCellMethod.C.k(), startColIndex);
                cell.put(SpreadProperties.LockCellMethod.RC.k(), rc);
                cell.put(SpreadProperties.LockCellMethod.CC.k(), cc);
                cells.add(cell);

                // Locking first empties the strip on the client and drops its bound members from
                // the given sheet, then locks it. Unlocking only unlocks.
                if (dolock) {
                    final Sheet sheet = sManager.getBook().getSheet(0);
                    final List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
                    if (direct == 1) {
                        for (int i = startColIndex; i < cc + startColIndex; ++i) {
                            final Cell ce = sheet.getCell(startRowIndex, i);
                            cellValues.add(this.packedUpdateCellMap(startRowIndex, i, null));
                            ce.clearMembersOfUserObject();
                        }
                    }
                    else {
                        for (int i = startRowIndex; i < startRowIndex + rc; ++i) {
                            final Cell ce = sheet.getCell(i, startColIndex);
                            cellValues.add(this.packedUpdateCellMap(i, startColIndex, null));
                            ce.clearMembersOfUserObject();
                        }
                    }
                    // Values are cleared before the lock call.
                    SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "template_spread", cellValues);
                    SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "template_spread", cells);

                }
                else {
                    // Unlocking leaves values and members as they are.
                    SpreadClientInvoker.invokeUnLockCellMethod(this.getClientViewProxy(), "template_spread", cells);
                }
            }
        }
    }

    /**
     * The client proxy used by every SpreadClientInvoker call in this class.
     */
    @Override
    public IClientViewProxy getClientViewProxy() {
        return this.getView().getService(IClientViewProxy.class);
    }

    /**
     * Packs one cell update as row, column and value under the client's update keys. Callers
     * collect several into a list and send them in one batch.
     */
    @Override
    public Map<String, Object> packedUpdateCellMap(final int r, final int c, final Object value) {
        final Map<String, Object> valMap = new HashMap<String, Object>();
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    /**
     * Handles the "changeMark" message from the float-setting page. It moves the float marking
     * from the previously selected area to the current one, then adopts the spread model the
     * message carries after cleaning the current area's bindings.
     */
    @Override
    public void dealMsg(final CommandParam com){
        if("changeMark".equals(com.getOperation())){
            PositionInfo current_positioninfo = null;
            PositionInfo last_positioninfo =null;

            // The current area comes serialized in the page cache under "returnpositioninfo";
            // absent means none.
            final String returnpositioninfo = this.getPageCache().get("returnpositioninfo");
            if(StringUtils.isNotEmpty(returnpositioninfo)){
            	current_positioninfo = (PositionInfo) ObjectSerialUtil.deSerializedBytes(returnpositioninfo);
            }

            final SpreadManager lastsm = this.getSpreadModel();

            // last is the stored position equal to the current one, found in the model held before
            // this message.
            for(final PositionInfo pif : lastsm.getAreaManager().getPostionInfoSet()){
            	if(pif == null) {
            		continue;
            	}
              // Matching uses PositionInfo.equals, so a deserialized copy can find the stored
              // instance.
              if(pif.equals(current_positioninfo)){
            	  last_positioninfo = pif;
            	  break;
              }
            }
            // Float lock state is updated for both positions before marking.
            TemplateFloatUtil.setFloatAreaCellLock(this.getView(), "template_spread", current_positioninfo, last_positioninfo);
            // The old area is unmarked and its organization strip unlocked.
            if(last_positioninfo!=null){
                //上次操作的区域 恢复为可填写区域
                MarkSpecialCell.markSpecialCells(last_positioninfo, false, this.getView(), "template_spread");
                this.lockArea(last_positioninfo, false, lastsm);
            }
            // The first command parameter is the spread model sent by the float page; it becomes
            // the cached model at the end.
            final SpreadManager sm = (SpreadManager) com.getParam().get(0);
            // The current area is marked, its organization strip locked and cleared, and member
            // bindings near it are removed from the new model.
            if(current_positioninfo!=null){
                //当前操作的区域，以特殊格式显示，单元格锁定
                MarkSpecialCell.markSpecialCells(current_positioninfo, true, this.getView(),"template_spread");
                this.lockArea(current_positioninfo, true, lastsm);
                // The cells around the current float are processed one by one below.
                final List<Map<String, Object>> lockCells = TemplateFloatUtil.getAbountCells(current_positioninfo);
                //当前操作的区域 去除可填写
                final Sheet sheet = sm.getBook().getSheet(0);

    		    // The area's start cell is handled separately from the other cells.
    		    final String startpoint = current_positioninfo.getStartPosition();
    		    for (final Map<String, Object> m : lockCells){
    	          final int r = (int) m.get("r");
    	          final int c = (int) m.get("c");
    	          final String point = ExcelUtils.xy2Pos(c, r);
    	          // The start cell keeps the members not tied to the float's direction; its
    	          // combination serial is always removed.
    	          if(startpoint.equals(point)){
    	        	  // Needs the template entry with the same start and at least one base point
    	        	  // on the current area.
    	        	  TemplateFloatUtil.removeStartPointMem(sheet.getCell(r, c),this.getAreaByStratpoint(startpoint),current_positioninfo.getBasePoints().get(0).isDirectHoriz());
    	        	  sheet.getCell(r, c).removeUserObject("cross_nums");
              }else if(sheet.getCell(r, c).getMemberFromUserObject()!=null){
                  //清除单元格关联的维度成员
                  sheet.getCell(r, c).getMemberFromUserObject().clear();
                  sheet.getCell(r, c).removeUserObject("cross_nums");
              }
            }
        }

            // Caches the model carried by the message as the current spread model, replacing the
            // previous one.
            this.cacheSpreadModel(sm);
        }
    }

    /**
     * First template entry whose start position equals sp; none raises a business exception.
     */
    private AreaRangeEntry getAreaByStratpoint(final String sp) {
    	for(final AreaRangeEntry ar : this.getTemplateModel().getAreaRangeEntries()) {
    		if(ar.getStartPosition().equals(sp)) {
    			return ar;
    		}
    	}
    	throw new KDBizException(ResManager.loadKDString("找不到区域", "MultiViewTemplateProcess_64", "epm-eb-budget", new Object[0]));
    }

    /**
     * Rebuilds this template's beginning-period dimension rows. It deletes existing rows, then per
     * area saves one row for each pair of change-type group and account member found in the area's
     * row and column dimensions.
     */
    private void saveBopOfTemplate(final long templateId) {
        final QFilter filter = new QFilter("model", "=", this.getModelId());
        filter.and("template", "=", templateId);
        //删除该模板已有的期初维度数据
        DeleteServiceHelper.delete("eb_beginperioddims", new QFilter[] { filter });
        // Account ids and change types are collected per area, so each area's pairs are saved on
        // their own.
        this.getTemplateModel().getAreaRangeEntries().forEach(e -> {
            final Set<String> changeTypes = new HashSet<>();
            final Set<Long> accountIds = new HashSet<>();
            e.getRowDimEntries().forEach(r -> this.setAreaRangeValue(changeTypes, accountIds, r));
            e.getColDimEntries().forEach(c -> this.setAreaRangeValue(changeTypes, accountIds, c));
            // An area needs both accounts and recognized change types; otherwise it adds no rows.
            if (changeTypes.size() > 0 && accountIds.size() > 0) {
                final List<DynamicObject> beginPeriodDims = new ArrayList<>();
                //循环 字段值保存
                changeTypes.forEach(changeTyp -> accountIds.forEach(accountId -> {
                    final DynamicObject beginPeriodDim = BusinessDataServiceHelper.newDynamicObject("eb_beginperioddims");
                    beginPeriodDim.set("model", this.getModelId());
                    beginPeriodDim.set("template", templateId);
                    beginPeriodDim.set("changetype", changeTyp);
                    beginPeriodDim.set("account", accountId);
                    beginPeriodDims.add(beginPeriodDim);
                }));
                // For example, 2 change-type groups and 3 accounts save 6 rows for that area.
                SaveServiceHelper.save(beginPeriodDims.toArray(new DynamicObject[0]));
            }
        });
    }

    /**
     * Collects ids from the account dimension and change-type groups from the change-type
     * dimension. Other dimensions and unrecognized change-type numbers add nothing, and sets
     * remove duplicates.
     */
    private void setAreaRangeValue(Set<String> changeTypes, Set<Long> accountIds, MembSettingBaseDetail cell) {
        String dimNum = cell.getDimension().getNumber();
        // Every account member of the entry is taken, whatever its number.
        if (PresetConstant.ACCOUNT_DIM.equals(dimNum)) {

            cell.getMembers().forEach(o -> {
                        accountIds.add(o.getId());
                    }
            );

        } else if (PresetConstant.CHANGETYPE_DIM.equals(dimNum)) {

            cell.getMembers().forEach(o -> {
                // "BOP" maps to the BOP group, the three CP numbers to CPCHANGES and the three FY
                // numbers to FYCHANGES.
                if ("BOP".equals(o.getNumber())) {
                    changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.BOP.getValue());
                } else if ("CPIncrease".equals(o.getNumber()) || "CPDecrease".equals(o.getNumber()) || "CPTraDif".equals(o.getNumber())) {
                    changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.CPCHANGES.getValue());
                } else if ("FYIncrease".equals(o.getNumber()) || "FYDecrease".equals(o.getNumber()) || "FYTraDif".equals(o.getNumber())) {
                    changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.FYCHANGES.getValue());
                }
            });
        }
    }

    /**
     * Sets the formula on the live model cell and queues the same change for the client. The
     * caller sends the collected list in one call.
     */
    private void formulaSetting(int r, int c, String formula, List<Map<String, Object>> cellValues) {
        Cell cell = getEffectiveSheet().getCell(r, c);
        cell.setFormula(formula);
        Map<String, Object> formulaPackage = new HashMap<>();
        formulaPackage.put(SpreadProperties.SetFormulaMethod.R.k(), r);
        formulaPackage.put(SpreadProperties.SetFormulaMethod.C.k(), c);
        formulaPackage.put(SpreadProperties.SetFormulaMethod.F.k(), formula);
        cellValues.add(formulaPackage);
    }

    /**
     * Beyond the base handling, in the EB, BGBD and BGMD applications the scenario "4formula"
     * field is hidden when that control exists and is bound to a property.
     */
    @Override
    public void hideEbAppCtrl(Object modelId) {
        super.hideEbAppCtrl(modelId);
        ApplicationTypeEnum app = ModelUtil.queryApp(getView());
        // Other applications keep the field visible.
        if (ApplicationTypeEnum.EB == app || ApplicationTypeEnum.BGBD == app || ApplicationTypeEnum.BGMD == app) {
            //场景,隐藏
            String scenKey4formula = sugarKey(DimEntityNumEnum.SCENARIO.getNumber()) + "4formula";
            // A missing control or one without a property is left alone.
            Control ctl = getControl(scenKey4formula);
            if (ctl == null) {
                return;
            }
            if (((FieldEdit) ctl).getProperty() == null) {
                return;
            }
            getView().setVisible(false, scenKey4formula);
        }
    }

    /**
     * Locks the template's reports through ITemplateMutexService by number and model id. An
     * unsaved template (id null or 0) is skipped.
     */
    private void lockReport() {
        Long templateid = getTemplateModel().getId();
        if (templateid == null || templateid == 0) {
            return;
        }
        DispatchServiceHelper.invokeBizService("epm", "eb",
                "ITemplateMutexService", "lock", new Object[]{getTemplateModel().getNumber(), getTemplateModel().getModelId()});
    }

    /**
     * Counterpart of lockReport with the same skip for unsaved templates.
     */
    private void unlockReport() {
        Long templateid = getTemplateModel().getId();
        if (templateid == null || templateid == 0) {
            return;
        }
        DispatchServiceHelper.invokeBizService("epm", "eb",
                "ITemplateMutexService", "unlock", new Object[]{getTemplateModel().getNumber(), getTemplateModel().getModelId()});
    }

    /**
     * 修复场景sheet页面
     */
    public void repairNoneDimTemplateConfirm() {
        // Reached by the F6 shortcut; OK continues in confirmCallBack under "repair_scenario".
        getView().showConfirm("repair scene PageViewentry of template?", MessageBoxOptions.OKCancel, new ConfirmCallBackListener("repair_scenario", this));
    }

    /**
     * Moves the scenario dimension of templates not saved by dimension
     * from the viewpoint entries to the page entries.
     */
    public void repairNoneDimTemplate() {
        // Works on every template of the current model, not only the one being edited.
        long modelId = getModelId();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("issavebydim", "=", 0);
        // Loads templates with issavebydim 0 together with their viewpoint and page member
        // entries.
        DynamicObject[] dys = BusinessDataServiceHelper.load("eb_templateentity_bg",
                "viewpointmembentry,viewpointmembentry.viewmembid,viewpointmembentry.viewdimension,pagemembentry,"
                        + "pagemembentry.seq,"
                        + "pagemembentry.pagemembid,"
                        + "pagemembentry.pagedimension,"
                        + "pagemembentry.membbound",
                qfBuilder.toArray());
        qfBuilder.clear();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("level", "=", 1);
        // The level-1 scenario member of the model is the member placed on the page, and its
        // dimension id identifies the scenario entries.
        DynamicObject sceneDy = BusinessDataServiceHelper.loadSingle("epm_scenemembertree",
                "number,dimension",
                qfBuilder.toArray());
        long sceneDimId = sceneDy.getLong("dimension.id");
        // For each template the first viewpoint entry of the scenario dimension is removed and
        // re-added as a page entry.
        for (DynamicObject dy : dys) {
            DynamicObjectCollection viewpointmembentry =
                    dy.getDynamicObjectCollection("viewpointmembentry");

            int removeindex = -1;
            // The first match only is moved.
            for (int index = 0; index < viewpointmembentry.size(); index++) {
                if (sceneDimId == viewpointmembentry.get(index).getLong("viewdimension.id")) {
                    removeindex = index;
                    break;
                }
            }
            if (removeindex > -1) {
                viewpointmembentry.remove(removeindex);
                // search the max seq num
                DynamicObjectCollection pagemembentry = dy.getDynamicObjectCollection("pagemembentry");
                // The new page entry gets the highest existing seq plus one, so it is listed last.
                int maxSeq = 0;
                for (DynamicObject pageDy : pagemembentry) {
                    maxSeq = Math.max(maxSeq, pageDy.getInt("seq"));
                }
                // The first page entry is cloned as the base of the new row, so a template with no
                // page entries cannot be repaired this way.
                DynamicObject dynamicObject = pagemembentry.get(0);
                DynamicObject pageSceneDy = (DynamicObject) OrmUtils.clone(dynamicObject, dynamicObject.getDataEntityType(), true, true);
                // scenario root member as new page member
                pageSceneDy.set("pagemembid", sceneDy.getLong("id"));
                pageSceneDy.set("pagedimension", sceneDimId);
                // The new entry uses range value VALUE_40, the same value defautDistribu saves.
                pageSceneDy.set("membbound", RangeEnum.VALUE_40.getValue());
                pageSceneDy.set("seq", maxSeq + 1);
                pagemembentry.add(pageSceneDy);
            }
        }
        // All loaded templates are saved, including ones with nothing to move.
        SaveServiceHelper.save(dys);
        getView().showSuccessNotification("sucess");
    }
}
