/*
 * Drives a confirmation dialog where a user approves or rejects budget approval bills, or locally
 * approves or rejects report processes, and then writes the outcome to the workflow and the
 * approval tables. Opening parameters come from the form show parameter's custom params and are
 * read lazily into fields on first use. The selected decision ("alternative") decides what is
 * shown: an embedded pass list for approve, or a grid of reports with reject flags and opinions
 * for the reject decisions. A click on confirm or reject runs a fixed chain of checks and then
 * exactly one of local approve, batch audit pass, node reject or report reject. When opened from
 * the audit page, reject entries are saved into the grandparent page cache and restored the next
 * time the dialog opens.
 */
package kd.epm.eb.formplugin.approveBill;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.dynprocess.freeflow.WFBaseElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFParticipantModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFUserTask;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.enums.ApproveDecisionEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.LocalRecordTypeEnum;
import kd.epm.eb.common.message.MessageUtils;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 *  预算审批 审批、驳回操作确认界面
 */
public class ApproveOperationConfirmPlugin extends AbstractFormPlugin {

    /**
     * Logger used only by the audit-pass path, to record bills with no task for the current user
     * and the batch-agree result message.
     */
    private final static Log log=LogFactory.getLog(ApproveOperationConfirmPlugin.class);

    /**
     * Lazy cache of the containLocalApprove custom param; null means not yet read, and
     * isLocalApprove() fills it once and defaults it to false.
     */
    private Boolean isLocalApprove;
    /**
     * Lazy cache of the model's rejectopinion approval parameter, filled by isRejectOpinion().
     */
    private Boolean isRejectOpinion;
    /**
     * Lazy cache filled by isRejectOnReport(): true only when the model parameter is on and none
     * of the related bills is a central bill.
     */
    private Boolean isRejectOnReport;
    /**
     * Ids parsed from the relateApproveBills custom param; stays null when that param is absent.
     * In local-approve mode they are used as report process ids rather than bill ids.
     */
    private List<Long> relateApproveBills;
    /**
     * Field keys from the invisible_object param that are hidden on every decision switch; an
     * empty list when the param is absent.
     */
    private List<String> invisibleObjects;
    /**
     * Model id parsed from the modelId custom param, used to look up the approval parameters.
     */
    private Long modelId;
    private Boolean isFromAuditPage;
    /**
     * Per-decision lists of field keys from the alterRelateInvisible param, keyed by decision
     * index.
     */
    private Map<String, List<String>> alterRelateInvisibleMap;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these three buttons are routed to click(); every key other than btn_batchset goes
        // through the validation chain there.
        this.addClickListeners("btn_confirm", "btn_reject", "btn_batchset");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Must run first: it writes the alternative into the model, and the calls below read that
        // decision.
        String defaultAlternative = getDefaultAlternative();
        setItemsVisible();

        setDefaultOpinion(ApproveDecisionEnum.APPROVE.getIndex().equals(defaultAlternative));
        // This loads the report rows for reject decisions, so it has to come before setSavedData,
        // which writes into those rows.
        alternativeChange(defaultAlternative);

        setSavedData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Row selection needs the grid already bound, which is why it runs here and not in
        // afterCreateNewData.
        setDefaultSelected();
    }

    /**
     * 从审批页面过来的时候
     * 重新打开默认选中驳回的报表
     */
    public void setDefaultSelected() {
        // Expects a JSON array of report process ids; a missing or empty param leaves the grid
        // selection unchanged.
        String selectProcessIdsJson = (String)getCustomFormParam("selectProcessIds");
        if(StringUtils.isEmpty(selectProcessIdsJson)) {
            return;
        }
        List<Long> selectProcessIds = SerializationUtils.fromJsonString(selectProcessIdsJson, ArrayList.class);
        if(selectProcessIds.size()==0) {
            return;
        }
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        List<Integer> toSelectRows = new ArrayList<>(16);
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject dynamicObject = entity.get(i);
            long reportProcess = dynamicObject.getLong("reportprocess");
            // Matches each row's reportprocess against the passed ids; rows whose id is absent
            // stay unselected.
            if(selectProcessIds.contains(reportProcess)) {
                toSelectRows.add(i);
            }
        }
        if(toSelectRows.size()==0) {
            return;
        }
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = new int[toSelectRows.size()];
        for (int i = 0; i < toSelectRows.size(); i++) {
            selectRows[i] = toSelectRows.get(i);
        }
        // The first matching row becomes the focus row, e.g. matches at rows 2 and 5 select {2,5}
        // with focus on 2.
        entryGrid.selectRows(selectRows, toSelectRows.get(0));
    }

    private void setItemsVisible() {
        // Both flags are resolved lazily, so the first call here may query the approval
        // parameters.
        if(!isRejectOpinion()) {
            //未开启驳回意见参数，隐藏驳回意见
            this.getView().setVisible(false, new String[]{"rejectopinion"});
        }
        if(!isRejectOnReport()) {
            //系统参数未开启驳回到报表，隐藏驳回到报表
            this.getView().setVisible(false, new String[]{"rejectonreport"});
        }
    }

    /**
     * 获取需要默认加载的决策项
     */
    public String getDefaultAlternative() {
        // Falls back to the approve index when the param is absent.
        Object defaultAlternative = this.getView().getFormShowParameter().getCustomParam("defaultAlternative");
        String defaultAlternativeValue = Convert.toStr(defaultAlternative, ApproveDecisionEnum.APPROVE.getIndex());
        // Reject-to-report is only allowed when isRejectOnReport() holds; otherwise the requested
        // decision is downgraded to reject-task rather than refused.
        if(ApproveDecisionEnum.REJECT_REPORT.getIndex().equals(defaultAlternativeValue) && !isRejectOnReport()) {
            //如果是驳回报表，且系统并没有开启驳回到报表
            //则设置为：驳回审批
            defaultAlternativeValue = ApproveDecisionEnum.REJECT_TASK.getIndex();
        }
        this.getModel().setValue("alternative", defaultAlternativeValue);
        return defaultAlternativeValue;
    }


    /**
     * 获取不显示的字段，在单据初始化时传入
     */
    public List<String> getInvisibleObjects() {
        // Parsed once; later calls return the same list instance.
        if(this.invisibleObjects==null) {
            Object invisibleObjectsJson = this.getView().getFormShowParameter().getCustomParam("invisible_object");
            if(invisibleObjectsJson==null) {
                this.invisibleObjects = new ArrayList<>(16);
            } else {
                invisibleObjects = (List<String>)SerializationUtils.fromJsonString(invisibleObjectsJson.toString(), ArrayList.class);
            }
        }
        return invisibleObjects;
    }

    /**
     * 获取关联不显示的字段，在单据初始化时传入
     */
    public Map<String, List<String>> getAlterRelateInvisibleMap() {
        // Parsed once from JSON; each value is a list of field keys to hide for that decision key.
        if(this.alterRelateInvisibleMap==null) {
            Object alterRelateInvisibleMapJson = this.getView().getFormShowParameter().getCustomParam("alterRelateInvisible");
            if(alterRelateInvisibleMapJson==null) {
                alterRelateInvisibleMap = new HashMap<>(16);
            } else {
                alterRelateInvisibleMap = (Map<String,List<String>>)SerializationUtils.fromJsonString(alterRelateInvisibleMapJson.toString(), HashMap.class);
            }
        }
        return alterRelateInvisibleMap;
    }

    /**
     * 获取审核决策关联可见字段
     */
    public List<String> getRefVisibleObjects(String select) {
        Map<String, List<String>> alterRelateInvisibleMap = getAlterRelateInvisibleMap();
        // With no mapping configured nothing is reshown.
        if(alterRelateInvisibleMap.size()==0) {
            return new ArrayList<>(16);
        }
        List<String> invisible = alterRelateInvisibleMap.get(select);
        if(invisible==null) {
            // A decision with no entry hides nothing, so every other decision's keys become
            // visible.
            invisible = new ArrayList<>(16);
        }
        Set<String> visible =new HashSet<>(16);
        for(Map.Entry<String, List<String>> entry: alterRelateInvisibleMap.entrySet()) {
            String selectKey = entry.getKey();
            if(select.equals(selectKey)) {
                continue;
            }
            List<String> visibleKeys = entry.getValue();
            visibleKeys.removeAll(invisible);
            visible.addAll(visibleKeys);
        }
        return new ArrayList<>(visible);
    }

    /**
     * 获取审核决策关联不可见字段
     */
    public List<String> getRefInvisibleObjects(String select) {
        Map<String, List<String>> alterRelateInvisibleMap = getAlterRelateInvisibleMap();
        if(alterRelateInvisibleMap.size()==0) {
            return new ArrayList<>(16);
        }
        List<String> invisible = alterRelateInvisibleMap.get(select);
        if(invisible==null) {
            invisible = new ArrayList<>(16);
        }
        return invisible;
    }

    /**
     * 从审批节点打开的时候，返回之前打开的页面所有选中驳回的报表
     */
    private void setSavedData() {
        // Restoring only applies when the dialog is opened from the audit page, which is where
        // collectRejectEntityData saved the data.
        if(!isFromAuditPage()) {
            return;
        }
        // Reads from the grandparent view's page cache, two levels up, the same place click()
        // writes saveRejectInfo.
        String saveRejectInfo = this.getView().getParentView().getParentView().getPageCache().getBigObject("saveRejectInfo");
        if(StringUtils.isEmpty(saveRejectInfo)) {
            return;
        }
        // Each value is itself a JSON map of report process id to field value, as produced by
        // collectRejectEntityData.
        Map<String, String> savedInfos = SerializationUtils.fromJsonString(saveRejectInfo, HashMap.class);
        for(Map.Entry<String, String> entry: savedInfos.entrySet()) {
            String fieldKey = entry.getKey();
            // relateBills holds the id list used when the data was saved, not a column value, so
            // it is not written into the grid.
            if("relateBills".equals(fieldKey)) {
                continue;
            }
            setEntryFieldValues(fieldKey, entry.getValue());
        }
    }

    /**
     * Writes one saved column back into the entry rows by matching each row's reportprocess id.
     * Example: fieldKey mustreject with {"123":"true"} sets mustreject=true on the row whose
     * reportprocess is 123; rows without a saved value are left alone.
     */
    private void setEntryFieldValues(String fieldKey, String fieldValue) {
        if(StringUtils.isEmpty(fieldValue)) {
            return;
        }
        boolean isMustRejectField = "mustreject".equals(fieldKey);
        Map<String, String> fieldValueMap = SerializationUtils.fromJsonString(fieldValue, HashMap.class);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject dynamicObject = entity.get(i);
            long reportProcess = dynamicObject.getLong("reportprocess");
            // JSON map keys are strings, so the row's long id is turned into a string before the
            // lookup.
            String curFieldValue = fieldValueMap.get(String.valueOf(reportProcess));
            if(StringUtils.isNotEmpty(curFieldValue)) {
                // mustreject is a boolean column and is converted, defaulting to false on
                // unreadable text; every other field is written as the raw string.
                getModel().setValue(fieldKey, isMustRejectField?
                        Convert.toBool(curFieldValue, false):curFieldValue, i);
            }
        }

    }

    /**
     * Reads the isFromAuditPage custom param once; a missing or unconvertible value counts as
     * false.
     */
    private boolean isFromAuditPage() {
        if(isFromAuditPage==null) {
            Object isFromAuditPageStr = this.getView().getFormShowParameter().getCustomParam("isFromAuditPage");
            isFromAuditPage=Convert.toBool(isFromAuditPageStr, false);
        }
        return isFromAuditPage;
    }


    /**
     * 预算审批，决策为同意时展示审核通过的内嵌页面
     */
    private void showApproveInnerPage() {
        // Embeds the page only on the first approve selection; switching back to approve later
        // reuses the page already in the panel.
        if(isNotFirstLoad("auditpasspanel")) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_batchcancelconfirm");
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey("auditpasspanel");
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("450");
        styleCss.setWidth("600px");
        openStyle.setInlineStyleCss(styleCss);
        // The embedded page gets every custom param of this dialog, plus flags that hide its own
        // buttons and set its header text.
        formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        formShowParameter.setCustomParam("hideButtons", "true");
        formShowParameter.setCustomParam("definedLabelText",
                ResManager.loadKDString("本次操作会审核通过的报表如下：", "ApproveOperationConfirmPlugin_0", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getPluginName(), "showInnerPage"));
        this.getView().showForm(formShowParameter);
    }

    private boolean isRejectOpinion() {
        if(isRejectOpinion ==null) {
             // Evaluated once per plugin instance from the approval parameters of the current
             // model.
             isRejectOpinion = ApproveUtils.getInstance().getApproveParam(getModelId(),"rejectopinion");
        }
        return isRejectOpinion;
    }

    private boolean isRejectOnReport() {
        if(isRejectOnReport ==null) {
            // Both conditions are cached together, so the result reflects the related bills as
            // they were on first call.
            isRejectOnReport = ApproveUtils.getInstance().getApproveParam(getModelId(),"rejectonreport")
                    && !ApproveBillHelper.hasCentralBill(getRelateApproveBills());
        }
        return isRejectOnReport;
    }

    private boolean isLocalApprove() {
        if(isLocalApprove==null) {
            // Reads the containLocalApprove custom param once; a missing or unconvertible value
            // counts as false.
            Object containLocalApprove = this.getView().getFormShowParameter()
                    .getCustomParam("containLocalApprove");
            isLocalApprove = Convert.toBool(containLocalApprove, false);
        }
        return isLocalApprove;
    }

    /**
     * Fills the overall opinion with the localized approve text when isApprove is true, otherwise
     * with the localized reject text, overwriting what the user typed.
     */
    private void setDefaultOpinion(boolean isApprove) {
        String opinion = ResManager.loadKDString("驳回", "ApproveOperationConfirmPlugin_1", "epm-eb-formplugin", new Object[0]);
        if (isApprove) {
            opinion = ResManager.loadKDString("同意", "ApproveOperationConfirmPlugin_2", "epm-eb-formplugin", new Object[0]);
        }
        this.getModel().setValue("opinion", opinion);
    }

    /**
     * 切换决策项时校验并刷新界面；
     * 勾选需要驳回时，驳回意见为空则填入默认意见
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // closedCallBack raises this flag while it writes batch values into many rows, so those
        // writes do not rerun the logic below.
        Boolean ignorePropertyChange = this.getCache("ignorePropertyChange", Boolean.class, () -> {
            return false;
        });
        if (ignorePropertyChange) {
            return;
        }

        if ("alternative".equals(name)) {
            // Only the first change is read; the decision field is a single header field.
            ChangeData changeSet = e.getChangeSet()[0];
            Object newValue = changeSet.getNewValue();
            String errMessage = validateSwitchItem(newValue);
            if(StringUtils.isNotEmpty(errMessage)) {
                // Putting the old value back fires this handler again with that value, which
                // restores its layout; the tip explains the refusal.
                this.getModel().setValue("alternative", changeSet.getOldValue());
                this.getView().showTipNotification(errMessage);
            } else {
                alternativeChange(newValue);
            }
        } else if("mustreject".equals(name)) {
            // Checking mustreject fills an empty reject opinion on the focused row with the
            // default reject text; unchecking changes nothing.
            ChangeData changeSet = e.getChangeSet()[0];
            Object newValue = changeSet.getNewValue();
            EntryGrid entryGrid = this.getControl("entryentity");
            // Uses the grid's focus row as the row that changed.
            int focusRow = entryGrid.getEntryState().getFocusRow();
            if(Convert.toBool(newValue, false)) {
                String rejectOpinion = (String)this.getModel().getValue("rejectopinion", focusRow);
                if(StringUtils.isEmpty(rejectOpinion)) {
                    this.getModel().setValue("rejectopinion", ResManager.loadKDString("驳回", "ApproveOperationConfirmPlugin_1", "epm-eb-formplugin", new Object[0]),
                            focusRow);
                }
            }
        }
    }

    /**
     * Returns an error text to block the switch, or null to allow it.
     */
    private String validateSwitchItem(Object selected) {
        ApproveDecisionEnum decision = ApproveDecisionEnum.getDecisionByIndex((String)selected);
        if(selected==null || decision==null) {
            return ResManager.loadKDString("选择了错误的决策项类型，请检查。", "ApproveOperationConfirmPlugin_3",
                    "epm-eb-formplugin", new Object[0]);
        }

        // Approve is always allowed, whatever the number of bills.
        if(ApproveDecisionEnum.APPROVE == decision) {
            return null;
        } else {
            // In local mode reject decisions are not limited to one bill.
            if(!isLocalApprove()) {
                DynamicObjectCollection approveBills = QueryServiceHelper.query(
                        "eb_approvebill", "id", new QFilter[]{
                                new QFilter("id", "in", getRelateApproveBills())
                        });
                // The query counts only ids that exist as approval bills, so both several bills
                // and an id with no bill block every reject decision.
                if(approveBills.size()!=1) {
                    return ResManager.loadKDString("不支持多张单据驳回", "ApproveOperationConfirmPlugin_4",
                            "epm-eb-formplugin", new Object[0]);
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the relateApproveBills param is absent; callers such as loadRejectNodes
     * index into the list directly.
     */
    private List<Long> getRelateApproveBills() {
        if(relateApproveBills==null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object relateApproveBillsJson = customParams.get("relateApproveBills");
            if(relateApproveBillsJson!=null) {
                relateApproveBills = SerializationUtils.fromJsonString(
                        relateApproveBillsJson.toString(), ArrayList.class);
            }
        }
        return this.relateApproveBills;
    }

    /**
     * Relays a decision switch to the page: approve embeds the pass page, every other decision
     * loads the reject grid, nodes, label and grid layout.
     */
    private void alternativeChange(Object selected) {
        String select = selected.toString();
        ApproveDecisionEnum decision = ApproveDecisionEnum.getDecisionByIndex(select);
        if(ApproveDecisionEnum.APPROVE == decision) {
            showApproveInnerPage();
        } else {
            // The checkbox grid and batch button are used for reject-to-report, or whenever reject
            // opinions are enabled; otherwise the read-only grid is shown.
            Boolean isBatchSetVisible = ApproveDecisionEnum.REJECT_REPORT == decision || isRejectOpinion();
            loadRejectEntity(isBatchSetVisible);
            loadRejectNodes();
            setLabelView(select);
            setEntryView(isBatchSetVisible);
        }
        // The visibility calls run in this order and later calls win: global hides, then keys this
        // decision reshows, then keys it hides, then mustreject hidden when reject opinions are
        // off.
        List<String> invisibleObjects = getInvisibleObjects();
        if(invisibleObjects.size()!=0) {
            this.getView().setVisible(false, invisibleObjects.toArray(new String[0]));
        }
        List<String> refVisibleObjects = getRefVisibleObjects(select);
        if(refVisibleObjects.size()!=0) {
            this.getView().setVisible(true, refVisibleObjects.toArray(new String[0]));
        }
        List<String> refInvisibleObjects = getRefInvisibleObjects(select);
        if(refInvisibleObjects.size()!=0) {
            this.getView().setVisible(false, refInvisibleObjects.toArray(new String[0]));
        }
        if(!isRejectOpinion()) {
            this.getView().setVisible(false, "mustreject");
        }
        // Recomputes the default opinion on every switch, so text typed under one decision is
        // replaced after a switch.
        setDefaultOpinion(ApproveDecisionEnum.APPROVE == decision);
    }

    private void setEntryView(Boolean isBatchSetVisible) {
        // Exactly one of the two grids is visible at a time.
        this.getView().setVisible(isBatchSetVisible, "btn_batchset", "entryentity");
        this.getView().setVisible(!isBatchSetVisible, "entryentity_withoutselect");
    }

    private void setLabelView(String select) {
        Label label = this.getControl("labelap");
        String labelValue = ResManager.loadKDString("本次操作会驳回的报表如下：", "ApproveOperationConfirmPlugin_5",
                "epm-eb-formplugin", new Object[0]);
        // Reject-to-report asks the user to mark reports; the other reject decisions just list the
        // affected reports.
        if(ApproveDecisionEnum.REJECT_REPORT.getIndex().equals(select)) {
            labelValue = ResManager.loadKDString("请标记需要驳回的报表：", "ApproveOperationConfirmPlugin_6",
                    "epm-eb-formplugin", new Object[0]);
        }
        label.setText(labelValue);
    }

    /**
     * 加载需要审批的报表
     * 不可批量标记时，同时加载不带勾选框的分录
     */
    public void loadRejectEntity(Boolean isBatchSetVisible) {
        if(isNotFirstLoad("entryentity")) {
            clearRejectEntity();
            return;
        }
        List<Long> relateApproveBills = getRelateApproveBills();
        Map<Long, String> rejectStatusMap = new HashMap<>(16);

        Map<Long, Long> processInfo;
        // Local mode maps the ids straight to their template ids and has no reject status;
        // workflow mode goes through the report process of each bill and also loads the current
        // reject status.
        if(isLocalApprove()) {
            processInfo = ApproveUtils.getInstance().getProcessRefTemplateInfo(relateApproveBills);
        } else {
            Map<Long, ReportProcess> $processInfo = ApproveUtils.getInstance().getApproveRefReportProcessInfo(relateApproveBills);
            processInfo = new HashMap<>(16);
            // Reduces each ReportProcess to its template id, so both branches yield a map of
            // process id to template id.
            $processInfo.forEach((k, v)->processInfo.put(k, v.getTemplateId()));

            rejectStatusMap = ApproveUtils.getInstance().getProcessRejectStatusByApprove(relateApproveBills);
        }
        for(Map.Entry<Long, Long> entry : processInfo.entrySet()) {
            int newEntryRow = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("reportprocess", entry.getKey(), newEntryRow);
            this.getModel().setValue("reportnumber", entry.getValue(), newEntryRow);
            // Rows with no reject status get an empty status.
            this.getModel().setValue("status", rejectStatusMap.getOrDefault(entry.getKey(), ""), newEntryRow);
            if(!isBatchSetVisible) {
                //如果不可以批量标记，同步增加 不带勾选框的分录
                int newRow = this.getModel().createNewEntryRow("entryentity_withoutselect");
                this.getModel().setValue("reportprocess1", entry.getKey(), newRow);
                this.getModel().setValue("reportnumber1", entry.getValue(), newRow);
            }
        }
    }

    /**
     * 清空 需要审批的报表
     */
    public void clearRejectEntity() {
        // Clears every row's mustreject and rejectopinion, touching only rows that hold a value,
        // so switching decisions starts with an empty reject state.
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject dynamicObject = entity.get(i);
            boolean mustReject = dynamicObject.getBoolean("mustreject");
            if(mustReject) {
                //如果需要驳回，则设为false
                this.getModel().setValue("mustreject", false, i);
            }
            String rejectOpinion = dynamicObject.getString("rejectopinion");
            if(StringUtils.isNotEmpty(rejectOpinion)) {
                //如果填了驳回意见，置为空
                this.getModel().setValue("rejectopinion", "", i);
            }
        }
    }

    /**
     * 加载驳回的节点
     */
    public void loadRejectNodes() {
        // Node options are built once per page; the workflow is not queried again on later
        // switches.
        if(isNotFirstLoad("rejectnode")) {
            return;
        }
        // Only the first related bill is used; non-local reject decisions are limited to one bill
        // by validateSwitchItem.
        Long relateApproveBill = getRelateApproveBills().get(0);
        String businessKey = String.valueOf(relateApproveBill);
        Long userId = UserUtils.getUserId();
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(businessKey, userId);
        // With no open task for this user, or a zero id, the node list stays empty.
        if(taskId == null || taskId == 0) {
            return;
        }
        String rejectOptionNumber = WorkFlowUtil.getRejectOptionNumber(taskId);
        if(StringUtils.isEmpty(rejectOptionNumber)) {
            return;
        }
        List<ComboItem> comboItems = new ArrayList<>(16);
        List<String> nodeIds = new ArrayList<>(16);
        // nodeIds and comboItems are filled as side effects; the return value is the value of the
        // first option, or null.
        String firstNodeId = getRejectNodes(taskId, rejectOptionNumber, nodeIds, businessKey, comboItems);

        ComboEdit nodeCombo = this.getControl("rejectnode");
        nodeCombo.setComboItems(comboItems);
        //设置默认选中的驳回节点为可以驳回的第一个节点
        if(StringUtils.isEmpty(firstNodeId)) {
            return;
        }
        //节点id与提交的用户id
        this.getModel().setValue("rejectnode", firstNodeId);
    }

    /**
     * Builds one combo option per rejectable node that has finished approval records. The option
     * value is the node id, then "#", then the node's user ids joined by "_". Example: node N1
     * handled by users 101 and 102 gives caption "name-101's name、102's name" and value
     * "N1#101_102"; a node classed as submit by isSubmitTask gives "N2#0" with no names.
     */
    private String getRejectNodes(Long taskId, String rejectOptionNumber,
                                  List<String> nodeIds, String businessKey, List<ComboItem> comboItems) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(getRelateApproveBills().get(0), "eb_approvebill");
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(dynamicObject, "submit");
        Map<String, WFFlowElement> elementMap;
        if(elements==null) {
            elementMap = new HashMap<>(16);
        } else {
            // Indexes the submit-process elements by id; on duplicate ids the later element is
            // kept.
            elementMap = elements.stream().collect(
                    Collectors.toMap(WFBaseElement::getId, e -> e, (n1, n2) -> n2));
        }

        List<WFRejectNodesModel> rejectNodes = WorkFlowUtil.getRejectNodes(taskId, rejectOptionNumber);
        // Returns null at once when the workflow offers no reject targets.
        if(rejectNodes.size()==0) {
            return null;
        }
        nodeIds.addAll(rejectNodes.stream().map(WFRejectNodesModel::getItemId).collect(Collectors.toList()));

        //审批节点里面，同一个节点会有多个人
        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(businessKey);
        Map<String, List<BasedataPojo>> nodeDetailInfo = new HashMap<>(16);
        for(IApprovalRecordGroup approvalRecordGroup: allApprovalRecord) {
            String groupDecisionType = approvalRecordGroup.getGroupDecisionType();
            // Groups still waiting are skipped, so only finished approvals name the users of a
            // node.
            if("wait".equals(groupDecisionType)) {
                //进行中的任务不处理
                continue;
            }
            List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
            for(IApprovalRecordItem child: children) {
                String activityId = child.getActivityId();
                if(nodeIds.contains(activityId)) {
                    String activityName = child.getActivityName();
                    List<BasedataPojo> baseDataPojos = nodeDetailInfo
                            .computeIfAbsent(activityId, k -> new ArrayList<>(16));
                    // Each user is listed once per node even if the user approved that node
                    // several times; records with a null user id are dropped.
                    if(isNotContain(baseDataPojos, child.getUserId())) {
                        //审批任务名称后面会有一个短横线，去掉
                        baseDataPojos.add(new BasedataPojo(child.getUserId(),
                                activityName.substring(0, activityName.length()-1), child.getAssignee()));
                    }
                }
            }
        }

        if(nodeDetailInfo.size()==0) {
            return null;
        }
        String firstNodeId = "";
        // Options follow the order of the reject node list, not the order of the approval records.
        for(String nodeId: nodeIds) {
            ComboItem item = new ComboItem();
            List<BasedataPojo> baseDataPojos = nodeDetailInfo.get(nodeId);
            // A rejectable node with no finished records gets no option.
            if(baseDataPojos==null || baseDataPojos.size()==0) {
                //部分节点并没有任务记录
                continue;
            }
            String nodeName = "";
            List<String> showNames = new ArrayList<>(16);
            List<String> userIds = new ArrayList<>(16);
            WFFlowElement wfFlowElement = elementMap.get(nodeId);
            boolean isSubmitTask = isSubmitTask(wfFlowElement);
            for(BasedataPojo baseDataPojo: baseDataPojos) {
                // Submit-classified nodes contribute no names and a single "0" user id; other
                // nodes list every user's number and id.
                if(!isSubmitTask) {
                    showNames.add(baseDataPojo.getNumber());
                    userIds.add(String.valueOf(baseDataPojo.getId()));
                } else {
                    //提交节点，用户只添加一次0
                    if(!userIds.contains("0")) {
                        userIds.add("0");
                    }
                }
                // The caption takes the name of the last user record of the node.
                nodeName = baseDataPojo.getName();
            }

            String showNameStr = String.join("、", showNames);
            if(StringUtils.isNotEmpty(showNameStr)) {
                nodeName += "-" + showNameStr;
            }
            item.setCaption(new LocaleString(nodeName));
            // dealSingleReject later splits this value on "#" and "_" to find the message
            // receivers and drops the "0" entry.
            String nodeUserId = String.join("_", userIds);
            item.setValue(nodeId + "#" + nodeUserId);
            comboItems.add(item);
            // The first node that actually has records supplies the default value; nodes
            // without records are skipped above and never become the default.
            if(StringUtils.isEmpty(firstNodeId)) {
                firstNodeId = nodeId + "#" + nodeUserId;
            }
        }

        return firstNodeId;
    }

    /**
     * Returns true only for a user task whose participant model has at least one participant
     * entry; any other element, including null, gives false.
     */
    private boolean isSubmitTask(WFFlowElement wfFlowElement) {
        boolean isSubmitTask = false;
        if(wfFlowElement instanceof WFUserTask) {
            WFUserTask wfUserTask = (WFUserTask) wfFlowElement;
            WFParticipantModel participant = wfUserTask.getParticipant();
            if(participant!=null) {
                isSubmitTask = participant.getParticipant().size()!=0;
            }
        }
        return isSubmitTask;
    }

    /**
     * Returns false for a null user or one already in the list, so the caller adds a user only
     * once.
     */
    private boolean isNotContain(List<BasedataPojo> baseDataPojos, Long userId) {
        if(userId==null) {
            return false;
        }
        for(BasedataPojo baseDataPojo: baseDataPojos) {
            if(userId.equals(baseDataPojo.getId())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Long getModelId() {
        // Parsed once from the modelId custom param; the approval parameter lookups depend on it.
        if(this.modelId==null) {
            Object modelIdStr = this.getView().getFormShowParameter().getCustomParam("modelId");
            modelId = ConvertUtils.toLong(modelIdStr);
        }
        return modelId;
    }

    /**
     * Returns false the first time for a key and records it in the page cache, then true on every
     * later call for that key. The page cache keeps the flag across requests of the same page,
     * where the plugin's own fields do not.
     */
    private boolean isNotFirstLoad(String fieldKey) {
        //首次加载时记录标记，之后返回已加载
        String loadKey = this.getPageCache().get("firstLoad_" + fieldKey);
        if(StringUtils.isEmpty(loadKey)) {
            cacheFirstLoad(fieldKey);
            return false;
        }
        return true;
    }

    private void cacheFirstLoad(String fieldKey) {
        this.getPageCache().put("firstLoad_" + fieldKey, "true");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if("btn_batchset".equals(key)) {
            // Batch setting skips the validation chain and only opens the batch page.
            openBatchSetPage();
            return;
        }

        // Both lists are filled as side effects of approveNotValidate and later passed to
        // dealReject.
        List<Long> inRejectApproveBills = new ArrayList<>(16);
        List<Long> processIds = new ArrayList<>(16);
        // The checks short-circuit in this order: overall opinion, per-row reject opinions,
        // pending reject reports, then central main bills; each failing one shows its own tip and
        // stops the click.
        if(approveInfoNotValidate() || rejectInfoNotValidate(key)
                || approveNotValidate(key, inRejectApproveBills, processIds) || checkCentralAuditPass(key)) {
            return;
        }
        boolean needClose = false;
        if("btn_confirm".equals(key)) {
            String alternative = (String)this.getValue("alternative", null);
            ApproveDecisionEnum decision = ApproveDecisionEnum.getDecisionByIndex(alternative);
            boolean success;
            // Reject-task from the audit page performs no workflow action here: the reject entries
            // are stored in the grandparent page cache and applied later through that page.
            if(isFromAuditPage() && ApproveDecisionEnum.REJECT_TASK == decision) {
                //是从审核页面进来的，存储驳回信息
                Map<String, String> retData = new HashMap<>(16);
                collectRejectEntityData(retData);
                this.getView().getParentView().getParentView().getPageCache()
                        .putBigObject("saveRejectInfo", SerializationUtils.toJsonString(retData));
                // The dialog closes without returnDataToParent, so the parent receives no success
                // result for this path.
                needClose = true;
            } else {
                if(isLocalApprove()) {
                    //本地批量审批
                    success = dealLocalApprove();
                } else {
                    // After batch approval the reject status of bills outside the audit node is
                    // updated; approve never returns false here.
                    if(ApproveDecisionEnum.APPROVE == decision) {
                        dealAuditPass();
                        batchUpdateStatus();
                        success = true;
                    } else {
                        success = dealReject(inRejectApproveBills, processIds);
                    }
                }
                //回传给上一级
                if(success) {
                    // The parent only receives "success" after a successful action; on failure the
                    // dialog stays open with its tip.
                    this.getView().returnDataToParent("success");
                    needClose=true;
                }
            }
        } else if("btn_reject".equals(key)) {
            //单个驳回
            if(dealReject(inRejectApproveBills, processIds)){
                // Single reject returns a different result value so the parent can close itself as
                // well.
                this.getView().returnDataToParent("rejectAndClosePage");
                needClose=true;
            }
        }

        if(needClose) {
            this.getView().close();
        }
    }

    /**
     * 审核通过后，更新未加入审核节点的审批单的驳回状态，并删除已读记录
     */
    private void batchUpdateStatus() {
        List<Long> relateApproveBills = getRelateApproveBills();
        List<Long> toUpdateBills = new ArrayList<>(16);
        for(Long relateApproveBill: relateApproveBills) {
            boolean joinAuditNode = ApproveUtils.getInstance().isJoinAuditNode(relateApproveBill);
            if(joinAuditNode) {
                continue;
            }
            toUpdateBills.add(relateApproveBill);
        }
        List<Long> processIds = new ArrayList<>(16);
        // getInRejectApproveBills also fills processIds as an out parameter.
        List<Long> inRejectApproveBills = ApproveUtils.getInstance().getInRejectApproveBills(toUpdateBills, processIds);
        if(inRejectApproveBills.size()!=0) {
            //获取审批单包含的全部报表id
            processIds.addAll(ApproveUtils.getInstance()
                    .getApproveRefReportProcessIds(inRejectApproveBills));
        }
        // Runs even when both lists are empty.
        ApproveUtils.getInstance().updateRejectBillStatus(inRejectApproveBills, processIds);
        if(toUpdateBills.size()!=0) {
            ApproveUtils.getInstance().deleteApproveBillReadRecord(toUpdateBills);
        }
    }

    /**
     * 校验是否需要填写审批意见
     */
    private boolean approveInfoNotValidate() {
        // The alternative is looked up in the per-decision hide map, so an opinion panel hidden
        // for this decision needs no opinion.
        String alternative = (String)this.getValue("alternative", null);
        List<String> refInvisibleObjects = getRefInvisibleObjects(alternative);
        if(refInvisibleObjects.contains("opinionpanel")) {
            //不可见的情况下，不需要填写
            return false;
        }

        Object opinion = this.getValue("opinion", null);
        // A null value or empty text blocks both approve and reject.
        if(opinion==null || StringUtils.isEmpty(opinion.toString())) {
            this.getView().showTipNotification(ResManager.loadKDString("审批失败，审批意见不能为空",
                    "ApproveOperationConfirmPlugin_7", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    private void openBatchSetPage() {
        // Passes the entry key so the batch page works on this reject grid; its result comes back
        // through closedCallBack with action id batchSet.
        ApproveOptimization.getInstance().openBatchSetPage(this.getView(),
                this.getPluginName(),
                getInvisibleKeys(), getModelId(), "entryentity");
    }

    /**
     * 获取不需要显示的字段名称，传入到批量处理页面
     */
    private String getInvisibleKeys() {
        // The batch page always hides submitdesc, and also hides mustreject for local reject and
        // reject-to-report, so only an opinion can be set in those cases.
        List<String> invisibleKeys = new ArrayList<>(16);
        String alternative = (String)this.getValue("alternative", null);
        ApproveDecisionEnum decision = ApproveDecisionEnum.getDecisionByIndex(alternative);
        if(ApproveDecisionEnum.REJECT_LOCAL==decision) {
            invisibleKeys.add("mustreject");
        } else if(ApproveDecisionEnum.REJECT_REPORT==decision) {
            //驳回已提交的报表，不显示标记字段
            invisibleKeys.add("mustreject");
        }
        invisibleKeys.add("submitdesc");
        return SerializationUtils.toJsonString(invisibleKeys);
    }

    /**
     * 批量标记完成后的回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the batchSet action is handled; other callbacks, including the embedded pass page,
        // are ignored here.
        if("batchSet".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if(returnData == null) {
                return;
            }
            // Example return {"opinion":"text","mustreject":"true"} writes "text" into
            // rejectopinion and true into mustreject on each selected row.
            Map<String, String> retData = SerializationUtils.fromJsonString(returnData.toString(), HashMap.class);
            //设置数据
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            // Without selected rows nothing is written.
            if(rows.length==0) {
                return;
            }
            // Suppresses propertyChanged while writing, so checking mustreject does not overwrite
            // the batch opinion with the default text.
            putCache("ignorePropertyChange", true);
            for (int row : rows) {
                retData.forEach((key, value)->{
                    if("opinion".equals(key)) {
                        this.getModel().setValue("rejectopinion", value, row);
                    } else {
                        // Every key other than opinion is written as a boolean column under its
                        // own name, false when unreadable.
                        this.getModel().setValue(key, Convert.toBool(value, false), row);
                    }
                });
            }
            // Cleared afterwards so later user edits are handled again.
            removeCache("ignorePropertyChange");
        }
    }

    /**
     * 校验 审批时，驳回的分录信息
     * true 表示存在未填写的信息
     * false 不存在
     */
    private boolean rejectInfoNotValidate(String key) {
        String alternative = (String)this.getValue("alternative", null);
        // Approving through confirm needs no per-row opinions; the reject button is checked even
        // when the decision is approve.
        if ("btn_confirm".equals(key) && ApproveDecisionEnum.APPROVE.getIndex().equals(alternative)) {
            return false;
        }
        List<String> errRows = new ArrayList<>(16);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject dynamicObject = entity.get(i);
            boolean mustReject = dynamicObject.getBoolean("mustreject");
            if(mustReject) {
                String rejectOpinion = dynamicObject.getString("rejectopinion");
                if(StringUtils.isEmpty(rejectOpinion)) {
                    // Row numbers are 1-based for display; e.g. marked rows 1 and 3 with empty
                    // opinions show "1、3".
                    errRows.add(String.valueOf(i+1));
                }
            }
        }
        if(errRows.size()!=0) {
            this.getView().showTipNotification(ResManager.loadKDString("驳回失败，第【%s】行需要填入驳回意见",
                    "ApproveOperationConfirmPlugin_8", "epm-eb-formplugin",
                    new Object[]{String.join("、", errRows)}));
            return true;
        }
        return false;
    }

    /**
     * 审批或驳回时，校验当前单据是否存在未处理完成的驳回报表
     */
    private boolean approveNotValidate(String clickKey, List<Long> inRejectApproveBills, List<Long> processIds) {
        if("btn_confirm".equals(clickKey) && isFromAuditPage()) {
            return false;
        }
        String alternative = (String)this.getValue("alternative", null);
        ApproveUtils instance = ApproveUtils.getInstance();
        // Fills inRejectApproveBills and processIds, and keeps a copy of the process ids as
        // returned before widening.
        inRejectApproveBills.addAll(instance.getInRejectApproveBills(getRelateApproveBills(), processIds));
        List<Long> $processIds = new ArrayList<>(processIds);
        if(inRejectApproveBills.size()!=0) {
            //获取审批单包含的全部报表id
            processIds.addAll(instance.getApproveRefReportProcessIds(inRejectApproveBills));
        }

        ApproveDecisionEnum decision = ApproveDecisionEnum.getDecisionByIndex(alternative);
        // Only approve and reject-task are checked: approve against the process ids as first
        // returned, reject-task against the widened list. Other decisions pass without a check.
        if(ApproveDecisionEnum.REJECT_TASK == decision || ApproveDecisionEnum.APPROVE == decision) {
            //驳回审批时，校验审批单包含的全部报表
            if(ApproveDecisionEnum.REJECT_TASK == decision) {
                $processIds = processIds;
            }
            Set<String> notAllDealProcesses = instance.getNotAllDealProcesses($processIds,
                    getRelateApproveBills());
            if(notAllDealProcesses.size()!=0) {
                this.getView().showTipNotification(ResManager.loadKDString("审核失败，当前单据存在如下未处理完成的驳回报表：\r\n%s",
                        "ApproveOperationConfirmPlugin_9", "epm-eb-formplugin",
                        new Object[]{String.join("\r\n", notAllDealProcesses)}));
                return true;
            }
        }
        return false;
    }

    /**
     * 把驳回的信息存下来
     */
    private void collectRejectEntityData(Map<String, String> retData) {
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        Map<Long, String> mustRejectMap = new HashMap<>(16);
        Map<Long, String> opinion = new HashMap<>(16);
        List<Long> relateProcessIds = new ArrayList<>(16);
        for (DynamicObject dynamicObject: entity) {
            long reportProcess = dynamicObject.getLong("reportprocess");
            boolean mustReject = dynamicObject.getBoolean("mustreject");
            if(mustReject) {
                mustRejectMap.put(reportProcess, "true");
            }
            String rejectOpinion = dynamicObject.getString("rejectopinion");
            if(StringUtils.isNotEmpty(rejectOpinion)) {
                opinion.put(reportProcess, rejectOpinion);
            }

            relateProcessIds.add(reportProcess);
        }
        if(mustRejectMap.size()!=0) {
            retData.put("mustreject", SerializationUtils.toJsonString(mustRejectMap));
        }
        if(opinion.size()!=0) {
            retData.put("rejectopinion", SerializationUtils.toJsonString(opinion));
        }

        retData.put("relateBills", SerializationUtils.toJsonString(relateProcessIds));
    }


    /**
     * 本地预算审批
     */
    public boolean dealLocalApprove() {
        String fields = "id, template.id as tempId, approvebill";
        // The relateApproveBills field is read directly, so it must already hold the ids loaded by
        // getRelateApproveBills.
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", fields, new QFilter[]{
                        new QFilter("id", "in", relateApproveBills)
                });
        List<Long> processIds = new ArrayList<>(16);
        List<Long> tempIds = new ArrayList<>(16);
        List<Long> approveBillIds = new ArrayList<>(16);
        List<Object[]> params = new ArrayList<>(16);
        // One id per process for the opinion records; each record takes the id at params.size()
        // before it is added, so ids 0..n-1 are used in query order.
        long[] pkIds = DB.genGlobalLongIds(processes.size());
        String opinion = (String)this.getValue("opinion", null);
        String alternative = (String)this.getValue("alternative", null);
        boolean isReject = ApproveDecisionEnum.REJECT_LOCAL.getIndex().equals(alternative);
        // Local reject writes reject records and incomplete status; every other decision writes
        // approve records and completed status.
        String type = isReject? LocalRecordTypeEnum.REJECT.getIndex():LocalRecordTypeEnum.APPROVE.getIndex();
        Timestamp timeStamp = new Timestamp(TimeServiceHelper.getTimeStamp());
        Long userId = UserUtils.getUserId();
        String userMainJob = UserServiceHelper.getUserMainJob(userId);
        Map<Long, Long> approveProcessMap= new HashMap<>(16);
        processes.forEach(e->{
            long id = e.getLong("id");
            processIds.add(id);
            tempIds.add(e.getLong("tempId"));
            long approvebill = e.getLong("approvebill");
            approveBillIds.add(approvebill);
            params.add(new Object[]{pkIds[params.size()], id, type,
                    opinion, timeStamp, userId, userMainJob});
            approveProcessMap.put(id, approvebill);
        });
        Map<Long, String> approveDescMap = ApproveUtils.getInstance().getApproveDescMap(approveProcessMap.keySet());
        String _fields = "id, approveinfo, createrid.id as creater, createdate";
        DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill", _fields, new QFilter[]{
                new QFilter("id", "in", approveProcessMap.values())
        });
        Map<Long, String> approveInfoMap = new HashMap<>(16);
        Map<Long, Pair<Long, Date>> approveUserMap = new HashMap<>(16);
        List<Long> userIds = new ArrayList<>(16);
        bills.forEach(e->{
            long id = e.getLong("id");
            approveInfoMap.put(id, e.getString("approveinfo"));
            approveUserMap.put(id, new Pair<>(e.getLong("creater"), e.getDate("createdate")));
            userIds.add(e.getLong("creater"));
        });
        Map<Long, String> userMainJobs = UserServiceHelper.getUserMainJob(userIds);
        // Two ids per process, one for the approve description and one for the submit description:
        // with 2 processes there are 4 ids, used as 0,1 for the first and 2,3 for the second.
        long[] pkids = DB.genGlobalLongIds(approveProcessMap.size()*2);
        int index = -1;
        for(Map.Entry<Long, Long> entry: approveProcessMap.entrySet()) {
            Long processId = entry.getKey();
            Long approveBillId = entry.getValue();
            // A bill missing from the query falls back to user 0 and the current time, so the
            // description records are still written.
            Pair<Long, Date> pair = approveUserMap.getOrDefault(approveBillId, new Pair<>(0L, new Date()));
            String mainJob = userMainJobs.getOrDefault(pair.p1, "");

            String approveDesc = approveDescMap.getOrDefault(processId, "");
            //审批说明
            params.add(new Object[]{pkids[++index], processId, LocalRecordTypeEnum.APPROVE_DESC.getIndex(),
                    approveDesc, new Timestamp(pair.p2.getTime()), pair.p1, mainJob});

            String submitDesc = approveInfoMap.getOrDefault(approveBillId, "");
            //提交说明
            params.add(new Object[]{pkids[++index], processId, LocalRecordTypeEnum.SUBMIT_DESC.getIndex(),
                    submitDesc, new Timestamp(pair.p2.getTime()), pair.p1, mainJob});
        }
        String reportStatus = BgTaskStateEnum.COMPLETED.getNumber();
        // Reject also inserts one reject opinion per grid row, using an empty text when the row
        // has none.
        if(isReject) {
            reportStatus = BgTaskStateEnum.INCOMPLETE.getNumber();
            List<Object[]> opinion_params = new ArrayList<>(16);
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            long[] _pkIds = DB.genGlobalLongIds(entity.size());
            for(DynamicObject dynamicObject: entity) {
                String rejectOpinion = dynamicObject.getString("rejectopinion");
                if(StringUtils.isEmpty(rejectOpinion)) {
                    rejectOpinion = "";
                }
                //插入一条驳回意见
                opinion_params.add(new Object[]{
                        _pkIds[opinion_params.size()], dynamicObject.getLong("reportprocess"),
                        "0", rejectOpinion, "", "", "0", userId, timeStamp, "0", "1", 0L
                });
            }
            if(opinion_params.size()!=0) {
                ApproveUtils.getInstance().saveRejectOpinion(opinion_params);
            }
        }

        // The status update covers the processes returned for the selected ones, not only the
        // selected ids.
        Set<Long> relProcessIds = ApproveUtils.getInstance()
                .getProcessRefReportProcessInfoWithAllEntity(processIds);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_eb_reportprocess set fstatus = ? ", reportStatus);
        sqlBuilder.append(" where ");
        sqlBuilder.appendIn("fid", relProcessIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);

        ApproveUtils.getInstance().saveLocalApproveOpinion(params);
        ApproveOptimization.getInstance().deleteTemplateInApproveBill(approveBillIds, tempIds);
        // Clears the cached report process entities after the direct SQL update, so later reads
        // see the new status.
        UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");
        return true;
    }


    /**
     * 单张审批驳回，驳回到指定节点
     */
    public boolean dealReject(Collection<Long> inRejectApproveBills, Collection<Long> processIds) {
        List<Long> relateApproveBills = getRelateApproveBills();
        Long relateApproveBill = relateApproveBills.get(0);
        Long userId = getUserId();
        Timestamp timeStamp = new Timestamp(TimeServiceHelper.getTimeStamp());
        String businessKey = String.valueOf(relateApproveBill);
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(businessKey, userId);
        String alternative = (String)this.getValue("alternative", null);
        if(ApproveDecisionEnum.REJECT_REPORT.getIndex().equals(alternative)) {
            //驳回至报表
            return dealSingleReject(taskId, relateApproveBill);
        }

        String opinion;
        String nodeId;
        if(isFromAuditPage()) {
            //从审批页面进入，取页面传入的驳回信息
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object decision = customParams.get("decision");
            if(decision==null || StringUtils.isEmpty(decision.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("获取审批决策失败，请返回审批页面驳回。",
                        "ApproveOperationConfirmPlugin_10", "epm-eb-formplugin", new Object[0]));
                return false;
            }
            // The decision text is split on "_and_" and only its last part is checked; "approve"
            // there refuses the reject.
            String[] split = decision.toString().split("_and_");
            String auditType = split[split.length - 1];
            if("approve".equals(auditType)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前审批决策非驳回，请调整后重试。",
                        "ApproveOperationConfirmPlugin_11", "epm-eb-formplugin", new Object[0]));
                return false;
            }

            Object rejectNode = customParams.get("rejectNode");
            if(rejectNode==null || StringUtils.isEmpty(rejectNode.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("获取驳回节点失败，请返回审批页面驳回。",
                        "ApproveOperationConfirmPlugin_12", "epm-eb-formplugin", new Object[0]));
                return false;
            }
            nodeId = rejectNode.toString();
            Object approveMessage = customParams.get("approveMessage");
            opinion = "";
            if(approveMessage!=null) {
                Map<String, String> messageValue = SerializationUtils
                        .fromJsonString(approveMessage.toString(), HashMap.class);
                // The opinion comes from the approveMessage JSON under the key derived from
                // LanguageUtils.getLang(Lang.zh_CN); it is null when that key is missing.
                opinion = messageValue.get(LanguageUtils.getLang(Lang.zh_CN).name());
            }
        } else {
            opinion = (String)this.getValue("opinion", null);
            nodeId = (String)this.getValue("rejectnode", null);
            if(StringUtils.isEmpty(nodeId)) {
                throw new KDBizException(ResManager.loadKDString("驳回节点不允许为空",
                        "ApproveOperationConfirmPlugin_13", "epm-eb-formplugin", new Object[0]));
            }
        }
        // A non-null bill number means a parent entity's bill is in approval, and rejecting is
        // refused.
        String billNo = ApproveUtils.getInstance().isParentEntityInApprove(relateApproveBill);
        if(billNo!=null) {
            throw new KDBizException(ResManager.loadResFormat("存在上级组织提交的单据【%1】，不能驳回。",
                    "ApproveOperationConfirmPlugin_14", "epm-eb-formplugin", new Object[]{billNo}));
        }

        //指定驳回到的节点
        String rejectToNode = nodeId.split("#")[0];
        //驳回
        String curNodeId = WorkFlowUtil.getCurNodeId(taskId);
        Map<String, Object> variables = new HashMap<>(16);
        //添加下一个节点id
        variables.put("nextNodeId", rejectToNode);
        String rejectOptionNumber = WorkFlowUtil.getRejectOptionNumber(taskId);
        WorkflowServiceHelper.rejectToInnerNode(taskId, userId, rejectOptionNumber,
                opinion, Collections.singletonList(rejectToNode), false, new HashMap<>(16));

        //完成当前任务
        WorkFlowUtil.completeTask(String.valueOf(relateApproveBill), curNodeId, userId,
                rejectOptionNumber, opinion, false, variables);


        // Whether the bill is joined to an audit node at the current node decides whether the
        // reject entries are only staged or written as final.
        boolean joinAuditNode = ApproveUtils.getInstance()
                .isJoinAuditNode(relateApproveBill, curNodeId);

        List<Object[]> params = new ArrayList<>(16);
        DynamicObjectCollection rejectEntity = this.getModel().getEntryEntity("entryentity");
        long[] pkIds = DB.genGlobalLongIds(rejectEntity.size());
        int index=0;
        for(DynamicObject dynamicObject: rejectEntity) {
            boolean mustReject = dynamicObject.getBoolean("mustreject");
            String rejectOpinion = dynamicObject.getString("rejectopinion");
            if(StringUtils.isEmpty(rejectOpinion)) {
                rejectOpinion = "";
            }
            // Staged rows have 9 columns and final rows 12; one id per grid row is used for both
            // forms.
            if(joinAuditNode) {
                //审批阶段，发送到下级审批，那么只需要插入驳回的信息到中间表里，等待审批通过后，再更新状态
                params.add(new Object[]{
                        pkIds[index++], dynamicObject.getLong("reportprocess"),
                        mustReject?"1":"0", rejectOpinion,
                        curNodeId, nodeId, userId, timeStamp,
                        relateApproveBill
                });
            } else {
                //1驳回，0不驳回
                params.add(new Object[]{
                        pkIds[index++], dynamicObject.getLong("reportprocess"),
                        mustReject?"1":"0", rejectOpinion, curNodeId, nodeId, "0", userId, timeStamp,
                        "0", "1", relateApproveBill
                });
            }
        }
        if(joinAuditNode) {
            if(params.size()!=0) {
                //有下级审批，只保存驳回信息
                ApproveUtils.getInstance().saveTmpRejectOpinion(params);
            }
        } else {
            // Only the final path updates the status of the bills in reject, deletes read records
            // and stores a reject status for the whole bill.
            ApproveUtils.getInstance().updateRejectBillStatus(inRejectApproveBills, processIds);
            if(params.size()!=0) {
                //没有下级审批，驳回信息直接入库
                ApproveUtils.getInstance().saveRejectOpinion(params);
            }
            ApproveUtils.getInstance().deleteApproveBillReadRecord(getRelateApproveBills());
            //单张审批的，保存审批单状态
            ApproveUtils.getInstance().saveApproveBillRejectStatus(Collections.singletonList(
                    new Object[]{DB.genGlobalLongId(), relateApproveBill, "1", 0L, userId, timeStamp}
            ));
        }
        return true;
    }

    /**
     * 驳回到报表
     */
    public boolean dealSingleReject(Long taskId, Long relateApproveBill) {
        Long userId = getUserId();
        Timestamp timeStamp = new Timestamp(TimeServiceHelper.getTimeStamp());
        String businessKey = String.valueOf(relateApproveBill);
        String nodeId = (String)this.getValue("rejectnode", null);
        if(StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("驳回节点不允许为空",
                    "ApproveOperationConfirmPlugin_15", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        List<Object[]> params_opinion = new ArrayList<>(16);
        List<Object[]> params_status = new ArrayList<>(16);
        Map<String, String> templateOpinions = new HashMap<>(16);
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        if(selectedRows.length==0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要驳回的报表",
                    "ApproveOperationConfirmPlugin_16", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        String curNodeId = WorkFlowUtil.getCurNodeId(taskId);
        //驳回意见
        long[] pkIds = DB.genGlobalLongIds(selectedRows.length*2);
        int index = -1;

        Set<Long> reportProcessIds = new HashSet<>(16);
        for (int selectedRow : selectedRows) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", selectedRow);
            String rejectOpinion = dynamicObject.getString("rejectopinion");
            long reportProcess = dynamicObject.getLong("reportprocess");
            reportProcessIds.add(reportProcess);
            //此驳回阶段的驳回意见
            params_opinion.add(new Object[]{
                    pkIds[++index], reportProcess, "0", rejectOpinion,
                    curNodeId, nodeId, "0", userId, timeStamp,
                    "0", "1", relateApproveBill
            });
            //保存到审批单报表的驳回状态
            params_status.add(new Object[]{
                    pkIds[++index], relateApproveBill, "1", reportProcess, userId, timeStamp
            });

            // Keyed by template name, so two selected reports of the same template keep only the
            // last opinion in the message.
            templateOpinions.put(dynamicObject.getString("reportnumber.name"), rejectOpinion);
        }
        //获取提交节点ID
        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(businessKey);
        String submitNodeId = ApproveUtils.getInstance().getSubmitNodeId(allApprovalRecord);
        if(StringUtils.isEmpty(submitNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("获取提交节点信息失败",
                    "ApproveOperationConfirmPlugin_17", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        //组织、期间、版本、数据类型
        QFilter qFilter = new QFilter("id", "=", relateApproveBill);
        String field = "eborgid.name as entity, dim_period.name as period, dim_version.name as version, dim_datatype.name as datatype";
        DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", field,
                new QFilter[]{qFilter});
        if(approveBill==null) {
            this.getView().showTipNotification(ResManager.loadKDString("获取单据信息失败，请检查",
                    "ApproveOperationConfirmPlugin_18", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        //驳回至具体的某个节点
        String[] split = nodeId.split("#");
        // Node values without "#" carry no user list and are refused before any write.
        if(split.length<2) {
            this.getView().showTipNotification(ResManager.loadKDString("获取驳回人信息失败，请检查",
                    "ApproveOperationConfirmPlugin_19", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        String rejectToNode = split[0];
        // Only a reject to the submit node reopens the selected reports by setting them
        // incomplete; any other target leaves their status unchanged.
        if(submitNodeId.equals(rejectToNode)) {
            //如果驳回到提交节点，将选中的报表状态置为未完成
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update t_eb_reportprocess set fstatus = ? ", BgTaskStateEnum.INCOMPLETE.getNumber());
            sqlBuilder.append(" where ");
            sqlBuilder.appendIn("fid", reportProcessIds.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);
            UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");
        }

        ApproveUtils.getInstance().saveRejectOpinion(params_opinion);
        ApproveUtils.getInstance().saveApproveBillRejectStatus(params_status);

        //发送消息
        StringBuilder message = new StringBuilder();
        //预算审核任务被%s驳回，请处理！
        message.append(ResManager.loadKDString("预算审核任务被%s驳回，请处理！\n\r",
                "ApproveOperationConfirmPlugin_20", "epm-eb-formplugin", new Object[]{UserUtils.getUserName()}));
        //预算审核任务范围：
        message.append(ResManager.loadKDString("预算审核任务范围：",
                "ApproveOperationConfirmPlugin_21", "epm-eb-formplugin", new Object[0]));
        message.append(approveBill.getString("entity")).append("-").append(approveBill.getString("period"))
                .append("-");
        message.append(approveBill.getString("version")).append("-").append(approveBill.getString("datatype"))
                .append(";").append("\n\r");
        List<String> templateNotifies = templateOpinions.entrySet().stream()
                .map(e -> e.getKey() + ": " + e.getValue())
                .collect(Collectors.toList());
        message.append(String.join("\n\r", templateNotifies));

        // Example: "N1#101_102" sends to users 101 and 102, while a submit node value "N2#0"
        // leaves no receivers and no message is sent.
        String userStr = split[1];
        String[] userSplit = userStr.split("_");
        List<Long> senders = new ArrayList<>(16);
        for(String user: userSplit) {
            senders.add(ConvertUtils.toLong(user));
        }
        //去掉提交节点使用的0
        senders.remove(0L);
        if(senders.size()!=0) {//预算审批驳回/预算审核
            MessageUtils.get().sendMessageWithSender("eb_approvebill",
                    ResManager.loadKDString("预算审批驳回", "ApproveOperationConfirmPlugin_22", "epm-eb-formplugin", new Object[0]),
                    message.toString(), senders,
                    MessageUtils.MessageType.YUNZHIJIA, userId, ResManager.loadKDString("预算审核", "ApproveOperationConfirmPlugin_23", "epm-eb-formplugin", new Object[0]));
        }
        return true;
    }

    /**
     * 审核通过
     */
    private void dealAuditPass() {
        List<Long> relateApproveBills = getRelateApproveBills();
        String opinion = (String)this.getValue("opinion", null);

        List<String> taskIds = new ArrayList<>(16);
        for(Long relateApproveBill: relateApproveBills) {
            Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(String.valueOf(relateApproveBill), getUserId());
            if(taskId == null) {
                log.info("ApproveOperationConfirmPlugin_cannot_find_task: " + relateApproveBill);
                continue;
            }
            taskIds.add(String.valueOf(taskId));
        }

        // Task ids are joined by commas; if no task was found an empty string is passed.
        String operateMessage = WorkFlowUtil.batchAgreeTaskWithUserId(String.join(",", taskIds),
                new LocaleString(opinion), getUserId());
        log.info("ApproveOperationConfirmPlugin_audit_pass_message: " + operateMessage);
    }

    /**
     * 确认时校验单据是否为存在子审批单的主单据
     */
    private boolean checkCentralAuditPass(String clickKey) {
        String alternative = (String)this.getValue("alternative", null);
        // Only confirm is checked; the reject button never runs this.
        if ("btn_confirm".equals(clickKey)) {
            List<Long> billIds = getRelateApproveBills();
            DynamicObject[] approveBills = BusinessDataServiceHelper.load(billIds.toArray(),
                    EntityMetadataCache.getDataEntityType("eb_approvebill"));
            for (DynamicObject approveBill : approveBills) {
                String billNo=approveBill.getString("billno");
                String centralBillType = approveBill.getString("centralbilltype");
                // The first Main-type central bill blocks the click. A tip is shown only for
                // approve, reject-task and reject-report, but any decision is blocked.
                if(CentralBillType.Main.getNumber().equals(centralBillType)) {
                    if(ApproveDecisionEnum.APPROVE.getIndex().equals(alternative)) {
                        this.getView().showTipNotification(ResManager.loadResFormat("审批失败，当前单据【%1】存在未审核通过的子审批单", "",
                                "epm-eb-formplugin", new Object[]{billNo}));
                    } else if(ApproveDecisionEnum.REJECT_TASK.getIndex().equals(alternative) ||
                            ApproveDecisionEnum.REJECT_REPORT.getIndex().equals(alternative)) {
                        this.getView().showTipNotification(ResManager.loadResFormat("驳回失败，当前单据【%1】存在未审核通过的子审批单", "",
                                "epm-eb-formplugin", new Object[]{billNo}));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // Closing is cancelled while the page cache flag notClose is true; without it the flag
        // defaults to false.
        Boolean notClose = this.getCache("notClose", Boolean.class, () -> false);
        if(notClose) {
            evt.setCancel(true);
        }
    }

}
