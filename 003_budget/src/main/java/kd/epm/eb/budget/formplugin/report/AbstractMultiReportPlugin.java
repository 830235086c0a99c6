package kd.epm.eb.budget.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.epm.eb.budget.formplugin.report.floatreport.FloatLogicImpl;
import kd.epm.eb.budget.formplugin.report.multi.ReportCacheService;
import kd.epm.eb.budget.formplugin.report.multi.ReportTabManager;
import kd.epm.eb.budget.formplugin.report.multi.ReportTabModel;
import kd.epm.eb.budget.formplugin.report.style.StyleContext;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.spread.SpreadEasyInvoker;
import kd.epm.eb.budget.formplugin.template.model.AskExcuteInfo;
import kd.epm.eb.budget.formplugin.template.util.TemplateFloatUtil;
import kd.epm.eb.common.ebcommon.bg.AppUtil;
import kd.epm.eb.common.ebcommon.common.cache.IDNumberTreeNode;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.enums.DataTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.ebBusiness.MutexRequest.AppCacheMutexRequestService;
import kd.epm.eb.ebBusiness.serviceHelper.AppCacheServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.ConfigServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OrgCurrencyServiceHelper;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.Sheet;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInfo;
import kd.epm.eb.ebSpread.domain.view.event.EventConstant;
import kd.epm.eb.ebSpread.domain.view.js.SpreadProperties;

/**
 * 多实例公共类
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, BeforeF7SelectListener {

    private static Log loger = LogFactory.getLog(AbstractMultiReportPlugin.class);
    private static final String MEMENUM = "memenum";
    private static final String tasktree = "tasktree";
    private static final String R = "r";
    private static final String C = "c";
    private static final String V = "v";
    private ReportCacheService cacheService;//缓存服务类
    private ReportTabManager manager; //Tab页和页面数据之间的关联
    private ReportTabModel currTabModel;
    private StyleContext styleContext; //报表显示当前选中的格式的基本信息
    private Map<Long, Boolean> entityIsLeafMap;//缓存tab的实体
    protected static final String REPORT_TAB ="reporttab";
    private boolean isMockCreateNewData=false;//滚动查询：跳转到其他页面返回后，不调用后面的逻辑
    protected static final String ISVISIBLE_RPT_TAB = "ISVISIBLE_RPT_TAB"; /*是否可见*/
    private static final String MatchBaseInfoWithRowCol="matchbaseinfowithrowcol"; //报表匹配基础信息与行列的缓存key
    private Map<String, DataTypeAcctCacheInfo> dimCacheInfo;
    private static final String CLOSESIGNCACHEKEY = "is_confirmsave_closetab";//判断选中要关闭的tab页 是否已有确认保存
    private static final String CLOSECACHEKEY = "confirmsave_tabkey";//确认保存
    protected static final String tabkey_selected = "tabkey_selected";
    private static final String CMDNAMEKEY = "closeTab";
    private static final String IS_MODIFY="is_modify";
    private static final String STYLE_CONTEXT="style_context";
    private static final String ISCOMMITTED="isCommitted"; //cache中标志是否提交审核的key
    private boolean inAllClean=false;//全部清理是否进入标志
    private static String CALLBACK_DELETE_ATTACHEMENT = "callback_delete_attachement"; //删除附件时固定cachekey
    protected static final String VARDIM = "vardimension";//缓存前台带过来的数据
    protected static final String REPORT_STATUS_CACHE="report_status_cache";//缓存切页签的数据状态
    protected static final String callback_change_confirm="change_confirm";//切换页签时，数据有改变时，确认
    protected static final String tab_switch = "tab_switch_change_confirm";//确认切到选中的点击tab时回调
    private boolean unnum=false; //非数字
    private boolean overlimit=false;//是否超出指定范围
    private Map<String,Map<String,Map<String,String>>> result=new HashMap<>();
    private List<Cell> needToClearCell=new ArrayList<>();
    private Map<String,Set<String>> inScopeMember;
    private HashMap<String,DataTypeAcctCacheInfo> dataTypeMap;
    /**
     * Default of two decimals, overwritten from getCurrencyScale on every multi-cell paste.
     */
    private int currencyScale=2;
    private boolean isShowTip;
    private List<Integer> updateenumindex;
    private List<String> strInvalidDimLstForEB;// 无效的维度组合
    private Map<String,Map<String,String>> dimMapForEB;
    private boolean isNeedTransVarForEB;  //编辑行是否是变量多行表格，这里主要处理过滤维度支持变量
    private static String[] entityNums={"epm_entitymembertree","epm_scenemembertree",
            "epm_yearmembertree","epm_currencymembertree","epm_periodmembertree"};
    private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";
    public static final String SHORTCUT_RELEASE_MUTEX = "shift+m";
    /**
     * Key codes of Shift (16) and M (77).
     */
    public static final String SHORTCUT_RELEASE_MUTEX_EVENT_ARGS = "[16,77]";
    protected static final String[] all_itemkyes = {"btn_save", "btn_selectdynaitem", "btn_dataunit", "btn_more_normal",
            "btn_allclean", "btn_refresh", "ebexport", "ebimport", "export_new"};
    protected static final String[] query_itemkyes = {"btn_dataunit", "ebexport", "btn_refresh", "btn_close",
            "export_new"};
    protected static final String[] hide_itemKey = {"btn_save", "btn_allclean", "ebimport", "delattachement"};
    private static final String CALLBACK_UPLOAD_ATTCHEMENT = "callback_upload_attchement";
    private int upCellTipCount = 0;
    private AppCacheMutexRequestService appCacheMutexRequestService;
    private boolean isOnRowOrColSettingFlag = false;
    private String filterDimensinInfo = null;
    private Long modelId = 0L;
    private boolean iscallStyle = false;
    private boolean isNewDisplayStyle = false;
    private boolean hascheck;
    private JSONObject defaultDimInfo;
    private boolean isForConvert = false;
    private boolean isCacheSpreadModel = false;

    private String getMutexKey() {
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        String org = map.get(DimTypesEnum.ENTITY).toString();
        String template = String.valueOf(getTemplateId());
        String scenario = map.get(DimTypesEnum.SCENARIO).toString();
        String year = map.get(DimTypesEnum.YEAR).toString();
        String period = map.get(DimTypesEnum.PERIOD).toString();
        String currency = map.get(DimTypesEnum.CURRENCY).toString();
        // "EC" is replaced by the actual currency number of the entity for that year and period,
        // so two reports reaching the same currency lock the same key.
        if ("EC".equals(currency)) {
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            DynamicObject memberTree = OrgCurrencyServiceHelper.getOrgModelAndCurrency(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()), year, Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString()));
            currency = memberTree.getString("currency.number");
        }
        // Six comma-joined values, e.g. entity E01, template 100, scenario S1, year Y1, period P1,
        // currency USD give "E01,100,S1,Y1,P1,USD". All five dimensions must be present in the
        // map, since each is read with toString().
        return String.format("%s,%s,%s,%s,%s,%s", org, template, scenario, year, period, currency);
    }
    protected AppCacheMutexRequestService getAppCacheMutexRequestService() {
        // Created once and bound to the mutex cache key read at that moment; later changes to the
        // custom param do not reach it.
        if (appCacheMutexRequestService == null) {
            appCacheMutexRequestService = new AppCacheMutexRequestService(getView(), getMutexCacheKey());
        }
        return appCacheMutexRequestService;
    }

    protected void mutexControl() {
        // Query-only pages never take a lock.
        if (isView()) {
            return;
        }
        if (!isNeedMutexLock()) {
            return;
        }

        //释放上一个锁
        releaseOldMutexLock();

        // The key is built before the request and stored afterwards even when the request fails,
        // so the next call or pageRelease still releases whatever this page last asked for.
        String mutexKey = getMutexKey();
        boolean success = getAppCacheMutexRequestService().requestMutex(mutexKey);
        //加锁失败，锁定工具栏和表格
        if (!success) {
            lockToolbar(success);
            lockSheet(!success);
        }

        //本地缓存当前锁的key
        setLocalMutexKey(mutexKey);
    }

    protected void setLocalMutexKey(String mutexKey) {
        // Stored in the main view's page cache under this page id plus the template number, so
        // report pages sharing one main view keep separate keys.
        getView().getMainView().getPageCache().put(getView().getPageId() + getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY, mutexKey);
    }

    protected String getLocalMutexKey() {
        return getView().getMainView().getPageCache().get(getView().getPageId() + getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY);
    }

    protected boolean isNeedMutexLock() {
        // 使用环境是否开启可调整预算互斥
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            return false;
        }
        //穿透调的时候不需要加互斥 也没有互斥key
        if (StringUtils.isEmpty(getMutexCacheKey())) {
            return false;
        }

        // The local lock key lives in the main view's page cache, so without a main view there is
        // nowhere to remember it and no lock is taken.
        if (ObjectUtils.isEmpty(this.getView().getMainView())) {
            return false;
        }
        return true;
    }

    private void releaseOldMutexLock() {
        if (!isNeedMutexLock()) {
            return;
        }
        getAppCacheMutexRequestService().releaseMutexLock(getLocalMutexKey(), true);
    }

    public void forceReleaseMutex() {
        if (!isNeedMutexLock()) {
            return;
        }
        //有锁才进弹窗强制解锁
        Map<String, String> mutexCache = AppCacheServiceHelper.get(getMutexCacheKey(), Map.class);
        // The confirm box is only offered when the shared mutex cache already holds the current
        // key; its answer comes back under the callback id "forceReleaseMutex".
        if (mutexCache != null && mutexCache.containsKey(getMutexKey())) {
            getView().showConfirm(ResManager.loadKDString("请确认是否强制解锁", "AbstractMultiReportPlugin_0", "epm-eb-budget", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("forceReleaseMutex", this));
        }
    }

    protected String getMutexCacheKey() {
        return (String) getView().getFormShowParameter().getCustomParam("mutexisolation");
    }

    private void lockSheet(boolean islock) {
        Sheet sheet = getEffectiveSheet();
        if (islock) {
           // The whole sheet, from cell 0,0 to the maximum row and column count, is locked or
           // unlocked in one call.
           new SpreadEasyInvoker(getClientViewProxy(), "report").lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        } else {
            new SpreadEasyInvoker(getClientViewProxy(), "report").unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        }
    }

    /**
     * Empty hook; subclasses decide how the toolbar reacts to the lock result.
     */
    protected void lockToolbar(boolean success) {
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Releases this page's last lock when the page closes, after the base class has released
        // its own resources.
        releaseOldMutexLock();
    }

    @Override
    public void initialize() {
        super.initialize();
        bindCtrlMapping();
        // The cache service wraps this page's cache and must exist before any event that reads tab
        // data.
        this.cacheService = new ReportCacheService(this.getPageCache());
    }

    protected boolean isCsl(){
        return false;
    }
    protected boolean isCSTE(){
        return false;
    }

    protected OperationStatus getStatus() {
        return this.getView().getFormShowParameter().getStatus();
    }

    protected boolean isView() {
        // Only the exact string "true" makes the page query-only; a missing param means editable.
        return "true".equals(this.getView().getFormShowParameter().getCustomParam("isonlyquery"));
    }

    protected boolean isCWPPortProcess() {
        return false;
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap", "toolbarap1");
        addClickListeners("taskcomplete", "taskcancelcomplete");
        if(isNewDisplayStyle()){
            // These buttons are only listened to in the new display style.
            addClickListeners("show_more","show_less");
        }
        Tab reporttab = (Tab)this.getControl(REPORT_TAB);
        // Forms without the report tab control get no tab select listener.
        if (reporttab != null) {
            reporttab.addTabSelectListener(this::reportTabSelected);
        }
        initSpreadListener(getReportStatus());
    }

    private void initSpreadListener(String reportAttachStatus) {
        // A holder object is needed because the lambda can only capture an effectively final
        // variable; the tip then shows once per registration, not once per cell.
        AtomicBoolean isShowTipFlag = new AtomicBoolean(false);
        registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> {
            Cell cell = (Cell) e.getSource();
            if (cell.isMdDataDomain()) {
                if (!isShowTipFlag.get()) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据填报区域不可设置公式！", "AbstractMultiReportPlugin_2", "epm-eb-budget", new Object[0]));
                    isShowTipFlag.set(true);
                }
                Map<String, Object> formula = new HashMap<>();
                formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                // A null formula is sent back to the client for this cell, and the event is
                // cancelled so the server model keeps no formula in the data area either.
                formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "report", Lists.newArrayList(new Map[]{formula}));
                e.setCancel(true);
            }
        });
        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
            SpreadPostDataInfo data = (SpreadPostDataInfo)e.getParam();
            dataTypeMap= FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());
            currencyScale=getCurrencyScale();
            if(TemplateTypeEnum.DYNA.getType() == getTemplateModel().getTemplateType()){
                // Only the first pasted value's row and column pick the base point and position;
                // every pasted value is resolved against that one float area. The values list must
                // hold at least one entry.
                int firstr = Integer.parseInt(((LinkedHashMap) data.getValues().get(0)).get("r").toString());
                int firstc = Integer.parseInt(((LinkedHashMap) data.getValues().get(0)).get("c").toString());
                BasePointInfo refBasePointInfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(getSpreadModel(), firstr, firstc);
                PositionInfo ps = TemplateFloatUtil.getPositionInfoByRowAndCol(getSpreadModel(), firstr, firstc);
                result= FloatLogicImpl.getMemObjMapByCells(FloatLogicImpl.getCellDynaDimValues(data.getValues(),refBasePointInfo,ps), getTemplateModel());
                //如果是协同数据源查询，粘贴过来的时候需要处理一下，无权限成员不可修改
                dealEbNoPermMemb(result);
                inScopeMember=FloatLogicImpl.getInScopeMember(refBasePointInfo, getModelId());
                FloatLogicImpl.pasteFloat(this, getSelectorRect(), getSpreadModel(), e, getPageCache(), result,inScopeMember);
            }else {
                // Non-dynamic templates reset both maps so values from an earlier dynamic paste
                // are not reused.
                result =new HashMap<>();
                inScopeMember =new HashMap<>();
            }
            // The report is marked modified only if at least one target cell has no formula; a
            // paste that lands only on formula cells leaves the flag unchanged.
            boolean isModified = data.getValues().stream().anyMatch(map -> StringUtils.isEmpty(getEffectiveSheet().getCell((Integer) map.get(R), (Integer) map.get(C)).getFormula()));
            if (isModified) {
                this.setModified(true);
            }
        });
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            // The EB-specific handler runs only for EPM pages whose app is not EB; all others use
            // the default handler.
            if(isEPM()&&!AppUtil.isEb(getPlugin().getView().getFormShowParameter().getAppId())) {
                ebHandleUpdateValueBeforeEvent(e);
            }else {
                handleUpdateValueBeforeEvent(e);
            }
            // The tip is shown only when the counter is exactly 1.
            if(upCellTipCount == 1){
               this.getView().showTipNotification(ResManager.loadKDString("报表查询页面录入值或者删除的值不会保存。","AbstractMultiReportPlugin_5", "epm-eb-budget", new Object[0]));
            }
        });
        registerBeforeEvent(EventConstant.ActionName.ADD_COL, e -> {
            // Row and column inserts and removals are checked before they happen; the matching
            // after-events shift the stored position info.
            checkRowColCanDeal(e);
        });
        registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, e -> {
            checkRowColCanDeal(e);
        });
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, e -> {
            checkRowColCanDeal(e);
        });
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW,e -> {
            checkRowColCanDeal(e);
        });
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            Cell cell = (Cell) e.getSource();
            DataTypeEnum datatype = getCellDataType(cell);
            // Unit conversion and currency rounding apply only to default-type cells without a
            // formula; formula results are left as computed.
            if (DataTypeEnum.DEFAULT == datatype && !cell.hasFormula()) {
                updateCellWhenChangeByUnit(cell);
                handleCurrencyScale(cell);
            }
            handleUpdateValueEvent(cell);
            //判断提醒一次
            if (!isShowTip) {
                isShowTip = FloatLogicImpl.showTip(this, getSpreadModel(), cell);
            }
            handleEbCellValueUpdate(cell);
            rptAdjustOffsetTemplateUpdateValue(cell);
        });
        registerAfterEvent(EventConstant.ActionName.ADD_COL, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo)e.getSource();
            adjustPositonInfo(excuteinfo);
        });
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo)e.getSource();
            adjustPositonInfo(excuteinfo);
        });
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo)e.getSource();
            adjustPositonInfo(excuteinfo);
        });
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo)e.getSource();
            adjustPositonInfo(excuteinfo);
        });
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            // Selection events are ignored until a report tab has been selected.
            if(getReportTabInfoManager().getCurrSelectReportTabInfo()==null)return;
            for (IDNumberTreeNode d:MemberReader.getAllNodeByDimNum("Entity", "CUBEXXJ0817959941261106627584")
                 ) {
                d.getCustomPropVal("dd");
            }
            if (isPC()) {
                SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(this.getClientViewProxy(), "report");
            } else {
            // 锁定和隐藏菜单项
            LockOrUnlockSpreadItems(!isClickOnFloatArea((SpreadPostDataInfo)e.getSource()));
            }
            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
            setReportStausBar(reportAttachStatus);
            // Cells marked with "needseq" skip the note check.
            if(cell.getUserObject("needseq")==null){
                chkNote(e);
            }
        });
    }

   public void rptAdjustOffsetTemplateUpdateValue(Cell cell){

   }
    public void rptAdjustOffsetTemplateUpdateNullValue(Cell cell){

    }
    /**
     * 注册F9和M快捷键
     */
    @Override
    protected void registSpreadShortcutKey(){
        super.registSpreadShortcutKey();
        // Both shortcuts are registered on the "report" spread control after the base class
        // shortcuts.
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "fetchCellInfo", "F9", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "forceReleaseMutex", "M", true, true, true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //滚动查询：如果isMockCreateNewData是true，中间不调度后面的逻辑
        if(!isMockCreateNewData()){
            registSpreadShortcutKey();
            this.getView().setVisible(false, new String[]{"linkquery"});
            SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
            spreadEasyInvoker.addContextMenuItem("fetchCellInfo", ResManager.loadKDString("维度信息","AbstractMultiReportPlugin_4", "epm-eb-budget", new Object[0]), new String[]{"viewport"});
        }
    }

}
