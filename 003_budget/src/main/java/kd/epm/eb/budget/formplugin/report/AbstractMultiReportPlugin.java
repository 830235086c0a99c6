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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.spread.SpreadBasePlugin;
import kd.epm.eb.budget.formplugin.util.CellDataTypeUtil;
import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.common.ebcommon.common.enums.RowColExcuteEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.RangeModel;
import kd.epm.eb.common.ebcommon.common.util.SpreadAreaUtil;
import kd.epm.eb.ebBusiness.scale.CurrencyScaleHandler;
import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.domain.view.event.NotifyEvent;
import com.google.common.base.Joiner;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.spread.LookUpDataArgs;
import kd.epm.eb.budget.formplugin.database.SpreadMulItemClassEdit;
import kd.epm.eb.budget.formplugin.spread.SpreadUtils;
import kd.epm.eb.budget.formplugin.util.MarkSpecialCell;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.ebcommon.common.enums.PositionTypeEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.ebBusiness.dimension.enumvalue.EnumAndMembModel;
import kd.epm.eb.ebBusiness.dimension.enumvalue.EnumItemServiceHelper;
import kd.epm.eb.ebBusiness.dimension.enumvalue.Enumvalue;
import kd.epm.eb.ebBusiness.dimension.enumvalue.MemberEnum;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.IDimMember;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.epm.eb.budget.formplugin.report.multi.ReportTabInfo;
import kd.epm.eb.budget.formplugin.report.postman.AbstractReportPostman;
import kd.epm.eb.budget.formplugin.report.style.StyleControlChain;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.budget.formplugin.util.RegexUtils;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.model.IDimension;
import java.util.Optional;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.epm.eb.budget.formplugin.template.TemplateSetBaseVarForEB;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;
import kd.epm.eb.common.ebcommon.common.util.PeriodUtils;
import kd.epm.eb.ebBusiness.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.ReportServiceHelper;
import kd.epm.eb.ebSpread.domain.Domain;
import kd.epm.eb.ebSpread.model.dao.Tuple;
import com.alibaba.fastjson.JSON;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.budget.formplugin.report.style.StyleController;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.ReportStatusEnum;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.EbAttachmentStatusEnum;
import java.util.function.Consumer;
import java.util.function.Predicate;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.ORM;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.enums.CurrencyEnum;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.util.DataEntityUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.ebBusiness.serviceHelper.MemberServiceHelper;
import kd.epm.eb.ebBusiness.template.model.Member;
import kd.epm.eb.ebBusiness.template.model.PageDimensionEntry;
import kd.epm.eb.ebBusiness.template.model.ViewPointDimensionEntry;
import kd.epm.eb.ebBusiness.util.TemplateRangeService;
import org.apache.commons.collections4.CollectionUtils;
import java.util.TreeMap;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.budget.formplugin.bg.perm.EbPermissionLockController;
import kd.epm.eb.budget.formplugin.report.style.CellLockControllerForRptAdjust;
import kd.epm.eb.budget.formplugin.report.style.DataLockUtils;
import kd.epm.eb.budget.formplugin.report.style.EBApproveBillGetCellDim;
import kd.epm.eb.budget.formplugin.util.DimensionUtil;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.ebBusiness.template.model.BaseEntry;
import com.google.common.collect.HashBasedTable;
import java.util.Comparator;
import java.util.stream.Collectors;
import kd.bos.base.BaseShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.ebSpread.domain.view.FilterView;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.budget.formplugin.util.SpreadMemUtil;
import kd.epm.eb.ebBusiness.serviceHelper.PeriodSettingHelper;
import kd.epm.eb.ebBusiness.serviceHelper.ReportRecordHelper;
import kd.epm.eb.ebBusiness.util.MyTemplateUtil;
import kd.epm.eb.ebSpread.domain.view.Book;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.model.dao.MDDataHandleService;
import kd.epm.eb.ebSpread.util.FillDataUtils;
import com.google.common.collect.Maps;
import kd.bos.form.MessageTypes;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.budget.formplugin.report.dynamic.DynamicUtils;
import kd.epm.eb.budget.formplugin.report.floatreport.SeqLogicImpl;
import kd.epm.eb.common.ebComputing.bizrule.BizRuleExecParam;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.ebSpread.domain.PageDimDomain;
import kd.epm.eb.ebSpread.domain.ViewPointDimDomain;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.bos.data.BusinessDataWriter;
import kd.epm.eb.budget.formplugin.report.multi.ReportModelTypeEnum;
import kd.epm.eb.budget.formplugin.report.record.MultiRecordImpl;
import kd.epm.eb.business.ebreport.SubmitCommonUtil;
import kd.epm.eb.common.ebcommon.common.Recorder;
import java.util.Locale;
import kd.bos.form.events.BeforeClosedEvent;
import kd.epm.eb.budget.formplugin.report.postman.ReportPostmanByEntity;
import kd.epm.eb.common.ebcommon.common.enums.DetailTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.WeaveInfoEnum;
import kd.epm.eb.ebBusiness.formula.rptformula.RptDateFormula;
import kd.epm.eb.ebBusiness.serviceHelper.QueryMemberDetailsHelper;
import kd.epm.eb.ebBusiness.template.model.Dimension;
import kd.epm.eb.ebBusiness.template.model.PageDimPropEntry;
import com.google.common.collect.Sets;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import java.util.Arrays;
import kd.epm.eb.budget.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.epm.eb.budget.formplugin.template.model.SpreadDataModel;
import kd.epm.eb.common.utils.UserUtils;
import kd.bos.context.RequestContext;
import kd.epm.eb.budget.formplugin.accountmember.MetricTypeEnum;
import kd.epm.eb.ebBusiness.formula.rptformula.RptFormulaContext;
import kd.epm.eb.ebBusiness.formula.rptformula.RptFormulaUtil;
import kd.epm.eb.ebBusiness.util.EntityVersioningUtil;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.ebSpread.domain.ColumnDimDomain;
import kd.epm.eb.ebSpread.domain.RowDimDomain;
import kd.epm.eb.ebSpread.model.StatusBarModel;
import java.io.Serializable;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;

/**
 * 多实例公共类
 *
 * 多页签报表
 *
 * Multi-tab report form plugin. The style context lives in a field for one instance and is
 * serialized to the page cache under "style_context" so the next round can rebuild it.
 *
 * 多页签处理
 *
 * Report plugin for multi-report sheets. It handles clearing floated cells, inserting rows and
 * columns, and converting cell values between display units and actual values using the sheet's
 * power-of-ten data unit.
 *
 * Report plugin for multi-tab reports. It resolves EC/PC currency placeholders, builds the status
 * bar text, refreshes values of rpt formulas on the client and caches the metric numbers that
 * decide whether the data-unit button is shown.
 */
@SuppressWarnings("unchecked")
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, BeforeF7SelectListener {

    private static Log loger = LogFactory.getLog(AbstractMultiReportPlugin.class);
    private static final String MEMENUM = "memenum";
    private static final String tasktree = "tasktree";
    private static final String R = "r";
    private static final String C = "c";
    private static final String V = "v";
    // 多模型缓存
    private ReportCacheService cacheService;//缓存服务类
    private ReportTabManager manager; //Tab页和页面数据之间的关联
    // 当前选中的报表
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
    /**
     * 是否是一键清理
     * True only between the committed clear and the end of the reload that follows it.
     */
    private boolean inAllClean=false;//全部清理是否进入标志
    private static String CALLBACK_DELETE_ATTACHEMENT = "callback_delete_attachement"; //删除附件时固定cachekey
    protected static final String VARDIM = "vardimension";//缓存前台带过来的数据
    protected static final String REPORT_STATUS_CACHE="report_status_cache";//缓存切页签的数据状态
    protected static final String callback_change_confirm="change_confirm";//切换页签时，数据有改变时，确认
    protected static final String tab_switch = "tab_switch_change_confirm";//确认切到选中的点击tab时回调
    /**
     * Once set, further non-numeric tips are suppressed.
     */
    private boolean unnum=false; //非数字
    private boolean overlimit=false;//是否超出指定范围
    private Map<String,Map<String,Map<String,String>>> result=new HashMap<>();
    private List<Cell> needToClearCell=new ArrayList<>();
    private Map<String,Set<String>> inScopeMember;
    private HashMap<String,DataTypeAcctCacheInfo> dataTypeMap;
    /**
     * Default of two decimals, overwritten from getCurrencyScale on every multi-cell paste.
     * This defaults to 2 decimals, the same default getCurrencyScale uses.
     */
    private int currencyScale=2;
    private boolean isShowTip;
    private List<Integer> updateenumindex;
    // 无效维度成员列表
    private List<String> strInvalidDimLstForEB;// 无效的维度组合
    // 匹配维度
    private Map<String,Map<String,String>> dimMapForEB;
    // 是否需要转换变量
    private boolean isNeedTransVarForEB;  //编辑行是否是变量多行表格，这里主要处理过滤维度支持变量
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
    /**
     * These buttons are shown or hidden together, depending on whether the report is committed.
     */
    protected static final String[] hide_itemKey = {"btn_save", "btn_allclean", "ebimport", "delattachement"};
    private static final String CALLBACK_UPLOAD_ATTCHEMENT = "callback_upload_attchement";
    private int upCellTipCount = 0;
    private AppCacheMutexRequestService appCacheMutexRequestService;
    private boolean isOnRowOrColSettingFlag = false;
    private String filterDimensinInfo = null;
    private Long modelId = 0L;
    // 样式控制只执行一次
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
        SpreadClientInvoker.invokeSpreadToolBarItems(getView().getService(IClientViewProxy.class),"report",lock);
    }

    protected void returndatatoView(AskExcuteInfo excuteinfo){
        SpreadBasePlugin.updateRowAndCol2View(getClientViewProxy(),"report", excuteinfo);

    }

	/**
	 * 调整所有的与操作相关的位置的范围
	 * @param excuteinfo 操作信息
	 */
	private void adjustPositonInfo(AskExcuteInfo excuteinfo) {
		// 多行或者多列
		List<MatchBaseInfo> matchbaseinfos = ThreadCache.get("matchbaseinfowithrowcol", () -> {
			// 是否是行
			boolean isdirectHoriz = excuteinfo.getOperation() == 1;
			// The match result is computed once per thread under "matchbaseinfowithrowcol". Later
			// calls in the same thread reuse it even if excuteinfo differs. Operation 1 is treated
			// as horizontal.
			List<MatchBaseInfo> matchs = matchBasePositonWithOperationdata(isdirectHoriz, excuteinfo);
			return matchs;
		});
		// 通过选定单元格的数据 找到 对应的基点信息 ，用于调整范围
		matchbaseinfos.forEach(e -> {
			BasePointInfo currentbasepositinfo = e.getBasepoint();
			if (currentbasepositinfo != null) {
				// Marks are cleared on the old base point range before any position shifts, and
				// set again further down once ranges are adjusted. Reversing this order would
				// leave stale marks on cells that no longer belong to the float area.
				MarkSpecialCell.markSpecialCells(currentbasepositinfo, false, getView(), "report");
			}
		});
		// 将选中的sheet页当做初始的数据，放入当前的模型中
		returndatatoView(excuteinfo);
		// 根据增删行/列的信息，调整所有位置信息的范围
		boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL
				|| excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW;
		excuteinfo.getOperationdata().forEach(dealdata -> {
			// Each single operation entry shifts ranges by exactly one: -1 for a row or column
			// delete, +1 for an insert.
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, excuteinfo.getOperation(),
														   deleteOrAdd ? -1 : 1);
			adjust.setCheck(excuteinfo.isCheck());
			// Every position in the area manager is adjusted, not only the matched ones, because
			// an insert or delete moves all later rows or columns.
			getSpreadModel().getAreaManager()
							.getPostionInfoSet()
							.forEach(pos -> pos.adjustRange(adjust));
		});
		excuteinfo.getBatchOperationData()
				  .forEach(dealdata -> {
					  // A batch entry shifts ranges by its size times the sign. For example,
					  // deleting a block of 3 rows gives -3, and inserting 3 gives +3.
					  AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata
																			 .getOprtPosition(),
																 excuteinfo.getOperation(),
																 dealdata.getSize() * (deleteOrAdd ?
																		 -1 : 1));
					  adjust.setCheck(excuteinfo.isCheck());
					  getSpreadModel().getAreaManager()
									  .getPostionInfoSet()
									  .forEach(pos -> pos.adjustRange(adjust));
				  });
		matchbaseinfos.forEach(e -> {
			BasePointInfo currentbasepositinfo = e.getBasepoint();
			if (currentbasepositinfo != null) {
				// Only inserts reset the F7 cells, since new rows or columns have no F7 type yet.
				// Deletes just re-mark.
				if (!deleteOrAdd) {
					// 针对新增行/列，将范围内的单元格重置为f7项
					setF7CellByBaseInfo(currentbasepositinfo);
				}
				//根据基点信息，给网格单元格的userobject设置标记值
				MarkSpecialCell.markSpecialCells(currentbasepositinfo, true, getView(), "report");
			}
		});
		// 重新查找所有的自适应单元格的位置
		findPositionOfUnit(excuteinfo.getOperation() + 1);
		// 缓存最新的postioninfo
		cacheSpreadModel();
	}

	/**
	 * 收集待删除行/列上的成员组合，登记为待删除的olap数据
	 */
	private void deleteOlapData(MatchBaseInfo matchbaseinfo){
		PositionInfo currentpositinfo = matchbaseinfo.getPositioninfo();
		BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
		// 维度编码 -> 成员编码
		Map<String,String> mem2dim = new HashMap<>();
		matchbaseinfo.getRowOrcols().forEach(val -> {
			// 固定维度在基点内的偏移
			int offset = -1;
			List<String> fixmembers = new ArrayList<>();
			for (BasePointInnerLineInfo lineinfo : currentbasepositinfo.getBasePointInnerLineInfo()) {
				if (!lineinfo.isFloated()) {
					// The offset is overwritten by each non-floated line, so the last fixed line
					// wins. If there is no fixed line, it stays -1, the skip test below never
					// matches, and every cell in the range is read.
					offset = lineinfo.getOffset();
					// 固定维度的成员 num
					fixmembers.add(lineinfo.getDynaMembScopes()
										   .get(0)
										   .getMember()
										   .getNumber());
					mem2dim.put(lineinfo.getDynaMembScopes()
										.get(0)
										.getMember()
										.getDimension()
										.getNumber(), lineinfo.getDynaMembScopes()
															  .get(0)
															  .getMember()
															  .getNumber());
				}
			}
			RangeModel basepoint = SpreadAreaUtil.getRangModel(currentbasepositinfo.getDynaRange());
			int direct = currentbasepositinfo.getDirect();
			// 当前sheet页的单元格
			Cell seqCell = null;
			// When direct is 1, the base point spans rows and val is a column. Members are read
			// down that column, and the sequence cell is at the top row. Otherwise the roles of
			// rows and columns swap.
			if (direct == 1) {
				// 查找到存储值的行
				seqCell = getSpreadModel().getBook().getSheet(0).getCell(basepoint.getY_start(), val);
				for (int i = basepoint.getY_start(); i <= basepoint.getY_end(); i++) {
					if (i != basepoint.getY_start() + offset) {
						if (getSpreadModel().getBook().getSheet(0).getCell(i, val).getMemberFromUserObject() != null) {
							// 多个成员
							getSpreadModel().getBook().getSheet(0).getCell(i, val).getMemberFromUserObject()
									.forEach(e -> {
										fixmembers.add(e.getNumber());
										mem2dim.put(e.getDimension().getNumber(), e.getNumber());
									});
						}
					}
				}
			} else {
				seqCell = getSpreadModel().getBook().getSheet(0).getCell(val, basepoint.getX_start());
				for (int i = basepoint.getX_start(); i <= basepoint.getX_end(); i++) {
					if (i != basepoint.getX_start() + offset) {
						if (getSpreadModel().getBook().getSheet(0).getCell(val, i).getMemberFromUserObject() != null) {
							// 多个成员
							getSpreadModel().getBook().getSheet(0).getCell(val, i).getMemberFromUserObject()
									.forEach(e -> {
										fixmembers.add(e.getNumber());
										mem2dim.put(e.getDimension().getNumber(), e.getNumber());
									});
						}
					}
				}
			}
			if (seqCell != null && seqCell.getUserObject("seqobject") != null) {
				DimMember seqmem = (DimMember) seqCell.getUserObject("seqobject");
				fixmembers.add(seqmem.getNumber());
				mem2dim.put(seqmem.getDimension().getNumber(), seqmem.getNumber());
			}

			// 插入memberposition中的数据
			Map<Integer, List<IDimMember>> memberposition = currentbasepositinfo.getFixMemberPosition();
			memberposition.entrySet().forEach(e -> {
				e.getValue().forEach(member -> {
					mem2dim.put(member.getDimension().getNumber(), member.getNumber());
				});
				// 确定存储位置
				PositionInfo ps = getSpreadModel().getAreaManager().searchStorePositionInfo(currentpositinfo);
				// A delete value is registered only when one member is known for every row and
				// column dimension of the first area. Incomplete combinations are skipped. If the
				// fixed member map is empty, nothing is registered.
				if (getColAndRowNum() == mem2dim.size()) {
					List<String> newmems = FloatLogicImpl.sortMemByDim(getSpreadModel(), mem2dim, ps);
					getSpreadModel().getAreaManager()
							.putDynaDelVal(ps, newmems.toArray(new String[newmems.size()]),null);
				}
			});

		});


	}

	/**
	 * Only the first area range entry is counted.
	 */
	private int getColAndRowNum() {
		return getTemplateModel().getAreaRangeEntries().get(0).getColDimEntries().size() +
					getTemplateModel().getAreaRangeEntries().get(0).getRowDimEntries().size();
	}

	protected void reportTabSelected(TabSelectEvent evt) {
		String tabKey = evt.getTabKey();
		// The chosen tab key is stored before any branch, so the page cache holds it whether or
		// not the switch happens now.
		this.getPageCache().put("tabkey_selected", tabKey);
		// A save prompt is shown only for a modified, editable, non-MSN report that has not been
		// committed. In every other modified case the tab is not switched here.
		if (this.isModified() && !isView() && getTemplateModel().getTemplateType() != TemplateTypeEnum.MSN.getType()) {
			if (!hasCommitted()) {
				this.showConfirm(ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u53d1\u751f\u53d8\u5316,\u662f\u5426\u8fdb\u884c\u4fdd\u5b58\uff1f",
					"AbstractMultiReportPlugin_14", "epm-eb-budget", new Object[0]),"tab_switch_change_confirm");
			}
		} else {
			// Switch first, then load the data of the new tab, then apply the cell styles to the
			// loaded cells.
			this.switchTab(tabKey);
			this.loadReport();
			this.ebUpdateCellStyleWhenInit();
		}
	}

	@Override
	protected void setFloatF7Cell(){

		boolean hasCache = false;

		for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getBasePoints() != null && positionInfo.getBasePoints().size() > 0) {
				for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {

					setF7CellByBaseInfo(basePointInfo);

					// The float direction is cached from the first base point only, so all base
					// points are taken to share one direction.
					if (!hasCache) {
						// 缓存 浮动基点 行 或者 列
						FloatLogicImpl.cacheFloatType(getPageCache(), basePointInfo.isDirectHoriz());
						hasCache = true;
					}

				}
			}
		}
	}

	/**
	 * 取basePointInfo下每组浮动设置的首个内嵌信息设置f7单元格
	 * 取basePointInfo下每组浮动设置的每个内嵌信息设置f7图标
	 * @param basePointInfo basePointInfo
	 */
	private void setF7CellByBaseInfo(BasePointInfo basePointInfo) {
		List<Integer> loca = new ArrayList<>();
		//getBasePointInnerLineInfo中每组浮动界面设置一条数据
		for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
			//固定维度不设置
			if (basePointInnerLineInfo.getOffset() != -1) {
				// 同一偏移已设置过的，后续的按另一种f7类型设置
				int f7type = loca.contains(basePointInnerLineInfo.getOffset()) ? 1 : 0;
				loca.add(basePointInnerLineInfo.getOffset());
				String innerLineRange = TemplateFloatUtil.appendLineArea(basePointInnerLineInfo, basePointInfo);
				// The range is in "start:end" form, and the start cell is passed as the anchor.
				String[] innerLineRangeArr = innerLineRange.split(":");
				TemplateFloatUtil.invokeJsSetF7TypeCellMethod(innerLineRange, innerLineRangeArr[0], getClientViewProxy(), f7type);
			}
		}
	}

	public void spreadF7Click(int row, int col) {
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), row, col);
		if (innerInfo == null || innerInfo.length == 0) {
			return;
		}
		// A single inner setting opens the dimension F7 directly. Several settings on one cell
		// open the member set list form instead.
		if (innerInfo.length == 1) {
			QFilter numberFilter = new QFilter("number", "=", innerInfo[0].getDimension().getNumber());
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle(
				"epm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{getQFilterByModelID(), numberFilter});
			getModel().setValue("spreadf7type", dimObj.get("membermodel"));

			QFilter filter = null;
			List<Map<String, String>> rangeFilter = TemplateFloatUtil.getRangeFilterByInnerInfo(innerInfo[0]);
			// The plain dimension filter is used only when there is no range filter. The range
			// filter is always cached for the F7 to read.
			if (rangeFilter.isEmpty()) {
				filter = new QFilter("dimension", "=", dimObj.getLong("id"));
			}
			getPageCache().put("spreadf7_rangeFilter", SerializationUtils.toJsonString(rangeFilter));
			invokeEbSpreadF7(filter, dimObj);
		} else {
			TemplateModel template = this.getTemplateModel();

			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("eb_template_membsetlist");
			formShowParameter.setParentPageId(getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

			PositionInfo positionInfo = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), row, col);
			formShowParameter.setCustomParam("areaRange", positionInfo.getAreaRange());

			List<Long> ids = TemplateFloatUtil.getMemIdsByCell(getEffectiveSheet().getCell(row, col), getModelId());
			if (ids != null) {
				formShowParameter.setCustomParam("ids", Joiner.on(";").join(ids));
			}

			// A direct other than 1 is treated as a row dimension, matching the row and column
			// split used in deleteOlapData.
			boolean isRowDim = positionInfo.getBasePoints().get(0).getDirect() != 1;
			if (isRowDim) {
				formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONROW.getValue());
			} else {
				formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONCOL.getValue());
			}
			formShowParameter.setCustomParam("isRowDim", isRowDim);
			formShowParameter.setCustomParam("isFloat", "true");


			String[] nums = new String[innerInfo.length];
			for (int i = 0; i < nums.length; i++) {
				nums[i] = innerInfo[i].getDimension().getNumber();
			}
			if (isEPM()) {
				formShowParameter.setCustomParam("switch_eb_f7", "true");
			}

			formShowParameter.setCustomParam("numbers", SerializationUtils.toJsonString(nums));
			// The template data is refreshed from the current spread model before serialising, so
			// the form receives the on-screen state.
			template.setData(this.getSpreadModelSerial());
			formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
			formShowParameter.setCustomParam("innerInfo", ObjectSerialUtil.toByteSerialized(innerInfo));

			CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
			formShowParameter.setCloseCallBack(closeCallBack);

			getView().showForm(formShowParameter);
		}
		return;
	}

	/**
	 * 点击f7按钮, 显示eb表格预算取数编辑框
	 * @param filter 维度过滤条件，可为空
	 * @param dimension 选中行维度实体
	 */
	protected void invokeEbSpreadF7(QFilter filter, DynamicObject dimension) {
		getPageCache().put("spreadf7_dimNumber", dimension.getString("number"));
		getPageCache().put("spreadf7_dimName", dimension.getString("name"));
		ItemClassEdit itemClassEdit = (ItemClassEdit) this.getControl("spreadf7");
		SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(itemClassEdit);
		// A null filter leaves the F7 unfiltered.
		if (filter != null) {
			bsEdit.setQFilter(filter);
		}
		// Registering this plugin means beforeF7Select on this class runs before the F7 list
		// opens.
		bsEdit.addBeforeF7SelectListener(this);
		bsEdit.click();
	}

	/**
	 * 多组浮动单元格 获取 数据弹窗内容
	 * @param args 入参
	 */
	public void spreadF7LookUpData(LookUpDataArgs args) {
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), args.getR(), args.getC());
		// A cell without a float setting falls back to enum value lookup.
		if (innerInfo == null || innerInfo.length == 0){
			// 设置枚举值
			this.setEnumValues(args);
			return;
		}
		if (innerInfo.length == 1) {
			QFilter numberFilter = new QFilter("number", "=", innerInfo[0].getDimension().getNumber());
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle(
				"epm_dimension", "id,number,name,dseq,membermodel",
				new QFilter[]{getQFilterByModelID(), numberFilter});
			String entityNum = dimObj.getString("membermodel");
			String dimNum = dimObj.getString("number");
			if (entityNum == null || dimNum == null) {
				getView().showErrorNotification(ResManager.loadKDString("\u627e\u4e0d\u5230\u7ef4\u5ea6\u5b9e\u4f53\u3002", "AbstractMultiReportPlugin_15", "epm-eb-budget", new Object[0]));
				return;
			}
			try {
				// 这里的line，特指一个基点下，内嵌之一纵横向设置，这里只解析同一个设置下联合过滤，不解析不同setting下的单元格（除公共过滤条件）
				QFilter filterdetail = TemplateFloatUtil.getFilterByInnerInfo(innerInfo[0],getTemplateModel().getModelId(), dimObj.getLong("id"));
				Set<Long> hasPermMembs = DimMembPermHelper.getPermMembIds(dimNum,getModelId(), 0L, DataPermTypeEnum.READ, true);
				// The read permission filter is added only when both a detail filter and a
				// permission set exist. Otherwise the lookup runs without it.
				if(filterdetail!=null && hasPermMembs!=null) {
					filterdetail.and(new QFilter("id", "in", hasPermMembs));
				}
				SpreadUtils.spreadF7lookUpData(getClientViewProxy(), "report", entityNum, dimNum,
											   args, getModelId(), filterdetail, null, null);
			} catch (Exception e) {
				getView().showTipNotification(ResManager.loadResFormat("%1\u6a21\u677f\u6d6e\u52a8\u8bbe\u7f6e\u5f02\u5e38\uff0c\u5f02\u5e38\u539f\u56e0\uff1a%2", "AbstractMultiReportPlugin_16", "epm-eb-budget", new Object[]{getTemplateModel().getName(),e.getMessage()}));
			}
		}
	}

	private void setEnumValues(LookUpDataArgs args) {
		// 枚举值的显示
		Cell cell =
				getSpreadModel().getBook().getSheet(0).getCell(args.getR(), args.getC());
		HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeCache(getPageCache());
		EnumAndMembModel enumAndMembModel =
				CellDataTypeUtil.getCellDataType4EnumStyle(getModelId(), cell, getPageCache(),
														   getSpreadModel(), cachemap);
		// The cache is written back because the data type lookup may have added entries to it.
		CellDataTypeUtil.cacheDataTypeInfo(getPageCache(), cachemap);
		if (DataTypeEnum.ENUMTP.index == enumAndMembModel.getDataTypeEnum().index) {
			// 进行枚举值的设置
			Map<String, MemberEnum> map;
			// All enum members of the model are loaded once and stored serialised in the page
			// cache. Later lookups only deserialise them.
			if (getPageCache().get("memenum") != null) {
				map = deSerializedBytes(getPageCache().get("memenum"));
			} else {
				map = EnumItemServiceHelper.getAllEnumDimensionMember(getModelId());
				getPageCache().put("memenum", toByteSerialized(map));
			}
			// Keys have the form "dimension number|member number".
			String key = enumAndMembModel.getDimNum() + "|" +
						 enumAndMembModel.getMemNum();
			MemberEnum memberEnum = map.get(key);
			if (memberEnum != null) {
				Map<String, Object> data = new HashMap<>(16);
				List<Object> arrs = new ArrayList<>(10);
				for (Enumvalue enumvalue : memberEnum.getEnumItem().getEnumvalues()) {
					// Each client row is [id, inner number, name], and the client reads the values
					// by position.
					List<Object> arr = new ArrayList<>();
					arr.add(enumvalue.getId());
					arr.add(enumvalue.getInnerNum());
					arr.add(enumvalue.getName());
					arrs.add(arr);
				}
				data.put("data", arrs);
				data.put("r", args.getR());
				data.put("c", args.getC());
				getClientViewProxy().invokeControlMethod("report", "setLookupData",
														 new Object[]{data});
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("\u6ca1\u6709\u679a\u4e3e\u9879\u3002",
												"AbstractMultiReportPlugin_17", "epm-eb-budget", new
														Object[0]));
			}
		}
	}

	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(),arg.getR(), arg.getC());
		PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil.findFloatDisplayPattern(getSpreadModel(),arg.getR(),arg.getC());
		// Zero is kept for "no display pattern", so the first pattern constant maps to 1 and the
		// rest shift up by one.
		int  ordinal  = pattern == null ? 0 : pattern.ordinal()+ 1;
		// A cell with no inner float dimension is ordinary data: the picked name is written as its
		// value, marked changed, cached and pushed to the client, and none of the float handling
		// below runs.
		if (innerInfo ==null || innerInfo.length == 0 ) {
			
			Cell cell = getSpreadModel().getBook().getSheet(0).getCell(arg.getR(), arg.getC());						
			cell.setValue(arg.getName());
			cell.setChangeVal(true);
			cacheSpreadModel();
			invokeSpreadUpdateValueMethod(Lists.newArrayList((packedUpdateCellMap(arg.getR(), arg.getC(), arg.getName()))));
			return;
		}
		if (StringUtils.isEmpty(arg.getNumber())) {
			getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
		}else {
			// The dimension comes from the first inner float entry and is looked up by number
			// within the current model.
			QFilter numberFilter = new QFilter("number", "=", innerInfo[0].getDimension().getNumber());
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("epm_dimension", "id,number,name,dseq,membermodel", new QFilter[] { getQFilterByModelID() ,numberFilter});
			 
	        IDimension diemnsion = ObjectConvertUtils.toIDimension(dimObj);
	 
	        IDimMember member = new DimMember(arg.getName(), arg.getNumber(), arg.getName(), diemnsion);
	        
	        getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
	        getEffectiveSheet().getCell(arg.getR(), arg.getC()).addDim2UserObject(member);
		} 
		invokeJsupdateCellValues(arg.getR(), arg.getC(), ordinal);
		
		//清除浮动区域内需要清除的单元格
		PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(),arg.getR(), arg.getC());
		// The clearing range starts from the selector start row and column rather than from the
		// filled-back cell.
		List<Map<String, Object>> cells = collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()),ps,getSelectorStartRow(),getSelectorStartCol(),true,true,true);
		if(cells.size() > 0){
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cells));
		}
		//回写单元格信息
		TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), arg.getR(), arg.getC(), null, false,true);

		StyleContext ctx = getStyleContext(true);
		setEnumStyle(arg, ps, ctx);
		//设置浮动只读样式
		controlFloatStyle(ctx);
		SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), this.getSpreadKey(), commands);
		cacheSpreadModel();
	}

	protected void setEnumStyle(F7ItemFillBackArgs arg, PositionInfo ps, StyleContext ctx) {
		if (FloatLogicImpl.isDirectHoriz(getPageCache())) {
			CellDataTypeUtil.setEnumStyleCell(ctx, getClientViewProxy(), getPageCache(), null,
					Collections.singletonList(arg.getC()), ps.getAreaRange());
		} else {
			CellDataTypeUtil.setEnumStyleCell(ctx, getClientViewProxy(), getPageCache(),
					Collections.singletonList(arg.getR()), null, ps.getAreaRange());
		}
		
	}

	protected void controlFloatStyle(StyleContext ctx) {
		StyleControlChain.getFloatStyleControl().excStyleControl(ctx, getClientViewProxy());	
		//控制锁定状态下
		clearNeedToLockCell(ctx);
		cacheStyleContext(ctx);
	}

	/**
	 * 清除需要锁定单元格态的值
	 * @param ctx
	 */
	private void clearNeedToLockCell(StyleContext ctx ) {
		ctx.getSpreadManager().getBook().getSheet(0).iteratorCells(cell->{
			// Lock status holds "row,col" strings; only data-domain cells at a locked position
			// that carry a changed value are blanked.
			if(cell.isMdDataDomain() && ctx.getLockStatus().contains(cell.getRow() + "," + cell.getCol()) && cell.isChangeVal()){
				mergeInvokeUpdateValueCommands(Lists.newArrayList((packedUpdateCellMap(cell.getRow(), cell.getCol(), null))));
			}
		});
	}

	private void handleUpdateValueEvent(Cell cell){
		boolean isOnRowOrColSetting = true;
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(),cell.getRow(),  cell.getCol());
		if (innerInfo ==null || innerInfo.length == 0 ) { //正常单元格
			Variant val = cell.getVariant();
			isOnRowOrColSetting = false;
			// For an ordinary cell, only a null or empty value is echoed back to the client.
			if (val.isNull() || val.isEmpty()) {
				mergeInvokeUpdateValueCommands(Lists.newArrayList((packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()))));
			}
			return;
		}
		// Members, the float flag and the entity are reset before parsing, so rejected input
		// leaves no stale members on the cell.
		cell.clearMembersOfUserObject();
		cell.setUserObject("floatmember", false);//初始化为非浮动单元格
		cell.removeUserObject("entity");
		String input = cell.getValue() == null ? "" : cell.getValue().toString();
	  
		boolean isValidate = true;  
		if(isOnRowOrColSetting){
			String[] membArrs = RegexUtils.resolveInput(input);
			String[] entitys = new String[innerInfo.length];
			String[] dimNums = new String[innerInfo.length];
			for (int i = 0; i < innerInfo.length; i++) {
				dimNums[i] = innerInfo[i].getDimension().getNumber();
				entitys[i] = DimEntityNumEnum.getEntieyNumByNumber(innerInfo[i].getDimension().getNumber());// 物理实体编码
			}
			// Each part must match the regex and there must be one part per float dimension. A
			// part "Dept!Sales|memo" looks up the dimension named "Dept" and the member named
			// "Sales"; anything after "|" is ignored.
			if(entitys.length > 0 && membArrs.length >0 && entitys.length == membArrs.length&& StringUtils.isNotEmpty(input) &&   RegexUtils.isMatches(input)  ){// 正则校验汉字、字母、数字以及英文备注括号
				int idx = 0;
				// Stops at the first part that fails. buildDimMemberGroup has already cleared
				// every member by then, so no partial group remains.
				search:
				for (String entity : entitys) {
					String combine = membArrs[idx++]; 
					isValidate =  buildDimMemberGroup(
							() -> new QFilter("name", "=", combine.split("!")[0]).and(getQFilterByModelID()),
							() -> new QFilter("name", "=", combine.split("!")[1].split("\\|")[0]).and(getQFilterByModelID()),
							entity, cell);					
					if(! isValidate){
						break search;
					}
				}
				
			}else if(entitys.length >= 1 && StringUtils.isNotEmpty(input) && !RegexUtils.isMatches(input) ){//多维表
				// Accepts an optional "[...]" wrapper around ";"-separated segments, each shaped
				// as name "!" code, with an optional "|" and remark.
				String moreDimension =	"[\\[]?([a-zA-Z0-9\\u4e00-\\u9fa5]+[!][a-zA-Z0-9]*[|]?[a-zA-Z0-9\\u4e00-\\u9fa5\\(\\)\\（\\）]*[;]?)*([a-zA-Z0-9\\u4e00-\\u9fa5]+[!][a-zA-Z0-9]*[|]?[a-zA-Z0-9\\u4e00-\\u9fa5\\(\\)\\（\\）]*)+[\\]]?";
				// With a single float dimension, text after the first "|" is dropped ("E01|remark"
				// becomes "E01") and the member is resolved against that dimension's number.
				if(entitys.length == 1){
					String input1 = input.indexOf('|') != -1 ? input.substring(0,input.indexOf('|')) : input;
					
					isValidate =  FloatLogicImpl.buildDimMemberGroupByMap(result,inScopeMember,dimNums[0],input1,cell,getModelId(),innerInfo[0],new ArrayList<>());
				}else if( Pattern.matches(moreDimension, input)){
					String[] input2 = input.split(";");
					// The segment count must equal the number of float dimensions, otherwise the
					// input is rejected.
					if(input2.length == entitys.length){
						for (int i = 0; i < input2.length; i++) {
							// The text before "!" is ignored. The dimension is taken by position
							// from the float setting, and the member is matched by name or number:
							// "X!E01|memo" gives "E01".
							String nodimen = input2[i].substring(input2[i].indexOf("!") + 1);
							String temp = nodimen.indexOf('|') != -1 ? nodimen.substring(0,nodimen.indexOf('|')) : nodimen;
							// The loop index is copied so the lambdas capture an effectively final
							// value.
							int ii = i;
							// The && stops further lookups once a segment has failed.
							isValidate = isValidate && buildDimMemberGroup(
									() -> new QFilter("number", "=", dimNums[ii]).and(getQFilterByModelID()),
									() -> new QFilter("name", "=", temp).or(new QFilter("number", "=", temp)).and(getQFilterByModelID()),
									entitys[ii], cell);	
						}						
					}else{
						isValidate = false;
					}
				}else{
					isValidate = false;
				}				
			}else{
				isValidate = false;
			}
		}
		// Rejected input is cleared in the model and on the client. Accepted input is redisplayed
		// from the resolved members in the cell's display pattern.
		if (!isValidate) {
			cell.setValue(null);
			mergeInvokeUpdateValueCommands(Lists.newArrayList((packedUpdateCellMap(cell.getRow(), cell.getCol(), null))));
		}else{
			PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil.findFloatDisplayPattern(getSpreadModel(),cell.getRow(),cell.getCol());
			int  ordinal  = pattern == null ? 0 : pattern.ordinal()+ 1;
			mergeInvokeUpdateValueCommands(Lists.newArrayList((packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.displayDimMsg(ordinal)))));
		}
		// An emptied cell loses its formula unless the formula starts with "acct".
		if (cell.getValue() == null && cell.getFormula()!= null && !cell.getFormula().startsWith("acct")) cell.setFormula(null);
		if(isOnRowOrColSetting){

			// The spread field is already set here by the getSpreadModel call at the top of this
			// method.
			PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(spread,cell.getRow(), cell.getCol());
			collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()),ps,cell.getRow(), cell.getCol());
			//回写单元格信息
			TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), cell.getRow(), cell.getCol(), null, false,true);
						
			boolean unleaf =  FloatLogicImpl.checkCellIsUnLeaf(cell,result,null);
			List<Map<String, Object>> delcells = collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()),ps,cell.getRow(), cell.getCol(),false,!unleaf,true);
			 
			mergeInvokeUpdateValueCommands(delcells);			
			updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(),getPageCache(),updateenumindex);
			isOnRowOrColSettingFlag = true;
		}
	}

	/**
	 * 按维度和成员两个查询条件查找成员，并写入单元格
	 * @param cell
	 */
	private boolean buildDimMemberGroup(Supplier<QFilter> dimFilter , Supplier<QFilter> membFilter ,String entityNum ,Cell cell) {
		// Valid only when exactly one dimension and, inside it, exactly one member match. Zero or
		// several matches return false and clear the cell's members. The filters are built only
		// when needed.
		boolean isValidate = true;
		DynamicObject[] dimDyna = BusinessDataServiceHelper.load("epm_dimension", "id,number,name", new QFilter[] {dimFilter.get()});
		if (dimDyna == null || dimDyna.length != 1) {
			isValidate = false;
			cell.clearMembersOfUserObject();
		}else {
			DynamicObject[] membDyna = BusinessDataServiceHelper.load(entityNum, "id,number,name",
					new QFilter[] { membFilter.get() , new QFilter("dimension.id", "=", dimDyna[0].get("id"))});
			if (membDyna == null || membDyna.length != 1) {
				isValidate = false;
				cell.clearMembersOfUserObject();
			} else {
				IDimension dim = ObjectConvertUtils.toIDimension(dimDyna[0]);
				IDimMember memb = ObjectConvertUtils.toDimMember(membDyna[0],dim);
				cell.addDim2UserObject(memb);
			}

		}
		return isValidate;
	}

	/**
	 * 设置是否模拟新增数据
	 * @param isMock
	 */
	protected void setMockCreateNewData(boolean isMock) {
		this.isMockCreateNewData = isMock;
	}

	protected boolean isMockCreateNewData() {
		return this.isMockCreateNewData;
	}

	/**获取当前主子模板*/
	@Override
	public TemplateModel getTemplateModel(){
		// Loaded lazily from the current tab; resetModel2Null clears it so the next call reloads
		// it after a tab switch.
		if(template == null){
			template = getCurrentTabModel().getTemplateModel();
		}
		return this.template ;
	}

	/**获取当前 主子模板里面的活页spread*/
	@Override
	public SpreadManager getSpreadModel() {
		// initSpreadFilter runs only when the spread is first loaded from the tab model.
		if (spread == null) {
			spread = getCurrentTabModel().getSpreadModel();
			initSpreadFilter(spread);
		}
	    return spread;
	}

	protected ReportTabManager getReportTabInfoManager() {
		// Checked in this order: the field, then the cache service, then a new empty manager.
		if (this.manager != null) return this.manager;
		this.manager = cacheService.getReportTabInfoManager();
		if (this.manager == null) {
			this.manager = new ReportTabManager();
		}
		return this.manager;
	}

	/** 初始化 当前报表tab列表*/
	protected void initReportTabInfoByPostman(AbstractReportPostman postman) {
		 
		// Existing tabs are released so no tab from an earlier postman stays in the list.
		getReportTabInfoManager().releaseAll();
		Map<Object, DynamicObject> names = collectSortNameByIds(postman);
		int index = 0;
		for (Pair<Object, Object> e : postman.getPairs()) {
			// Every pair's sort key must be present in the map built by collectSortNameByIds, or
			// the name lookup fails.
			ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e), names.get(postman.querySortPrimaryPK(e)).getString("name"), e.p2, postman.getTemplatePK(e), getLoadReportModelType());
			if(!postman.isSortByEntity()){
				tabInfo.putFilter("epm_entitymembertree" , convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
			}
			// Report list ids are paired with tabs by position; tabs past the end of the id list
			// get none.
			if(postman .getReportListId().size() > index){
				tabInfo.setReportListId(postman.getReportListId().get(index));
			}
			index++;
			getReportTabInfoManager().addReportTabInfo(tabInfo);
		}
		cacherReportTabManager();
	}

	@Override
	protected IDimMember initEntityMember(IDimension dim) {
		// The selected tab must carry an entity filter, which is stored only when the postman does
		// not sort by entity.
		Map<String, Object> entityMap = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("epm_entitymembertree");
		IDimMember member = new DimMember((String) entityMap.get("name"), (String) entityMap.get("number"), (String) entityMap.get("name"), dim);
		return member;
	}

	/**收集类似模板名称的对象，比如报表名称，任务的名称*/
	private  Map<Object,DynamicObject> collectSortNameByIds(AbstractReportPostman postman){
		Map<Object,DynamicObject> nameMap = new HashMap<>();
		Set<Object> ids = new HashSet<>();
		// The set removes duplicate ids; with no ids nothing is queried and the map stays empty.
		postman.getPairs().forEach(e -> ids.add(postman.querySortPrimaryPK(e)));
		if(! ids.isEmpty()){
			String tmpl_selector = "id,name,number";
			String entity_selector = "id,name,number,isleaf";
			DynamicObjectCollection templates = QueryServiceHelper.query(postman.getFormEntityNumber(), "epm_entitymembertree".equals(postman.getFormEntityNumber()) ? entity_selector : tmpl_selector, 
					new QFilter[]{new QFilter("id", "in", IDUtils.toLongs(ids))});
			for (DynamicObject d : templates) {
				// Keyed by the queried id, so lookups succeed only when querySortPrimaryPK returns
				// an equal object.
				nameMap.put(d.get("id"),d);
			}			
		}
		return nameMap;
	}

	protected void cacherReportTabManager() {
		cacheService.cacheReportTabInfoManager(getReportTabInfoManager());
	}

	protected ReportTabInfo getReportTabInfo(String tabKey) {
		return getReportTabInfoManager().searchTab(tabKey);
	}

	private void initCurrentTabModel(String tabKey) {
		ReportTabInfo tab = getReportTabInfoManager().searchTab(tabKey);
		this.currTabModel = cacheService.getReportTabModel(tab);
		this.currTabModel.reInitSpreadModel();
	}

	/** 获取当前报表模型信息，先从缓存里面取，如果没有则初始化一份当前tab的*/
	protected ReportTabModel getCurrentTabModel() {
		if (this.currTabModel == null) {
			this.currTabModel = cacheService.getReportTabModel(getCurrentReportTabInfo());
		}
		// The current page cache is attached on every access.
		this.currTabModel.setPageCache(getPageCache());
		return this.currTabModel;
	}

	protected ReportTabInfo getCurrentReportTabInfo() {
		return getReportTabInfoManager().getCurrSelectReportTabInfo();
	}

	/**缓存当前报表模型信息*/
	protected void cacheCurrentTabModel() {
		// Nothing is cached until a tab model has been loaded.
		if (this.currTabModel == null)
			return;
		if(getCurrentReportTabInfo()!= null && getSpreadModel()!= null){
			getCurrentTabModel().setSpreadModel(getSpreadModel());
			getCurrentTabModel().setTemplateModel(getTemplateModel());
			cacheService.cacheReportTabModel(getCurrentTabModel());
		}
	}

	/**切换tab页签*/
	protected void switchTab(String targTabKey) {
		// The outgoing tab must be cached before the selection changes, because caching reads the
		// current tab. Template and spread are then cleared so the getters reload them from the
		// new tab.
		cacheCurrentTabModel();
		getReportTabInfoManager().setSelectReportTabInfo(targTabKey);
		initCurrentTabModel(targTabKey);
		resetModel2Null();
		cacherReportTabManager();
		handleEbEventAfterSwitchTab();
	}

	private void handleEbEventAfterSwitchTab() {
		//1:初始化指标成员列表
		initMetricMemberList();
		//2:数据单元展示判断处理
		ebHideBtnDataUnit();
		//3:初始化指标map
		initMetricMap();
	}

	private void resetModel2Null() {
		template = null;
		spread = null;
	}

	public void setFirstReportTab2Selected() {
		Object templateId = null;
		// The template id passed by the task list is used only the first time; later calls search
		// with null.
		if(!isTrueFlagInCache("hasHandle_taskList_appoint_templateId")){
			templateId = this.getFormCustomParam("taskList_appoint_templateId");
			cacheTrueOrFalseFlag("hasHandle_taskList_appoint_templateId", true);
		}
		ReportTabInfo tab = getReportTabInfoManager().searchTabByTemplateId(templateId);
		getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
		cacherReportTabManager();
	
		Tab reporttab = getControl("reporttab");
		reporttab.activeTab(tab.getTabKey());
	}

	protected void initReportTabEnv(AbstractReportPostman postman) {
		// Cached template and spread are dropped first so the new tabs do not reuse them.
		resetModel2Null();
		collectCommonDimensionInfo(postman);
		initReportTabInfoByPostman(postman);
		setFirstReportTab2Selected();
		contructReportTab();
		cacheIsRptTabVisible(true);
	}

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

    /**
     * Style control runs at most once per plugin instance. Later calls, such as a second dimension
     * change handled by the same instance, do nothing.
     */
    protected void callBackControlSpreadStyle(final Map<String, Object> spreadStyle) {
        if (!iscallStyle) {
            controlSpreadStyle(spreadStyle);
            iscallStyle = true;
        }
    }

    protected void controlSpreadStyle(final Map<String, Object> spreadStyle) {
        // 获取样式控制的上下文
        StyleContext ctx = getStyleContext(true);
        ctx.setCsl(isCsl());
        ctx.setView(isView());
        ctx.setCSTE(isCSTE());
        ctx.setModelId(getModelId());
        // The context may have been deserialized from an earlier round or tab, so the report id is
        // cleared first. A tab with no report id must not inherit the previous one.
        ctx.setReportId(null);// 重置任务id
        ctx.setIsCommitted(false);
        ctx.setFormPlugin(this);
        if (getReportTabInfoManager().getCurrSelectReportTabInfo().getReportId() != null) {
            ctx.setReportId(Long.valueOf(getReportTabInfoManager().getCurrSelectReportTabInfo().getReportId().toString()));
        }
        String appid = getBizAppId();
        // Styles are applied only for the BGM and EB apps. For other apps the context is still
        // re-cached with isCommitted false.
        if (ApplicationTypeEnum.BGM.getAppnum().equals(appid) || ApplicationTypeEnum.EB.getAppnum().equals(appid)) {
            // A null spreadStyle means the layout is already on the client, so the style chain
            // works through the client proxy. Otherwise the style map is edited in place before it
            // is sent.
            if (spreadStyle == null) {
                ctx.setTaskProcessId(IDUtils.toLong(getCurrentReportTabInfo().getReportId()));// 设置当前报表任务id
                StyleControlChain.getEbStyleControl(getPageCache(), appid).excStyleControl(ctx, getClientViewProxy());
            } else {
                ctx.setCommonNumFilter(getCurrentReportCommonParam("number"));// 设置当前常用查看属性
                ctx.setCommonIdFilter(getCurrentReportCommonParam("id"));// 设置当前常用查看属性
                new StyleController(spreadStyle).controlStyle(ctx);
            }
        }
        // The plugin reference is cleared before serialization so the form plugin is not written
        // into the cached context.
        ctx.setFormPlugin(null);
        getPageCache().put("isCommitted", ctx.getIsCommitted() ? "1" : "0"); // 1:已提交
        // 样式上下文,需要缓存并反序列化到下回合
        getPageCache().put("style_context", toByteSerialized(ctx));
    }

    /**
     * Returns the memoized context when present. isResumed only matters when the context is loaded
     * from the page cache, because resume re-attaches the current template and spread models.
     */
    protected StyleContext getStyleContext(boolean isResumed) {
        if (this.styleContext != null) {
            return this.styleContext;
        }
        String styleContextSerial = getPageCache().get("style_context");
        StyleContext ctx = null;
        if (StringUtils.isEmpty(styleContextSerial)) {
            ctx = new StyleContext(getTemplateModel(), getSpreadModel(), "report");
            ctx.setQuery(isReportQueryForm());
        } else {
            ctx = (StyleContext)deSerializedBytes(styleContextSerial);
            if (isResumed) {
                ctx.resume(getTemplateModel(), getSpreadModel());
            }
        }
        this.styleContext = ctx;
        // The org id is refreshed only when the context is built or loaded. A memoized return
        // skips this. A missing entity id keeps the org id already held.
        Object object = getCurrentReportCommonParam("id").get(DimTypesEnum.ENTITY);
        if (object != null) {
            this.styleContext.setOrgId(IDUtils.toLong(object));
        }
        return this.styleContext;
    }

    /**
     * 报表是否为单纯的查询界面
     * @return
     */
    protected boolean isReportQueryForm() {
        String isOnlyQuery = (String) getView().getFormShowParameter().getCustomParam("isonlyquery");
        if ("true".equals(isOnlyQuery)) {
            return true;
        }
        return false;
    }

    protected void cacheStyleContext(StyleContext ctx) {
        getPageCache().put("style_context", toByteSerialized(ctx));
    }

    protected void initBtnState() {
        execBtnDisplayStrategy(getReportRecord(getPageCache().get("tasktype")));
        // Must run after the status-based strategy, because a query-only form or read-only
        // template overrides the visibility that the status set.
        if (isReportQueryForm() || isOnlyReadTemplate()) {
            // 单纯的查询界面, 需 隐藏 保存、刷新按钮
            visibleBtn("btn_refresh", "btn_export", "btn_import", "btn_more_normal", "btn_attachement");
            hideBtn(hide_itemKey);
        }
    }

    private boolean isOnlyReadTemplate() {
        StyleContext ctx = getStyleContext(true);
        return ctx.isOnlyReadTemplate();
    }

    /**
     * 刷新公有维度(非样式控制产生的)权限缓存
     *
     * @param check
     */
    private void clearDimEPMMembParmCache(boolean check) {
        if (isEPM() && check) {
            String needReflesh_dimNum = getPageCache().get("reflesh_member_cache_eb");
            if (needReflesh_dimNum != null) {
                getPageCache().remove("reflesh_member_cache_eb");
                // Resume is not needed because the context is only cleared and re-serialized.
                // Nulling the field makes the next getStyleContext call reload the cleaned copy.
                final StyleContext styleContext = getStyleContext(false);
                styleContext.getEbDimPermMng(needReflesh_dimNum).clear();
                this.styleContext = null;// 清除当前样式缓存
                cacheStyleContext(styleContext);
            }
        }
    }

    /**
     * 报表任务状态按钮控制 【锁定状态】按钮控制 【送审状态】按钮控制 【批准状态】按钮控制
     */
    private void execBtnDisplayStrategy(final DynamicObject report) {
        // A missing report record is treated as not yet generated (UNWEAVE).
        final ReportStatusEnum rptStatus =
            report == null ? ReportStatusEnum.UNWEAVE : ReportStatusEnum.getStatusEnumBy(report.getString("reportstatus"));
        switch (rptStatus) {
            case BACK:
            case WEAVING:// 生成中状态
            case UNWEAVE:// 未生成
                visibleBtn("btn_save", "btn_refresh", "btn_export", "btn_allclean", "btn_import", "btn_more_normal",
                        "btn_attachement", "ebimport");
                hideBtn("export_new");// 新版导出数据按钮
                break;
            case COMPLETE:// 已生成
                visibleBtn("btn_commit", "btn_export", "btn_import");
                hideBtn("export_new", "btn_save", "btn_back", "btn_refresh", "btn_allclean");
                break;
            case COMMIT:// 已提交
                visibleBtn("btn_back", "btn_export", "btn_import");
                hideBtn("export_new", "btn_save", "btn_refresh", "btn_allclean");
                break;
            case COMMITTED:// 已锁定
            case AUDITING: // 送审中
            case AUDITPASS:// 已批准
                visibleBtn("btn_refresh", "btn_export", "btn_import", "btn_more_normal", "btn_attachement");
                hideBtn(hide_itemKey);
            default:
                hideBtn("export_new", "btn_save", "btn_refresh");
                break;
        }
    }

    protected void hideBtn(final String... ctlKeys) {
        getView().setVisible(false, ctlKeys);
    }

    protected void visibleBtn(final String... ctlKeys) {
        getView().setVisible(true, ctlKeys);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 树形控件自身的属性过滤掉
        if (!this.checkControlKeyPrefix(getView(), e.getProperty().getName())) {
            return;
        }
        if (e.getProperty().getName().endsWith("_id")) {
            // 树形控件自身的属性可能存在后缀_id处理下
            return;
        }

        // 更新系统的维度维度
        DynamicObject member = (DynamicObject) e.getChangeSet()[0].getNewValue();
        final String propname = e.getProperty().getName();// 属性名称,如epm_yearmembertree
        if (member != null) {// 系统默认维度切换
        	// When the page domain has the audit-trial dimension, a currency change resets audit
        	// trial to its default member, both on the model and in the spread filter.
        	if ("epm_currencymembertree".equals(propname)) {
                setDynaFilter2SpreadFilter(member);
                if (getSpreadModel().getFilter().getPageDomain().getDimensions().stream()
                    .anyMatch(d -> d.getNumber().equals(PresetConstant.AUDITTRIAL_DIM))) {

                    final DynamicObject auditTrialDyna = getAuditTrialDefaultMember();
                    getModel().getDataEntity().set("epm_audittrialmembertree", auditTrialDyna);
                    setDynaFilter2SpreadFilter(auditTrialDyna);
                    getView().updateView("epm_audittrialmembertree");
                    setSaveBtnEnabe();
                }
            }
            // 修改部分属性后需要重新初始化模型并重新加载报表
            if (isReportPropertyChanged(propname) || isWorkPaperTemplate()) {
                // Must come before the filter updates below. reInitModel copies the current spread
                // filter into the new tab model, and getSpreadModel returns that new model
                // afterwards.
                reInitModel();
            }
            rememberPageViewDimFilter(e.getProperty().getName(), convertDyna2Map(member));

            // spread filter设置
            // 变量维度无需同步到SpreadFilter中
            if (!isVarDimension(propname)) {
                setDynaFilter2SpreadFilter(member);
            }

            // 如果是工作底稿或属性切换的了模型重新加载报表
            if (isWorkPaperTemplate() || isReportPropertyChanged(propname)) {
                // The schema is reloaded before refreshReport so the data is written into the new
                // layout.
                reloadReportSchema();
            }
            // 关联维度发生改变，刷新报表
            refreshReport();
            if ("epm_entitymembertree".equals(propname) || "epm_yearmembertree".equals(propname)
                    || "epm_periodmembertree".equals(propname) || "epm_currencymembertree".equals(propname)) {
                initBtnState();// 此处为 与生成无关，选择维度就算没生成，也需要支持这些的操作。
            } else if ("epm_audittrialmembertree".equals(propname) || "epm_processmembertree".equals(propname)) {
                setSaveBtnEnabe();
            }
            intWeaveInfo();
            changeDataUnitDisplay();

            if (!isWorkPaperTemplate()) {
                // 对外选项切换维度
                updateClientSpreadValues();
            }

            // 清理下换算值
            clearConvertCYMap(propname);
            // 维度切换 控制样式和 重新合并单元格
            callBackControlSpreadStyle(null);
        } else {// 系统默认维度进行清空了，恢复原值
            // Clearing a system dimension is not allowed. The old member id is written back, which
            // relies on the old value being non-null.
            member = (DynamicObject) e.getChangeSet()[0].getOldValue();
            getModel().setValue(e.getProperty().getName(), member.get("id"));
        }
        initReportStatus();
    }

    protected void initReportStatus() {
        final QFilter qfs = new QFilter("templateid", "=", getTemplateModel().getId());
        qfs.and("modelid", "=", getModelId());
        // 业务点： 查附件也得看附件中成员是否符合
        qfs.and("memberskey", "like", getPageMembersKey());
        qfs.and("type", "=", AttachementTypeEnum.TEMPLATE.getValue());
        qfs.and("taskproid", "=", IDUtils.toLong(getCurrentReportTabInfo().getReportId()));//增加任务id
        DynamicObject attachment = QueryServiceHelper.queryOne("eb_reportattachment_copy", "remark,attachmentcount", qfs.toArray());
        EbAttachmentStatusEnum attachmentStatusEnum = EbAttachmentStatusEnum.NO_ANNOTATION_NO_ATTACHMENT;
        // Mapping: remark and count > 0 gives both; remark and count 0 gives annotation only; no
        // remark and count > 0 gives attachment only. No row, or no remark with count 0, stays
        // none.
        if(attachment != null){
            if (StringUtils.isNotEmpty(attachment.getString("remark")) && attachment.getInt("attachmentcount") > 0){
                attachmentStatusEnum = EbAttachmentStatusEnum.HAS_ANNOTATION_HAS_ATTACHMENT;
            }else if (StringUtils.isNotEmpty(attachment.getString("remark")) && attachment.getInt("attachmentcount") == 0){
                attachmentStatusEnum = EbAttachmentStatusEnum.HAS_ANNOTATION_NO_ATTACHMENT;
            }else if (StringUtils.isEmpty(attachment.getString("remark")) && attachment.getInt("attachmentcount") > 0){
                attachmentStatusEnum = EbAttachmentStatusEnum.NO_ANNOTATION_HAS_ATTACHMENT;
            }
        }
        //附件状态值缓存
        this.getPageCache().put("report_status_cache",attachmentStatusEnum.getIndex());
        setReportStausBar(attachmentStatusEnum.getName());
    }

    private void setSaveBtnEnabe() {
    }

    /**
     * 是否加载工作底稿模板
     *
     * @return 是工作底稿返回true,否则返回false
     */
    protected boolean isWorkPaperTemplate() {
        // A null template type counts as not a work paper.
        if (getTemplateModel().getTemplateType() == null) {
            return false;
        }
        return getTemplateModel().getTemplateType().intValue() == TemplateTypeEnum.MSN.getType();
    }

    private void setDynaFilter2SpreadFilter(final DynamicObject member) {
        // Builds a dimension holding only the chosen member and replaces that page dimension in
        // the spread filter.
        final IDimension dim = ObjectConvertUtils.toIDimension(member.getDynamicObject("dimension"));
        final IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
        dim.addMember(m);
        getSpreadModel().getFilter().changePageDim(dim);
    }

    /**
     * 模型中变量切换后重新获取一次模型
     *
     * @return
     */
    private boolean reInitModel() {
        // The new member combination may have no report record. The tab's report id is then
        // cleared, and the model is force-loaded for the tab anyway.
        final DynamicObject report = queryReportRecord(commonFilterMap(), "id,template.id", Boolean.FALSE);
        final ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (report == null) {
            tabInfo.setReportId(null);
        } else {
            tabInfo.setReportId(report.getLong("id"));
            tabInfo.setTemplateId(report.getLong("template.id"));
        }
        final ReportTabModel tabModel = cacheService.getReportModelByForce(tabInfo);
        // Carries the page selections over to the reloaded model.
        tabModel.getSpreadModel().setFilter(getSpreadModel().getFilter());// 复制旧的filter
        this.template = tabModel.getTemplateModel();
        this.spread = tabModel.getSpreadModel();
        this.currTabModel = tabModel;
        cacheCurrentTabModel();
        cacherReportTabManager();

        return true;
    }

    /**
     * 当前属性是否涉及到报表重新生成
     */
    private boolean isReportPropertyChanged(final String propname) {
        // Only in the EB app do entity, year, period, currency or version changes reload the
        // model.
        if (AppUtil.isEb(getView().getFormShowParameter().getAppId())) {
            if ("epm_entitymembertree".equals(propname) || "epm_yearmembertree".equals(propname)
                    || "epm_periodmembertree".equals(propname) || "epm_currencymembertree".equals(propname)
                    || "epm_versionmembertree".equals(propname)) {
                return true;
            }
        }
        return false;
    }

    // 清除关于当前查询条件的缓存金额
    private void clearConvertCYMap(final String propname) {
        // Clears the cached conversion values only for the current org's entry.
        if ("epm_entitymembertree".equals(propname) || "epm_yearmembertree".equals(propname)
                || "epm_periodmembertree".equals(propname)) {
            final String orgNum = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);// 当前组织
            final StyleContext ctx = getStyleContext(true);
            if (ctx.getSeqToConvertCYs().containsKey(orgNum)) {
                ((Map) ctx.getSeqToConvertCYs().get(orgNum)).clear();
            }
        }
    }

    protected Map<String, Object> convertDyna2Map(final DynamicObject member) {
        final Map<String, Object> cacheItem = new HashMap<String, Object>(); // 当前动态模型的成员选择
        cacheItem.put("id", member.get("id"));
        cacheItem.put("name", member.getString("name"));
        cacheItem.put("number", member.get("number"));
        // isleaf is copied only when the member entity type defines it.
        if (member.getDataEntityType().getProperties().containsKey("isleaf")) {
            cacheItem.put("isleaf", member.get("isleaf"));
        }
        return cacheItem;

    }

    protected void updateClientSpreadValues() {
        final List<Map<String,Object>> cellValues = this.getEffectiveSheet().createClientValuesConfig();
        cellValues.addAll(FloatLogicImpl.getFloatMdCell(this.getEffectiveSheet()));
        // 切换单位 兼容单元格格式
        changeCellValueDisplayByUnit(cellValues);
        // An empty value list skips the client call, but the spread model is still re-cached.
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
        }

        // 切换维度都要重新缓存
        cacheSpreadModel();
    }

    /**
     * Writes the cell values into the style JSON's dataTable of every sheet, creating rows and
     * cells as needed. Keys are the string forms of "r" and "c". Unlike the other overload, this
     * does not re-cache the spread model.
     */
    protected void updateClientSpreadValues(final Map<String, Object> spreadStyle) {
        // 把单元格值写入样式数据表
        final List<Map<String,Object>> cellValues = this.getEffectiveSheet().createClientValuesConfig();
        cellValues.addAll(FloatLogicImpl.getFloatMdCell(this.getEffectiveSheet()));
        // 切换单位 兼容单元格格式
        changeCellValueDisplayByUnit(cellValues);
        if (!cellValues.isEmpty()) {
            Map<String, Object> spread = (Map<String, Object>) spreadStyle.get("spread");
            // Accepts both a wrapper holding "spread" and the spread map itself.
            if (spread == null) { // 可能是服务返回的样式本身
                spread = spreadStyle;
            }
            final Map<String, Object> sheets = (Map<String, Object>) spread.get("sheets");
            for (final Map.Entry<String, Object> entry : sheets.entrySet()) {
                final Map<String, Object> sheet = (Map<String, Object>) entry.getValue();
                final Map<String, Object> data = (Map<String, Object>) sheet.get("data");
                final Map<String, Map<String, Object>> dataTable =
                    (Map<String, Map<String, Object>>) data.get("dataTable");
                for (final Map<String, Object> val : cellValues) {
                    Map<String, Object> row = dataTable.get(val.get("r").toString());
                    if (row == null) {
                        row = new HashMap<String, Object>();
                        dataTable.put(val.get("r").toString(), row);
                    }
                    Map<String, Object> cell = (Map) row.get(val.get("c").toString());
                    if (cell == null) {
                        cell = new HashMap<String, Object>();
                        row.put(val.get("c").toString(), cell);
                    }
                    cell.put("v", val.get("v"));
                }
            }
        }
    }

    /**
     * Returns the parsed map only for plain JSON containing "styles". Base64 or style-less JSON
     * returns null. Header variables are substituted only in the base64 form, and a null
     * substitution keeps the original string.
     */
    protected Map<String, Object> reloadReportSchema() {
        Map<String, Object> spreadStyle = null;
        // 重新加载新的报表样式
        String spreadStr = getCurrentTabModel().getSpreadJson();
        if (spreadStr.startsWith("base64")) {
            String sReplaceJson = TemplateSetBaseVarForEB.transHeadVar2Value(spreadStr, this,getCurrentReportCommonParam("number"));
            if (sReplaceJson != null) {
                spreadStr = sReplaceJson;
            }
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
        } else {
            Map<String, Object> sps = (Map<String, Object>) JSON.parseObject(spreadStr, Map.class);
            if (sps.containsKey("styles")) {
                spreadStyle = sps;
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", sps);
            } else {
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
            }
        }
        // 样式设置
        if (isReportStyleShow()) {
            setSpreadCommonStyle();
        }
        return spreadStyle;
    }

    protected void initPage() {
        setMockCreateNewData(true);
        this.getModel().createNewData();
        // The init order is reversed for eb_cslreportprocess: report-list members come before the
        // template defaults.
        if ("eb_cslreportprocess".equals(this.getView().getEntityId())) {
            initMemberFromReportList();
            initDefaultFirstMemberFromTemplateModel();// 从模型获取默认维度
        } else {
            initDefaultFirstMemberFromTemplateModel();// 从模型获取默认维度
            initMemberFromReportList();
        }
        // Work-paper (MSN) templates skip these defaults. The process default is applied only when
        // the entity tree property exists, while audit trial is always applied.
        if (isReportStyleShow() && this.template.getTemplateType().intValue() != TemplateTypeEnum.MSN.getType()) {
            // 流程默认编制版
            initDimDefaultMember(t -> getModel().getDataEntityType().getProperties().containsKey("epm_entitymembertree"),
                    "epm_processmembertree", PresetConstant.PROCESS_DIM, getProcessDefaultMember());
            initDimDefaultMember(t -> true,
                    "epm_audittrialmembertree", PresetConstant.AUDITTRIAL_DIM, getAuditTrialDefaultMember());
        }

        // 只读情况处理
        setPageComponentEnable();
        afterInitPage();
        if (isNewDisplayStyle()) {
        }
        getView().updateView("fieldsetpanelap");
        if (isNewDisplayStyle()) {
            getView().updateView("morefieldsetpanel");
        }
        // linkquery is shown only for the RPT and CM apps.
        this.getView().setVisible(ApplicationTypeEnum.RPT==ModelUtil.queryApp(this.getView())||ApplicationTypeEnum.CM == ModelUtil.queryApp(this.getView()),"linkquery");
    }

    protected void afterInitPage() {
        // 子类实现
    }

    protected void setPageComponentEnable() {
        // 子类实现
    }

    protected void rememberPageViewDimFilter(final String k, final Map<String, Object> v) {
        final ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        // The selection is stored on the current tab and the tab manager is re-cached so it
        // survives the next round.
        tabInfo.putFilter(k, v);
        cacherReportTabManager();
    }

	protected void initMemberFromReportList(){
		// 通用过滤初始化
		String filterDimensinInfo = getCommonFilterDimensionInfo();
		ORM orm = ORM.create();
		DataEntityPropertyCollection props  = this.getModel().getDataEntityType().getProperties();
		if (StringUtils.isNotEmpty(filterDimensinInfo)){
			JSONObject dims = JSONObject.parseObject(filterDimensinInfo);

			for (Map.Entry<String,Object> entry : dims.entrySet()) {
				if(!props.containsKey(entry.getKey())){
					continue;
				}
				// Each common filter value must be a JSON object carrying id, number and name.
				JSONObject item = (JSONObject)entry.getValue();
				DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entry.getKey());
				DynamicObject dimDyna = new DynamicObject(dataEntiyType, null);
				dimDyna.set("id",item.getLong("id"));
				dimDyna.set("number",item.getString("number"));
				dimDyna.set("name",item.getString("name"));
				this.getModel().getDataEntity(). set(entry.getKey(), dimDyna);
			}
		}

		// Runs after the common filter, so report tab values overwrite common filter values stored
		// under the same key.
		for (Iterator<Map.Entry<String, Map<String,Object>>> it = getReportTabInfoManager().getCurrSelectReportTabInfo().filterIterator(); it.hasNext();) {
			Map.Entry<String, Map<String,Object>> entry = it.next();
			if(entry.getValue() == null || !props.containsKey(entry.getKey())){
				continue;
			}

			DynamicObject dimDyna;
			if(isUserDefineDimension(entry.getKey())){
				// 自定义维度使用自定义维成员树
				dimDyna = orm.newDynamicObject("epm_userdefinedmembertree");
			}else{
				DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entry.getKey());
				dimDyna = new DynamicObject(dataEntiyType, null);
			}

			dimDyna.set("id",entry.getValue().get("id"));
			dimDyna.set("number",(String)entry.getValue().get("number"));
			dimDyna.set("name",(String)entry.getValue().get("name"));
			this.getModel().getDataEntity(). set(entry.getKey(), dimDyna);

			// 按F7标识加载成员，同步到页面维过滤
			dimDyna =  BusinessDataServiceHelper.loadSingleFromCache(entry.getValue().get("id") ,getEntityNumByF7key(entry.getKey()));
			// If the member cannot be loaded, the field is still set but the page dimension filter
			// stays unchanged.
			if(dimDyna != null) {
				IDimension dim = ObjectConvertUtils.toIDimension(dimDyna.getDynamicObject("dimension"));
				IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
				dim.addMember(m);
				getSpreadModel().getFilter().changePageDim(dim);
			}
		}
	}

	/**
	 * 获取默认过程成员
	 */
	protected DynamicObject getProcessDefaultMember() {
		return getProcessMemb(isLeafNodeOfEntity());
	}

	protected DynamicObject getAuditTrialDefaultMember() {
		QFBuilder qf = new QFBuilder();
		qf.add("model","=",getModelId());
		// The audit trial default is always the member numbered EntityInput within the current
		// model.
		qf.add("number", "=" , "EntityInput");
	final DynamicObject dyna =BusinessDataServiceHelper.loadSingleFromCache(
				"epm_audittrialmembertree", "id,number,name,dimension", qf.toArray());
		return dyna;
	}

	/**
	 * 当前币种是否不是组织本位币
	 */
	protected boolean isPC(){
		return !isEC();
	}

	private boolean isEC() {
		// The answer is requested from ThreadCache under the fixed key "isEC", which carries
		// neither currency nor entity, so any stored value is shared across both.
		return ThreadCache.get("isEC", () -> {
			String selectCurrency = null;
			DynamicObject currency = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("epm_currencymembertree") ?
					getModel().getDataEntity().getDynamicObject("epm_currencymembertree") : null;
			if (currency != null) {
				selectCurrency = currency.getString("number");
			}
			// With no currency selected this returns false, so isPC reports true.
			if (StringUtils.isEmpty(selectCurrency)) {
				return false;
			}
			Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
			String query_currency = null;
			if (ids != null) {
				Object entity = ids.get(DimTypesEnum.ENTITY);
				DynamicObject orgCurrency = null;
				if (entity != null) {
					// When an entity id is present, year and period ids must also be present and
					// numeric, or Long.parseLong throws.
					orgCurrency = getCurrencyDynaObjByOrgId(Long.parseLong(entity.toString()), Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
				}
				if (orgCurrency != null) {
					query_currency = orgCurrency.getString("number");
				}
			}
			// The EC currency number always counts as the organisation currency; any other
			// selection matches only when it equals the entity's currency number for that year and
			// period.
			return CurrencyEnum.EC.number.equals(selectCurrency) || (selectCurrency != null && selectCurrency.equals(query_currency));

		});
	}

	protected void initDimDefaultMember(Predicate<Object> pre, String dimEntityNum , String dimNum, DynamicObject defaultMemb){
		// The predicate is tested with null and acts only as an on/off switch for this dimension.
		if(!pre.test(null)){
			return;
		}
		boolean hasManualSetting = getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey(dimEntityNum);
		// A member set by hand on the report tab wins, except under CSL, where the default
		// overwrites it.
		if(hasManualSetting && !isCsl()){
			return;
		}
		// 页面维中不存在该维度时不处理
		boolean isExistAssignDim = getSpreadModel().getFilter().getPageDomain()
				.getDimensions().stream().anyMatch(d -> d.getNumber().equals(dimNum));
		if (!isExistAssignDim) {
			return;
		}

		// One status object is shared by the page dimension, page property and viewpoint range
		// checks, all run against the default member id.
		TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
		TemplateRangeService.handlePageDimRange(status, dimEntityNum, getTemplateModel(), defaultMemb.get("id"));
		TemplateRangeService.handlePagePropRange(status, dimEntityNum, getTemplateModel(), defaultMemb.get("id"));
		TemplateRangeService.handleViewPointRange(status, dimEntityNum, getTemplateModel(), defaultMemb.get("id"));

		// 默认成员不在模板范围内且非CSL时不处理
		if(!status.isInner() && !isCsl()){
			return;
		}

		IDimension dim = ObjectConvertUtils.toIDimension(defaultMemb.getDynamicObject("dimension"));
		IDimMember m = ObjectConvertUtils.toDimMember(defaultMemb, dim);
		dim.addMember(m);
		getSpreadModel().getFilter().changePageDim(dim);
		getModel().getDataEntity().set(dimEntityNum, defaultMemb);
	}

	/**
	 * 取实体页面维成员 是否是末级
	 */
	protected boolean isLeafNodeOfEntity() {
		boolean isExistEntityOnViewOrPageDim = this.getModel().getDataEntityType().getProperties().containsKey("epm_entitymembertree");
		DynamicObject entity = null;
		Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numparam = getCurrentReportCommonParam("number");
		if (isExistEntityOnViewOrPageDim) {  //如果包含
			entity = getModel().getDataEntity().getDynamicObject("epm_entitymembertree");
		} else {
			entity = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree", new QFilter[]{new QFilter("id", "=", IDUtils.toLong(idparam.get(DimTypesEnum.ENTITY)))});
		}
		// With no entity member to look at, the entity is treated as a leaf.
		if (entity == null) {
			return true;
		}

		// The map is restored from the page cache before first use and written back after each new
		// entry, so answers outlive this plugin instance.
		if(entityIsLeafMap == null){
			String serial  = getPageCache().get("KEY_entityIsLeafMap");
			if(StringUtils.isNotEmpty(serial)){
				entityIsLeafMap = (Map<Long, Boolean>)deSerializedBytes(serial);
			}else{
				entityIsLeafMap = new HashMap<>();
			}
		}
		if(entityIsLeafMap.containsKey(entity.getLong("id"))){
			return entityIsLeafMap.get(entity.getLong("id"));
		}


		String yearNum = (String)numparam.get(DimTypesEnum.YEAR);
		idparam.get(DimTypesEnum.PERIOD);
		// 作为共享成员父级的组织不视为末级
		Set<Long> parentIds = MemberServiceHelper.getShareMembInfo(getModelId()).get(SysDimensionEnum.Entity.getNumber());

		boolean isLeaf = entity.getBoolean("isLeaf");
		// Only a leaf can be downgraded: a leaf entity that is the parent of shared members counts
		// as non-leaf, and a non-leaf never becomes a leaf.
		if(isLeaf && parentIds !=null ){
			isLeaf = !parentIds.contains(entity.getLong("id"));
		}

		entityIsLeafMap.put(entity.getLong("id"),isLeaf);
		getPageCache().put("KEY_entityIsLeafMap", toByteSerialized(entityIsLeafMap));
		return isLeaf;
	}

	private DynamicObject getProcessMemb(boolean isLeaf) {
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", getModelId());
		qf.add("number", "=", getDefaultProcessNumber(isLeaf));
		final DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("epm_processmembertree", qf.toArray());
		return dyna;
	}

	private String getDefaultProcessNumber(boolean isLeaf) {
		return "IRpt";
	}

	/**
	 * 用模板中视点维成员和页面维首个成员初始化界面过滤值
	 */
	protected void initDefaultFirstMemberFromTemplateModel() {
		ORM orm = ORM.create();
		for (ViewPointDimensionEntry e : getTemplateModel().getViewPointDimensionEntries()) {
			String entityNum = e.getDimension().getMemberEntityNumber();
			DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
			DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
			memberDyna.set("id", e.getMember().getId());
			memberDyna.set("number", e.getMember().getNumber());
			memberDyna.set("name", e.getMember().getName());
			getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
		}
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
		boolean entityInPage = false;
		for (PageDimensionEntry e : getTemplateModel().getPageDimensionEntries()) {
			// Page dimensions without members set no default value.
			if (e.getMembers() == null || e.getMembers().isEmpty()) {
				entityInPage = true;
				continue;
			}
			String entityNum = e.getDimension().getMemberEntityNumber();
			DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
			DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
			// Only the first template member supplies the default.
			Member m = e.getMembers().get(0);

			Object[] obj = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
			boolean isMatch = false;
			SysDimensionEnum enumByTreeNumber = SysDimensionEnum.getEnumByTreeNumber(entityNum);
			if (obj != null) {
				// 从报表进度界面进入时，优先取通用过滤中选中的成员
				if ("eb_cslreportprocess".equals(getView().getEntityId())  && enumByTreeNumber != null) {
					String commonFilterDimensionInfo = getCommonFilterDimensionInfo();
					// 0 means no common filter member was chosen for this dimension.
					Long filterId = 0L;
					if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
						JSONObject dims = JSONObject.parseObject(commonFilterDimensionInfo);
						Object dim = dims.get(entityNum);
						if (dim != null) {
							JSONObject item = (JSONObject) dim;
							filterId = item.getLong("id");
						}
					}
					if (filterId != 0) {
						for(Member member : e.getMembers()){
							List<kd.epm.eb.common.cache.impl.Member> members = orCreate.getMember(enumByTreeNumber.getNumber(), member.getNumber(), member.getScope());
							// Once a member has matched, the remaining template members are not
							// searched, since the break only leaves the inner loop.
							if (CollectionUtils.isNotEmpty(members) && !isMatch) {
								for (kd.epm.eb.common.cache.impl.Member memberDetail : members) {
									if (filterId.equals(memberDetail.getId())) {
										memberDyna.set("id", filterId);
										memberDyna.set("number", memberDetail.getNumber());
										memberDyna.set("name", memberDetail.getName());
										getModel().getDataEntity().set(sugarF7Key(entityNum, member.getDimension().getNumber()), memberDyna);
										isMatch = true;
										// 同步到页面维过滤
										final DynamicObject temp = BusinessDataServiceHelper
												.loadSingleFromCache(filterId, getEntityNumByF7key(enumByTreeNumber.getMemberTreefrom()));
										if(temp != null){
											IDimension dim = ObjectConvertUtils.toIDimension(temp.getDynamicObject("dimension"));
											IDimMember  m1 = ObjectConvertUtils.toDimMember(temp, dim);
											dim.addMember(m1);
											getSpreadModel().getFilter().changePageDim(dim);

										}
										break;
									}
								}
							}
						}
					}
				}
				// Falls back to the template's first member, with the id taken from obj[1].
				if(!isMatch){
					IDimMember member = (IDimMember) obj[0];
					long id = IDUtils.toLong(obj[1]);
					memberDyna.set("id", id);
					memberDyna.set("number", member.getNumber());
					memberDyna.set("name", member.getName());
					getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
					// The page dimension filter is synced only when the view is the report
					// progress view.
					if ("eb_cslreportprocess".equals(getView().getEntityId())) {
						memberDyna = BusinessDataServiceHelper.loadSingleFromCache(id, getEntityNumByF7key(entityNum));
						if (memberDyna != null) {
							IDimension dim = ObjectConvertUtils.toIDimension(memberDyna.getDynamicObject("dimension"));
							IDimMember m1 = ObjectConvertUtils.toDimMember(memberDyna, dim);
							dim.addMember(m1);
							getSpreadModel().getFilter().changePageDim(dim);
						}
					}
				}
			}
		}
	}

	private void bindCtrlMapping(){
		String f7MapFields = getPageCache().get("f7MapFields");
		if(StringUtils.isEmpty(f7MapFields)){
			return;
		}
		// The list is semicolon-separated and is written by initOldStylePageViewPanel.
		String[]  fields= f7MapFields.split(";");
		MainEntityType mainEntityType = getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();

		for(String field : fields){
			if(!props.containsKey(field)){
				// In the old style every missing field goes into the main panel; in the new style
				// only fields in displaySequence and variable dimensions do, and the rest go into
				// the more-fields panel.
				if(ShortcutSelectStrategy.displaySequence.containsKey(field) && isNewDisplayStyle() || !isNewDisplayStyle() || isVarDimension(field)){
					// 自定义维度统一使用自定义维成员树
					DataEntityUtils.addBasedataF7ToMainEntity((Container)getControl("fieldsetpanelap"), mainEntityType,field, unpackEntityNumber(field),getModel(),getView());
				}else{
					DataEntityUtils.addBasedataF7ToMainEntity((Container)getControl("morefieldsetpanel"), mainEntityType,field, unpackEntityNumber(field),getModel(),getView());
				}
			}
		}
		//create 'shortcut_select'
		if(!props.containsKey("shortcut_select") && isNewDisplayStyle()){
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
			EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
			DataEntityUtils.addComboToMainEntity((Container)getControl("fieldsetpanelap"), mainEntityType, "shortcut_select", null, entityMeta, getModel(), getView());
		}

		// 重新创建实例，使动态添加的属性生效
		getModel().getDataEntityType().createInstance();
	}

	protected void clearOutdatedProps(){
		doClearOutdatedProps("fieldsetpanelap");
		if(isNewDisplayStyle()){
			doClearOutdatedProps("morefieldsetpanel");
		}
	}

	private void doClearOutdatedProps(String containerKey){
		DataEntityPropertyCollection props  = getModel().getDataEntityType().getProperties();
		Container targContainer = (Container)getControl(containerKey);
		// Walks the properties from the end because matching ones are removed during the loop, and
		// a reverse index keeps the positions still to be visited valid.
		for(int i = props.size() - 1; i >= 0; i --){
			IDataEntityProperty p = props.get(i);
			// 清理掉之前已经有的属性字段
			if(checkControlKeyPrefix(getView(), p.getName())  || "shortcut_select".equals(p.getName())){
				props.remove(p);
			}

			// Property keys ending in "_id" are dropped from the properties but have no control of
			// their own to remove.
			if(checkControlKeyPrefix(getView(), p.getName()) && !p.getName().endsWith("_id")){
				// 清理界面控件
				List<Control> items = targContainer.getItems();
				for(Control item :items){
					if(p.getName().equals(item.getKey())){
						// Stops right after removing, since the for-each over the same list must
						// not advance once the list has changed.
						items.remove(item);
						break;
					}
				}
			}
		}
	}

	private String unpackEntityNumber(String f7Key) {
		return isUserDefineDimension(f7Key) ? "epm_userdefinedmembertree" : f7Key;
	}

	private boolean isNewDisplayStyle() {
		// Recomputed on every call from whether the more-fields panel exists, so the field always
		// holds the latest result.
		isNewDisplayStyle = getControl("morefieldsetpanel") != null;
		return isNewDisplayStyle;
	}

	protected void initPageViewPanel() {
		if(isNewDisplayStyle()){
			initNewStylePageViewPanel();
		}else{
			initOldStylePageViewPanel();
		}
	}

	private void initOldStylePageViewPanel() {
		FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
		fieldsetpanelap.setKey("fieldsetpanelap");
		fieldsetpanelap.setGrow(0);
		fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_23", "epm-eb-budget", new Object[0])));
		Consumer<EntryFieldAp> consumer = field -> {
			fieldsetpanelap.getItems().add(field);
		};

		// Order sets the panel order: page dimensions, then page properties, then viewpoint
		// dimensions, with only the viewpoint entries flagged true.
		addF7Items(getTemplateModel().getPageDimensionEntries(), false, consumer);
		addF7Items(getTemplateModel().getPagePropEntries(), false, consumer);
		addF7Items(getTemplateModel().getViewPointDimensionEntries(), true, consumer);
		//动态更新界面
		getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());

		// 缓存F7字段标识，供重建控件映射时使用
		StringBuilder sb = new StringBuilder();
		for(ControlAp<?> ap : fieldsetpanelap.getItems()){
			if(checkControlKeyPrefix(getView(), ap.getKey())){
				sb.append(ap.getKey()).append(';');
			}
		}
		// Drops the trailing semicolon; with no F7 keys an empty string is stored, which
		// bindCtrlMapping treats as nothing to bind.
		if(sb.length() > 0){
			sb.deleteCharAt(sb.length() - 1);
		}
		getPageCache().put("f7MapFields", sb.toString());
	}

	private void initNewStylePageViewPanel() {
		// 初始化分组容器和快捷选择下拉框
		FlexPanelAp fieldsetpanelap = new FlexPanelAp();
		fieldsetpanelap.setKey("fieldsetpanelap");
		fieldsetpanelap.setGrow(0);
		fieldsetpanelap.setName(new LocaleString(
				ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_23", "epm-eb-budget",
						new Object[0])));
		fieldsetpanelap.setOverflow("visible");
		FlexPanelAp morefieldsetpanelap = new FlexPanelAp();
		morefieldsetpanelap.setKey("morefieldsetpanel");
		morefieldsetpanelap.setGrow(0);
		morefieldsetpanelap.setName(new LocaleString(
				ResManager.loadKDString("更多信息", "AbstractMultiReportPlugin_24", "epm-eb-budget",
						new Object[0])));
		morefieldsetpanelap.setOverflow("visible");

		// 按显示顺序排列的默认显示字段
		TreeMap<Integer, EntryFieldAp> defaultDisplayField = new TreeMap<>();

		Consumer<EntryFieldAp> consumer = field -> {
			// Fields with a display sequence go to the main panel, keyed by that sequence so the
			// TreeMap sorts them. All others go to the "more" panel.
			if (ShortcutSelectStrategy.displaySequence.containsKey(field.getKey()))
				defaultDisplayField.put(ShortcutSelectStrategy.displaySequence.get(field.getKey()), field);
			else
				morefieldsetpanelap.getItems().add(field);
		};
		addF7Items(getTemplateModel().getPageDimensionEntries(), false, consumer);
		addF7Items(getTemplateModel().getPagePropEntries(), false, consumer);
		// View-point fields are added locked; page dimensions and page properties stay editable.
		addF7Items(getTemplateModel().getViewPointDimensionEntries(), true, consumer);

		// 变动维选择
		addF72defaultDisplayField(defaultDisplayField);

		// 控制选择项乱序问题
		initDefaultDisplay(defaultDisplayField, fieldsetpanelap);

		// Panels are pushed to the view only after both are filled. Items added afterwards would
		// not appear.
		getView().updateControlMetadata(fieldsetpanelap.getKey(), fieldsetpanelap.createControl());
		getView().updateControlMetadata(morefieldsetpanelap.getKey(), morefieldsetpanelap.createControl());

		// 控制flag，是否有快速查询需要展示
		boolean isDisplayMore = isTrueFlagInCache("has_display_more");
		getView().setVisible(isDisplayMore, new String[]{morefieldsetpanelap.getKey()});
		cacheTrueOrFalseFlag("has_display_more", isDisplayMore);


		// Builds a semicolon-joined list of the F7 keys in both panels, for example "k1;k2". It
		// stays empty when no key matches the prefix.
		StringBuilder sb = new StringBuilder();
		for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
			if (checkControlKeyPrefix(getView(), ap.getKey())) {
				sb.append(ap.getKey()).append(';');
			}
		}
		for (ControlAp<?> ap : morefieldsetpanelap.getItems()) {
			if (checkControlKeyPrefix(getView(), ap.getKey())) {
				sb.append(ap.getKey()).append(';');
			}
		}
		// The trailing separator is only removed when at least one key was appended.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		getPageCache().put("f7MapFields", sb.toString());
	}

	private void initDefaultDisplay(TreeMap<Integer, EntryFieldAp> defaultDisplay, FlexPanelAp fieldsetpanelap) {
		// TreeMap iteration adds the default fields in ascending sequence order.
		defaultDisplay.entrySet().forEach(e -> fieldsetpanelap.getItems().add(e.getValue()));

		// 增加报表数据类型选项

		FieldAp comboEntryField = new FieldAp();
		ComboField combo_data_type = new ComboField();
		combo_data_type.setKey("shortcut_select");
		combo_data_type.setName(new LocaleString(
				ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_25", "epm-eb-budget", new Object[0])));
		combo_data_type.setMustInput(true);
		comboEntryField.setName(new LocaleString(ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_25", "epm-eb-budget", new Object[0])));
		comboEntryField.setKey("shortcut_select");// 报表数据
		comboEntryField.setField(combo_data_type);
		comboEntryField.setFireUpdEvt(true);
		comboEntryField.setLabelDirection("h");
		if (AppUtil.isEpmAppId(getView().getFormShowParameter().getAppId())) {
			comboEntryField.setVisible("");
		}
		initEntryFieldStyle(comboEntryField);
		fieldsetpanelap.getItems().add(comboEntryField);



		// One style instance is shared by both buttons.
		Style style = new Style();
		Margin margin=new Margin();
		margin.setBottom("10px");
		style.setMargin(margin);
		// 增加显示详细按钮
		ButtonAp btn_more = new ButtonAp();
		btn_more.setKey("show_more");
		btn_more.setStyle(style);
		btn_more.setName(new LocaleString(ResManager.loadKDString("显示详细", "AbstractMultiReportPlugin_26", "epm-eb-budget", new Object[0])));
		btn_more.setForeColor("#0000ff");
		btn_more.setButtonStyle(1);
		fieldsetpanelap.getItems().add(btn_more);


		// 增加隐藏详细按钮
		ButtonAp btn_less = new ButtonAp();
		btn_less.setStyle(style);
		btn_less.setKey("show_less");
		btn_less.setName(new LocaleString(ResManager.loadKDString("隐藏详细", "AbstractMultiReportPlugin_27", "epm-eb-budget", new Object[0])));
		btn_less.setForeColor("#0000ff");
		btn_less.setButtonStyle(1);
		fieldsetpanelap.getItems().add(btn_less);

		// 控制详细按钮的可见性
		boolean isDisplayMore = isTrueFlagInCache("has_display_more");
		// Hides the button that does not fit the current state. With details shown, "show_more" is
		// hidden and "show_less" stays.
		getView().setVisible(false, new String[]{isDisplayMore ? "show_more" : "show_less"});
	}

	/**
	 * Checks run in a fixed order and the first failing one shows its own tip and returns. When
	 * "adjustAddEntry" is "1", only the row/column dimension check runs. A cached "locksheet" or a
	 * report query form gives the read-only tip. Cells outside the data domain return with no tip.
	 */
	@Override
	public void doubleClickLockedCell(int row, int col) {
   		Cell cell = getEffectiveSheet().getCell(row, col);
		StyleContext ctx = getStyleContext(true);
		String adjustAddEntry = getPageCache().get("adjustAddEntry");
		if ("1".equals(adjustAddEntry)) {
			dimLockCheck(cell, ctx);
			return;
		}
   		if (getPageCache().get("locksheet") == null && !isReportQueryForm()) {
   			boolean[] bool = ctx.checkPageViewCurrencyStatus(ctx, getModelId());
   			boolean issubmit0 = bool[0];
			boolean isstop = bool[1];
			if (!isstop) {
				issubmit0 = ctx.checkRowColCurrencyStatus(cell, ctx, getModelId());
			}
			// 校验页面、行列维度最细粒度
			Map<String, String> map = ctx.getNoneLeafOrLableMemberOnPageViewDim();
			// The page/view-point leaf check is skipped in adjust mode. The map is non-empty here,
			// so the message has at least one entry.
			if (!map.isEmpty() && !isAdjust()) {
				Map<Object, Object> dims = DimensionUtil.getDimMap("epm_dimension", "number", "name", getModelId());
				StringBuilder sb = new StringBuilder();
				map.keySet().forEach(e -> sb.append(dims.get(e)).append('|').append(map.get(e)).append('，'));
				// Drops the trailing full-width comma, so "A|x，B|y，" becomes "A|x，B|y".
				String message = sb.substring(0, sb.length() - 1);
				getView().showTipNotification(ResManager.loadResFormat("视点页面维中%1为非明细成员或标签类成员，不允许修改单元格。", "AbstractMultiReportPlugin_29", "epm-eb-budget", new Object[]{message}));
				return;
			}
			// Every path inside this block ends in a tip. The generic "locked" message at the end
			// is only reached when none of the specific reasons apply.
			if (cell.isMdDataDomain()) {
				// The per-cell permission tip is only tried for users without root permission on
				// the model.
				if (!MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId())) && new EbPermissionLockController().controlSingleCellTips(ctx, getView(), row, col)) {
					return;
				}
				if( dimLockCheck(cell,ctx)) {
					return;
				}
				String iscaltype = (String) cell.getUserObject().get("iscaltype");
				if ("true".equals(iscaltype)) {
					getView().showTipNotification(ResManager.loadKDString("不能编辑计算类科目。", "AbstractMultiReportPlugin_31", "epm-eb-budget", new Object[0]));
					return;
				}
				// The task process id must be on the context before getApproveDim reads it.
				ctx.setTaskProcessId(IDUtils.toLong(getPageCache().get("current_taskproid")));
				EBApproveBillGetCellDim s = new EBApproveBillGetCellDim();
				Boolean approveDimSetMap = s.getApproveDim(ctx, getBizAppId());
				if (approveDimSetMap) {
					getView().showTipNotification(
							ResManager.loadKDString("表格已提交工作流，不可编辑，请先撤销工作流。", "AbstractMultiReportPlugin_32",
									"epm-eb-budget", new Object[0]));
					return;
				}
				//数据类型为占用或者执行的数据无法编辑
				if(ctx.isActual(ctx.getChangetypeMemberNumber())){
					getView().showTipNotification(
							ResManager.loadKDString("变动类型为占用或执行,不可编辑。", "AbstractMultiReportPlugin_117",
									"epm-eb-budget", new Object[0]));
					return;
				}
				//行列维中数据类型为占用或者执行的数据无法编辑
				if(isOccAndExc(cell,ctx)){
					getView().showTipNotification(
							ResManager.loadKDString("行列维中数据类型为占用或者执行,不可编辑。", "AbstractMultiReportPlugin_118",
									"epm-eb-budget", new Object[0]));
					return;
				}
				//数据类型为数据集成的数据无法编辑
				if (ctx.isDataIntegration(ctx.getChangetypeMemberNumber())) {
					getView().showTipNotification(
							ResManager.loadKDString("数据类型为数据集成,不可编辑。", "AbstractMultiReportPlugin_121",
									"epm-eb-budget", new Object[0]));
					return;
				}
				//行列维中数据类型为数据集成的数据无法编辑
				if(isDataIntegration(cell,ctx)){
					getView().showTipNotification(
							ResManager.loadKDString("数据类型为数据集成,不可编辑。", "AbstractMultiReportPlugin_121",
									"epm-eb-budget", new Object[0]));
					return;
				}
				//数据组合被锁定，不允许编辑
				if (cell.getUserObject().get("dataLocked") != null && (Boolean) cell.getUserObject().get("dataLocked")) {
					getView().showTipNotification(ResManager.loadResFormat("维度组合：%1，数据组合已被锁定，如需编辑，请联系管理员解锁。", "AbstractMultiReportPlugin_119", "epm-eb-budget", new Object[]{DataLockUtils.getTips(ctx, cell, getModelId())}));
					return;
				}
				if (ctx.isOnlyReadTemplate()) {
					getView().showTipNotification(ResManager.loadKDString("当前模板为只读，不可编辑。", "AbstractMultiReportPlugin_122", "epm-eb-budget", new Object[0]));
					return;
				}
				getView().showTipNotification(ResManager.loadKDString("表格处于锁定状态，不可编辑。", "AbstractMultiReportPlugin_33", "epm-eb-budget", new Object[0]));
				return;
			}
			return;
   		}
   		getView().showTipNotification(ResManager.loadKDString("当前报表为只读状态。", "AbstractMultiReportPlugin_28", "epm-eb-budget", new Object[0]));
    }

    /**
     * Only members of the change-type dimension on the cell's rows and columns are tested. A cell
     * with no such member returns false.
     */
    private boolean isOccAndExc(Cell cell, StyleContext ctx) {
		List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
		for (IDimMember iDimMember : memberFromUserObject) {
			if(DimTypesEnum.CHANGETYPE.getNumber().equals(iDimMember.getDimension().getNumber())){
				if (ctx.isActual(iDimMember.getNumber())){
					return true;
				}
			}
		}
		return false;
	}

	//判断cell中的数据是否为数据集成(行列中判断)
	private boolean isDataIntegration(Cell cell, StyleContext ctx) {
		List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
		for (IDimMember iDimMember : memberFromUserObject) {
			if(DimTypesEnum.CHANGETYPE.getNumber().equals(iDimMember.getDimension().getNumber())){
				if (ctx.isDataIntegration(iDimMember.getNumber())){
					return true;
				}
			}
		}
		return false;
	}

	private boolean dimLockCheck(Cell cell,StyleContext ctx) {
		Set<String> set = new HashSet<>();
		// Each non-leaf or label member is added to the set as "dimensionNumber|memberNumber".
		// Duplicates collapse because the set is a HashSet.
		cell.getMemberFromUserObject().forEach(m -> ctx.getNoneLeafOrLableMemberOnRowColDim(m.getDimension().getNumber() + "|" + m.getNumber(), set));
		if (!set.isEmpty()) {
			Map<Object, Object> dims = DimensionUtil.getDimMap("epm_dimension", "number", "name", getModelId());
			// In adjust mode, dimensions listed in CellLockControllerForRptAdjust.dims are dropped
			// from the name map. Their members are then skipped when the message is built.
			if(isAdjust()){
				Map<Object, Object> _dims = new HashMap<>();
				for (Map.Entry<Object, Object> entry : dims.entrySet()) {
					if(!CellLockControllerForRptAdjust.dims.contains(entry.getKey())){
						_dims.put(entry.getKey(), entry.getValue());
					}
				}
				dims.clear();
				dims.putAll(_dims);
			}
			StringBuilder sb = new StringBuilder();
			set.forEach(e -> {
				// The pipe is escaped because split takes a regex. temp[1] is the member number.
				String[] temp = e.split("\\|");
				if (dims.get(temp[0]) == null) {
					return;
				}
				sb.append(dims.get(temp[0])).append('|').append(temp[1]).append('，');
			});
			String message = sb.substring(0, sb.length() - 1);
			getView().showTipNotification(ResManager.loadResFormat("行列维中%1为非明细成员或标签类成员，不允许修改单元格。", "AbstractMultiReportPlugin_34", "epm-eb-budget", new Object[]{message}));
			return true;
		}
		return false;
	}

	/**
	 * The base form is never in adjust mode. Subclasses override this to relax the page-dimension
	 * check and filter dimensions in dimLockCheck.
	 */
	protected boolean isAdjust() {
		return false;
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// Works on a clone, so changes to the entity type do not touch the shared original. A
			// clone failure is rethrown unchecked.
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
	}

	/**
	 * A fresh Style is built per call, so fields do not share margin objects.
	 */
	private Style getDefaultStyle() {
		Style style = new Style();
		Margin margin=new Margin();
		margin.setRight("1px");
		margin.setLeft("20px");
		margin.setTop("1px");
		margin.setBottom("10px");
		style.setMargin(margin);
		return style;
	}

	/**
	 * 初始化entryfield控件样式
	 */
	private void initEntryFieldStyle(FieldAp f7Field) {
		f7Field.setFieldTextAlign("left");
		f7Field.setTextAlign("left");
		f7Field.setAlignSelf("center");
		f7Field.setLabelWidth(new LocaleString("60px"));
		f7Field.setWidth(new LocaleString("250px"));
		f7Field.setStyle(getDefaultStyle());
	}

	/**
	 * Each entry gets its own BasedataField, because the instance created before the loop is
	 * replaced on every pass.
	 */
	private void addF7Items(List<? extends BaseEntry> entries, boolean locked, Consumer<EntryFieldAp> consumer) {
		BasedataField basedata =  new BasedataField();
		for (BaseEntry e : entries) {
			EntryFieldAp f7Field = new EntryFieldAp();
			f7Field.setQuickAddNew(false);
			basedata = new BasedataField();
			basedata.setViewDetail(false);
			f7Field.setName(new LocaleString(e.getDimension().getName()));
			f7Field.setLabelDirection("h");
			// Keys come from sugarF7Key(member entity, dimension number). onGetControl recognises
			// them through checkControlKeyPrefix.
			f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(), e.getDimension().getNumber()));
			initEntryFieldStyle(f7Field);
			if (locked)
				f7Field.setLock("new,edit,view");
			basedata.setKey(e.getDimension().getMemberEntityNumber());
			basedata.setBaseEntityId(e.getDimension().getMemberEntityNumber());
			f7Field.setField(basedata);
			consumer.accept(f7Field);
		}

	}

	/**
	 * Only the first position that has a variable dimension is used. Its key is one more than the
	 * current number of default fields.
	 */
	private void addF72defaultDisplayField(TreeMap<Integer, EntryFieldAp> defaultDisplayField) {
		// 变动维成员选择
		// 从报表中拿出变动维的定义信息
		Set<PositionInfo> infos = getSpreadModel().getAreaManager().getPostionInfoSet();
		for (PositionInfo positionInfo : infos) {
			if (positionInfo.getVarDimension() != null) {
				defaultDisplayField.put(defaultDisplayField.size() + 1, createVarDim(positionInfo.getVarDimension()));
				break;
			}
		}
	}

	private EntryFieldAp createVarDim(IDimension dimension) {
		// 通过维的number拿到维的实体number
		String memberEntity = DimEntityNumEnum.getEntieyNumByNumber(dimension.getNumber());
		// 存放到页面缓存中去
		this.getPageCache().put("vardimension", memberEntity);
		EntryFieldAp f7Field = new EntryFieldAp();
		f7Field.setQuickAddNew(false);
		BasedataField basedata = new BasedataField();
		// Unlike the other F7 fields, this one fires update events, so a changed variable
		// dimension member is reported to the plugin.
		f7Field.setFireUpdEvt(true);
		basedata.setViewDetail(false);
		f7Field.setName(new LocaleString(dimension.getName()));
		f7Field.setLabelDirection("h");
		f7Field.setKey(sugarF7Key(memberEntity, dimension.getNumber()));
		initEntryFieldStyle(f7Field);
		basedata.setKey(memberEntity);
		basedata.setBaseEntityId(memberEntity);
		f7Field.setField(basedata);
		return f7Field;

	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		String ctrlKey = e.getKey();
		// Keys ending in "_id" are left to the default control, even when they carry the F7
		// prefix.
		if (checkControlKeyPrefix(getView(), ctrlKey) && !ctrlKey.endsWith("_id")) {
			BasedataEdit bsEdit = DataEntityUtils.createF7Component(ctrlKey, getModel(), getView(), null, f7
					-> bindF7Listeners(ctrlKey, e, f7));
			e.setControl(bsEdit);

		} else if ("show_more".equals(ctrlKey) || "show_less".equals(ctrlKey)) {
			// 动态赋予显示详细或者隐藏详细的按钮一些样式
			ButtonAp btn_more = new ButtonAp();
			btn_more.setKey(ctrlKey);
			btn_more.setForeColor("#0000ff");
			btn_more.setButtonStyle(1);
			// These buttons only get their colour and style here. Key and name come from
			// initDefaultDisplay.
			e.setControl(btn_more.buildRuntimeControl());
		} else if ("shortcut_select".equals(ctrlKey)) {
			ComboEdit combo = new ComboEdit();
			combo.setFieldKey("shortcut_select");
			combo.setKey(ctrlKey);
			combo.setModel(this.getModel());
			combo.setView(this.getView());
			combo.setFieldKey(ctrlKey);
			e.setControl(combo);

		}

	}

	/**
	 * True if any page dimension uses the period member tree. Null or empty page dimensions give
	 * false.
	 */
	private boolean periodInPage(){
		List<PageDimensionEntry> pageDimensionEntries  = getTemplateModel().getPageDimensionEntries();
		if(CollectionUtils.isEmpty(pageDimensionEntries))
			return false;
		boolean result  = false;
		for(PageDimensionEntry pageDimensionEntry : pageDimensionEntries){
			String dataEntityNumber = pageDimensionEntry.getDimension().getDataEntityNumber();
			if(dataEntityNumber.equals(SysDimensionEnum.Period.getMemberTreemodel())){
				result  = true;
			}
		}
		return result;
	}

	/**
	 * 前端框列表期间过滤
	 */
	private void buildPeriodFilter(ListShowParameter param, String beginTime, String endTime, String ctrlKey) {
		// 判断year模型中有没有年字段
		if(!getModel().getDataEntity().containsProperty("epm_yearmembertree_id")) return;
		DynamicObject yearObj = queryDynamic("epm_yearmembertree", getModel().getDataEntity().get("epm_yearmembertree_id"));
		if (null != yearObj) {
			String yearNumber = yearObj.getString("number");
			Set<Long> startIds = new HashSet<Long>(16);
			if (StringUtils.isNotEmpty(beginTime) && StringUtils.isNotEmpty(yearNumber)) {
				// Times are expected as "<year>/<period number>". A value without a "/" or from a
				// different year adds no lower bound.
				String [] split = beginTime.split("/");
				if (split.length > 1) {
					DynamicObjectCollection obj = queryPeriodDynamic(ctrlKey);
					if (split[0].equals(yearNumber) && obj != null && obj.size() > 0) {
						DynamicObject dynamicObject = obj.stream().filter(x -> x.get("number").equals(split[1])).findFirst().orElse(null);
						if (null != dynamicObject) {
							// Lower bound: every period whose expmonth is at or after the expmonth
							// of the named period.
							startIds = obj.stream().filter(x -> x.getInt("expmonth") >= dynamicObject.getInt("expmonth")).map(x -> x.getLong("id")).collect(Collectors.toSet());
						}
					}
				}
			}
			Set<Long> endIds = new HashSet<Long>(16);
			if (StringUtils.isNotEmpty(endTime) && StringUtils.isNotEmpty(yearNumber)) {
				String [] split = endTime.split("/");
				if (split.length > 1) {
					DynamicObjectCollection obj = queryPeriodDynamic(ctrlKey);
					if (split[0].equals(yearNumber) && obj != null && obj.size() > 0) {
						DynamicObject dynamicObject = obj.stream().filter(x -> x.get("number").equals(split[1])).findFirst().orElse(null);
						if (null != dynamicObject) {
							// Upper bound: every period whose effmonth is at or before the
							// effmonth of the named period.
							endIds = obj.stream().filter(x -> x.getInt("effmonth") <= dynamicObject.getInt("effmonth")).map(x -> x.getLong("id")).collect(Collectors.toSet());
						}
					}
				}
			}
			// With both bounds the filter uses their intersection, even when that leaves no ids.
			// With neither bound no filter is added and all periods are listed.
			if (CollectionUtils.isNotEmpty(startIds) && CollectionUtils.isNotEmpty(endIds)) {
				startIds.retainAll(endIds);
				param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", startIds));
			}else if(CollectionUtils.isNotEmpty(startIds)){
				param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", startIds));
			}else if(CollectionUtils.isNotEmpty(endIds)){
				param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", endIds));
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		String itemKey = ((Button)evt.getSource()).getKey();
		switch (itemKey){
		case "show_more":
			getView().setVisible(true, "morefieldsetpanel","show_less");
			getView().setVisible(false, "show_more");
			// The expanded state is cached so it can be restored when the page is rebuilt.
			cacheTrueOrFalseFlag("has_display_more",true);
			break;
		case "show_less":
			getView().setVisible(false, "morefieldsetpanel","show_less");
			getView().setVisible(true, "show_more");
			cacheTrueOrFalseFlag("has_display_more",false);
			break;
		default:
			break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		// The spans close right after tagging, so they record the click but do not time the
		// handling below.
		try(MemSpanTrace span = MemSpanTrace.create("bg_event_" + itemKey, "itemClick");
				TraceSpan ts = Tracer.create("bg_event_" + itemKey, "itemClick")) {
			ts.addTag("itemClick", itemKey);
		}
		switch (itemKey) {
			case "btn_save":
				String tasktype = this.getPageCache().get("tasktype");
				if("5".equals(tasktype)) {
					this.actionSaveNotFin();
				}else {
					this.syncDataAndSave();
				}
				// 回调保存后样式
				callBackControlSpreadStyle(null);
				break;
			case "export_new":
			case "export":
				Map<String, Object> map = new HashMap<>();
				map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), getTemplateModel().getName());
				// 初始化导出
				SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), "report", map);
				// The export is logged once the client export is invoked; the log does not confirm
				// the file was produced.
				String opName = ResManager.loadKDString("导出数据", "AbstractMultiReportPlugin_126", "epm-eb-budget", new Object[0]);
				String opDescription = ResManager.loadResFormat("文件名称：%1", "AbstractMultiReportPlugin_127", "epm-eb-budget", new Object[]{getTemplateModel().getName()});
				OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(), this.getView().getFormShowParameter().getFormId(), opName, opDescription);
				break;
			case "btn_unit0":
			case "btn_unit3":
			case "btn_unit4":
			case "btn_unit6":
			case "btn_unit8":
				// "btn_unit" is 8 characters, so the suffix is the unit digit: "btn_unit6" gives
				// 6.
				int newUnitSize = Integer.parseInt(itemKey.substring(8));
				int oldUnitSize = getReportUnitInfo();
				// Selecting the current unit changes nothing and skips caching.
				if (newUnitSize == oldUnitSize)
					return;
				getEffectiveSheet().putUserObject("dataunit", newUnitSize);

				changeDataUnitDisplay();

				// 先记录下 oldunitsize,并触发invokeUnitChangeEvent
				if(!getTemplateModel().isSaveByDim()){
					Map<String,String> cache =new HashMap<>(2);
					cache.put("oldunitsize", oldUnitSize + "");
					getPageCache().put(cache);
					invokeUnitChangeEvent();
					cacheSpreadModel();
					return;
				}

				// When saving by dimension, values are updated directly, with no client round
				// trip.
				updateClientValuesWhenUnitChange();
				cacheSpreadModel();
				break;
			case "currentexport":
				this.exporttemplate(false);
				break;
			case "batchexport":
				this.exporttemplate(true);
				break;
			case "ebimport":
				this.importData();
				break;
			case "btn_refresh":
				refresh();
				break;
			case "btn_allclean":
				actionAllClean();
				break;
			case "btn_attachement":
				showAttachementForm();
				break;
			case "delattachement":
				showConfirm(ResManager.loadKDString("删除后附件将无法恢复，请确认","BgTaskExecutePlugin_68","epm-eb-formplugin",new Object[0]), CALLBACK_DELETE_ATTACHEMENT);
				break;
		}

	}

	protected void showAttachementForm() {
		Object reportId = getCurrentReportTabInfo().getReportId();
		// A report with no id yet, or id "0", is saved instead of opening the form. The
		// "attachment_saved" flag marks that this save came from the attachment button.
		if(reportId == null || "0".equals(reportId.toString())){
			String tasktype = this.getPageCache().get("tasktype");
			if("5".equals(tasktype)) {
				this.actionSaveNotFin();
			}else {
				this.syncDataAndSave();
			}
			getPageCache().put("attachment_saved","1");
		}else {
			String pageMembersKey = getPageMembersKey();

			BaseShowParameter showParam = new BaseShowParameter();
			showParam.getOpenStyle().setShowType(ShowType.Modal);
			showParam.setFormId("eb_reportattachment_copy");
			long templateId = getTemplateId();

			Map<String,Object> params = new HashMap<>(8);
			params.put("modelId",getModelId());
			params.put("templateId",templateId);
			params.put("membersKey", pageMembersKey);
			params.put("type", AttachementTypeEnum.TEMPLATE.getValue());
			// 报表任务id
			params.put("taskproid", reportId);
			showParam.setCustomParams(params);
			showParam.setStatus(canEditAttachment(showParam, templateId, pageMembersKey));

			CloseCallBack closeCallBack = new CloseCallBack(this, "callback_upload_attchement");
			showParam.setCloseCallBack(closeCallBack);
			showParam.setCaption(ResManager.loadKDString("附注及附件", "AbstractMultiReportPlugin_123", "epm-eb-budget", new Object[0]));
			getView().showForm(showParam);
		}

	}

	protected String getPageMembersKey() {
		FilterView filterView = getSpreadModel().getFilter();
		List<IDimMember> members = filterView.getPageDomain().getAllMembers();
		members.addAll(filterView.getViewPointDomain().getAllMembers()); // 过滤维在视角上

		// 维度排序
		members = members.stream().sorted(Comparator.comparing(mem -> mem.getDimension().getNumber())).collect(Collectors.toList());

		// key
		StringBuilder pageMembersKey = new StringBuilder();
		for (IDimMember member : members) {
			pageMembersKey.append("\"").append(member.getDimension().getNumber()).append("\":\"").append(member.getNumber()).append("\",");
		}

		if (pageMembersKey.length() > 0)
			pageMembersKey.deleteCharAt(pageMembersKey.length() - 1);
		return pageMembersKey.toString();
	}

	private OperationStatus canEditAttachment(BaseShowParameter showParam, long templateId,String memberskey){
		OperationStatus status=OperationStatus.ADDNEW;
		QFilter qf = new QFilter("template", "=", templateId);
		qf.and(new QFilter("model", "=", getModelId()));
		DynamicObject report = QueryServiceHelper.queryOne("eb_reportentity", "reportstatus", qf.toArray());
		if(report!=null){
			QFilter qfs = new QFilter("templateid", "=", templateId);
			qfs.and(new QFilter("modelid", "=", getModelId()));
			// The key carries no wildcards, so this "like" compares against the whole stored key.
			qfs.and("memberskey","like",memberskey);
			qfs.and(new QFilter("type","=",AttachementTypeEnum.TEMPLATE.getValue()));
			DynamicObjectCollection attachments = QueryServiceHelper.query("eb_reportattachment_copy", "id", qfs.toArray());
			if(attachments !=null && !attachments.isEmpty()){
				// Only the first matching attachment is opened for editing.
				showParam.setPkId(attachments.get(0).get("id"));
				status = OperationStatus.EDIT;
			}
		}
		// Committed, read-only or query forms always open in view mode, whether or not an
		// attachment exists.
		if(hasCommitted() || isOnlyReadTemplate() || isReportQueryForm()){
			status = OperationStatus.VIEW;
		}
		return status;
	}

	/**
	 * 获取模型编号
	 */
	public String getMoreModelNumber() {
		QFBuilder qfBuilder = new QFBuilder();
		String qfilter = "name,number";
		qfBuilder.add(new QFilter("id", "=", getModelId()));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", qfilter, qfBuilder.toArray());
		return dynamicObject.getString("number");
	}

	/**
	 * 导入
	 */
	private void importData(){
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_reportdataimport");
		formShowParameter.setCustomParam("modelId", getModelId());
		formShowParameter.setCustomParam("modelNumber", getMoreModelNumber());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setStatus(OperationStatus.ADDNEW);
		CloseCallBack closeCallBack = new CloseCallBack(this, "import");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	private void exporttemplate(boolean isbatch) {
		FormShowParameter showParameter = new FormShowParameter();
		// Only single-template export is limited to fixed templates and sends the template id and
		// page members. Batch export passes just the model.
		if (!isbatch) {
			StyleContext ctx = getStyleContext(true);
			if (ctx.getTemplate().getTemplateType().intValue() != TemplateTypeEnum.FIX.getType()) {
				getView().showTipNotification(ResManager.loadKDString("暂不支持非固定模板导出", "AbstractMultiReportPlugin_124", "epm-eb-budget", new Object[0]));
				return;
			}
			showParameter.setCaption(ResManager.loadKDString("导出当前模板", "AbstractMultiReportPlugin_125", "epm-eb-budget", new Object[0]));
			showParameter.setCustomParam("templateId", ctx.getTemplate().getId());
			Map<String, Object> pageViewMap = new HashMap<>(16);
			if (getSpreadModel().getFilter().getPageDomain().getAllMembers() != null) {
				for (IDimMember allMember : getSpreadModel().getFilter().getPageDomain().getAllMembers()) {
					Map<String, String> map = new HashMap<>(3);
					map.put("memberName",allMember.getName());
					map.put("memberNumber",allMember.getNumber());
					// Keyed by dimension number; a later member of the same dimension replaces an
					// earlier one.
					pageViewMap.put(allMember.getDimension().getNumber(),map);
				}
			}
			loger.info("pageViewMember:{}",pageViewMap);
			// 页面维度成员
			showParameter.setCustomParam("pageDomain",pageViewMap);
		}
		showParameter.setFormId("eb_moreexport_bg");
		showParameter.setCustomParam("modelId", getModelId());
		showParameter.setCustomParam("type", 0);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.ADDNEW);
		CloseCallBack closeCallBack = new CloseCallBack(this, "moreexport");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	// 请求客户端返回整张表的单元格样式，回调 hadleUnitChangeEvent
	public void invokeUnitChangeEvent() {
		String spreadId = "report";
		List<Object> ranges = new ArrayList<>();
		Map<String, Object> range = new LinkedHashMap<>(2);
		range.put("r", 0);
		range.put("c", 0);
		range.put("rc", getEffectiveSheet().getMaxRowCount());
		range.put("cc", getEffectiveSheet().getMaxColumnCount());
		Map<String, Object> params = new HashMap<>(3);
		ranges.add(range);
		params.put("range", ranges);
		// 回传标识
		params.put(SpreadProperties.CallBackActionMethod.CALLBACK.k(), "invokeAction");
		// 方法名
		params.put(SpreadProperties.CallBackActionMethod.INVOKEMETHOD.k(), "hadleUnitChangeEvent");
		// 页索引
		params.put("si", 0);
		List<Object> ls = new ArrayList<>();
		ls.add(params);
		SpreadClientInvoker.invokeGetRangeStylesMethod(this.getClientViewProxy(), spreadId, ls);
	}

	public void hadleUnitChangeEvent(Object obj) {
		HashBasedTable table = HashBasedTable.create();
		// Each element is expected to be a map with "r", "c" and an optional "style" map. Only
		// cells whose formatter is all digits, or starts with "#,#" and ends with "0", are marked
		// for rescaling.
		for (Object o : (ArrayList) obj) {
			Map cell = (Map) o;
			Object styleObj = cell.get("style");
			if (styleObj != null) {
				Object formatter = ((Map) styleObj).get("formatter");
				if (formatter != null) {
					// 记录数值格式的单元格
					if (StringUtils.isNumeric((String) formatter) || (((String) formatter).startsWith("#,#") && ((String) formatter).endsWith("0")))
						table.put(cell.get("r"), cell.get("c"), 0);
				}
			}
		}
		if (obj instanceof List) {
			Sheet activeSheet = getEffectiveSheet();
			List<Map<String, Object>> cellValues = new ArrayList<>();
			int unit = getReportUnitInfo();
			// 记录下切换前的单位
			String oldunitsize = getPageCache().get("oldunitsize");
			int oldUnit = Integer.parseInt(StringUtils.isEmpty(oldunitsize) ? "1" : oldunitsize);
			// Scale factor is 10^(oldUnit - unit); switching from unit 0 to unit 4 gives 10^-4, so
			// 12345 becomes 1.2345, and going back from 4 to 0 multiplies by 10^4. An empty cached
			// old unit is treated as 1.
			BigDecimal powParam = BigDecimal.valueOf(Math.pow(10, (oldUnit - unit)));
			activeSheet.iteratorCells((cell) -> {
				if (table.contains(cell.getRow(), cell.getCol())) {
					Variant value = cell.getVariant();
					if (!value.isNull()) {
						Map<String, Object> e = new HashMap<>(3);
						e.put("r", cell.getRow());
						e.put("c", cell.getCol());
						// Only numeric values are rescaled and written back to the sheet model.
						// Other non-null values in marked cells are resent to the client
						// unchanged.
						if (value.isNumeric()) {
							e.put("v", value.toBigDecimal().multiply(powParam));
							cell.setValue(value.toBigDecimal().multiply(powParam));
						} else {
							e.put("v", value.getValue());
						}
						cellValues.add(e);
					}
				}
			});
			// The model is re-cached only when at least one value was sent to the client.
			if (!cellValues.isEmpty()) {
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
				cacheSpreadModel();
			}
		}
	}

    protected void actionAllClean() {
        DynamicObject record = queryReportRecord(this.commonFilterMap());
        /*整表清除添加状态限制*/
        if (record != null) {
            // When no report record exists yet, the status check is skipped and clearing may go
            // on.
            if (!ReportStatusEnum.WEAVING.status().equals(record.getString( "reportstatus"))
                && !ReportStatusEnum.BACK.status().equals(record.getString( "reportstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("报表不是编制中或打回状态不允许清除。", "AbstractMultiReportPlugin_36", "epm-eb-budget", new Object[0]));
                return;
            }
        }
        // check 线索成员不能整表清除
        Pair<Boolean, Boolean> result = checkAllClean();
        // Blocks only when both dimensions are present and the combination is not allowed. A
        // report lacking either dimension passes this check.
        if(result.p1 && !result.p2) {
            this.getView().showTipNotification(ResManager.loadKDString("当前过程、审计线索成员不可进行整表清除。", "AbstractMultiReportPlugin_37", "epm-eb-budget", new Object[0]));
            return;
        }

        // 校验当前记录在智能合并中的流程状态是否处理中
        if(checkECSubmitStatus()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前记录在智能合并中的流程状态不是处理中，不可进行整表清除。", "AbstractMultiReportPlugin_38", "epm-eb-budget", new Object[0]));
            return;
        }
        StyleContext ctx = this.getStyleContext(true);
        if(!ctx.checkCSTECanEdit(ctx)){
            this.getView().showTipNotification(ResManager.loadKDString("当前报表在报表编制页面为已上报状态，不可进行整表清除。", "AbstractMultiReportPlugin_39", "epm-eb-budget", new Object[0]));
            return;
        }
        // The id "allClean" is handled in confirmCallBack only when the user answers Yes.
        this.getView().showConfirm(ResManager.loadKDString("清除数据将当前报表范围内的预算数、实际数、集成数等全部清除，确认是否清除数据？", "AbstractMultiReportPlugin_40", "epm-eb-budget", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("allClean", this));
    }

    /**
     * 标记需要刷新上报列表
     */
    public  void setRefreshListFlag(){
        this.cacheTrueOrFalseFlag("refresh_list", true);
    }

    protected void refreshTaskTree() {
    }

    protected void cacheIsRptTabVisible(Boolean isVisible) {
        // Stored as "true" or "false"; isVisible must not be null.
        this.getPageCache().put("ISVISIBLE_RPT_TAB", isVisible.toString());
    }

    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    protected void refreshCell() {
        List<DimMember> virtualCurr = FillDataUtils.getVirtualCurr(getRealOrgInfo().p1);
        Map<String, Object> cellSets = MDDataHandleService.query(getSpreadModel(), getModelNumber(), getOrgRelaMembSupplier(), virtualCurr);
        Book book = getSpreadModel().getBook();
        for (int i = 0; i < book.getSheetCount(); i++) {
            book.getSheet(i).iteratorCells(cell->{
                // A cell whose member key is absent from the query result is set to null. Every
                // sheet is overwritten, including unsaved values.
                cell.setValue(cellSets.get(FillDataUtils.combineMemberKey(cell, virtualCurr)));
            });
        }
    }

    protected void refresh() {
        // Unsaved edits block the refresh. With period control on and the period closed, cells are
        // re-read from stored data instead of asking the user to save.
        if (isModified() && !isView()) {
            boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
            if (isEnable) {
                Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
                long orgid = IDUtils.toLong(idMap.get(DimTypesEnum.ENTITY));
                long yearid = IDUtils.toLong(idMap.get(DimTypesEnum.YEAR));
                long periodid = IDUtils.toLong(idMap.get(DimTypesEnum.PERIOD));
                long scenarioid = IDUtils.toLong(idMap.get(DimTypesEnum.SCENARIO));
                boolean isOpen = PeriodSettingHelper.checkPeriodStatus(getModelId(), orgid, scenarioid, yearid, periodid, "datastatus");
                if (!isOpen) {
                    refreshCell();
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_56", "epm-eb-budget", new Object[0]));
                    return;
                }
            }
            this.getView().showErrorNotification(ResManager.loadKDString("执行刷新前请先保存。", "AbstractMultiReportPlugin_57", "epm-eb-budget", new Object[0]));
            return;
        }
        this.refreshReport();
        this.changeDataUnitDisplay();
        this.updateClientSpreadValues();
        callBackControlSpreadStyle(null);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The period-control state is read for every callback, though only the save confirmations
        // use it.
        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        long orgid = IDUtils.toLong(idMap.get(DimTypesEnum.ENTITY));
        long yearid = IDUtils.toLong(idMap.get(DimTypesEnum.YEAR));
        long periodid = IDUtils.toLong(idMap.get(DimTypesEnum.PERIOD));
        long scenarioid = IDUtils.toLong(idMap.get(DimTypesEnum.SCENARIO));
        //是否启用期间管控，以及当前数据期间是否开启
        boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
        boolean isOpen = PeriodSettingHelper.checkPeriodStatus(getModelId(), orgid, scenarioid, yearid, periodid, "datastatus");
        String callBackId = e.getCallBackId();
        if ("change_confirm".equals(callBackId)) {
            boolean isClearChangeStatus = false;
            if (e.getResult() == MessageBoxResult.Yes) {
                // With period control on and the period closed, a Yes saves nothing and returns.
                // In the close-page case the page then stays open.
                if (isEnable && !isOpen) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_56", "epm-eb-budget", new Object[0]));
                    return;
                }
                this.invokeSaveEvent();
                isClearChangeStatus = true;
            } else {
                // Declining to save while switching back discards the edits by reloading the
                // previously selected tab.
                if (!this.isTrueFlagInCache("isClosePageConfirm")) {
                    this.switchTab(this.getPageCache().get("tabkey_selected"));
                    this.loadReport();
                }
            }

            // The page is closed here only when the user declined to save during a close-page
            // confirmation.
            if (this.isTrueFlagInCache("isClosePageConfirm") && !isClearChangeStatus) {
                this.updateCellValIsNotChangedState();
                this.getView().close();
            }

        } else if ("tab_switch_change_confirm".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                if (isEnable && !isOpen) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_56", "epm-eb-budget", new Object[0]));
                    return;
                }
                this.invokeSaveEvent();
            }
            this.switchTab(this.getPageCache().get("tabkey_selected"));
            this.loadReport();
            ebUpdateCellStyleWhenInit();
        } else if("beforeChangeMember_confirmSave".equals(callBackId)){
            if (e.getResult() == MessageBoxResult.Yes) {
                if (isEnable && !isOpen) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_56", "epm-eb-budget", new Object[0]));
                    return;
                }
                this.invokeSaveEvent();
            }else {
                cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
            }
        }else if (callBackId.startsWith("beforeChangeMember_confirmSave_closeTab")) {
            // The id must have the form "beforeChangeMember_confirmSave_closeTab,<tabKey>". The
            // part after the first comma is the tab to close.
            String key = callBackId.split(",")[1];
            if (e.getResult() == MessageBoxResult.Yes) {
                if (isEnable && !isOpen) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_56", "epm-eb-budget", new Object[0]));
                    return;
                }
                // These flags stay in the page cache so the tab can be handled once the save has
                // run.
                getPageCache().put("is_confirmsave_closetab", "true");
                getPageCache().put("confirmsave_tabkey", key);
                this.invokeSaveEvent();
            } else {
                //不保留时
                cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
                closeTab(key);
            }
        } else if("allClean".equals(callBackId) && MessageBoxResult.Yes == e.getResult()){
           this.callBackAllClean();

        }else if("forceReleaseMutex".equals(callBackId)) {
            String mutexCacheKey = this.getMutexKey();
            // On success, this page takes the mutex itself and unlocks the sheet for editing. On
            // failure nothing is shown.
            boolean success = this.getAppCacheMutexRequestService().releaseMutexLock(mutexCacheKey,false);
            if(success){
                this.lockToolbar(true);
                this.lockSheet(false);
                this.getAppCacheMutexRequestService().requestMutex(mutexCacheKey);
                this.setLocalMutexKey(mutexCacheKey);
                this.getView().showTipNotification(ResManager.loadKDString("已成功强制解锁。", "AbstractMultiReportPlugin_59", "epm-eb-budget", new Object[0]));
            }
        }else if(CALLBACK_DELETE_ATTACHEMENT.equals(callBackId) && MessageBoxResult.Yes == e.getResult()){
            int count = deleteAttachements();
            // A count of 0 covers both "no matching rows" and "nothing deleted".
            if(count == 0){
                this.getView().showSuccessNotification(ResManager.loadKDString("没有要删除的内容。", "AbstractMultiReportPlugin_114", "epm-eb-budget", new Object[0]));
            }else{
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractMultiReportPlugin_115", "epm-eb-budget", new Object[0]));
            }
        }
    }

    private int deleteAttachements(){
        int counts = 0;
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("modelid", "=", getModelId()));
        filters.add(new QFilter("templateid", "=", Long.valueOf(getTemplateModel().getId())));
        filters.add(new QFilter("type","=", AttachementTypeEnum.TEMPLATE.getValue()));
        DynamicObjectCollection doc = QueryServiceHelper.query("eb_reportattachment_copy", "id,memberskey", filters.toArray(new QFilter[filters.size()]));
        if(doc != null && doc.size()>0){
            String memberskey = this.getPageMembersKey();
            // Membership is a substring test on memberskey, so any record whose key contains the
            // page key is deleted. Rows with a null memberskey are skipped.
            Set<Long> pks = doc.stream().filter(e->e.getString("memberskey")!=null&&e.getString("memberskey").contains(memberskey)).map(d->d.getLong("id")).collect(Collectors.toSet());
            if(pks != null && pks.size()>0){
                counts = DeleteServiceHelper.delete("eb_reportattachment_copy", new QFilter[]{new QFilter("id", "in", pks)});
                if(counts != 0){
                    // The attachment status is reset only when at least one row was actually
                    // deleted.
                    this.getPageCache().put("report_status_cache", EbAttachmentStatusEnum.NO_ANNOTATION_NO_ATTACHMENT.getIndex());
                    this.setReportStausBar(EbAttachmentStatusEnum.NO_ANNOTATION_NO_ATTACHMENT.getName());
                }
            }
        }
        return counts;
    }

    protected void callBackAllClean() {
        // Only MD data cells are emptied. They are flagged as changed so that the save below
        // writes the empty values.
        getEffectiveSheet().iteratorCells(cell -> {
            if (cell.isMdDataDomain()) {
                cell.setValue(null);
                cell.setChangeVal(true);
            }
        });
        //这里先删除报表记录，再保存清除后的数据；任一步失败都标记事务回滚并提示错误
        try (TXHandle tx = TX.required()){
            try {
                DynamicObject report = queryReportRecord(this.commonFilterMap(),"id",false);
                if (report != null) {
                    String msg = ReportRecordHelper.delReportRecord(report.getLong("id"));
                    this.writeLog(ResManager.loadKDString("删除", "AbstractMultiReportPlugin_60", "epm-eb-budget", new Object[0]), msg);
                }
                MDDataHandleService.save(getSpreadModel(), getModelId(), getModelNumber(), getOrgRelaMembSupplier());
            }catch (Throwable e2){
                //标记该事务为回滚
                tx.markRollback();
                throw new KDBizException(ResManager.loadResFormat("清除失败！%1", "AbstractMultiReportPlugin_61", "epm-eb-budget", new Object[]{e2}));
            }
        }
        // Set only after the transaction succeeds, so code reached from the reload below can tell
        // that a full clear is in progress. It is reset before the success message.
        this.inAllClean = true;

        boolean isRemoveDif = false;
        if(!isView()) {
            String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            // Converted data is reset only when editing and the Process filter is IRpt or CS. In
            // this class saveCvtData2Null does nothing.
            if (StringUtils.isNotEmpty(process) && ("IRpt".equals(process) || "CS".equals(process))) {
                isRemoveDif = true;
            }
        }

        if(isRemoveDif) {
            saveCvtData2Null();
        }

        this.loadSpread();
        this.setRefreshListFlag();
        // The report record was deleted above, so the tab's list info goes back to "no record"
        // (zero ids, no modify time).
        this.getCurrentReportTabInfo().setReportListModifier(0L);
        this.getCurrentReportTabInfo().setReportListModifytime(null);
        this.getCurrentReportTabInfo().setReportListId(0L);
        this.cacherReportTabManager();
        //执行完清除操作之后，将标识设为false
        this.inAllClean = false;
        this.getView().showSuccessNotification(ResManager.loadKDString("清除成功！", "AbstractMultiReportPlugin_62", "epm-eb-budget", new Object[0]));
    }

    protected void saveCvtData2Null() {
    }

    private void loadSpread() {
        this.template = this.getCurrentTabModel().getTemplateModel();
        spread = null;
        String json = null;
        // 不是按维度存储时，优先加载组织自己的模板
        if (!template.isSaveByDim()) {
            DynamicObject orgTmp = MyTemplateUtil.getOrgTemplate(template, (this.getCurrentOrgInfo()).p1);
            if (orgTmp != null) {
                json = orgTmp.getString("spreadjson");
                spread = JsonSerializerUtil.toSpreadManager(orgTmp.getString("data"));
            }
        }
        if (spread == null) {
            spread = JsonSerializerUtil.toSpreadManager(template.getRptData());
        }
        if (StringUtils.isEmpty(json)) {
            json = template.getRptSpreadJson();
        }
        // 初始化spread的过滤条件
        initSpreadFilter(spread);
        // 将当前的模型加入缓存
        this.cacheSpreadModel(spread);
        this.cacheTemplateModel(template);
        // 更新CurrentTabModel
        this.getCurrentTabModel().setSpreadJson(json, spread);
        this.cacheCurrentTabModel();
        this.loadReport();
    }

    protected void actionRefresh() {
        this.refreshReport();
        this.updateClientSpreadValues();
    }

    public void saveData(String action, DynamicObject record) {
        boolean showSuccess = false;
        try (TXHandle tx = TX.required()) {
            try {
                log.startWatch();
                if(getTemplateModel().isSaveByDim()){
                    //当是按维度存储时需要收缩下保存MDData
                    getEffectiveSheet().shrinkSheetModel(false);
                }
                log.infoEnd("budget-script-log: isEPM:"+isEPM()+getSpreadModel().getAreaManager().getDynaDelVal().toString());
                // A failure inside MDDataHandleService.save is shown as a tip and not rethrown, so
                // the transaction is not rolled back. Only the success message depends on
                // showSuccess.
                try {
                    MDDataHandleService.save(getSpreadModel(), getModelId(), getModelNumber(), getOrgRelaMembSupplier(), false);
                    showSuccess = true;
                }catch (Exception e){
                    log.error(e);
                    this.getView().showTipNotification(e.getMessage());
                }
                updateCellValIsNotChangedState();
            } catch (Exception e) {
                //标记该事务为回滚
                tx.markRollback();
                throw  e;
            }
        }
        // This log entry is written whenever no exception escaped the transaction, even if the
        // inner save failed.
        writeLog(action, ResManager.loadResFormat("财务报表%1成功", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[]{action}));
        if(showSuccess){
            this.getView().showSuccessNotification(ResManager.loadResFormat("%1成功。", "AbstractMultiReportPlugin_67", "epm-eb-budget", new Object[]{action}));
        }
    }

    /**
     * 返回布尔值的左边是过程、审计线索维是否有相应的值，右边返回布尔值是过程、审计线索是否有权限进行整表清除
     */
    private Pair<Boolean, Boolean> checkAllClean() {
        SpreadManager spreadModel = getSpreadModel();
        Map<String, String> dimNumbers = CellDataTypeUtil.getSpreadModelAllFilterDimNumbers(spreadModel);
        boolean DimInPageOrView = false;
        boolean BPmemberRight = false;
        boolean ATmemberRight = false;

        String process = dimNumbers.get("Process");
        String auditTrail = dimNumbers.get("AuditTrail");

        if(process != null && auditTrail != null) {
            DimInPageOrView = true;
            if("EntityInput".equals( auditTrail)||"CWP".equals(auditTrail)){
                ATmemberRight = true;
                if("IRpt".equals(process)
                        ||"CSTE".equals(process)
                        || "CS".equals(process)){
                    BPmemberRight = true;
                }
            }
        }
        // Returns (both Process and AuditTrail filters present, clean allowed). Clean is allowed
        // only for AuditTrail EntityInput or CWP with Process IRpt, CSTE or CS. For example,
        // Process IRpt with AuditTrail CWP gives (true, true). Process IRpt with any other
        // AuditTrail gives (true, false). If either filter is missing, the result is (false,
        // false).
        return Pair.onePair(DimInPageOrView,BPmemberRight&&ATmemberRight);


    }

    /* 报表业务规则执行参数 */
    protected BizRuleExecParam getBizRuleExecParam() {
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");

        Object currency = map.get(DimTypesEnum.CURRENCY);
        Object orgId = idMap.get(DimTypesEnum.ENTITY);
        // EC is replaced by the organisation's real currency in both maps before the parameter is
        // built, so every number and id passed below names a concrete currency. Year and period
        // ids must parse as long values.
        if (CurrencyEnum.EC.getNumber().equals(currency)) {
            DynamicObject currencyDynaObj =
                getCurrencyDynaObjByOrgId(ConvertUtils.toLong(orgId), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
                    Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
            map.put(DimTypesEnum.CURRENCY, currencyDynaObj.getString("number"));
            idMap.put(DimTypesEnum.CURRENCY, currencyDynaObj.getLong("id"));
        }
        BizRuleExecParam p = new BizRuleExecParam(getModelNumber(), map.get(DimTypesEnum.ENTITY).toString(),
            map.get(DimTypesEnum.YEAR).toString(), map.get(DimTypesEnum.PERIOD).toString(), map.get(DimTypesEnum.CURRENCY).toString(),
            map.get(DimTypesEnum.SCENARIO).toString());
        p.addIdParam(DimTypesEnum.ENTITY, ConvertUtils.toLong(orgId));
        p.addIdParam(DimTypesEnum.YEAR, ConvertUtils.toLong(idMap.get(DimTypesEnum.YEAR)));
        p.addIdParam(DimTypesEnum.PERIOD, ConvertUtils.toLong(idMap.get(DimTypesEnum.PERIOD)));
        p.addIdParam(DimTypesEnum.CURRENCY, ConvertUtils.toLong(idMap.get(DimTypesEnum.CURRENCY)));
        p.addIdParam(DimTypesEnum.SCENARIO, ConvertUtils.toLong(idMap.get(DimTypesEnum.SCENARIO)));
        p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, ConvertUtils.toLong(orgId), map.get(DimTypesEnum.ENTITY).toString());
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, ConvertUtils.toLong(idMap.get(DimTypesEnum.YEAR)),
            map.get(DimTypesEnum.YEAR).toString());
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, ConvertUtils.toLong(idMap.get(DimTypesEnum.PERIOD)),
            map.get(DimTypesEnum.PERIOD).toString());
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, ConvertUtils.toLong(idMap.get(DimTypesEnum.SCENARIO)),
            map.get(DimTypesEnum.SCENARIO).toString());
        p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, ConvertUtils.toLong(idMap.get(DimTypesEnum.CURRENCY)),
            map.get(DimTypesEnum.CURRENCY).toString());

        // 过滤中有过程维度成员时，需要传到公式执行
        String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        if (StringUtils.isNotEmpty(process)) {
            p.addParam(DimTypesEnum.PROCESS, process);
            p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM,
                MemberReader.findMemberByNumber(getModelNumber(), PresetConstant.PROCESS_DIM, process).getId(), process);
        }
        //表样如果有审计调整，需要传到公式执行
        String audittrial = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        if (StringUtils.isNotEmpty(audittrial)) {
            p.addParam(DimTypesEnum.AUDITTRIAL, audittrial);
            p.getCommonParam().addCommonParamPair(PresetConstant.AUDITTRIAL_DIM,
                MemberReader.findMemberByNumber(getModelNumber(), PresetConstant.AUDITTRIAL_DIM, audittrial).getId(), audittrial);
        }

        String entityId = (String)this.getView().getFormShowParameter().getCustomParam("ruleentity");
        // The entity map is filled only when a process member is set. Its key is the "ruleentity"
        // custom parameter if given, otherwise the report's entity id.
        if (StringUtils.isNotEmpty(p.getProcessNum())) {
            Map<Long, String> csMap = Maps.newHashMap();
            Long _entityId = StringUtils.isEmpty(entityId) ? ConvertUtils.toLong(orgId).longValue() : Long.parseLong(entityId);
            csMap.put(_entityId, map.get(DimTypesEnum.ENTITY).toString());
            p.setCsMap(csMap);
        }
        return p;
    }

    /* 打开报表时执行业务规则，默认不执行 */
    protected void execBizRuleWhenOpen() {

    }

    /* 保存时执行业务规则 */
    protected boolean execBizRuleWhenSave() {
        //再控制是否允许执行规则
        if (!willExecuteBizRule()) {
            return false;
        }
        boolean execOtherRule = false;
        //初始化模型应用
        ModelUtil.queryApp(getView());
        //执行聚合和公式
        execOtherRule = executeAggRuleAndFormula(getBGMDBizRuleExecParam(false), true);
        //清除动态区域删除值
        getSpreadModel().getAreaManager().clearDynaDelVals();
        needExecuteAggRule = false;
        return execOtherRule;
    }

    @Override
    protected boolean executeAggRuleAndFormula(BizRuleExecParam param, boolean isSave) {
        boolean hasExecRule = false;
        if (param == null) {
            return hasExecRule;
        }
        long modelId = getModelId();
        String modelNumber = getModelNumber();
        Map<String, Set<String>> ebCustormParam = param.getEBCustormParam();
        // Both a model id and number are needed, and at least one dimension must have members,
        // before the service is called.
        if (modelId != 0L && modelNumber != null && modelNumber.length() > 0) {
            if (null != ebCustormParam && ebCustormParam.size() > 0) {
                try {
                    //调用执行聚合和公式方法
                    DispatchServiceHelper.invokeBizService("epm", "eb", "CalcService", "calcAggrageAndFormula",
                        new Object[] {modelId, modelNumber, this.getTemplateId(), isSave, ebCustormParam});
                } catch (Throwable e) {
                    String message = e.getMessage();
                    if (message != null && !message.isEmpty()) {
                        getView().showTipNotification(message, 2000);
                    } else {
                        getView().showTipNotification(e.toString(), 2000);
                    }
                    log.error("budget-script-log : ", e);
                }
                // Still true when the service call throws, because the error is only shown and
                // logged. False when the model is not set or no dimension members were collected.
                hasExecRule = true;
            }
        }
        return hasExecRule;
    }

    /**
     * 取业务规则需要的参数
     * 
     * @param isNeedDealFloatArea 是否需要处理浮动区域
     * @return 按维度编码汇总的成员编码参数
     */
    @Override
    protected BizRuleExecParam getBGMDBizRuleExecParam(boolean isNeedDealFloatArea) {
        log.startWatch();

        Map<String, Set<String>> allMember = new HashMap<>(16);
        SpreadManager sm = getSpreadModel();
        //页面维度
        PageDimDomain pageDomain = sm.getFilter().getPageDomain();
        //视点维度
        ViewPointDimDomain viewPointDomain = sm.getFilter().getViewPointDomain();

        dealDimention(allMember, pageDomain.getDimensions());
        dealDimention(allMember, viewPointDomain.getDimensions());

        // 数据域单元格的成员
        Book book = sm.getBook();
        for (int i = 0; i < book.getSheetCount(); i++) {
            book.getSheet(i).iteratorCells(cell -> {
                if (cell.isMdDataDomain()) {
                    List<IDimMember> members = cell.getMemberFromUserObject();
                    for (IDimMember member : members) {
                        String key = member.getDimension().getNumber();
                        Set<String> set = allMember.get(key);
                        if (set != null) {
                            set.add(member.getNumber());
                        } else {
                            Set<String> values = new HashSet<>();
                            values.add(member.getNumber());
                            allMember.put(key, values);
                        }
                    }
                }
            });
        }

        Set<String> memberByRange = null;

        String dimNumber = null;
        List<DynaMembScopeInfo> dynaMembScopes = null;

        if (DynamicUtils.isDynamicReport(sm)) {
            // With float handling, members come from fixed positions and expanded dynamic scopes.
            // Without it, they come from the rows deleted in dynamic areas, which are cleared
            // after rules run on save.
            if (isNeedDealFloatArea) {
                StringBuilder buffer = new StringBuilder("budget-script-log: dy:::");
                for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
                    if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
                        continue;
                    }
                    for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                        Map<Integer, List<IDimMember>> fixMemberPosition = basePointInfo.getFixMemberPosition();
                        if (fixMemberPosition != null) {
                            for (Map.Entry<Integer, List<IDimMember>> entry : fixMemberPosition.entrySet()) {
                                List<IDimMember> value = entry.getValue();
                                for (IDimMember iDimMember : value) {
                                    allMember.computeIfAbsent(iDimMember.getDimension().getNumber(), v -> new HashSet<>())
                                        .add(iDimMember.getNumber());
                                }
                            }
                        }

                        for (BasePointInnerLineInfo lineInfo : basePointInfo.getBasePointInnerLineInfo()) {
                            dimNumber = lineInfo.getDimension().getNumber();
                            buffer.append(dimNumber).append(':');
                            dynaMembScopes = lineInfo.getDynaMembScopes();
                            if (dynaMembScopes != null && !dynaMembScopes.isEmpty()) {
                                for (DynaMembScopeInfo scope : dynaMembScopes) {
                                    buffer.append(scope).append("||");
                                    memberByRange = getMemberByRange(scope);
                                    if (memberByRange == null || memberByRange.isEmpty()) {
                                        continue;
                                    }
                                    Set<String> set = allMember.get(dimNumber);
                                    if (set != null) {
                                        set.addAll(memberByRange);
                                    } else {
                                        // The set returned by getMemberByRange is stored directly,
                                        // so members from later scopes of the same dimension are
                                        // added into that same set.
                                        allMember.put(dimNumber, memberByRange);
                                    }
                                }
                            }
                            buffer.append(',');
                        }
                    }
                }
                log.info(buffer.toString());
            } else {
                // 获取动态区域需要删除的数据
                Map<PositionInfo, Set<Tuple<String[], Object>>> dynaDelVal = getSpreadModel().getAreaManager().getDynaDelVal();
                log.info("budget-script-log:" + dynaDelVal.toString());
                if (!dynaDelVal.isEmpty()) {
                    Iterator<Map.Entry<PositionInfo, Set<Tuple<String[], Object>>>> it = dynaDelVal.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<PositionInfo, Set<Tuple<String[], Object>>> entry = it.next();
                        PositionInfo positionInfo = entry.getKey();
                        Set<Tuple<String[], Object>> dimmemTuples = entry.getValue();
                        // Row dimensions are added before column dimensions because members[i] in
                        // each deleted-value tuple is read by that same index order.
                        List<String> dimensions = new ArrayList<>(10);
                        List<IDimension> rowDim = sm.getAreaManager().getRowDimDoman(positionInfo).getDimensions();
                        for (IDimension iDimension : rowDim) {
                            dimensions.add(iDimension.getNumber());
                        }
                        List<IDimension> colDim = sm.getAreaManager().getColDimDomain(positionInfo).getDimensions();
                        for (IDimension iDimension : colDim) {
                            dimensions.add(iDimension.getNumber());
                        }
                        for (Tuple<String[], Object> dimmemTuple : dimmemTuples) {
                            String[] members = dimmemTuple.k;
                            for (int i = 0; i < dimensions.size(); i++) {
                                Set<String> dimmemberset = allMember.get(dimensions.get(i));
                                if (dimmemberset == null) {
                                    dimmemberset = new HashSet<>(16);
                                    allMember.put(dimensions.get(i), dimmemberset);

                                }
                                // A tuple shorter than the combined row and column dimension count
                                // would throw here. Each deleted tuple must hold one member per
                                // dimension.
                                dimmemberset.add(members[i]);
                            }
                        }
                    }
                }
            }
        }

        // 多组织，如果当前列币种是EC，则转为组织本位币；故增加替换
        Set<String> currency = allMember.get("Currency");
        if (currency != null && currency.contains(CurrencyEnum.EC.getNumber())) {
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            Object orgId = ids.get(DimTypesEnum.ENTITY);

            // EC is a placeholder for the organisation's own currency. Rules are given the real
            // currency number, looked up by the report's entity, year and period.
            currency.remove(CurrencyEnum.EC.getNumber());
            DynamicObject currencyDynaObj =
                getCurrencyDynaObjByOrgId(IDUtils.toLong(orgId), Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
                    Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
            currency.add(currencyDynaObj.getString("number"));
        }

        log.infoEnd("budget-script-log:" + allMember.toString());

        BizRuleExecParam p = new BizRuleExecParam();
        p.setEBCustormParam(allMember);
        return p;
    }

    private void dealDimention(Map<String, Set<String>> map, List<IDimension> dimensions) {
        dimensions.forEach(dimension -> {
            // Map.put replaces rather than merges, so a dimension present in both the page and
            // viewpoint domains keeps only the viewpoint members. Members with a null number are
            // dropped.
            Set<String> set = map.put(dimension.getNumber(),
                dimension.getMembers().stream().filter(member -> member.getNumber() != null).map(member -> member.getNumber())
                    .collect(Collectors.toSet()));
        });
    }

    protected boolean willExecuteBizRule() {
        return true;
    }

    private boolean checkExistsReappearCross() {
        if (DynamicUtils.isDynamicReport(getSpreadModel())) {
            Map<String, Integer> crossDims = new HashMap<>();
            StringBuilder sb = new StringBuilder();
            StringBuilder warmMsg = new StringBuilder();
            for (PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()) {
                if (!p.isFloatPosition()) {
                    continue;
                }
                for (BasePointInfo basePoint : p.getBasePoints()) {
                    String[] range = basePoint.getDynaRange().split(":");
                    int[] startXY = ExcelUtils.pos2XY(range[0]);
                    int[] endXY = ExcelUtils.pos2XY(range[1]);
                    crossDims.clear();
                    // The end row is exclusive. With a dynamic range of "A3:D6", the rows scanned
                    // start at the row of A3 and stop before the row of D6.
                    for (int r = startXY[1]; r < endXY[1]; r++) {
                        sb.setLength(0);
                        for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {
                            if (line.isFloated()) {
                                Cell cell = getEffectiveSheet().getCell(r, startXY[0] + line.getOffset());
                                if (cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty()) {
                                    // Member numbers are joined with no separator to form the row
                                    // key, so two rows count as duplicates when their floated
                                    // cells give the same concatenated text.
                                    cell.getMemberFromUserObject().forEach(m -> sb.append(m.getNumber()));
                                }
                            }
                        }
                        if (sb.length() > 0) {
                            // Only the first row with a key is stored, so every later duplicate is
                            // reported against that first row. If rows 4, 7 and 9 share a key, the
                            // warnings read 4/7 and 4/9.
                            if (crossDims.containsKey(sb.toString())) {
                                // 警告
                                warmMsg.append(ResManager.loadResFormat("第%1行与%2行浮动项重复;", "AbstractMultiReportPlugin_73",
                                    "epm-eb-budget", crossDims.get(sb.toString()), r + 1));
                            } else {
                                crossDims.put(sb.toString(), r + 1);
                            }
                        }
                    }
                }
            }
            if (warmMsg.length() > 0) {
                getView().showMessage(ResManager.loadKDString("出现重复浮动项填报，请检查!", "AbstractMultiReportPlugin_74", "epm-eb-budget"), warmMsg.toString(),
                    MessageTypes.Default);
            }
            // Returns true only for a dynamic report that has at least one duplicate floating row.
            // Non-floating positions are skipped.
            return warmMsg.length() > 0;
        }

        return false;
    }

    protected boolean willBeReferenceReportRecord() {
        return true;
    }

    // 保存
    protected void actionSave() {
        // True means the check failed and a message was already shown. The loading mask is hidden
        // because the save stops here.
        if (checkmodelWhenSave()) {
            // 序号不够或存在重复浮动维度成员
            this.getView().hideLoading();
            return;
        }

        DynamicObject record = null;
        if (willBeReferenceReportRecord()) {
            record = queryReportRecord(commonFilterMap());
            // 当前记录状态不允许保存
            if (record != null
                && !(ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus")) || ReportStatusEnum.UNWEAVE.status()
                    .equals(record.getString("reportstatus")))) {
                this.getView().showTipNotification(ResManager.loadKDString("报表不是未编制或编制中状态不允许保存。", "AbstractMultiReportPlugin_75", "epm-eb-budget"));
                loadReport();
                return;
            }
        }

        // 校验当前报表是否可编辑
        StyleContext ctx = getStyleContext(true);
        if (!ctx.checkCSTECanEdit(ctx)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前报表在报表编制页面为已上报状态，不可保存。", "AbstractMultiReportPlugin_76", "epm-eb-budget"));
            return;
        }

        // 保存业务逻辑
        saveData(ResManager.loadKDString("保存", "AbstractMultiReportPlugin_77", "epm-eb-budget"), record);

        // 执行业务规则
        boolean hasExecRule = execBizRuleWhenSave();

        // 需要重新加载报表
        String selectKey = getPageCache().get("tabkey_selected");
        String currentKey = getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();
        // If the user picked another tab while saving, that tab is loaded instead of refreshing
        // the current one.
        if (selectKey != null && !selectKey.equals(currentKey)) {
            //用户点击了多页签
            switchTab(selectKey);
            loadReport();
        } else if (hasExecRule && !isTrueFlagInCache("is_confirmsave_closetab")) {
            // 刷新报表
            refreshReport();
            updateClientSpreadValues();
        }

        if (isTrueFlagInCache("isClosePageConfirm")) {
            this.getView().close();
            // The flag is removed so a later save does not close the page again.
            this.getPageCache().remove("isClosePageConfirm");
        }

        cacheSpreadModel();

        // Saving the sheet JSON is a separate round trip: the client returns the JSON through
        // actionSaveSpreadJson. That is why the record is queried again there.
        invokeSaveSpreadJsonEvent();
        afterSaveReportData();
    }

    /**
     * 通知客户端取回表格JSON，并回调保存方法
     */
    public void invokeSaveSpreadJsonEvent() {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        // The client calls back the method of this name with the JSON string. A subclass that
        // renames it needs a public method of that name taking one String.
        params.put("invokemethod", getSaveSpreadJsonMethodName());
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    public String getSaveSpreadJsonMethodName() {
        return "actionSaveSpreadJson";
    }

    public void actionSaveSpreadJson(String spreadJson) {
        DynamicObject record = null;
        if (willBeReferenceReportRecord()) {
            // This runs in a later request from the client, so the record is read again rather
            // than passed along.
            record = queryReportRecord(commonFilterMap());
        }
        saveReportRecord(spreadJson, record);
        getView().hideLoading();

        // 如果附件保存了,显示附件窗体
        if ("1".equals(getPageCache().get("attachment_saved"))) {
            // The flag is removed before the form opens, so the attachment form is shown once per
            // attachment save.
            getPageCache().remove("attachment_saved");

            showAttachementForm();
        }
    }

    /**
     * 保存前校验
     *
     * @return 校验不通过时为true
     */
    protected boolean checkmodelWhenSave() {
        // This flag is set on the first call and never reset here, so only the first save of this
        // plugin instance runs the sequence and duplicate checks; every later call returns false
        // without checking.
        if (hascheck) {
            return false;
        }
        hascheck = true;
        SeqLogicImpl sl = new SeqLogicImpl(getSpreadModel(), getModelId(), FloatLogicImpl.isDirectHoriz(getPageCache()));
        // A non-empty sequence dimension number means the report has a sequence column. Then the
        // sequence back-fill decides the result, and the duplicate floating-row check is not run.
        if (StringUtils.isNotEmpty(sl.getDimnumber())) {
            boolean isfix = new SeqLogicImpl(getSpreadModel(), getModelId(), FloatLogicImpl.isDirectHoriz(getPageCache())).fillBackSeq();
            if (!isfix) {
                this.getView().showTipNotification(ResManager.loadKDString("序号不够。", "AbstractMultiReportPlugin_78", "epm-eb-budget"));
                return true;
            }
        } else {
            if (checkExistsReappearCross()) {
                return true;
            }

        }
        return false;
    }

    /**
     * Returns true if the BOP member of the change-type dimension appears in the viewpoint, then
     * the page, then any data cell of the effective sheet. The cell scan stops at the first match
     * because the predicate returns the recorded flag.
     */
    private boolean isExistBeginPeriodOfChangeType() {
        boolean isExist = getSpreadModel().getFilter().getViewPointDomain().getAllMembers().stream().anyMatch(m -> m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP"));
        isExist = isExist || getSpreadModel().getFilter().getPageDomain().getAllMembers().stream().anyMatch(m -> m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP"));
        // A Recorder carries the result out of the lambda, since a plain local used there must be
        // effectively final.
        Recorder<Boolean> r = new Recorder<>(false);
        if (isExist) {
            return isExist;
        } else {
            // This sheet scan runs only when neither filter domain holds BOP.
            getEffectiveSheet().iteratorCellsByPredicateBreak(cell -> {
                r.setRecord(cell.isMdDataDomain() && cell.getMemberFromUserObject().stream().anyMatch(m -> m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP")));
                return r.getRecord();
            });
            return r.getRecord();
        }
    }

    private void updateCellValIsNotChangedState() {
        SpreadUtils.updateCellOnUnchangeState(this.getSpreadModel().getBook(), false);
        this.cacheSpreadModel();
    }

    /**
     * Client sheet data is copied into the spread model first, so the save run later by the
     * invokeSaveEvent callback stores what the user sees. The loading mask stays up until that
     * callback.
     */
    protected void syncDataAndSave() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        invoker.syncSpreadJsData2SpreadModel(this.getSpreadModel());
        this.invokeCallBack("invokeSaveEvent");
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("处理中...", "AbstractMultiReportPlugin_79", "epm-eb-budget", new Object[0])));
    }

    public void invokeSaveEvent() {
        // Dynamic templates first clear, on the client, the cells that have no member, and only
        // then save.
        if (TemplateTypeEnum.DYNA.getType() == this.getTemplateModel().getTemplateType()) {
            List<Map<String, Object>> cellValues = FloatLogicImpl.getNoMemberCellToClear(this.getSpreadModel());
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
        }
        this.actionSave();

    }

    private Object[] saveReportRecord(String spreadJson, DynamicObject record) {
        return this.saveReportRecord(spreadJson, record, true);
    }

    protected Object[] saveReportRecord(String spreadJson, DynamicObject record, boolean changeTask) {
        // Returns null when no report record is referenced, so callers must handle a null result.
        if (!this.willBeReferenceReportRecord()) {
            return null;
        } else {
            Map<String, Long> filterMap = this.commonFilterMap();
            record = record == null ? this.queryReportRecord(filterMap) : record;
            boolean isExists = true;
            if (record == null) {
                isExists = false;
            }

            // A record passed in or found by query may hold only the selected columns. An existing
            // one is therefore reloaded in full by id, and a missing one is created new.
            record = record == null ? ORM.create().newDynamicObject("eb_reportentity") : BusinessDataServiceHelper.loadSingle(record.getLong("id"), "eb_reportentity");
            if (isExists) {
                // Existing creator and create time are written back as they were. Only new records
                // get them, in fillValue2Record.
                record.set("creator", record.get("creator"));
                record.set("createtime", record.get("createtime"));
            } else {
                this.setRefreshListFlag();
            }

            // This must be read before fillValue2Record overwrites spreadjson. It tells whether
            // the stored record had no spread JSON yet.
            boolean needUpdate = StringUtils.isEmpty(record.getString("spreadjson"));
            this.fillValue2Record(record, filterMap, isExists, spreadJson);
            // For the EC currency member, the record takes the entity's own currency for the
            // current year and period. Both ids must be present, or the toString call fails.
            Object currency = this.getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
            if (CurrencyEnum.EC.getNumber().equals(currency)) {
                Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
                Object orgId = ids.get(DimTypesEnum.ENTITY);
                DynamicObject currencyDynaObj = this.getCurrencyDynaObjByOrgId(IDUtils.toLong(orgId), Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                record.set("currency", currencyDynaObj.getLong("id"));
            }

            record.set("reporttype", MultiRecordImpl.getReportType(this.getSpreadModel()));
            Object[] result = BusinessDataWriter.save(record.getDataEntityType(), new Object[]{record});
            this.setModified(false);
            // Tab list info is refreshed only for a new record, a record that had no spread JSON,
            // or an auto-calculating template.
            if (!isExists || needUpdate || this.getTemplateModel().isAutoCalculate()) {
                this.getCurrentReportTabInfo().setReportListModifier(this.getUserId());
                this.getCurrentReportTabInfo().setReportListModifytime(this.getCurrentSysTime());
                this.getCurrentReportTabInfo().setReportListStatus(ReportStatusEnum.WEAVING.status());
                this.getCurrentReportTabInfo().setReportListInfo("report", record.getLong("id"));
                this.getCurrentReportTabInfo().setReportId(record.getString("id"));
                this.cacherReportTabManager();
            }

            this.setReportStausBar(this.getReportStatus());
            this.getCurrentTabModel().setSpreadJson(spreadJson, this.getSpreadModel());
            this.cacheCurrentTabModel();
            return result;
        }
    }

    protected String getReportStatus() {
        // Maps the cached status index to its name. Returns an empty string when nothing is cached
        // or the index is unknown.
        String reportStatus = this.getPageCache().get("report_status_cache");
        if (reportStatus != null) {
            EbAttachmentStatusEnum statusEnum = EbAttachmentStatusEnum.getNameByIndex(reportStatus);
            if (statusEnum != null) {
                return statusEnum.getName();
            }
        }

        return "";
    }

    private void fillValue2Record(DynamicObject record, Map<String, Long> filterMap, boolean isExists, String spreadJson) {
        filterMap.keySet().forEach((e) -> {
            // The entity key stores the base member id, not the tree member id.
            if ("epm_entitymembertree".equals(e)) {
                record.set(this.getPropertyName(e), this.getEntityBaseMemberId(this.getFilterVal(e, filterMap)));
            } else if ("eb_cslreportprocess".equals(this.getView().getEntityId())) {
                String commonFilterDimensionInfo = this.getCommonFilterDimensionInfo();
                if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
                    JSONObject dims = JSONObject.parseObject(this.filterDimensinInfo);
                    Object o = dims.get(e);
                    if (o != null) {
                        JSONObject temp = (JSONObject) o;
                        record.set(this.getPropertyName(e), temp.getLong("id"));
                    } else {
                        record.set(this.getPropertyName(e), this.getFilterVal(e, filterMap));
                    }
                } else {
                    record.set(this.getPropertyName(e), this.getFilterVal(e, filterMap));
                }
            } else {
                record.set(this.getPropertyName(e), this.getFilterVal(e, filterMap));
            }

        });
        // The selected tab's entity is applied after the loop, so it replaces any entity set from
        // filterMap.
        this.handleEntityFilter(filterMap).ifPresent((e) -> {
            record.set(this.getPropertyName("epm_entitymembertree"), this.getEntityBaseMemberId(e.getValue()));
        });
        record.set("reportstatus", ReportStatusEnum.WEAVING.status());
        record.set("modifier", this.getUserId());
        record.set("modifytime", this.getCurrentSysTime());
        record.set("template", this.getTemplateId());
        record.set("model", this.getModelId());
        record.set("spreadjson", spreadJson);
        // the spread model is stored without its filter, which is restored afterwards
        FilterView filterView = this.getSpreadModel().getFilter();
        this.getSpreadModel().setFilter((FilterView) null);
        record.set("data", JsonSerializerUtil.toJson(this.getSpreadModel()));
        this.getSpreadModel().setFilter(filterView);
        if (!isExists) {
            record.set("creator", this.getUserId());
            record.set("createtime", this.getCurrentSysTime());
        }

    }

    protected DynamicObject queryReportRecord(Map<String, Long> filterMap) {
        return this.queryReportRecord(filterMap, (String) null, Boolean.valueOf(false));
    }

    protected DynamicObject queryReportRecord(Map<String, Long> filterMap, String select, Boolean parentSubmit) {
        // With no selected tab, this returns null, just as when no record matches.
        if (this.getReportTabInfoManager().getCurrSelectReportTabInfo() == null) {
            return null;
        }
        QFBuilder qf = new QFBuilder();
        filterMap.forEach((key, value) -> {
            if ("epm_entitymembertree".equals(key)) {
                Object filterVal = this.getFilterVal(key, filterMap);
                // For parent submit, the raw filterMap value is used instead of the form's current
                // entity.
                if (parentSubmit) {
                    filterVal = value;
                }
                qf.add(this.getPropertyName(key), "=", this.getEntityBaseMemberId(filterVal));
            } else if ("eb_cslreportprocess".equals(this.getView().getEntityId())) {
                String commonFilterDimensionInfo = this.getCommonFilterDimensionInfo();
                if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
                    JSONObject dims = JSONObject.parseObject(this.filterDimensinInfo);
                    Object o = dims.get(key);
                    if (o != null) {
                        JSONObject temp = (JSONObject) o;
                        qf.add(this.getPropertyName(key), "=", value);
                    } else {
                        qf.add(this.getPropertyName(key), "=", this.getFilterVal(key, filterMap));
                    }
                } else {
                    qf.add(this.getPropertyName(key), "=", this.getFilterVal(key, filterMap));
                }
            } else {
                qf.add(this.getPropertyName(key), "=", this.getFilterVal(key, filterMap));
            }

        });
        // The tab's own entity is added as an extra equality condition.
        this.handleEntityFilter(filterMap).ifPresent((e) -> {
            qf.add(this.getPropertyName("epm_entitymembertree"), "=", this.getEntityBaseMemberId(e.getValue()));
        });
        qf.add("template.number", "=", this.getCurrentTabModel().getTemplateModel().getNumber());
        qf.add("model", "=", this.getModelId());
        qf.add(MultiRecordImpl.getReportTypeFilter(this.getSpreadModel()));
        // When select is empty, the default columns are the ones saveReportRecord and
        // fillValue2Record rely on.
        return QueryServiceHelper.queryOne("eb_reportentity", StringUtils.isEmpty(select) ? "id,creator,createtime,reportstatus,template,spreadjson" : select, qf.toArray());
    }

    /**
     * Maps each common filter dimension to the field named by filtField, for example "number" or
     * "id". The selected tab's entity, if present, overrides the entity value.
     */
    protected Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField) {
        Map<String, Long> filterMap = this.commonFilterMap();
        Map<DimTypesEnum, Object> commonParam = new HashMap<>();
        Supplier<String> filtFieldSupplier = () -> filtField;
        filterMap.entrySet().forEach((e) -> {
            commonParam.put(this.getDimTypesEnumByPropKey(e.getKey()), this.getDimNumberFromDynamic(e.getKey(), filtFieldSupplier));
        });
        if (this.getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("epm_entitymembertree")) {
            Map<String, Object> map = this.getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("epm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY, map.get(filtFieldSupplier.get()));
        }

        return commonParam;
    }

    /**
     * Same as above, but keyed by dimension number.
     */
    protected Map<String, Object> getCurrentReportCommonParam4StringKey(String filtField) {
        Map<String, Long> filterMap = this.commonFilterMap();
        Map<String, Object> commonParam = new HashMap<>();
        Supplier<String> filtFieldSupplier = () -> filtField;
        filterMap.entrySet().forEach((e) -> {
            commonParam.put(this.getDimTypesEnumByPropKey(e.getKey()).getNumber(), this.getDimNumberFromDynamic(e.getKey(), filtFieldSupplier));
        });
        if (this.getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("epm_entitymembertree")) {
            Map<String, Object> map = this.getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("epm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY.getNumber(), map.get(filtFieldSupplier.get()));
        }

        return commonParam;
    }

    /**
     * Lookup order: the field on the loaded form object, then a query by the form's "_id" value,
     * and last the default dimension info JSON. The JSON is used only when the form has no "_id"
     * property.
     */
    private Object getDimNumberFromDynamic(String ctrlKey, Supplier<String> s) {
        Object val = this.getModel().getDataEntityType().getProperties().containsKey(ctrlKey) && this.getModel().getDataEntity().getDynamicObject(ctrlKey) != null ? this.getModel().getDataEntity().getDynamicObject(ctrlKey).get(s.get()) : null;
        if (val == null) {
            if (this.getModel().getDataEntityType().getProperties().containsKey(ctrlKey + "_id")) {
                DynamicObject obj = this.queryDynamic(ctrlKey, this.getModel().getDataEntity().get(ctrlKey + "_id"));
                if (obj != null) {
                    val = obj.get(s.get());
                }
            } else {
                val = this.getDefaultDimInfoProp(ctrlKey, s);
            }
        }

        return val;
    }

    /**
     * Returns null when there is no dimension info or no entry for ctrlKey. An entry without the
     * requested field is completed by querying the entity named ctrlKey by the entry's id.
     */
    private Object getDefaultDimInfoProp(String ctrlKey, Supplier<String> s) {
        JSONObject defaultDimInfo = getDefaultDimJsonObject();
        if (defaultDimInfo == null) {
            return null;
        }
        for (Map.Entry<String, Object> entry : defaultDimInfo.entrySet()) {
            if (entry.getKey().equals(ctrlKey)) {
                JSONObject item = (JSONObject) entry.getValue();
                if (item.get(s.get()) == null) {
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne(ctrlKey, s.get(), new QFilter[]{new QFilter("id", "=", IDUtils.toLong(item.get("id")))});
                    return dynamicObject == null ? null : dynamicObject.get(s.get());
                }
                return item.get(s.get());
            }
        }
        return null;
    }

    private JSONObject getDefaultDimJsonObject() {
        // Parsed once and then kept. Empty dimension info leaves it null, so it is tried again on
        // the next call.
        if (this.defaultDimInfo == null) {
            String filterDimensinInfo = getCommonFilterDimensionInfo();
            if (StringUtils.isNotEmpty(filterDimensinInfo)) {
                this.defaultDimInfo = JSONObject.parseObject(filterDimensinInfo);
            }
        }
        return this.defaultDimInfo;
    }

    /**
     * Keys not listed here map to null.
     */
    private DimTypesEnum getDimTypesEnumByPropKey(String key) {
        DimTypesEnum type = null;
        switch (key) {
            case "epm_entitymembertree":
                type = DimTypesEnum.ENTITY;
                break;
            case "epm_yearmembertree":
                type = DimTypesEnum.YEAR;
                break;
            case "epm_periodmembertree":
                type = DimTypesEnum.PERIOD;
                break;
            case "epm_scenemembertree":
                type = DimTypesEnum.SCENARIO;
                break;
            case "epm_currencymembertree":
                type = DimTypesEnum.CURRENCY;
                break;
            case "epm_versionmembertree":
                type = DimTypesEnum.VERSION;
        }

        return type;
    }

    /**
     * Empty when the selected tab carries no entity filter. Otherwise it filters on that tab
     * entity's id.
     */
    protected Optional<QFilter> handleEntityFilter(Map<String, Long> filterMap) {
        QFilter entityFilter = null;
        if (this.getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("epm_entitymembertree")) {
            Map<String, Object> map = this.getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("epm_entitymembertree");
            entityFilter = new QFilter(this.getPropertyName("epm_entitymembertree"), "=", map.get("id"));
        }
        return Optional.ofNullable(entityFilter);
    }

    protected Object getFilterVal(String key, Map<String, Long> filterMap) {
        // Currency is resolved separately. In convert mode the raw filterMap value is used. For
        // EC, the entity's currency id is used when the form has a currency property.
        if ("epm_currencymembertree".equals(key)) {
            if (this.isForConvert) {
                return filterMap.get(key);
            }
            Object currency = this.getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
            if (CurrencyEnum.EC.getNumber().equals(currency)) {
                Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
                Object orgId = ids.get(DimTypesEnum.ENTITY);
                DynamicObject currencyDynaObj = this.getCurrencyDynaObjByOrgId(IDUtils.toLong(orgId), Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                return this.getModel().getDataEntityType().getProperties().containsKey(key) ? Long.valueOf(currencyDynaObj.getLong("id")) : filterMap.get(key);
            }
        }
        // Prefers the form's "_id" value when the form defines the property. Otherwise it uses
        // filterMap.
        return this.getModel().getDataEntityType().getProperties().containsKey(key) ? this.getModel().getDataEntity().get(key + "_id") : filterMap.get(key);
    }

    private Map<String, QFilter> getCommondQFilter() {
        Map<String, Long> filterMap = this.commonFilterMap();
        Map<String, QFilter> filters = Maps.newHashMapWithExpectedSize(filterMap.size());
        filterMap.entrySet().forEach((e) -> {
            filters.put(e.getKey(), new QFilter(this.getPropertyName(e.getKey()), "=", this.getFilterVal(e.getKey(), filterMap)));
        });
        return filters;
    }

    /**
     * Maps a member tree key to its eb_reportentity property. Keys not listed here give null.
     */
    protected String getPropertyName(String key) {
        String propName = null;
        switch (key) {
            case "epm_entitymembertree":
                propName = "entity";
                break;
            case "epm_yearmembertree":
                propName = "fyear";
                break;
            case "epm_periodmembertree":
                propName = "period";
                break;
            case "epm_scenemembertree":
                propName = "scene";
                break;
            case "epm_currencymembertree":
                propName = "currency";
                break;
            case "epm_versionmembertree":
                propName = "version";
        }

        return propName;
    }

    protected Map<String, Long> commonFilterMap() {
        // Built from the common dimension info together with the selected tab's page view filter
        // cache.
        return SubmitCommonUtil.getInstance().commonFilterMap(this.getCommonFilterDimensionInfo(), this.getReportTabInfoManager().getCurrSelectReportTabInfo().getPageViewFilterCache());
    }

    @Override
    protected DynamicObject getCurrencyDynaObjByOrgId(long orgId, Long yearId, Long periodId) {
        return OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
    }

    @Override
    public void increaseReportTab(AbstractReportPostman postman) {
        // Adds one tab per pair, named after the sort object found for that pair.
        Map<Object, DynamicObject> names = this.collectSortNameByIds(postman);
        // Holds at most one key: the first tab that was actually added.
        List<String> newTabSelKey = new ArrayList<>(1);
        postman.getPairs().forEach((e) -> {
            ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e), names.get(postman.querySortPrimaryPK(e)).getString("name"), e.p2, postman.getTemplatePK(e), this.getLoadReportModelType());
            // When tabs are not sorted by entity, the entity is kept as a tab filter instead.
            if (!postman.isSortByEntity()) {
                tabInfo.putFilter("epm_entitymembertree", this.convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
            }

            boolean hasAdd = this.getReportTabInfoManager().addReportTabInfo4List(tabInfo);
            if (hasAdd && newTabSelKey.isEmpty()) {
                newTabSelKey.add(tabInfo.getTabKey());
            }

        });
        // The tab manager is cached before the tab control is rebuilt, so the rebuild reads the
        // new tabs.
        this.cacherReportTabManager();
        if (!newTabSelKey.isEmpty()) {
            this.contructReportTab();
            Tab reporttab = (Tab) this.getControl("reporttab");
            reporttab.activeTab(newTabSelKey.get(0));
        }

        // When every pair's tab already existed, the first pair's tab is activated instead, unless
        // the report is in style-show mode.
        if (!this.isReportStyleShow() && newTabSelKey.isEmpty()) {
            Tab reporttab = (Tab) this.getControl("reporttab");
            reporttab.activeTab(postman.getTabKey((Pair) postman.getPairs().get(0)));
        }

        // A single tab is marked selected and cached, so later calls to getCurrSelectReportTabInfo
        // find it.
        if (this.getReportTabInfoManager().getTabCount() == 1) {
            this.getReportTabInfoManager().getFirstReportTabInfo().setSelected(true);
            this.cacheCurrentTabModel();
            this.cacherReportTabManager();
        }

    }

    protected ReportModelTypeEnum getLoadReportModelType() {
        return ReportModelTypeEnum.REPORT;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        StyleContext ctx = null;
        if (getReportTabInfoManager().getCurrSelectReportTabInfo() != null) {
            ctx = this.getStyleContext(true);
        }

        // A close is held back only for a modified, editable report that is not yet committed or
        // complete; every other case falls through to refreshing the list.
        if (null != ctx && this.isModified() && !isView() && ctx.checkCSTECanEdit(ctx)
                && !checkECSubmitStatus() && !isCommitOrComplete(ctx)) {
            // The flag makes the prompt appear once: the first close is cancelled and asks to
            // save, and the next close passes through without asking again.
            if (!isTrueFlagInCache("isClosePageConfirm")) {
                e.setCancel(true);
                cacheTrueOrFalseFlag("isClosePageConfirm", true);
                showConfirm(
                        ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractMultiReportPlugin_80", "epm-eb-budget", new Object[0]),
                        "change_confirm");
            }
        } else {
            String listPageID = (String) this.getFormCustomParam("listPageID");
            String hasRefreshList = this.getPageCache().get("hasRefreshList");
            boolean needRefressList = false;
            // Data goes back to the list at most once per page: hasRefreshList is set after the
            // first pass, and refresh_list must have been raised.
            if ((!StringUtils.isNotEmpty(hasRefreshList) || !Boolean.parseBoolean(hasRefreshList))
                    && isTrueFlagInCache("refresh_list")) {
                needRefressList = true;
            }
            // The parent page is pointed at the list page so returnDataToParent reaches the list
            // and not whichever page opened this form.
            this.getView().getFormShowParameter().setParentPageId(listPageID);
            if (needRefressList) {
                Map<Long, Map<String, Object>> refressRecords = new HashMap(11);
                getReportTabInfoManager().iterator().forEachRemaining((tab) -> {
                    // Only tabs whose list record changed are sent, keyed by record id; if nothing
                    // changed, nothing is returned.
                    if (tab.isModifiedReportListRecord()) {
                        refressRecords.put(IDUtils.toLong(tab.getListRecordInfo().get("id")), tab.getListRecordInfo());
                    }

                });
                if (refressRecords.size() > 0) {
                    this.getView().returnDataToParent(refressRecords);
                }
            }
            this.getPageCache().put("hasRefreshList", Boolean.TRUE.toString());
        }
    }

    private boolean isCommitOrComplete(StyleContext ctx) {
        Object id = ctx.getReportId();
        // An id of null or 0 means the report has no stored row yet, so it counts as neither
        // committed nor complete. A row that cannot be found counts the same way.
        if (id == null || id.equals(0L)) {
            return false;
        } else {
            DynamicObject dot = QueryServiceHelper.queryOne("eb_reportentity", "reportstatus",
                    new QFilter[]{new QFilter("id", "=", IDUtils.toLong(id))});
            if (dot == null) {
                return false;
            } else {
                return dot.getString("reportstatus").equals(ReportStatusEnum.COMPLETE.status())
                        || dot.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status());
            }
        }
    }

    protected boolean isModified() {
        // Both flags must be set: changes count only while a report tab is visible.
        return this.isTrueFlagInCache("ISVISIBLE_RPT_TAB") && this.isTrueFlagInCache("is_modify");
    }

    protected void setModified(boolean isModified) {
        cacheTrueOrFalseFlag("is_modify", isModified);
    }

    /**
     * 更新织入信息
     */
    protected void intWeaveInfo() {
        // Cached unit values are cleared first so a sheet without a currency cell does not keep a
        // previous sheet's position or unit.
        this.getPageCache().remove("positionOfUnit");
        this.getPageCache().remove("CurrencyUnitInfo");
        Sheet sheet = getEffectiveSheet();
        Map<DimTypesEnum, Object> namemap = this.getCurrentReportCommonParam("name");
        sheet.iteratorCells((cell) -> {
            if (cell != null) {
                String formlua = cell.getFormula();
                if (formlua != null && !"".equals(formlua) && !"null".equals(formlua)) {
                    String cellvalue = null;
                    if (formlua.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                        // Drops the first five characters and the last one of the formula and
                        // keeps the text in between as the label.
                        String ss = formlua.substring(5, formlua.length() - 1);
                        cellvalue = ss + " " + namemap.get(DimTypesEnum.ENTITY);
                    } else {
                        if (formlua.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                            String ss = formlua.substring(5, formlua.length() - 1);
                            cellvalue = ss + " " + namemap.get(DimTypesEnum.YEAR) + namemap.get(DimTypesEnum.PERIOD);
                        } else if (formlua.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                            // The currency prefix is longer, so nine leading characters are
                            // dropped here.
                            String ss = formlua.substring(9, formlua.length() - 1);
                            String curname = namemap.get(DimTypesEnum.CURRENCY).toString();
                            // For the default currency, the actual currency is looked up from the
                            // entity, year and period ids; the default name stays if nothing is
                            // found.
                            if (ResManager.loadKDString("默认币", "AbstractMultiReportPlugin_81", "epm-eb-budget", new Object[0]).equals(curname)) {
                                Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                                DynamicObject cur = getCurrencyDynaObjByOrgId(
                                        Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()),
                                        Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
                                        Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                                if (null != cur) {
                                    curname = cur.getString("name");
                                }
                            }
                            if (ResManager.loadKDString("人民币", "AbstractMultiReportPlugin_82", "epm-eb-budget", new Object[0]).equals(curname)) {
                                curname = ResManager.loadKDString("元", "AbstractMultiReportPlugin_83", "epm-eb-budget", new Object[0]);
                            }
                            cellvalue = ss + " " + curname;
                            //单位的位置
                            this.getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
                            this.getPageCache().put("CurrencyUnitInfo", ss + "UNIT-INFO" + curname);
                        }
                    }

                    // A cell is rewritten and flagged as changed only when its text really
                    // differs, so unchanged weave cells do not mark the sheet dirty.
                    if (cellvalue != null && !cellvalue.equals(cell.getValue())) {
                        cell.setChangeVal(true);
                        cell.setValue(cellvalue);
                    }

                }
            }
        });
    }

    /**
     * 格式化影响显示的值
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private String getDateFormat(String dateFormat, Map<DimTypesEnum, Object> idmap,
                                 Map<DimTypesEnum, Object> numbermap) {
        String dateFormatResult = "";
        switch (dateFormat) {
            case "YYYYMMDD", "YYYY-MM-DD", "YYYY年MM月DD日" -> {
                //日
                DynamicObject periodDyn = BusinessDataServiceHelper.loadSingle(idmap.get(DimTypesEnum.PERIOD),
                        "epm_periodmembertree", "expday, expmonth");
                // Year numbers have "FY" stripped, e.g. FY2024 with expmonth 3 and format
                // YYYY-MM-DD gives 2024-3-<last day>. The month is passed to getPeriodLastDay one
                // lower than expmonth.
                dateFormatResult = dateFormat.replace("YYYY", numbermap.get(DimTypesEnum.YEAR).toString().replace("FY", ""))
                        .replace("MM", periodDyn.getString("expmonth"))
                        .replace("DD", Integer.toString(RptDateFormula.getPeriodLastDay(Integer.parseInt(numbermap.get(DimTypesEnum.YEAR).toString().replace("FY", "")),
                                periodDyn.getInt("expmonth") - 1, periodDyn.getInt("expday"))));
            }
            case "YYYYMM", "YYYY-MM", "YYYY年MM月" -> {
                //月
                DynamicObject periodDyna = BusinessDataServiceHelper.loadSingle(idmap.get(DimTypesEnum.PERIOD),
                        "epm_periodmembertree", "expday, expmonth");
                dateFormatResult = dateFormat.replace("YYYY", numbermap.get(DimTypesEnum.YEAR).toString().replace("FY", ""))
                        .replace("MM", periodDyna.getString("expmonth"));
            }
            case "YYYYQ", "YYYY-Q", "YYYY年Q季" -> {
                //季
                String qnum = numbermap.get(DimTypesEnum.PERIOD).toString().replace("Q_Q", "");
                //如果季度的口径是期间的，需要转换为季度用于显示
                if (qnum.contains("M_M")) {
                    int num = Integer.parseInt(qnum.replace("M_M", ""));
                    // Period-based quarter numbers are mapped to a quarter by ceil(num/3), e.g.
                    // M_M05 gives 2; the 13th period is forced to quarter 4 rather than ceil(13/3)
                    // = 5.
                    int periodNum = num == 13 ? 4 : (int) Math.ceil(num/3.0);
                    qnum = Integer.toString(periodNum);
                }
                dateFormatResult = dateFormat.replace("YYYY", numbermap.get(DimTypesEnum.YEAR).toString().replace("FY", ""))
                        .replace("Q", qnum);
            }
            // An unrecognised format yields an empty string.
            default -> {
            }
        }
        return dateFormatResult;
    }

    @SuppressWarnings("unchecked")
    protected Map<Long, Integer> getRangeQfterOfPageDim(String ctrlKey) {
        Map<Long, Integer> ranges = Maps.newLinkedHashMap();
        List<PageDimensionEntry> pe = this.getTemplateModel().getPageDimensionEntries();
        for (PageDimensionEntry pey : pe) {
            Dimension dim = pey.getDimension();
            if (dim == null) {
                // A page dimension without a Dimension object means the template has not been
                // saved yet.
                throw new KDBizException(ResManager.loadKDString("请先保存模板。", "AbstractMultiReportPlugin_84", "epm-eb-budget", new Object[0]));
            }
            String entity = dim.getMemberEntityNumber();
            // User-defined dimensions share one member entity, so their key is the entity number
            // plus "_" and the dimension number, lowercased.
            if (ctrlKey.startsWith("epm_userdefinedmembertree")) {
                entity = (entity + "_" + pey.getDimension().getNumber()).toLowerCase(Locale.getDefault());
            }
            if (ctrlKey.equals(entity)) {
                for (Member member : pey.getMembers()) {
                    ranges.put(member.getId(), member.getScope());
                }
                // Only the first matching page dimension is used; the linked map keeps the members
                // in template order, mapped to their scopes.
                break;
            }
        }
        return ranges;
    }

    /**
     * 根据范围取出所有符合条件的成员
     */
    @SuppressWarnings("unchecked")
    protected Set<Long> getAllMemberByRange(String ctrlKey) {
        List<PageDimensionEntry> pe = this.getTemplateModel().getPageDimensionEntries();
        Set<Long> pks = new HashSet();
        long dimensionId = 0L;
        String modelid = String.valueOf(this.getTemplateModel().getModelId());
        for (PageDimensionEntry pey : pe) {
            List<Member> lm = pey.getMembers();
            for (Member member : lm) {
                String entity = member.getDataEntityNumber();
                String entity1 = null;
                if (ctrlKey.startsWith("epm_userdefinedmembertree")) {
                    entity1 = (entity + "_" + member.getDimension().getNumber()).toLowerCase(Locale.getDefault());
                } else {
                    entity1 = entity;
                }
                if (ctrlKey.equals(entity1)) {
                    Dimension dim = member.getDimension();
                    if (dim != null) {
                        // dimensionId ends up as the dimension of the last matching member and
                        // stays 0 if none matched.
                        dimensionId = dim.getId();
                        Long memberid = member.getId();
                        int range = member.getScope();
                        // Each member is expanded by its scope into member ids; the set merges
                        // overlaps between members.
                        Set<Long> pk = QueryMemberDetailsHelper.queryMemberIdsByRange(entity, memberid, range, modelid,
                                DetailTypeEnum.OTHERS);
                        pks.addAll(pk);
                    } else {
                        throw new KDBizException(ResManager.loadKDString("请先保存模板。", "AbstractMultiReportPlugin_84", "epm-eb-budget",
                                new Object[0]));
                    }
                }
            }
        }
        List<PageDimPropEntry> prop = this.getTemplateModel().getPagePropEntries();
        for (PageDimPropEntry pey : prop) {
            Dimension propDim = pey.getDimension();
            String entity = propDim.getMemberEntityNumber();
            String entity1 = null;
            if (ctrlKey.startsWith("epm_userdefinedmembertree")) {
                entity1 = (entity + "_" + propDim.getNumber()).toLowerCase(Locale.getDefault());
            } else {
                entity1 = entity;
            }
        }
        // All user-defined dimensions are checked against the shared entity number rather than the
        // per-dimension key.
        if (ctrlKey.startsWith("epm_userdefinedmembertree")) {
            delMemberPerm(pks, "epm_userdefinedmembertree", dimensionId, modelid);
        } else {
            delMemberPerm(pks, ctrlKey, dimensionId, modelid);
        }
        return pks;
    }

    /**
     * 去除无权限的成员
     *
     * @param allMembs
     */
    private void dealEbNoPermMemb(Map<String, Map<String, Map<String, String>>> allMembs) {
        if (this.isEPM()) {
            StyleContext styleContext = this.getStyleContext(true);
            Map<String, Set<String>> dimPermMembs = null;
            for (Map.Entry<String, Map<String, Map<String, String>>> dimMembs : allMembs.entrySet()) {
                String dimNum = dimMembs.getKey();
                dimPermMembs = styleContext.getEbDimPermMng(dimNum);
                Set<String> permMembs1 = dimPermMembs.get("noperm");
                if (permMembs1 != null) {
                    // When a "noperm" set exists, only the members in it are removed. Otherwise a
                    // member survives only if it is in the read or write set. A member whose
                    // number equals the dimension number is always kept.
                    dimMembs.getValue().values().removeIf((memb) -> {
                        return (permMembs1.contains(memb.get("number")) && !dimNum.equals(memb.get("number")));
                    });
                } else {
                    Set<String> permMembs2 = dimPermMembs.get("read");
                    Set<String> permMembs3 = dimPermMembs.get("write");
                    dimMembs.getValue().values().removeIf((memb) -> {
                        return (!permMembs3.contains(memb.get("number")) && !permMembs2.contains(memb.get("number"))
                                && !dimNum.equals(memb.get("number")));
                    });
                }
            }
        }
    }

    private void delMemberPerm(Set<Long> pks, String ctrlKey, long dimensionId, String modelid) {
        String dimNum = ModelCacheContext.getOrCreate(Long.parseLong(modelid)).getDimension(Long.valueOf(dimensionId)).getNumber();
        Set<Long> noPermMembIds = DimMembPermHelper.getPermMembIds(dimNum, Long.parseLong(modelid), 0L,
                DataPermTypeEnum.READ, false);
        // A null set from the permission helper leaves pks unchanged.
        if (noPermMembIds == null) {
            return;
        }
        Iterator<Long> itPks = pks.iterator();
        // Removal goes through the iterator so the set can be changed while it is being walked.
        while (itPks.hasNext()) {
            if (noPermMembIds.contains(itPks.next())) {
                itPks.remove();
            }
        }
    }

    protected String getDimName(String ctrlKey) {
        String simp = null;
        // For spreadf7 the dimension name comes from the page cache, not from the template.
        if (ctrlKey.equals("spreadf7")) {
            return this.getPageCache().get("spreadf7_dimName");
        }
        if (ctrlKey.startsWith("epm_userdefinedmembertree")) {
            // Drops "epm_userdefinedmembertree" and the separator after it (26 characters),
            // leaving the lowercased dimension number built in getRangeQfterOfPageDim.
            simp = ctrlKey.substring(26, ctrlKey.length());
            ctrlKey = "epm_userdefinedmembertree";
        }
        List<PageDimensionEntry> pe = this.getTemplateModel().getPageDimensionEntries();
        for (PageDimensionEntry pey : pe) {
            if (ctrlKey.equals(pey.getDimension().get("memberentitynumber"))) {
                if (simp == null) {
                    return pey.getDimension().getName();
                }
                if (simp.equals(pey.getDimension().getNumber().toLowerCase(Locale.getDefault()))) {
                    return pey.getDimension().getName();
                }
            }
        }
        // Page dimensions are searched before page properties; null is returned when neither
        // matches.
        List<PageDimPropEntry> pageprop = this.getTemplateModel().getPagePropEntries();
        for (PageDimPropEntry pey : pageprop) {
            if (ctrlKey.equals(pey.getDimension().get("memberentitynumber"))) {
                if (simp == null) {
                    return pey.getDimension().getName();
                }
                if (simp.equals(pey.getDimension().getNumber().toLowerCase(Locale.getDefault()))) {
                    return pey.getDimension().getName();
                }
            }
        }
        return null;
    }

    protected void actionSaveNotFin() {
        // The postman comes from the page cache, so notFinPostman must be filled before this
        // action runs.
        ReportPostmanByEntity pm = (ReportPostmanByEntity) deSerializedBytes(
                this.getPageCache().get("notFinPostman"));
        this.saveNotFinReport(pm);
        writeLog(ResManager.loadKDString("保存", "AbstractMultiReportPlugin_77", "epm-eb-budget", new Object[0]),
                ResManager.loadKDString("非财务信息保存成功", "AbstractMultiReportPlugin_85", "epm-eb-budget",
                        new Object[0]));
        getView().showSuccessNotification(
                ResManager.loadKDString("保存成功。", "AbstractMultiReportPlugin_86", "epm-eb-budget", new Object[0]));
    }

    private void saveNotFinReport(ReportPostmanByEntity pm) {
        //查询是否存在:模型，维度，状态
        DynamicObject record = queryNonFinReport(pm, false);
        // An existing report may be saved only while it is unweave or weaving; a missing report is
        // created.
        if (record != null && !ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus")) && !ReportStatusEnum.UNWEAVE.status().equals(record.getString("reportstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("报表不是未编制或编制中状态不允许保存。", "AbstractMultiReportPlugin_75", "epm-eb-budget",
                    new Object[0]));
            return;
        }
        boolean isExists = true;
        if (record == null) {
            isExists = false;
        }
        record = (record == null) ? ORM.create().newDynamicObject("eb_reportentity") : record;
        record.set("model", pm.getModelPK());
        record.set("fyear", pm.getYearPK());
        record.set("period", pm.getPeriodPK());
        record.set("currency", this.fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
        record.set("entity", pm.getEntityPK(null));
        record.set("template", pm.getTemplatePK((Pair) pm.getPairs().get(0)));
        // Saving always sets the status back to weaving.
        record.set("reportstatus", ReportStatusEnum.WEAVING.status());
        record.set("modifier", getUserId());
        record.set("modifytime", getCurrentSysTime());
        Long notFinRecordId = 0L;
        if (!isExists) {
            record.set("creator", getUserId());
            record.set("createtime", getCurrentSysTime());
        } else {
            notFinRecordId = record.getLong("nofin.id");
        }
        // The content row is written first so that its id can be stored in nofin.
        notFinRecordId = saveNotFinContent(pm, notFinRecordId);
        record.set("nofin", notFinRecordId);
        try (TXHandle tx = TX.required()) {
            try {
                BusinessDataWriter.save((record.getDataEntityType()), new Object[]{record});
            } catch (Throwable e) {
                // Any failure rolls back the report save and is rethrown with only the original
                // message.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    private Long saveNotFinContent(ReportPostmanByEntity pm, long notFinRecordId) {
        DynamicObject dot;
        // An id of 0 means there is no content row yet, so a new one is made with the same model,
        // year, period, currency, entity and template as the report.
        if (notFinRecordId == 0) {
            dot = BusinessDataServiceHelper.newDynamicObject("eb_nofinancialentity");
            dot.set("model", pm.getModelPK());
            dot.set("year", pm.getYearPK());
            dot.set("period", pm.getPeriodPK());
            dot.set("currency", this.fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
            dot.set("entity", pm.getEntityPK(null));
            dot.set("template", pm.getTemplatePK((Pair) pm.getPairs().get(0)));
        } else {
            dot = BusinessDataServiceHelper.loadSingle(notFinRecordId,
                    "eb_nofinancialentity");
        }
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The text is taken from the client view state, not from the postman.
        String content = (String) proxy.getViewState("notfininfo");
        dot.set("text", content);
        BusinessDataWriter.save((dot.getDataEntityType()), new Object[]{dot});
        // The id is read after saving so a newly created row returns its new id.
        return dot.getLong("id");
    }

    /**
    * @param isOnlyQueryTextField 是否仅查询备注字段
    */
    private DynamicObject queryNonFinReport(ReportPostmanByEntity pm, boolean isOnlyQueryTextField) {
        // Together these filters pick a report by entity, member currency, year, period, model and
        // the template of the first pair.
        QFilter entFilter = new QFilter("entity.id", QCP.equals, IDUtils.toLong(pm.getEntityPK(null)));
        QFilter currFilter = new QFilter("currency.id", QCP.equals,
                fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).getLong("id"));
        QFilter yearFilter = new QFilter("fyear.id", QCP.equals, IDUtils.toLong(pm.getYearPK()));
        QFilter periodFilter = new QFilter("period.id", QCP.equals, IDUtils.toLong(pm.getPeriodPK()));
        QFilter modelFilter = new QFilter("model.id", QCP.equals, IDUtils.toLong(pm.getModelPK()));
        QFilter templateFilter = new QFilter("template.id", QCP.equals,
                IDUtils.toLong(pm.getTemplatePK((Pair) pm.getPairs().get(0))));

        // Only id and the text field are fetched. The full object is loaded by id only when more
        // than the text is asked for. A null result means no matching report.
        DynamicObject report = QueryServiceHelper.queryOne("eb_reportentity", "id,nofin.text",
                new QFilter[] { entFilter, currFilter, yearFilter, periodFilter, modelFilter, templateFilter });
        if (!isOnlyQueryTextField && report != null) {
            report = BusinessDataServiceHelper.loadSingle(report.get("id"), "eb_reportentity");
        }
        return report; 
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        boolean byrowkey = false;
        // "pasteFloat" has no break, so after clearing the processing flag it falls through into
        // the "cellF7" handling with byrowkey set to true. Only that path places members by the
        // selected row keys.
        switch (actionId) {
            case "pasteFloat":
                getPageCache().remove("processing");
                byrowkey = true;
            case "cellF7":
                // An empty or cancelled selection also drops the paste index, so a later callback
                // does not reuse it.
                if (evt.getReturnData() == null) {
                    getPageCache().remove("pasteindex");
                    return;
                }
                Object result = evt.getReturnData();
                if (result instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
                    if (coll.size() == 0) {
                        getPageCache().remove("pasteindex");
                        return;
                    }
                }
                //报表按行粘贴选择维度成员时不使用缓存
                clearDimEPMMembParmCache(byrowkey);
                dealCellF7CallBack(result, byrowkey);
                // 更新浮动区域中记录的度量坐标并刷新样式
                if (updateenumindex != null) {
                    PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(),
                            getSelectorStartRow(), getSelectorStartCol());
                    if (ps != null) {
                        FloatLogicImpl.UpdateEnumByindex(getStyleContext(true), getPageCache(), getClientViewProxy(),
                                updateenumindex, ps.getAreaRange());
                        StyleContext ctx = getStyleContext(true);
                        controlFloatStyle(ctx); // 控制度量 借风格
                        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), commands);
                    }
                }
                    
                break;
            case "dimmemberadd":
                // f7新增维度成员后刷缓存
                if (getPageCache().get("userdefineddim") != null) {
                    List<String> userdefined = CellDataTypeUtil.getUserDefined(getModelId(), getPageCache());
                    // The cache map is restored lazily from the page cache. Without a serialized
                    // copy, nothing is invalidated.
                    if (dimCacheInfo == null) {
                        String serial = getPageCache().get("DataTypeAcctCacheKey");
                        if (StringUtils.isEmpty(serial)) {
                            return;
                        }
                        dimCacheInfo = (Map<String, DataTypeAcctCacheInfo>) deSerializedBytes(serial);
                    }
                    for (String dim : userdefined) {
                        // The entry for each user-defined dimension is set to null. The map is
                        // then written back to the page cache so the change lasts beyond this
                        // request.
                        dimCacheInfo.put(dim, null);
                    }
                    getPageCache().put("DataTypeAcctCacheKey", toByteSerialized(dimCacheInfo));
                }
                break;

            case "callback_upload_attchement":
                setReportAttachStr();
                break;
            case "eb_confirm":
            default:
                break;
        }
    }

    // 根据批注和附件情况设置报表状态
    protected void setReportAttachStr() {
        String pageMembersKey = getPageMembersKey();
        QFilter qfs = new QFilter("templateid", QCP.equals, getTemplateModel().getId());
        qfs.and("modelid", QCP.equals, getModelId());
        // The members key is passed to like as it is; no wildcards are added here.
        qfs.and("memberskey", QCP.like, pageMembersKey);
        qfs.and("type", QCP.equals, AttachementTypeEnum.TEMPLATE.getValue());
        qfs.and("taskproid",QCP.equals, IDUtils.toLong(getCurrentReportTabInfo().getReportId()));

        DynamicObject attachment = QueryServiceHelper.queryOne("eb_reportattachment_copy", "remark,attachmentcount", qfs.toArray());
        EbAttachmentStatusEnum attachmentStatusEnum = EbAttachmentStatusEnum.NO_ANNOTATION_NO_ATTACHMENT;
        if (attachment != null) {
            // Any other combination, including an empty remark with zero attachments or a negative
            // count, keeps the default no-annotation, no-attachment status.
            if(StringUtils.isNotEmpty(attachment.getString("remark"))&& attachment.getInt("attachmentcount")>0){
                attachmentStatusEnum = EbAttachmentStatusEnum.HAS_ANNOTATION_HAS_ATTACHMENT;
            }else if(StringUtils.isNotEmpty(attachment.getString("remark")) && attachment.getInt("attachmentcount")==0){
                attachmentStatusEnum = EbAttachmentStatusEnum.HAS_ANNOTATION_NO_ATTACHMENT;
            }else if(StringUtils.isEmpty(attachment.getString("remark"))  && attachment.getInt("attachmentcount")>0){
                attachmentStatusEnum = EbAttachmentStatusEnum.NO_ANNOTATION_HAS_ATTACHMENT;
            }

        }

        getPageCache().put("report_status_cache", attachmentStatusEnum.getIndex());
        //设置状态栏
        setReportStausBar(attachmentStatusEnum.getName());

    }

    /**
     * Asks the client for the spread JSON. The client answers through invokeAction by calling
     * saveSpreadJsonAfterCalculate.
     */
    public void invokeSaveSpreadJsonAfterCalculate() {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "saveSpreadJsonAfterCalculate");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    public void saveSpreadJsonAfterCalculate(String json) {
        DynamicObject record = null;
        // An existing record is looked up only when it will be referenced; otherwise null is
        // passed on.
        if (willBeReferenceReportRecord()) {
            record = queryReportRecord(commonFilterMap());
        }
        saveReportRecord(json, record);
    }

    private void invokeSaveConvertReportEvent(List<Pair<Long, String>> cvtPaths) {
        // Entry 0 of cvtPaths is skipped and the later entries supply the target ids: paths [A, B,
        // C] give [B.p1, C.p1]. The list must be non-empty, because a capacity of -1 makes
        // ArrayList throw.
        List<Long> convertIds = new ArrayList<>(cvtPaths.size() - 1);
        for (int i = 0; i < cvtPaths.size() - 1; i++) {
            convertIds.add(cvtPaths.get(i + 1).p1);
        }
        // The ids go through the page cache because the non-EC path gets the spread JSON in a
        // later client callback. actionSaveConvertReport reads them back from there.
        getPageCache().put("convertIds", SerializationUtils.toJsonString(convertIds));
        //EC直接使用当前页签的spreadJson
        if(isEC()){
            actionSaveConvertReport(getCurrentTabModel().getSpreadJson());
        }else{
            Map<String, String> params = new HashMap<>(16);
            params.put("callback", "invokeAction");
            params.put("invokemethod", "actionSaveConvertReport");
            SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
        }
    }

    public void actionSaveConvertReport(String spreadJson) {
        String cas = getPageCache().get("convertIds");
        List<Long> convertIds = (List<Long>) SerializationUtils.fromJsonString(cas, List.class);
        List<DynamicObject> objs = new ArrayList<>(10);
        // Stays true only while the records are being filled.
        isForConvert = true;
        for (long curid : convertIds) {
            Map<String, Long> filterMap = commonFilterMap();
            // The currency filter is replaced for each target currency, so each id queries its own
            // report record.
            filterMap.put("epm_currencymembertree", curid);
            DynamicObject record = queryReportRecord(filterMap);
            boolean isExists = true;
            String oldStatus = "";
            if (record == null) {
                isExists = false;
            } else {
                // The status is read before fillValue2Record and written back after it, so
                // converting never changes the status of an existing record.
                oldStatus = record.getString("reportstatus");
            }
            // An existing record is reloaded in full by id; a missing one becomes a new object.
            record = (record == null) ? ORM.create().newDynamicObject("eb_reportentity")
                    : BusinessDataServiceHelper.loadSingle(record.getLong("id"), "eb_reportentity");
            if (isExists) {
                // 保留原有的创建人和创建时间
                record.set("creator", record.get("creator"));
                record.set("createtime", record.get("createtime"));
            }
            
            fillValue2Record(record, filterMap, isExists, spreadJson);
            
            if(isExists) {
                record.set("reportstatus", oldStatus);
            }
            objs.add(record);
        }
        // All converted records are saved in one batch after the loop.
        SaveServiceHelper.save(objs.toArray(new DynamicObject[objs.size()]));
        
        isForConvert = false; 
    }

    @Override
    protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
    }

    @Override
    protected Pair<Long, String> getCurrentOrgInfo() {
        // Both maps must hold an ENTITY entry, or toString fails on null.
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numbers = getCurrentReportCommonParam("number");
        return Pair.onePair(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()),
            numbers.get(DimTypesEnum.ENTITY).toString());
    }

    @Override
    protected Pair<Long, String> getRealOrgInfo() {
        return super.getRealOrgInfo();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Every F7 opened from this form returns under "cellF7", so its result is handled by
        // closedCallBack.
        event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "cellF7"));
    }

    private void dealCellF7CallBack(Object result,boolean byrowkey) {
        int insertcol = getSelectorStartCol();
        int insertrow = getSelectorStartRow();
  
        // A pending paste index overrides the insert row when the float is horizontal, and the
        // insert column otherwise. It is removed so it applies to one callback only.
        String pasteindex = getPageCache().get("pasteindex");
        if (pasteindex != null) {
        	if(FloatLogicImpl.isDirectHoriz(getPageCache())) {
        		insertrow = Integer.parseInt(pasteindex);
        	}else {
        		insertcol = Integer.parseInt(pasteindex);
        	}
        	
            
            getPageCache().remove("pasteindex");
        }

        // 判断能插入几行/列
        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(),
            insertrow, insertcol);

        //判断浮动维度的排序
        PositionInfo.FloatMemDisplayPattern pattern =
            TemplateFloatUtil.findFloatDisplayPattern(getSpreadModel(), getSelectorStartRow(), getSelectorStartCol());
        //转化为0 1。。。 不要一大堆+1 -1
        int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;

        // 选择的区域是横项浮动还是纵向浮动
        BasePointInfo baseinfo =
            TemplateFloatUtil.getBasePointInfoByRowAndCol(getSpreadModel(), getSelectorStartRow(), getSelectorStartCol());
        
        PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), getSelectorStartRow(),
            getSelectorStartCol());
        
        
        
        List<Map<String, Object>> cellValues = new ArrayList<>();
        // A single returned object is wrapped as a one-row collection keyed by its memberid.
        if (result instanceof DynamicObject) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.add(new ListSelectedRow(((DynamicObject) result).get("memberid")));
            result = rows;
        }
        if (result instanceof ListSelectedRowCollection) {

            // 获取共享公司父级信息
            Map<String, Set<Long>> shareMembParent = MemberServiceHelper.getShareMembInfo(getModelId());
            
            

            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
            int startindex;
            // 横向插入 排列的方式是右边的列
            if(baseinfo.isDirectHoriz()) {
            	startindex = getSelectorStartCol();
            }else {
            	//纵向插入 排列的方式是下面的行
            	startindex = getSelectorStartRow();
            }
            // When pasting several rows, the target cells are blanked in a separate client call
            // first. The list is copied before clear() so that the call keeps its values.
            if (byrowkey && coll.size() > 1) {
                for (int i = 0; i < coll.size(); i++) {
                    cellValues.add(packedUpdateCellMap(startindex + i, insertcol,null));
                }
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellValues));
                cellValues.clear();
            }
            List<IDimMember> members = new ArrayList<>();
            // An empty selection returns before the model is cached and before any update is sent.
            if (coll.size() == 0) {
                return;
            }
            Set<Long> baseMembIds = Sets.newHashSetWithExpectedSize(coll.size());
            ListSelectedRowCollection newColl = new ListSelectedRowCollection();
            // Each selected row is reduced to a base member id. If the data map has a non-zero
            // sharememberid, the member id from the map replaces the row's key. Repeated ids keep
            // only the first row and its row key, so picking a base member and its shared copy
            // yields one entry.
            coll.forEach(row -> {
                Long primaryKey;
                String shareMembId;
                if (row.getDataMap() == null || (shareMembId = (String)row.getDataMap().get("sharememberid")) == null
                        || shareMembId.equals("0")){
                    primaryKey = IDUtils.toLong(row.getPrimaryKeyValue());
                } else {
                    //如果是共享公司需要取基础公司
                    primaryKey = Long.parseLong((String)row.getDataMap().get("memberid"));
                }
                if (baseMembIds.add(primaryKey)) {
                    ListSelectedRow e = new ListSelectedRow(primaryKey);
                    e.setRowKey(row.getRowKey());
                    newColl.add(e);
                }
            });
            coll = newColl;
            
            if (innerInfo.length == 1) {
                BasePointInnerLineInfo info = innerInfo[0];
                // 插入行数
                if (coll.size() > 1) {
                    // 如果是左侧插入 向右 向下移
                    insertRank(startindex, coll.size() - 1, baseinfo.getDynaRange(), baseinfo.isDirectHoriz());
                }else if(coll.size() == 1 && baseinfo != null && StringUtils.isNotEmpty(baseinfo.getDynaRange())){
                    // 判断成员行或列是不是选择区的最后一行或列
                    // 是否是横向
                    boolean isCol =   baseinfo.isDirectHoriz(); 
                    // 获取选择区的范围，取末尾位置来判断
                    String range = baseinfo.getDynaRange();
                    // With a single member, a row or column is inserted only when the insert point
                    // sits on the last row or column of the dynamic range. That range is the part
                    // after ':'. The insert count here is zero.
                    int endindex = isCol?ExcelUtils.pos2X(range.split(":")[1]):ExcelUtils.pos2Y(range.split(":")[1]);
                    if(endindex == insertrow || endindex == insertcol) {
                        insertRank(startindex, coll.size() - 1, baseinfo.getDynaRange(), baseinfo.isDirectHoriz());
                    }
                    
                }
                // 查询维度名称
                DynamicObject dimendion = QueryServiceHelper.queryOne("epm_dimension", "name,number",
                        new QFilter[] { new QFilter("model", QCP.equals, getModelId()),
                                new QFilter("number", QCP.equals, info.getDimension().getNumber()) });
                
                // 按id查询所选成员
                Map<Long,DynamicObject> resultMap = FloatLogicImpl.getDyObjMapByid(coll,info.getDimension().getNumber());
                // Rows whose key is "0" are skipped.
                for (int i = 0; i < coll.size(); i++) {
                    String idkey = coll.get(i).getPrimaryKeyValue()+"";
                    if("0".equals(idkey)) {
                        continue;
                    }
                    
                    members.clear();
                    
                    int row = insertrow;
                    int col = insertcol;
                    // With byrowkey each member goes to its own row key. Otherwise members fill
                    // consecutive cells from the insert point: vertically, insertrow 10 and three
                    // members give rows 10, 11 and 12.
                    if(baseinfo.isDirectHoriz()) {
                    	if(byrowkey) {
                    		col = coll.get(i).getRowKey();
                    	}else {
                    		col = insertcol + i;
                    	}
                    }else {
                    	if(byrowkey) {
                    		row = coll.get(i).getRowKey();
                    	}else {
                    		row = insertrow + i;
                    	}
                    }
                   
                    Cell cell = getEffectiveSheet().getCell(row, col);
                    collectNeedToClearCell(baseinfo.isDirectHoriz(), ps, getSelectorStartRow(), getSelectorStartCol());
                    
                    IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
                    //清空用户对象渲染内容
                    cell.clearMembersOfUserObject();
                    Long backId = IDUtils.toLong(coll.get(i).getPrimaryKeyValue());
                    // Members missing from the batch lookup are queried one by one.
                    DynamicObject dynaObj = resultMap.get(backId);
                    
                    if (dynaObj == null) {
                        dynaObj = QueryServiceHelper.queryOne(DimensionUtil.getDimMembEntityNumByDimNum(info.getDimension().getNumber()),
                            "id,name,number,isleaf", new QFilter[] {new QFilter("id", QCP.equals, backId)});
                    }
                    
                    if (dynaObj != null) {
                        IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
                        members.add(member);
                        // 设置用户对象
                        cell.addDims2UserObject(members);
                        collectupdateCellValues(row, col, ordinal, cellValues);

                        // 设置出错信息，因上面清空了用户对象
                        TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), row, col, null, false, true);
                        // 记录度量的坐标
                        updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(), getPageCache(),
                                updateenumindex);
                        // 作为共享成员父级的成员不按叶子处理
                        Set<Long> parentIds = shareMembParent.get(dimension.getNumber());
                        // A leaf that is also the parent of a shared member is not treated as a
                        // leaf when choosing which cells to clear.
                        boolean isleaf = dynaObj.getBoolean("isLeaf");
                        if (isleaf && parentIds != null){
                            isleaf = !parentIds.contains(dynaObj.getLong("id"));
                        }
                        List<Map<String, Object>> delcells = collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), ps,
                                cell.getRow(), cell.getCol(),false,isleaf,true);
                        cellValues.addAll(delcells);
                    }
                }
            } else {
                // 复合维度
                for (int i = 0; i < innerInfo.length; i++) {

                    DynamicObject dynaObj = QueryServiceHelper.queryOne(
                        DimensionUtil.getDimMembEntityNumByDimNum(innerInfo[i].getDimension().getNumber()),
                        "dimension.id,dimension.name,dimension.number",
                        new QFilter[] {new QFilter("id", QCP.equals, IDUtils.toLong(coll.get(i).getPrimaryKeyValue()))});
                    IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
                    dynaObj = QueryServiceHelper.queryOne(
                        DimensionUtil.getDimMembEntityNumByDimNum(innerInfo[i].getDimension().getNumber()), "id,name,number",
                        new QFilter[] {new QFilter("id", QCP.equals, IDUtils.toLong(coll.get(i).getPrimaryKeyValue()))});
                    IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
                    members.add(member);
                }
                if (!members.isEmpty()) {
                    // The cell's members are cleared first so it holds only this selection.
                    getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).clearMembersOfUserObject();
                    // 复合维度一个单元格保存多个成员
                    getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).addDims2UserObject(members);
                    invokeJsupdateCellValues(getSelectorStartRow(), getSelectorStartCol(), ordinal);
                    TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), getSelectorStartRow(),
                            getSelectorStartCol());
                    updateenumindex = FloatLogicImpl.addToUpdateEnumindex(getSelectorStartRow(), getSelectorStartCol(),
                            getPageCache(), updateenumindex);
                }

            }
        }
        // The models are cached before values are pushed to the client. This also happens when the
        // result is not a row collection, in which case an empty update is sent.
        cacheSpreadModel();
        getCurrentTabModel().cache();
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellValues));
    }

    /**
     * Defaults for the trailing flags: true, true, false.
     */
    private List<Map<String, Object>> collectNeedToClearCell(boolean isH, PositionInfo ps, int r, int c) {
        return collectNeedToClearCell(isH, ps, r, c, true, true, false);
    }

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
        impl.autoFloat(isCsl(), isBase64Model(), this.getCurrentOrgInfo().p2);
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
                AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, tem) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem);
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
        String unitPosition = this.getPageCache().get("positionOfUnit");
        String newUnitPositon = this.getPageCache().get("positionOfNewrptUnit");
        String newUnitInfo = this.getPageCache().get("CurrencyNewrptUnitInfo");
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
            String[] currencyUnitInfo = this.getPageCache().get("CurrencyUnitInfo").split("UNIT-INFO");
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
        String position = this.getPageCache().get("positionOfUnit");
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
                cell.setValue(String.valueOf(cell.getValue()));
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

    @Override
    protected void setCurrencyFilter(SpreadManager sm){
        List<IDimension> dimensionList = new ArrayList<>();
        dimensionList.addAll(sm.getFilter().getPageDomain().getDimensions());
        dimensionList.addAll(sm.getFilter().getViewPointDomain().getDimensions());
        IDimension currencyDimension = getDimensionInAllDomain(DimTypesEnum.CURRENCY,dimensionList);
        if(currencyDimension != null) {
            // Only the first member of the currency dimension is checked. When it is the EC
            // placeholder, it is replaced by the currency of the current tab's entity for the
            // current year and period.
            if(currencyDimension.getMembers().get(0).getNumber().equals(CurrencyEnum.EC.getNumber())){
                IDimension orgDimension = getDimensionInAllDomain(DimTypesEnum.ENTITY,dimensionList);
                // An entity on the page or view-point filter gives its first member. Otherwise the
                // number comes from rows or columns. orgNum only decides whether to continue; the
                // ids always come from the current tab.
                String orgNum = orgDimension == null?getNumOfOrgWhenOnRowOrColDim() :orgDimension.getMembers().get(0).getNumber();
                if(orgNum != null){
                    //取当前选中页签组织
                    Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                    //单据本位币
                    DynamicObject currency = getCurrencyDynaObjByOrgId(Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()),
                            Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
                            Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                    IDimMember m = ObjectConvertUtils.toDimMember(currency, currencyDimension);
                    // Cleared first so the dimension holds exactly the one resolved member.
                    currencyDimension.clearAll();
                    currencyDimension.addMember(m);
                }
            }
            // This runs after the EC branch, so it tests the member that branch may already have
            // put in place.
            if(currencyDimension.getMembers().get(0).getNumber().equals(CurrencyEnum.PC.getNumber())){
                IDimension orgDimension = getDimensionInAllDomain(DimTypesEnum.ENTITY,dimensionList);
                String orgNum = orgDimension == null?getNumOfOrgWhenOnRowOrColDim():orgDimension.getMembers().get(0).getNumber();
                if(orgNum != null){
                    //取当前选中页签组织
                    Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                    Long orgId = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
                    Long yearId = Long.valueOf(ids.get(DimTypesEnum.YEAR).toString());
                    Long periodId = Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString());
                    // The parent currency is looked up with the id of the org returned by
                    // getRealOrg, not the raw tab id.
                    DynamicObject org = getRealOrg(orgId);
                    //取单据本位币的上级单位 本位币
                    DynamicObject currency =  OrgCurrencyServiceHelper.getParentCurrencyDynByIdThrow(org.getLong("id"), yearId, periodId);
                    IDimMember m = ObjectConvertUtils.toDimMember(currency, currencyDimension);
                    currencyDimension.clearAll();
                    currencyDimension.addMember(m);
                }
            }
        }
    }

    /**
     * 设置状态栏中心文本
     * @param text
     *      显示的文本内容
     */
    @Deprecated
    protected void invokeSetDisplayCenterTextMethod(String text) {
        SpreadClientInvoker.invokeSetDisplayCenterText(this.getClientViewProxy(), "report",text);
    }

    /**
     * 设置状态栏
     * @param statusBarModel
     */
    protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
        SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), "report", statusBarModel);
    }

    /**
     * 设置状态栏报表状态和框选区域内容
     * @param reportAttachStatus
     */
    protected void setReportStausBar(String reportAttachStatus) {
        //left:报表状态 右下:选区单元格内容(选中一个或框选)
        StatusBarModel statusBarModel = new StatusBarModel();

        //右下角单元格的区域（行列 或 多行多列）内容
        try {
            // A KDBizException while building the selection text leaves it empty, and the status
            // bar is still sent.
            statusBarModel.setCellNameStr(getAreaCellMessage());
        } catch (KDBizException e) {
            statusBarModel.setCellNameStr("");
        }

        // 报表状态与转换信息
        if(isReportStyleShow()){
            statusBarModel.setStatus(reportAttachStatus);
            StringBuilder info = new StringBuilder();// right:币转换信息
            Object tabKey = getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
            // Conversion info is cached per entity number of the current tab, so it is computed
            // once per tab for this page cache.
            if (getPageCache().get("ConvertInfo" + tabKey) != null){
                info.append(getPageCache().get("ConvertInfo" + tabKey));
            } else {
                String convertInfo = getConvertInfo();
                getPageCache().put("ConvertInfo" + tabKey, convertInfo);
                info.append(convertInfo);
            }
            statusBarModel.setConvertStatus(info.toString());
        }
        invokeSetDisplayContentMethod(statusBarModel);
    }

    /**
     * The non-financial lookup depends on a postman already serialized in the page cache under
     * "notFinPostman".
     */
    private DynamicObject getReportRecord(String tasktype) {
        DynamicObject record;
        if ("5".equals(tasktype)) {// 非财务报表
            ReportPostmanByEntity pm = (ReportPostmanByEntity) deSerializedBytes(
                    getPageCache().get("notFinPostman"));
            record = queryNonFinReport(pm, false);
        } else {// 普通报表
            record = queryReportRecord(commonFilterMap());
        }
        return record;
    }

    /**
     * @return 报表状态
     */
    protected String getCurrentReportStatus() {

        String tasktype = getPageCache().get("tasktype");

        DynamicObject record = getReportRecord(tasktype);

        // When no report record exists, the status defaults to "A" and the tab's report id is set
        // to null.
        String curReportStatus = record == null ? "A" : record.getString("reportstatus");

        getCurrentReportTabInfo().setReportId(record == null ? null : record.getString("id"));

        return curReportStatus;
    }

    private String getAreaCellMessage() {

        // A row or column of -1 means nothing is selected.
        if (((getSpreadSelector().getStartRow() == -1) || (getSpreadSelector().getStartCol() == -1))) {// 非选中单元格或区域
            return "";
        }

        Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
        if (!cell.isMdDataDomain()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        StringBuilder str = new StringBuilder();
        boolean isOrgInRanks = isOrgInRanks();
        if (cell.getMemberFromUserObject() != null) {
            for (IDimMember dimMember : cell.getMemberFromUserObject()) {
                str.append(analysisEPC(dimMember, isOrgInRanks)).append('，');
            }
            // Drops the separator appended after the last member.
            sb.append(str, 0, str.length() - 1);
        }
        return sb.toString();
    }

    private String analysisEPC(IDimMember dimMember, boolean isOrgInRanks) {
        // Only when the entity is not on rows or columns, EC/PC members are rewritten to the real
        // currency number and name. The change is made on the member object itself, including its
        // dimension name.
        if (StringUtil.equals(SysDimensionEnum.Currency.getNumber(), dimMember.getDimension().getNumber()) && !isOrgInRanks) {
            String[] currency = null;
            // 交叉表  ec 转 pc
            if (StringUtil.equals(CurrencyEnum.PC.getNumber(), dimMember.getNumber()) || StringUtil.equals(CurrencyEnum.EC.getNumber(), dimMember.getNumber())) {
                currency = getECPCByNumber(dimMember.getNumber());
            }
            if (currency != null) {
                dimMember.setNumber(currency[0]);
                dimMember.setName(currency[1]);
                dimMember.getDimension().setName(CurrencyEnum.CURRENCY.getName());
            }
        }

        // A member without a name is resolved from the database.
        return StringUtil.isEmptyString(dimMember.getName()) ?
                getCellMemberName(dimMember) : dimMember.getDimension().getName() + "：" + dimMember.getNumber() + " " + dimMember.getName();
    }

    private String getCellMemberName(IDimMember dimMember) {

        if (dimMember.getDimension() != null) {
            String dimNum = dimMember.getDimension().getNumber();
            String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", getModelId());
            qfBuilder.add("dimension.number", "=", dimNum);

            String memberNum = dimMember.getNumber();
            // For Entity members the part after the first underscore is the org number, e.g.
            // "A_1001" becomes "1001". Only the second segment is kept, so "a_b_c" gives "b".
            if (dimMember.getNumber().contains("_") && dimNum.equals("Entity")) {// 取组织编码
                memberNum = memberNum.split("_")[1];
            }
            qfBuilder.add("number", "=", memberNum);

            DynamicObject dy = BusinessDataServiceHelper.loadSingle(entity,
                    "dimension.name,number,name", qfBuilder.toArray());

            if (dy != null) {
                // Entity names come from the versioning service for the current year and period.
                // Any exception falls back to the stored name.
                if ("epm_entitymembertree".equals(entity)) { // 组织维度掉生效服务取值
                    String name = "";
                    try {
                        Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("id");
                        long periodId = IDUtils.toLong(params.get(DimTypesEnum.PERIOD));
                        long yearId = IDUtils.toLong(params.get(DimTypesEnum.YEAR));
                        name = EntityVersioningUtil.getEffOrgName(dy, getModelId(), yearId, periodId);
                    } catch (Exception e) {
                        name = dy.getString("name");
                    }
                    return dy.getString("dimension.name") + "：" + dy.getString("number") + " " + name;
                }
                return dy.getString("dimension.name") + "：" + dy.getString("number") + " " + dy.getString("name");
            } else if (dimMember.getDimension() != null) {
                return ResManager.loadKDString("\u672a\u5206\u914d\u5e8f\u53f7", "AbstractMultiReportPlugin_104",
                        "epm-eb-budget", new Object[0]);
            }

        }
        // A member without a dimension yields an empty string.
        return "";
    }

    public void setUserSelectDim(){
        // Serialized map from field key to member id, kept on the sheet.
        String str=(String)this.getEffectiveSheet().getUserObject("userSelectPageDim");
        if(str!=null){
            Map<String,String> userSelectDim=(Map<String,String>) ObjectSerialUtil.deSerializedBytes(str);
            userSelectDim.forEach((key, memberId) -> {
                // 过程、稽核取用户默认配置信息
                if ("epm_processmembertree".equals(key) || "epm_audittrialmembertree".equals(key)) {
                    // 自定义维度
                    String entityKey = key;
                    if (key.contains("epm_userdefinedmembertree")) {
                        entityKey = key.substring(0, key.indexOf('_', 4));
                    }
                    DynamicObject member = BusinessDataServiceHelper.loadSingle(
                            entityKey,
                            "id,dimension,name,number",
                            new QFilter[]{new QFilter("id", "=", IDUtils.toLong(memberId))}
                    );
                    if (member != null) {
                        // 缓存页面和视图维度过滤
                        rememberPageViewDimFilter(key, convertDyna2Map(member));
                        IDimension dim = ObjectConvertUtils.toIDimension(member.getDynamicObject("dimension"));
                        IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
                        dim.addMember(m);
                        // The spread filter and the form field are both set, so the page dimension
                        // and the model field hold the same member.
                        getSpreadModel().getFilter().changePageDim(dim);
                        this.getModel().getDataEntity().set(key, member);
                    }
                }
            });
            this.getView().updateView("fieldsetpanelap");
            if (isNewDisplayStyle()){
                // The extra panel exists only in the new display style.
                this.getView().updateView("morefieldsetpanel");
            }
        }

    }

    /**
     * Never returns null; an empty map is returned when nothing is stored on the sheet.
     */
    public Map<String,String> getUserSelectDim(){
        Map<String,String> userSelectDim=null;
        String str=(String)this.getEffectiveSheet().getUserObject("userSelectPageDim");
        if(str==null){
            userSelectDim=new HashMap<>();
        }else{
            userSelectDim=(Map<String,String>) ObjectSerialUtil.deSerializedBytes(str);
        }
        return userSelectDim;
    }

    protected void chkNote(NotifyEvent e){}

    protected void afterSaveReportData() {
    }

    private void clearFormula(IClientViewProxy clientViewProxy, SpreadManager spreadManager, String spreadKey, List<String> prefixList) {
        List<Map<String, Object>> formulas = new ArrayList<>();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        if(sheet != null) {
                sheet.iteratorCells(cell -> {
                    // The match is case-insensitive, by lower-casing in the default locale, and a
                    // listed prefix may appear anywhere in the formula.
                    if(StringUtils.isNotEmpty(cell.getFormula()) && prefixList.stream().anyMatch(e -> cell.getFormula().toLowerCase(Locale.getDefault()).contains(e))){
                        Map<String, Object> formula = new HashMap<>(3);
                        formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                        formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                        // A null formula clears the cell's formula on the client. All cells are
                        // sent in one call, even when the list is empty.
                        formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                        formulas.add(formula);
                    }
                });
        }
        SpreadClientInvoker.invokeSetFormulaMethod(clientViewProxy, spreadKey, formulas);
    }

    protected void refreshClientRptValue() {
        //先清除client中的rpt、trpt
        clearFormula(getClientViewProxy(), getSpreadModel(), "report",RptFormulaUtil.rptformulas);
        List<Map<String, Object>> cellValues = createClientValuesConfig(getEffectiveSheet());
        // No client call is made when there are no rpt cells.
        if (!cellValues.isEmpty()){
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
        }
        changeDataUnitDisplay();
    }

    private List<Map<String, Object>> createClientValuesConfig(Sheet sheet) {
        List<Map<String, Object>> cellValues = new ArrayList<>();
        getCurrentReportCommonParam("name");
        getCurrentReportCommonParam("number");
        getCurrentReportCommonParam("id");
        getPageCache().remove("positionOfNewrptUnit");
        getPageCache().remove("CurrencyNewrptUnitInfo");
        sheet.iteratorCells(cell -> {
            // Only formulas starting with "rpt", ignoring case, are evaluated here.
            if (cell.getFormula() != null && cell.getFormula().toLowerCase(Locale.getDefault()).startsWith("rpt")) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                RptFormulaContext fcontext = new RptFormulaContext(cell.getFormula(), IDUtils.toLong(getReportTabInfoManager().getCurrSelectReportTabInfo().getTemplateId()), (String) getView().getFormShowParameter().getCustomParam("groupId"));
                Object result = fcontext.getResult();
                // A null result for a formula that references modifier.name shows the current
                // user's name instead.
                e.put("v", result == null && cell.getFormula().contains("modifier.name")?RequestContext.get().getUserName():result);
                cellValues.add(e);
                // The changed flag is reset once the cell's value is queued for the client.
                cell.setChangeVal(false);
            }
        });

        return cellValues;
    }

    /**
     * 检查币种过程，判断是否提交，并返回是否提交
     */
    private boolean checkECSubmitStatus() {
        StyleContext ctx = getStyleContext(true);
        boolean[] bool = ctx.checkPageViewCurrencyStatus(ctx, getModelId());
        // Only the first flag of the returned array is used.
        return bool[0];
    }

    /**
     * 从模板获取指标值
     */
    private void initMetricMemberList() {
        // Metric caching applies only to EPM; standard edition leaves "metricList" unset.
        if (!isEPM()) { // 标准版不处理
            return;
        }
        List<String> metricNumberList = new ArrayList<>();
        JSONObject cachedSpreadModelAllFilterDimNumbers = new JSONObject();
        for (PageDimensionEntry pageDimensionEntry : getTemplateModel().getPageDimensionEntries()) {
            for (Member member : pageDimensionEntry.getMembers()) {
                // Maps dimension number to member number. A later entry for the same dimension
                // overwrites an earlier one.
                cachedSpreadModelAllFilterDimNumbers.put(member.getDimension().getNumber(), member.getNumber());
                // The member number equals the Metric dimension number, so this is the metric
                // root. Its range is expanded into concrete metric numbers, and the first of them
                // replaces the root in the cached map.
                if (SysDimensionEnum.Metric.getNumber().equals(member.getNumber())) {
                        metricNumberList.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(member.getDimension().getMemberEntityNumber(), Long.valueOf(member.getId()), member.getNumber(),
                                member.getScope(), String.valueOf(getTemplateModel().getModelId()), DetailTypeEnum.OTHERS));
                    cachedSpreadModelAllFilterDimNumbers.put(member.getDimension().getNumber(), metricNumberList.get(0));
                }
            }
        }
        // View-point entries are written after page entries and win on the same dimension.
        for (ViewPointDimensionEntry viewPointDimensionEntry : getTemplateModel().getViewPointDimensionEntries()) {
            cachedSpreadModelAllFilterDimNumbers.put(viewPointDimensionEntry.getDimension().getNumber(),
                    viewPointDimensionEntry.getMember().getNumber());
        }
        getPageCache().put("ebAllPageAndViewPointDimNumbers", SerializationUtils.toJsonString(cachedSpreadModelAllFilterDimNumbers));
        String metricNum = cachedSpreadModelAllFilterDimNumbers.getString(SysDimensionEnum.Metric.getNumber());

        // 模板过滤显示单个指标时返回指标编码
        if (StringUtils.isNotEmpty(metricNum) && metricNumberList.isEmpty()) {
            metricNumberList.add(metricNum);
            getPageCache().put("metricList", SerializationUtils.toJsonString(metricNumberList));
            return;
        }

        // Without an area manager "metricList" is not written, so the button falls back to
        // visible.
        if (getSpreadModel().getAreaManager() != null) {
            Iterator<Tuple<RowDimDomain, ColumnDimDomain>> rowcoldim_iterator = getSpreadModel().getAreaManager().iteratorValues();
            List<IDimension> dimensions = new ArrayList<>();
            while (rowcoldim_iterator.hasNext()) {
                Tuple<RowDimDomain, ColumnDimDomain> temp_tuple = rowcoldim_iterator.next();
                RowDimDomain rowDimDomain = temp_tuple.k;
                ColumnDimDomain columnDimDomain = temp_tuple.v;
                if (rowDimDomain.getDimensions() != null) {
                    dimensions.addAll(rowDimDomain.getDimensions());
                }
                if (columnDimDomain.getDimensions() != null) {
                    dimensions.addAll(columnDimDomain.getDimensions());
                }
                dimensions.forEach(
                    dimension -> {
                        if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                            if (dimension.getMembers() != null) {
                                metricNumberList.addAll(dimension.getMembers().stream().map(IDimMember::getNumber).collect(Collectors.toList()));
                            }
                        }
                    }
                );
                // Cleared per area so each tuple adds only its own dimensions. Metric numbers
                // repeated across areas stay duplicated.
                dimensions.clear();
            }
            getPageCache().put("metricList", SerializationUtils.toJsonString(metricNumberList));
        }
    }

    /**
     * 获取指标值
     * @return metricnumbers
     */
    private List<String> getMetricMemberList() {
        String metricList = getPageCache().get("metricList");
        if (StringUtils.isNotEmpty(metricList)) {
            try {
                // A cached value that fails to parse is treated like a missing one: empty list.
                return SerializationUtils.fromJsonStringToList(metricList, String.class);
            } catch (Exception e) {
                return new ArrayList<>();
            }
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 显示和隐藏按钮
     */
    private void ebHideBtnDataUnit() {
        boolean visible = true;
        if (!isEPM()) { // 标准版都显示
            getView().setVisible(visible, "btn_dataunit");
            return;
        }
        //获取指标集合
        List<String> metricMemberList = getMetricMemberList();
        //没有指标值、默认显示
        if (metricMemberList.isEmpty()) {
            getView().setVisible(visible, "btn_dataunit");
            return;
        }
        String currency = MetricTypeEnum.Currency.getDataType();

        QFilter modelQf = new QFilter("model", "=", getModelId());
        QFilter numQf = new QFilter("number", "in", metricMemberList.toArray());
        QFilter datatypeQf = new QFilter("datatype", "in", new String[]{currency});
        //存在金额类型指标时显示
        visible = QueryServiceHelper.exists(SysDimensionEnum.Metric.getMemberTreemodel(), new QFilter[]{modelQf, numQf, datatypeQf});
        getView().setVisible(visible, "btn_dataunit");
    }

    private Map<String, String> getMetricMap(){
        if(!isEPM()){
            // Non-EPM models always get an empty map.
            return new HashMap<String, String>();
        }
        String metricList = getPageCache().get("metricMap");
        if (StringUtils.isNotEmpty(metricList)) {
            try {
                // Parse failures yield an empty map rather than an exception.
                return (Map<String, String>) SerializationUtils.fromJsonString(metricList,HashMap.class);
            } catch (Exception e) {
                return new HashMap<String, String>();
            }
        } else {
            return new HashMap<String, String>();
        }
    }

	/**
	 * Non-EPM pages and unparsable cache content both yield an empty map.
	 */
	private Map<String, String> getEbAllPageAndViewPointDimNums() {
		if (!isEPM()) {
			return new HashMap<>();
		}
		String ebAllPageAndViewPointDimNums = this.getPageCache().get("ebAllPageAndViewPointDimNumbers");
		if (StringUtils.isNotEmpty(ebAllPageAndViewPointDimNums)) {
			try {
				return (Map<String, String>) SerializationUtils.fromJsonString(ebAllPageAndViewPointDimNums, HashMap.class);
			} catch (Exception e) {
				return new HashMap<>();
			}
		}
		return new HashMap();
	}

	private void setCellDisplayPercent(Cell... cell) {
		setCellDisplayStyle(SpreadProperties.SetCellStyleMethod.FORMAT.k(),
				"0.00%",
				cell);
	}

	private void setCellDisplayStyle(String styleKey, String styleValue, Cell[] cell) {
		if (cell == null || cell.length == 0) {
			return;
		}
		Map<String, Object> styleMap = new HashMap<>(1);
		Map<String, Object> features = new HashMap<>(2);
		if (StringUtils.isNotEmpty(styleKey) && StringUtils.isNotEmpty(styleValue)) {
			styleMap.put(styleKey,
					styleValue);
		}


		// Alignment is always added. For the common-cell call this entry replaces the "2" passed
		// as styleValue with the integer 2.
		styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(),
				2);

		List<Map<String, Object>> rangeList = new ArrayList<>(cell.length);
		for (Cell cell1 : cell) {
			Map<String, Object> rangeMap = new HashMap<>(4);
			rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(),
					cell1.getRow());
			rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(),
					cell1.getCol());
			// Each range covers exactly one cell (row count 1, column count 1).
			rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(),
					1);
			rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(),
					1);
			rangeList.add(rangeMap);
		}
		features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(),
				rangeList);
		features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(),
				styleMap);
		SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(),
				"report",
				Lists.newArrayList(
						features));
	}

	private boolean isEbCellDimContainPercentOrNotCurrency(Cell cell) {
		// The non-short-circuit | evaluates both sides, so the metric type is looked up twice and
		// each lookup may reload the metric map.
		return isEbCellDimContainNotCurrency(cell)
				|
				isEbCellDimContainPercentMetric(cell);
	}

	private boolean isEbCellDimContainPercentMetric(Cell cell) {
		MetricTypeEnum cellMetricType = getCellMetricDataType(cell);
		if (cellMetricType == null) {
			return false;
		}
		return cellMetricType == MetricTypeEnum.Percent;
	}

	private boolean isEbCellDimContainNotCurrency(Cell cell) {
		MetricTypeEnum cellMetricType = getCellMetricDataType(cell);
		if (cellMetricType == null) {
			return false;
		}
		return cellMetricType == MetricTypeEnum.NotCurrency;
	}

	private void handleEbCellValueUpdate(Cell cell) {
		// Order matters: percent or non-currency values are divided by 10^unit first, then formula
		// cells are multiplied back. A formula cell of either type therefore ends with its
		// original value.
		ebSetCellValueNotChange(cell);
		ebFormRuleMultiUnit(cell);
	}

	private void ebFormRuleMultiUnit(Cell cell) {
		if (!isEPM()) {
			return;
		}
		if (cell.hasFormula()) {
			int reportUnitInfo = getReportUnitInfo();
			Variant value = cell.getVariant();
			// Formula results are scaled back up by 10^unit, e.g. 1.5 with unit 4 becomes 15000.
			BigDecimal newVal = value.toBigDecimal().multiply(BigDecimal.TEN.pow(reportUnitInfo));
			cell.setValue(newVal);
			cacheSpreadModel();
		}
	}

	private void ebSetCellValueNotChange(Cell cell) {
		if (!isEPM()) {
			return;
		}
		if (!isEbCellDimContainPercentOrNotCurrency(cell)) {
			return;
		}
		int unit = getReportUnitInfo();

		Variant value = cell.getVariant();
		if (value.getValue() == null || !(value.getValue() instanceof BigDecimal)) {
			return;
		}
		// BigDecimal.divide without a scale is exact here because dividing by a power of ten
		// always terminates, e.g. 12345 with unit 2 gives 123.45. A negative unit would make pow
		// throw ArithmeticException.
		BigDecimal newVal = value.toBigDecimal().divide(BigDecimal.TEN.pow(unit));
		cell.setValue(newVal);

		cacheSpreadModel();
	}

	private void initMetricMap() {
		if (!isEPM()) {
			return;
		}
		List<String> metricMemberList = getMetricMemberList();
		if (metricMemberList.isEmpty()) {
			return;
		}
		Map<String, String> cachedSpreadModelAllFilterDimNumbers = getEbAllPageAndViewPointDimNums();
		String globalMetricNum = cachedSpreadModelAllFilterDimNumbers.get(SysDimensionEnum.Metric.getNumber());
		JSONObject percentMetricMap = new JSONObject();
		QFilter modelQf = new QFilter("model", "=", getModelId());
		QFilter numQf = new QFilter("number", "in", metricMemberList.toArray());
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(),
				SysDimensionEnum.Metric.getMemberTreemodel(),
				"number,datatype,model",
				new QFilter[]{modelQf, numQf},
				"");
		for (Row row : dataSet) {
			// When the page-level metric matches a row, only its datatype is stored and the method
			// returns, so metricMap keeps its earlier content. Rows read before the match are
			// dropped.
			if (StringUtils.isNotEmpty(globalMetricNum) && globalMetricNum.equals(row.getString("number"))) {
				this.getPageCache().put("globalPercentMetricDataType", row.getString("datatype"));
				return;
			}
			percentMetricMap.put(row.getString("number"), row.get("datatype"));
		}
		this.getPageCache().put("metricMap", SerializationUtils.toJsonString(percentMetricMap));
		// Clearing the global type makes getCellMetricDataType fall back to the per-cell metric
		// lookup.
		this.getPageCache().put("globalPercentMetricDataType", null);
	}

	private MetricTypeEnum getCellMetricDataType(Cell cell) {
		// A page-level metric type overrides whatever metric the cell itself carries.
		String globalPercentMetricDataType = getPageCache().get("globalPercentMetricDataType");
		if (!StringUtils.isEmpty(globalPercentMetricDataType)) {
			return MetricTypeEnum.getMetricTypeByDataType(globalPercentMetricDataType);
		}
		Map<String, String> memberFromUserObjectDimNumbers = cell.getMemberFromUserObjectDimNumbers();
		String metricMemberNum = memberFromUserObjectDimNumbers.get(SysDimensionEnum.Metric.getNumber());
		if (StringUtils.isEmpty(metricMemberNum)) {
			return null;
		}

		String metricDatatype = getMetricMap().get(metricMemberNum);
		if (metricDatatype != null) {
			return MetricTypeEnum.getMetricTypeByDataType(metricDatatype);
		}
		// On a cache miss the member list and map are rebuilt once and the lookup retried. Null
		// means the metric is still unknown.
		initMetricMemberList();
		initMetricMap();
		metricDatatype = getMetricMap().get(metricMemberNum);
		if (metricDatatype != null) {
			return MetricTypeEnum.getMetricTypeByDataType(metricDatatype);
		}
		return null;
	}

	private void ebHandleUpdateValueBeforeEvent(NotifyEvent e) {
		Cell cell = (Cell) e.getSource();
		// Outside MSN templates, view mode counts each attempted edit and cancels it unless
		// isCsl() holds. The metric checks below still run.
		if (isView() && template.getTemplateType() != TemplateTypeEnum.MSN.getType()) {
			upCellTipCount++;
			if (!isCsl()) {
				e.setCancel(true);
			}
		}
		if (!cell.isMdDataDomain()) {
			return;
		}
		MetricTypeEnum cellMetricType = getCellMetricDataType(cell);
		if (cellMetricType == null) {
			getView().showTipNotification(ResManager.loadKDString("获取度量维度信息失败。"
					,"AbstractMultiReportPlugin_108"
					,"epm-eb-budget"
					,new Object[]{}));
			return;
		}
		Variant val = new Variant(e.getParam());

		// Blank or whitespace input clears the cell and cancels the update.
		if (val.isEmpty()|| val.toString().trim().isEmpty()) {
			cell.setValue(null);
			e.setCancel(true);
			return;
		}

		switch (cellMetricType) {
			case Currency:
			case NotCurrency:
			case Percent:
				if (val.isNull() || val.isNumber()) {
					if (!isPassValue(e)) {
						e.setCancel(true);
						String message = ResManager.loadKDString("超过限制数值！",
								"AbstractMultiReportPlugin_7",
								"epm-eb-budget",
								new Object[0]);
						// The limit message is shown only while overlimit is false, so the first
						// offence is reported and later ones are suppressed.
						showMessage(message, e, !overlimit);
						overlimit = true;
					}
				} else {
					cell.setValue(null);
					e.setCancel(true);
					// Non-numeric input into a formula cell is cleared without a message.
					if (cell.hasFormula()) {
						break;
					}
					String message = ResManager.loadKDString("请填写数值!",
							"AbstractMultiReportPlugin_109",
							"epm-eb-budget",
							new Object[0]);
					// As with overlimit, the "enter a number" message is shown once per unnum
					// flag.
					showMessage(message, e, !unnum);
					unnum = true;
				}
				break;
			default:
		}
	}

	protected void ebUpdateCellStyleWhenInit() {
		if (!isEPM()) {
			return;
		}
		List<Cell> percentCells = new ArrayList<>();
		List<Cell> commondCells = new ArrayList<>();
		Sheet effectiveSheet = getEffectiveSheet();
		int maxRowCount = effectiveSheet.getMaxRowCount();
		int maxColumnCount = effectiveSheet.getMaxColumnCount();
		for (int row = 0; row < maxRowCount; row++) {
			for (int col = 0; col < maxColumnCount; col++) {
				Cell cell = effectiveSheet.getCell(row, col);
				// Percent cells get the 0.00% format plus alignment. Other data cells get
				// alignment only, and non-data cells are left untouched.
				if (cell.isMdDataDomain() && isEbCellDimContainPercentMetric(cell)) {
					percentCells.add(cell);
				} else if (cell.isMdDataDomain()) {
					commondCells.add(cell);
				}
			}
		}
		if (!percentCells.isEmpty()) {
			setCellDisplayPercent(percentCells.toArray(new Cell[percentCells.size()]));
		}
		if (!commondCells.isEmpty()) {
			setCellDisplayStyle(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(),
					"2", commondCells.toArray(new Cell[commondCells.size()]));
		}
	}

	@Override
	public void cacheSpreadModel() {
		cacheSpreadModel(this.getSpreadModel());
	}

	@Override
	public void cacheSpreadModel(SpreadManager spread) {
		// The current spread model is stored, and the flag tells destory to persist the tab cache.
		isCacheSpreadModel = true;
		this.getCurrentTabModel().setSpreadModel(this.getSpreadModel());
	}

	@Override
	public void destory() {
		super.destory();
		// The tab cache is written only if something was cached since the last destory. The flag
		// is then reset.
		if (isCacheSpreadModel) {
			this.getCurrentTabModel().cache();
		}
		isCacheSpreadModel = false;
	}

	protected boolean isVarDimension(String dimension) {
		// dimension must not be null. A missing cache entry simply returns false.
		return dimension.equals(this.getPageCache().get("vardimension"));
	}

	public void clearTipCount() {
		upCellTipCount = 0;
	}

	// Adds the F7 filters for dimension members and keeps the period inside the template's time range after a year is picked.
	private void bindF7Listeners(String ctrlKey, OnGetControlArgs e, BasedataEdit f7) {

		f7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent e) {
				// Unsaved changes block the F7 with a save prompt except for MSN templates. The
				// ignore flag is consumed only on the path that opens the list.
				if (!isTrueFlagInCache("isIgnoreChangeSaved") && isModified()) {
					if (getTemplateModel().getTemplateType() != TemplateTypeEnum.MSN
							.getType()) {
						showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？",
								"AbstractMultiReportPlugin_14",
								"epm-eb-budget",
								new Object[0]),
								"beforeChangeMember_confirmSave");
						e.setCancel(true);
					}
				} else {
					e.getFormShowParameter()
							.setCaption(getDimName(ctrlKey));
					removeCache("isIgnoreChangeSaved");
				}
				ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
				param.getListFilterParameter().setFilter(new QFilter("model", "=", getModelId()));
				if (isVarDimension(ctrlKey)) {
					param.getListFilterParameter().setFilter(new QFilter("model", "=", getModelId()));
				} else {
					String beginTime = getTemplateModel().getBeginTime();
					String endTime = getTemplateModel().getEndTime();

					if ("epm_periodmembertree".equals(ctrlKey)) {
						// The relative members CurrentPeriod and LastPeriod are never offered.
						param.getListFilterParameter().getQFilters().add(new QFilter("number", "<>", "CurrentPeriod"));
						param.getListFilterParameter().getQFilters().add(new QFilter("number", "<>", "LastPeriod"));
						buildPeriodFilter(param, beginTime, endTime, ctrlKey);
					} else if ("epm_currencymembertree".equals(ctrlKey)) {
						DynamicObject org = getRealOrg(getCurrentOrgInfo().p1);
						// Organizations with level below 3 cannot pick the PC currency.
						if (org.getInt("level") < 3) {
							param.getListFilterParameter().getQFilters().add(new QFilter("number", "!=", "PC"));
						}
					} else if ("epm_yearmembertree".equals(ctrlKey)) {
						if (StringUtils.isNotEmpty(beginTime)) {
							// Begin and end times are split on "/"; split[0] is matched against
							// year numbers and split[1] against period numbers. Without both parts
							// no bound is added.
							String[] split = beginTime.split("/");
							if (split.length > 1) {
								param.getListFilterParameter().getQFilters().add(new QFilter("number", ">=", split[0]));
								param.getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", "1"));
							}
						}
						if (StringUtils.isNotEmpty(endTime)) {
							String[] split = endTime.split("/");
							if (split.length > 1) {
								param.getListFilterParameter().getQFilters().add(new QFilter("number", "<=", split[0]));
								param.getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", "1"));
							}
						}
					}
					param.getListFilterParameter().setOrderBy("longnumber");
				}
			}
		});

		f7.addAfterF7SelectListener(new AfterF7SelectListener() {
			@Override
			public void afterF7Select(AfterF7SelectEvent evt) {
				// The key comes from the outer control args, not from this event.
				String ctrlKey = e.getKey();
				if ("epm_yearmembertree".equals(ctrlKey) && periodInPage()) {
					String beginTime = getTemplateModel().getBeginTime();
					String endTime = getTemplateModel().getEndTime();
					DynamicObject yearObj = queryDynamic("epm_yearmembertree", getModel().getDataEntity().get("epm_yearmembertree_id"));
					DynamicObject periodObj = queryDynamic("epm_periodmembertree", getModel().getDataEntity().get("epm_periodmembertree_id"));
					DynamicObject startDync = null;
					DynamicObject endDync = null;
					if (yearObj != null) {
						String yearNumber = yearObj.getString("number");
						Set<Long> startIds = new HashSet<>(16);
						if (StringUtils.isNotEmpty(beginTime) && StringUtils.isNotEmpty(yearNumber)) {
							String[] split = beginTime.split("/");
							if (split.length > 1) {
								DynamicObjectCollection obj = queryPeriodDynamic("epm_periodmembertree");
								if (split[0].equals(yearNumber) && obj != null && obj.size() > 0) {
									DynamicObject dynamicObject = obj.stream().filter(x -> x.get("number").equals(split[1])).findFirst().orElse(null);
									if (dynamicObject != null) {
										startDync = dynamicObject;
										// Periods from the start period onward by expmonth; those
										// up to the end period by effmonth are collected at line
										// 439.
										startIds = obj.stream().filter(x -> x.getInt("expmonth") >= dynamicObject.getInt("expmonth")).map(x -> x.getLong("id")).collect(Collectors.toSet());
									}
								}
							}
						}
						Set<Long> endIds = new HashSet<>(16);
						if (StringUtils.isNotEmpty(endTime) && StringUtils.isNotEmpty(yearNumber)) {
							String[] split = endTime.split("/");
							if (split.length > 1) {
								DynamicObjectCollection obj = queryPeriodDynamic("epm_periodmembertree");
								if (split[0].equals(yearNumber) && obj != null && obj.size() > 0) {
									DynamicObject dynamicObject = obj.stream().filter(x -> x.get("number").equals(split[1])).findFirst().orElse(null);
									if (dynamicObject != null) {
										endDync = dynamicObject;
										endIds = obj.stream().filter(x -> x.getInt("effmonth") <= dynamicObject.getInt("effmonth")).map(x -> x.getLong("id")).collect(Collectors.toSet());
									}
								}
							}
						}
						if (CollectionUtils.isNotEmpty(startIds) && CollectionUtils.isNotEmpty(endIds)) {
							// With both bounds set, only periods inside both are allowed. A period
							// outside them is reset to the start period.
							startIds.retainAll(endIds);
							if (!startIds.contains(periodObj.getLong("id"))) {
								getModel().setValue("epm_periodmembertree", startDync.getLong("id"));
								getView().updateView();
							}
						} else if (CollectionUtils.isNotEmpty(startIds)) {
							if (!startIds.contains(periodObj.getLong("id"))) {
								getModel().setValue("epm_periodmembertree", startDync.getLong("id"));
								getView().updateView();
							}
						} else if (CollectionUtils.isNotEmpty(endIds)) {
							// Only an end bound exists, so an out-of-range period falls back to
							// the end period.
							if (!endIds.contains(periodObj.getLong("id"))) {
								getModel().setValue("epm_periodmembertree", endDync.getLong("id"));
								getView().updateView();
							}
						}
					}
				}
				// Runs after every selection, so a spread model cached during the period reset is
				// written to the tab cache.
				destory();
			}
		});
	}

	/**
	 * Instances are Java-serialized, so any non-null positioninfo and basepoint must be
	 * serializable too. isOnlyOneRowCol is not set by the constructor and starts false.
	 */
	static class MatchBaseInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		private PositionInfo positioninfo;

		private BasePointInfo basepoint;

		private List<Integer> rowOrcols = new ArrayList<>();

		private boolean isOnlyOneRowCol = false;

		public MatchBaseInfo(PositionInfo positioninfo, BasePointInfo basepoint, List<Integer> rowOrcols) {
			super();
			this.positioninfo = positioninfo;
			this.setBasepoint(basepoint);
			this.rowOrcols = rowOrcols;
		}

		public PositionInfo getPositioninfo() {
			return positioninfo;
		}

		public void setPositioninfo(PositionInfo positioninfo) {
			this.positioninfo = positioninfo;
		}

		public BasePointInfo getBasepoint() {
			return basepoint;
		}

		public final void setBasepoint(BasePointInfo basepoint) {
			this.basepoint = basepoint;
		}


		public List<Integer> getRowOrcols() {
			return rowOrcols;
		}

		public void setRowOrcols(List<Integer> rowOrcols) {
			this.rowOrcols = rowOrcols;
		}

		public boolean isOnlyOneRowCol() {
			return isOnlyOneRowCol;
		}

		public void setOnlyOneRowCol(boolean isOnlyOneRowCol) {
			this.isOnlyOneRowCol = isOnlyOneRowCol;
		}

	}
}
