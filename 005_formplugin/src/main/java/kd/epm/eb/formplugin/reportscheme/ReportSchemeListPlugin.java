/*
 * Runs a two-grid list page for report schemes within one selected model: the left grid lists
 * schemes and the right grid lists the assignment records of the schemes selected on the left.
 * Toolbar and button handlers add, edit, copy, enable, disable, delete and assign schemes, and
 * cancel or redo assignments; most of them end by reloading one or both grids through
 * refreshLeftEntry and refreshRightEntry. The filter container stores its conditions in the page
 * cache under "qFilters" and "fastFilters". The right grid's filter list is rebuilt from that
 * cache, and the left grid's list is derived from it by dropping the "scheme." prefix. The current
 * model sits in the "model" field and is read back through getModelId, which scopes most queries
 * and service calls.
 */
package kd.epm.eb.formplugin.reportscheme;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeBaseDataFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportscheme.entity.TebScheme;
import kd.epm.eb.business.reportscheme.entity.TebTemplateAssignOrg;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.common.applyTemplate.constants.StatusEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 报表方案管理列表界面插件
 */
public class ReportSchemeListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, FilterContainerInitListener, RowClickEventListener {

    private static final String TOOLBAR = "toolbar";

    /**
     * Toolbar item keys that itemClick matches against ItemClickEvent.getItemKey; ENABLE and
     * UNABLE share one handler that tells them apart by key.
     */
    private static final String ADD = "btn_add";
    private static final String ASSIGN = "btn_assign";
    private static final String ENABLE = "btn_enable";
    private static final String UNABLE = "btn_unable";
    private static final String COPY = "btn_copy";
    private static final String DELETE = "btn_delete";
    private static final String REFRESH = "btn_refresh";

    /**
     * Entry keys of the two grids. Left rows hold schemes and right rows hold assignment records,
     * and field keys ending in 1 or 2 belong to the left or right grid respectively.
     */
    private static final String ENTRYENTITY_LEFT = "entryentity";
    private static final String ENTRYENTITY_RIGHT = "entryentity1";
    private static final String RPT_SCHEME_LEFT = "rptscheme1";
    private static final String RPT_SCHEME_RIGHT = "rptscheme2";
    private static final String SCHEME_ASSIGN_VARIABLE = "variable";
    private static final String BIZRANGE_LEFT = "bizrange1";
    private static final String BIZRANGE_RIGHT = "bizrange2";
    private static final String RECORD_RIGHT = "assignrecord";
    private static final String STATUS = "status";
    private static final String DATATYPE = "datatype";
    private static final String YEAE = "year";
    private static final String VERSION = "version";
    private static final String ASSIGN_TIME = "assigntime";
    private static final String MODEL = "model";
    private static final String CANCEL_ASSIGN = "btn_cancel";
    private static final String BTN_REASSIGN = "btn_reassign";

    /**
     * Action ids given to CloseCallBack; closedCallBack switches on them to decide which grid to
     * reload and what to log.
     */
    private static final String ADD_CLOSECALLBACK = "addcloseback";
    private static final String ASSIGN_CLOSECALLBACK = "assigncloseback";
    public static final String BTN_MULTIDIMRELATION ="btn_multidimrelation";
    private static final String APPLYSCOPE_LEFT = "applyscope1";
    private static final String APPLYSCOPE_RIGHT = "applyscope2";
    public static final String  BTN_APPROVE_TYPE ="btn_approvetype";
    /**
     * Page cache key for the serialized model combo items; filterContainerInit and
     * getModel_comboItems both read and fill it, so epm_model is queried at most once per page
     * while the cache holds a value.
     */
    public static final String MODEL_COMBOITEMS = "MODEL_COMBOITEMS";
    public static final String MODEL_NAME = "model.name";
    public static final String MODEL_ID = "model.id";
    public static final String BUSMODEL_NAME = "bizrange.name";
    public static final String BUSMODEL_ID = "bizrange.id";
    public static final String ASSIGNTIME = "assigntime";
    public static final String SCHEME_STATUS = "scheme.status";
    /**
     * Filter fields stripped from the container's "customfilter" values when a search picks a
     * model, so a business model choice is not carried into the new model.
     */
    private static final List<String> modelFilterList = Collections.singletonList(BUSMODEL_ID);


    /**
     * Upper bound on the length of a generated copy name; copy skips a scheme whose derived name
     * is longer than this.
     */
    private static final int MAX_NUMBER_COUNT = 50;
    
    /**
     * Report process aggregate service; it creates target documents on reassign, deletes them on
     * cancel, and answers whether an approval bill exists.
     */
    private final ReportProcessAggService reportProcessAggService = ReportProcessAggService.getInstance();
    
    private static final Log log = LogFactory.getLog(ReportSchemeListPlugin.class);

    /**
     * Wires the filter container "filtercontainerap" to read its columns from the assignment
     * record form "eb_schemeassign". Because of that, scheme conditions arrive as
     * "scheme."-prefixed paths and must be remapped before they can filter the left grid.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterContainer fc = this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();
            //设置查询表单id
            fc.setBillFormId("eb_schemeassign");
            //监听控件初始化事件
            fc.addFilterContainerInitListener(this);
            //监听查询按钮点击事件
            fc.addSearchClickListener(this::filterContainerSearchClick);
            //监听下拉框下钻事件
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
        }
    }

    /**
     * When a remembered or default model is found, it is written to the field and both grids are
     * loaded; otherwise the grids stay empty and the user is asked to pick a model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化时，默认体系
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL, false);
        if (IDUtils.isNotNull(modelId)) {
            getModel().setValue(MODEL, modelId);
            modelChanged(modelId);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ReportSchemeListPlugin_0",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 加载数据后，默认选择方案行
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        defaultSelectSchemeRow(Sets.newHashSet(0));
    }

    /**
     * Selects the given left-grid rows after removing nulls and out-of-range indexes. With 3 rows
     * and {1, 5}, only row 1 survives and is selected. If nothing survives, row 0 is selected when
     * the grid has rows, and an empty grid gets no selection. The passed set is modified in place.
     */
    private void defaultSelectSchemeRow(Set<Integer> selectRows) {
        int rowCount = getModel().getEntryRowCount(ENTRYENTITY_LEFT);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
        if (CollectionUtils.isNotEmpty(selectRows)) {
            // 移除非法的行号
            selectRows.removeIf(e -> e == null || e < 0 || e >= rowCount);
            if (!selectRows.isEmpty()) {
                int[] rows = ArrayUtils.toPrimitive(selectRows.toArray(new Integer[0]));
                // The focused row is whichever index the set yields first, and a HashSet does not
                // have to yield them in ascending order.
                entryGrid.selectRows(rows, rows[0]);
                return;
            }
        }
        if (rowCount > 0) {
            entryGrid.selectRows(0);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The model F7 is routed to beforeF7Select, which limits the list to models allowed by
        // ModelUtil.
        BasedataEdit model = (BasedataEdit) this.getControl(MODEL);
        model.addBeforeF7SelectListener(this);
        // 按钮事件监听
        this.addItemClickListeners(TOOLBAR);
        // Cancel and reassign are plain controls, not toolbar items, so they arrive through click
        // instead of itemClick.
        this.addClickListeners(CANCEL_ASSIGN, BTN_REASSIGN);
        // hyperClick事件监听
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
        // Left-grid hyperlinks open the scheme edit tab; row clicks on the left reload the right
        // grid through entryRowClick.
        entryGrid.addHyperClickListener(this);
        // 分录行点击事件
        entryGrid.addRowClickListener(this);

        EntryGrid entryGrid1 = this.getControl(ENTRYENTITY_RIGHT);
        // Right-grid hyperlinks arrive in hyperLinkClick, where only the variable column is
        // handled.
        entryGrid1.addHyperClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case ADD:
                this.openSchemeEditPage(null);
                break;
            case ASSIGN:
                this.assign();
                break;
            case ENABLE:
            case UNABLE:
                // 批量启用，禁用
                this.enableAndUnable(key);
                break;
            case COPY:
                this.copyScheme();
                break;
            case DELETE: // 删除
                // getSelectScheme has already shown a tip when it returns null, so the handler
                // only needs to stop.
                List<Long> list = this.getSelectScheme();
                if (list == null) {
                    return;
                }
                // 已存在下达记录的选中方案，不可以删除
                boolean flag = this.beforeDelteScheme(list);
                // A confirmation is asked for only when no selected scheme has an assignment
                // record. The actual delete runs later in confirmCallBack under the "confirmDel"
                // id.
                if (flag) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("请确认是否删除数据?", "ReportSchemeListPlugin_1", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("confirmDel", this));

                    return;
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("所选方案存在已经下达的方案。", "ReportSchemeListPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
                break;
            case REFRESH:
                // The left grid is reloaded first because refreshRightEntry reads the left
                // selection that refreshLeftEntry restores.
                this.refreshLeftEntry();
                this.refreshRightEntry();
                break;
            case BTN_MULTIDIMRELATION:
                // 维度关系列表
                this.openDimensionRelPage();
                break;
            case BTN_APPROVE_TYPE:
                //审批类型
                this.openApproveTypeListPage();
                break;
            default:
                break;
        }
    }

    /**
     * Copies each selected scheme one at a time. Copies already saved stay saved even if a later
     * scheme is skipped for its name length. The left grid is reloaded either way, but the success
     * notice and log entry appear only when nothing was skipped.
     */
    private void copyScheme() {
        List<Long> ids = this.getSelectScheme();
        if (ids == null) {
            return;
        }
        ReportSchemeService instance = ReportSchemeService.getInstance();
        DynamicObject[] objects = instance.loadSchemes(ids.toArray(new Long[ids.size()]));
        //标识复制是否存在超过最大长度的方案,用于界面提示
        boolean hasFail = false;
        for (DynamicObject object : objects) {
            boolean success = this.copy(object);
            if (!success) {
                hasFail = true;
            }
        }
        this.refreshLeftEntry();
        if (hasFail) {
            getView().showTipNotification(ResManager.loadKDString("已跳过名称达到最大长度的方案。",
                    "ReportSchemeListPlugin_13", "epm-eb-formplugin", new Object[0]));
        } else {
            //增加操作日志
            String opName = ResManager.loadKDString("方案复制", "ReportSchemeListPlugin_32", "epm-eb-formplugin", new Object[0]);
            String opMsg = ResManager.loadKDString("复制成功。", "ReportSchemeListPlugin_12", "epm-eb-formplugin", new Object[0]);
            this.getView().showSuccessNotification(opMsg);
            this.writeLog(opName, opMsg);
        }
    }

    /**
     * 复制
     *
     * @param obj
     * @return 是否复制完成,当出现最大长度时返回false
     */
    private boolean copy(DynamicObject obj) {
        // Derives the copy name by appending "copy" and then a counter until the name is unused.
        // For example, "Budget" gives "Budgetcopy"; if that name exists, it tries "Budgetcopy1",
        // "Budgetcopy2", and so on. The set of existing names comes from
        // ReportSchemeService.getSchemeName with the field "name" and the source name.
        String scheme_name = obj.getString("name");
        String newName = scheme_name + "copy";
        Set<String> name = this.getNumberOrNameList("name", scheme_name);
        int i = 1;
        String baseName = newName;
        while (name.contains(newName)) {
            newName = baseName + i;
            i++;
        }
        //判断如果递归出来的新名称达到了最大长度,跳过该方案
        if (newName.length() > MAX_NUMBER_COUNT) {
            return false;
        }

        TebScheme scheme = this.createScheme(obj, newName);
        // The scheme and its copied assignment-org records are saved before the template sort is
        // copied, because the sort copy refers to the new scheme id.
        ReportSchemeService.getInstance().saveScheme(scheme, true);
        // 复制模板排序
        ReportSchemeTemplateSortService.getInstance().copyTemplateSort(obj.getLong("id"), scheme.getId());

        return true;
    }

    private Set<String> getNumberOrNameList(String field, String cur) {
        Set<String> schemes = ReportSchemeService.getInstance().getSchemeName(field, cur);
        return schemes;
    }

    /**
     * Builds an unsaved TebScheme that copies the business range, org view, status, apply scope
     * and description of the source. It gets a fresh global id, the current user and time as
     * creator and modifier, and a sequence number placed after the highest one in the model.
     */
    private TebScheme createScheme(DynamicObject obj, String name) {
        long oldId = obj.getLong("id");

        RequestContext context = RequestContext.get();
        // The model comes from this page's field, not from the source object, so the copy belongs
        // to the model currently selected.
        Long modelId = this.getModelId();
        Date now = TimeServiceHelper.now();

        TebScheme scheme = new TebScheme();

        long id = GlobalIdUtil.genGlobalLongId();
        scheme.setId(id);
        // The number is built from the current millisecond clock, not from the source scheme's
        // number.
        scheme.setNumber("RptScheme-" + System.currentTimeMillis());
        scheme.setName(name);
        scheme.setBizRangeId(obj.getLong(BUSMODEL_ID));
        scheme.setOrgViewId(obj.getLong("orgview.id"));
        scheme.setStatus(obj.getBoolean(STATUS));
        scheme.setApplyscope(obj.getString("applyscope"));
        scheme.setDescription(obj.getString("description"));
        scheme.setCreatorId(Long.parseLong(context.getUserId()));
        scheme.setCreateTime(now);
        scheme.setModifierId(Long.parseLong(context.getUserId()));
        scheme.setModifyTime(now);

        // The new scheme goes after every existing scheme of the model; for example, a current
        // maximum of 7 gives the copy sequence 8.
        int seq = getMaxSeq(modelId);
        scheme.setSeq(seq + 1);

        scheme.setModelId(modelId);
        // 分录
        DynamicObjectCollection oldRecords = this.getRecord(oldId);
        List<TebTemplateAssignOrg> newRecords = this.getTempAssignOrgRecord(oldRecords, id);
        scheme.setAllocateRecords(newRecords);
        return scheme;
    }

    private DynamicObjectCollection getRecord(Long oldId) {
        DynamicObjectCollection dynamicObjects = ReportSchemeService.getInstance().queryRecordBySchemeId2(oldId);
        return dynamicObjects;
    }

    /**
     * Rebuilds each assignment-org row for schemeId with a new global id, the current user and
     * time, and a sequence counting from 1 in query order. An empty template type counts as "0".
     * Type "0" reads the "template" field and type "1" reads "applytemplate", and the two
     * TebTemplateAssignOrg constructors take their arguments in different orders.
     */
    private List<TebTemplateAssignOrg> getTempAssignOrgRecord(DynamicObjectCollection entryData, Long schemeId) {
        List<TebTemplateAssignOrg> list = new ArrayList<>(entryData.size());
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Date time = TimeServiceHelper.now();
        int seq = 1;
        for (DynamicObject dynamicObject : entryData) {
            Long id = GlobalIdUtil.genGlobalLongId();
            Long orgId = dynamicObject.getLong("org");
            String orgRange = dynamicObject.getString("orgrange");
            String templatetype = dynamicObject.getString("templatetype");
            Long templateId = 0L;
            if (StringUtils.isEmpty(templatetype)) {
                templatetype = "0";
            }
            TebTemplateAssignOrg templateAssignOrg = null;
            if("0".equals(templatetype)) {
                templateId = dynamicObject.getLong("template");
                templateAssignOrg = new TebTemplateAssignOrg(id, templateId, orgId, orgRange, userId, time, schemeId, seq, templatetype);
            }else if("1".equals(templatetype)) {
                templateId = dynamicObject.getLong("applytemplate");
                templateAssignOrg = new TebTemplateAssignOrg(id, orgId, orgRange, userId, time, schemeId, seq, templateId, templatetype);
            }

            list.add(templateAssignOrg);
            seq++;
        }
        return list;
    }

    private int getMaxSeq(Long modelId) {
        int maxSeq = ReportSchemeService.getInstance().getMaxSeq(modelId);
        return maxSeq;
    }

    /**
     * Enable is the default and UNABLE switches both the flag and the texts. All selected ids are
     * updated in one service call. The left grid is then reloaded, and that reload keeps the same
     * schemes selected.
     */
    private void enableAndUnable(String key) {
        List<Long> ids = this.getSelectScheme();
        if (ids == null) {
            return;
        }
        boolean enable = true;
        String opName = ResManager.loadKDString("启用", "ReportSchemeListPlugin_17", "epm-eb-formplugin", new Object[0]);
        String msg = ResManager.loadKDString("启用成功。", "ReportSchemeListPlugin_3", "epm-eb-formplugin", new Object[0]);
        if (UNABLE.equals(key)) {
            enable = false;
            opName = ResManager.loadKDString("禁用", "ReportSchemeListPlugin_18", "epm-eb-formplugin", new Object[0]);
            msg = ResManager.loadKDString("禁用成功。", "ReportSchemeListPlugin_4", "epm-eb-formplugin", new Object[0]);
        }
        ReportSchemeService.getInstance().updateStatus(enable, ids);
        this.refreshLeftEntry();
        // 记录日志
        this.writeLog(opName, msg);

        this.getView().showSuccessNotification(msg);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if ("confirmDel".equals(key)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                // deleteScheme reads the grid selection again at confirmation time instead of
                // reusing the list that was checked for assignment records.
                this.deleteScheme();
                this.refreshLeftEntry();
            }

        }
    }

    /**
     * 获取选择的行
     *
     * @return
     */
    private List<Long> getSelectScheme() {
        // Returns null, not an empty list, when no row is selected, after showing a tip; every
        // caller tests for null. Selected rows with an empty scheme cell are skipped, so the list
        // can still come back empty.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一个方案。", "ReportSchemeListPlugin_5", "epm-eb-formplugin", new Object[0]));
            return null;
        }

        List<Long> ids = new ArrayList<>(rows.length);
        for (int row : rows) {
            //方案id列表
            DynamicObject scheme = (DynamicObject) this.getModel().getValue(RPT_SCHEME_LEFT, row);
            if (scheme != null) {
                ids.add(scheme.getLong("id"));
            }
        }

        return ids;
    }

    /**
     * 删除前
     */
    private boolean beforeDelteScheme(List<Long> ids) {
        // 是否存在下达记录
        DynamicObjectCollection dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByScheme(ids);
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            return false;
        }
        return true;
    }

    /**
     * Removes the schemes, then their member quote relations, then their template sort relations,
     * all keyed by the same id set; the success notice and log follow.
     */
    private void deleteScheme() {
        // 删除方案
        List<Long> ids = this.getSelectScheme();
        if (ids == null) {
            return;
        }
        ReportSchemeService.getInstance().deleteSchemes(ids);
        this.deleteDimQuote(new HashSet<>(ids));
        // 删除关联的模板排序
        ReportSchemeTemplateSortService.getInstance().deleteTemplateSortByRelation(new HashSet<>(ids));
        String opName = ResManager.loadKDString("方案删除", "ReportSchemeAssignPlugin_33", "epm-eb-formplugin", new Object[0]);
        String opMsg = ResManager.loadKDString("删除成功。", "ReportSchemeListPlugin_6", "epm-eb-formplugin", new Object[0]);
        this.getView().showSuccessNotification(opMsg);
        this.writeLog(opName, opMsg);
    }

    /**
     * 删除方案维度默认引用关系
     *
     * @param billIds 方案ID
     */
    public void deleteDimQuote(Set<Long> billIds) {
        if (billIds == null || billIds.size() == 0) {
            return;
        }
        // 删除维度引用关系
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.Scheme.getType(), billIds});
    }

    /**
     * 下达
     */
    private void assign() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0 || rows.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("请勾选一个方案进行下达。", "ReportSchemeListPlugin_20", "epm-eb-formplugin", new Object[0]));
            return;
        }

        List<String> ids = new ArrayList<>(rows.length);
        List<String> bizRangeIds = new ArrayList<>(rows.length);
        List<String> applyScopes = new ArrayList<>(rows.length);
        StringBuilder sb = new StringBuilder();
        for (int row : rows) {
            //方案id列表
            DynamicObject scheme = (DynamicObject) this.getModel().getValue(RPT_SCHEME_LEFT, row);
            DynamicObject bizRange = (DynamicObject) this.getModel().getValue(BIZRANGE_LEFT, row);
            String applyScope = (String) this.getModel().getValue(APPLYSCOPE_LEFT, row);

            // 不能下达禁用的方案
            String status = (String) this.getModel().getValue(STATUS, row);
            // refreshLeftEntry writes status as "1" or "0", so "0" marks a disabled scheme.
            if ("0".equals(status)) {
                getView().showTipNotification(ResManager.loadKDString("所选方案包含有已禁用的方案，请重新选择。", "ReportSchemeListPlugin_7", "epm-eb-formplugin", new Object[0]));
                return;
            }

            // 待下达的方案中的所分配模板不存在 或 不存在已分配模板
            boolean isEmptyScheme = QueryServiceHelper.exists("eb_templateorg", new QFilter[] {
                    new QFilter("scheme", QCP.equals, scheme.getLong("id")) });
            if (!isEmptyScheme) {
                getView().showTipNotification(ResManager.loadKDString("所选方案已分配的模板不存在或不存在已分配记录，请将模板分配组织后再进行下达。", "ReportSchemeListPlugin_21", "epm-eb-formplugin", new Object[0]));
                return;
            }

            // A row lacking a scheme, business range or apply scope adds nothing to the lists that
            // are passed to the assignment form.
            if (scheme != null && bizRange != null && applyScope != null) {
                ids.add(scheme.getString("id"));
                applyScopes.add(applyScope);
                String bizRangeId = bizRange.getString("id");
                sb.append(scheme.getString("name")).append(",");
                //一个业务模式下的多个方案才能同时批量下达。
                if (bizRangeIds.size() > 0 && !bizRangeIds.contains(bizRangeId)) {
                    getView().showTipNotification(ResManager.loadKDString("一个业务模型下的多个方案才能同时批量下达。", "ReportSchemeListPlugin_17", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                bizRangeIds.add(bizRangeId);
            }
        }
        if (sb.length() > 0) {
            // Drops the trailing comma, so names "A" and "B" become "A,B" for the form's display
            // text.
            sb.deleteCharAt(sb.length() - 1);
        }

        // 是否存在同一个模板在下达中的多个方案中下达了
        if (!isExistSameTemplate(IDUtils.toLongs(ids))) {
            openAssignPage(ids, bizRangeIds, applyScopes, sb.toString());
        }
    }

    /**
     * Opens the assignment form as a modal and passes the id lists as JSON custom parameters.
     * bizRangeIds must hold at least one entry, because its first element becomes "bizModelId".
     * Closing the form comes back through ASSIGN_CLOSECALLBACK.
     */
    private void openAssignPage(List<String> schemeIds, List<String> bizRangeIds,List<String> applyScopes, String showText) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_assignscheme_new");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("bizRanges", SerializationUtils.toJsonString(bizRangeIds));
        //业务模式Id
        showParameter.setCustomParam("bizModelId", bizRangeIds.get(0));
        showParameter.setCustomParam("schemeIds", SerializationUtils.toJsonString(schemeIds));
        showParameter.setCustomParam("model", String.valueOf(getModelId()));
        showParameter.setCustomParam("showText",showText);
        showParameter.setCustomParam("applyScopes", SerializationUtils.toJsonString(applyScopes));
        CloseCallBack closeCallBack = new CloseCallBack(this, ASSIGN_CLOSECALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        String key = hyperLinkClickEvent.getFieldName();
        if (RPT_SCHEME_LEFT.equals(key)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObject value = (DynamicObject) this.getModel().getValue(RPT_SCHEME_LEFT, rowIndex);
            if (value != null) {
                // 方案修改
                this.openSchemeEditPage(value.getString("id"));
            }
        } else if (SCHEME_ASSIGN_VARIABLE.equals(key)) {
            // 点击变量超链接
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_assignscheme_new");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObject object = this.getModel().getEntryRowEntity(ENTRYENTITY_RIGHT, rowIndex);
            if (object == null) {
                return;
            }
            DynamicObject object1 = object.getDynamicObject(RECORD_RIGHT);
            // The form receives the assignment record's id, not the scheme id, so it shows that
            // one record.
            long id = object1.getLong("id");
            showParameter.setCustomParam("model", this.getModelId() + "");
            showParameter.setCustomParam("id", id);
            showParameter.setStatus(OperationStatus.VIEW);
            CloseCallBack closeCallBack = new CloseCallBack(this, ASSIGN_CLOSECALLBACK);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 打开方案编辑界面
     *
     * @param id
     */
    private void openSchemeEditPage(String id) {
        Long modelId = this.getModelId();
        if (IDUtils.isNull(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ReportSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        BaseShowParameter showParameter = new BaseShowParameter();
        // pageId 基于当前页面和方案ID，区分新增与编辑
        showParameter.setPageId("eb_rptscheme_" + this.getView().getPageId() + "_" + id);
        showParameter.setFormId("eb_rptscheme");

        showParameter.setCustomParam("model", modelId + "");
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CLOSECALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);

        if (StringUtils.isNotEmpty(id)) {
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("id", id);
            showParameter.setCaption(ResManager.loadKDString("方案修改", "ReportSchemeListPlugin_9", "epm-eb-formplugin", new Object[0]));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("方案新增", "ReportSchemeListPlugin_10", "epm-eb-formplugin", new Object[0]));
        }
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (ADD_CLOSECALLBACK.equals(key)) {
            this.refreshLeftEntry();
            //方案新增
            String opName = ResManager.loadKDString("方案新增", "ReportSchemeListPlugin_10", "epm-eb-formplugin", new Object[0]);
            //成功
            String opMsg = ResManager.loadKDString("成功", "AbstractBaseListPlugin_1", "epm-eb-formplugin", new Object[0]);
            this.writeLog(opName, opMsg);
        } else if (ASSIGN_CLOSECALLBACK.equals(key)) {
            // 方案下达界面关闭,刷新右边方案下达记录
            if (closedCallBackEvent.getReturnData() != null) {
                // 已选中的行
                EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
                int[] rows = entryGrid.getSelectRows();
                List<String> schemeName = new ArrayList<>(rows.length);
                // 下达方案名称：
                for (int row : rows) {
                    //方案id列表
                    DynamicObject scheme = (DynamicObject) this.getModel().getValue(RPT_SCHEME_LEFT, row);
                    schemeName.add(scheme.getString("name"));
                }

                // The assignment form's return value is used directly as the notification text, so
                // it is expected to be a String.
                this.getView().showSuccessNotification((String) closedCallBackEvent.getReturnData());
                //方案下达
                String opName = ResManager.loadKDString("方案下达", "ReportSchemeListPlugin_22", "epm-eb-formplugin", new Object[0]);
                String opMsg = ResManager.loadResFormat("方案名称：%1", "ReportSchemeListPlugin_23", "epm-eb-formplugin", new Object[]{String.join(",", schemeName)});
                this.writeLog(opName, opMsg);
            }
            // 刷新下达记录
            this.refreshRightEntry();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (CANCEL_ASSIGN.equals(key)) {
            this.cancelAssgin();// 取消下达
            this.refreshRightEntry();
        }
        if (BTN_REASSIGN.equals(key)) {
            // 重新下达
            this.reAssign();
            this.refreshRightEntry();
            //重新下达清除常用视图
            UserRememberService.getInstance().deleteUserRemember(null, ApplicationTypeEnum.BGM.getIndex() + '`' + "bgm_rptpreparation" + "`" + this.getModelId());
        }
    }

    /**
     * Reassigns the selected right-grid records in a fixed order. First, target report processes
     * are created for the record ids. Next, each record gets the current user and time as assigner
     * and assign time. Last, each scheme's template sort is copied onto its records. The record
     * ids are grouped by scheme id so that the sort copy can run once per scheme.
     */
    private void reAssign() {
        // 重新下达
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_RIGHT);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一条下达记录。", "ReportSchemeListPlugin_11", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //在重新下达的时候，再次重新选择下达记录
        Set<Long> schemeAssignIdSet = new HashSet<>(16);
        Map<Long, Set<Long>> schemeAssignMap = new HashMap<>(16);
        for (int row : rows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY_RIGHT, row);
            schemeAssignIdSet.add(entryRowEntity.getLong("assignrecord.id"));
            // Groups record ids under their scheme id; for example, records 100 and 101 of scheme
            // 10 give {10: {100, 101}}.
            Set<Long> longs = schemeAssignMap.computeIfAbsent(entryRowEntity.getLong("rptscheme2.id"), t -> new HashSet<>(16));
            longs.add(entryRowEntity.getLong("assignrecord.id"));
        }
        //创建目标单据
        reportProcessAggService.createReportProcessBySchemeAssign(getModelId(), schemeAssignIdSet);
        //更新下达记录
        updateAssignRecord(schemeAssignIdSet);
        //下达记录方案模板排序
        copySchemeTemplateSortToAssign(schemeAssignMap);

        String opName = ResManager.loadKDString("重新下达", "ReportSchemeAssignPlugin_31", "epm-eb-formplugin", new Object[0]);
        String opMsg = ResManager.loadKDString("重新下达成功。", "ReportSchemeListPlugin_16", "epm-eb-formplugin", new Object[0]);
        this.getView().showSuccessNotification(opMsg);
        this.writeLog(opName, opMsg);
    }
    /**
     * 拷贝模板排序到下达记录
     *
     * @param schemeAssignMap 下达记录与方案的关系
     */
    public void copySchemeTemplateSortToAssign(Map<Long, Set<Long>> schemeAssignMap) {
        if (schemeAssignMap == null || schemeAssignMap.size() == 0) {
            return;
        }
        for (Map.Entry<Long, Set<Long>> entry : schemeAssignMap.entrySet()) {
            // 方案ID
            Long key = entry.getKey();
            // 下达记录Id
            Set<Long> value = entry.getValue();
            // 复制方案模板排序到下达记录中
            ReportSchemeTemplateSortService.getInstance().copyTemplateSort(key, value);
        }
    }

    /**
     * 更新下达记录的下达人和下达时间
     */
    private void updateAssignRecord(Set<Long> assignIds) {
        DynamicObject[] load = BusinessDataServiceHelper.load(assignIds.toArray(), BusinessDataServiceHelper.newDynamicObject("eb_schemeassign").getDynamicObjectType());
        for (DynamicObject dynamicObject : load) {
            dynamicObject.set("assigner", getUserId());
            dynamicObject.set("assigntime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(load);
    }
    /**
     * 获取有效的组织视图ID
     *
     * @param bizRangeId 业务模型ID
     * @return Long
     */
    private Long getOrgViewId(Long bizRangeId) {
        return BusinessModelServiceHelper.getInstance()
                .getViewId(bizRangeId, SysDimensionEnum.Entity.getNumber(), getModelId());
    }

    /**
     * 取消下达
     */
    private void cancelAssgin() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_RIGHT);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一条下达记录。", "ReportSchemeListPlugin_11", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<Long> records = new ArrayList<>(rows.length);
        boolean isExist = false;
        int i = 0;
        int j = 0;
        List<Integer> toDeleteRows = new ArrayList<>(16);
        for (int row : rows) {
            // 下达记录
            DynamicObject record = (DynamicObject) this.getModel().getValue(RECORD_RIGHT, row);
            DynamicObject scheme = (DynamicObject) this.getModel().getValue(RPT_SCHEME_RIGHT, row);
            DynamicObject bizRange = (DynamicObject) this.getModel().getValue(BIZRANGE_RIGHT, row);
            DynamicObject year = (DynamicObject) this.getModel().getValue(YEAE, row);
            DynamicObject version = (DynamicObject) this.getModel().getValue(VERSION, row);
            DynamicObject datatype = (DynamicObject) this.getModel().getValue(DATATYPE, row);
            if (record != null && bizRange != null && scheme != null) {
                List<Triple<Long, String, String>> list = new ArrayList<>();
                this.createTripleList(scheme.getLong("id"), list);
                // Year, version and data type are read without null checks, so a row that passes
                // the record, range and scheme test must also have all three.
                boolean rptTarget = ReportSchemeService.getInstance().isExistApReport(this.getModelId(),
                        scheme.getLong("id"), year.getLong("id"), version.getLong("id"), datatype.getLong("id"));
                // 1. 如果生成了目标单据，不能取消
                if (rptTarget) {
                    i++;
                    isExist = true;
                } else if (checkRptProcess(row)) {//2. 工作流数据
                    // 如果工作流数据存在并且处于非没有提交状态，不能取消。
                    j++;
                    isExist = true;
                } else {
                    toDeleteRows.add(row);
                    records.add(record.getLong("id"));
                }
            }
        }

        // 开启新事务删除, 用于事务回滚
        try (TXHandle tx = TX.requiresNew("cancelAssign")) {
            try {
                String opName = ResManager.loadKDString("取消下达。", "ReportSchemeAssignPlugin_30",
                        "epm-eb-formplugin", new Object[0]);
                // Requests are built only from the queued rows, so blocked records keep their
                // report processes.
                List<BaseRptProcessRequest> deleteRptProcessRequest = createDeleteRptProcessRequest(toDeleteRows.toArray(new Integer[0]));
                reportProcessAggService.deleteReportProcess(deleteRptProcessRequest,getModelId());
                ReportSchemeAssignService.getInstance().deleteAssignRecord(records);
                // 删除关联的模板排序
                ReportSchemeTemplateSortService.getInstance().deleteTemplateSortByRelation(new HashSet<>(records));

                if (j > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在已提交的报表的模板的方案下达记录将不会被取消下达。",
                            "ReportSchemeAssignPlugin_17", "epm-eb-formplugin", new Object[0]));
                }
                if (i > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在已生成单据的模板的方案下达记录将不会被取消下达。",
                            "ReportSchemeAssignPlugin_18", "epm-eb-formplugin", new Object[0]));
                }
                if (!isExist) {
                    String opMsg = ResManager.loadKDString("取消下达成功。", "ReportSchemeAssignPlugin_19", "epm-eb-formplugin", new Object[0]);
                    this.getView().showSuccessNotification(opMsg);
                    this.writeLog(opName, opMsg);
                }
            } catch (Exception e) {
                // 有异常事务回滚
                log.error("cancelAssign:error", e);
                tx.markRollback();
                String opName = ResManager.loadKDString("取消下达。", "ReportSchemeAssignPlugin_30",
                        "epm-eb-formplugin", new Object[0]);
                String opMsg = ResManager.loadKDString("取消下达发生异常，清理联系管理员。", "ReportSchemeAssignPlugin_20", "epm-eb-formplugin", new Object[0]);
                this.getView().showErrorNotification(opMsg);
                this.writeLog(opName, opMsg);
            }
        }
    }

    /**
     * Builds requests for a single row and asks the service whether any of them has an approval
     * bill; true keeps the row from being cancelled.
     */
    private boolean checkRptProcess(int row) {
        Integer[] rows = new Integer[]{row};
        List<BaseRptProcessRequest> deleteRptProcessRequest = createDeleteRptProcessRequest(rows);
        boolean checkResult = reportProcessAggService.
                checkRequestHasApproveBill(deleteRptProcessRequest,this.getModelId());
        return checkResult;
    }

    /**
     * Builds report process requests for the given right-grid rows. First it collects each row's
     * scheme, year, version, data type and the scheme's org view. It then loads every
     * eb_templateorg record of those schemes and groups (template, org, orgrange) entries by
     * scheme. Finally it emits one request per row. A row whose scheme has no usable template-org
     * entry yields no request, so the result can be shorter than rows.
     */
    private List<BaseRptProcessRequest> createDeleteRptProcessRequest(Integer[] rows) {


        List<BaseRptProcessRequest> result = new ArrayList<>(16);

        Long modelID = this.getModelId();
        DynamicObjectCollection assignRecordList = this.getModel().getEntryEntity(ENTRYENTITY_RIGHT);
        //加载出所有方案,再加载出方案分录,获取基础数据
        Set<Long> schemeIdSet = new HashSet<>(16);
        Map<Long, Map<String, Long>> schemeAssignMap = new HashMap<>(16);
        for (int row : rows) {
            DynamicObject dynamicObject = assignRecordList.get(row);
            DynamicObject scheme = dynamicObject.getDynamicObject("rptscheme2");
            // The org view is read from the scheme object, so the scheme must have one; each row
            // takes its scheme's org view, not a value stored on the record.
            DynamicObject orgViewObj = scheme.getDynamicObject("orgview");
            long orgViewId = orgViewObj.getLong("id");
            long yearId = dynamicObject.getLong("year.id");
            long versionId = dynamicObject.getLong("version.id");
            long dataTypeId = dynamicObject.getLong("datatype.id");
            long schemeId = scheme.getLong("id");
            schemeIdSet.add(schemeId);
            // There is one map per selected row, so several selected rows of the same scheme each
            // keep their own year, version, data type and org view.
            Map<String, Long> pvdIdMap = schemeAssignMap.computeIfAbsent((long) row, t -> new HashMap<>(16));
            pvdIdMap.put("scheme", schemeId);
            pvdIdMap.put("year", yearId);
            pvdIdMap.put("version", versionId);
            pvdIdMap.put("datatype", dataTypeId);
            pvdIdMap.put("orgviewid", orgViewId);
        }
        //获取所有的方案，所携带的分录信息
        QFilter filter = new QFilter("scheme", "in", schemeIdSet);
        // loadFromCache returns records keyed by primary key, so each template-org record is
        // visited once.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_templateorg", filter.toArray());
        Map<Long, List<TemplateEntityDto>> templateEntityDtoMap = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject value = entry.getValue();
            DynamicObject scheme = value.getDynamicObject("scheme");
            long schemeId = scheme.getLong("id");
            // 查询template是否为空
            DynamicObject template = value.getDynamicObject("template");
            DynamicObject org = value.getDynamicObject("org");
            //增加空数据的校验
            if (template == null || org == null) {
                continue;
            }
            int orgrange = value.getInt("orgrange");
            long templateId = template.getLong("id");
            long orgId = org.getLong("id");

            List<TemplateEntityDto> templateEntityDtoList = templateEntityDtoMap.computeIfAbsent(schemeId, t -> new ArrayList<>(16));
            TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, orgId, orgrange);
            templateEntityDtoList.add(templateEntityDto);
        }
        for (Map.Entry<Long, Map<String, Long>> entry : schemeAssignMap.entrySet()) {
            Map<String, Long> pvdIdMap = entry.getValue();
            Long schemeId = pvdIdMap.get("scheme");
            Long year = pvdIdMap.get("year");
            Long version = pvdIdMap.get("version");
            Long datatype = pvdIdMap.get("datatype");
            Long orgviewid = pvdIdMap.get("orgviewid");
            List<TemplateEntityDto> templateEntityDtoList = templateEntityDtoMap.get(schemeId);
            // Rows whose scheme has no template entries are skipped instead of getting a request
            // with an empty list.
            if (CollectionUtils.isEmpty(templateEntityDtoList)) {
                continue;
            }
            BaseRptProcessRequest baseRptProcessRequest = new BaseRptProcessRequest(
                    modelID, orgviewid, year, datatype, version, templateEntityDtoList);
            result.add(baseRptProcessRequest);
        }
        return result;

    }


    /**
     * @param list 放入参数
     */
    private void createTripleList(Long schemeId, List<Triple<Long, String, String>> list) {
        DynamicObjectCollection records = ReportSchemeService.getInstance().queryRecordBySchemeId2(schemeId);
        if (records == null) {
            return;
        }
        for (DynamicObject record : records) {
            String templatetype = record.getString("templatetype");
            Long templateId = 0L;
            if (StringUtils.isEmpty(templatetype)) {
                templatetype = "0";
            }
            if("0".equals(templatetype)) {
                templateId = record.getLong("template");
            }else if("1".equals(templatetype)) {
                templateId = record.getLong("applytemplate");
            }
            String orgnumber = record.getString("org.number");
            String range = record.getString("orgrange");
            Triple<Long, String, String> triple = MutableTriple.of(templateId, orgnumber, range);
            list.add(triple);
        }
    }

    /**
     * 监听默认视图修改
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (StringUtils.equals("defaultassign",name)){
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change in the set is read, and its new value is treated as a Boolean.
            ChangeData changeData = changeSet[0];
            Object newValue = changeData.getNewValue();
            if((Boolean) newValue){
                EntryGrid entryGrid = this.getControl(ENTRYENTITY_RIGHT);
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows.length != 1){
                   this.updateDefaultAssign(true);
                   return;
                }
                DynamicObjectCollection entryentity1 = getModel().getEntryEntity(ENTRYENTITY_RIGHT);
                for (int i = 0; i < entryentity1.size(); i++) {
                    if (i!=selectRows[0]){
                        getModel().setValue("defaultassign",0,i);
                    }
                }
            }
            // 更新默认视图
            this.updateDefaultAssign((Boolean) newValue);
        }
    }

    /**
     * 更新默认视图
     *
     * @param isOpen 默认视图是否打开
     */
    private void updateDefaultAssign(Boolean isOpen) {
        DynamicObject assignRecord = (DynamicObject) this.getModel().getValue("assignrecord");
        if (assignRecord == null) {
            return;
        }
        long assignRecordId = assignRecord.getLong("id");
        if (isOpen) {
            DB.execute(DBRoute.of("epm"), "update t_eb_schemeassign set fdefaultassign = ? where fdefaultassign = ? and fmodelid = ? ",
                    new Object[]{"0", "1", this.getModelId()});
            DB.execute(DBRoute.of("epm"), "update t_eb_schemeassign set fdefaultassign = ? where fid = ? ",
                    new Object[]{"1", assignRecordId});
        } else {
            DB.execute(DBRoute.of("epm"), "update t_eb_schemeassign set fdefaultassign = ? where fid = ? ",
                    new Object[]{"0", assignRecordId});
        }
    }


    /**
     * 体系切换时处理
     */
    public void modelChanged(Long modelId) {
        // 这里刷新了左右两侧的表格，所以默认选择的逻辑已经在左侧的刷新中添加了，这里不再添加
        UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        refreshLeftEntry();
        refreshRightEntry();
    }

    /** 刷新左侧方案区域，同时控制选择的方案行 */
    private void refreshLeftEntry() {
        // The ids must be read before deleteEntryData clears the rows, because they come from the
        // grid's current selection.
        Set<Long> curSelectSchemeIds = getCurSelectSchemeIds();
        Set<Integer> selectSchemeRows = new HashSet<>(16);
        List<QFilter> currentQFiltersLeftEntry = getCurrentQFiltersLeftEntry();
        IDataModel dataModel = this.getModel();
        // The rows are written between beginInit and endInit and pushed to the client afterwards
        // by updateView.
        dataModel.beginInit();
        dataModel.deleteEntryData(ENTRYENTITY_LEFT);
        String selects = "id,number,bizrange,status,applyscope";
        DynamicObjectCollection dynamicObjects = null;
        if (currentQFiltersLeftEntry != null && currentQFiltersLeftEntry.size() > 0) {
            log.info("refreshLeftEntry ==> currentQFiltersLeftEntry=" + currentQFiltersLeftEntry);
            dynamicObjects = ReportSchemeService.getInstance().querySchemeByQFilters(selects, currentQFiltersLeftEntry);
        } else {
            log.info("refreshLeftEntry ==> modelId=" + getModelId());
            dynamicObjects = ReportSchemeService.getInstance().querySchemeByModelId(selects, this.getModelId());
        }
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            dataModel.batchCreateNewEntryRow(ENTRYENTITY_LEFT, dynamicObjects.size());
            for (int i = 0; i < dynamicObjects.size(); i++) {
                Long schemeId = dynamicObjects.get(i).getLong("id");
                dataModel.setValue(RPT_SCHEME_LEFT, schemeId, i);
                dataModel.setValue("bizrange1", dynamicObjects.get(i).getLong("bizrange"), i);
                dataModel.setValue(APPLYSCOPE_LEFT, dynamicObjects.get(i).getLong("applyscope"), i);
                boolean status = dynamicObjects.get(i).getBoolean(STATUS);
                // Status is stored as "1" or "0", the values that assign checks and that the
                // status filter combo uses.
                dataModel.setValue(STATUS, status ? "1" : "0", i);
                if (curSelectSchemeIds.contains(schemeId)) {
                    selectSchemeRows.add(i);
                }
            }
        }
        dataModel.endInit();
        this.getView().updateView(ENTRYENTITY_LEFT);
        // 选择之前已经选择的方案行
        defaultSelectSchemeRow(selectSchemeRows);
    }

    /** 刷新右侧方案下达记录 */
    private void refreshRightEntry() {
        List<QFilter> currentQFiltersRightEntry = getCurrentQFiltersRightEntry();
        IDataModel dataModel = this.getModel();
        Long modelId = this.getModelId();
        if(modelId == null || modelId == 0){
            return;
        }
        dataModel.beginInit();
        dataModel.deleteEntryData(ENTRYENTITY_RIGHT);
        Set<Long> schemeIds = getCurSelectSchemeIds();
        DynamicObject[] dynamicObjects = null;
        if (currentQFiltersRightEntry != null && currentQFiltersRightEntry.size() > 0) {
            // getCurrentQFiltersRightEntry deserializes a fresh list on every call, so adding the
            // scheme condition here does not change the cached filters.
            currentQFiltersRightEntry.add(new QFilter("scheme.id", "in", schemeIds));
            log.info("refreshRightEntry ==> currentQFiltersRightEntry=" + currentQFiltersRightEntry);
            dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByQFilters(currentQFiltersRightEntry);
        } else {
            log.info("refreshRightEntry ==> modelId=" + this.getModelId());
            dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByModel(modelId,schemeIds);
        }
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            // Records are ordered by assign time descending, so the latest assignment is row 0.
            List<DynamicObject> collect = Arrays.stream(dynamicObjects)// 按下达时间降序排序
                    .sorted((x, y) -> y.getDate(ASSIGNTIME).compareTo(x.getDate(ASSIGNTIME)))
                    .collect(Collectors.toList());
            dataModel.batchCreateNewEntryRow(ENTRYENTITY_RIGHT, collect.size());
            for (int i = 0; i < collect.size(); i++) {
                dataModel.setValue(RPT_SCHEME_RIGHT, collect.get(i).get("scheme"), i);
                dataModel.setValue("name", collect.get(i).getString("name"), i);
                dataModel.setValue("description", collect.get(i).get("description"), i);
                dataModel.setValue(BIZRANGE_RIGHT, collect.get(i).getLong(BUSMODEL_ID), i);
                dataModel.setValue(APPLYSCOPE_RIGHT, collect.get(i).get("applyscope"), i);
                dataModel.setValue(YEAE, collect.get(i).getLong("year.id"), i);
                dataModel.setValue(DATATYPE,collect.get(i).getLong("datatype"+""+".id"), i);
                dataModel.setValue(VERSION, collect.get(i).getLong("version.id"), i);
                dataModel.setValue(ASSIGN_TIME, collect.get(i).get(ASSIGNTIME), i);
                dataModel.setValue(RECORD_RIGHT, collect.get(i).get("id"), i);
                dataModel.setValue("defaultassign", collect.get(i).get("defaultassign"), i);
                DynamicObjectCollection dynamicObjectCollection = collect.get(i).getDynamicObjectCollection("entryentity3");
                if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                    StringBuilder sb = new StringBuilder();
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        sb.append(dynamicObject.getString("variablenumber.name")).append(":")
                                .append(dynamicObject.getString("variable")).append(";");
                    }
                    if (sb.length() > 0) {
                        // Removes the trailing ";" before the text is written; a record with no
                        // variables leaves the column unset.
                        sb.setLength(sb.length() - 1);
                        dataModel.setValue(SCHEME_ASSIGN_VARIABLE, sb.toString(), i);
                    }

                }
            }
        }
        dataModel.endInit();
        this.getView().updateView(ENTRYENTITY_RIGHT);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
            if(qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public Long getModelId() {
        DynamicObject modelObj = (DynamicObject) this.getModel().getValue(MODEL);
        if (modelObj != null) {
            return modelObj.getLong("id");
        }
        return null;
    }

    /**
     * Returns true and shows a tip as soon as one apply template (type "1") is found in two
     * differently named schemes. For example, template 9 in "A" and then in "B" gives the set {A,
     * B} of size 2, and the check stops. Type "0" and empty types are skipped, so ordinary
     * templates are never compared.
     */
    private Boolean isExistSameTemplate(List<Long> schemeIds) {
        // 查询方案下分配的模板
        DynamicObjectCollection dynamicObjects = ReportSchemeService.getInstance().queryTemplateBySchemeIds(schemeIds);
        Map<Long, Set<String>> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Set<String> set = null;
            String templateType = dynamicObject.getString("templatetype");
            if (StringUtils.isEmpty(templateType)) {
                templateType = "0";
            }

            String templateName = null;
            Long templateId = 0L;
            if ("0".equals(templateType)) {
                continue;
            } else if ("1".equals(templateType)) {
                templateId = dynamicObject.getLong("applytemplate");
                templateName = dynamicObject.getString("applytemplate.name");
            }

            if (map.get(templateId) == null) {
                set = new HashSet<>(16);
            } else {
                set = map.get(templateId);
            }
            set.add(dynamicObject.getString("scheme.name"));
            map.put(templateId, set);
            if (set.size() > 1) {
                getView().showTipNotification(ResManager.loadResFormat("模板%1在方案%2中同时存在，不能同时下达。",
                        "ReportSchemeListPlugin_14", "epm-eb-formplugin", new Object[]{templateName, set.toString()}));
                return true;
            }
        }
        return false;
    }

    /**
     * 打开多维度映射关系列表
     */
    private void openDimensionRelPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epm_multidimrelationlist");
        formShowParameter.setPageId(org.apache.commons.lang3.StringUtils.join(new String[] { formShowParameter.getFormId(), "_", this.getView().getPageId() }));
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CloseCallBack closeCallBack = new CloseCallBack();
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCaption(ResManager.loadKDString("维度映射关系列表", "ReportSchemeListPlugin_15", "epm-eb-formplugin", new Object[0]));
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }
        IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void afterSetBgDefaultField() {
        super.afterSetBgDefaultField();
        this.getView().setVisible(false, new String[] { BIZRANGE_LEFT, BIZRANGE_RIGHT, APPLYSCOPE_LEFT, APPLYSCOPE_RIGHT });
    }

    /**
     * 打开审批类型列表
     */
    private void openApproveTypeListPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approvaltypelist_new");
        formShowParameter.setPageId(org.apache.commons.lang3.StringUtils.join(new String[] { formShowParameter.getFormId(), "_", this.getView().getPageId() }));
        Long modelId = getModelId();
        formShowParameter.setCustomParam("model", modelId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }
        // 新EB表单或新EB体系时传递参数
        if(NewEbAppUtil.isNewEbForm(getView())||NewEbAppUtil.isNewEbModel(modelId)){
            formShowParameter.setCustomParam("newEbForm","true");
        }
        IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            this.getView().showForm(formShowParameter);
        }
    }


    /**=============================开始方案查询控件=====================================**/
    /**
     * 方案查询控件 初始化 主要做的是 权限控制 动态过滤 和 模式的切换动态变化
     * @param event 初始化参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
        List<FilterColumn> modelfilterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals(MODEL_NAME)).collect(Collectors.toList());
        List<FilterColumn> busfilterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals(BUSMODEL_NAME)).collect(Collectors.toList());
        List<FilterColumn> statusfilterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals(SCHEME_STATUS)).collect(Collectors.toList());//方案高级过滤条件标准是 scheme.status
        CommonFilterColumn modelcfc = (CommonFilterColumn) modelfilterCol.get(0);
        CommonFilterColumn buscfc = (CommonFilterColumn) busfilterCol.get(0);
        CommonFilterColumn statuscfc = (CommonFilterColumn) statusfilterCol.get(0);
        ControlFilters filters = modelcfc.getContext().getControlFilters();
        boolean modelChanged = false;
        if(filters!=null) {
            if (filters.getFilter("model.id") != null && filters.getFilter("model.id").size() > 0) {
                String selectModelFilterId = filters.getFilter("model.id").get(0).toString();
                if (StringUtils.isNotEmpty(selectModelFilterId)) {
                    // IDUtils.equals compares the Long field value with the filter's string id;
                    // only a real difference replaces the model and marks it changed.
                    if (!IDUtils.equals(getModelId(), selectModelFilterId)) {//如果前端的切换模式了 尽管 和 之前保存的体系不相同
                        getModel().setValue("model", IDUtils.toLong(selectModelFilterId));
                        modelChanged = true;
                    }
                }
            } else if(filters.getFilter("model.name") != null && filters.getFilter("model.name").size() > 0){
                String selectModelFilterName = filters.getFilter("model.name").get(0).toString();
                if (StringUtils.isNotEmpty(selectModelFilterName)){
                    // A model name is turned into an id through the permitted combo items, and
                    // getModelIdFromName throws when the name does not match exactly one permitted
                    // model.
                    getModel().setValue("model",getModelIdFromName(selectModelFilterName,getModel_comboItems()));
                }
            }
        } else {
            if (IDUtils.isNotNull(modelIdFromQFilters)) {
                getModel().setValue("model", modelIdFromQFilters);
            }
        }


        List<ComboItem> model_comboItems = null;
        // A cached list is reused so that later inits do not query epm_model again.
        if(this.getPageCache().get(MODEL_COMBOITEMS)!=null) {
            model_comboItems = (List<ComboItem>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(MODEL_COMBOITEMS));
        }else {
            List<QFilter> modelQFilters = new ArrayList<>(16);
            modelQFilters.addAll(ModelUtil.getModelFilter(getView()));
            DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name", modelQFilters.toArray(new QFilter[0]), null);
            List<ComboItem> comboItems = new ArrayList<>(16);
            col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
            model_comboItems = comboItems;
            this.getPageCache().put(MODEL_COMBOITEMS, ObjectSerialUtil.toByteSerialized(model_comboItems));
        }

        // No permitted model at all stops the page with a business exception.
        if (model_comboItems==null || model_comboItems.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("当前无任何体系。", "OffsetPaperPlugin_12", "epm-eb-formplugin", new Object[0]));
        } else {
            modelcfc.setComboItems(model_comboItems);
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue("model");
            if (dynamicObject !=null) {
                for (FilterColumn commonFilterColumn : commonFilterColumns) {
                    String fieldName = commonFilterColumn.getFieldName();
                    if ("model.name".equals(fieldName)) {
                        commonFilterColumn.setDefaultValue(dynamicObject.getString("id"));
                    }
                }
            } else {
                // When no model is known, the first permitted model becomes both the column
                // default and the field value.
                Object defaultModelId = model_comboItems.get(0).getValue();
                modelcfc.setDefaultValue(model_comboItems.get(0).getValue());
                getModel().setValue("model",IDUtils.toLong(defaultModelId));
            }

            // 动态设置 业务模型控件的 切换和模式的动态有关
            Long modelId = getModelId();
            // Old business model choices are always cleared, and new ones are loaded only for a
            // known model; a changed model also drops the previous business model default.
            buscfc.getComboItems().clear();
            if(IDUtils.isNotNull(modelId)){
                DynamicObjectCollection busmodels = QueryServiceHelper.query("eb_businessmodel","id, name, number", new QFilter[] { new QFilter("model.id", QCP.equals, modelId)  });
                List<ComboItem> busmodel_comboItems = new ArrayList<>(16);
                busmodels.forEach(dynamicObject1 -> busmodel_comboItems.add(new ComboItem(new LocaleString(dynamicObject1.getString("name")),dynamicObject1.getString("id"))));
                buscfc.setComboItems(busmodel_comboItems);
                if (modelChanged) {
                    buscfc.setDefValue(null);
                }
            }

            List<ComboItem> status_comboItems = new ArrayList<>(16);
            // Status choices map "1" to enabled and "0" to disabled, the same values written to
            // the status column of the left grid.
            status_comboItems.add(new ComboItem(new LocaleString(StatusEnum.ENABLE.getDesc()),"1"));
            status_comboItems.add(new ComboItem(new LocaleString(StatusEnum.DISABLE.getDesc()),"0"));
            statuscfc.setComboItems(status_comboItems);

            // The same status choices are applied to any "scheme.status" column of the scheme
            // filter.
            List<FilterColumn> schemeFilterColumns = event.getSchemeFilterColumns(); //方案系统过滤方案
            if(schemeFilterColumns != null){
                for (FilterColumn filterColumn : schemeFilterColumns) {
                    if(SCHEME_STATUS.equals(filterColumn.getFieldName())){
                        ((SchemeBaseDataFilterColumn)filterColumn).setComboItems(status_comboItems);
                    }
                }
            }

        }
    }

    /**
     * 主要是在点击查询之后的事件
     * 主要用来获取查询输入的条件
     * 分为 左右边处理 分开写了
     * @param searchClickEvent 查询按钮点击事件
     */
    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
        //第一步获取查询输入的条件
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        Map<String,List<Object>> currentCommonFilter = searchClickEvent.getCurrentCommonFilter();
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters(); //快速过滤条件
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                this.getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                this.getPageCache().put("fastFilters", "");
            }
        } else {
            this.getPageCache().put("fastFilters", "");
        }

        //模型保存到model
        if (currentCommonFilter !=null){
            // Only the first field name of the common filter is checked, and the "FieldName" and
            // "Value" lists must each have at least one entry.
            if ("model.id".equals(currentCommonFilter.get("FieldName").get(0))){
                Long modelId = IDUtils.toLong(currentCommonFilter.get("Value").get(0));
                getModel().setValue("model", modelId);
                if (IDUtils.isNotEmptyLong(modelId)) {
                    UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                }

                for (String field : modelFilterList) {
                    // For each field in modelFilterList with a value, every "customfilter" entry
                    // whose first FieldName equals that field is removed from the event's filter
                    // values.
                    Object busModelValue = searchClickEvent.getFilterValue(field);
                    if(busModelValue != null){
                        ((List)searchClickEvent.getFilterValues().get("customfilter")).removeIf(t ->
                        {
                            return (((List<String>)((Map)t).get("FieldName"))).get(0) != null && field.equals(((List<String>)((Map)t).get("FieldName")).get(0));
                        });
                    }

                }

            }

        }
        //全局过滤参数设置
        List<QFilter> qFilters = filterParameter.getQFilters();
        if (validateQFilters(qFilters)) {
            if (CollectionUtils.isNotEmpty(qFilters)) {
                this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
            } else {
                this.getPageCache().put("qFilters", "");
            }
            refreshLeftEntry();
            refreshRightEntry();
        }
    }

    // 过滤条件控件中 体系的新集合
    private List<ComboItem> model_comboItems = null;

    /**
     * 缓存与序列化
     * @return
     */
    public List<ComboItem> getModel_comboItems(){
        if(model_comboItems ==null) {
            String str = this.getPageCache().get(MODEL_COMBOITEMS);
            if(StringUtils.isNotEmpty(str)) {
                model_comboItems = (List<ComboItem>)ObjectSerialUtil.deSerializedBytes(str);
            } else {
                List<QFilter> modelQFilters = new ArrayList<>(16);
                modelQFilters.addAll(ModelUtil.getModelFilter(getView()));
                DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name", modelQFilters.toArray(new QFilter[0]), null);
                List<ComboItem> comboItems = new ArrayList<>(16);
                col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
                model_comboItems = comboItems;
                this.getPageCache().put(MODEL_COMBOITEMS, ObjectSerialUtil.toByteSerialized(model_comboItems));
            }
        }
        return model_comboItems;
    }

    /**
     * Model id parsed from the search conditions by validateQFilters; filterContainerInit falls
     * back to it when the container has no control filters.
     */
    private Long modelIdFromQFilters =null;

    /**
     * 校验外部传进来的过滤params
     * 很多条件不是过滤条件，需要删除
     * @param qFilters 过滤条件
     * @return
     */
    private boolean validateQFilters(List<QFilter> qFilters) {
        // 从过滤条件中解析出唯一的体系
        if (qFilters != null) {
            for (Iterator<QFilter> it = qFilters.iterator(); it.hasNext();){
                QFilter qFilter = it.next();
                if(qFilter ==null) {
                    continue;
                }
                if (!MODEL_NAME.equals(qFilter.getProperty()) && !MODEL_ID.equals(qFilter.getProperty())) {
                    // A bizrange.id condition with a Long value is kept only if that business
                    // model belongs to the model id known when this filter is reached; otherwise
                    // it is removed from the caller's list.
                    if (BUSMODEL_ID.equals(qFilter.getProperty())   && qFilter.getValue() instanceof Long
                            && IDUtils.isNotNull(modelIdFromQFilters)) {//业务模型的过滤，需要和体系一致，否则移除
                        Long busModelId = IDUtils.toLong(qFilter.getValue());
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(busModelId, "eb_businessmodel", "model.id");
                        if (dynamicObject != null && IDUtils.equals(modelIdFromQFilters, dynamicObject.getLong("model.id"))) {

                        } else {
                            it.remove();
                        }
                    }
                    continue;
                }

                // Model conditions stay in the list after they are read; only their value is
                // copied into modelIdFromQFilters.
                if ("=".equalsIgnoreCase(qFilter.getCP()) && (qFilter.getValue() instanceof String || qFilter.getValue() instanceof Long)) {
                    if (MODEL_ID.equals(qFilter.getProperty())) {
                        modelIdFromQFilters = IDUtils.toLong(qFilter.getValue());
                    } else if(MODEL_NAME.equals(qFilter.getProperty())){
                        modelIdFromQFilters = getModelIdFromName((String)qFilter.getValue(),getModel_comboItems());
                    }
                } else if ("in".equalsIgnoreCase(qFilter.getCP()) && qFilter.getValue() instanceof List && ((List<?>)qFilter.getValue()).size() == 1) {
                    if (MODEL_ID.equals(qFilter.getProperty())) {
                        modelIdFromQFilters = IDUtils.toLong(((List<?>)qFilter.getValue()).get(0));
                    } else if(MODEL_NAME.equals(qFilter.getProperty())){
                        modelIdFromQFilters = getModelIdFromName((String)((List<?>)qFilter.getValue()).get(0),getModel_comboItems());
                    }
                }
            }
        }
        if (IDUtils.isNull(modelIdFromQFilters)) {
            log.info("validateQFilters ==> qFilters=" + qFilters);
            this.getView().showErrorNotification(ResManager.loadKDString("过滤条件中无有权体系或包含多个有权体系，请检查或修改条件后重新查询。", "ReportSchemeAssignPlugin_26", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 根据体系名称 获取对应的体系id
     * @param modelName 体系名称
     * @param model_comboItems 过滤控件的comboItems
     * @return
     */
    private Long getModelIdFromName(String modelName, List<ComboItem> model_comboItems) {
        if(StringUtils.isNotEmpty(modelName) && model_comboItems !=null ){
            Set<Long> hasPermModelIds = model_comboItems.stream().map(e -> IDUtils.toLong(e.getValue())).collect(Collectors.toSet());
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("epm_model", "id,number,name", new QFilter[]{new QFilter("name", QCP.like, modelName)});
            if (map != null && map.size() == 1) {
                DynamicObject entry = map.entrySet().iterator().next().getValue();
                Long modelId = entry.getLong("id");
                if (hasPermModelIds.contains(modelId)) {
                    return modelId;
                } else {
                    throw new KDBizException(ResManager.loadResFormat("无体系权限：%1", "ReportSchemeAssignPlugin_27", "epm-eb-formplugin", new Object[]{modelName}));
                }
            } else if (map != null && map.size() > 1) {
                throw new KDBizException(ResManager.loadResFormat("过滤条件中匹配到多个体系：%1", "ReportSchemeAssignPlugin_28", "epm-eb-formplugin", new Object[]{modelName}));
            } else {
                throw new KDBizException(ResManager.loadResFormat("体系不存在：%1", "ReportSchemeAssignPlugin_29", "epm-eb-formplugin", new Object[]{modelName}));
            }
        }
        return null;
    }


    /**
     * 解析快速过滤条件
     * @param fastQFilters
     * @return
     */
    private List<List<QFilter>> translateFastFilter (List<QFilter> fastQFilters) {
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            String valueStr = (String)fastQFilter.getValue();
            if(StringUtils.isNotEmpty(valueStr)){
                String[] split = valueStr.split("#");
                if(split.length == 2){
                    String property = split[0];//实际属性值
                    String value = split[1];

                    if(property.contains(",")){
                        String[] propertySplit = property.split(",");
                        for (String s : propertySplit) {
                            if(value.contains("\b")){
                                String[] strings = value.split("\b");
                                for (String string : strings) {
                                    QFilter qFilter = new QFilter(s, QCP.like, string + "%");
                                    filters.add(qFilter);
                                }
                            } else {
                                QFilter qFilter = new QFilter(s, QCP.like, value + "%");
                                filters.add(qFilter);
                            }
                        }
                    } else {
                        if(value.contains("\b")){
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(property, QCP.like, string + "%");
                                filters.add(qFilter);
                            }
                        } else {
                            QFilter qFilter = new QFilter(property, QCP.like, value + "%");
                            filters.add(qFilter);
                        }
                    }
                }
            }
            // An empty list is still added for a malformed value, so each fast filter keeps its
            // position; the right-side builder then skips it.
            qFilters.add(filters);
        }

        return qFilters;
    }

    /**
     * 快速查询的列表集
     * @return
     */
    private List<List<QFilter>> getFastFilters() {
        String fastFiltersStr = this.getPageCache().get("fastFilters");
        if(StringUtils.isNotEmpty(fastFiltersStr)){
            return (List<List<QFilter>>)SerializationUtils.deSerializeFromBase64(fastFiltersStr);
        }
        return null;
    }

    /**
     * 当前 左侧的查询方案的过滤条件
     * 以右边为基数
     * @return
     */
    private List<QFilter> getCurrentQFiltersLeftEntry() {
        List<QFilter> qFiltersLeftEntry = null;
        //首先 还是以右边的过滤条件为基数
        List<QFilter> currentQFiltersRightEntry = getCurrentQFiltersRightEntry();
        if (currentQFiltersRightEntry !=null){
            qFiltersLeftEntry = new LinkedList<>();
            List<QFilter.QFilterNest> nests = null;
            for (QFilter qFilter : currentQFiltersRightEntry) {
                String filterProperty = qFilter.getProperty();
                if (filterProperty == null){
                    continue;
                }
                if (qFilter != null && filterProperty.startsWith("scheme.")) {
                    // The filter objects are changed in place, which leaves the cache alone
                    // because the right-side list is deserialized anew on each call.
                    qFilter.__setProperty(qFilter.getProperty().replaceAll("scheme.",""));
                    nests = qFilter.getNests(false);
                    if (nests != null && nests.size() > 0) {
                        for (QFilter.QFilterNest nest : nests) {
                            QFilter nestQfilter = nest.getFilter();
                            if (nestQfilter != null && nestQfilter.getProperty() != null && nestQfilter.getProperty().startsWith("scheme.")) {
                                nestQfilter.__setProperty(nestQfilter.getProperty().replaceAll("scheme.",""));
                            }
                        }
                    }
                    qFiltersLeftEntry.add(qFilter);
                } else if (filterProperty.startsWith("model.") || filterProperty.startsWith("bizrange.")) {
                    qFiltersLeftEntry.add(qFilter);
                }
            }

        }
        return qFiltersLeftEntry;
    }

    /**
     * 当前 右侧的下达记录过滤条件
     * @return
     */
    private List<QFilter> getCurrentQFiltersRightEntry() {
        List<QFilter> qFiltersRightEntry = null;
        String qFilterStr = this.getPageCache().get("qFilters");
        if(StringUtils.isNotEmpty(qFilterStr)){
            qFiltersRightEntry = (List<QFilter>) SerializationUtils.deSerializeFromBase64(qFilterStr);
        }
        List<List<QFilter>> fastFilters = getFastFilters();
        if (fastFilters !=null){
            if (qFiltersRightEntry == null){
                qFiltersRightEntry = new LinkedList<>();
            }
            for (List<QFilter> fastFilter : fastFilters) {
                QFilter valueQF = null;
                for (QFilter qFilter : fastFilter) {
                    if (valueQF == null){
                        valueQF = qFilter;
                    } else {
                        valueQF.or(qFilter);
                    }
                }
                if (valueQF != null) {
                    qFiltersRightEntry.add(valueQF);
                }
            }

        }
        return qFiltersRightEntry;
    }

    /**
     * 过滤控件F7的可选范围
     * @param args 参数
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = new ArrayList<>(10);
        if("model.id".equals(fieldName) || "model.name".equals(fieldName)){
            filters.addAll(ModelUtil.getModelFilter(getView()));
        } else {
            filters.add(new QFilter("model", QCP.equals, getModelId()));
        }
        args.setQfilters(filters);
    }

    /**=============================结束方案查询控件======================================**/


    /** 行点击事件 */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid source = (EntryGrid)evt.getSource();
        String entryKey = source.getEntryKey();
        if (ENTRYENTITY_LEFT.equals(entryKey)) {
            refreshRightEntry();
        }
    }

    /** 获取当前所选方案ID列表 */
    private Set<Long> getCurSelectSchemeIds() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            Set<Long> schemeIds = new HashSet<>(selectRows.length);
            for (int selectRow : selectRows) {
                DynamicObject scheme = (DynamicObject) this.getModel().getValue(RPT_SCHEME_LEFT, selectRow);
                if (scheme != null) {
                    schemeIds.add(IDUtils.toLong(scheme.getLong("id")));
                }
            }
            return schemeIds;
        }
        return new HashSet<>(0);
    }
}
