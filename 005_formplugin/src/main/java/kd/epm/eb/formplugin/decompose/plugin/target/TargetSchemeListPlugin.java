/*
 * Drives a list page for target schemes and their issue records under the model and business model
 * the user has chosen. Model id, business model id, focused tree node and list row counts are kept
 * in the page cache, and most methods read them from there. The tree has an "all" root with one
 * child per scheme. The focused node decides whether the scheme list or the record list is shown
 * and which filter each list gets. Buttons, toolbar items and hyperlinks open modal forms or
 * confirm dialogs, and those come back through confirmCallBack and closedCallBack. Those handlers
 * delete data, cancel issues, rebuild the tree and refresh the lists.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.target.service.TargetSchemeService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DecDimensionUtil;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.TargetSchemeRecordStatusEnum;
import kd.epm.eb.common.decompose.entity.TaskFirstFlag;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 目标方案
 *
 */
public class TargetSchemeListPlugin extends  AbstractListPlugin  implements BeforeF7SelectListener, ListRowClickListener, HyperLinkClickListener {
    /**
     * Used as the field key for the model picker, as the page cache key for the chosen model id,
     * and as a custom parameter key for the child forms.
     */
    public final static String MODEL = "model";


    /**
     * Used as the business model field key, its page cache key and the close-callback action id of
     * the business model selector.
     */
    public final static String BIZ_CTRL = "bizctrl";
    /**
     * Label that shows the chosen business model's name, or a prompt to pick one.
     */
    public final static String BIZ_CTRL_LABEL = "bizctrllabel";

    public final static String BTN_ADD = "btnadd";
    public final static String BTN_EDIT = "btnedit";
    public final static String BTN_DEL = "btndel";
    public final static String TOOLBARAP = "toolbarap";
    public final static String DATATYPE = "datatype";
    public final static String BIZ_CTRL_SWITCH = "bizctrlswitch";
    /**
     * Panel key for the scheme list; it is visible only while the root node is focused.
     */
    public final static String TARGET_SCHEME = "targetscheme";
    /**
     * Custom parameter that tells the record form which scheme the record belongs to.
     */
    public final static String TARGET_SCHEME_ID = "targetschemeid";
    /**
     * Panel key for the record list; it is visible only while a scheme node is focused.
     */
    public final static String TARGET_RECORD = "targetrecord";
    public final static String SCHEME_ISSUED = "schemeissued";
    public final static String CANCEL_ISSUED = "cancelissued";
    public final static String REFRESH = "refresh";

    /**
     * Tree of schemes; its focused node decides what most actions work on.
     */
    public final static String TREEVIEWAP = "treeviewap";

    /**
     * Page cache key for the focused node id; focusNode reads it to restore focus after the tree
     * is rebuilt.
     */
    public final static String FOCUS_NODE_ID = "focusnodeid";
    /**
     * Written by initSchemeTree with the root id each time a non-empty tree is built.
     */
    public final static String HEAD_NODE_ID = "headnodeid";
    /**
     * Close-callback id for a new scheme form; closedCallBack uses the returned id to focus the
     * new node.
     */
    public final static String TARGET_SCHEME_ADD = "targetschemeadd";
    public final static String TARGET_SCHEME_EDIT = "targetschemeedit";
    /**
     * Close-callback ids for record forms; closedCallBack has no branch for them and only runs the
     * common refresh.
     */
    public final static String TARGET_RECORD_ADD = "target_record_add";
    public final static String TARGET_RECORD_EDIT = "target_record_edit";
    public final static String TARGET_SCHEME_BILL = "targetschemebill";
    public final static String TARGET_RECORD_BILL = "targetrecordbill";
    /**
     * Confirm-callback ids that confirmCallBack switches on to choose what to delete.
     */
    public final static String DELETE_SCHEME_CONFIRM = "deletescheme_confirm";
    public final static String DELETE_RECORD_CONFIRM = "deleterecord_confirm";
    public final static String NUMBER = "number";
    /**
     * Id of the synthetic "all" root. getCurrentNodeId returns it when nothing is focused, and
     * actions that need a scheme reject it.
     */
    public final static String ROOT_ID = "-1";
    public final static String ACCOUNT_TEXT = "accounttext";
    public final static String ENTITY = "entity";
    public final static String TARGET_SCHEME_ACCOUNT_TEXT = "targetscheme_accounttext";
    /**
     * Toolbar item that opens the dimension mapping list; also used as that form's close-callback
     * id.
     */
    public final static String DIM_MAPPER = "dimmapper";
    /**
     * Custom parameter name under which the business model id is passed to the dimension mapping
     * list.
     */
    public final static String KEY_SCR_BUSMODEL_ID = "KEY_SCR_BUSMODEL_ID";
    public final static String STATUS = "status";
    /**
     * Toolbar item that opens the report query page; also used as that page's close-callback id.
     */
    public final static String TARGET_DATA = "targetdata";

    /**
     * Toolbar items for the record list; treeOnClick shows them only while a scheme node is
     * focused.
     */
    public final static String RECORD_EDIT = "record_edit";
    public final static String RECORD_DELETE = "record_delete";

    /**
     * Wires the tree and both bill lists to this plugin. Both lists send row clicks and hyperlink
     * clicks to the same handlers, so those handlers must tell the lists apart by which one has
     * selected rows.
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeView tree = this.getView().getControl(TREEVIEWAP);
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // Stores the clicked id at once; treeOnClick later overwrites it with the tree
                // state's focus id.
                getPageCache().put(FOCUS_NODE_ID, evt.getNodeId().toString());
                treeOnClick();
                // The scheme list is reloaded after every node click, whichever panel treeOnClick
                // left visible.
                refreshSchemeBill();
            }
        });

        BillList schemeBillList = this.getControl(TARGET_SCHEME_BILL);
        // Custom data providers keep the total row count in the page cache and turn record entity
        // numbers into names.
        schemeBillList.addCreateListDataProviderListener(this::schemeBeforeCreateListDataProvider);
        schemeBillList.addListRowClickListener(this);
        schemeBillList.addHyperClickListener(this);
        // Adds the model or scheme restriction every time a list queries, so both lists follow the
        // current cache values.
        schemeBillList.addSetFilterListener(this::setSchemeFilter);

        BillList recordBillList = this.getControl(TARGET_RECORD_BILL);
        recordBillList.addCreateListDataProviderListener(this::recordBeforeCreateListDataProvider);
        recordBillList.addListRowClickListener(this);
        recordBillList.addHyperClickListener(this);
        recordBillList.addSetFilterListener(this::setRecordFilter);
    }

    /**
     * Adds the record filter to the list's own filters on each load, so records always follow the
     * focused scheme node.
     */
    private void setRecordFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        qFilters.add(getRecordFilter());
    }

    /**
     * Adds the scheme filter to the list's own filters on each load, so schemes follow the cached
     * model and business model.
     */
    private void setSchemeFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        qFilters.add(getSchemeFilter());
    }


    /**
     * Builds model = cached model id AND bizctrl = cached business model id. A missing cache value
     * becomes 0, so with nothing chosen the filter compares against 0.
     */
    private QFilter getSchemeFilter() {
        long modelId = getModelId();
        QFilter qModel = new QFilter(MODEL, QCP.equals, modelId);
        qModel.and(new QFilter(BIZ_CTRL, QCP.equals, getBizCtrlId()));
        return qModel;
    }

    /**
     * Limits records to the model and to the focused tree node taken as a scheme id. For example,
     * focused node "1234" gives model = m AND targetscheme = 1234; the root gives -1.
     */
    private QFilter getRecordFilter() {
        long modelId = getModelId();
        QFilter qModel = new QFilter(MODEL, QCP.equals, modelId);
        qModel.and(new QFilter(TARGET_SCHEME, QCP.equals, Long.valueOf(getCurrentNodeId())));
        return qModel;
    }

    /**
     * Swaps the visible panel by focus. The root shows the scheme list and hides the record panel
     * and its buttons; a scheme node shows its records instead.
     */
    private void treeOnClick() {
        String currentNodeId = getCurrentNodeId();
        BillList scheme = (BillList) getControl(TARGET_SCHEME_BILL);
        BillList record = (BillList) getControl(TARGET_RECORD_BILL);
        if (ROOT_ID.equals(currentNodeId)) {
            refreshSchemeBill();
            getView().setVisible(false, TARGET_RECORD, CANCEL_ISSUED, SCHEME_ISSUED, RECORD_EDIT, RECORD_DELETE);
            getView().setVisible(true, TARGET_SCHEME);
        } else {
            refreshRecordBill();
            getView().setVisible(true, TARGET_RECORD, CANCEL_ISSUED, SCHEME_ISSUED, RECORD_EDIT, RECORD_DELETE);
            getView().setVisible(false, TARGET_SCHEME);
        }

        // Clears stale selections in both lists. Hyperlink, report query and cancel actions decide
        // what to work on from these selections.
        scheme.clearSelection();
        record.clearSelection();

        TreeView control = this.getControl(TREEVIEWAP);
        // Re-syncs the cached focus id with the tree's own state after the panel switch.
        this.getPageCache().put(FOCUS_NODE_ID, control.getTreeState().getFocusNodeId());
    }

    private void refreshSchemeBill() {
        BillList billList = (BillList) getControl(TARGET_SCHEME_BILL);
        billList.refresh();
    }


    /**
     * Registers buttons, the model field's F7 hook and the toolbar. The business model field's F7
     * hook is added later, when the switch button is clicked.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_ADD, BTN_EDIT, BTN_DEL, BIZ_CTRL_SWITCH, REFRESH);
        BasedataEdit basedataEdit = this.getControl(MODEL);
        basedataEdit.addBeforeF7SelectListener(this);
        this.addItemClickListeners(TOOLBARAP);
    }

    /**
     * Restores the model the user chose last time. modelChanged then picks a business model and
     * builds the tree; without a saved model an error notice is shown and the lists stay
     * unfiltered by a real model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //获取当前用户选择的模型/业务模型
        Long modelId = UserSelectUtils.getUserSelectModelId(getView());
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue(MODEL, modelId);
            this.getPageCache().put(MODEL, modelId.toString());
            this.modelChanged(modelId);
            setDefaultBusinessModel();
            refreshSchemeBill();
        } else {
            getView().showErrorNotification(ResManager.loadKDString("请先选择体系。", "TargetSchemeListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        // Focus is reset to the root before the tree is built, so focusNode in initSchemeTree
        // selects the root.
        getPageCache().put(FOCUS_NODE_ID, ROOT_ID);
        // initSchemeTree returns at once when the model id is 0, so the tree stays empty if no
        // model was restored.
        this.initSchemeTree(null, getModelId(), getBizCtrlId());
        // The page starts on the scheme panel, with the record panel and record buttons hidden.
        getView().setVisible(false, TARGET_RECORD, CANCEL_ISSUED, RECORD_EDIT, RECORD_DELETE);
    }

    /**
     * Caches the new model and drops the cached business model. This makes setDefaultBusinessModel
     * see 0 and choose a business model that belongs to the new model.
     */
    public void modelChanged(Long modelId) {
        // The string form of the id is what getModelId parses back later.
        this.getPageCache().put(MODEL, modelId.toString());
        getPageCache().remove(BIZ_CTRL);
        setDefaultBusinessModel();
        refreshSchemeBill();
        getView().setVisible(false, TARGET_RECORD, CANCEL_ISSUED, SCHEME_ISSUED);
        getView().setVisible(true, TARGET_SCHEME);
    }

    /**
     * 取第一个
     */
    private void setDefaultBusinessModel() {
        // A business model is resolved only when none is cached. The user's remembered business
        // model is tried first, but only if one of its scenario entries has the number
        // "Target_sys". Otherwise the newest matching business model of the cached model is taken.
        long bizCtrlId = getBizCtrlId();
        String name = null;
        if (bizCtrlId == 0L) {
            long bizModelId = UserSelectUtils.getUserSelectBusinessModelId(getView(), getModelId());
            boolean needQuery = true;
            // A remembered id of 0 means nothing was saved, so the query path is used directly.
            if (bizModelId != 0L) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bizModelId, "eb_businessmodel");
                // Scenario entries are checked one by one; the first entry numbered "Target_sys"
                // accepts the remembered business model and skips the query.
                Object scenarioentry = dynamicObject.get("scenarioentry");
                if (scenarioentry != null) {
                    DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) scenarioentry;
                    for (DynamicObject object : dynamicObjectCollection) {
                        Object o = object.get("appscenario.number");
                        if ("Target_sys".equals(o)) {
                            name = dynamicObject.getString("name");
                            bizCtrlId = bizModelId;
                            needQuery = false;
                            break;
                        }
                    }
                }
            }
            if (needQuery) {
                // The model id is read back from the cache; an empty cache value gives id 0 in the
                // query filter.
                String modelId = this.getPageCache().get(MODEL);
                long id = 0;
                if (StringUtils.isNotEmpty(modelId)) {
                    id = Long.parseLong(modelId);
                }
                QFilter modelFilter = new QFilter("model", "=", id);
                modelFilter.and("scenarioentry.appscenario.number", "=", "Target_sys");
                String selects = "id,number,name,issyspreset,scenarioentry.appscenario.number,scenarioentry.appscenario.name";
                // Business models of this model that have a "Target_sys" scenario, newest
                // modifydate first.
                DynamicObjectCollection businessModelCollection = QueryServiceHelper.query("eb_businessmodel",
                        selects,
                        new QFilter[]{modelFilter},
                        "modifydate desc");
                // When no business model matches, the field is set to 0, the tree is built with
                // business model 0 and the label prompts for a choice. The early return leaves the
                // business model cache empty.
                if (CollectionUtils.isEmpty(businessModelCollection)) {
                    getModel().setValue(BIZ_CTRL, bizCtrlId);
                    this.initSchemeTree(null, Long.valueOf(modelId), bizCtrlId);
                    name = ResManager.loadKDString("请选择业务模型", "TargetSchemeListPlugin_3", "epm-eb-formplugin", new Object[0]);
                    Label bizModel = this.getControl(BIZ_CTRL_LABEL);
                    bizModel.setText(name);
                    return;
                }
                // The first row is the most recently modified match. It is saved as the user's
                // choice so the next visit reuses it.
                bizCtrlId = businessModelCollection.get(0).getLong("id");
                UserSelectUtils.saveUserSelectBusinessModelId(getView(), getModelId(), bizCtrlId);
                name = businessModelCollection.get(0).getString("name");
            }
            // Caches the chosen id, refreshes the scheme list and rebuilds the tree for it.
            bizctrlChanged(bizCtrlId);
        }
        this.getModel().setValue(BIZ_CTRL, bizCtrlId);
        // A name is known only when the id was just resolved. When the id came from the cache, the
        // label is read from the field's loaded business model object instead.
        if (!StringUtils.isEmpty(name)) {
            Label bizModel = this.getControl(BIZ_CTRL_LABEL);
            bizModel.setText(name);
        } else {
            updateBizModelLabels();
        }
    }

    /**
     * Handles the three confirm dialogs this page opens. Each acts only when the result is Yes and
     * writes an operation log on success or refusal.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (DELETE_SCHEME_CONFIRM.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Scheme deletion works on the focused tree node, not on a list selection;
                // deleteData has already rejected the root.
                String currentNodeId = getCurrentNodeId();
                long primaryKeyValue = Long.parseLong(currentNodeId);
                // The scheme number is loaded before deleting so it can go into the log message.
                DynamicObject scheme = QueryServiceHelper.queryOne("bgm_targetscheme", "number",
                        new QFilter[]{new QFilter("id", QCP.equals, primaryKeyValue)});
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bgm_targetschemerecord",
                        "id,number", new QFilter[]{new QFilter("targetscheme", QCP.equals, primaryKeyValue)});
                // A scheme that has any issue record is refused, and the refusal is logged with
                // the scheme number and the message.
                if (!CollectionUtils.isEmpty(dynamicObjects)) {
                    String message = ResManager.loadKDString("该方案已有下达记录,无法删除", "TargetSchemeListPlugin_4", "epm-eb-formplugin", new Object[0]);
                    getView().showTipNotification(message);
                    OperationLogUtil.log(getBizAppId(), "bgm_targetscheme", ResManager.loadKDString("删除", "TargetSchemeListPlugin_28", "epm-eb-formplugin", new Object[0]), ResManager.loadResFormat("编号%1，删除失败，%2", "TargetSchemeListPlugin_30", "epm-eb-formplugin", new Object[]{scheme.getString(NUMBER), message}));
                } else {
                    // delete returns the number of rows removed; follow-up work runs only when at
                    // least one row was removed.
                    int id = DeleteServiceHelper.delete("bgm_targetscheme",
                            new QFilter[]{new QFilter("id", QCP.equals, primaryKeyValue)});
                    if (id > 0) {
                        Set<Long> targetSchemeIds = new HashSet<>();
                        targetSchemeIds.add(primaryKeyValue);
                        // Calls the remote MemberQuoteService to drop member references recorded
                        // for this scheme, passing the TargetScheme resource type and a
                        // one-element id set.
                        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.TargetScheme.getType(), targetSchemeIds});
                        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TargetSchemeListPlugin_5", "epm-eb-formplugin", new Object[0]));
                        // Rebuilding the tree removes the deleted node and refreshes the scheme
                        // list.
                        this.initSchemeTree(null, getModelId(), getBizCtrlId());
                        OperationLogUtil.log(getBizAppId(), "bgm_targetscheme", ResManager.loadKDString("删除", "TargetSchemeListPlugin_25", "epm-eb-formplugin", new Object[0]), ResManager.loadResFormat("编号%1，删除成功", "TargetSchemeListPlugin_29", "epm-eb-formplugin", new Object[]{scheme.getString(NUMBER)}));
                    }
                }
            }
        } else if (DELETE_RECORD_CONFIRM.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // The record to delete is the first selected row of the record list;
                // showRecordEditForm asks for confirmation only when exactly one row is selected.
                BillList targetRecord = this.getControl(TARGET_RECORD_BILL);
                ListSelectedRowCollection schemeRows = targetRecord.getSelectedRows();
                Long primaryKeyValue = (Long) schemeRows.get(0).getPrimaryKeyValue();

                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bgm_targetschemerecord", "id,number,status",
                        new QFilter[]{new QFilter("id", QCP.equals, primaryKeyValue)});
                String status = dynamicObject.getString(STATUS);
                // Only records in SAVE status may be deleted; issued records must have their issue
                // cancelled first.
                if (!TargetSchemeRecordStatusEnum.SAVE.getValue().equals(status)) {
                    String message = ResManager.loadKDString("不能删除非暂存状态的下达记录", "TargetSchemeListPlugin_24", "epm-eb-formplugin", new Object[0]);
                    getView().showTipNotification(message);
                    OperationLogUtil.log(getBizAppId(), "bgm_targetschemerecord", ResManager.loadKDString("删除", "TargetSchemeListPlugin_28", "epm-eb-formplugin", new Object[0]), ResManager.loadResFormat("编号%1，删除失败，%2", "TargetSchemeListPlugin_30", "epm-eb-formplugin", new Object[]{dynamicObject.getString(NUMBER), message}));
                }else {
                    int id = DeleteServiceHelper.delete("bgm_targetschemerecord",
                            new QFilter[]{new QFilter("id", QCP.equals, primaryKeyValue)});
                    if (id > 0) {
                        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TargetSchemeListPlugin_5", "epm-eb-formplugin", new Object[0]));
                        // The selection is cleared before the refresh so no later action sees the
                        // deleted row.
                        targetRecord.clearSelection();
                        refreshRecordBill();
                        OperationLogUtil.log(getBizAppId(), "bgm_targetschemerecord", ResManager.loadKDString("删除", "TargetSchemeListPlugin_28", "epm-eb-formplugin", new Object[0]), ResManager.loadResFormat("编号%1，删除成功", "TargetSchemeListPlugin_29", "epm-eb-formplugin", new Object[]{dynamicObject.getString(NUMBER)}));
                    }
                }
            }
        } else if (CANCEL_ISSUED.equals(callBackId)) {
            // The CANCEL_ISSUED confirm uses the toolbar item key as its callback id, which is why
            // it matches here.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                cancelIssued();
            }
        }
    }

    /**
     * Parses the cached model id; a missing or empty value gives 0, which callers treat as "no
     * model".
     */
    @Override
    public Long getModelId() {
        String modelId = this.getPageCache().get(MODEL);
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        }
        return Long.valueOf(modelId);
    }

    /**
     * Parses the cached business model id; a missing or empty value gives 0.
     */
    public Long getBizCtrlId() {
        String bizModel = this.getPageCache().get(BIZ_CTRL);
        if (StringUtils.isEmpty(bizModel)) {
            return 0L;
        }
        return Long.valueOf(bizModel);
    }


    /**
     * Caches the business model id, reloads the scheme list, rebuilds the tree for the current
     * model and returns to the scheme panel.
     */
    private void bizctrlChanged(Long bizctrlId) {
        this.getPageCache().put(BIZ_CTRL, bizctrlId.toString());
        refreshSchemeBill();
        this.initSchemeTree(null, getModelId(), bizctrlId);
        getView().setVisible(false, TARGET_RECORD, CANCEL_ISSUED, SCHEME_ISSUED);
        getView().setVisible(true, TARGET_SCHEME);
    }

    /**
     * Dispatches toolbar items. Items that need a selection check the record list's selected rows
     * themselves.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case REFRESH:
                refreshBill();
                break;
            case SCHEME_ISSUED:
                schemeIssued();
                break;
            case DIM_MAPPER:
                openDimMapperPage();
                break;
            case CANCEL_ISSUED:
                // Cancel issue needs exactly one selected record. With none a tip is shown; with
                // more than one nothing happens.
                BillList targetRecord = this.getControl("targetrecordbill");
                ListSelectedRowCollection recordRows = targetRecord.getSelectedRows();
                if (recordRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择一条数据再进行操作", "TargetSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
                } else if (recordRows.size() == 1) {
                    getView().showConfirm(ResManager.loadKDString("此操作会清空目标承接数据，请确认是否取消下达？", "TargetSchemeListPlugin_23", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(itemKey, this));
                }
                break;
            // Opens the report query page for the selected scheme or record.
            case TARGET_DATA:
                // 打开报表查询页面
                this.openReportQueryProcessPage();
                break;
            // Edit and delete share one handler that branches on the item key.
            case RECORD_EDIT:
            case RECORD_DELETE:
                showRecordEditForm(itemKey);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only when exactly one record is selected. Edit opens the record form; delete asks for
     * confirmation, and the deletion happens in confirmCallBack.
     */
    private void showRecordEditForm(String itemKey) {
        BillList targetRecord = this.getControl("targetrecordbill");
        ListSelectedRowCollection recordRows = targetRecord.getSelectedRows();
        if (recordRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择一条数据再进行操作", "TargetSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
        } else if (recordRows.size() == 1 && RECORD_EDIT.equals(itemKey)) {
            Long primaryKeyValue = (Long) recordRows.get(0).getPrimaryKeyValue();
            showTargetRecordEdit(primaryKeyValue);
            // The log entry is written when the form opens, not after it saves.
            OperationLogUtil.log(getBizAppId(), "bgm_targetschemerecord", ResManager.loadKDString("修改", "TargetSchemeListPlugin_22", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("修改成功", "TargetSchemeListPlugin_27", "epm-eb-formplugin", new Object[0]));
        } else if (recordRows.size() == 1 && RECORD_DELETE.equals(itemKey)) {
            getView().showConfirm(ResManager.loadKDString("确认是否删除？", "TargetSchemeListPlugin_10", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_RECORD_CONFIRM, this));
        }
    }

    /**
     * Chooses what to query from the selections. With no selection it uses the focused scheme node
     * and rejects the root; one selected scheme row means that scheme; one selected record row
     * means that record. A record also needs a decomposition scheme, and its mapping dataset ids
     * are passed as JSON.
     */
    private void openReportQueryProcessPage() {
        if (!validateModelAndBizModel()) {
            return;
        }
        String targetFlag;
        BillList targetScheme = this.getControl(TARGET_SCHEME_BILL);
        BillList targetRecord = this.getControl(TARGET_RECORD_BILL);
        ListSelectedRowCollection schemeRows = targetScheme.getSelectedRows();
        ListSelectedRowCollection recordRows = targetRecord.getSelectedRows();
        Long primaryKeyValue = 0L;
        targetFlag = "";
        Map<String, Object> params = new HashMap<>(16);
        // Scheme selection is tested before record selection, so a selected scheme row takes
        // priority.
        if (schemeRows.size() == 0 && recordRows.size() == 0) {
            String currentNodeId = getCurrentNodeId();
            if (ROOT_ID.equals(currentNodeId)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择一条数据再进行操作", "TargetSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
            primaryKeyValue = Long.parseLong(currentNodeId);
            targetFlag = "scheme";
        } else if (schemeRows.size() == 1) {
            primaryKeyValue = (Long) schemeRows.get(0).getPrimaryKeyValue();
            targetFlag = "scheme";
        } else if (recordRows.size() == 1) {
            primaryKeyValue = (Long) recordRows.get(0).getPrimaryKeyValue();
            targetFlag = "record";
            // A record with no decomposition scheme linked has not been issued, so the page is not
            // opened.
            DynamicObjectCollection schemes = QueryServiceHelper.query("eb_decompose_scheme", "id,number,model",
                    new QFilter("targetrecord", QCP.equals, primaryKeyValue).toArray());
            if (CollectionUtils.isEmpty(schemes)) {
                getView().showTipNotification(ResManager.loadKDString("此目标下达记录还未下达", "TargetSchemeListPlugin_21", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // 获取对照关系数据集
            TargetSchemeService instance = TargetSchemeService.getInstance();
            // For example, record 55 mapped to datasets 1 and 2 sends tarDataSets "[1,2]",
            // targetFlag "record" and targetPkId "55".
            List<Long> tarDatasetIds = instance.getMappingDataSetByTargetRecord(primaryKeyValue);
            params.put("tarDataSets", SerializationUtils.toJsonString(tarDatasetIds));
        }
        // Reached with key 0 when several rows are selected in a list, because no branch above
        // matches that case.
        if (IDUtils.isNull(primaryKeyValue)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择一条数据再进行操作", "TargetSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        params.put("KEY_MODEL_ID", this.getModelId().toString());
        params.put("targetFlag", targetFlag);
        params.put("targetPkId", primaryKeyValue.toString());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_reportqueryprocess");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("报表查询", "TargetSchemeListPlugin_20", "epm-eb-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // closedCallBack has no branch for this id, so closing the page only runs the common
        // refreshBill.
        CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_DATA);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Reverses an issue. Only ISSUED records qualify, and the linked decomposition scheme must
     * still be in SAVE status. It clears detail data for the tasks, deletes logs, tasks, the
     * scheme and adjustments, and then sets the record back to SAVE. Each refusal shows a tip and
     * logs the reason with the record number.
     */
    private void cancelIssued() {
        BillList targetRecord = this.getControl(TARGET_RECORD_BILL);
        ListSelectedRowCollection recordRows = targetRecord.getSelectedRows();
        // The confirm was offered only for exactly one selected record, so the first row is the
        // one to cancel.
        Long primaryKeyValue = (Long) recordRows.get(0).getPrimaryKeyValue();
        DynamicObject targetSchemeRecord = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bgm_targetschemerecord");
        String number = targetSchemeRecord.getString(NUMBER);

        if (TargetSchemeRecordStatusEnum.ISSUED.getValue().equals(targetSchemeRecord.getString(STATUS))) {
            Long modelId = getModelId();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            QFilter model = new QFilter("model", QCP.equals, modelId);
            QFilter filter = new QFilter("targetrecord", QCP.equals, primaryKeyValue);
            // The decomposition scheme is looked up by model and record; if none is found the
            // cancel is refused.
            final DynamicObject decomposeScheme = BusinessDataServiceHelper.loadSingle("eb_decompose_scheme",
                    "id, number, name, status", new QFilter[]{model, filter});
            if (decomposeScheme != null) {
                // The status is compared without case; a scheme in any other status has started
                // running and is not touched.
                if (DecomposeSchemeStatus.SAVE.getNumber().equalsIgnoreCase(decomposeScheme.getString("status"))) {
                    long schemeId = decomposeScheme.getLong("id");
                    QFilter scheme = new QFilter("scheme", QCP.equals, schemeId);
                    final DynamicObject[] tasks = BusinessDataServiceHelper.load("eb_decompose_task",
                            "id, account, srcdimensionjson, firstflag", new QFilter[]{scheme});
                    List<Long> taskIds = new ArrayList<>(tasks.length);
                    List<Long> firstTaskIds = new ArrayList<>(tasks.length);
                    // 清理olap_data_detail
                    if (tasks.length > 0) {
                        for (DynamicObject task : tasks) {
                            final long taskId = task.getLong("id");
                            // Detail data is cleared for tasks marked as first tasks; every task
                            // id is still collected for the deletes below.
                            if (TaskFirstFlag.FIRST_FLAG.getNumber().equals(task.getString("firstflag"))) {
                                delOlapDetail(modelId, modelCache, task);
                                firstTaskIds.add(taskId);
                            }
                            taskIds.add(taskId);
                        }

                        // If no task carries the first flag, detail data is cleared for every task
                        // instead.
                        if (CollectionUtils.isEmpty(firstTaskIds)) {
                            // 任务中没有首次任务，则遍历清理所有任务
                            for (DynamicObject task : tasks) {
                                delOlapDetail(modelId, modelCache, task);
                            }
                        }
                    }

                    final DynamicObjectCollection logs = QueryServiceHelper.query("eb_decompose_log", "id",
                            new QFilter("task", QCP.in, taskIds).toArray());
                    // Log ids are collected first because the adjustment cleanup below needs them
                    // together with the task ids.
                    List<Long> logIds = logs.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                    DeleteServiceHelper.delete("eb_decompose_log", new QFilter("id", QCP.in, logIds).toArray());
                    // 删除分解任务
                    DeleteServiceHelper.delete("eb_decompose_task", new QFilter("scheme", QCP.equals, schemeId).toArray());
                    // 删除分解方案
                    DeleteServiceHelper.delete("eb_decompose_scheme", new QFilter("id", QCP.equals, schemeId)
                            .or(new QFilter("targetrecord", QCP.equals, primaryKeyValue)).toArray());
                    // 清理分解任务调整数据
                    logIds.addAll(taskIds);
                    // Adjustments are matched on log ids and task ids together. For example, logs
                    // [7,8] and tasks [3] give decomposetask in [7,8,3].
                    DeleteServiceHelper.delete("eb_decomposeadjust",
                            new QFilter("eb_decomposeadjustsub.decomposetask", QCP.in, logIds).toArray());
                    // Putting the record back to SAVE lets it be edited and deleted again, since
                    // showForm opens non-issued records in EDIT.
                    targetSchemeRecord.set(STATUS, TargetSchemeRecordStatusEnum.SAVE.getValue());
                    SaveServiceHelper.update(targetSchemeRecord);
                    getView().showSuccessNotification(ResManager.loadKDString("取消下达成功。", "TargetSchemeListPlugin_16", "epm-eb-formplugin", new Object[0]));
                    refreshRecordBill();
                    OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                            ResManager.loadKDString("取消下达", "TargetSchemeListPlugin_33", "epm-eb-formplugin", new Object[0]),
                            ResManager.loadResFormat("编号%1，取消下达成功", "TargetSchemeListPlugin_34", "epm-eb-formplugin", new Object[]{number}));
                } else {
                    String message = ResManager.loadKDString("分解方案已开始执行，无法取消", "TargetSchemeListPlugin_15", "epm-eb-formplugin", new Object[0]);
                    getView().showTipNotification(message);
                    OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                            ResManager.loadKDString("取消下达", "TargetSchemeListPlugin_33", "epm-eb-formplugin", new Object[0]),
                            ResManager.loadResFormat("编号%1，取消下达失败，%2", "TargetSchemeListPlugin_35", "epm-eb-formplugin", new Object[]{number, message}));
                }
            } else {
                String message = ResManager.loadKDString("未找到对应分解方案，请检查", "TargetSchemeListPlugin_17", "epm-eb-formplugin", new Object[0]);
                getView().showTipNotification(message);
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                        ResManager.loadKDString("取消下达", "TargetSchemeListPlugin_33", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadResFormat("编号%1，取消下达失败，%2", "TargetSchemeListPlugin_35", "epm-eb-formplugin", new Object[]{number, message}));
            }
        } else {
            String message = ResManager.loadKDString("目标方案还未下达，无法取消", "TargetSchemeListPlugin_14", "epm-eb-formplugin", new Object[0]);
            getView().showTipNotification(message);
            OperationLogUtil.log(getBizAppId(), getBizEntityNumber(),
                    ResManager.loadKDString("取消下达", "TargetSchemeListPlugin_33", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadResFormat("编号%1，取消下达失败，%2", "TargetSchemeListPlugin_35", "epm-eb-formplugin", new Object[]{number, message}));
        }
    }

    /**
     * Parses the task's srcdimensionjson into a map of dimension to member, resolves the dataset
     * from those members through the model cache, and removes the stored detail data for that
     * dataset and member set.
     */
    private void delOlapDetail(Long modelId, IModelCacheHelper modelCache, DynamicObject task) {
        String srcDimensionJson = task.getString("srcdimensionjson");
        Map<String, String> memberMap = JSON.parseObject(srcDimensionJson, HashMap.class);
        Long datasetId = DecDimensionUtil.getDatasetId(modelCache, memberMap);
        DataDecomposeService instance = DataDecomposeService.getInstance();
        instance.delDetail(modelId, datasetId, memberMap);
    }

    /**
     * Opens the dimension mapping list in a new main tab. The model and business model ids are
     * passed as Long values, whereas the report page gets the model id as a string.
     */
    private void openDimMapperPage() {
        if (!validateModelAndBizModel()) {
            return;
        }
        Map<String, Object> params = new HashMap<>(16);
        params.put("KEY_MODEL_ID", this.getModelId());
        params.put(KEY_SCR_BUSMODEL_ID, this.getBizCtrlId());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bgm_targetdimmapperlist");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("维度承接映射列表", "TargetSchemeListPlugin_11", "epm-eb-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CloseCallBack closeCallBack = new CloseCallBack(this, DIM_MAPPER);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }


    /**
     * Names the custom parameter under which this page expects a model id.
     */
    public String getModelCustomKey() {
        return "KEY_MODEL_ID";
    }

    /**
     * A new model is remembered for the user and handled by modelChanged. A cleared model empties
     * the caches, leaves the tree with only a bare root, shows the prompt label, reloads both
     * lists and returns to the scheme panel.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            DynamicObject model = (DynamicObject) getModel().getValue("model");
            if (model != null) {
                Long modelId = model.getLong("id");
                // 保存当前用户选择的模型到缓存
                UserSelectUtils.saveUserSelectModelId(getView(), modelId);
                modelChanged(modelId);
            } else {
                // Storing null drops the cached model, so getModelId returns 0 afterwards.
                getPageCache().put(MODEL, null);
                this.getModel().setValue(BIZ_CTRL, 0L);
                TreeView tree = this.getControl(TREEVIEWAP);
                tree.deleteAllNodes();
                TreeNode root = new TreeNode();
                root.setId(ROOT_ID);
                root.setParentid("");
                root.setText(ResManager.loadKDString("全部", "TargetSchemeListPlugin_6", "epm-eb-formplugin", new Object[0]));
                tree.addNode(root);
                String name = ResManager.loadKDString("请选择业务模型", "TargetSchemeListPlugin_3", "epm-eb-formplugin", new Object[0]);
                Label bizModel = this.getControl(BIZ_CTRL_LABEL);
                bizModel.setText(name);
                refreshSchemeBill();
                refreshRecordBill();
                getView().setVisible(false, TARGET_RECORD, CANCEL_ISSUED, SCHEME_ISSUED, RECORD_EDIT, RECORD_DELETE);
                getView().setVisible(true, TARGET_SCHEME);
            }
        } else if (BIZ_CTRL.equals(key)) {
            // A chosen business model is remembered per model and handled by bizctrlChanged;
            // clearing it only drops the cache entry.
            DynamicObject bizctrl = (DynamicObject) getModel().getValue("bizctrl");
            if (bizctrl != null) {
                long bizctrlId = bizctrl.getLong("id");
                // 保存当前用户选择的业务模型到缓存
                UserSelectUtils.saveUserSelectBusinessModelId(getView(), getModelId(), bizctrlId);
                bizctrlChanged(bizctrlId);
            } else {
                getPageCache().put(BIZ_CTRL, null);
            }
        }
    }

    /**
     * Routes button clicks. Add and edit share one handler, which checks the key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        switch (key) {
            case BTN_ADD:
            case BTN_EDIT:
                showSchemeEditForm(key);
                break;
            case BTN_DEL:
                deleteData();
                break;
            case BIZ_CTRL_SWITCH:
                // Registers this plugin as the field's F7 listener and then clicks the field. This
                // lets beforeF7Select replace the standard picker with the business model
                // selector.
                BasedataEdit clickModel = this.getView().getControl(BIZ_CTRL);
                clickModel.addBeforeF7SelectListener(this);
                clickModel.click();
                break;
            default:
                break;
        }
    }

    /**
     * validateModelAndBizModel throws when the model or business model is missing, so a form opens
     * only when both are set.
     */
    private void showSchemeEditForm(String key) {
        if (!validateModelAndBizModel()) {
            return;
        } else {
            showTargetScheme(key);
        }
    }


    /**
     * Passes the cached model and business model strings with the record key. showForm opens an
     * ISSUED record read-only.
     */
    private void showTargetRecordEdit(Long primaryKeyValue) {
        Map<String, Object> params = new HashMap<>(16);
        params.put(MODEL, getPageCache().get(MODEL));
        params.put("businessmodel", getPageCache().get(BIZ_CTRL));
        params.put("pkId", primaryKeyValue);

        CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_RECORD_EDIT);
        showForm(params, closeCallBack, primaryKeyValue, "bgm_targetschemerecord");
    }


    /**
     * Caches the clicked row's key as a string, or null when no row came with the event. Both
     * lists write the same key, so it holds the last row clicked in either list.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow currentClickRow = evt.getCurrentListSelectedRow();
        String value = (currentClickRow == null ? null : String.valueOf(currentClickRow.getPrimaryKeyValue()));
        getPageCache().put("currentClickRowEntryKey", value);
    }

    /**
     * Hyperlinks are ignored in admin mode. Otherwise the link column and the row key cached by
     * listRowClick decide which detail form opens.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        if(AdminModelUtil.checkAdminModeNeedResult(getModelId(),getView())){
            return;
        }
        super.hyperLinkClick(hyperLinkClickEvent);

        String column = hyperLinkClickEvent.getFieldName();
        String rowId = getPageCache().get("currentClickRowEntryKey");
        // Without a cached row key there is nothing to open.
        if (StringUtils.isEmpty(rowId)) {
            return;
        }
        BillList targetScheme = this.getControl(TARGET_SCHEME_BILL);
        BillList targetRecord = this.getControl(TARGET_RECORD_BILL);
        ListSelectedRowCollection schemeRows = targetScheme.getSelectedRows();
        ListSelectedRowCollection recordRows = targetRecord.getSelectedRows();

        if (ACCOUNT_TEXT.equals(column)) {
            showAccountsForm(column, rowId);
        } else if (ENTITY.equals(column)) {
            // 点击组织
            showEntityForm(rowId);
        } else if (TARGET_SCHEME_ACCOUNT_TEXT.equals(column)) {
            showAccountsForm(column, rowId);
        } else if (NUMBER.equals(column)) {
            // For the number column, a selected scheme row means the key is a scheme id; otherwise
            // a selected record row means it is a record id.
            if (!CollectionUtils.isEmpty(schemeRows)) {
                showSchemeForm(rowId);
            } else if (!CollectionUtils.isEmpty(recordRows)) {
                showRecordForm(rowId);
            }
        }
    }

    /**
     * Opens the record form as a modal with the business model, model and parent scheme id. An
     * ISSUED record opens in VIEW, anything else in EDIT, and a missing record opens nothing.
     */
    private void showRecordForm(String rowId) {
        Long pkId = Long.valueOf(rowId);
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "bgm_targetschemerecord");
        openParameter.put("pkId", rowId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bgm_targetschemerecord",
                "id,targetscheme,status",
                new QFilter("id", QCP.equals, pkId).toArray());
        if(dynamicObject==null){
            return;
        }
        DynamicObject targetscheme = (DynamicObject)dynamicObject.get("targetscheme");
        BaseShowParameter showParameter = (BaseShowParameter) FormShowParameter.createFormShowParameter(openParameter);
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("businessmodel", String.valueOf(getBizCtrlId()));
        customParams.put("pkId", pkId);
        customParams.put(MODEL, String.valueOf(getModelId()));
        customParams.put(TARGET_SCHEME_ID, targetscheme.getLong("id"));
        showParameter.setCustomParams(customParams);

        String status = dynamicObject.getString(STATUS);
        if(TargetSchemeRecordStatusEnum.ISSUED.getValue().equals(status)){
            showParameter.setStatus(OperationStatus.VIEW);
        }else{
            showParameter.setStatus(OperationStatus.EDIT);
        }

        CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_RECORD_EDIT);
        showParameter.setCloseCallBack(closeCallBack);
        //打开方式：弹窗
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the scheme form as a modal. A scheme that already has issue records opens in VIEW so
     * it cannot change under its records; otherwise it opens in EDIT.
     */
    private void showSchemeForm(String rowId) {
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "bgm_targetscheme");
        openParameter.put("pkId", rowId);
        BaseShowParameter showParameter = (BaseShowParameter) FormShowParameter.createFormShowParameter(openParameter);
        DynamicObjectCollection records = QueryServiceHelper.query("bgm_targetschemerecord",
                "id,number",
                new QFilter("targetscheme", QCP.equals, Long.parseLong(rowId)).toArray());
        if(!CollectionUtils.isEmpty(records)){
            showParameter.setStatus(OperationStatus.VIEW);
        }else{
            showParameter.setStatus(OperationStatus.EDIT);
        }

        CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_SCHEME_EDIT);
        showParameter.setCloseCallBack(closeCallBack);
        //打开方式：弹窗
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private void showEntityForm(String rowId) {
        // Reads the record's entity field, a comma-separated list of member numbers. Each is
        // resolved to an Entity member id, through the business model's Entity view when
        // getViewIds has one. Numbers that do not resolve are skipped, so "E01,E02" with only E01
        // known sends one org id.
        QFilter qfRowId = new QFilter("id", QCP.equals, IDUtils.toLong(rowId));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bgm_targetschemerecord", "id,entity",
                new QFilter[]{qfRowId});
        if (dynamicObject == null) {
            return;
        }

        List<String> entities = new ArrayList<>(10);

        String entity = dynamicObject.getString(ENTITY);
        // The org detail form opens only when the record has entity numbers.
        if (!StringUtils.isEmpty(entity)) {
            String[] split = entity.split(",");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(getBizCtrlId(), false);
            Long view = viewIds.get("Entity");
            Member member;
            for (String s : split) {
                if (view != null) {
                    member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), view, s);
                } else {
                    member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), s);
                }
                if (member != null) {
                    entities.add(String.valueOf(member.getId()));
                }
            }

            FormShowParameter formShow = new FormShowParameter();
            formShow.setCustomParam("orgIds", entities);
            formShow.setCustomParam("modelId", this.getModelId());

            formShow.setFormId("eb_ruleallotorginfo");
            String caption = ResManager.loadKDString("目标下达组织详情", "TargetSchemeListPlugin_9", "epm-eb-formplugin", new Object[0]);
            formShow.setCaption(caption);
            formShow.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShow);
        }
    }


    //弹窗科目
    private void showAccountsForm(String column, String rowId) {

        // The account column reads the scheme's own account field. The record-level column reads
        // the parent scheme's account through the targetscheme.account alias. Both hold
        // comma-separated ids, so "11,12" becomes ["11","12"].
        QFilter qfRowId = new QFilter("id", QCP.equals, IDUtils.toLong(rowId));
        // Only the two account columns reach this method, and each one replaces this empty object
        // with its query result.
        DynamicObject dynamicObject = new DynamicObject();
        if (ACCOUNT_TEXT.equals(column)) {
            dynamicObject = QueryServiceHelper.queryOne("bgm_targetscheme", "id,account,accounttext", new QFilter[]{qfRowId});
        } else if (TARGET_SCHEME_ACCOUNT_TEXT.equals(column)) {
            dynamicObject = QueryServiceHelper.queryOne("bgm_targetschemerecord", "id,targetscheme.account as account", new QFilter[]{qfRowId});
        }
        List<String> accountIds = new ArrayList<>(10);
        String accountId = dynamicObject.getString("account");
        // The account detail form opens only when there are account ids.
        if (!StringUtils.isEmpty(accountId)) {
            String[] split = accountId.split(",");
            accountIds.addAll(Arrays.asList(split));
            //弹 前端页面：eb_controlruleaccounts
            FormShowParameter formShow = new FormShowParameter();
            formShow.setCustomParam("accountIds", accountIds);
            formShow.setCustomParam("modelId", this.getModelId());
            formShow.setFormId("eb_controlruleaccounts");
            //弹窗标题
            String caption = ResManager.loadKDString("目标下达方案科目详情", "TargetSchemeListPlugin_7", "epm-eb-formplugin", new Object[0]);
            // The caption tells a scheme's accounts apart from a record's accounts.
            if (TARGET_SCHEME_ACCOUNT_TEXT.equals(column)) {
                caption = ResManager.loadKDString("目标下达记录科目详情", "TargetSchemeListPlugin_8", "epm-eb-formplugin", new Object[0]);
            }
            formShow.setCaption(caption);
            //打开方式：弹窗
            formShow.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShow);
        }
    }

    /**
     * Issues the focused scheme by opening a new record form for it; with the root focused nothing
     * happens.
     */
    private void schemeIssued() {

        String currentNodeId = getCurrentNodeId();
        if (!StringUtils.equals(ROOT_ID, currentNodeId)) {
            Long primaryKeyValue = Long.valueOf(currentNodeId);
            showTargetRecord(primaryKeyValue);
        }

    }

    /**
     * Key 0 makes showForm open a blank record form with no status set. The scheme id goes in as a
     * custom parameter and the close returns under TARGET_RECORD_ADD. The issue is logged when the
     * form opens.
     */
    private void showTargetRecord(Long primaryKeyValue) {
        Map<String, Object> params = new HashMap<>(16);
        params.put(MODEL, getPageCache().get(MODEL));
        params.put("businessmodel", getPageCache().get(BIZ_CTRL));
        params.put(TARGET_SCHEME_ID, primaryKeyValue);

        CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_RECORD_ADD);
        showForm(params, closeCallBack, 0L, "bgm_targetschemerecord");

        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), ResManager.loadKDString("方案下达", "TargetSchemeListPlugin_31", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("方案下达成功", "TargetSchemeListPlugin_32", "epm-eb-formplugin", new Object[0]));
    }


    /**
     * Does nothing without a model. Otherwise it reloads whichever list matches the focused node
     * and rebuilds the tree, which reloads the scheme list again and restores the cached focus.
     */
    private void refreshBill() {
        Long modelId = getModelId();
        if (modelId == 0L) {
            return;
        }
        String currentNodeId = getCurrentNodeId();
        if (ROOT_ID.equals(currentNodeId)) {
            refreshSchemeBill();
        } else {
            refreshRecordBill();
        }
        this.initSchemeTree(null, getModelId(), getBizCtrlId());
    }


    /**
     * Restores focus from the cached id after a rebuild; if that node is no longer in the tree,
     * focus is left as is.
     */
    private void focusNode(TreeNode root) {
        String foursId = getPageCache().get(FOCUS_NODE_ID);
        TreeView treeView = this.getControl(TREEVIEWAP);
        final TreeNode focusNodeById = findFocusNodeById(foursId, root);
        if (focusNodeById != null) {
            treeView.focusNode(focusNodeById);
        }
    }

    /**
     * Searches depth-first, parent before children, and returns the first node whose id equals the
     * given id. An empty id or a null tree gives null.
     */
    private TreeNode findFocusNodeById(final String id, final TreeNode tree) {
        if (StringUtils.isEmpty(id) || tree == null) {
            return null;
        }
        if (id.equals(tree.getId())) {
            return tree;
        }
        if (tree.getChildren() == null) {
            return null;
        } else {
            for (final TreeNode c : tree.getChildren()) {
                final TreeNode fc = findFocusNodeById(id, c);
                if (fc != null) {
                    return fc;
                }
            }
        }
        return null;
    }


    /**
     * Handles values returned by child forms. Every path ends in refreshBill except the business
     * model path when nothing was selected, which returns early.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (BIZ_CTRL.equals(actionId)) {
            // The selector returns the business model id as a string; its name goes to the label
            // and its id goes to the field.
            String id = (String) e.getReturnData();
            if (StringUtils.isEmpty(id)) {
                return;
            }
            QFilter qFilter = new QFilter("id", QCP.equals, Long.valueOf(id));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_businessmodel", "id,name,number", new QFilter[]{qFilter});
            Label bizModel = this.getControl(BIZ_CTRL_LABEL);
            bizModel.setText(dynamicObject.getString("name"));
            this.getModel().setValue(BIZ_CTRL, dynamicObject.getString("id"));
        } else if (TARGET_SCHEME_ADD.equals(actionId)) {
            // A new scheme's id is returned on close. The tree is rebuilt with that node focused,
            // and the scheme list selects the index of the matching selected row, or index 0 when
            // none matches.
            Long returnData = (Long) e.getReturnData();
            if (returnData != null) {
                this.initSchemeTree(String.valueOf(returnData), this.getModelId(), this.getBizCtrlId());
                BillList billList = this.getControl(TARGET_SCHEME_BILL);
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                int index = 0;
                for (int i = 0; i < selectedRows.size(); i++) {
                    if (selectedRows.get(i).getPrimaryKeyValue().equals(returnData)) {
                        index = i;
                        break;
                    }
                }
                billList.selectRows(index);
            }
        }

        // Runs for every other callback too, so after adding a scheme the tree is built a second
        // time and the cached focus is restored.
        refreshBill();
    }


    /**
     * For the business model field, the standard picker is cancelled and a modal selector limited
     * to the current model opens instead; its result comes back under the BIZ_CTRL action id. For
     * the model field, ModelUtil's filters are appended to the field's existing filters.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if (BIZ_CTRL.equals(key)) {
            beforeF7SelectEvent.setCancel(true);//取消默认弹出F7界面
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_bizmodelselect");
            formShowParameter.setCustomParam("appNumber", "targetSchemeBizmodelSelect");
            formShowParameter.setCustomParam("model", String.valueOf(getModelId()));
            CloseCallBack closeCallBack = new CloseCallBack(this, BIZ_CTRL);
            formShowParameter.setCloseCallBack(closeCallBack);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        } else if (MODEL.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            @SuppressWarnings("unchecked")
            List<QFilter> qFilterList = ((BasedataEdit) getControl(MODEL)).getQFilters();
            // The field may have no filters of its own, so an empty list is created to hold
            // ModelUtil's filters.
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(10);
            }
            qFilterList.addAll(ModelUtil.getModelFilter(getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }


    /**
     * Deletion works on the focused scheme node; the root is rejected. The actual delete happens
     * in confirmCallBack under DELETE_SCHEME_CONFIRM.
     */
    private void deleteData() {
        if (!validateModelAndBizModel()) {
            return;
        }
        String currentNodeId = getCurrentNodeId();
        if (ROOT_ID.equals(currentNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择一条数据再进行操作", "TargetSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
        } else {
            getView().showConfirm(ResManager.loadKDString("确认是否删除？", "TargetSchemeListPlugin_10", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_SCHEME_CONFIRM, this));

        }
    }

    /**
     * Throws a KDBizException with a prompt instead of returning false. The model is checked
     * before the business model, so a missing model is always reported first.
     */
    private boolean validateModelAndBizModel() {
        Long modelId = getModelId();
        if (modelId == 0L) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "TargetSchemeListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        Long bizCtrlId = getBizCtrlId();
        if (bizCtrlId == 0L) {
            throw new KDBizException(ResManager.loadKDString("请先选择业务模型。", "TargetSchemeListPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        return true;
    }

    /**
     * Reads the name from the business model object loaded into the field; setDefaultBusinessModel
     * uses it when the id came from the cache.
     */
    private void updateBizModelLabels() {
        String modelName = ((DynamicObject) this.getModel().getValue(BIZ_CTRL)).getString("name");
        Label bizModel = this.getControl(BIZ_CTRL_LABEL);
        bizModel.setText(modelName);
    }

    /**
     * Both modes pass the cached model and business model strings. Add opens a blank scheme form
     * that reports back under TARGET_SCHEME_ADD. Edit opens the focused scheme and rejects the
     * root.
     */
    private void showTargetScheme(String key) {
        Map<String, Object> params = new HashMap<>(16);
        params.put(MODEL, getPageCache().get(MODEL));
        params.put(BIZ_CTRL, getPageCache().get(BIZ_CTRL));

        if (BTN_ADD.equals(key)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_SCHEME_ADD);
            showForm(params, closeCallBack, 0L, "bgm_targetscheme");
            OperationLogUtil.log(getBizAppId(), "bgm_targetscheme", ResManager.loadKDString("新增", "TargetSchemeListPlugin_25", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("新增成功", "TargetSchemeListPlugin_26", "epm-eb-formplugin", new Object[0]));
        } else if (BTN_EDIT.equals(key)) {
            String currentNodeId = getCurrentNodeId();
            if (ROOT_ID.equals(currentNodeId)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择一条数据再进行操作", "TargetSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
            } else {
                CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_SCHEME_EDIT);
                long primaryKeyValue = Long.parseLong(currentNodeId);
                showForm(params, closeCallBack, primaryKeyValue, "bgm_targetscheme");
                OperationLogUtil.log(getBizAppId(), "bgm_targetscheme", ResManager.loadKDString("修改", "TargetSchemeListPlugin_22", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("修改成功", "TargetSchemeListPlugin_27", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Opens a modal form. A nonzero id opens that record: a scheme with issue records opens in
     * VIEW, and an ISSUED record opens in VIEW; both open in EDIT otherwise. Custom parameters and
     * the close callback are set only when given.
     */
    private void showForm(Map<String, Object> params, CloseCallBack closeCallBack, long id, String formId) {
        BaseShowParameter param = new BaseShowParameter();
        //打开方式：弹窗
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId(formId);
        // Id 0 means a new record, so no key and no status are set.
        if (id != 0) {
            param.setPkId(id);
            if ("bgm_targetscheme".equals(formId)) {
                DynamicObjectCollection records = QueryServiceHelper.query("bgm_targetschemerecord",
                        "id,number",
                        new QFilter("targetscheme", QCP.equals, id).toArray());
                if(!CollectionUtils.isEmpty(records)){
                    param.setStatus(OperationStatus.VIEW);
                }else{
                    param.setStatus(OperationStatus.EDIT);
                }
            }else if("bgm_targetschemerecord".equals(formId)){
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bgm_targetschemerecord",
                        "id,targetscheme,status",
                        new QFilter("id", QCP.equals, id).toArray());
                String status = dynamicObject.getString(STATUS);
                if(TargetSchemeRecordStatusEnum.ISSUED.getValue().equals(status)){
                    param.setStatus(OperationStatus.VIEW);
                }else{
                    param.setStatus(OperationStatus.EDIT);
                }
            }
        }
        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }


    /**
     * Reloads the record list, which calls setRecordFilter and the custom data provider again.
     */
    private void refreshRecordBill() {

        BillList billList = (BillList) getControl(TARGET_RECORD_BILL);
        billList.refresh();

    }


    /**
     * Wraps the record list's data loading. The total count is read before the page is fetched,
     * entity numbers are replaced by member names, and the total is cached under "recordCount" for
     * getRealCount.
     */
    private void recordBeforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                final int billDataCount = getBillDataCount();
                DynamicObjectCollection dynamicObjects = super.getData(start, limit);
                // With no model there is no member cache to look names up in, so the page is
                // fetched again and returned as is.
                if (getModelId() == 0L) {
                    return super.getData(start, limit);
                }
                // 将组织编码转换为名称显示
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                // Members are looked up through the business model's Entity view when one exists,
                // or else by number alone.
                Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(getBizCtrlId(), false);
                Long view = viewIds.get("Entity");
                Member member;
                for (DynamicObject datum : dynamicObjects) {
                    String entity = datum.getString(ENTITY);
                    String[] split = entity.split(",");
                    List<String> names = new ArrayList<>(10);
                    for (String s : split) {
                        if (view != null) {
                            member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), view, s);
                        } else {
                            member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), s);
                        }
                        if (member != null) {
                            names.add(member.getName());
                        }
                    }
                    // For example, "E01,E02" becomes the two members' names joined by a comma.
                    // Numbers with no member are dropped, so an unknown number leaves nothing in
                    // its place.
                    datum.set(ENTITY, String.join(",", names));
                }
                // The total is set on the query result and also cached, because getRealCount reads
                // it from the page cache.
                this.getQueryResult().setDataCount(billDataCount);
                setCountCache("recordCount", billDataCount);
                return dynamicObjects;
            }

            // Returns the cached total, or -1 when nothing has been cached yet.
            @Override
            public int getRealCount() {
                return getCountCache("recordCount");
            }
        });
    }

    /**
     * The same count caching as for records, under "schemeCount", without any field conversion.
     */
    private void schemeBeforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                final int billDataCount = getBillDataCount();
                DynamicObjectCollection dynamicObjects = super.getData(start, limit);
                this.getQueryResult().setDataCount(billDataCount);
                setCountCache("schemeCount", billDataCount);
                return dynamicObjects;
            }

            @Override
            public int getRealCount() {
                return getCountCache("schemeCount");
            }
        });
    }


    /**
     * 设置影响数据条数
     *
     * @param key   使用的key
     * @param count 影响数据条数
     */
    private void setCountCache(String key, int count) {
        // A count of -1 is stored as null, so getCountCache reports -1 again; a count of 25 is
        // stored as "25".
        String countCache = null;
        if (count != -1) {
            countCache = String.valueOf(count);
        }
        getPageCache().put(key, countCache);
    }



    /**
     * 获得影响数据条数
     *
     * @return 影响数据条数
     */
    private int getCountCache(String key) {
        // A missing or empty value gives -1, which setCountCache also uses for "no count".
        String count = getPageCache().get(key);
        if (StringUtils.isEmpty(count)) {
            return -1;
        } else {
            return Integer.parseInt(count);
        }
    }


    /**
     * Reads the live tree state rather than the cached focus id; no focus gives the root id.
     */
    private String getCurrentNodeId() {
        TreeView treeView = this.getControl(TREEVIEWAP);
        String nodeId = treeView.getTreeState().getFocusNodeId();
        if (nodeId == null) {
            return ROOT_ID;
        }
        return nodeId;
    }

    /**
     * Does nothing when the model id is 0, not even clearing the tree. Otherwise it builds a root
     * with one child per scheme of the model and business model, replaces the tree, and focuses
     * either the new id or the cached focus. With a model set it always ends by reloading the
     * scheme list.
     */
    private void initSchemeTree(String newId, Long modelId, Long bizctrlId) {
        String rootId = ROOT_ID;
        if (modelId == 0) {
            return;
        }
        TreeNode root = new TreeNode();
        root.setId(rootId);
        root.setParentid("");
        root.setText(ResManager.loadKDString("全部", "TargetSchemeListPlugin_6", "epm-eb-formplugin", new Object[0]));
        Map<String, String> dataMap = new HashMap<>(16);
        root.setData(dataMap);

        QFBuilder qb = new QFBuilder();
        qb.add(new QFilter("model", QCP.equals, modelId));
        qb.add(new QFilter("bizctrl", QCP.equals, bizctrlId));
        DynamicObjectCollection targetSchemes = QueryServiceHelper.query("bgm_targetscheme", "id,number,name,createdate",
                qb.toArrays(), "createdate asc");

        List<Map<String, String>> treeList = new ArrayList<>(10);
        if (!targetSchemes.isEmpty()) {
            Map<String, String> memberMap;
            for (DynamicObject targetScheme : targetSchemes) {
                memberMap = createMemberMap(targetScheme);
                treeList.add(memberMap);
            }
            // Sorted on the createdate string, so the order is lexical; createMemberMap puts the
            // current time in place of a missing date.
            treeList.sort(Comparator.comparing(t -> t.get("createdate")));
            // 设置第一层节点
            setEntryNode(root, treeList, rootId);

            EpmTreeUtils.spreadAllNode(root);
            // The finished tree is serialized to Base64 in the page cache under "treelist".
            setTreeCache(root);
            this.getPageCache().put(HEAD_NODE_ID, rootId);
            TreeView tree = this.getControl(TREEVIEWAP);
            tree.deleteAllNodes();
            tree.addNode(root);
            // A given new id takes priority over the cached focus, and the cache is synced to it
            // when the node is found.
            if (newId != null) {
                TreeNode newNode = root.getTreeNode(newId, 20);
                if (newNode != null) {
                    tree.focusNode(newNode);
                    getPageCache().put(FOCUS_NODE_ID, tree.getTreeState().getFocusNodeId());
                }
            } else {
                this.focusNode(root);
            }
        } else {
            // With no schemes the tree holds only the bare root, and focus is not restored.
            TreeView tree = this.getControl(TREEVIEWAP);
            tree.deleteAllNodes();
            tree.addNode(root);
        }


        refreshSchemeBill();
    }


    /**
     * 创建 Map<String, String> 对象
     *
     * @return Map<String, String> 对象
     */
    private Map<String, String> createMemberMap(DynamicObject dynamicObject) {

        // Copies the scheme's id, number and name for one tree node. A missing createdate is
        // replaced by the current time, so the sort never compares a null date. A null object
        // gives an empty map.
        final Map<String, String> memberMap = new HashMap<>(16);
        if (dynamicObject != null) {
            memberMap.put("id", dynamicObject.getString("id"));
            memberMap.put("number", dynamicObject.getString("number"));
            memberMap.put("name", dynamicObject.getString("name"));
            String createdate = dynamicObject.getString("createdate");
            if (createdate == null) {
                createdate = TimeServiceHelper.now().toString();
            }
            memberMap.put("createdate", createdate);
        }
        return memberMap;
    }


    /**
     * 设置入口节点
     *
     * @param root        root Entity
     * @param rootNodeList 入口Entity
     * @param headId      入口Entity Id
     */
    private void setEntryNode(final TreeNode root, List<Map<String, String>> rootNodeList, final String headId) {
        // Puts the scheme list under the root id so createNode builds one level of children.
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>(16);
        nodeMap.put(headId, rootNodeList);

        // Each child then looks up its own id, finds no entry, and stays a leaf.
        createNode(root, nodeMap, headId);

    }

    /**
     * Stores the tree as a Base64 string so it survives between requests in the page cache.
     */
    private void setTreeCache(TreeNode root) {
        this.getPageCache().put("treelist", SerializationUtils.serializeToBase64(root));
    }


    /**
     * 递归创建节点
     *
     * @param root   root节点
     * @param nodeMap Entity map
     * @param headId 头部Entity Id
     */
    private void createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {
        // Makes each map listed under headId a child of root, then recurses with the child's id as
        // the next head. A head with no list adds nothing.
        List<Map<String, String>> list = nodeMap.get(headId);
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            if (null == children) {
                children = new ArrayList<>(10);
                root.setChildren(children);
            }
            for (Map<String, String> map : list) {
                Map<String, String> dataMap = new HashMap<>(16);
                TreeNode entry = new TreeNode();
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("name"));
                entry.setData(dataMap);
                String entryHeadId = map.get("id");
                // The child's own children are built before it is added, so each node is complete
                // when attached.
                createNode(entry, nodeMap, entryHeadId);
                children.add(entry);
            }

        }
    }

    /**
     * Blocks toolbar items in admin mode; the "exit" item is left out of that check.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt,getModelId(),getView(), Sets.newHashSet("exit"));
    }

    /**
     * Blocks button clicks in admin mode for the current model.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        AdminModelUtil.checkAdminModeBeforeClick(evt,getModelId(),getView());
    }
}
