/*
 * Drives the list page of decomposition schemes: it answers toolbar clicks to add, execute,
 * cancel, delete, show progress, recalculate, release data and show release logs, and it shapes
 * the list's data, filters and status colours. The current model id is shared through the page
 * cache key "KEY_MODEL_ID": loadModelId, filterContainerInit and openRecalculateView write it,
 * while getModelId, setFilter and beforeDoOperation read it. Two actions finish in
 * confirmCallBack: execution of an adjustment scheme restores the scheme cached under SCHEME, and
 * deletion re-reads the current selection. Status colouring needs packageData to queue one status
 * per row before afterBindData turns the queue into cell styles and empties it.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.New;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataupload.DataReleaseUtils;
import kd.epm.eb.business.decompose.service.DecomposeSchemeService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DynamicObjectUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 分解方案列表插件
 */
public class DecomposeSchemeListPlugin extends AbstractListPlugin {
    /**
     * 分解方案状态字段
     */
    private final static String FIELD_STATUS = "status";
    private final static String FIELD_ID = "id";
    /**
     * 页面缓存中选中的分解方案
     */
    private final static String SCHEME = "scheme";
    /**
     * 调整分解方案开始会弹出提示
     */
    private final static String ADJUST_START = "adjustStart";
    /**
     * Status strings queued by packageData in row order, so entry i belongs to list row i;
     * loadCellStyles reads and then clears it on each bind, which keeps rows from one page out of
     * the next.
     */
    private List<String> list = new LinkedList<>();

    /**
     * 分解方案实体
     */
    private final static String FORM_SCHEME = "eb_decompose_scheme";
    /**
     * 分解进度实体
     */
    private final static String FORM_PROCESS = "bgm_decompose_process";
    /**
     * 分解明细实体
     */
    private final static String FORM_TASK = "eb_decompose_task";

    /**
     * 新增按钮
     */
    private final static String DECOMPOSE_ADD = "decompose_add";
    /**
     * 编辑按钮
     */
    private final static String DECOMPOSE_EDIT = "decompose_edit";
    /**
     * 执行按钮
     */
    private final static String DECOMPOSE_START = "decompose_start";
    /**
     * 取消按钮
     */
    private final static String DECOMPOSE_STOP = "decompose_stop";
    /**
     * 删除按钮
     */
    public final static String DECOMPOSE_DEL = "decompose_del";
    /**
     * 删除确定
     */
    public final static String DELETE_SCHEME_CONFIRM = "delete_scheme_confirm";
    /**
     * 进度按钮
     */
    public final static String DECOMPOSE_PROCESS = "decompose_process";
    /**
     * 下达按钮
     */
    private final static String DATA_RELEASE = "data_release";
    /**
     * 下达日志
     */
    private final static String RELEASE_LOG = "release_log";
    /**
     * 重算
     */
    private final static String BTN_RECALCULATE = "btn_recalculate";

    /**
     * Form opened as a floating window by openRecalculateView, with the selected scheme and this
     * page's id passed as custom parameters.
     */
    private final static String FORM_ID_RECALCULATE = "eb_decompose_recalculate";

    private final static String NUMBER = "number";
    private final static String TYPE = "type";

    /**
     * Service instance shared by the execute and start paths; dataRelease fetches its own instance
     * locally.
     */
    private DecomposeSchemeService decomposeSchemeService = DecomposeSchemeService.getInstance();
    /**
     * Used as both key and value in the page cache; when present it means the last search chose no
     * main org, so setFilter widens the model filter to every permitted model instead of the
     * single cached one.
     */
    private static final String IS_NO_LIMIT_KEY = "IS_NO_LIMIT_FLAG";
    private static final Log log = LogFactory.getLog(DecomposeSchemeListPlugin.class);

    /**
     * The list works on a clone of the original main entity type rather than on the original; a
     * failed clone is rethrown unchecked and stops the list from building.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        // 使用实体类型的副本
        try {
            args.setNewEntityType((MainEntityType) args.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The cached id takes priority and the parent's value is used only when the cache is blank; a
     * cached "0" is not blank, so it returns 0 rather than falling back, and a non-numeric value
     * would fail in Long.parseLong.
     */
    @Override
    public Long getModelId() {
        String cache = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isBlank(cache)) {
            return super.getModelId();
        }
        Long cacheModelId = Long.parseLong(cache);
        return cacheModelId;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Resolves the model id from the first case that applies: no control filters gives the user's
     * saved default; a non-blank model.id filter wins next; the add button gives 0; no selection
     * or several selected rows give 0; one selected row with a Long key gives that scheme's model;
     * anything else gives 0. For example, no model filter and two selected rows store "0". The
     * result is written to the page cache and, unless null, saved back as the user's chosen model.
     */
    private void loadModelId(String clickKey) {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectSchemeList = listview.getSelectedRows();
        ControlFilters controlFilters = this.getControlFilters();
        // This branch returns early, so the saved user choice is only read here and never written
        // again.
        if (controlFilters == null) {
            // 用户默认的模型
            Long modelId = UserSelectUtils.getUserSelectModelId(getView());
            getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
            return;
        }
        List<Object> filter = controlFilters.getFilter("model.id");
        if (CollectionUtils.isNotEmpty(filter) && filter.get(0) != null && !"".equals(String.valueOf(filter.get(0)))) {
            getPageCache().put("KEY_MODEL_ID", String.valueOf(filter.get(0)));
        } else if (DECOMPOSE_ADD.equals(clickKey)) {
            getPageCache().put("KEY_MODEL_ID", String.valueOf(0L));
        } else if (CollectionUtils.isEmpty(selectSchemeList) || selectSchemeList.size() > 1) {
            getPageCache().put("KEY_MODEL_ID", String.valueOf(0L));
        } else {
            Object primaryKeyValue = selectSchemeList.get(0).getPrimaryKeyValue();
            if (primaryKeyValue instanceof Long) {
                Long id = (Long) primaryKeyValue;
                // Only the model field is loaded, which is all that is needed to read model.id.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, FORM_SCHEME, "model");
                getPageCache().put("KEY_MODEL_ID", dynamicObject.getString("model.id"));
            } else {
                getPageCache().put("KEY_MODEL_ID", String.valueOf(0L));
            }
        }

        // Read back through getModelId so the value just cached is the one persisted.
        Long modelId = getModelId();
        if (IDUtils.isNotNull(modelId)) {
            UserSelectUtils.saveUserSelectModelId(getView(), modelId);
        }
    }

    /**
     * Wraps the list data provider so the budgetperiod column, stored as comma-separated member
     * ids, is shown as member names from the row's model cache. Blank parts and ids with no member
     * are dropped: "101,,102" where only 101 resolves shows just that member's name. Rows with no
     * model are left untouched.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 将预算期间编码转换为名称显示
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                for (DynamicObject datum : data) {
                    Long model = datum.getLong("model.id");
                    if (IDUtils.isNull(model)) {
                        continue;
                    }
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);

                    String budgetperiod = datum.getString("budgetperiod");
                    // Each non-blank part must parse as a long, since it is passed to
                    // Long.parseLong as a member id.
                    String[] split = budgetperiod.split(",");
                    List<String> names = new ArrayList<>(10);
                    for (String s : split) {
                        if (StringUtils.isBlank(s)) {
                            continue;
                        }
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), Long.parseLong(s));
                        if (member == null) {continue;}
                        names.add(member.getName());
                    }

                    datum.set("budgetperiod", String.join(",", names));
                }
                // The data count is set to the size of this page only when the whole result fits on
                // the first page; otherwise the full result size is kept.
                if (start == 0 && data.size() < limit) {
                    getQueryResult().setDataCount(data.size());
                }
                return data;
            }
        });
    }

    /**
     * When the list already has selected rows the parent's registration is skipped entirely; it
     * runs only when nothing is selected or the source is null.
     */
    @Override
    public void registerListener(EventObject e) {
        ListView source = (ListView) e.getSource();
        if (source == null) {
            super.registerListener(e);
        } else {
            ListSelectedRowCollection selectedRows = source.getSelectedRows();
            if (selectedRows != null && selectedRows.size() != 0) {
                return;
            } else {
                super.registerListener(e);
            }
        }
    }

    /**
     * Only a click on the number column is checked, and it fails with a business exception when
     * the view has no entity id; other columns pass through with no action and the parent handler
     * is not called.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String column = event.getFieldName();

        if ("number".equals(column)) {
            String source = getView().getEntityId();
            if (org.apache.commons.lang.StringUtils.isBlank(source)) {
                throw new KDBizException("view is null.");
            }
        }
    }

    /**
     * loadModelId runs before any item is handled, so every later handler sees a model id that
     * matches the current filter and selection.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        loadModelId(itemKey);
        switch (itemKey) {
            case DECOMPOSE_EDIT:
            case DECOMPOSE_STOP:
                // getSelectSchemeList throws when nothing is selected, so edit and stop with an
                // empty selection fail here before the parent handler runs.
                ListSelectedRowCollection selectSchemeList = this.getSelectSchemeList();
                if (selectSchemeList.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前操作只允许选择一条数据", "DecomposeSchemeListPlugin_0", "epm-eb-formplugin"));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
        super.beforeItemClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Dispatches on the item key after the parent has handled the click; beforeItemClick has
        // already refreshed the cached model id.
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (DECOMPOSE_ADD.equals(key)) {
            BaseShowParameter param = new BaseShowParameter();
            param.setFormId(FORM_SCHEME);
            param.getOpenStyle().setShowType(ShowType.Modal);
            // The close callback uses DECOMPOSE_ADD, which closedCallBack turns into a list
            // refresh when the form returns data.
            param.setCloseCallBack(new CloseCallBack(this, DECOMPOSE_ADD));
            this.getView().showForm(param);
            // The operation log entry is written as soon as the form is shown, not when the modal
            // closes.
            OperationLogUtil.log(getBizAppId(),
                    FORM_SCHEME,
                    ResManager.loadKDString("新增", "DecomposeSchemeListPlugin_48", "epm-eb-formplugin"),
                    ResManager.loadKDString("新增成功", "DecomposeSchemeListPlugin_49", "epm-eb-formplugin"));
        } else if (DECOMPOSE_START.equals(key)) {
            decomposeStart();
        } else if (DECOMPOSE_STOP.equals(key)) {
            decomposeStop();
        } else if (DECOMPOSE_DEL.equals(key)) {
            decomposeDelete();
        } else if (DECOMPOSE_PROCESS.equals(key)) {
            decomposeProcess();
            // 方案重算
        } else if (BTN_RECALCULATE.equals(key)) {
            openRecalculateView();
        } else if (DATA_RELEASE.equals(key)) {
            this.dataRelease();
        } else if (RELEASE_LOG.equals(key)) {
            showReleaseLog();
        }
    }

    /**
     * Needs exactly one selected row, read from the billlistap control, and opens the release log
     * list in a new main tab filtered by that scheme's id.
     */
    private void showReleaseLog() {
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一条数据。",
                    "DecomposeSchemeListPlugin_40", "epm-eb-formplugin"));
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_datarelease_log");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 分解方案id
        showParameter.setCustomParam("schemeId", selectedRows.get(0).getPrimaryKeyValue());
        this.getView().showForm(showParameter);
    }

    /**
     * Releases the approved adjustments of one adjustment scheme through every enabled release
     * scheme that has the same source model, business model and org view. The run stops with a tip
     * when the selection is not exactly one row, when the scheme is a target scheme, when no
     * release scheme matches, or when no adjustment remains after the org-view filter. The
     * scheme's release status becomes "1" only if every release scheme with target entries
     * succeeds, else "2"; release user and date are stamped, the scheme is saved and the list
     * refreshed.
     */
    private void dataRelease() {
        try {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows) || selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一条数据。",
                        "DecomposeSchemeListPlugin_40", "epm-eb-formplugin"));
                return;
            }

            Long schemeId = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue());
            // 仅调整分解方案可下达
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, FORM_SCHEME);
            String type = scheme.getString(TYPE);
            if (DecomposeSchemeType.TARGET.getValue().equals(type)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择调整分解方案再执行下达操作。",
                        "DecomposeSchemeListPlugin_41", "epm-eb-formplugin"));
                return;
            }

            DecomposeSchemeService decomposeSchemeService = DecomposeSchemeService.getInstance();

            // 获取符合条件的审批调整记录
            List<DynamicObject> decomposeAdjusts = decomposeSchemeService.getIssueAdjusts(scheme, true);

            long modelId = scheme.getLong("model.id");
            // 获取所有下达方案
            QFilter modelFilter = new QFilter("srcmodel", QCP.equals, modelId);
            long bizModelId = scheme.getLong("bizmodel.id");
            QFilter bizModelFilter = new QFilter("srcbizmodel", QCP.equals, bizModelId);
            long entityView = scheme.getLong("entityview.id");
            QFilter srcOrgViewFilter = new QFilter("srcorgview", QCP.equals, entityView);
            QFilter statusFilter = new QFilter("status", QCP.equals, true);
            DynamicObject[] releaseSchemes = BusinessDataServiceHelper.load("eb_datareleasescheme", "id,srcmodel,targetmodelentity.tarmodel,targetmodelentity.tarbizmodel,targetmodelentity.tarorgview,targetmodelentity.receiveversion"
                    + ",targetmodelentity.receivedatatype,targetmodelentity.msgreceivers,targetmodelentity.datareleasemap", new QFilter[] { modelFilter, bizModelFilter, srcOrgViewFilter, statusFilter });
            if (releaseSchemes.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可下达的数据下达方案。", "DecomposeSchemeListPlugin_42", "epm-eb-formplugin"));
                return;
            }

            // 处理 审批调整记录数据
            // 过滤非同组织架构的下达记录
            // 过滤完成后 如果筛选的审批调整方案记录为空 提示 不需要后续操作
            decomposeAdjusts.removeIf(dynamicObject -> (dynamicObject.getLong("entityview") != entityView));
            if (CollectionUtils.isEmpty(decomposeAdjusts)) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可下达的审批调整记录。", "DecomposeSchemeListPlugin_43", "epm-eb-formplugin"));
                return;
            }

            boolean totalSuccess = true;
            // Both mappings are built once for the model and business model and shared by every
            // release scheme in the loop.
            Map<Long, DynamicObject> allDataMapping = DataReleaseUtils.getAllDataMapping(modelId, bizModelId);
            Map<Long, DynamicObject> allMemberMapping = DataReleaseUtils.getAllMemberMapping(modelId);
            for (DynamicObject releaseScheme : releaseSchemes) {
                DynamicObjectCollection targetmodelentity = releaseScheme.getDynamicObjectCollection("targetmodelentity");
                // Release schemes without target entries are skipped and do not count as failures,
                // so if every release scheme has no entries the status still ends up "1".
                if (CollectionUtils.isNotEmpty(targetmodelentity)) {
                    boolean success = decomposeSchemeService.buildChildAdjust(releaseScheme, decomposeAdjusts, allDataMapping, allMemberMapping, scheme);
                    if (!success) {
                        totalSuccess = false;
                    }
                }
            }

            if (totalSuccess) {
                scheme.set("releasestatus", "1");
                this.getView().showSuccessNotification(ResManager.loadKDString("数据下达成功。", "DecomposeSchemeListPlugin_44", "epm-eb-formplugin"));
            } else {
                scheme.set("releasestatus", "2");
                this.getView().showTipNotification(ResManager.loadKDString("数据下达失败。", "DecomposeSchemeListPlugin_45", "epm-eb-formplugin"));
            }
            scheme.set("releaseuser", UserUtils.getUserId());
            scheme.set("releasedate", new Date());
            SaveServiceHelper.save(new DynamicObject[] { scheme });
            this.getView().invokeOperation("refresh");

            this.writeLog(ResManager.loadKDString("下达", "DecomposeSchemeListPlugin_46", "epm-eb-formplugin"),
                    ResManager.loadKDString("数据下达", "DecomposeSchemeListPlugin_47", "epm-eb-formplugin"));
        } catch (Exception e) {
            if (e instanceof KDBizException) {
                throw new KDBizException(e.getMessage());
            } else {
                log.error("DecomposeDataReleaseError", e);
                throw new KDBizException(ResManager.loadKDString("数据下达异常，请联系管理员。", "", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Opens the progress page for one scheme; more than one row is rejected here and none throws
     * in getSelectSchemeList. Schemes still in SAVE status have no progress to show and are
     * refused.
     */
    private void decomposeProcess() {
        ListSelectedRowCollection selectSchemeList = this.getSelectSchemeList();
        if (selectSchemeList.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("当前操作只允许选择一条数据", "DecomposeSchemeListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        ListSelectedRow listSelectedRow = selectSchemeList.get(0);
        // The new object is created only for its type, so loadSingle loads every field of the
        // scheme rather than a subset.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(FORM_SCHEME);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), dynamicObject.getDynamicObjectType());
        if (DecomposeSchemeStatus.SAVE.getNumber().equals(scheme.getString(FIELD_STATUS))) {
            this.getView().showTipNotification(ResManager.loadKDString("非暂存状态才可查询分解进度", "DecomposeSchemeListPlugin_1", "epm-eb-formplugin"));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(FORM_PROCESS);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("schemeId", selectSchemeList.get(0).getPrimaryKeyValue());
        // Reuses the DECOMPOSE_ADD callback id, so closing the progress page refreshes the list
        // when it returns data.
        param.setCloseCallBack(new CloseCallBack(this, DECOMPOSE_ADD));
        this.getView().showForm(param);
    }

    /**
     * Only asks for confirmation; the delete itself runs in confirmCallBack under
     * DELETE_SCHEME_CONFIRM. An empty selection already throws inside getSelectSchemeList.
     */
    private void decomposeDelete() {
        ListSelectedRowCollection selectSchemeList = getSelectSchemeList();
        if (!CollectionUtils.isEmpty(selectSchemeList)) {
            this.getView().showConfirm(ResManager.loadKDString("确认是否删除？",
                    "TargetSchemeListPlugin_10",
                    "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(DELETE_SCHEME_CONFIRM, this));
        }
    }

    /**
     * Callers always receive at least one row because an empty selection raises a business
     * exception; the size checks in callers that test for more than zero are therefore always
     * true.
     */
    private ListSelectedRowCollection getSelectSchemeList() {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection list = listview.getSelectedRows();
        if (list.size() < 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "DecomposeSchemePlugin_5", "epm-eb-formplugin"));
        }
        return list;
    }

    /**
     * 取消分解
     */
    private void decomposeStop() {
        // Only the first selected row is used; beforeItemClick cancels this action when several
        // rows are selected.
        ListSelectedRowCollection list = getSelectSchemeList();
        if (list.size() > 0) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(FORM_SCHEME);
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(list.get(0).getPrimaryKeyValue(), dynamicObject.getDynamicObjectType());
            // The full scheme is cached serialised under SCHEME, overwriting whatever an earlier
            // action stored there.
            getPageCache().put(SCHEME, SerializationUtils.serializeToBase64(scheme));
            // Only schemes in START status can be cancelled; others get a tip and a failed-cancel
            // log entry naming the scheme number.
            if (!DecomposeSchemeStatus.START.getNumber().equals(scheme.getString(FIELD_STATUS))) {
                String message = ResManager.loadKDString("仅分解中状态的分解方案可以取消分解。", "DecomposeSchemePlugin_3", "epm-eb-formplugin");
                this.getView().showTipNotification(message);
                OperationLogUtil.log(getBizAppId(),
                        FORM_SCHEME,
                        ResManager.loadKDString("取消执行", "DecomposeSchemeListPlugin_53", "epm-eb-formplugin"),
                        ResManager.loadResFormat("编号%1，取消执行失败，%2", "DecomposeSchemeListPlugin_57", "epm-eb-formplugin", scheme.getString("number"), message));
                return;
            }
            decomposeStop(scheme);

        }
    }

    /**
     * Puts the scheme back into SAVE status with a new modify time and operator, saves it, clears
     * the selection and refreshes the list, then logs success. Only the scheme record is changed
     * here.
     */
    private void decomposeStop(DynamicObject scheme) {
        scheme.set(FIELD_STATUS, DecomposeSchemeStatus.SAVE.getNumber());
        scheme.set("modifytime", TimeServiceHelper.now());
        scheme.set("modifyoperator", UserUtils.getUserId());
        SaveServiceHelper.save(new DynamicObject[] { scheme }, OperateOption.create());
        IListView listView = (IListView) this.getView();
        listView.clearSelection();
        listView.refresh();
        this.getView().showSuccessNotification(ResManager.loadKDString("方案取消分解成功。", "DecomposeSchemePlugin_10", "epm-eb-formplugin"));
        OperationLogUtil.log(getBizAppId(),
                FORM_SCHEME,
                ResManager.loadKDString("取消执行", "DecomposeSchemeListPlugin_53", "epm-eb-formplugin"),
                ResManager.loadResFormat("编号%1，取消执行成功", "DecomposeSchemeListPlugin_54", "epm-eb-formplugin", scheme.getString("number")));
    }

    /**
     * 分解方案执行
     */
    private void decomposeStart() {
        ListSelectedRowCollection list = getSelectSchemeList();
        if (list.size() > 0) {
            if (list.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("一次仅可针对一条分解方案进行执行分解操作。", "DecomposeSchemePlugin_7", "epm-eb-formplugin"));
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(FORM_SCHEME);
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(list.get(0).getPrimaryKeyValue(), dynamicObject.getDynamicObjectType());
            // Cached before the status check so that confirmCallBack can restore this same scheme
            // once the user confirms an adjustment start.
            getPageCache().put(SCHEME, SerializationUtils.serializeToBase64(scheme));
            if (!DecomposeSchemeStatus.SAVE.getNumber().equals(scheme.getString(FIELD_STATUS))) {
                String message = ResManager.loadKDString("仅暂存状态的分解方案可以执行分解。", "DecomposeSchemePlugin_2", "epm-eb-formplugin");
                this.getView().showTipNotification(message);
                OperationLogUtil.log(getBizAppId(),
                        FORM_SCHEME,
                        ResManager.loadKDString("执行方案", "DecomposeSchemeListPlugin_51", "epm-eb-formplugin"),
                        ResManager.loadResFormat("编号%1，执行方案失败，%2", "DecomposeSchemeListPlugin_58", "epm-eb-formplugin", scheme.getString("number"), message));
                return;
            }

            decomposeSchemeService.validHasStartingScheme(scheme);

            if (DecomposeSchemeType.ADJUST.getValue().equals(scheme.getString("type"))) {
                beforeAdjustStart();
            } else {
                schemeStart(scheme);
            }
        }
    }

    /**
     * 调整分解方案执行前弹出确认提示
     */
    private void beforeAdjustStart() {
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(ADJUST_START, this);
        String msg = ResManager.loadKDString("执行分解后，将逐级下达分解任务，且执行范围内的数据在分解完成前不允许再次发生审批调整。", "DecomposeSchemePlugin_6", "epm-eb-formplugin");
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBackListener);
    }

    /**
     * Cancel or any other answer does nothing. An adjustment start uses the scheme cached by
     * decomposeStart, not a fresh load; a delete re-reads the selection, which throws if it was
     * cleared meanwhile.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (ADJUST_START.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            String schemeStr = getPageCache().get(SCHEME);
            DynamicObject scheme = (DynamicObject) SerializationUtils.deSerializeFromBase64(schemeStr);
            schemeStart(scheme);
        } else if (DELETE_SCHEME_CONFIRM.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            ListSelectedRowCollection selectSchemeList = getSelectSchemeList();
            schemeDelete(selectSchemeList);
        }
    }

    /**
     * 分解方案删除
     * 
     * @param scheme 分解方案选择
     */
    private void schemeDelete(ListSelectedRowCollection scheme) {
        List<Long> schemeIds = new ArrayList<>(10);
        for (ListSelectedRow listSelectedRow : scheme) {
            schemeIds.add((Long) listSelectedRow.getPrimaryKeyValue());
        }
        // 判断方案是否为暂存状态
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(FORM_SCHEME, new QFilter[] { new QFilter("id", QCP.in, schemeIds) });
        Set<String> numberSet = new HashSet<>(16);
        // Scheme numbers are collected while checking status so the log messages below can list
        // all of them.
        for (Iterator<Map.Entry<Object, DynamicObject>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
            DynamicObject value = iterator.next().getValue();
            numberSet.add(value.getString("number"));
            if (!StringUtils.equals(value.getString(FIELD_STATUS), DecomposeSchemeStatus.SAVE.getNumber())) {
                this.getView().showTipNotification(ResManager.loadKDString("仅暂存状态的分解方案可进行删除。", "DecomposeSchemePlugin_4", "epm-eb-formplugin"));
                return;
            }
        }
        // SCHEME doubles here as the task field that points to the owning scheme.
        QFilter qFilter = new QFilter(SCHEME, QCP.in, schemeIds);
        DynamicObject[] ids = BusinessDataServiceHelper.load(FORM_TASK, "id", new QFilter[] { qFilter });
        if (ids.length > 0) {
            String message = ResManager.loadKDString("当前选择的分解方案含有分解明细记录，不可删除", "DecomposeSchemePlugin_13", "epm-eb-formplugin");
            this.getView().showTipNotification(message);
            OperationLogUtil.log(getBizAppId(),
                    FORM_SCHEME,
                    ResManager.loadKDString("删除", "DecomposeSchemeListPlugin_50", "epm-eb-formplugin"),
                    ResManager.loadResFormat("编号%1，删除失败，%2", "DecomposeSchemeListPlugin_56", "epm-eb-formplugin", StringUtils.join(numberSet, ","), message));
        } else {
            int count = DeleteServiceHelper.delete(FORM_SCHEME, new QFilter[] { new QFilter("id", QCP.in, schemeIds) });
            // Success is reported, the view updated and the log written only when at least one
            // record was deleted.
            if (count > 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "DecomposeSchemeListPlugin_2", "epm-eb-formplugin"));
                this.getView().updateView();
                OperationLogUtil.log(getBizAppId(),
                        FORM_SCHEME,
                        ResManager.loadKDString("删除", "DecomposeSchemeListPlugin_50", "epm-eb-formplugin"),
                        ResManager.loadResFormat("编号%1，删除成功", "DecomposeSchemeListPlugin_55", "epm-eb-formplugin", StringUtils.join(numberSet, ",")));
            }
        }

    }

    /**
     * 分解方案执行
     *
     * @param scheme 分解方案
     */
    private void schemeStart(DynamicObject scheme) {
        boolean startFlag = false;
        if (DecomposeSchemeType.ADJUST.getValue().equals(scheme.getString("type"))) {
            startFlag = this.adjustSchemeStart(scheme);
        } else if (DecomposeSchemeType.TARGET.getValue().equals(scheme.getString("type"))) {
            startFlag = targetSchemeStart(scheme);
        }

        if (startFlag) {
            scheme.set(FIELD_STATUS, DecomposeSchemeStatus.START.getNumber());
            scheme.set("modifytime", TimeServiceHelper.now());
            scheme.set("modifyoperator", UserUtils.getUserId());
            SaveServiceHelper.save(new DynamicObject[] { scheme }, OperateOption.create());
            IListView listView = (IListView) this.getView();
            listView.clearSelection();
            listView.refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("方案执行成功。", "DecomposeSchemePlugin_8", "epm-eb-formplugin"));
            OperationLogUtil.log(getBizAppId(),
                    FORM_SCHEME,
                    ResManager.loadKDString("执行方案", "DecomposeSchemeListPlugin_51", "epm-eb-formplugin"),
                    ResManager.loadResFormat("编号%1，执行方案成功", "DecomposeSchemeListPlugin_52", "epm-eb-formplugin", scheme.getString("number")));
        }
    }

    /**
     * 开始非调整方案
     * 
     * @param scheme scheme
     * @return boolean
     */
    private boolean targetSchemeStart(DynamicObject scheme) {
        QFilter qFilter = new QFilter(SCHEME, QCP.equals, scheme.getPkValue());
        qFilter.and(FIELD_STATUS, QCP.in, Arrays.asList(TaskStatus.WAIT.getValue(), -1, TaskStatus.START.getValue()));
        String selectProperties = "id,status,dataflag,modifydate,modifier";
        DynamicObject[] tasks = BusinessDataServiceHelper.load(FORM_TASK, selectProperties, qFilter.toArray());
        if (tasks.length < 1) {
            String message = ResManager.loadKDString("没有待分解数据。", "DecomposeSchemePlugin_9", "epm-eb-formplugin");
            OperationLogUtil.log("bgmd",
                    FORM_SCHEME,
                    ResManager.loadKDString("执行方案", "DecomposeSchemeListPlugin_51", "epm-eb-formplugin"),
                    ResManager.loadResFormat("编号%1，执行方案失败，%2", "DecomposeSchemeListPlugin_58", "epm-eb-formplugin", scheme.getString("number"), message));
            this.getView().showTipNotification(message);

            return false;
        } else {
            for (DynamicObject task : tasks) {
                if (task.getInt("status") == -1) {
                    task.set("status", TaskStatus.WAIT.getValue());
                }
                DynamicObjectUtil.init2Update(task);
            }
            Object[] save = SaveServiceHelper.save(tasks);
            // The list is refreshed only when the save returned rows, but the method still returns
            // true either way.
            if (save.length > 0) {
                IListView listView = (IListView) this.getView();
                listView.clearSelection();
                listView.refresh();
            }

            return true;
        }
    }

    /**
     * 执行调整方案分解
     * 
     * @param scheme 分解方案
     * @return 生成任务成功返回true
     */
    private boolean adjustSchemeStart(DynamicObject scheme) {
        try {
            decomposeSchemeService.saveTaskByScheme(scheme);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return true;
    }

    /**
     * Only the DECOMPOSE_ADD callback, used by both the add form and the progress page, is
     * handled; empty return data leaves the list as it is.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IListView listView = (IListView) this.getView();
        if (DECOMPOSE_ADD.equals(actionId)) {
            if (ObjectUtils.isEmpty(e.getReturnData())) {
                return;
            }
            listView.clearSelection();
            listView.refresh();
        }
    }

    /**
     * Runs only when the list has a model.name filter column. It fills that column's options with
     * the models that ModelUtil allows, then picks the cached model when it is among the permitted
     * ids, otherwise the first permitted id, otherwise 0. Only the first case becomes the column's
     * default value; every case is written to the page cache.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        CommonBaseDataFilterColumn filterColumn = (CommonBaseDataFilterColumn) args.getFilterColumn("model.name");
        if (filterColumn == null) {return;}

        loadModelId("");
        Long modelId = getModelId();

        List<QFilter> modelFilter = ModelUtil.getModelFilter(this.getView(), false);
        Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);

        // The query filter comes from ModelUtil, so the option list holds only models this view
        // may use, keyed by id as a string.
        DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name",
                modelFilter.toArray(new QFilter[modelFilter.size()]), null);

        filterColumn.getComboItems().clear();
        List<ComboItem> comboItems = new ArrayList<>(16);
        col.forEach(e -> {
            comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id")));
        });

        filterColumn.setComboItems(comboItems);

        if (CollectionUtils.isNotEmpty(modelIds) && IDUtils.isNotNull(modelId) && modelIds.contains(modelId)) {
            filterColumn.setDefaultValue(String.valueOf(modelId));
        } else if (CollectionUtils.isNotEmpty(modelIds)) {
            modelId = modelIds.stream().findFirst().get();
        } else {
            modelId = 0L;
        }

        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
    }

    /**
     * An empty, non-null main org list is filled with every permitted model id and the no-limit
     * flag is set; a null or non-empty list clears the flag so setFilter falls back to the single
     * cached model.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        if (args != null) {
            SearchClickEvent searchClickEvent = args.getSearchClickEvent();
            if (searchClickEvent == null) {return;}
            List<Long> selectMainOrgIds = searchClickEvent.getSelectMainOrgIds();
            if (selectMainOrgIds != null && selectMainOrgIds.size() == 0) {
                Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
                args.getSearchClickEvent().getSelectMainOrgIds().addAll(new ArrayList<>(modelIds));
                getPageCache().put(IS_NO_LIMIT_KEY, IS_NO_LIMIT_KEY);
            } else {
                getPageCache().remove(IS_NO_LIMIT_KEY);
            }
        }
    }

    /**
     * Without a main org filter the list is limited to permitted models. With one, its list value
     * is replaced either by all permitted models, when the no-limit flag is set and that set is
     * not empty, or by the cached model id alone. A filter value that is not a List is left
     * unchanged.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        boolean isNoLimit = getPageCache() != null
                && StringUtils.isNotEmpty(getPageCache().get(IS_NO_LIMIT_KEY))
                && getPageCache().get(IS_NO_LIMIT_KEY).equals(IS_NO_LIMIT_KEY);

        if (e.getMainOrgQFilter() == null) {
            Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
            QFilter qFilter = new QFilter("model", "in", modelIds);
            e.getQFilters().add(qFilter);
            return;
        }

        if (isNoLimit) {
            Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
            if (CollectionUtils.isNotEmpty(modelIds)) {
                Object value = e.getMainOrgQFilter().getValue();
                if (value instanceof List) {
                    ((List<Object>) value).clear();
                    ((List<Object>) value).addAll(new ArrayList<>(modelIds));
                }
            }
        } else {
            Object value = e.getMainOrgQFilter().getValue();
            if (value instanceof List) {
                ((List<Object>) value).clear();
                ((List<Object>) value).add(getModelId());
            }
        }

    }

    /**
     * A New operation is cancelled with a prompt when no model id is cached; a cached "0" is not
     * blank and lets the operation continue.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof New) {
            IPageCache pageCache = getPageCache();
            if (pageCache == null || StringUtils.isBlank(pageCache.get("KEY_MODEL_ID"))) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "BusinessModelListPlugin_0", "epm-eb-formplugin"));
            }
        }
        super.beforeDoOperation(args);
    }

    /**
     * Only cells of the status column are queued, one per row in the order rows are packaged;
     * every other event is ignored.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        if (packageDataEvent == null) {return;}
        if (packageDataEvent.getRowData() == null) {return;}
        Object source = packageDataEvent.getSource();
        if (source == null || !(source instanceof ColumnDesc)) {
            return;
        }

        String fieldKey = ((ColumnDesc) source).getKey();
        if (!FIELD_STATUS.equals(fieldKey)) {return;}

        String statusValue = getStatusStr(packageDataEvent);
        list.add(statusValue);
    }

    /**
     * A status value that is not a String, including null, is queued as an empty string so each
     * row keeps its slot in the list.
     */
    private String getStatusStr(PackageDataEvent packageDataEvent) {
        Object status = packageDataEvent.getRowData().get(FIELD_STATUS);
        String statusValue;
        if (status instanceof String) {
            statusValue = (String) status;
        } else {
            statusValue = "";
        }
        return statusValue;
    }

    /**
     * Styles are applied only when the bound source is the bill list, which is when the queued
     * statuses match its rows.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        Object source = eventObject.getSource();
        if (source instanceof BillList) {
            BillList billList = (BillList) source;
            List<CellStyle> cellStyles = loadCellStyles();
            billList.setCellStyle(cellStyles);
        }
    }

    /**
     * Row i gets the colour chosen for the i-th queued status; the queue is then emptied so the
     * next bind starts from row 0 again.
     */
    private List<CellStyle> loadCellStyles() {
        List<CellStyle> resultList = new ArrayList<>(list.size() * 2);
        for (int i = 0; i < list.size(); i++) {
            CellStyle cellStyle = new CellStyle();
            String statusStr = list.get(i);
            String color = selectColor(statusStr);
            cellStyle.setForeColor(color);
            cellStyle.setRow(i);
            cellStyle.setFieldKey(FIELD_STATUS);
            resultList.add(cellStyle);
        }
        list.clear();
        return resultList;
    }

    /**
     * START and FINISHED each get their own colour; every other status, including SAVE and an
     * empty string, falls back to the grey default.
     */
    private String selectColor(String statusStr) {
        String color;
        if (DecomposeSchemeStatus.START.getNumber().equals(statusStr)) {
            color = "#55A0F5";
        } else if (DecomposeSchemeStatus.FINISHED.getNumber().equals(statusStr)) {
            color = "#26B175";
        } else {
            color = "#666666";
        }
        return color;
    }

    /**
     * Opens the recalculation form for one scheme, passing the serialised scheme and this page's
     * id. getSelectSchemeList throws when nothing is selected, so the null check always passes and
     * exactly one row reaches the load. The form opens only when a model id is resolved.
     */
    private void openRecalculateView() {
        FormShowParameter formShowParameter = new FormShowParameter();

        ListSelectedRowCollection selectSchemeList = getSelectSchemeList();
        if (selectSchemeList != null) {
            if (selectSchemeList.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("当前操作只允许选择一条数据", "DecomposeSchemeListPlugin_0", "epm-eb-formplugin"));
                return;
            }

            if (selectSchemeList.size() == 1) {
                ListSelectedRow listSelectedRow = selectSchemeList.get(0);
                DynamicObject decomposeScheme = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), FORM_SCHEME);
                formShowParameter.setCustomParam("decompose_scheme_selected", ObjectSerialUtil.toSerializedToDynaObj(decomposeScheme));
            }
        }

        formShowParameter.setFormId(FORM_ID_RECALCULATE);
        formShowParameter.setCustomParam("parentid", getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);

        // With a single selected row and no model filter, loadModelId takes the model from that
        // scheme.
        loadModelId("");
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "BusinessModelListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        getPageCache().put("KEY_MODEL_ID", modelId.toString());
        this.getView().showForm(formShowParameter);
    }

}
