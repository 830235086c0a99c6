/*
 * Drives a difference-analysis form: a spreadsheet whose rows are members of a row dimension
 * (Account unless the manager holds another), whose columns come from an analysis scheme's data
 * and formula columns, optionally crossed with a switchable column dimension (BudgetPeriod, Entity
 * or AuditTrail), while the remaining dimensions are fixed by page F7 fields. Form events (new
 * data, property changes, clicks, F7 callbacks, drag and drop) update the model and cache, then
 * refreshSpread rebuilds the spread manager, sends the sheet as compressed JSON to the spread
 * control and fills the viewed cells through virtualModelCallBack. State survives requests only in
 * cache keys and a big cache; instance fields are lazily refilled copies. An edit mode lets
 * dimensions be dragged between a pool and the scheme's column cards.
 */
package kd.epm.eb.formplugin.analyze;

import com.fasterxml.jackson.databind.JavaType;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.MessageConstant;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.analyze.command.CollapseChildCommand;
import kd.epm.eb.formplugin.analyze.command.DataUnitChangeCommand;
import kd.epm.eb.formplugin.analyze.command.DrillColDimCommand;
import kd.epm.eb.formplugin.analyze.command.ExpandChildCommand;
import kd.epm.eb.formplugin.analyze.command.HideShowEmptyRowsCommand;
import kd.epm.eb.formplugin.analyze.command.RefreshCellDataCommand;
import kd.epm.eb.formplugin.analyze.command.ShowFormCommand;
import kd.epm.eb.formplugin.analyze.command.SwitchColDimensionCommand;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.Shortcut;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.spreadmanager.DiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.DiffAnalyzeSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * Acts as form plugin, spread listener, click listener and F7 listener at once. Most instance
 * fields are per-request copies that are lazily refilled from cache keys, so any change that must
 * outlive the request has to be written back through setCache, cacheSchemeDims, cacheSpreadManager
 * or cacheEntryDimensionViews.
 */
public class DiffAnalyzePlugin extends AbstractFormPlugin
        implements ISpreadBaseSupport, SpreadActionListener, ClickListener,
        BeforeF7SelectListener, AfterF7SelectListener, EbMembPerm, IDiffAnalyzePlugin, DiffAnalyzeMenuActions, DiffAnalyzePluginConstant {

    private static final Log log = LogFactory.getLog(DiffAnalyzePlugin.class);

    /**
     * Page F7 keys for the ten preset dimensions plus nine customize slots; cacheF7KeyDimMap
     * assigns custom dimensions to these slots in list order. refreshPageViewPanel hides all of
     * them first and shows only those mapped to current page dimensions, and
     * getCommonDimemsionViews looks up a cached '<key>viewId' for each.
     */
    private final static String[] F7_KEYS_PAGE = new String[]{"ebf7_entity_p", "ebf7_account_p", "ebf7_metric_p", "ebf7_budgetperiod_p",
            "ebf7_changetype_p", "ebf7_internalcompany_p", "ebf7_currency_p", "ebf7_audittrail_p", "ebf7_version_p", "ebf7_datatype_p",
            "ebf7_customize1_p", "ebf7_customize2_p", "ebf7_customize3_p", "ebf7_customize4_p", "ebf7_customize5_p",
            "ebf7_customize6_p", "ebf7_customize7_p", "ebf7_customize8_p", "ebf7_customize9_p"};

    /**
     * The same slots with the _p1 suffix, used inside entryentity1 rows where each data column
     * picks its own member for a dimension marked _SECOND_PAGE; refreshPageViewPanle2 hides all of
     * them on every row before showing the keys the scheme actually uses.
     */
    private final static String[] F7_KEYS_PAGE1 = new String[]{"ebf7_entity_p1", "ebf7_account_p1", "ebf7_metric_p1", "ebf7_budgetperiod_p1",
            "ebf7_changetype_p1", "ebf7_internalcompany_p1", "ebf7_currency_p1", "ebf7_audittrail_p1", "ebf7_version_p1", "ebf7_datatype_p1",
            "ebf7_customize1_p1", "ebf7_customize2_p1", "ebf7_customize3_p1", "ebf7_customize4_p1", "ebf7_customize5_p1",
            "ebf7_customize6_p1", "ebf7_customize7_p1", "ebf7_customize8_p1", "ebf7_customize9_p1"};

    /**
     * Dimension F7 fields of the scheme-editing card entry entryentity. There is no col_account
     * entry, so Account is never offered as a per-column choice here. In edit mode these become
     * draggable, and new or reloaded rows hide all of them before showing only the scheme
     * dimensions.
     */
    private static final String[] F7_KEYS_CARD = new String[]{"col_entity", "col_budgetperiod", "col_audittrail", "col_version", "col_currency", "col_datatype",
            "col_internalcompany", "col_metric", "col_changetype", "col_customize1", "col_customize2", "col_customize3",
            "col_customize4", "col_customize5", "col_customize6", "col_customize7", "col_customize8", "col_customize9"};

    /**
     * Hands out the shared static array itself, so callers must not write into it.
     */
    public static String[] getF7KeysCard() {
        return F7_KEYS_CARD;
    }

    /**
     * Multi-select fields for the three switchable column dimensions; a click on one opens the
     * range F7 in click, and refreshPageViewPanel shows only the one that matches the current
     * column dimension.
     */
    private static final String[] MULTI_SELECT_KEYS = new String[]{"ebf7_budgetperiod_multi", "ebf7_entity_multi", "ebf7_audittrail_multi"};

    /**
     * Created on first use by getspreadContainer and bound to the control named by getSpreadKey.
     */
    private SpreadContainer spreadContainer = null;

    /**
     * Last cell selection; restored from the 'spread_selector_cache_key' cache by
     * getSpreadSelector and written back by setSpreadSelector.
     */
    private SpreadSelector spreadSelector = null;

    /**
     * Working copy of the sheet model; getSpreadManager reloads it from the big cache, and changes
     * made in a request are lost unless cacheSpreadManager runs afterwards.
     */
    private IDiffAnalyzeSpreadManager spreadManager = null;

    /**
     * Second-page map, dimension number to and from 'ebf7_<ctrl>_p1'; always filled together with
     * the other three key maps by cacheF7KeyDimMap.
     */
    private Map<String, String> f7KeyDimMap2 = null;

    /**
     * Dimension number to display name, used for F7 captions, empty tips and pool labels.
     */
    private Map<String, String> dimNamesMap = null;

    /**
     * Dimension number to control fragment and back in one map, for example Entity to entity and a
     * custom dimension to customize1.
     */
    private Map<String, String> dimCtrlKeyMap = null;

    /**
     * Read through getF7KeyDimMap, because it stays null until cacheF7KeyDimMap fills it from
     * cache or from the dataset's dimensions.
     */
    private Map<String, String> f7KeyDimMap = null; //ctrlKey <-> dimNumber

    /**
     * Dimensions of the current dataset, loaded once per plugin instance by getAllDimension.
     */
    private List<Dimension> allDims = null;

    /**
     * Dimension number to view id; seeded from the dataset's business model by
     * initDimensionViewsFromDataSet or from a 'dimemsionViews' form parameter, and otherwise taken
     * from the spread manager.
     */
    private Map<String, Long> dimemsionViews = null;

    // <固定数值列, 维度等级关联>
    private Map<String, Long> entryDimemsionViews = null;

    /**
     * Entry id to column name for data columns only, with colNameIndexMap as the reverse; both are
     * mirrored in cache by cacheColIndexNameMap.
     */
    private Map<String, String> colIndexNameMap = null;

    private Map<String, String> colNameIndexMap = null;

    /**
     * Memo of the scheme's configJson; it must be cleared together with the cached scheme, as
     * clearCachedSchemeConfig does, or it would keep describing the previous scheme.
     */
    private String configInfo = null;

    /**
     * Set by cellClick once the admin-mode check reports a result; from then on groupNodeChange
     * does nothing in this instance.
     */
    private boolean isAdminMode = false;

    /**
     * Drag sources in the page panel that customEvent accepts as dimensions to add to the scheme
     * columns.
     */
    private static String[] PAGE_F7 = new String[]{"ebf7_page_entity", "ebf7_page_budgetperiod", "ebf7_page_audittrail"};

    /**
     * Lower-case numbers of the dimensions that have page multi-select controls instead of 'text_'
     * pool items; initSchemeDimpool and setMultiSelectMembers branch on membership.
     */
    private static String[] MUL_DIM = new String[]{"entity", "budgetperiod", "audittrail"};

    /**
     * Member permission cache, built on first use by getMemberPerm.
     */
    private IMemberPermCache memberPerm;

    /**
     * The spread action service is registered during initialize, bound to this plugin and the
     * 'report' spread key, so spread actions of that control reach this plugin.
     */
    @Override
    public void initialize() {
        super.initialize();
        initService();
    }

    public void initService() {
        this.getView().addService(ISpreadAction.class, new SpreadJsAction(this, getSpreadKey()));
    }

    /**
     * After the interface's default handling, rows of disabled members without values are hidden
     * again; once admin mode was detected the node change is ignored entirely.
     */
    @Override
    public void groupNodeChange(Object param) {
        if (isAdminMode) {
            return;
        }
        DiffAnalyzeMenuActions.super.groupNodeChange(param);
        hideDisableMemberEmptyRowCols();
    }

    /**
     * Startup order matters: form parameters are copied into cache first, then the model id is
     * resolved, dimension views, page panel and sheet are built, and saved column widths restored.
     * The page panel must precede refreshSpread because getCommonDimension reads the page F7
     * values it sets.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        handleFormShowParam();

        // A model id passed as form parameter wins; otherwise the user's last chosen model is
        // used.
        Long modelId = IDUtils.toLong(this.getCache("KEY_MODEL_ID"));
        if (IDUtils.isNull(modelId)) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
        }
        // Without a model nothing else can load, so the content panel is hidden and startup stops
        // here.
        if (IDUtils.isNull(modelId)) {
            this.getView().setVisible(false, "maincontentpanel");
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择体系。", "DiffAnalyzePlugin_0", "epm-eb-formplugin", new Object[]{}));
            return;
        }
        setControlVisible(isEditSchemeMode());
        // getModelId reads the cache, not the field, so the id is stored in both.
        this.getModel().setValue("model", modelId);
        this.setCache("KEY_MODEL_ID", modelId.toString());
        // The dataset's views are loaded first; setEntityViewId2DimensionViews then overrides only
        // the Entity view from the scheme, so swapping these two calls would lose that override.
        this.initDimensionViewsFromDataSet();
        setEntityViewId2DimensionViews();
        // Sets the page F7 values and the second-page rows that the following refreshSpread reads.
        refreshPageViewPanel();
        refreshSpread();
        setUserDefinedRowColSize();
        this.getView().updateView();

        // A form opened as shared (any isFormEnjoy parameter) locks the dataset as well as the
        // model.
        if (isFormEnjoy()) {
            this.getView().setEnable(false, new String[]{"dataset", "model"});
        } else {
            this.getView().setEnable(false, "model");
        }
        ReportHelper.setLongNameNumDisVisible(this.getModelId(),this.getView());
    }

    /**
     * Applies the scheme's saved EntityviewId; zero or missing leaves all views as they are. The
     * id goes into both entity F7 view caches, the spread manager's map and the local map, and the
     * manager is cached so the change survives this request.
     */
    private void setEntityViewId2DimensionViews() {
        long viewId = 0;
        if (StringUtils.isNotEmpty(getSchemeConfigInfo())) {
            Map<String, String> config = SerializationUtils.fromJsonString(this.getSchemeConfigInfo(), Map.class);
            if (config != null) {
                viewId = IDUtils.toLong(config.get("EntityviewId"));
            }
        }
        if (IDUtils.isNotEmptyLong(viewId)) {
            if (getSpreadManager() != null) {
                this.setCache("ebf7_entity_pviewId", IDUtils.toString(viewId));
                this.setCache("ebf7_entity_multiviewId", IDUtils.toString(viewId));
                this.getSpreadManager().getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), viewId);
                this.getDimensionViews().put(SysDimensionEnum.Entity.getNumber(), viewId);
                cacheSpreadManager();
            }
        }
    }


    /**
     * Hides value-area rows whose row member is disabled and whose value cells are all null, and
     * also rows that have no row member at all. Example: rows 2 to 5, row 3 a disabled member with
     * only null values, row 4 without member: rows 3 and 4 are hidden. Rows are only hidden here,
     * never shown again.
     */
    public void hideDisableMemberEmptyRowCols() {
        spreadManager = this.getSpreadManager();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        if (sheet != null) {
            List<List<ECell>> table = sheet.getTable();
            List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();
            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();
            Set<Integer> rows = new HashSet<>(16);
            Set<Integer> notDisableRows = new HashSet<>(16);
            // rowCellDimMembers is indexed by sheet row, so it has to cover every row up to
            // getRealMaxRows.
            for (int i = rStart; i < rEnd; i++) {
                rows.add(i);
                DiffCellDimMember diffCellDimMember = rowCellDimMembers.get(i);
                if (diffCellDimMember != null) {
                    Member member = modelCache.getMember(diffCellDimMember.getDimNumber(), diffCellDimMember.getMemNumber());
                    if (member.isDisable()) {
                        // One non-null value anywhere in the value columns keeps a disabled
                        // member's row visible; the loop stops at the first one.
                        for (int j = cStart; j < cEnd; j++) {
                            List<ECell> cells = table.get(i);
                            if (cells != null && cells.get(j) != null && cells.get(j).getValue() != null) {
                                notDisableRows.add(i);
                                break;
                            }
                        }
                    } else {
                        notDisableRows.add(i);
                    }
                }
            }
            // What remains are rows with a disabled, empty member or no member.
            rows.removeAll(notDisableRows);
            this.getspreadContainer().setRowsVisible(Lists.newArrayList(rows), false);
        }
    }


    /**
     * Copies optional form parameters: the model id into cache, dataset and scheme into the model
     * fields, default members and dimension views into fields. Parameters that are absent leave
     * the current state untouched.
     */
    protected void handleFormShowParam() {
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(modelId)) {
            this.setCache("KEY_MODEL_ID", modelId);
        }
        String datasetId = (String) this.getView().getFormShowParameter().getCustomParam("eb_dataset");
        if (StringUtils.isNotEmpty(datasetId)) {
            this.getModel().setValue("dataset", Long.valueOf(datasetId));
        }
        String schemeId = (String) this.getView().getFormShowParameter().getCustomParam("eb_diffanalyzescheme");
        if (StringUtils.isNotEmpty(schemeId)) {
            this.getModel().setValue("analyzescheme", Long.valueOf(schemeId));
        }
        String defaultDimMember_str = (String) this.getFormShowParameter("defaultDimMember");
        if (defaultDimMember_str != null) {
            defaultDimMember = SerializationUtils.fromJsonString(defaultDimMember_str, Map.class);
        }
        String dimemsionViews_str = (String) this.getFormShowParameter("dimemsionViews");
        if (dimemsionViews_str != null) {
            // The map type is built explicitly so Jackson yields Long values; a raw Map would
            // produce Integer for small numbers and break later reads typed as Map<String, Long>.
            JavaType javaType = JSONUtils.getMapper().getTypeFactory().constructMapType(Map.class, String.class, Long.class);
            dimemsionViews = JSONUtils.parse(dimemsionViews_str, javaType);
        }
    }

    /**
     * A missing cache value counts as not editing.
     */
    protected boolean isEditSchemeMode() {
        return "true".equals(this.getCache("IS_EDIT_SCHEME_MODE"));
    }

    /**
     * Both panels accept drops and each pool item and card F7 can be dragged; the resulting 'drop'
     * events arrive in customEvent.
     */
    protected void setControlDraggable() {
        this.getControl("colconfigpanel").setDroppable(true);
        this.getControl("dimpoolpanel").setDroppable(true);
        ((Container) this.getControl("dimpoolpanel")).getItems().forEach(item -> {
            item.setDraggable(true);
        });
        for (String key : F7_KEYS_CARD) {
            this.getControl(key).setDraggable(true);
        }
    }

    /**
     * A null set removes the cached value, which makes getSchemeDims rebuild the set from the
     * scheme config next time.
     */
    private void cacheSchemeDims(Set<String> schemeDims) {
        if (schemeDims != null) {
            this.setCache("schemeDims", SerializationUtils.toJsonString(schemeDims));
        } else {
            this.setCache("schemeDims", null);
        }
    }

    /**
     * Returns the cached set when present; otherwise collects from every analysis column the
     * dimension keys whose value is _SECOND_PAGE or a non-null member, skipping _DIMVIEW_ keys.
     * Example: metas {Version: V1, Entity: _SECOND_PAGE, _DIMVIEW_Entity: 7, Currency: null} give
     * {Version, Entity}. Each call returns a freshly deserialized set, so callers that edit it
     * must call cacheSchemeDims.
     */
    @Override
    public Set<String> getSchemeDims() {
        String str = this.getCache("schemeDims");
        if (str != null) {
            return SerializationUtils.fromJsonString(str, Set.class);
        }
        DiffAnalyzeScheme scheme = getSchemeConfig();
        Set<String> schemeDims = new HashSet<>(16);
        if (scheme == null) {
            return schemeDims;
        } else {
            for (DiffAnalyzeScheme.DiffAnalyzeColumn diffAnalyzeColumn : scheme.getAnalyzeColumns()) {
                for (Map.Entry<String, String> entry : diffAnalyzeColumn.getDataRow().getMetas().entrySet()) {
                    if ("_SECOND_PAGE".equals(entry.getValue()) || (entry.getValue() != null && !entry.getKey().startsWith("_DIMVIEW_"))) {
                        schemeDims.add(entry.getKey());
                    }
                }
            }
            this.setCache("schemeDims", SerializationUtils.toJsonString(schemeDims));
            return schemeDims;
        }
    }

    /**
     * The two groups are shown inversely: editing controls in edit mode, the analysis toolbar,
     * page panels and selectors otherwise.
     */
    protected void setControlVisible(boolean isEditSchemeMode) {
        this.getView().setVisible(isEditSchemeMode, "colconfigpanel", "dimpoolpanel", "btn_savescheme", "btn_saveschemeas", "btn_canceleditscheme", "metricdisplay");
        this.getView().setVisible(!isEditSchemeMode, "dimspanel", "entryentity1panel",
                "btn_editscheme", "btn_bywhichdim", "btn_refresh", "model", "analyzescheme", "floatmenuitemap");
    }


    /**
     * Besides the F7 listeners for model, dataset, scheme and the three F7 key sets, registers
     * clicks for the multi-select fields, buttons and page items, and a spread shortcut named
     * pageCacheQuery on key P.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain", "floatmenuap");
        PluginUtils.registerF7Listener(new String[]{"model", "dataset", "analyzescheme"}, true, false, this);
        PluginUtils.registerF7Listener(F7_KEYS_PAGE, true, true, this);
        PluginUtils.registerF7Listener(F7_KEYS_PAGE1, true, true, this);
        PluginUtils.registerF7Listener(F7_KEYS_CARD, true, true, this);
        this.addClickListeners(MULTI_SELECT_KEYS);
        this.addClickListeners("btn_ok", "btn_cancel", "editcol", "account_range",
                "ebf7_page_entity", "ebf7_page_budgetperiod", "ebf7_page_audittrail", "moveup", "movedown");
        getspreadContainer().setShortcutKey(new Shortcut("pageCacheQuery", "P", true, true, true, false));
    }


    /**
     * Moves one dimension between the pool and the scheme columns. dimKey is the control fragment
     * (entity, customize2), turned into a dimension number through dimCtrlKeyMap. Adding hides the
     * pool item and page multi-select and shows the card F7 in every col_type 0 row; removing does
     * the opposite. The card value is cleared either way, then the scheme dimension set is updated
     * and cached again.
     */
    private void addOrRemoveSchemeDims(String dimKey, boolean isAdd) {
        if (dimKey == null) {
            return;
        }
        this.getView().setVisible(!isAdd, "text_" + dimKey, "ebf7_page_" + dimKey);
        CardEntry cardEntry = this.getView().getControl("entryentity");
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
        modelCacheHelper = this.getModelCacheHelper();
        if (dynamicObjects != null) {
            String dimNumber = getDimCtrlKeyMap().get(dimKey);
            int size = dynamicObjects.size();
            for (int i = 0; i < size; i++) {
                // Only col_type 0 rows carry dimension F7s; formula rows are left alone.
                if (dynamicObjects.get(i).getInt("col_type") == 0) {
                    cardEntry.setChildVisible(isAdd, i, new String[]{"col_" + dimKey});
                    this.getModel().setValue("col_" + dimKey, null, i);
                }
            }
            // getSchemeDims returns a copy, so the edited set has to be cached explicitly
            // afterwards.
            Set<String> schemeDims = getSchemeDims();
            if (schemeDims == null) {
                return;
            }
            if (isAdd) {
                schemeDims.add(dimNumber);
            } else {
                schemeDims.remove(dimNumber);
            }
            cacheSchemeDims(schemeDims);
        }
    }

    /**
     * Every toolbar item except btn_exit first runs verify, which throws when model, dataset or
     * scheme is missing, and check, which opens a closing tip when the scheme was deleted or its
     * share withdrawn. Exit skips both so the form can always be left.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        final String key = evt.getItemKey();
        if (!"btn_exit".equals(key)) {
            verify();
            if (this.check()) {
                return;
            }
        }
        switch (key) {
            case "btn_refresh":
                refreshSpread();
                this.resetColDrilled();
                break;
            case "btn_bybudgetperiod":
            case "btn_byentity":
            case "btn_byaudittrail":
                switchColDimension(key);
                this.resetColDrilled();
                break;
            case "floatmenuitemap":
                hideshowPageDimPanel();
                break;
            case "btn_savescheme":
            case "btn_saveschemeas":
                // validescheme is true when Entity, BudgetPeriod and AuditTrail all sit in the
                // scheme columns, which would leave no column dimension; saving is refused in that
                // case.
                if (validescheme()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("组织、线索、预算期间不允许同时放在列维。", "DiffAnalyzePlugin_41", "epm-eb-formplugin", new Object[]{}));
                } else {
                    new ShowFormCommand(key).execute(this);
                }
                break;
            case "btn_editscheme":
                onOffEditSchemeMode(true);
                break;
            case "btn_canceleditscheme":
                onOffEditSchemeMode(false);
                break;
            // Takes the Account member in column 0 of the selected row as the new root;
            // getTopItems prefers this cached root over the scheme's TOP_ITEMS, and the rebuild
            // shows only that member.
            case "btn_setaccountroot":
                if (getSpreadSelector() != null) {
                    int row = getSpreadSelector().getStartRow();
                    DiffCellDimMember diffCellDimMember = this.getCellDimMember(row, 0);
                    if (diffCellDimMember != null && SysDimensionEnum.Account.getNumber().equals(diffCellDimMember.getDimNumber())) {
                        setAccountRoot(diffCellDimMember.getMemNumber());
                        this.refreshSpread();
                    } else {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("请选择一个科目维度成员。", "DiffAnalyzePlugin_36", "epm-eb-formplugin", new Object[]{}));
                        return;
                    }
                }
                break;
            case "btn_clearaccountroot":
                // Clearing the root makes getTopItems fall back to the scheme's TOP_ITEMS.
                setAccountRoot(null);
                this.refreshSpread();
                break;
            case "btn_hideemptyrows":
            case "btn_showemptyrows":
                new HideShowEmptyRowsCommand(key).execute(this);
                break;
            case "btn_unit0":
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit8":
                new DataUnitChangeCommand(key).execute(this);
                break;
            // The display type only takes effect in invokeSpreadJson, which passes
            // getMemberDisplayType to the spread manager; hence each of these buttons forces a
            // full refresh.
            case "show_dimname":
                this.cacheMemberDisplayType(MemberDisplayTypeEnum.NAME.getIndex());
                this.refreshSpread();
                break;
            case "show_dimnumber":
                this.cacheMemberDisplayType(MemberDisplayTypeEnum.NUMBER.getIndex());
                this.refreshSpread();
                break;
            case "show_dimnamenumber":
                this.cacheMemberDisplayType(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex());
                this.refreshSpread();
                break;
            case "btn_showsimname":
                this.cacheMemberDisplayType(MemberDisplayTypeEnum.SIMPLENAME.getIndex());
                this.refreshSpread();
                break;
            case "btn_showsimnamenum":
                this.cacheMemberDisplayType(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex());
                this.refreshSpread();
                break;
            case "btn_showlongnumber":
                this.cacheMemberDisplayType(MemberDisplayTypeEnum.LONGNUMBER.getIndex());
                this.refreshSpread();
                break;
            case "btn_showlongname":
                this.cacheMemberDisplayType(MemberDisplayTypeEnum.LONGNAME.getIndex());
                this.refreshSpread();
                break;
            case "btn_showlongnamenum":
                this.cacheMemberDisplayType(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex());
                this.refreshSpread();
                break;
            // refreshMetas must run first so per-column _SECOND_PAGE placeholders carry the
            // members chosen in entryentity1; canRefreshCellData blocks expansion while any is
            // still unset.
            case "btn_expendrow": {
                SpreadSelector selector = this.getSpreadSelector();
                if (selector != null) {
                    DiffAnalyzeScheme scheme = this.refreshMetas(getSchemeConfig());
                    if (canRefreshCellData(scheme)) {
                        new ExpandChildCommand(selector.getStartRow(), RangeEnum.ALL_EXCLUDE.getIndex(), this.getSpreadManager(), scheme).execute(this);
                    }
                }
            }
            break;
            case "btn_shrinkrow": {
                SpreadSelector selector = this.getSpreadSelector();
                if (selector != null) {
                    // Collapsing only removes rows that were already built, so no scheme metas are
                    // needed.
                    new CollapseChildCommand(selector.getStartRow(), this.getSpreadManager(), getspreadContainer()).execute(this);
                }
            }
            break;
            case "btn_exit":
                // Asks the control for column widths; the answer arrives in cacheColumnsWidth,
                // which saves them and then closes the form.
                this.getUserDefinedRowColSize();
                break;
            case "metricdisplay":
                new ShowFormCommand(key).execute(this);
                break;
            case "btn_export":
                this.exportSpread();
                break;
            default:
                break;
        }
    }

    /**
     * Stored as the enum index in the page cache and read back by getMemberDisplayType.
     */
    private void cacheMemberDisplayType(int memberDisplayType) {
        this.getPageCache().put("MemberDisplayType", String.valueOf(memberDisplayType));
    }

    /**
     * NAME is the default until one of the display buttons is pressed.
     */
    private int getMemberDisplayType() {
        String str = this.getPageCache().get("MemberDisplayType");
        if (str != null) {
            return Integer.parseInt(str);
        } else {
            return MemberDisplayTypeEnum.NAME.getIndex();
        }
    }

    /**
     * The flag is cached before anything else so isEditSchemeMode already reports the new state to
     * later calls. Entering reloads the saved scheme from the database, rebuilds the card entry
     * and the dimension pool and makes them draggable; leaving hides the second-page panel when no
     * dimension is fixed by columns and relabels the column-dimension button.
     */
    protected void onOffEditSchemeMode(boolean isOn) {
        this.setCache("IS_EDIT_SCHEME_MODE", Boolean.toString(isOn));
        this.setControlVisible(isOn);
        if (isOn) {
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue("analyzescheme");
            if (dynamicObject == null) {
                throw new KDBizException(ResManager.loadKDString("请选择分析方案。",
                        "DiffAnalyzePlugin_7", "epm-eb-formplugin", new Object[]{}));
            }
            DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(dynamicObject.getLong("id")), "eb_diffanalyzescheme");
            if (object == null) {
                throw new KDBizException(ResManager.loadKDString("未找到相关数据，请退出重试",
                        "DiffAnalyzePlugin_17", "epm-eb-formplugin", new Object[]{}));
            }
            Set<String> schemeDims = displaySchemeConfig(object);
            initSchemeDimpool(schemeDims);
            cacheSchemeDims(schemeDims);
            setControlDraggable();
        } else {
            Set<String> schemeDims = this.getSchemeDims();
            if (schemeDims == null || schemeDims.isEmpty()) {
                this.getView().setVisible(false, "entryentity1panel");
            }
            updateByWhichDimLabel(this.getCurrentColDimension());
        }
    }

    /**
     * Decides which pool items to show. A scheme dimension in MUL_DIM hides its page multi-select,
     * any other hides its 'text_<ctrl>' item. Pool text items without a known control fragment,
     * such as unused customize slots, are hidden too. Custom items always get the dimension name,
     * preset items only when the language is not zh_CN. Hiding runs after showing, so a key in
     * both sets ends hidden: Version in the scheme puts text_version in both and it stays hidden.
     */
    protected void initSchemeDimpool(Set<String> schemeDims) {
        dimNamesMap = getDimNamesMap();
        dimCtrlKeyMap = this.getDimCtrlKeyMap();
        dimNamesMap = this.getDimNamesMap();
        Set<String> invisible_dimKeys = new HashSet<>(16);
        Set<String> visible_dimKeys = new HashSet<>(16);
        if (schemeDims != null) {
            for (String schemeDim : schemeDims) {
                if (Arrays.asList(MUL_DIM).contains(schemeDim.toLowerCase())) {
                    invisible_dimKeys.add("ebf7_page_" + schemeDim.toLowerCase());
                    continue;
                }
                if (StringUtils.isNotEmpty(dimCtrlKeyMap.get(schemeDim))) {
                    invisible_dimKeys.add("text_" + dimCtrlKeyMap.get(schemeDim));
                } else {
                    invisible_dimKeys.add("text_" + schemeDim.toLowerCase());
                }
            }
        }
        ((Container) this.getControl("dimpoolpanel")).getItems().forEach(item -> {
            // A text item counts only when its suffix, such as version or customize3, is a key of
            // dimCtrlKeyMap.
            if (item.getKey().startsWith("text_") && !dimCtrlKeyMap.containsKey(item.getKey().replaceAll("text_", ""))) {
                invisible_dimKeys.add(item.getKey());
            } else {
                visible_dimKeys.add(item.getKey());
            }
        });
        String customDim = "text_customize";
        Set<String> visible_dimKeys_custom = new HashSet<>(16);
        Set<String> visible_dimKeys_common = new HashSet<>(16);
        visible_dimKeys.forEach(k -> {
            if (k.startsWith(customDim)) {
                visible_dimKeys_custom.add(k);
            } else if (k.startsWith("text_")) {
                visible_dimKeys_common.add(k);
            }
        });
        if (visible_dimKeys_custom.size() > 0) {
            visible_dimKeys_custom.forEach(k -> {
                getModel().setValue(k, dimNamesMap.get(dimCtrlKeyMap.get(k.replaceAll("text_", ""))));
            });
            this.getView().updateView("dimpoolpanel");
        }
        // Preset items keep their designed caption under zh_CN and get the dimension name in any
        // other language.
        Lang lang = RequestContext.getOrCreate().getLang();
        if (Lang.zh_CN != lang) {
            if (visible_dimKeys_common.size() > 0) {
                visible_dimKeys_common.forEach(k -> {
                    getModel().setValue(k, dimNamesMap.get(dimCtrlKeyMap.get(k.replaceAll("text_", ""))));
                });
                this.getView().updateView("dimpoolpanel");
            }
        }
        this.getView().setVisible(true, visible_dimKeys.toArray(new String[]{}));
        this.getView().setVisible(false, invisible_dimKeys.toArray(new String[]{}));
    }

    /**
     * Guards deletion of a col_type 0 column, checking only the first selected row. It is refused
     * when any formula column's expression contains its id, or when no other col_type 0 row would
     * remain. Throwing the business exception stops the deletion.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        if (e.getEntryProp() != null && "entryentity".equals(e.getEntryProp().getName())) {
            if (e.getRowIndexs() != null && e.getRowIndexs().length > 0) {
                int row = e.getRowIndexs()[0];
                DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
                if (dynamicObjects != null && dynamicObjects.size() > row) {
                    DynamicObject dynamicObject = dynamicObjects.get(row);
                    if (dynamicObject != null && dynamicObject.getInt("col_type") == 0) {
                        if (checkColReference(dynamicObject.getString("id"))) {
                            throw new KDBizException(ResManager.loadKDString("列已被表达式引用不允许删除。", "DiffAnalyzePlugin_34", "epm-eb-formplugin", new Object[]{}));
                        } else {
                            boolean hasDataRow = false;
                            int size = dynamicObjects.size();
                            for (int i = 0; i < size; i++) {
                                // Any other col_type 0 row suffices; the row being deleted is
                                // skipped.
                                if (i != row && dynamicObjects.get(i).getInt("col_type") == 0) {
                                    hasDataRow = true;
                                    break;
                                }
                            }
                            if (!hasDataRow) {
                                throw new KDBizException(ResManager.loadKDString("方案中至少应存在一个数据列。", "DiffAnalyzePlugin_31", "epm-eb-formplugin", new Object[]{}));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Column ids changed, so the id and name maps are dropped and rebuilt on the next
     * getColIndexNameMap.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        this.clearCacheColIndexNameMap();
    }

    /**
     * Toggles the page dimension panel; an empty cache value counts as shown, so the first press
     * hides it. Does nothing in edit mode, where the panel is hidden anyway.
     */
    private void hideshowPageDimPanel() {
        if (isEditSchemeMode()) {
            return;
        }
        String isShow = this.getCache("SHOW_F7_PANEL");
        if (StringUtils.isEmpty(isShow) || isShow.equalsIgnoreCase("1")) {
            this.getView().setVisible(false, "dimspanel");
            this.setCache("SHOW_F7_PANEL", "0");
        } else {
            this.getView().setVisible(true, "dimspanel");
            this.setCache("SHOW_F7_PANEL", "1");
        }
    }

    /**
     * Remembers which entry grid operation runs so afterAddRow can tell a new data column from a
     * new formula column; any other operation clears it so unrelated row additions are ignored.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object opSource = args.getSource();
        if (opSource instanceof EntryGridOperate) {
            this.setCache("opKey", ((EntryGridOperate) opSource).getOperateKey());
        } else {
            this.setCache("opKey", null);
        }
    }

    /**
     * For move up and move down, cancels with a tip when a selected row is already at the edge.
     * Example: three rows, rows 1 and 2 selected, move down: the highest index 2 is at least 3 -
     * 1, so the click is cancelled.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        AdminModelUtil.checkAdminModeBeforeClick(evt, getModelId(), this.getView());
        if (evt.getSource() instanceof Button) {
            String opKey = ((Button) evt.getSource()).getOperationKey();
            boolean moveEntryDown = "moveentrydown".equals(opKey);
            boolean moveEntryUp = "moveentryup".equals(opKey);
            if (moveEntryDown || moveEntryUp) {
                int[] rowIndexs = ((CardEntry) getControl("entryentity")).getSelectRows();
                if (rowIndexs != null && rowIndexs.length > 0) {
                    if (moveEntryDown && Arrays.stream(rowIndexs).max().getAsInt() >= getModel().getEntryRowCount("entryentity") - 1) {
                        this.getView().showTipNotification(MessageConstant.getSELECT_LAST());
                        evt.setCancel(true);
                    } else if (moveEntryUp && Arrays.stream(rowIndexs).min().getAsInt() <= 0) {
                        this.getView().showTipNotification(MessageConstant.getSELECT_FIRST());
                        evt.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * Turns the clicked button into a dimension number and makes it the column dimension, expanded
     * to direct children. Entity copies the page entity view into the multi-select view cache so
     * column members use the same view. Nothing happens when the manager has no column dimension.
     */
    private void switchColDimension(String key) {
        String dimNumber = null;
        spreadManager = this.getSpreadManager();
        if (spreadManager != null && spreadManager.getColDimension() != null) {
            switch (key) {
                case "btn_bybudgetperiod":
                    dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                    break;
                case "btn_byentity":
                    dimNumber = SysDimensionEnum.Entity.getNumber();
                    this.setCache("ebf7_entity_multiviewId", this.getCache("ebf7_entity_pviewId"));
                    break;
                case "btn_byaudittrail":
                    dimNumber = SysDimensionEnum.AuditTrail.getNumber();
                    break;
                default:
                    dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                    break;
            }
            // The command changes the manager; refreshSpread then rebuilds the sheet from it, and
            // the context menus and button label follow.
            new SwitchColDimensionCommand(dimNumber, dimNumber, RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), this.getSpreadManager()).execute(this);
            this.refreshSpread();
            this.setContextMenus();
            updateByWhichDimLabel(dimNumber);
        }
    }

    /**
     * Unknown numbers get the period label, the same text as BudgetPeriod.
     */
    private String getLabel(String dimNumber) {
        String label = null;
        switch (dimNumber) {
            case "BudgetPeriod":
                label = ResManager.loadKDString("按期间", "DiffAnalyzePlugin_8", "epm-eb-formplugin", new Object[]{});
                break;
            case "Entity":
                label = ResManager.loadKDString("按组织", "DiffAnalyzePlugin_9", "epm-eb-formplugin", new Object[]{});
                break;
            case "AuditTrail":
                label = ResManager.loadKDString("按线索", "DiffAnalyzePlugin_10", "epm-eb-formplugin", new Object[]{});
                break;
            default:
                label = ResManager.loadKDString("按期间", "DiffAnalyzePlugin_8", "epm-eb-formplugin", new Object[]{});
                break;
        }
        return label;
    }

    /**
     * Shows the column-dimension button only for BudgetPeriod, Entity or AuditTrail and sets its
     * text, only under the zh_CN key. Each 'btn_by<dim>' item is hidden when the scheme columns
     * already use that dimension, which matches the choices getCurrentColDimension can make.
     */
    private void updateByWhichDimLabel(String dimNumber) {
        if (dimNumber != null && (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) || SysDimensionEnum.Entity.getNumber().equals(dimNumber) || SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber))) {
            this.getView().setVisible(true, "btn_bywhichdim");
            Map<String, Object> language = new HashMap<>();
            Map<String, Object> parm = new HashMap<>();
            language.put("zh_CN", getLabel(dimNumber));
            parm.put("text", language);
            this.getView().updateControlMetadata("btn_bywhichdim", parm);
            Set<String> schemeDims = this.getSchemeDims();
            if (schemeDims != null) {
                List<String> switchColDims = getSwitchColDims();
                for (String colDimNumber : switchColDims) {
                    this.getView().setVisible(!schemeDims.contains(colDimNumber), "btn_by" + colDimNumber.toLowerCase());
                }
            }
        } else {
            this.getView().setVisible(false, "btn_bywhichdim");
        }
    }

    /**
     * Uses the manager's column dimension when set. Otherwise takes the first of BudgetPeriod,
     * Entity and AuditTrail that scheme columns do not fix: with schemeDims {BudgetPeriod} the
     * result is Entity. When all three are fixed the result is null and the sheet has no column
     * dimension.
     */
    public String getCurrentColDimension() {
        String colDimension = null;
        spreadManager = this.getSpreadManager();
        if (spreadManager != null && spreadManager.getColDimension() != null) {
            colDimension = spreadManager.getColDimension().getNumber();
        }
        if (colDimension == null) {
            Set<String> schemeDims = this.getSchemeDims();
            if (schemeDims != null) {
                if (!schemeDims.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    colDimension = SysDimensionEnum.BudgetPeriod.getNumber();
                } else if (!schemeDims.contains(SysDimensionEnum.Entity.getNumber())) {
                    colDimension = SysDimensionEnum.Entity.getNumber();
                } else if (!schemeDims.contains(SysDimensionEnum.AuditTrail.getNumber())) {
                    colDimension = SysDimensionEnum.AuditTrail.getNumber();
                } else {
                    colDimension = null;
                }
            }
        }
        return colDimension;
    }

    /**
     * Fixed-size list built anew on each call; adding to it would throw.
     */
    public List<String> getSwitchColDims() {
        return Arrays.asList(new String[]{SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.AuditTrail.getNumber()});
    }


    /**
     * Account unless the manager already holds a row dimension with a number.
     */
    public String getCurrentRowDimension() {
        spreadManager = this.getSpreadManager();
        if (spreadManager != null && spreadManager.getRowDimension() != null && spreadManager.getRowDimension().getNumber() != null) {
            return spreadManager.getRowDimension().getNumber();
        } else {
            return SysDimensionEnum.Account.getNumber();
        }
    }

    /**
     * Names virtualModelCallBack as the method that receives the viewed area; the cache flag is
     * '1' when on and removed when off.
     */
    protected void setVirtualMode(boolean isopen) {
        getspreadContainer().setVirtualMode("virtualModelCallBack", isopen);
        this.setCache("isVirtualMode", isopen ? "1" : null);
    }

    /**
     * Expects {data: {topRow, bottomRow, leftCol, rightCol}} and ignores any other shape. The area
     * is cached first, so a later full rebuild in refreshCellData reloads the same area. Rows
     * already filled end the call early; otherwise only the missing rows are queried, after the
     * metas pass canRefreshCellData. Errors become notifications rather than exceptions; error
     * codes starting with EB04 show the raw message.
     */
    public void virtualModelCallBack(Object dataInfo) {
        try {
            if (!(dataInfo instanceof LinkedHashMap)) {
                return;
            }
            LinkedHashMap<String, Integer> data = (LinkedHashMap<String, Integer>) ((LinkedHashMap<String, LinkedHashMap>) dataInfo).get("data");
            OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(data.get("topRow"), data.get("bottomRow"), data.get("leftCol"), data.get("rightCol"));
            RefreshCellDataCommand cmd = new RefreshCellDataCommand(viewArea.getStartrow(), viewArea.getEndrow(), this);
            cmd.cacheLastViewArea(viewArea);
            if (cmd.isViewDataRefreshed(viewArea)) {
                log.info(viewArea + " all rows refreshed, returning..");
                return;
            }
            DiffAnalyzeScheme scheme = this.refreshMetas(getSchemeConfig());
            if (canRefreshCellData(scheme)) {
                // Narrows the request to the rows of the area that were not filled yet; null means
                // there is nothing to query.
                OlapQuerySync.ViewArea viewAreaToRefresh = cmd.viewAreaToRefresh(viewArea);
                if (viewAreaToRefresh != null) {
                    new RefreshCellDataCommand(viewAreaToRefresh.getStartrow(), viewAreaToRefresh.getEndrow(),
                            scheme, this.getSpreadManager()).execute(this);
                }
            }
            log.info(viewArea + " refreshed..");
        } catch (Exception ex) {
            log.error(ex);
            if (ex instanceof KDBizException) {
                KDBizException _ex = (KDBizException) ex;
                String errorCode = _ex.getErrorCode().getCode();
                if (errorCode != null && errorCode.startsWith("EB04")) {
                    this.getView().showErrorNotification(ex.getMessage());
                    return;
                }
                this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
            } else {
                this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
            }
        }
    }

    /**
     * Returns false with an error notification and never throws. Each page dimension needs a
     * selected member, and each data column's metas must be free of null. refreshMetas leaves null
     * where a _SECOND_PAGE dimension has no member in entryentity1, so such columns fail here.
     */
    @Override
    public boolean canRefreshCellData(DiffAnalyzeScheme scheme) {
        List<kd.epm.eb.common.model.Dimension> dimensions = getCommonDimension();
        if (dimensions != null) {
            for (kd.epm.eb.common.model.Dimension dimension : dimensions) {
                if (dimension == null || dimension.getMembers() == null || dimension.getMembers().isEmpty()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("通用维度存在未选择成员。",
                            "DiffAnalyzePlugin_29", "epm-eb-formplugin", new Object[]{}));
                    return false;
                }
            }
        }
        if (scheme != null && scheme.getAnalyzeColumns() != null) {
            for (DiffAnalyzeScheme.DiffAnalyzeColumn analysisColumn : scheme.getAnalyzeColumns()) {
                IDataRow dataRow = analysisColumn.getDataRow();
                if (dataRow.getDataRowType().getIndex() == DataRowEnum.DATA.getIndex() && dataRow.getMetas() != null) {
                    if (dataRow.getMetas().values().contains(null)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("列维度存在未选择成员。",
                                "DiffAnalyzePlugin_30", "epm-eb-formplugin", new Object[]{}));
                        return false;
                    }
                }
            }
        }
        return true;
    }


    /**
     * verify sits outside the try, so a missing model, dataset or scheme propagates as an
     * exception, while any failure of the rebuild itself becomes a notification and false. Virtual
     * mode is switched on before the rebuild so the control reports view areas.
     */
    protected boolean refreshSpread() {
        verify();
        setVirtualMode(true);
        try {
            invokeSpreadJson();
            setContextMenus();
            hideDisableMemberEmptyRowCols();
            return true;
        } catch (KDBizException e) {
            log.error(e);
            this.getView().showErrorNotification(ThrowableHelper.getMessage(e));
            return false;
        } catch (Exception e) {
            log.error(e);
            this.getView().showErrorNotification(ThrowableHelper.getMessage(e));
            return false;
        }
    }


    /**
     * Handles drag and drop between dimension pool, page panel and scheme columns. The event
     * arguments decode to [target, source]. A pool 'text_' item or page multi-select dropped on
     * colconfigpanel adds its dimension; a card 'col_' field dropped on dimpoolpanel removes it.
     * Examples: ebf7_page_entity gives entity, text_customize2 gives customize2, col_version gives
     * version.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if ("drop".equals(e.getEventName())) {
            String eventArgs = e.getEventArgs();
            String[] msg = DiffAnalyzeHelper.translateMessage(eventArgs);
            String target = msg[0];
            String source = msg[1];
            if (source != null && (source.startsWith("text_") || Arrays.asList(PAGE_F7).contains(source)) && "colconfigpanel".equals(target)) {
                String dimKey = "";
                if (source.startsWith("ebf7_page_")) {
                    dimKey = source.replaceAll("ebf7_page_", "");
                } else if (source.startsWith("text_")) {
                    dimKey = source.replaceAll("text_", "");
                }
                addOrRemoveSchemeDims(dimKey, true);
            } else if (source != null && source.startsWith("col_") && "dimpoolpanel".equals(target)) {
                addOrRemoveSchemeDims(source.replaceAll("col_", ""), false);
            }
        }
    }


    /**
     * Account root chosen with btn_setaccountroot; null when none is set.
     */
    private String getAccountRoot() {
        return this.getCache("account_root");
    }

    private void setAccountRoot(String topItemNumber) {
        this.setCache("account_root", topItemNumber);
    }


    /**
     * Builds the row dimension. For Account, each top item (cached root or the scheme's TOP_ITEMS)
     * contributes only itself; otherwise, or when there are no top items, the direct children of
     * the dimension root are taken. Only members of the current dataset are kept. Top items that
     * are all blank or unknown yield an empty list rather than null, so the root fallback is
     * skipped and the sheet gets no rows.
     */
    private kd.epm.eb.common.model.Dimension getInitRowDimension() {
        String dimNumber = this.getCurrentRowDimension();
        kd.epm.eb.common.model.Dimension dimension = kd.epm.eb.common.model.Dimension.loadFormCache(this.getModelCacheHelper().getDimension(dimNumber));
        dimension.setNumber(dimNumber);

        List<Member> cacheMembers = null;
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            String[] topItems = getTopItems();
            if (topItems != null && topItems.length > 0) {
                cacheMembers = new LinkedList<>();
                for (String item : topItems) {
                    if (StringUtils.isNotEmpty(item)) {
                        List<Member> tempMembers = DiffAnalyzeHelper.getMember(
                                this.getModelCacheHelper(), this.getMemberPerm(), dimNumber, getDimensionViews().get(dimNumber), item, RangeEnum.ONLY.getIndex());
                        if (tempMembers != null) {
                            cacheMembers.addAll(tempMembers);
                        }
                    }

                }
            }
        }
        if (cacheMembers == null) {
            cacheMembers = DiffAnalyzeHelper.getMember(this.getModelCacheHelper(), this.getMemberPerm(), dimNumber, getDimensionViews().get(dimNumber), dimNumber, RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
        }
        if (cacheMembers != null) {
            // Storing the id in the field makes every later getDatasetId in this instance return
            // it without reading the model.
            datasetID = this.getDatasetId();
            for (Member member : cacheMembers) {
                if (member.getDatasetId().equals(datasetID)) {
                    dimension.add(kd.epm.eb.common.model.Member.loadFormCache(member));
                }
            }
        }
        return dimension;
    }

    /**
     * Full rebuild. Helper and permissions are set before initSpreadManager, then row, column and
     * page dimensions, empty-row hiding, unit and display type; finally the page F7 view ids
     * overlay the manager's views. The built sheet is GZIP-compressed, Base64-encoded and sent
     * with a 'base64' prefix, then frozen (first argument 2 with a column dimension, else 1) and
     * locked. The manager is cached last so the request's work is kept.
     */
    protected void invokeSpreadJson() {
        try {
            spreadManager = this.getSpreadManager();
            if (spreadManager != null) {
                spreadManager.setModelCacheHelper(this.getModelCacheHelper());
                spreadManager.setMemberPerm(this.getMemberPerm());
                spreadManager.initSpreadManager(this.getModelId(), this.getDatasetId(), this.getSchemeConfig());
                spreadManager.setRowDimension(getInitRowDimension());
                spreadManager.setColDimension(getInitColDimension());
                spreadManager.setCommonDimension(getCommonDimension());
                spreadManager.setHideEmptyRows(isHideEmptyRows());
                spreadManager.setDataUnit(this.getDataUnit());
                spreadManager.setMemberDisplayType(this.getMemberDisplayType());
                this.getCommonDimemsionViews().forEach((k, v) -> {
                    Long l = spreadManager.getDimemsionViews().put(k, v);
                });
                spreadManager.buildSpreadManager();
                String spreadjson = spreadManager.getEbook().toJsonWithRealRowCol();
                byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(spreadjson));
                spreadContainer = this.getspreadContainer();
                spreadContainer.rebuildSpread("base64" + new String(bb));
                spreadContainer.frozenSheet(new SheetFrozenInfo((spreadManager.getColDimension() == null ? 1 : 2), null, 1, null));
                spreadContainer.lockSheets(Collections.singletonList(spreadManager.getEbook().getSheet(0).getSheetName()));


                // Column 0 holds the row headers and gets a fixed width of 200.
                spreadContainer.setColumnsWidth(Collections.singletonList(0), 200);
                spreadContainer.closeToolbar();
                DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer, spreadManager);
                // Clearing the refreshed-row markers keeps refreshCellData from treating the new
                // sheet's rows as already filled.
                new RefreshCellDataCommand(this).removeRefreshRows();
                refreshCellData();
                cacheSpreadManager();
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            // Other exceptions are logged and wrapped so refreshSpread can show a single message.
            log.error(e);
            throw new KDBizException(ThrowableHelper.getMessage(e));
        }
    }

    /**
     * Replays the last area the control reported, or the first screen when none is cached, in the
     * map shape virtualModelCallBack expects.
     */
    private void refreshCellData() {
        OlapQuerySync.ViewArea lastViewArea = new RefreshCellDataCommand(this).getLastViewArea();
        if (lastViewArea == null) {
            lastViewArea = OlapQuerySync.ViewArea.ofFirstScreenView();
        }
        LinkedHashMap<String, LinkedHashMap> dataInfo = new LinkedHashMap<>(1);
        LinkedHashMap<String, Integer> data = new LinkedHashMap<>(4);
        dataInfo.put("data", data);
        data.put("topRow", lastViewArea.getStartrow());
        data.put("bottomRow", lastViewArea.getEndrow());
        data.put("leftCol", lastViewArea.getStartcol());
        data.put("rightCol", lastViewArea.getEndcol());
        virtualModelCallBack(dataInfo);
    }

    /**
     * Null when there is no column dimension. Cached multi-select entries (member number and
     * numeric scope) are each expanded by their scope; without any, the direct children of the
     * dimension root are used. Unlike the row dimension there is no dataset filter. Two cached
     * entries, for example, add the members of both ranges in entry order.
     */
    private kd.epm.eb.common.model.Dimension getInitColDimension() {
        String dimNumber = this.getCurrentColDimension();
        if (dimNumber == null) {
            return null;
        }
        kd.epm.eb.common.model.Dimension dimension = kd.epm.eb.common.model.Dimension.loadFormCache(this.getModelCacheHelper().getDimension(dimNumber));
        dimension.setNumber(dimNumber);
        // getF7KeyDimMapMulti maps Entity to ebf7_entity_multi, whose cache entry holds the list
        // written when the multi-select was last filled.
        String str = this.getCache(getF7KeyDimMapMulti().get(dimNumber));
        List<Map<String, String>> multiSelectValues = null;
        if (str != null) {
            multiSelectValues = SerializationUtils.fromJsonString(str, List.class);
        }
        if (multiSelectValues != null && multiSelectValues.size() > 0) {
            multiSelectValues.forEach(m -> {
                List<Member> cacheMembers1 = DiffAnalyzeHelper.getMember(this.getModelCacheHelper(),
                        this.getMemberPerm(), dimNumber, getDimensionViews().get(dimNumber), m.get("number"), Integer.parseInt(m.get("scope")));
                if (cacheMembers1 != null) {
                    cacheMembers1.forEach(cm -> {
                        dimension.add(kd.epm.eb.common.model.Member.loadFormCache(cm));
                    });
                }
            });
        } else {
            List<Member> cacheMembers = DiffAnalyzeHelper.getMember(this.getModelCacheHelper(),
                    this.getMemberPerm(), dimNumber, getDimensionViews().get(dimNumber), dimNumber, RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
            if (cacheMembers != null) {
                cacheMembers.forEach(m -> {
                    dimension.add(kd.epm.eb.common.model.Member.loadFormCache(m));
                });
            }
        }
        return dimension;
    }


    /**
     * Resolves data-column metas in place and returns the same object; getSchemeConfig
     * deserializes a new copy each call, so the cached scheme is untouched. A _SECOND_PAGE value
     * becomes the member number chosen in the entryentity1 row whose col_index1 equals the column
     * index, or null if none, and picks a view id from entryDimemsionViews key '<dim>_<index>'. A
     * _DIMVIEW_<dim> meta moves into the row's dimension views.
     */
    @Override
    public DiffAnalyzeScheme refreshMetas(DiffAnalyzeScheme scheme) {
        if (scheme != null && scheme.getAnalyzeColumns() != null) {
            List<DiffAnalyzeScheme.DiffAnalyzeColumn> analysisColumns = scheme.getAnalyzeColumns();
            this.entryDimemsionViews = getEntryDimensionViews();
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity1");
            for (DiffAnalyzeScheme.DiffAnalyzeColumn analysisColumn : analysisColumns) {
                IDataRow dataRow = analysisColumn.getDataRow();
                if (dataRow != null && dataRow.getDataRowType().getIndex() == DataRowEnum.DATA.getIndex() && dataRow.getMetas() != null) {
                    Iterator<Map.Entry<String, String>> entryIter = dataRow.getMetas().entrySet().iterator();
                    while (entryIter.hasNext()) {
                        Map.Entry<String, String> entry = entryIter.next();
                        String metaKey = entry.getKey();
                        String metaValue = entry.getValue();
                        String dataRowIndex = dataRow.getIndex();
                        // Example: column A5 with Entity: _SECOND_PAGE, and entryentity1 row A5
                        // showing member E01 in its entity F7, becomes Entity: E01, with any view
                        // stored under Entity_A5.
                        if ("_SECOND_PAGE".equals(metaValue)) {
                            entry.setValue(null);
                            String f7Key = getF7KeyDimMap2().get(metaKey);
                            for (DynamicObject d : dynamicObjects) {
                                if (dataRowIndex != null && dataRowIndex.equals(d.getString("col_index1"))) {
                                    DynamicObject dynamicObject = d.getDynamicObject(f7Key);
                                    if (dynamicObject != null) {
                                        entry.setValue(dynamicObject.getString("number"));
                                        break;
                                    }
                                }
                            }
                            Long viewId = null;
                            if (this.entryDimemsionViews != null &&
                                    (viewId = this.entryDimemsionViews.get(metaKey + "_" + dataRowIndex)) != null) {
                                dataRow.getDimensionViews().put(metaKey, viewId);
                            }
                        } else if (metaValue != null && metaKey.startsWith("_DIMVIEW_")) {
                            dataRow.getDimensionViews().put(metaKey.replaceAll("_DIMVIEW_", ""), IDUtils.toLong(metaValue));
                            // Removing through the iterator keeps the loop valid while the map
                            // shrinks.
                            entryIter.remove();
                        }
                    }
                }
            }
            return scheme;
        } else {
            return scheme;
        }
    }

    /**
     * Every dataset dimension other than the current row and column dimension, each carrying the
     * member shown in its page F7. A dimension whose F7 is empty is still added, with no members,
     * which canRefreshCellData then reports.
     */
    private List<kd.epm.eb.common.model.Dimension> getCommonDimension() {
        Map<String, String> f7Map = getF7KeyDimMap();
        List<Dimension> allDims = getAllDimension();
        String colDim = getCurrentColDimension();
        String rowDim = getCurrentRowDimension();
        String dimNumber = null;
        List<kd.epm.eb.common.model.Dimension> commonDims = new LinkedList<>();
        for (Dimension cacheDim : allDims) {
            dimNumber = cacheDim.getNumber();
            if (!dimNumber.equals(colDim) && !dimNumber.equals(rowDim)) {
                kd.epm.eb.common.model.Dimension dimension = kd.epm.eb.common.model.Dimension.loadFormCache(cacheDim);
                kd.epm.eb.common.model.Member member = null;
                DynamicObject dynamicObject = (DynamicObject) getModel().getValue(f7Map.get(dimNumber));
                if (dynamicObject != null) {
                    member = kd.epm.eb.common.model.Member.loadFromDynamicObject(dynamicObject);
                    dimension.add(member);
                }
                commonDims.add(dimension);
            }
        }
        return commonDims;
    }

    /**
     * Built once per instance for the current model and the dataset's business model.
     */
    @Override
    public IMemberPermCache getMemberPerm() {
        if (memberPerm == null) {
            memberPerm = MemberPermCacheServiceHelper.build(null, this.getModelId(), this.getBusModelId(), null);
        }
        return memberPerm;
    }

    /**
     * Fills a column-dimension multi-select by passing a built F7 result to closedCallBack, so it
     * shares that code path. With members null, dimensions outside MUL_DIM first reuse the last
     * cached selection; otherwise a default member or all members of the dimension are taken, and
     * BudgetPeriod is narrowed to the scheme's saved page periods or to defaultCurrentNextYear. An
     * empty default list returns without touching the field.
     */
    @Override
    public void setMultiSelectMembers(String dimNumber, List<Member> members) {
        if (dimNumber == null) {
            return;
        }
        if (members == null) {
            if (!Arrays.asList(MUL_DIM).contains(dimNumber.toLowerCase())) {
                String ctrlKey = "ebf7_" + dimNumber.toLowerCase() + "_multi";
                String cacheF7Value = getCache("lastselect_" + ctrlKey);
                if (cacheF7Value != null) {
                    List<Map<String, String>> list = SerializationUtils.fromJsonString(cacheF7Value, List.class);
                    if (list != null && list.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (Map<String, String> map : list) {
                            DiffAnalyzeHelper.buildMultiSelectF7ReturnValue(sb, map.get("name"), Integer.parseInt(map.get("scope")));
                        }
                        setCache(ctrlKey, SerializationUtils.toJsonString(list));
                        // When a comma appears after the first character the last character is
                        // dropped, otherwise the field becomes empty: 'X,Y,' gives 'X,Y'.
                        getModel().setValue(ctrlKey, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
                        return;
                    }
                }
            }
            if (defaultDimMember != null && defaultDimMember.containsKey(dimNumber)) {
                Member m = getModelCacheHelper().getMember(dimNumber, this.getDimensionViews().get(dimNumber), defaultDimMember.get(dimNumber));
                if (m != null) {
                    members = Collections.singletonList(m);
                }
            } else {
                members = DiffAnalyzeHelper.getMember(getModelCacheHelper(), this.getMemberPerm(), dimNumber, getDimensionViews().get(dimNumber), dimNumber, RangeEnum.ALL.getIndex());
            }
            if (members == null || members.isEmpty()) {
                return;
            }
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                DiffAnalyzeScheme scheme = this.getSchemeConfig();
                Map<String, String> configMap = new HashMap<>(8);
                if (scheme != null && StringUtils.isNotEmpty(scheme.getConfigJson())) {
                    configMap = SerializationUtils.fromJsonString(scheme.getConfigJson(), Map.class);
                }
                // Saved page periods act as a filter on the default list, matched by member
                // number.
                if (configMap.containsKey("ebf7_page_budgetperiod")) {
                    String value = configMap.get("ebf7_page_budgetperiod");
                    if (StringUtils.isNotEmpty(value)) {
                        List<Map<String, String>> list = SerializationUtils.fromJsonString(value, List.class);
                        List<String> numList = new ArrayList<>(8);
                        for (Map<String, String> mem : list) {
                            numList.add(mem.get("number"));
                        }
                        members = members.stream().filter(m -> numList.contains(m.getNumber())).collect(Collectors.toList());
                    }
                } else {
                    members = DiffAnalyzeHelper.defaultCurrentNextYear(members);
                }
            }
        }
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        if (members != null) {
            for (Member member : members) {
                ListSelectedRow selectedRow = new ListSelectedRow();
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("memberid", member.getId());
                dataMap.put("name", member.getName());
                dataMap.put("number", member.getNumber());
                // Each row carries the scope saved in the scheme for that member, ONLY when there
                // is none.
                dataMap.put("scope", getScopeInfo(dimNumber, member.getNumber()));
                selectedRow.setDataMap(dataMap);
                listSelectedRows.add(selectedRow);
            }
        }
        // The action id is the multi-select key, so closedCallBack takes its F7 branch.
        ClosedCallBackEvent closedCallBackEvent = new ClosedCallBackEvent(this, getF7KeyDimMapMulti().get(dimNumber), listSelectedRows);
        this.closedCallBack(closedCallBackEvent);
    }

    /**
     * Looks up member mNumber in the scheme config list stored under 'ebf7_page_<dimension in
     * lower case>' and returns its saved scope; ONLY when the config, the list or the member is
     * absent.
     */
    public int getScopeInfo(String dimNumber, String mNumber) {
        String ctrlKey = "ebf7_page_" + dimNumber.toLowerCase();
        if (StringUtils.isNotEmpty(getSchemeConfigInfo())) {
            Map<String, String> configMap = SerializationUtils.fromJsonString(this.getSchemeConfigInfo(), Map.class);
            String cacheValue = configMap.get(ctrlKey);
            if (StringUtils.isNotEmpty(cacheValue)) {
                List<Map<String, String>> list = SerializationUtils.fromJsonString(cacheValue, List.class);
                if (list != null && list.size() > 0) {
                    for (Map<String, String> map : list) {
                        String number = map.get("number");
                        if (number.equals(mNumber)) {
                            return Integer.parseInt(map.get("scope"));
                        }
                    }
                }
            }
        }
        return RangeEnum.ONLY.getIndex();
    }


    /**
     * Called before every refresh and toolbar action; throws for a missing model, dataset or
     * scheme, checked in that order. getSchemeConfig itself already throws when no scheme is
     * selected.
     */
    public void verify() {
        if (this.getModelId() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。",
                    "DiffAnalyzePlugin_0", "epm-eb-formplugin", new Object[]{}));
        }
        if (this.getDatasetId() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择数据集。",
                    "DiffAnalyzePlugin_14", "epm-eb-formplugin", new Object[]{}));
        }
        if (this.getSchemeConfig() == null) {
            throw new KDBizException(ResManager.loadKDString("请选择分析方案。",
                    "DiffAnalyzePlugin_7", "epm-eb-formplugin", new Object[]{}));
        }
    }


    /**
     * Drills a column header member one level down. The position comes from the cached selector;
     * only header cells qualify, leaf or unknown members are ignored, and the metas must first
     * pass canRefreshCellData.
     */
    public void doubleClickLockedCell(int row, int col) {
        SpreadSelector selector = this.getSpreadSelector();
        if (isClickColDimCell(selector)) {
            DiffCellDimMember cellDimMember = this.getCellDimMember(selector.getStartRow(), selector.getStartCol());
            if (cellDimMember == null || cellDimMember.isIsleaf()) {
                return;//leaf members cannot be drilled
            }
            DiffAnalyzeScheme scheme = this.refreshMetas(getSchemeConfig());
            if (canRefreshCellData(scheme)) {
                DrillColDimCommand drillColDimCommand = new DrillColDimCommand(cellDimMember.getDimNumber(),
                        cellDimMember.getMemNumber(),
                        RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), this.getSpreadManager());
                 drillColDimCommand.setModelCacheHelper(this.getModelCacheHelper()).setMemberPerm(this.getMemberPerm()).setSpreadContainer(getspreadContainer()).execute(this);
            }

        }
    }

    /**
     * Builds the status bar text from 'dimension:member' pairs: the column member, the row member,
     * then each ancestor dimension of the row cell not yet listed. The stack reverses them, so
     * ancestors print first and the column member last. Unknown dimensions or members print a
     * not-found text; row 0 and column 0 add nothing.
     */
    @Override
    public void displayDimInfoOnStatusBar(SpreadSelector selector) {
        StringBuilder cellMsg = new StringBuilder();
        if (selector != null) {
            int r = selector.getStartRow();
            int c = selector.getStartCol();
            spreadManager = this.getSpreadManager();
            int schemeowIndex = spreadManager.getSchemeRowIndex();
            ISheet sheet = spreadManager.getEbook().getSheet(0);
            List<DiffCellDimMember> rowCells = spreadManager.getRowCellDimMembers();
            List<DiffCellDimMember> colCells = spreadManager.getColCellDimMembers();
            if (rowCells != null && r > 0 && r < rowCells.size()) {
                DiffCellDimMember rowCell = rowCells.get(r);
                if (rowCell != null && rowCell.getDimNumber() != null) {
                    modelCacheHelper = this.getModelCacheHelper();
                    dimemsionViews = this.getDimensionViews();
                    Stack<String> stack = new Stack<String>();
                    Set<String> dimNumbers = new HashSet<>(16);
                    //1.add col dim path
                    if (colCells != null && c > 0 && c < colCells.size()) {
                        DiffCellDimMember colCell = colCells.get(c);
                        if (colCell != null && colCell.getDimNumber() != null) {
                            Dimension dimension = modelCacheHelper.getDimension(colCell.getDimNumber());
                            String memNumber = colCell.getMemNumber();
                            // A BudgetPeriod column shows the scheme row cell's leadPeriod instead
                            // of the header member when that value is set.
                            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                                ECell schemeCell = sheet.getECellNotAdd(schemeowIndex, c);
                                if (schemeCell != null && schemeCell.getUserObject("leadPeriod") != null) {
                                    memNumber = schemeCell.getUserObject("leadPeriod") + "";
                                }
                            }
                            Member member = modelCacheHelper.getMember(colCell.getDimNumber(), dimemsionViews.get(colCell.getDimNumber()), memNumber);
                            stack.push((dimension != null ? dimension.getName() : ResManager.loadResFormat("%1维度不存在", "DiffAnalyzePlugin_40", "epm-eb-formplugin", new Object[]{(colCell.getDimNumber())})) + ":"
                                    + (member != null ? member.getName() : ResManager.loadResFormat("%1成员不存在", "DiffAnalyzePlugin_39", "epm-eb-formplugin", new Object[]{(memNumber)})));
                            dimNumbers.add(colCell.getDimNumber());
                        }
                    }
                    //2.add row dim path
                    Dimension dimension = modelCacheHelper.getDimension(rowCell.getDimNumber());
                    Member member = modelCacheHelper.getMember(rowCell.getDimNumber(), dimemsionViews.get(rowCell.getDimNumber()), rowCell.getMemNumber());
                    stack.push((dimension != null ? dimension.getName() : ResManager.loadResFormat("%1维度不存在", "DiffAnalyzePlugin_40", "epm-eb-formplugin", new Object[]{rowCell.getDimNumber()})) + ":"
                            + (member != null ? member.getName() : ResManager.loadResFormat("%1成员不存在", "DiffAnalyzePlugin_39", "epm-eb-formplugin", new Object[]{rowCell.getMemNumber()})));
                    dimNumbers.add(rowCell.getDimNumber());
                    // getUpperDimParent walks up the nested row headers; dimensions already listed
                    // are skipped.
                    if (rowCell.getUpperDimParent() != null) {
                        do {
                            rowCell = rowCell.getUpperDimParent();
                            if (!dimNumbers.contains(rowCell.getDimNumber())) {
                                dimension = modelCacheHelper.getDimension(rowCell.getDimNumber());
                                member = modelCacheHelper.getMember(rowCell.getDimNumber(), dimemsionViews.get(rowCell.getDimNumber()), rowCell.getMemNumber());
                                stack.push((dimension != null ? dimension.getName() : ResManager.loadResFormat("%1维度不存在", "DiffAnalyzePlugin_40", "epm-eb-formplugin", new Object[]{rowCell.getDimNumber()})) + ":"
                                        + (member != null ? member.getName() : ResManager.loadResFormat("%1成员不存在", "DiffAnalyzePlugin_39", "epm-eb-formplugin", new Object[]{rowCell.getMemNumber()})));
                                dimNumbers.add(rowCell.getDimNumber());
                            }
                        } while (rowCell.getUpperDimParent() != null);
                    }
                    // Popping reverses the push order, so the outermost dimension comes first.
                    while (!stack.empty()) {
                        cellMsg.append(stack.pop()).append(" ");
                    }
                }
            }
        }
        getspreadContainer().setDisplayContent("", cellMsg.toString(), "");
    }

    /**
     * Row header cells: column 0 below the first two rows.
     */
    @Override
    public boolean isClickRowDimCell(SpreadSelector selector) {
        if (selector.getStartRow() > 1 && selector.getStartCol() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Column header cells: the first two rows in any column but 0; cell (1, 0) is neither kind.
     */
    @Override
    public boolean isClickColDimCell(SpreadSelector selector) {
        if (selector.getStartCol() > 0 && selector.getStartRow() <= 1) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * In admin mode the flag is set and the click is not handled at all.
     */
    public void cellClick(SpreadSelector selector) {
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
            this.isAdminMode = true;
            return;
        }
        handleCellClick(selector);
    }

    /**
     * 当前体系、数据集下的所有维度，包含自定义维度
     */
    @Override
    public List<Dimension> getAllDimension() {
        // Loaded once per plugin instance from the model cache for the current dataset.
        if (allDims == null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            allDims = modelCacheHelper.getDimensionList(getDatasetId());
        }
        return allDims;
    }


    /**
     * Completes a row added by newdataentry or newexprentry, as remembered by beforeDoOperation;
     * only the first added row is handled. Each new column gets a global id, which expressions
     * cite as 'A<id>'. A data column is named after its row index, hides expression fields and
     * shows only the card F7s of current scheme dimensions; a formula column hides the F7s, period
     * offset and editcol1 and shows the expression display.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String opKey = this.getCache("opKey");
        if (opKey != null && e.getRowDataEntities() != null) {
            CardEntry cardEntry = this.getView().getControl("entryentity");
            int rowIndex = e.getRowDataEntities()[0].getRowIndex();
            getModel().updateCache();
            getModel().getEntryEntity("entryentity").get(rowIndex).set("id", DBServiceHelper.genGlobalLongId());
            if ("newdataentry".equals(opKey)) {
                getModel().getEntryEntity("entryentity").get(rowIndex).set("col_type", Integer.valueOf(DataRowEnum.DATA.getIndex()));
                this.getModel().setValue("col_name",
                        ResManager.loadResFormat("数值列%1", "DiffAnalyzePlugin_15", "epm-eb-formplugin", new Object[]{Integer.valueOf(rowIndex)}), rowIndex);
                cardEntry.setChildVisible(false, rowIndex, new String[]{"col_exprdisplay", "editcol"});
                // All card F7s are hidden first so only the scheme's dimensions reappear.
                cardEntry.setChildVisible(false, rowIndex, getF7KeysCard());
                Set<String> schemeDims = this.getSchemeDims();
                if (schemeDims != null && schemeDims.size() > 0) {
                    String[] dimCtrlKeys = new String[schemeDims.size()];
                    String[] dimCtrlOpKeys = new String[schemeDims.size()];
                    int i = 0;
                    for (String dimNumber : schemeDims) {
                        dimCtrlKeys[i++] = this.dimNumber2CtrlKey(dimNumber, 3);
                    }
                    cardEntry.setChildVisible(true, rowIndex, dimCtrlKeys);
                    cardEntry.setChildVisible(true, rowIndex, dimCtrlOpKeys);
                }
            } else if ("newexprentry".equals(opKey)) {
                getModel().getEntryEntity("entryentity").get(rowIndex).set("col_type", Integer.valueOf(DataRowEnum.CUSTOM.getIndex()));
                this.getModel().setValue("col_name",
                        ResManager.loadResFormat("公式列%1", "DiffAnalyzePlugin_16", "epm-eb-formplugin", new Object[]{Integer.valueOf(rowIndex)}), rowIndex);
                cardEntry.setChildVisible(false, rowIndex, getF7KeysCard());
                cardEntry.setChildVisible(false, rowIndex, new String[]{"col_periodoffset"});
                cardEntry.setChildVisible(false, rowIndex, new String[]{"editcol1"});
                cardEntry.setChildVisible(true, rowIndex, new String[]{"col_exprdisplay"});
            }
        }
    }

    /**
     * dimension number <-> page F7 control key ("ebf7_" + key + "_p"), both directions
     */
    @Override
    public Map<String, String> getF7KeyDimMap() {
        // Filled on first use by cacheF7KeyDimMap, from cache or from the dataset's dimensions.
        if (f7KeyDimMap == null) {
            cacheF7KeyDimMap();
        }
        return f7KeyDimMap;
    }

    /**
     * Control key of a dimension for ctrlKeyType 1, 2 or 3, null for any other type. Example: the
     * third custom dimension with type 3 gives col_customize3. A number missing from dimCtrlKeyMap
     * yields 'col_null', since null is concatenated as text.
     */
    private String dimNumber2CtrlKey(String dimNumber, final int ctrlKeyType) {
        dimCtrlKeyMap = getDimCtrlKeyMap();
        if (ctrlKeyType == 1) {
            return "ebf7_" + dimCtrlKeyMap.get(dimNumber) + "_p";
        } else if (ctrlKeyType == 2) {
            return "ebf7_" + dimCtrlKeyMap.get(dimNumber) + "_p1";
        } else if (ctrlKeyType == 3) {
            return "col_" + dimCtrlKeyMap.get(dimNumber);
            //  1  entity_p 2  附加页签：entity_p1  3 列表：col_entity
        } else {
            return null;
        }
    }

    /**
     * second page: dimension number <-> "ebf7_" + key + "_p1"
     */
    private Map<String, String> getF7KeyDimMap2() {
        // Filled the same lazy way as getF7KeyDimMap.
        if (f7KeyDimMap2 == null) {
            cacheF7KeyDimMap();
        }
        return f7KeyDimMap2;
    }

    /**
     * New map on each call, going both ways between dimension numbers and the multi-select and
     * page keys of the three switchable dimensions. It also maps 'ebf7_page_' plus the number as
     * spelled, such as ebf7_page_Entity, to the lower-case page key, which getF7Value and
     * getConList rely on.
     */
    @Override
    public Map<String, String> getF7KeyDimMapMulti() {
        Map<String, String> f7KeyDimMapMulti = new HashMap<>();
        f7KeyDimMapMulti.put("ebf7_budgetperiod_multi", SysDimensionEnum.BudgetPeriod.getNumber());
        f7KeyDimMapMulti.put("ebf7_entity_multi", SysDimensionEnum.Entity.getNumber());
        f7KeyDimMapMulti.put("ebf7_audittrail_multi", SysDimensionEnum.AuditTrail.getNumber());
        f7KeyDimMapMulti.put(SysDimensionEnum.BudgetPeriod.getNumber(), "ebf7_budgetperiod_multi");
        f7KeyDimMapMulti.put(SysDimensionEnum.Entity.getNumber(), "ebf7_entity_multi");
        f7KeyDimMapMulti.put(SysDimensionEnum.AuditTrail.getNumber(), "ebf7_audittrail_multi");
        f7KeyDimMapMulti.put("ebf7_page_budgetperiod", SysDimensionEnum.BudgetPeriod.getNumber());
        f7KeyDimMapMulti.put("ebf7_page_entity", SysDimensionEnum.Entity.getNumber());
        f7KeyDimMapMulti.put("ebf7_page_audittrail", SysDimensionEnum.AuditTrail.getNumber());
        f7KeyDimMapMulti.put("ebf7_page_" + SysDimensionEnum.BudgetPeriod.getNumber(), "ebf7_page_budgetperiod");
        f7KeyDimMapMulti.put("ebf7_page_" + SysDimensionEnum.Entity.getNumber(), "ebf7_page_entity");
        f7KeyDimMapMulti.put("ebf7_page_" + SysDimensionEnum.AuditTrail.getNumber(), "ebf7_page_audittrail");
        return f7KeyDimMapMulti;
    }

    /**
     * change page dims from scheme config
     */
    protected Set<String> displaySchemeConfig(DynamicObject dynamicObject) {
        // Rebuilds the card entry from a saved scheme record and returns its column dimensions, or
        // null when the record has no columns; a null record throws. Page multi-selects are set
        // from the config first. Rows are recreated inside beginInit and endInit, then visibility
        // is applied per row type, with the union of dimensions of all data rows shown on every
        // data row.
        if (dynamicObject != null) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            if (entryentity == null || entryentity.isEmpty()) {
                return null;
            }
            IDataModel dataModel = this.getModel();
            // setPageItem reads this field, so it must be assigned before setPageF7 runs.
            modelCacheHelper = this.getModelCacheHelper();
            this.setPageF7(dynamicObject.getString("configjson"));

            int size = entryentity.size();
            dimCtrlKeyMap = getDimCtrlKeyMap();
            colIndexNameMap = cacheColIndexNameMap(entryentity, true, true);
            Set<Integer> dataRows = new HashSet<>(16);
            Set<Integer> exprRows = new HashSet<>(16);
            Set<String> visibleKeys = new HashSet<>(16);
            Set<String> schemeDims = new HashSet<>(16);
            dataModel.deleteEntryData("entryentity");
            dataModel.beginInit();
            dataModel.batchCreateNewEntryRow("entryentity", size);
            for (int i = 0; i < size; i++) {
                DynamicObject entry = entryentity.get(i);
                int coltype = entry.getInt("coltype");
                dataModel.setValue("col_type", Integer.valueOf(coltype), i);
                dataModel.setValue("col_name", entry.getString("colname"), i);
                String colconfigjson = entry.getString("colconfigjson");
                String entryId = entry.getString("id");
                // The saved id is kept so expressions citing 'A<id>' still match and view caches
                // keyed by entry id line up.
                dataModel.getEntryRowEntity("entryentity", i).set("id", entryId);
                Map<String, String> colConfigMap = null;
                if (StringUtils.isEmpty(colconfigjson)) {
                    colConfigMap = new HashMap<>(1);
                } else {
                    colConfigMap = SerializationUtils.fromJsonString(colconfigjson, Map.class);
                }
                if (DataRowEnum.DATA.getIndex() == coltype) {
                    dataRows.add(i);//edit display show
                    for (Map.Entry<String, String> e : colConfigMap.entrySet()) {
                        if ("_PERIOD_OFFSET".equals(e.getKey()) && e.getValue() != null) {
                            // Strips the Y, Q and M unit letters: '-1Q' gives '-1'.
                            String offsetValue = e.getValue().replaceAll("Y", "").replaceAll("Q", "").replaceAll("M", "");
                            dataModel.setValue("col_periodoffset", offsetValue, i); //_PERIOD_OFFSET:0Y ;-1q
                        } else {
                            String dimNumber = e.getKey();//dimension number
                            String memNumber = e.getValue();//member number
                            String ctrlKey_f7 = dimNumber2CtrlKey(dimNumber, 3);//edit
                            String ctrlKey_f7card = dimNumber2CtrlKey(dimNumber, 3);//card
                            if ("_SECOND_PAGE".equals(memNumber)) {
                                dataModel.setValue(ctrlKey_f7, null, i);//clear cache f7--edit
                                visibleKeys.add(ctrlKey_f7card);//card
                                schemeDims.add(dimNumber);
                            } else if (e.getValue() != null && !e.getKey().startsWith("_DIMVIEW_")) {
                                // edit
                                Member member = null;
                                String viewId = null;
                                // A saved view id resolves the member in that view and is cached
                                // under 'col_<ctrl><entryId>viewId', where afterF7Select reads it
                                // back.
                                if ((viewId = colConfigMap.get("_DIMVIEW_" + dimNumber)) != null) {
                                    member = modelCacheHelper.getMember(dimNumber, IDUtils.toLong(viewId), memNumber);
                                    this.setCache("col_" + dimCtrlKeyMap.get(dimNumber) + entryId + "viewId", viewId);
                                } else {
                                    member = modelCacheHelper.getMember(dimNumber, memNumber);
                                }
                                // The F7 is filled only when the member exists and the user has
                                // permission for it; the field is shown either way.
                                if (member != null && !this.getMemberPerm().isNoperm(dimNumber, memNumber)) {
                                    dataModel.setValue(ctrlKey_f7, member.getId(), i);//cache f7--edit
                                }
                                //card
                                visibleKeys.add(ctrlKey_f7card);
                                schemeDims.add(dimNumber);
                            }
                        }
                    }
                } else if (DataRowEnum.CUSTOM.getIndex() == coltype) {
                    exprRows.add(i);//edit displayshow
                    // Formula rows copy expression, display text and format unchanged.
                    String expr = colConfigMap.get("_EXPRESSION");//A8050/A802
                    String expr_disp = colConfigMap.get("_EXPRESSION_DISP");//数值列1/数值列2
                    String fm = colConfigMap.get("_DISP_FORMAT");
                    dataModel.setValue("col_expr", expr, i);
                    dataModel.setValue("col_exprdisplay", expr_disp, i);
                    dataModel.setValue("col_type", Integer.valueOf(DataRowEnum.CUSTOM.getIndex()), i);
                    dataModel.setValue("col_fm", fm, i);//format
                }
            }
            dataModel.endInit();
            //card layout
            CardEntry cardEntry = this.getView().getControl("entryentity");
            for (Integer r : exprRows) {
                cardEntry.setChildVisible(false, r, getF7KeysCard());
                cardEntry.setChildVisible(false, r, new String[]{"col_periodoffset"});
                cardEntry.setChildVisible(true, r, new String[]{"col_exprdisplay", "editcol"});
                cardEntry.setChildVisible(false, r, new String[]{"editcol1"});
            }

            for (Integer r : dataRows) {
                cardEntry.setChildVisible(false, r, getF7KeysCard());
                cardEntry.setChildVisible(false, r, new String[]{"col_exprdisplay", "editcol"});
                cardEntry.setChildVisible(true, r, new String[]{"editcol1"});
                // One shared key set is applied, so every data row shows the F7s of every scheme
                // dimension.
                cardEntry.setChildVisible(true, r, visibleKeys.toArray(new String[]{}));
            }
            this.getView().updateView("entryentity");
            return schemeDims;
        } else {
            throw new KDBizException(ResManager.loadKDString("当前无分析方案,加载失败。", "DiffAnalyzePlugin_21", "epm-eb-formplugin", new Object[]{}));
        }
    }

    /**
     * set page F7 from scheme config
     */
    private void setPageF7(String schemeConfigJson) {
        // Fills the three page multi-selects and the account range from the config; entries that
        // are absent clear their fields.
        if (StringUtils.isNotEmpty(schemeConfigJson)) {
            Map<String, String> configJson = SerializationUtils.fromJsonString(schemeConfigJson, Map.class);
            setPageItem(configJson.get("ebf7_page_entity"), SysDimensionEnum.Entity.getNumber(), "ebf7_page_entity");
            setPageItem(configJson.get("ebf7_page_budgetperiod"), SysDimensionEnum.BudgetPeriod.getNumber(), "ebf7_page_budgetperiod");
            setPageItem(configJson.get("ebf7_page_audittrail"), SysDimensionEnum.AuditTrail.getNumber(), "ebf7_page_audittrail");
            setPageItem(configJson.get("TOP_ITEMS"), SysDimensionEnum.Account.getNumber(), "account_range");
        }
    }

    /**
     * Converts a config entry into multi-select rows of id, scope, number, name and pid. A JSON
     * list resolves each number in dimNumber and keeps its scope; plain text is split on commas
     * and resolved as Account members with scope ALL. Unknown numbers are dropped, and an empty
     * config yields an empty list, which clears the field. Relies on modelCacheHelper being set
     * beforehand.
     */
    private void setPageItem(String config, String dimNumber, String pageItem) {
        List<Map<String, String>> list = new ArrayList<>(8);
        if (StringUtils.isNotEmpty(config)) {
            if (isJson(config)) {
                List<Map<String, String>> membList = SerializationUtils.fromJsonString(config, List.class);
                for (Map<String, String> memb : membList) {
                    if (StringUtils.isNotEmpty(memb.get("number"))) {
                        Member cacheMember = modelCacheHelper.getMember(dimNumber, memb.get("number"));
                        if (cacheMember != null) {
                            Map<String, String> map = new HashMap<>(8);
                            map.put("id", String.valueOf(cacheMember.getId()));
                            map.put("scope", memb.get("scope"));
                            map.put("number", cacheMember.getNumber());
                            map.put("name", cacheMember.getName());
                            map.put("pid", String.valueOf(cacheMember.getId()));
                            list.add(map);
                        }
                    }
                }
            } else {
                String[] topItem_split = config.split(",");
                for (String item : topItem_split) {
                    if (StringUtils.isNotEmpty(item)) {
                        Member cacheMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), item);
                        if (cacheMember != null) {
                            Map<String, String> map = new HashMap<>();
                            map.put("id", String.valueOf(cacheMember.getId()));
                            map.put("scope", ((RangeEnum.ALL.getIndex()) + ""));
                            map.put("number", cacheMember.getNumber());
                            map.put("name", cacheMember.getName());
                            map.put("pid", String.valueOf(cacheMember.getId()));
                            list.add(map);
                        }
                    }
                }
            }
        }
        DiffAnalyzeHelper.setMultiSelectF7Value(list, pageItem, this.getView());
    }

    /**
     * Only checks the outer brackets: '[...]' or '{...}' counts as JSON, 'A1,A2' does not.
     */
    private boolean isJson(String config) {
        boolean result = false;
        if (config.startsWith("{") && config.endsWith("}")) {
            result = true;
        } else if (config.startsWith("[") && config.endsWith("]")) {
            result = true;
        }
        return result;
    }

    /**
     * Filled lazily, like the other key maps.
     */
    private Map<String, String> getDimNamesMap() {
        if (dimNamesMap == null) {
            cacheF7KeyDimMap();
        }
        return dimNamesMap;
    }

    /**
     * Cached root first; otherwise the scheme's TOP_ITEMS, either a JSON list of members or comma
     * text ('A1,A2' gives [A1, A2]); null when neither exists.
     */
    private String[] getTopItems() {
        String accountRoot = getAccountRoot();
        if (StringUtils.isNotEmpty(accountRoot)) {
            return new String[]{accountRoot};
        }
        DiffAnalyzeScheme scheme = getSchemeConfig();
        if (scheme != null && StringUtils.isNotEmpty(scheme.getConfigJson())) {
            Map<String, String> configMap = SerializationUtils.fromJsonString(scheme.getConfigJson(), Map.class);
            String topItems = configMap.get("TOP_ITEMS");
            String[] items = null;
            if (StringUtils.isNotEmpty(topItems)) {
                if (isJson(topItems)) {
                    List<String> item = new ArrayList<>(8);
                    List<Map<String, String>> topMap = SerializationUtils.fromJsonString(topItems, List.class);
                    for (Map<String, String> stringStringMap : topMap) {
                        item.add(stringStringMap.get("number"));
                    }
                    items = item.toArray(new String[]{});
                } else {
                    items = topItems.split(",");
                }
                return items;
            }
        }
        return null;
    }


    /**
     * The scheme is kept in cache as a Base64-serialized object, so each call deserializes a new
     * copy. On a miss it is loaded from the selected analyzescheme record and cached; no
     * selection, a missing record or a failed conversion throws.
     */
    @Override
    public DiffAnalyzeScheme getSchemeConfig() {
        DiffAnalyzeScheme scheme = null;
        String str = this.getCache("scheme_config_cache_key");
        if (StringUtils.isNotEmpty(str)) {
            scheme = (DiffAnalyzeScheme) SerializationUtils.deSerializeFromBase64(str);
        }
        if (scheme == null) {
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue("analyzescheme");
            if (dynamicObject == null) {
                throw new KDBizException(ResManager.loadKDString("请选择分析方案。", "DiffAnalyzePlugin_7", "epm-eb-formplugin", new Object[]{}));
            }
            DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(dynamicObject.getLong("id")), "eb_diffanalyzescheme");
            if (object == null) {
                throw new KDBizException(ResManager.loadResFormat("未找到分析方案：%1", "DiffAnalyzePlugin_22", "epm-eb-formplugin", new Object[]{dynamicObject.getString("name")}));
            }
            scheme = DiffAnalyzeHelper.dynamicObject2SchemeObject(object);
            if (scheme == null) {
                throw new KDBizException(ResManager.loadKDString("请选择分析方案。", "DiffAnalyzePlugin_7", "epm-eb-formplugin", new Object[]{}));
            }
            this.setCache("scheme_config_cache_key", SerializationUtils.serializeToBase64(scheme));
        }
        return scheme;
    }

    @Override
    public Map<String, String> getDimCtrlKeyMap() {
        // Filled lazily, like the other key maps.
        if (dimCtrlKeyMap == null) {
            cacheF7KeyDimMap();
        }
        return dimCtrlKeyMap;
    }

    /**
     * Restores all four key maps from cache when 'f7KeyDimMap' is present, assuming the four were
     * written together. Otherwise builds them from the dataset's dimensions: preset dimensions use
     * their lower-case number, custom ones take customize1, customize2 and so on in list order.
     * Each map holds both directions. Example: custom dimensions X then Y get ebf7_customize1_p
     * and ebf7_customize2_p, and X maps to customize1. Only nine custom slots exist as controls.
     */
    private void cacheF7KeyDimMap() {
        String str_f7KeyDimMap = this.getCache("f7KeyDimMap");
        String str_f7KeyDimMap2 = this.getCache("f7KeyDimMap2");
        String str_dimNamesMap = this.getCache("dimNamesMap");
        String str_dimCtrlKeyMap = this.getCache("dimCtrlKeyMap");
        if (str_f7KeyDimMap != null) {
            f7KeyDimMap = SerializationUtils.fromJsonString(str_f7KeyDimMap, Map.class);
            f7KeyDimMap2 = SerializationUtils.fromJsonString(str_f7KeyDimMap2, Map.class);
            dimNamesMap = SerializationUtils.fromJsonString(str_dimNamesMap, Map.class);
            dimCtrlKeyMap = SerializationUtils.fromJsonString(str_dimCtrlKeyMap, Map.class);
        } else {
            f7KeyDimMap = new HashMap<>(this.getAllDimension().size());
            f7KeyDimMap2 = new HashMap<>(this.getAllDimension().size());
            dimNamesMap = new HashMap<>(this.getAllDimension().size());
            dimCtrlKeyMap = new HashMap<>(this.getAllDimension().size());
            int customIndex = 1;
            for (Dimension dimension : this.getAllDimension()) {
                String dimNumber = dimension.getNumber();
                dimNamesMap.put(dimNumber, dimension.getName());
                if (dimension.isPreset()) {
                    String f7Key = "ebf7_" + dimNumber.toLowerCase() + "_p";
                    String f7Key2 = "ebf7_" + dimNumber.toLowerCase() + "_p1";
                    f7KeyDimMap.put(dimNumber, f7Key);
                    f7KeyDimMap.put(f7Key, dimNumber);
                    f7KeyDimMap2.put(dimNumber, f7Key2);
                    f7KeyDimMap2.put(f7Key2, dimNumber);
                    dimCtrlKeyMap.put(dimNumber, dimNumber.toLowerCase());
                    dimCtrlKeyMap.put(dimNumber.toLowerCase(), dimNumber);
                } else {
                    String f7Key = "ebf7_customize" + customIndex + "_p";
                    String f7Key2 = "ebf7_customize" + customIndex + "_p1";
                    f7KeyDimMap.put(dimNumber, f7Key);
                    f7KeyDimMap.put(f7Key, dimNumber);
                    f7KeyDimMap2.put(dimNumber, f7Key2);
                    f7KeyDimMap2.put(f7Key2, dimNumber);
                    dimCtrlKeyMap.put(dimNumber, "customize" + customIndex);
                    dimCtrlKeyMap.put("customize" + customIndex, dimNumber);
                    customIndex += 1;
                }
            }
            this.setCache("f7KeyDimMap", SerializationUtils.toJsonString(f7KeyDimMap));
            this.setCache("f7KeyDimMap2", SerializationUtils.toJsonString(f7KeyDimMap2));
            this.setCache("dimNamesMap", SerializationUtils.toJsonString(dimNamesMap));
            this.setCache("dimCtrlKeyMap", SerializationUtils.toJsonString(dimCtrlKeyMap));
        }
    }

    /**
     * Drops three maps and their cache keys; since the next access finds no 'f7KeyDimMap' entry,
     * cacheF7KeyDimMap then rebuilds all four maps, f7KeyDimMap2 included.
     */
    private void clearF7KeyDimMapCache() {
        f7KeyDimMap = null;
        dimNamesMap = null;
        dimCtrlKeyMap = null;
        this.getPageCache().remove("f7KeyDimMap");
        this.getPageCache().remove("dimNamesMap");
        this.getPageCache().remove("dimCtrlKeyMap");
    }

    /**
     * Filled lazily by getModelCacheHelper and also assigned directly by several methods just
     * before they use it.
     */
    private IModelCacheHelper modelCacheHelper = null;

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    /**
     * Once set by setDatasetId or getInitRowDimension, getDatasetId returns it and no longer reads
     * the dataset field.
     */
    private Long datasetID = null;

    @Override
    public long getDatasetId() {
        // 0 when no dataset is selected yet; verify rejects that.
        if (datasetID != null) {
            return datasetID;
        }
        if (this.getModel().getValue("dataset") != null) {
            return ((DynamicObject) this.getModel().getValue("dataset")).getLong("id");
        }
        return 0;
    }

    private void setDatasetId(Long datasetId) {
        datasetID = datasetId;
        getModel().setValue("dataset", datasetId);
    }

    /**
     * Business model id of the selected dataset, 0 without a dataset.
     */
    @Override
    public long getBusModelId() {
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue("dataset");
        if (dynamicObject != null) {
            return dynamicObject.getLong("businessmodel.id");
        }
        return 0L;
    }

    /**
     * Selects the model's default dataset; returns false when the model id is null or 0 or no
     * default exists.
     */
    private boolean defaultDataset(Long modelId) {
        if (modelId != null && modelId != 0) {
            DynamicObject dynamicObject = DataSetServiceHelper.loadDefault(modelId);
            if (dynamicObject != null) {
                this.getModel().setValue("dataset", Long.valueOf(dynamicObject.getLong("id")));
                return true;
            }
        }
        return false;
    }

    /**
     * After check, handles plain clicks. btn_ok rebuilds the sheet, editcol and account_range open
     * their forms, and page or multi-select keys open the custom range F7. Preselected members
     * come from the key's page cache entry (a JSON list of id, name, number and scope), plus the
     * scheme config's saved members when no EntityviewId is cached. The view id reaches the F7
     * only for the two entity keys; AuditTrail sets showNotEnable.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (this.check()) {
            return;
        }
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_ok":
                this.refreshSpread();
                this.resetColDrilled();
                break;
            case "editcol":
            case "account_range":
                new ShowFormCommand(key).execute(this);
                break;
            default:
                if (isF7Key(key)) {
                    String dimNumber = getCurrentDimNumber(key);
                    if (StringUtils.isNotEmpty(dimNumber)) {
                        Long modelId = this.getModelId();
                        long viewId = 0;
                        List<QFilter> qFilters = new ArrayList<>();
                        qFilters.add(new QFilter("model", "=", modelId));
                        if (key.contains("epm_accountmembertree")) {
                            qFilters.add(new QFilter("dataset", "=", getDatasetId()));
                        }
                        FormShowParameter showParameter = new FormShowParameter();
                        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                            showParameter.setCustomParam("showNotEnable", "true");
                        }
                        List<MemberCondition> memberConditions = new ArrayList<>(8);
                        if (viewId == 0) {
                            String cacheValue = getPageCache().get(key);
                            if (StringUtils.isNotEmpty(cacheValue)) {
                                List<Map<String, String>> members = SerializationUtils.fromJsonString(cacheValue, List.class);
                                for (Map<String, String> member : members) {
                                    MemberCondition memberCondition = new MemberCondition();
                                    memberCondition.setId(String.valueOf(member.get("id")));
                                    memberCondition.setName(member.get("name"));
                                    memberCondition.setNumber(member.get("number"));
                                    memberCondition.setRange(member.get("scope"));
                                    memberConditions.add(memberCondition);
                                }
                            }
                            viewId = IDUtils.toLong(getPageCache().get("EntityviewId"));
                        }
                        if (viewId == 0 && StringUtils.isNotEmpty(getSchemeConfigInfo())) {
                            Map<String, String> config = SerializationUtils.fromJsonString(this.getSchemeConfigInfo(), Map.class);
                            viewId = IDUtils.toLong(config.get("EntityviewId"));
                            //memberConditions
                            getConList(memberConditions, getSchemeConfigInfo(), key);
                        }
                        CloseCallBack closeCallBack = new CloseCallBack(this, key);
                        if (!key.equals("ebf7_page_entity") &&
                                !key.equals("ebf7_entity_multi")) {
                            CustomF7utils.openCustomF7Range(modelId, dimNumber, 0, false, qFilters, closeCallBack, this.getView(), memberConditions, key, null, showParameter, true, true, this.getBusModelId());
                        } else {
                            CustomF7utils.openCustomF7Range(modelId, dimNumber, viewId, false, qFilters, closeCallBack, this.getView(), memberConditions, key, null, showParameter, true, true, this.getBusModelId());
                        }
                    }
                }
                break;
        }
    }

    /**
     * Appends the scheme config's saved members for a multi-select or page key to the given list
     * and returns that list. Example: ebf7_entity_multi gives Entity, then ebf7_page_Entity, then
     * ebf7_page_entity, whose JSON list is read.
     */
    private List<MemberCondition> getConList(List<MemberCondition> memberConditions, String schemeConfig, String key) {
        Map<String, String> config = SerializationUtils.fromJsonString(schemeConfig, Map.class);
        String f7key = getF7KeyDimMapMulti().get("ebf7_page_" + this.getF7KeyDimMapMulti().get(key));
        if (config.containsKey(f7key)) {
            String value = config.get(f7key);
            List<Map<String, String>> valueList = SerializationUtils.fromJsonString(value, List.class);
            for (Map<String, String> mem : valueList) {
                MemberCondition memberCondition = new MemberCondition();
                memberCondition.setId(mem.get("id"));
                memberCondition.setNumber(mem.get("number"));
                memberCondition.setName(mem.get("name"));
                memberCondition.setRange(mem.get("scope"));
                memberConditions.add(memberCondition);
            }
        }
        return memberConditions;
    }


    @Override
    public Map<String, Long> getDimensionViews() {
        // Falls back to the spread manager's view map when no dataset views were loaded in this
        // instance.
        if (dimemsionViews == null) {
            dimemsionViews = getSpreadManager().getDimemsionViews();
        }
        return dimemsionViews;
    }

    @Override
    public Map<String, Long> getEntryDimensionViews() {
        // Memo of the per-column view map, keyed '<dim>_<column index>'; null when nothing was
        // stored.
        if (entryDimemsionViews != null) {
            return entryDimemsionViews;
        }
        String str = this.getCache("entryDimemsionViews");
        if (StringUtils.isNotEmpty(str)) {
            entryDimemsionViews = SerializationUtils.fromJsonString(str, Map.class);
        }
        return entryDimemsionViews;
    }

    /**
     * Stores one per-column view id, or removes it for null or 0, then writes the whole map back
     * to cache.
     */
    private void cacheEntryDimensionViews(String key, Long viewId) {
        if (StringUtils.isNotEmpty(key)) {
            entryDimemsionViews = this.getEntryDimensionViews();
            if (entryDimemsionViews == null) {
                entryDimemsionViews = new HashMap<>(16);
            }
            if (viewId == null || viewId == 0L) {
                entryDimemsionViews.remove(key);
            } else {
                entryDimemsionViews.put(key, viewId);
            }
            this.setCache("entryDimemsionViews", SerializationUtils.toJsonString(entryDimemsionViews));
        }
    }


    @Override
    public Map<String, String> getColIndexNameMap() {
        // On a miss, rebuilds from the form's data columns, which also writes the cache, and reads
        // both maps back from it; stays null when the entry is missing.
        if (colIndexNameMap == null) {
            cacheColIndexNameMap(getModel().getEntryEntity("entryentity"), false, true);
            String str = this.getCache("colIndexNameMap");
            String str2 = this.getCache("colNameIndexMap");
            if (StringUtils.isNotEmpty(str)) {
                colIndexNameMap = SerializationUtils.fromJsonString(str, Map.class);
                colNameIndexMap = SerializationUtils.fromJsonString(str2, Map.class);
            }
        }
        return colIndexNameMap;
    }

    /**
     * isFromDB selects the saved scheme's field names (colname, coltype) over the form's
     * (col_name, col_type). With duplicate names the name-to-id map keeps the last id. A null
     * entry clears both maps and their caches.
     */
    private Map<String, String> cacheColIndexNameMap(DynamicObjectCollection entryentity, boolean isFromDB, boolean isOnlyDataCol) {
        if (entryentity != null) {
            colIndexNameMap = new HashMap<>(16);
            colNameIndexMap = new HashMap<>(16);
            String colName = isFromDB ? "colname" : "col_name";
            String colType = isFromDB ? "coltype" : "col_type";
            for (DynamicObject entry : entryentity) {
                if (isOnlyDataCol && entry.getInt(colType) != DataRowEnum.DATA.getIndex()) {
                    continue;
                }
                colNameIndexMap.put(entry.getString(colName), entry.getString("id"));
                colIndexNameMap.put(entry.getString("id"), entry.getString(colName));
            }
            this.setCache("colIndexNameMap", SerializationUtils.toJsonString(colIndexNameMap));
            this.setCache("colNameIndexMap", SerializationUtils.toJsonString(colNameIndexMap));
        } else {
            this.setCache("colIndexNameMap", null);
            this.setCache("colNameIndexMap", null);
            colIndexNameMap = null;
            colNameIndexMap = null;
        }
        return colIndexNameMap;
    }


    private void clearCacheColIndexNameMap() {
        this.cacheColIndexNameMap(null, false, false);
    }


    /**
     * Runs on a column rename: collects the current data columns as 'A<id>', lets
     * DiffAnalyzeHelper rewrite each formula against them and regenerates its display text from
     * the current names. Returns null when the entry is missing.
     */
    private Map<String, String> rebuildExpression() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (entryEntity == null) {
            return null;
        }
        colIndexNameMap = cacheColIndexNameMap(entryEntity, false, true);
        Set<String> validCols = null;
        if (colIndexNameMap != null) {
            validCols = colIndexNameMap.keySet().stream().map(e -> "A" + e).collect(Collectors.toSet());
        }
        int size = entryEntity.size();
        for (int i = 0; i < size; i++) {
            if (entryEntity.get(i).getInt("col_type") != DataRowEnum.DATA.getIndex()) {
                String expr = entryEntity.get(i).getString("col_expr");
                if (StringUtils.isNotEmpty(expr)) {
                    getModel().setValue("col_expr", DiffAnalyzeHelper.updateExpression(expr, validCols), i);
                    getModel().setValue("col_exprdisplay", DiffAnalyzeHelper.updateExpressionDisplay(expr, colIndexNameMap, "A"), i);
                }
            }
        }
        return colIndexNameMap;
    }

    /**
     * True when any formula expression contains the given id as plain text.
     */
    private boolean checkColReference(String colIndex) {
        if (StringUtils.isNotEmpty(colIndex)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            int size = entryEntity.size();
            for (int i = 0; i < size; i++) {
                if (entryEntity.get(i).getInt("col_type") != DataRowEnum.DATA.getIndex()) {
                    String expr = entryEntity.get(i).getString("col_expr");
                    if (StringUtils.isNotEmpty(expr)) {
                        if (expr.indexOf(colIndex) != -1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reacts to the main fields. dataset stores the id, clears F7 selections when the business
     * model changed, and reloads dimensions, views, page panel and sheet. For model and
     * analyzescheme, clearing restores the old value silently. A new model caches its id, clears
     * selections and selects the default scheme for the default dataset, created when needed.
     * Other F7 keys cache their selection; col_name rebuilds expressions.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object oldVal = e.getChangeSet()[0].getOldValue();
        Object newVal = e.getChangeSet()[0].getNewValue();
        if ("dataset".equals(key) && newVal != null) {
            setDatasetId(((DynamicObject) newVal).getLong("id"));
            if (oldVal instanceof DynamicObject &&
                    ((DynamicObject) oldVal).getLong("businessmodel_id") != ((DynamicObject) newVal).getLong("businessmodel_id")) {
                // F7 selections are only kept while the business model stays the same.
                this.clearCacheF7Select(null);
            }
            // Dropping cached scheme dimensions and the manager forces both to be rebuilt for the
            // new dataset.
            cacheSchemeDims(null);
            resetSpreadManager();
            initDimensionViewsFromDataSet();
            refreshPageViewPanel();
            refreshSpread();
        } else if ("model".equals(key)) {
            if (newVal == null && oldVal != null) {
                if (oldVal instanceof DynamicObject) {
                    // Written without property events so restoring the old value does not run this
                    // method again.
                    EntityUtils.setDataWithOutPropertychanged(this.getModel(), key, ((DynamicObject) oldVal).getLong("id"));
                } else {
                    EntityUtils.setDataWithOutPropertychanged(this.getModel(), key, IDUtils.toLong(oldVal));
                }
                this.getView().updateView(key);
                return;
            }
            if (newVal instanceof DynamicObject) {
                Long modelId = ((DynamicObject) newVal).getLong("id");
                this.setCache("KEY_MODEL_ID", String.valueOf(modelId));
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                this.clearCacheF7Select(null);
                DynamicObject defaultDS = DataSetServiceHelper.loadDefault(modelId);
                Long defaultDSId = defaultDS != null ? defaultDS.getLong("id") : 0L;
                List<DynamicObject> defaultSchemes = DiffAnalyzeHelper.ensureDefaultSchemes(modelId);
                DynamicObject defaultScheme = null;
                if (defaultSchemes != null) {
                    for (DynamicObject dynamicObject : defaultSchemes) {
                        // Prefers the default scheme that belongs to the default dataset;
                        // otherwise one is fetched or created.
                        if (defaultDSId == dynamicObject.getLong("dataset")) {
                            defaultScheme = dynamicObject;
                            break;
                        }
                    }
                }
                if (defaultScheme == null) {
                    defaultScheme = DiffAnalyzeHelper.getOrCreateDefaultSchemeConfig(this.getModelId(), defaultDS != null ? defaultDS.getLong("id") : 0L);
                }
                if (defaultScheme != null) {
                    // Setting the scheme fires its own property change, handled by the
                    // analyzescheme branch below.
                    getModel().setValue("analyzescheme", Long.valueOf(defaultScheme.getLong("id")));
                }
            }
        } else if ("analyzescheme".equals(key)) {
            if (newVal == null && oldVal != null) {
                if (oldVal instanceof DynamicObject) {
                    EntityUtils.setDataWithOutPropertychanged(this.getModel(), key, ((DynamicObject) oldVal).getLong("id"));
                } else {
                    EntityUtils.setDataWithOutPropertychanged(this.getModel(), key, IDUtils.toLong(oldVal));
                }
                this.getView().updateView(key);
                return;
            }
            if (newVal instanceof DynamicObject) {
                // The scheme cache is cleared before anything reads it, so later calls see the new
                // scheme.
                this.clearCachedSchemeConfig();
                long dsBefore = getDatasetId();
                Long datasetid = ((DynamicObject) newVal).getLong("dataset.id");
                boolean isDsChanged = datasetid != null && datasetid != dsBefore;
                getModel().setValue("dataset", datasetid);// propertyChange event
                // When the dataset differs, the dataset branch fired by setValue does the reload;
                // otherwise it is done here, including the scheme's entity view.
                if (!isDsChanged) {
                    cacheSchemeDims(null);
                    resetSpreadManager();
                    initDimensionViewsFromDataSet();
                    setEntityViewId2DimensionViews();
                    refreshPageViewPanel();
                    refreshSpread();
                }
            }
            // A scheme received through sharing cannot be saved over.
            this.getView().setEnable(!isEnjoyedScheme(), new String[]{"btn_savescheme"});
        } else if (isF7Key(key)) {// 1.entryentity1_p1 2. page_f7_key 3.common f7_key 4.multi
            // Second-page F7: the selection is cached per column, keyed by the selected row's
            // col_index1.
            if (key.endsWith("_p1")) {
                CardEntry control = this.getView().getControl("entryentity1");
                int row = control.getSelectRows()[0];
                Object colIndex = getModel().getValue("col_index1", row);
                if (colIndex instanceof String) {
                    this.cacheF7Select(key, (String) colIndex, newVal);
                }
            } else if (key.endsWith("_multi")) {
                // The multi-select value was already cached as JSON when it was filled; it is
                // copied into the selection cache.
                this.cacheF7Select(key, null, this.getCache(key));
            } else if (key.startsWith("ebf7_page_")) {
                // An empty page value clears the selection; otherwise the first cached member id
                // is stored under the matching _p key, so ebf7_page_entity becomes ebf7_entity_p.
                if (newVal instanceof String && StringUtils.isEmpty((String) newVal)) {
                    this.cacheF7Select(key, null, newVal);
                } else {
                    String cacheValue = this.getCache(key);
                    if (StringUtils.isNotEmpty(cacheValue)) {
                        List<Map<String, String>> list = SerializationUtils.fromJsonString(cacheValue, List.class);
                        if (CollectionUtils.isNotEmpty(list)) {
                            key = "ebf7_" + key.replace("ebf7_page_", "") + "_p";
                            this.cacheF7Select(key, null, list.get(0).get("id"));
                        }
                    }
                }
            } else {
                this.cacheF7Select(key, null, newVal);
            }
        } else if ("col_name".equals(key)) {
            rebuildExpression();
        } else if ("account_range".equals(key)) {
            // Clearing the text also clears the cached account range.
            if (newVal == null || StringUtils.isEmpty(String.valueOf(newVal))) {
                setCache(key, null);
            }
        }
    }


    /**
     * Replaces the view map with the dataset's business-model view entries, one view per
     * dimension; the Entity view is also cached for the page entity F7.
     */
    protected void initDimensionViewsFromDataSet() {
        dimemsionViews = new HashMap<>(16);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(getDatasetId()), "eb_dataset", "businessmodel, businessmodel.viewentry");
        DynamicObjectCollection dimViews = dynamicObject.getDynamicObjectCollection("businessmodel.viewentry");
        if (dimViews != null) {
            for (DynamicObject dimView : dimViews) {
                String dimNumber = dimView.getString("dimension.number");
                if (dimNumber != null) {
                    dimemsionViews.put(dimNumber, dimView.getLong("view.id"));
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                        this.setCache("ebf7_entity_pviewId", IDUtils.toString(dimView.getLong("view.id")));
                    }
                }
            }
        }
    }

    /**
     * Dimension number to default member id; set from the defaultDimMember form parameter or
     * computed by getDefaultDimMember.
     */
    private Map<String, Long> defaultDimMember = null;

    /**
     * Computed once: a default member for every dimension except Account and the column dimension,
     * through the overload taking a Dimension. When Entity has one, Currency's default becomes
     * that entity's currency from t_eb_structofent; with several rows the last one wins.
     */
    private Map<String, Long> getDefaultDimMember() {
        if (defaultDimMember == null) {
            defaultDimMember = new HashMap<>(16);
            List<Dimension> dimensionList = getAllDimension();
            String dimNumber = null;
            String colDimension = getCurrentColDimension();
            for (Dimension dimension : dimensionList) {
                dimNumber = dimension.getNumber();
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber) || (colDimension != null && colDimension.equals(dimNumber))) {
                    continue;
                }
                if (defaultDimMember.containsKey(dimNumber)) {
                    continue;
                }
                Member member = getDefaultDimMember(dimension);
                if (member != null) {
                    defaultDimMember.put(dimension.getNumber(), member.getId());
                }
            }
            if (defaultDimMember.containsKey(SysDimensionEnum.Entity.getNumber())) {
                // Model and entity id are passed as bound parameters.
                try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"),
                        "select fcurrencyid from t_eb_structofent where fmodelid = ? and fid = ? ", new Object[]{getModelId(), defaultDimMember.get(SysDimensionEnum.Entity.getNumber())})) {//NOSONAR
                    while (ds.hasNext()) {
                        defaultDimMember.put(SysDimensionEnum.Currency.getNumber(), ds.next().getLong("fcurrencyid"));
                    }
                }
            }
        }
        return defaultDimMember;
    }

    /**
     * Cached F7 selections keyed 'lastselect_' plus an optional column index plus the control key;
     * loaded on first use by getF7Value.
     */
    private Map<String, String> cacheF7Select = null;

    /**
     * Value for a page or second-page F7, in precedence order: the cached selection
     * ('lastselect_<row><key>' or 'lastselect_<key>'); only when no selection is cached at all,
     * the scheme's saved page member; then the default member. Example: second-page Entity of
     * column A5 reads 'lastselect_A5ebf7_entity_p1'. A cache holding other keys but not this one
     * skips the scheme and uses the default.
     */
    @Override
    public Long getF7Value(String ctrlKey, String dimNumber, String entryRow) {
        Long value = null;
        if (ctrlKey != null) {
            if (cacheF7Select == null) {
                cacheF7Select = getCacheF7Select();
            }
            if (cacheF7Select.size() > 0) {
                if (entryRow != null) {
                    value = IDUtils.toLong(cacheF7Select.get("lastselect_" + entryRow + ctrlKey));
                } else {
                    value = IDUtils.toLong(cacheF7Select.get("lastselect_" + ctrlKey));
                }
            } else if (StringUtils.isNotEmpty(this.getSchemeConfigInfo())) {
                Map<String, String> map = SerializationUtils.fromJsonString(this.getSchemeConfigInfo(), Map.class);
                // 'ebf7_page_' plus the dimension number maps to the saved page key, as set up in
                // getF7KeyDimMapMulti.
                String config = map.get(getF7KeyDimMapMulti().get("ebf7_page_" + dimNumber));
                if (StringUtils.isNotEmpty(config)) {
                    List<Map<String, String>> list = SerializationUtils.fromJsonString(config, List.class);
                    if (list != null && !list.isEmpty()) {
                        // Only the first saved member is used, and a number missing from the model
                        // falls back to the default member.
                        Member savedMember = this.getModelCacheHelper().getMember(dimNumber, list.get(0).get("number"));
                        if (savedMember != null) {
                            value = IDUtils.toLong(savedMember.getId());
                        }
                    }
                }
            }
        }
        if (IDUtils.isNull(value) && dimNumber != null) {
            defaultDimMember = this.getDefaultDimMember();
            if (defaultDimMember != null && dimNumber != null) {
                value = defaultDimMember.get(dimNumber);
            }
        }
        return value;
    }


    /**
     * Page dimensions (all except Account and the column dimension) and their F7 values.
     */
    protected void refreshPageViewPanel() {
        // Rebuilds the page panel. The key maps are cleared and rebuilt first, since the dataset
        // may have changed. All page and multi-select F7s are hidden, then each page dimension's
        // F7 gets its value and caption. Dimensions fixed by scheme columns, _SECOND_PAGE ones
        // included, are hidden and disabled again; when that covers every shown key the whole
        // panel hides. The shown keys are cached as VISIBLE_F7KEYS.
        List<Dimension> dimensionList = this.getAllDimension();
        List<String> pageDimNums = new LinkedList<>();
        String dimNumber = null;
        String colDimension = getCurrentColDimension();
        for (Dimension dimension : dimensionList) {
            dimNumber = dimension.getNumber();
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber) || (colDimension != null && colDimension.equals(dimNumber))) {
                continue;
            }
            pageDimNums.add(dimNumber);
        }
        clearF7KeyDimMapCache();
        Map<String, String> f7Map = this.getF7KeyDimMap();
        Map<String, String> dimNames = this.getDimNamesMap();
        String currentColDimension = getCurrentColDimension();
        Set<String> visibleKeys = new HashSet<>(pageDimNums.size());
        Set<String> disableKeys = new HashSet<>(pageDimNums.size());
        this.getView().setVisible(false, F7_KEYS_PAGE);
        this.getView().setVisible(false, MULTI_SELECT_KEYS);
        // F7 values are written between beginInit and endInit.
        this.getModel().beginInit();
        for (String dimNum : pageDimNums) {
            String f7Key = f7Map.get(dimNum);
            visibleKeys.add(f7Key);
            getModel().setValue(f7Key, getF7Value(f7Key, dimNum, null));
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(f7Key);
            basedataEdit.setCaption(new LocaleString(dimNames.get(dimNum)));
        }
        DiffAnalyzeScheme scheme = getSchemeConfig();
        refreshPageViewPanle2(scheme);
        setEntryEntityItemProps();
        if (scheme != null) {//For scheme config metas
            for (DiffAnalyzeScheme.DiffAnalyzeColumn diffAnalyzeColumn : scheme.getAnalyzeColumns()) {
                for (Map.Entry<String, String> entry : diffAnalyzeColumn.getDataRow().getMetas().entrySet()) {
                    String f7Key = f7Map.get(entry.getKey());
                    // _DIMVIEW_ keys map to no F7 and are skipped. Example: metas {Version: V1}
                    // hide and disable ebf7_version_p.
                    if (f7Key != null && StringUtils.isNotEmpty(entry.getValue())) {
                        disableKeys.add(f7Key);
                    }
                }
            }
        }
        this.getModel().endInit();
        //visible MultiSelect dimension
        if (currentColDimension != null) {
            // The column dimension's multi-select uses the scheme's saved page members, resolved
            // in the view saved as '<Dim>viewId'; without them setMultiSelectMembers picks
            // defaults.
            Map<String, String> configMap = new HashMap<>(8);
            List<Member> members = null;
            if (scheme != null && StringUtils.isNotEmpty(scheme.getConfigJson())) {
                configMap = SerializationUtils.fromJsonString(scheme.getConfigJson(), Map.class);
                String value = configMap.get("ebf7_page_" + currentColDimension.toLowerCase());
                if (StringUtils.isNotEmpty(value)) {
                    members = new LinkedList<>();
                    List<Map<String, String>> valueList = SerializationUtils.fromJsonString(value, List.class);
                    Long viewId = IDUtils.toLong(configMap.get(currentColDimension + "viewId"));
                    for (Map<String, String> memb : valueList) {
                        Member member = this.getModelCacheHelper().getMember(currentColDimension, viewId, memb.get("number"));
                        if (member != null) {
                            members.add(member);
                        }
                    }
                }
            }
            this.setMultiSelectMembers(currentColDimension, members);
            visibleKeys.add("ebf7_" + currentColDimension.toLowerCase() + "_multi");
        }
        this.updateByWhichDimLabel(currentColDimension);
        this.getView().setVisible(true, visibleKeys.toArray(new String[]{}));
        this.getView().setEnable(true, visibleKeys.toArray(new String[]{}));
        this.getView().setVisible(true, new String[]{"pagedimpanel"});
        if (disableKeys.size() > 0) {
            this.getView().setVisible(false, disableKeys.toArray(new String[]{}));
            this.getView().setEnable(false, disableKeys.toArray(new String[]{}));
            // When every shown page key was disabled again, the empty panel is hidden as well.
            if (disableKeys.size() == visibleKeys.size()) {
                this.getView().setVisible(false, new String[]{"pagedimpanel"});
            }
        }
        this.getView().updateView("dimspanel");
        this.setCache("VISIBLE_F7KEYS", SerializationUtils.toJsonString(visibleKeys));
    }

    /**
     * Pushes each dimension's name as empty tip to its page, second-page and card controls and
     * marks them draggable; custom slots also get the name as caption.
     */
    private void setEntryEntityItemProps() {
        dimNamesMap = getDimNamesMap();
        dimCtrlKeyMap = getDimCtrlKeyMap();
        if (dimNamesMap != null) {
            for (Map.Entry<String, String> entry : dimNamesMap.entrySet()) {
                String dimNumber = entry.getKey();
                String dimName = entry.getValue();
                String dimKey = dimCtrlKeyMap.get(dimNumber);
                Map<String, Object> prop = new HashMap<>(4);
                Map<String, Object> itemprop = new HashMap<>(1);
                itemprop.put("emptytip", new LocaleString(dimName));
                prop.put("item", itemprop);
                prop.put("draggable", true);
                if (dimKey.startsWith("customize")) {
                    prop.put("caption", new LocaleString(getDimNamesMap().get(dimNumber)));
                }
                this.getView().updateControlMetadata("ebf7_" + dimKey + "_p", prop);
                this.getView().updateControlMetadata("ebf7_" + dimKey + "_p1", prop);
                this.getView().updateControlMetadata("col_" + dimKey, prop);
            }
        }
    }

    /**
     * Builds one entryentity1 row per data column for per-column choices, hiding the panel when no
     * data column has metas. _SECOND_PAGE entries get the user's choice through getF7Value keyed
     * by column index; fixed members are filled and locked when permitted. The union of used keys
     * is shown on every row, and the dimensions found replace the cached scheme dimension set.
     */
    private void refreshPageViewPanle2(DiffAnalyzeScheme scheme) {
        if (scheme != null && scheme.getAnalyzeColumns() != null) {
            List<DiffAnalyzeScheme.DiffAnalyzeColumn> dataCols = scheme.getAnalyzeColumns().stream().filter(c -> c.getDataRow().getDataRowType().getIndex() == DataRowEnum.DATA.getIndex()).collect(Collectors.toList());
            boolean hasF7 = dataCols.stream().anyMatch(d -> d.getDataRow().getMetas().size() > 0);
            if (!hasF7) {
                this.getView().setVisible(false, "entryentity1panel");
                return;
            }
            this.getView().setVisible(true, "entryentity1panel");
            modelCacheHelper = this.getModelCacheHelper();
            dimCtrlKeyMap = this.getDimCtrlKeyMap();
            Member member = null;
            Set<String> visibleKeys = new HashSet<>(16);
            Set<String> schemeDims = new HashSet<>(16);
            int size = dataCols.size();
            IDataModel dataModel = this.getModel();
            dataModel.deleteEntryData("entryentity1");
            dataModel.batchCreateNewEntryRow("entryentity1", size);
            dataModel.beginInit();
            for (int i = 0; i < size; i++) {
                DiffAnalyzeScheme.DiffAnalyzeColumn col = dataCols.get(i);
                IDataRow dataRow = col.getDataRow();
                dataModel.setValue("col_name1", col.getDisplayName(), i);
                dataModel.setValue("col_index1", dataRow.getIndex(), i);
                Map<String, String> colConfigMap = dataRow.getMetas();//<dimNumber, memberNumber or _SECOND_PAGE>
                for (Map.Entry<String, String> e : colConfigMap.entrySet()) {
                    String metaKey = e.getKey();//dimension number
                    String metaValue = e.getValue();//member number
                    String ctrlKey = "ebf7_" + dimCtrlKeyMap.get(metaKey) + "_p1";
                    if ("_SECOND_PAGE".equals(metaValue)) {
                        schemeDims.add(metaKey);
                        dataModel.setValue(ctrlKey, getF7Value(ctrlKey, metaKey, dataRow.getIndex()), i);
                    } else if (metaValue != null && !metaKey.startsWith("_DIMVIEW_")) {
                        schemeDims.add(metaKey);
                        //edit
                        String viewId;
                        if ((viewId = colConfigMap.get("_DIMVIEW_" + metaKey)) != null) {
                            member = modelCacheHelper.getMember(metaKey, IDUtils.toLong(viewId), metaValue);// dimNumber viewId memberNumber
                        } else {
                            member = modelCacheHelper.getMember(metaKey, metaValue);
                        }
                        if (member != null && !this.getMemberPerm().isNoperm(metaKey, metaValue)) {
                            dataModel.setValue(ctrlKey, member.getId(), i);
                            this.getView().setEnable(false, i, new String[]{ctrlKey});
                        }
                    }
                    visibleKeys.add(ctrlKey);
                }
            }
            dataModel.endInit();
            this.cacheSchemeDims(schemeDims);
            CardEntry cardEntry = this.getView().getControl("entryentity1");
            for (int i = 0; i < size; i++) {
                cardEntry.setChildVisible(false, i, F7_KEYS_PAGE1);
                cardEntry.setChildVisible(true, i, visibleKeys.toArray(new String[]{}));
            }
            this.getView().updateView("entryentity1");
        } else {
            this.getView().setVisible(false, "entryentity1panel");
        }
    }


    /**
     * Id of the first selected row, read from entryentity; null when the control is not an
     * EntryGrid or nothing is selected.
     */
    public String getSelectedEntryId(String entryentityKey) {
        Control control = this.getControl(entryentityKey);
        if (control instanceof EntryGrid) {
            EntryGrid control2 = (EntryGrid) this.getControl(entryentityKey);
            int[] selecteRows = control2.getSelectRows();
            if (selecteRows != null && selecteRows.length > 0) {
                int rowIndex = selecteRows[0];
                DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
                if (entryentity != null && entryentity.size() > rowIndex) {
                    return entryentity.get(rowIndex).getString("id");
                }
            }
        }
        return null;
    }

    /**
     * Prepares every F7 before it opens; cancelled when check fails. Dimension fields open the
     * member F7 with a 'sign' (the key, plus the selected entry id for scheme card fields):
     * Account limited to the dataset, AuditTrail with showNotEnable, Metric to datatype 1 or 2,
     * Entity in a view. The model list is limited to permitted models of the app, the scheme list
     * by dataset and creator; other fields filter by model.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (this.check()) {
            e.setCancel(true);
            return;
        }
        String controlKey = e.getProperty().getName();
        String dimNumber = this.getCurrentDimNumber(controlKey);
        String sign = controlKey;
        if (dimNumber != null && controlKey != null && (controlKey.startsWith("ebf7_") || controlKey.startsWith("col_"))) {//dims
            if (isSchemeDimF7(controlKey)) {
                String entryId = this.getSelectedEntryId("entryentity");
                if (entryId != null) {
                    sign = controlKey + entryId;
                }
            }
            e.getFormShowParameter().getCustomParams().put("sign", sign);
            Long modelId = this.getModelId();
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            f7Param.setBusModelId(this.getBusModelId());
            if ("Account".equals(dimNumber)) {
                f7Param.setDatasetId(getDatasetId());
            } else if ("AuditTrail".equals(dimNumber)) {
                f7Param.setShowNotEnable(true);
            } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                f7Param.addCustomFilter(new QFilter("datatype", "in", new String[]{"1", "2"}));
            } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                long viewId = 0;
                // The page cache value under 'EntityviewId' names another page cache key whose
                // value is the view id; the fallbacks are the scheme config and then getViewId.
                if (getPageCache().get(getPageCache().get("EntityviewId")) != null) {
                    viewId = Long.parseLong(getPageCache().get(getPageCache().get("EntityviewId")));
                }
                if (viewId == 0) {
                    if (StringUtils.isNotEmpty(getSchemeConfigInfo())) {
                        Map<String, String> config = SerializationUtils.fromJsonString(this.getSchemeConfigInfo(), Map.class);
                        viewId = IDUtils.toLong(config.get("EntityviewId"));
                    }
                    if (viewId == 0) {
                        viewId = getViewId(dimNumber);
                    }
                }
                f7Param.setViewId(viewId);
            }
            f7Param.setEnableView(true);
            NewF7Utils.openF7(e, f7Param);
        } else {
            if ("model".equals(controlKey)) {
                ListShowParameter showP = (ListShowParameter) e.getFormShowParameter();
                String entityId = getCheckPermEntityId();
                ApplicationTypeEnum application;
                if (existSpecialParam()) {
                    application = ModelUtil.queryApp(getCheckPermView());
                } else {
                    String curBizAppIndex = ExecuteAnalyseUtil.getInstance().getCurBizAppIndex(this.getView());
                    showP.setCustomParam("special_appId", curBizAppIndex);
                    application = ApplicationTypeEnum.getEnumByIndex(curBizAppIndex);
                }
                Set<Long> ids = ModelUtil.getModelIdsWithPerm(entityId, application);
                // A typed lookup filters through the control's QFilters, the popup through its
                // list filter parameter.
                if ("getLookUpList".equals(e.getSourceMethod())) {
                    List<QFilter> qFilterList = ((BasedataEdit) getControl(controlKey)).getQFilters();
                    if (qFilterList == null) {
                        qFilterList = new ArrayList<>(16);
                    }
                    qFilterList.add(new QFilter("id", "in", ids));
                    showP.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                } else {
                    List<QFilter> qs = showP.getListFilterParameter().getQFilters();
                    this.addSpecialParam(showP);
                    qs.add(new QFilter("id", "in", ids));
                    e.setFormShowParameter(showP);
                }
            } else if ("analyzescheme".equals(controlKey)) {
                Long modelId = getModelId();
                e.getCustomQFilters().add(
                        ExecuteAnalyseUtil.getInstance().getQFilter(null, "dataset", "creator", modelId, true, true));
                if ("click".equals(e.getSourceMethod())) {
                    DynamicObject dynamicObject = (DynamicObject) getModel().getValue("analyzescheme");
                    ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();//f7
                    if (dynamicObject != null) {
                        listShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                        listShowParameter.setCustomParam("currentAnalyzeScheme", dynamicObject.getPkValue());
                    }
                    if (NewEbAppUtil.isNewEbModel(modelId)) {
                        listShowParameter.setFormId("bos_listf7");
                        listShowParameter.addCustPlugin("kd.epm.eb.formplugin.analyze.DiffAnalyzeSchemeTreeListF7");
                    }
                    // On click the list form is shown directly, with a tree list plugin for
                    // new-style models.
                    this.getView().showForm(listShowParameter);
                }
            } else {
                e.getCustomQFilters().add(new QFilter("model", "=", this.getModelId()));
            }
        }
    }

    /**
     * Overridable entity id and view for the model permission check in beforeF7Select.
     */
    protected String getCheckPermEntityId() {
        return getView().getEntityId();
    }

    protected IFormView getCheckPermView() {
        return getView();
    }

    /**
     * Stores the view id the user chose in an F7, read from cache '<key>viewId'. Page F7s update
     * the spread manager's views. Scheme card F7s store under '<dim>_A<entryId>', second-page F7s
     * under '<dim>_<col_index1>'; both match the '<dim>_<column index>' lookup in refreshMetas.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        String key = ((BasedataEdit) e.getSource()).getKey();
        String viewId = this.getCache(key + "viewId");
        String dimNumber = this.getCurrentDimNumber(key);
        if (StringUtils.isNotEmpty(dimNumber)) {
            if (isCommonDimF7(key)) {
                if (viewId != null) {
                    this.getSpreadManager().getDimemsionViews().put(dimNumber, IDUtils.toLong(viewId));
                    this.cacheSpreadManager();
                }
            } else {
                int rowIndex = e.getCurrentRowIndex();
                if (isSchemeDimF7(key)) {// cache entityViewId by dim+colid
                    String entryId = getModel().getEntryEntity("entryentity").get(rowIndex).getString("id");
                    viewId = this.getCache("col_" + dimCtrlKeyMap.get(dimNumber) + entryId + "viewId");
                    cacheEntryDimensionViews(dimNumber + "_" + "A" + entryId, IDUtils.toLong(viewId));
                } else if (isSecondPageDimF7(key)) {// cache entityViewId by dim+colindex
                    String entryId = getModel().getEntryEntity("entryentity1").get(rowIndex).getString("col_index1");
                    cacheEntryDimensionViews(dimNumber + "_" + entryId, IDUtils.toLong(viewId));
                }
            }
        }
    }

    /**
     * View ids cached for page F7s, plus the entity multi-select view when Entity is the column
     * dimension; invokeSpreadJson overlays them on the manager's views.
     */
    private Map<String, Long> getCommonDimemsionViews() {
        Map<String, Long> dimViews = new HashMap<>(16);
        for (String key : F7_KEYS_PAGE) {
            String viewId;
            if (key != null && (viewId = this.getCache(key + "viewId")) != null) {
                String dimNumber = this.getCurrentDimNumber(key);
                if (StringUtils.isNotEmpty(dimNumber)) {
                    dimViews.put(dimNumber, IDUtils.toLong(viewId));
                }
            }
        }
        if (SysDimensionEnum.Entity.getNumber().equals(this.getCurrentColDimension())) {
            dimViews.put(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(this.getCache("ebf7_entity_multiviewId")));//MultiCtrl
        }
        return dimViews;
    }

    /**
     * View id cached for the sign, else the dataset's default from ReportQueryHelper.
     */
    private long getDimViewId(String sign, String dimNumber, long dataSetId) {
        long viewId = 0;
        if (sign != null && this.getCache(sign + "viewId") != null) {
            viewId = Long.parseLong(this.getCache(sign + "viewId"));
        }
        if (viewId == 0) {
            viewId = ReportQueryHelper.getDimViewId(dataSetId, dimNumber, true);
        }
        return viewId;
    }

    //  1  entity_p 2  附加页签：entity_p1  3 列表：col_entity
    @Override
    public String getCurrentDimNumber(String controlKey) {
        // A col_ key becomes the page key first ('col_customize2' gives 'ebf7_customize2_p'), then
        // the page, second-page and multi maps are tried in turn; null for keys outside those
        // prefixes.
        if (controlKey != null && (controlKey.startsWith("ebf7_") || controlKey.startsWith("col_"))) {
            String dimNumber = null;
            if (controlKey.startsWith("col_")) {
                controlKey = controlKey.replaceAll("col_", "ebf7_") + "_p";
            }
            dimNumber = getF7KeyDimMap().containsKey(controlKey) ? getF7KeyDimMap().get(controlKey) :
                    (getF7KeyDimMap2().containsKey(controlKey) ? getF7KeyDimMap2().get(controlKey) : getF7KeyDimMapMulti().get(controlKey));
            return dimNumber;
        }
        return null;
    }

    @Override
    public Long getModelId() {
        // 0 until a model id is cached.
        String modelId = this.getCache("KEY_MODEL_ID");
        if (modelId != null) {
            return Long.parseLong(modelId);
        } else {
            return 0L;
        }
    }


    /**
     * Results of child forms and F7s. A saved scheme (a Long id) ends edit mode, selects it,
     * updates its quotes and reloads everything. The expression editor writes format, expression
     * and display into the row cached as expr_row. closeTip closes the form after check. F7 and
     * account_range results fill the multi-select text; the entity multi-select also updates the
     * manager's Entity view.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        switch (key) {
            case "showFormSchemeSave":
                if (closedCallBackEvent.getReturnData() instanceof Long) {
                    this.onOffEditSchemeMode(false);
                    Object returnData = closedCallBackEvent.getReturnData();
                    this.getModel().setValue("analyzescheme", returnData);
                    DiffAnalyzeHelper.updateQuotes((DynamicObject) this.getModel().getValue("analyzescheme"), this.getModelId());// update quotes
                    this.getView().updateView("analyzescheme");
                    this.clearCachedSchemeConfig();
                    this.resetSpreadManager();
                    this.initDimensionViewsFromDataSet();
                    this.refreshPageViewPanel();
                    this.refreshSpread();
                    this.resetColDrilled();
                }
                break;
            case "showFormEditExpr": {
                String expr_row = this.getCache("expr_row");
                if (closedCallBackEvent.getReturnData() instanceof Map && expr_row != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
                    String expr = map.get("expr");
                    String exprdisplay = map.get("exprdisplay");
                    String fm = map.get("fm");
                    int row = Integer.parseInt(expr_row);
                    this.getModel().setValue("col_fm", fm, row);
                    this.getModel().setValue("col_expr", expr, row);
                    this.getModel().setValue("col_exprdisplay", exprdisplay, row);
                }
                break;
            }
            case "closeTip":
                this.getView().close();
                break;
            case "metricdisplay":
                if (closedCallBackEvent.getReturnData() instanceof String) {
                    this.setCache("metricdisplay", (String) closedCallBackEvent.getReturnData());
                }
                break;
            default:
                if (isF7Key(key) || "account_range".equals(key)) {
                    if (closedCallBackEvent.getReturnData() instanceof DynamicObjectCollection) {
                        List<Map<String, String>> resultList = DiffAnalyzeHelper.toListOfMap((DynamicObjectCollection) closedCallBackEvent.getReturnData());
                        DiffAnalyzeHelper.setMultiSelectF7Value(resultList, key, this.getView());
                    } else if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                        List<Map<String, String>> resultList = DiffAnalyzeHelper.toListOfMap((ListSelectedRowCollection) closedCallBackEvent.getReturnData());
                        DiffAnalyzeHelper.setMultiSelectF7Value(resultList, key, this.getView());
                    }
                    if ("ebf7_entity_multi".equals(key)) {
                        this.getSpreadManager().getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(this.getCache(key + "viewId")));
                        this.cacheSpreadManager();
                    }
                }
                break;
        }
    }

    /**
     * Clears both the serialized scheme and the configJson memo so the next reads reload from the
     * selected record.
     */
    private void clearCachedSchemeConfig() {
        this.clearCache("scheme_config_cache_key");
        configInfo = null;
    }


    @Override
    public Long getUserId() {
        return UserUtils.getUserId();
    }

    /**
     * Key of the spread control on the form.
     */
    @Override
    public String getSpreadKey() {
        return "report";
    }

    @Override
    public SpreadContainer getspreadContainer() {
        if (spreadContainer == null) {
            spreadContainer = new SpreadContainer(this.getView(), getSpreadKey());
        }
        return spreadContainer;
    }

    @Override
    public SpreadSelector getSpreadSelector() {
        // May stay null when nothing has been selected yet.
        if (spreadSelector == null) {
            String serial = this.getCache("spread_selector_cache_key");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(serial)) {
                spreadSelector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(serial);
            }
        }
        return spreadSelector;
    }

    public void setSpreadSelector(SpreadSelector spreadSelector) {
        this.spreadSelector = spreadSelector;
        this.cacheSpreadSelector();
    }

    /**
     * A null selector removes the cache entry.
     */
    public void cacheSpreadSelector() {
        if (spreadSelector == null) {
            this.setCache("spread_selector_cache_key", null);
        } else {
            this.setCache("spread_selector_cache_key", ObjectSerialUtil.toByteSerialized(spreadSelector));
        }
    }


    /**
     * Serialized to JSON in the big cache; a null field clears the entry.
     */
    @Override
    public void cacheSpreadManager() {
        if (spreadManager == null) {
            this.setBigCache("spread_manager_cache_key", null);
        } else {
            this.setBigCache("spread_manager_cache_key", DiffAnalyzeSpreadManagerSerializerUtil.toJson(this.spreadManager));
        }
    }


    /**
     * Never returns null: a cache miss yields a new manager seeded with model and dataset ids,
     * which invokeSpreadJson then initializes.
     */
    @Override
    public IDiffAnalyzeSpreadManager getSpreadManager() {
        if (spreadManager == null) {
            String serial = this.getBigCache("spread_manager_cache_key");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(serial)) {
                spreadManager = DiffAnalyzeSpreadManagerSerializerUtil.read(serial);
            } else {
                spreadManager = new DiffAnalyzeSpreadManager();
                spreadManager.setModelid(this.getModelId());
                spreadManager.setDatasetid(this.getDatasetId());
            }
        }
        return spreadManager;
    }

    /**
     * Forces the next getSpreadManager to start from an empty manager.
     */
    protected void resetSpreadManager() {
        spreadManager = null;
        this.clearBigCache("spread_manager_cache_key");
    }

    /**
     * 'true' in the page cache hides empty rows; anything else shows them.
     */
    public boolean isHideEmptyRows() {
        return "true".equals(this.getPageCache().get("isHideEmptyRows"));
    }

    public String getDataUnit() {
        return this.getCache("dataunit");
    }

    /**
     * App id from the model when opened without a parent view or under a workflow form (entity id
     * starting 'wf_'), otherwise the inherited one.
     */
    @Override
    public String getBizAppId() {
        String bizAppId = super.getBizAppId();
        IFormView parentView = getView().getParentView();
        if(parentView != null) {
            String entityId = parentView.getEntityId();
            if (entityId.startsWith("wf_")) {
                Long modelId = this.getModelId();
                return getRealAppId(modelId);
            } else {
                return bizAppId;
            }
        } else {
            Long modelId = this.getModelId();
            return getRealAppId(modelId);
        }
    }


    /**
     * True when Entity, BudgetPeriod and AuditTrail are all scheme column dimensions.
     */
    protected boolean validescheme() {
        if (getSchemeDims().containsAll(Arrays.asList(new String[]{SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.AuditTrail.getNumber()}))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * New-style models map to BG, all others to BGM.
     */
    public String getRealAppId(Long modelId) {
        if (NewEbAppUtil.isNewEbModel(modelId)) {
            return ApplicationTypeEnum.BG.getAppnum();
        } else {
            return ApplicationTypeEnum.BGM.getAppnum();
        }
    }

    public String getAppIdFromMsgCentral(String appId, Long modelId) {
        return getRealAppId(modelId);
    }

    public String getModelCustomKey() {
        return "KEY_MODEL_ID";
    }

    public boolean notCheckPermInWorkFlow() {
        return false;
    }

    /**
     * Returns true after opening a closing tip when the scheme no longer exists or a received
     * share was withdrawn; the tip's closeTip callback closes the form. Skipped entirely while the
     * page cache holds 'isScheme'.
     */
    private boolean check() {
        if (this.getPageCache().get("isScheme") != null) {
            return false;
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
        if (!checkSchemeDelete()) {
            ExecuteAnalyseUtil.getInstance()
                    .openTipPage(ResManager.loadKDString("当前报表对应的方案已被删除", "DiffAnalyzePlugin_39", "epm-eb-formplugin", new Object[]{}), this.getView(), closeCallBack);
            return true;
        }
        if (!checkEnjoyCancel()) {
            ExecuteAnalyseUtil.getInstance()
                    .openTipPage(ResManager.loadKDString("当前多维分析表已被取消分享", "DiffAnalyzePlugin_40", "epm-eb-formplugin", new Object[]{}), this.getView(), closeCallBack);
            return true;
        }
        return false;
    }

    /**
     * True while the selected scheme still exists; with none selected the lookup uses id 0.
     */
    private boolean checkSchemeDelete() {
        return QueryServiceHelper.exists("eb_diffanalyzescheme", new QFilter[]{
                new QFilter("id", "=", getSchemeId())});
    }

    /**
     * Own schemes pass; received ones pass only while the share still exists.
     */
    private boolean checkEnjoyCancel() {
        if (!isEnjoyedScheme()) {
            return true;
        }
        return ReportShareHelper.checkSingleEnjoyed(getSchemeId());
    }

    /**
     * Presence of the isFormEnjoy parameter counts, whatever its value.
     */
    private boolean isFormEnjoy() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isFormEnjoy = formShowParameter.getCustomParam("isFormEnjoy");
        return isFormEnjoy != null;

    }

    private boolean isEnjoyedScheme() {
        Long schemeId = getSchemeId();
        return ReportShareHelper.checkIsReceiver(schemeId);
    }

    private Long getSchemeId() {
        Object analyzeScheme = getModel().getValue("analyzescheme");
        // 0 when no scheme is selected.
        if (analyzeScheme == null) return 0L;
        return ((DynamicObject) analyzeScheme).getLong("id");
    }

    /**
     * Throws like getSchemeConfig when no scheme is selected.
     */
    private String getSchemeConfigInfo() {
        if (configInfo == null) {
            configInfo = this.getSchemeConfig().getConfigJson();
        }
        return configInfo;
    }

    /**
     * Requests widths of at most the first 20 columns; the control answers through
     * cacheColumnsWidth.
     */
    private void getUserDefinedRowColSize() {
        IDiffAnalyzeSpreadManager ebSpreadManager = this.getSpreadManager();
        int cols = (ebSpreadManager.getEbook().getSheet(0)).getRealMaxCols();
        if (cols >= 20) {
            cols = 20;
        }
        List<Integer> colwidths = new ArrayList<Integer>(16);
        for (int i = 0; i < cols; ++i) {
            colwidths.add(i);
        }
        this.getspreadContainer().getColumnsWidth(colwidths.toArray(new Integer[]{}), "cacheColumnsWidth");
        log.info("start: cacheColumnsWidth");
    }

    /**
     * Restores widths saved per scheme as entries {c: column, w: width}.
     */
    private void setUserDefinedRowColSize() {
        @SuppressWarnings("unchecked")
        ArrayList<Map<String, Integer>> cachewidths = (ArrayList<Map<String, Integer>>) UserSelectUtils.getWholeUserSelectByBusinessModelId(this.getView(), this.getSchemeId(), ArrayList.class);
        if (cachewidths != null && cachewidths.size() > 0) {
            for (Map<String, Integer> cachewidth : cachewidths) {
                Integer index = cachewidth.get("c");
                Integer width = cachewidth.get("w");
                this.getspreadContainer().setColumnsWidth(Collections.singletonList(index), width);
            }
        }
    }

    /**
     * Saves the reported widths per scheme. The finally block closes the form on every path,
     * including a null argument or a failure.
     */
    @SuppressWarnings("unchecked")
    public void cacheColumnsWidth(final Object paras) {
        log.info("callPluginMethod:cacheColumnsWidth");
        try {
            if (paras == null) {
                return;
            }
            IDiffAnalyzeSpreadManager spreadManager = getSpreadManager();
            ISheet sheet = spreadManager.getEbook().getSheet(0);
            if (sheet != null) {
                Map<String, Object> parasmap = Map.class.cast(paras);
                ArrayList<Map<String, Integer>> cachewidths = (ArrayList<Map<String, Integer>>) parasmap.get("infos");
                UserSelectUtils.saveWholeUserSelect(this.getView(), this.getSchemeId(), cachewidths);
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        } finally {
            this.getView().close();
        }
    }

    /**
     * btn_exit is exempt from the admin-mode check so the form can still be left.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), this.getView(), Sets.newHashSet(new String[]{"btn_exit"}));
    }

    /**
     * Refuses sheets over 1,000,000 cells: 2,000 rows by 600 columns is 1,200,000 and is refused.
     * Otherwise all rows are loaded first so the file holds data beyond the viewed area; the file
     * is named after the scheme or 'export'.
     */
    public void exportSpread() {
        ISheet sheet = this.getSpreadManager().getEbook().getSheet(0);
        int tableSize = sheet.getRealMaxRows() * sheet.getRealMaxCols();
        if (tableSize > 1000000) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("超出最大导出单元格数，请减小查询范围后再进行导出。", "DiffAnalyzePlugin_42", "epm-eb-formplugin", new Object[]{}));
            return;
        }
        this.refreshAllRows();
        String fileName = "export";
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue("analyzescheme");
        if (dynamicObject != null) {
            fileName = dynamicObject.getString("name");
        }
        this.getspreadContainer().exportExcelFile(fileName);
    }

    /**
     * Feeds virtualModelCallBack an area from the first value row to the last row, columns 0 to
     * 50, so only rows not yet filled are queried.
     */
    public void refreshAllRows() {
        if(getSpreadManager() == null || getSpreadManager().getEbook() == null) {
            return;
        }
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        if(sheet != null) {
            Map<String, Map<String, Integer>> dataInfo = new LinkedHashMap<>();
            Map<String, Integer> dataMap = new LinkedHashMap<>();
            dataMap.put("topRow", sheet.getValueAreaRowStart());
            dataMap.put("bottomRow", sheet.getRealMaxRows());
            dataMap.put("leftCol", 0);
            dataMap.put("rightCol", 50);
            dataInfo.put("data", dataMap);
            virtualModelCallBack(dataInfo);
        }
    }
}
