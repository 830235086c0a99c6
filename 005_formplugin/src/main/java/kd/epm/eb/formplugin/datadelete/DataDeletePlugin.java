/*
 * Backs a form where a user files a request to delete cube data and where a fixed approver later
 * approves or rejects it. The user picks a model, business model and dataset, and the dataset's
 * dimensions fill the "dimensions" entry. For each dimension row, a range F7 stores the chosen
 * conditions as memberscope JSON and the expanded member numbers as membersjson. Those numbers
 * drive the OLAP preview in "entryentity", the pre-submit data probe and, after approval, a
 * background deletion. Submitting saves a separate eb_datadelete record in SUBMIT status and
 * messages the approver. Approving that record can back up the cube, then deletes once per chosen
 * Metric member and records the outcome on the same record.
 */
package kd.epm.eb.formplugin.datadelete;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.datadelete.DataDeleteApproveStatusEnum;
import kd.epm.eb.common.datadelete.DataDeleteStatusEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;

public class DataDeletePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(DataDeletePlugin.class);
    /**
     * Row cap for the preview: queryShrek passes it as the query's top, so at most this many OLAP
     * rows reach "entryentity".
     */
    private static final int MAX_ROW_SIZE = 10000;

    /**
     * Maps each preset dimension number to its column key in "entryentity". The LinkedHashMap
     * keeps insertion order. setCustomDimColumnTitle walks the values to hide every preset column,
     * and queryShrek looks up the column for each non-user-defined dimension. A dimension missing
     * from the map gets a null column key.
     */
    private static final Map<String, String> fieldIndexMap = new LinkedHashMap<>();

    /**
     * Toolbar item keys dispatched by itemClick. BTN_DELETE_DATA is also the callback id of the
     * confirm box, matched again in confirmCallBack.
     */
    private static final String BTN_QUERY_DATA = "btnquerydata";
    private static final String BTN_QUERY_REMOVE_LOG = "btnqueryoperlog";
    private static final String BTN_DELETE_DATA = "btncleardata";

    /**
     * Form ids: FORM_DATA_DELETE opens the request list and forms the approver's message link, and
     * the member-show form is the modal opened from the members hyperlink.
     */
    private static final String FORM_DATA_DELETE = "eb_datadelete";
    private static final String FORM_DATA_DELETE_MEMBERSHOW = "eb_datadelete_membershow";

    /**
     * Approval toolbar items. afterBindData hides them and reveals them only to the approver while
     * the record is in SUBMIT status.
     */
    private static final String BTN_APPROVE = "approve";
    private static final String BTN_REJECT = "reject";

    /**
     * Filled lazily by getModelCacheHelper. Once set, later calls return this same helper whatever
     * model id they pass.
     */
    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Action id of the range F7 close callback, matched in closedCallBack to write the chosen
     * members back to the focused row.
     */
    public static final String CLOSE_BACK_SELECTMEMBERS = "selectmembers";
    /**
     * Page cache key under which cacheDimension1 stores a JSON map of dimension number to
     * dimension id.
     */
    private static final String CACHE_DIMENSION = "cache_dimension";

    /**
     * 初始化维度编码与数据列表字段的映射关系
     */
    static {
        fieldIndexMap.put(SysDimensionEnum.Entity.getNumber(), "orgunit");
        fieldIndexMap.put(SysDimensionEnum.Account.getNumber(), "account");
        fieldIndexMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), "period");
        fieldIndexMap.put(SysDimensionEnum.Version.getNumber(), "version");
        fieldIndexMap.put(SysDimensionEnum.Currency.getNumber(), "currency");
        fieldIndexMap.put(SysDimensionEnum.DataType.getNumber(), "datatype");
        fieldIndexMap.put(SysDimensionEnum.ChangeType.getNumber(), "changetype");
        fieldIndexMap.put(SysDimensionEnum.AuditTrail.getNumber(), "audittrail");
        fieldIndexMap.put(SysDimensionEnum.Metric.getNumber(), "metric");
        fieldIndexMap.put(SysDimensionEnum.InternalCompany.getNumber(), "internalcompany");
    }

    public IModelCacheHelper getModelCacheHelper(Long modelId) {
        // Only the first call resolves a helper. A null or 0 id falls back to the model on the
        // form, and later arguments have no effect.
        if (this.modelCacheHelper == null) {
            if (modelId == null || modelId == 0) {
                this.modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            } else {
                this.modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            }
        }
        return this.modelCacheHelper;
    }

    /**
     * 初始化事件
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 注册事件
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // 注册工具栏按钮事件
        this.addItemClickListeners(new String[] { "toolbarap" });
        // A click on the members field opens the range F7 through click and selectMembers.
        this.addClickListeners(new String[] { "members" });

        // 注册基础资料F7前业务事件
        BasedataEdit basedataEdit = this.getControl("model");
        // All three base-data fields route their F7 through beforeF7Select, which adds filters
        // only for busmodel and dataset.
        basedataEdit.addBeforeF7SelectListener(this);
        basedataEdit = this.getControl("busmodel");
        basedataEdit.addBeforeF7SelectListener(this);
        basedataEdit = this.getControl("dataset");
        basedataEdit.addBeforeF7SelectListener(this);
        // Hyperlink clicks in the dimensions grid reach hyperLinkClick, which opens the member
        // detail for that row.
        EntryGrid entryGrid = this.getView().getControl("dimensions");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 新建初始化事件
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // The opener may pass MODELID. When it is present and non-zero, the model is preset and
        // locked, so the busmodel and dataset F7 filters built from getModelId always use it.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("MODELID");
        if (modelId != null && modelId != 0l) {
            this.getModel().setValue("model", modelId);
            this.getView().setEnable(false, "model");
        }
    }

    @Override
    public void getEntityType(final GetEntityTypeEventArgs e) {
        super.getEntityType(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Starts with data columns, approval buttons and comments hidden. setCustomDimColumnTitle
        // then reveals only the columns that match the dataset's dimensions.
        this.getView().setVisible(false,
                new String[] { "table", "modifier", "modifytime", "occperiod", "comments", "approve", "reject",
                        "userdefined1", "userdefined2", "userdefined3", "userdefined4", "userdefined5", "userdefined6",
                        "userdefined7", "userdefined8" });
        // When a record with a dataset is bound, the column headers are rebuilt from that
        // dataset's dimension list.
        if (this.getDataset() != null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            List<Dimension> dimensions = modelCacheHelper.getDimensionList(this.getDataset().getLong("id"));
            this.setCustomDimColumnTitle(dimensions);
        }

        // A new request form has no approval status, so none of the approval branches below apply
        // to it.
        String approveStatus = (String) this.getModel().getValue("approveStatus");
        if (approveStatus != null) {
            // The approver is the fixed id from getApproverId. Every other user falls to the
            // read-only branch below.
            boolean isApprover = IDUtils.equals(this.getUserId(), this.getApproverId());
            if (isApprover) {

                this.getView().setVisible(true, new String[] { "comments" });
                // While pending, the approver sees approve and reject but not delete or query. The
                // data is previewed at once so the approver can inspect what would be removed.
                if (StringUtils.equals(approveStatus, DataDeleteApproveStatusEnum.SUBMIT.getNumber())) {
                    this.getView().setVisible(true, new String[] { BTN_APPROVE, BTN_REJECT, "comments" });
                    this.getView().setVisible(false, new String[] { BTN_DELETE_DATA, BTN_QUERY_DATA });
                    // 进入表单即标记为已读
                    DynamicObject dynamicObject = BusinessDataServiceHelper
                            .loadSingle(this.getModel().getValue("id"), "eb_datadelete");
                    dynamicObject.set("read", 1);
                    SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
                    this.queryData();
                } else {
                    // For the approver, any non-SUBMIT status shows the comments read-only.
                    this.getView().setEnable(false, "comments");
                }
            } else if (StringUtils.equals(approveStatus, DataDeleteApproveStatusEnum.APPROVE.getNumber()) || StringUtils
                    .equals(approveStatus, DataDeleteApproveStatusEnum.REJECT.getNumber())) {
                this.getView().setVisible(true, new String[] { "comments" });
                this.getView().setEnable(false, "comments");
            }
        }
    }

    /**
     * 工具栏按钮事件
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_QUERY_DATA:
                this.queryData();
                break;
            case BTN_QUERY_REMOVE_LOG:
                this.opendeleteLog();
                break;
            case BTN_DELETE_DATA:
                // The delete button deletes nothing itself. It validates and asks for
                // confirmation, and a Yes leads through confirmCallBack to submitRemoveData.
                this.beforeRemoveData();
                break;
            case BTN_APPROVE:
                this.approve(DataDeleteApproveStatusEnum.APPROVE);
                break;
            case BTN_REJECT:
                this.approve(DataDeleteApproveStatusEnum.REJECT);
                break;
            default:
                break;
        }
    }

    /**
     * Approves or rejects the bound request. It checks the current user is the approver, reloads
     * the record and requires SUBMIT status. It then stamps modifier, dates, status and the form's
     * comments, saves, locks the UI and messages the submitter. Only after all that does an
     * approval start dataDetete. The approval status is therefore persisted before any deletion
     * runs, and deletion outcome goes into separate fields.
     */
    private void approve(DataDeleteApproveStatusEnum status) {
        Long userId = this.getUserId();
        if (!IDUtils.equals(userId, this.getApproverId())) {
            this.getView().showTipNotification(ResManager.loadKDString("无权进行此操作。", "DataDelete_6", "epm-eb-formplugin"));
            return;
        }
        DynamicObject datadelete = BusinessDataServiceHelper
                .loadSingle(this.getModel().getValue("id"), "eb_datadelete");
        // Status is read from the stored record rather than the form, so a request already decided
        // in another session is refused. For example, an APPROVE record gets a tip naming that
        // status and nothing changes.
        String approveStatus = datadelete.getString("approveStatus");
        if (!StringUtils.equals(approveStatus, DataDeleteApproveStatusEnum.SUBMIT.getNumber())) {
            this.getView().showTipNotification(ResManager
                    .loadResFormat("当前状态为%1，不可进行此操作。", "DataDelete_5", "epm-eb-formplugin",
                            DataDeleteApproveStatusEnum.getNameByNumber(approveStatus)));
            return;
        }

        // A single timestamp serves as both the modify date and the approval date.
        Date date = TimeServiceHelper.now();
        datadelete.set("modifier", userId);
        datadelete.set("modifydate", date);
        datadelete.set("approvedate", date);
        datadelete.set("approvestatus", status.getNumber());
        datadelete.set("comments", this.getModel().getValue("comments"));
        SaveServiceHelper.save(new DynamicObject[] { datadelete });

        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "DataDelete_7", "epm-eb-formplugin"));
        this.getView().setVisible(false, new String[] { BTN_APPROVE, BTN_REJECT });
        this.getView().setEnable(false, "comments");
        // The record was saved through the service helper, not the form, so the form model is
        // marked unchanged.
        this.getModel().setDataChanged(false);

        // 提交人消息提醒
        try {
            long submitter = datadelete.getLong("submitter_id");
            String approveName;
            if (status == DataDeleteApproveStatusEnum.APPROVE) {
                approveName = ResManager.loadKDString("同意", "DataDelete_12", "epm-eb-formplugin");
            } else {
                approveName = ResManager.loadKDString("驳回", "DataDelete_13", "epm-eb-formplugin");
            }
            // sendMessageToSubmiter reads the model name and the comments from the open form, not
            // from the reloaded record.
            this.sendMessageToSubmiter(submitter, approveName);
        } catch (Exception e) {
            log.error(e.getMessage());
        }

        // 审批、驳回操作结束，若审批通过，异步执行删除操作
        if (status == DataDeleteApproveStatusEnum.APPROVE) {
            this.dataDetete(datadelete);
        }
    }

    /**
     * Runs the approved deletion. The login IP is captured on the request thread because the
     * worker thread has its own request context. An optional cube backup runs synchronously first.
     * If it throws IOException, the record is marked FAIL and saved and nothing is deleted.
     * Otherwise a pooled job rebuilds the member sets from the record's dimension rows and deletes
     * once per Metric member.
     */
    private void dataDetete(final DynamicObject datadelete) {
        String loginIP = RequestContext.getOrCreate().getLoginIP();

        // Backup flag, model and dataset come from the saved request record, so they are the
        // values the submitter chose.
        boolean cubebackup = datadelete.getBoolean("cubebackup");
        long model = datadelete.getLong("model_id");
        long dataset = datadelete.getLong("dataset_id");
        // 备份数据集
        if (cubebackup) {
            try {
                // The backup file is offered to the browser as a download action. Its path is set
                // on the record but persisted only by a later save inside the job.
                File file = ShrekOlapServiceHelper.backupCube(model, dataset);
                IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
                service.addAction("download", this.downloadFile(file));
                datadelete.set("backuppath", file.getPath());
            } catch (IOException e) {
                datadelete.set("deletestatus", DataDeleteStatusEnum.FAIL.getNumber());
                datadelete.set("errorinfo", e.getMessage());
                SaveServiceHelper.save(new DynamicObject[] { datadelete });
                return;
            }
        }

        // The job reads getModelId and getDatasetId from the open form's model, and the record
        // from the enclosing scope. The record is saved only inside this job.
        ThreadPools.executeOnce("DataDeletePlugin", () -> {
            // Copies the approving request's login IP into the worker thread's context.
            RequestContext.getOrCreate().setLoginIP(loginIP);
            // Non-Metric dimension number to the member numbers to delete. Metric members are
            // collected separately in metricMembers.
            Map<String, Set<String>> memberMap = new HashMap<>(16);
            DynamicObjectCollection dimensions = datadelete.getDynamicObjectCollection("dimensions");
            Set<String> metricMembers = new HashSet<>(16);

            IModelCacheHelper modelCache = this.getModelCacheHelper(this.getModelId());

            if (dimensions != null) {
                for (DynamicObject dimension : dimensions) {
                    // 查询当前维度的所有成员
                    String dimNumber = dimension.getString("dimnumber");
                    Long viewId = this.getViewId(dimNumber, this.getDatasetId());

                    // membersjson holds the concrete member numbers written when the range F7
                    // closed, with the excluded ChangeType and AuditTrail members already dropped.
                    String json = dimension.getString("membersjson");

                    List<String> members = (List) JSON.parse(json);

                    // The stored conditions are expanded again against the current member tree. A
                    // member is kept if membersjson lists it or its number ends with "._inv". For
                    // example, if A's range yields A, A1 and A._inv and membersjson is [A, A1],
                    // all three are kept.
                    String memberscope = dimension.getString("memberscope");
                    List<MemberCondition> memberConditionList = JSONArray
                            .parseArray(memberscope, MemberCondition.class);
                    Set<String> memberSet = new HashSet<>(16);
                    for (MemberCondition memberCondition : memberConditionList) {
                        if (CollectionUtils.isNotEmpty(memberConditionList)) {
                            // 当前成员范围下的所有成员
                            List<Member> memberList = modelCache.getMemberIncludeCosmic(dimNumber, viewId,
                                    memberCondition.getNumber(), Integer.parseInt(memberCondition.getRange()));
                            // 记录已选成员及所有INV成员
                            for (Member member : memberList) { // 当前维度的所有成员
                                String number = member.getNumber(); // 成员编码
                                if (members.contains(number) || number.endsWith("._inv")) {
                                    memberSet.add(number);
                                }
                            }
                        }
                    }
                    // The Metric dimension's set is kept aside even when empty. The emptiness
                    // check after the delete loop handles that case.
                    if (StringUtils.equals(SysDimensionEnum.Metric.getNumber(), dimNumber)) {
                        metricMembers = memberSet;
                    } else {
                        // Any other dimension whose expansion is empty fails the whole request,
                        // which is saved and the job ends before any delete call.
                        if (memberSet.isEmpty()) {
                            datadelete.set("deletestatus", DataDeleteStatusEnum.FAIL.getNumber());
                            datadelete.set("errorinfo", ResManager.loadKDString("当前所选维度成员范围没有数据。",
                                    "DataDelete_20", "epm-eb-formplugin"));
                            SaveServiceHelper.save(new DynamicObject[] { datadelete });
                            return;
                        }
                        memberMap.put(dimNumber, memberSet);
                    }
                }
            }

            // SUCCESS is set first and overwritten on an empty Metric set or a KDBizException.
            // Only KDBizException is caught here, and any other exception leaves the job before
            // the save below.
            try {
                // 执行删除
                datadelete.set("deletestatus", DataDeleteStatusEnum.SUCCESS.getNumber());
                datadelete.set("deletedate", TimeServiceHelper.now());

                // The DataDelete event of OlapDataAuditEventEnum is put on OlapContext before the
                // delete calls run in this thread.
                SaveDataContext context = new SaveDataContext(OlapDataAuditEventEnum.DataDelete);
                OlapContext.setSaveDataContext(context);

                // If metricMembers stays empty, the loop never runs and no data is deleted, so
                // the status is then set to FAIL below.
                for (String metricMember : metricMembers) {
                    // Each call deletes one Metric member within the intersection of memberMap's
                    // member sets. Metric members {M1, M2} give two calls with the same memberMap.
                    ShrekOlapServiceHelper.deleteData(model, dataset, memberMap, metricMember);
                }
                if (metricMembers.isEmpty()) {
                    datadelete.set("deletestatus", DataDeleteStatusEnum.FAIL.getNumber());
                    datadelete.set("errorinfo", ResManager.loadKDString("当前所选维度成员范围没有数据。",
                            "DataDelete_20", "epm-eb-formplugin"));
                }
            } catch (KDBizException e1) {
                datadelete.set("deletestatus", DataDeleteStatusEnum.FAIL.getNumber());
                datadelete.set("errorinfo", e1.getMessage());
            }

            // A single save persists the delete status, delete date, error text and any backup
            // path.
            SaveServiceHelper.save(new DynamicObject[] { datadelete });
        });
    }

    /**
     * Reads the whole file into memory and re-wraps the bytes as a stream. It then registers the
     * stream in the temp file cache under the file name, with 10000 as the third argument, and
     * returns the URL. Read failures become KDBizException. Failures while closing surface as
     * IOException from the finally block.
     */
    public String downloadFile(File file) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        InputStream fis = null;
        try {
            fis = new BufferedInputStream(new FileInputStream(file));
            // The buffer is sized from available() and filled by a single read call.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            outStream = new ByteArrayOutputStream();
            outStream.write(buffer);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
            }
        }

        // The returned URL is what dataDetete hands to the client's download action.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), inStream, 10000);
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        // Only the members field is handled. It opens the range F7 for the focused dimension row
        // with the current model, business model and dataset ids.
        switch (clickKey) {
            case "members": {
                this.selectMembers(this.getView(), this.getModel(), this, this.getModelId(), this.getBusModelId(),
                        this.getDatasetId());
                break;
            }
            default: {
                break;
            }
        }
    }

    // F7前事件
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        super.registerListener(evt);
        // Dispatches on the property name. The model F7 gets no extra filter.
        switch (evt.getProperty().getName()) {
            case "busmodel": { // 业务模型
                this.beforeF7Select_busModel(evt);
                break;
            }
            case "dataset": { // 数据集
                this.beforeF7Select_dataset(evt);
                break;
            }
            default: {
                break;
            }
        }
    }

    // 业务模型F7
    protected void beforeF7Select_busModel(final BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> filters = ((BasedataEdit) event.getSource()).getQFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.add(new QFilter("model", "=", this.getModelId()));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
    }

    // 数据集F7
    protected void beforeF7Select_dataset(final BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> filters = ((BasedataEdit) event.getSource()).getQFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters
                .add(new QFilter("model", "=", this.getModelId()));
        filters.add(new QFilter("businessmodel", "=", this.getBusModelId()));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "busmodel": {
                this.propertyChanged_busModel(e);
                break;
            }
            case "dataset": {
                this.propertyChanged_dataset(e);
                break;
            }
            case "members": {
                this.propertyChanged_members(e);
                break;
            }
            default: {
                break;
            }
        }
    }

    // 业务模型变化
    protected void propertyChanged_busModel(final PropertyChangedArgs event) {
        this.getModel().deleteEntryData("dimensions");
        this.clearEntry();
        ChangeData[] data = event.getChangeSet();
        if (data != null && data.length > 0) {
            ChangeData changeData = data[0];
            DynamicObject dataset = null;
            if (changeData.getNewValue() != null) {
                Long modelId = this.getModelId();
                DynamicObject busModel = (DynamicObject) changeData.getNewValue();
                QFBuilder builder = new QFBuilder();
                builder.add(new QFilter("model", "=", modelId));
                builder.add(new QFilter("businessmodel", "=", busModel.getLong("id")));
                dataset = BusinessDataServiceHelper.loadSingle("eb_dataset", "id, name, number", builder.toArrays());
            }
            // Setting the dataset raises its own change, which propertyChanged_dataset handles by
            // reloading the dimension rows.
            this.getModel().setValue("dataset", dataset);
        }
    }

    // 数据集变化
    protected void propertyChanged_dataset(final PropertyChangedArgs event) {
        // 维度
        this.loadDimension(this.getDataset());
        // 清空数据列表
        this.clearEntry();
    }

    // 成员变化
    protected void propertyChanged_members(final PropertyChangedArgs event) {
        ChangeData[] datas = event.getChangeSet();
        if (datas != null) {
            ChangeData data = datas[0];
            if (data != null && (data.getNewValue() == null || "".equals(data.getNewValue()))) {
                EntryGrid entry = this.getControl("dimensions");
                // The row to reset is taken from the grid's focused row, the one being edited.
                int rowIndex = entry.getEntryState().getFocusRow();
                // The resets are wrapped between setDataChanged(false) and setDataChanged(true).
                this.getModel().setDataChanged(false);
                this.getModel().setValue("membersjson", null, rowIndex);
                this.getModel().setValue("memberscope", null, rowIndex);
                this.getModel().setValue("members", null, rowIndex);
                this.getModel().setDataChanged(true);
            }
        }
    }

    /**
     * Opens the custom range F7 for the focused dimension row. It returns silently without a view,
     * a data model or a non-zero model id, and shows a tip when no row entity is found. Account
     * members are limited to the dataset. ChangeType excludes Occupation and Execute and allows
     * view selection. Conditions already saved in memberscope are preloaded. The result comes back
     * through closedCallBack under CLOSE_BACK_SELECTMEMBERS.
     */
    public void selectMembers(final IFormView view, final IDataModel model, final IFormPlugin plugin,
            final Long modelId, final Long busModelId, final Long datasetId) {
        if (view == null || model == null) {
            return;
        }
        if (modelId == null || modelId == 0) {
            return;
        }
        EntryGrid entry = view.getControl("dimensions");
        DynamicObject entryData = model.getEntryRowEntity("dimensions", entry.getEntryState().getFocusRow());
        if (entryData == null) {
            view.showTipNotification(
                    ResManager.loadKDString("请选择一个维度", "BgDataAnalysePlugin_7", "epm-eb-formplugin"));
            return;
        }
        String dimNumber = entryData.getString("dimnumber");

        CloseCallBack closeCallBack = new CloseCallBack(plugin, CLOSE_BACK_SELECTMEMBERS);

        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(closeCallBack);
        // Permission checks are on, query decompose is on and view switching is off by default.
        // The ChangeType branch turns view switching back on.
        param.setNeedPermCheck(true);
        param.setEnableView(false);
        param.setBizModelId(busModelId);
        param.setQueryDecompose(true);
        QFBuilder builder = new QFBuilder();

        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            builder.add(new QFilter("dataset", "=", datasetId));
            param.setqFilters(builder.toList());
            param.setDatasetId(datasetId);
        } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
            param.setEnableView(true);
            builder.add(new QFilter("number", "!=", "Occupation"));
            builder.add(new QFilter("number", "!=", "Execute"));
            param.setqFilters(builder.toList());
        }
        
        // Preloads the conditions already chosen for this row so reopening the F7 shows the
        // earlier selection.
        String membersStr = entryData.getString("memberscope");
		if (StringUtils.isNotEmpty(membersStr)) {
			// 已选成员
			List<MemberCondition> list = JSONArray.parseArray(membersStr, MemberCondition.class);
			if (list.size() > 0) {
				param.setCon_list(list);
			}
		}
        // The F7 receives the view id that the dataset maps to this dimension, the same view used
        // later to expand the conditions.
        CustomF7utils.openCustomF7Range(modelId, dimNumber, this.getViewId(dimNumber, datasetId), this.getView(), param);
    }

    // 获取数据集下的指定维度视图
    private Long getViewId(String dimNumber, Long datasetId) {
        IModelCacheHelper modelCache = this.getModelCacheHelper(this.getModelId());
        Map<String, Long> viewMap = modelCache.getViewsByDataSetIncludeBase(datasetId);
        return viewMap.get(dimNumber);
    }

    /**
     * Messages the given user. The title and content are built from the form's model name, the
     * current user name and the deletion reason. The content URL opens the eb_datadelete form on
     * the given record id. It returns the id from the message center.
     */
    public Long sendMessageToApprover(Long shareUserId, String curTreeNodId) {
        MessageInfo messageInfo = this.getMessageInfo(shareUserId);

        ILocaleString title = new LocaleString();
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        String userName = RequestContext.get().getUserName();
        OrmLocaleValue reasion = (OrmLocaleValue) this.getModel().getValue("reasion");
        title.setLocaleValue(ResManager.loadResFormat("你好，%1体系管理员%2申请数据删除，删除原因：%3", "DataDelete_9",
                "epm-eb-formplugin", new Object[] { model.getString("name"), userName, reasion.getLocaleValue() }));
        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(title);
        messageInfo.setContentUrl(
                UrlService.getDomainContextUrl() + "/?formId=" + FORM_DATA_DELETE + "&pkId=" + curTreeNodId);
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Tells the submitter the decision. It uses the current user's name, the decision word, the
     * model name and the form's comments, and has no link.
     */
    public Long sendMessageToSubmiter(Long shareUserId, String approveName) {
        MessageInfo messageInfo = this.getMessageInfo(shareUserId);

        ILocaleString title = new LocaleString();
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        String userName = RequestContext.get().getUserName();
        OrmLocaleValue comments = (OrmLocaleValue) this.getModel().getValue("comments");
        title.setLocaleValue(ResManager.loadResFormat(
                "你好，系统管理员%1%2你提交的%3体系的数据删除，审批意见：%4", "DataDelete_10", "epm-eb-formplugin",
                new Object[] { userName, approveName, model.getString("name"), comments.getLocaleValue() }));
        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(title);
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Common message fields: one recipient, the current user as sender, the current time and the
     * deletion tag.
     */
    private MessageInfo getMessageInfo(Long shareUserId) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setUserIds(Collections.singletonList(shareUserId));
        messageInfo.setSenderId(this.getUserId());
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        ILocaleString tag = new LocaleString();
        tag.setLocaleValue(ResManager.loadKDString("数据删除", "DataDelete_11", "epm-eb-formplugin"));
        messageInfo.setMessageTag(tag);
        return messageInfo;
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (e.getReturnData() == null) {
            return;
        }
        String actionId = e.getActionId();
        switch (actionId) {
            case CLOSE_BACK_SELECTMEMBERS: {
                IModelCacheHelper modelCacheHelper = this.getModelCacheHelper(this.getModelId());
                IFormView view = this.getView();
                EntryGrid entry = view.getControl("dimensions");

                // Both the row index and the row entity come from the focused row, the row
                // selectMembers opened the F7 for.
                int rowIndex = entry.getEntryState().getFocusRow();

                DynamicObject entryData = this.getModel()
                        .getEntryRowEntity("dimensions", entry.getEntryState().getFocusRow());
                String dimNumber = entryData.getString("dimnumber");

                StringBuilder sb = new StringBuilder();
                StringBuilder msg = new StringBuilder();

                // Expanded members go into a LinkedHashSet, so overlapping conditions add each
                // member once in first-seen order. Choosing A with all descendants and A1 alone
                // yields A1 only once.
                Set<Member> members = new LinkedHashSet<>(16);
                List<MemberCondition> list = new ArrayList<>();
                if (e.getReturnData() instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) e.getReturnData();
                    if (rows != null) {
                        for (DynamicObject row : rows) {
                            MemberCondition memberCondition = new MemberCondition();
                            memberCondition.setNumber(row.getString("number"));
                            memberCondition.setName(row.getString("name"));
                            // The scope is kept as a string in the condition and read as an int
                            // for the display text and the expansion.
                            memberCondition.setRange(row.getString("scope"));
                            this.buildMultiSelectF7ReturnValue(sb, row.getString("name"), row.getInt("scope"));
                            list.add(memberCondition);

                            Long viewId = this.getViewId(dimNumber, this.getDatasetId());
                            members.addAll(modelCacheHelper.getMember(dimNumber, viewId,
                                    memberCondition.getNumber(), Integer.parseInt(memberCondition.getRange())));
                        }
                    }
                }

                // ChangeType's Occupation and Execute and AuditTrail's BudgetOccupation never
                // enter membersjson, so they are never previewed or deleted. memberscope still
                // records the conditions as chosen.
                List<String> memberNumbers = new ArrayList<>(members.size());
                for (Member member : members) {
                    String number = member.getNumber();
                    if ((SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) && (
                            "Occupation".equals(number)
                                    || "Execute".equals(number))) || (
                            SysDimensionEnum.AuditTrail.getNumber()
                                    .equals(dimNumber) && "BudgetOccupation".equals(number))) {
                        continue;
                    }
                    memberNumbers.add(number);
                }

                List<String> queryMemberNumbers = new ArrayList<>(10);
                // 审计追踪是固定成员，另作处理
                if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                    // Only AuditTrail members whose audit-trail use is "20" or "40" are gathered,
                    // by name for the warning and by number for the probe.
                    for (Member member : members) {
                        if ("20".equals(member.getAuditTrailUse()) || "40".equals(member.getAuditTrailUse())) {
                            msg.append(member.getName()).append(", ");
                            queryMemberNumbers.add(member.getNumber());
                        }
                    }
                }

                String dimName = entryData.getString("dimname");
                // If any such member was chosen, a top-1 query over all dataset dimensions,
                // filtered only on those members, checks for data. A hit shows a warning, but the
                // selection is still written below.
                if (StringUtils.isNotEmpty(msg.toString())) {
                    // Drops the trailing ", " left by the append loop.
                    String msgStr = msg.substring(0, msg.length() - 2);

                    Long modelId = this.getModelId();
                    Long datasetId = this.getDatasetId();
                    Dataset dataset = Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset"));
                    IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
                    String[] dimNumbers = cacheHelper.getDimensionNums(datasetId);

                    SelectCommandInfo query = new SelectCommandInfo();
                    query.addDims(dimNumbers);
                    query.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
                    query.setExcludeNull(true);
                    query.setTop(1);

                    query.addFilter(dimNumber, queryMemberNumbers.toArray(new String[0]));

                    LogStats stats = new LogStats("budget-data-log : ");
                    // Try-with-resources closes the reader whether or not a row is found.
                    try (ShrekOlapReader reader = ShrekOlapServiceHelper
                            .queryReader(cacheHelper.getModelobj(), dataset, query, false, stats)) {
                        if (reader.hasNext()) {
                            view.showTipNotification(
                                    ResManager.loadResFormat("删除%1：%2的数据影响较大，请谨慎操作！", "DataDelete_19",
                                            "epm-eb-formplugin", dimName, msgStr));
                        }
                    }
                }

                // Three row fields are set: the conditions (read back by selectMembers and the
                // detail form), the member numbers (read by getMemberNums and by dataDetete
                // through the saved record), and the display text.
                view.getModel().setValue("memberscope", SerializationUtils.toJsonString(list), rowIndex);
                view.getModel().setValue("membersjson", JSON.toJSONString(memberNumbers), rowIndex);
                view.getModel().setValue("members", this.getMultiSelectF7ReturnValue(sb), rowIndex);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Appends one display item with a trailing comma. Range ONLY gives just the name, and other
     * ranges give name, a localized joiner and the range name. Two picks, A with ONLY and B with
     * another range, give "A,B" plus joiner and range name, plus ",".
     */
    private void buildMultiSelectF7ReturnValue(final StringBuilder sb, final String name, final int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "BgTemplatePartitionSettingPlugin_9",
                    "epm-eb-formplugin")).append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }

    /**
     * Strips the final comma. An empty builder, or one whose first comma is at index 0, yields "".
     * For example, "A,B," gives "A,B".
     */
    private String getMultiSelectF7ReturnValue(final StringBuilder sb) {
        return sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes on the delete confirmation continues, and then only to submission, not
        // deletion.
        if (e.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            switch (e.getCallBackId()) {
                case BTN_DELETE_DATA:
                    this.submitRemoveData();
                    break;
                default:
                    break;
            }
        }
    }

    // 体系ID
    @Override
    public Long getModelId() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        // Returns 0 rather than null when no model is chosen. verify and the F7 paths treat 0 as
        // "none".
        return model != null ? model.getLong("id") : 0L;
    }

    // 业务模型
    public DynamicObject getBusModel() {
        return (DynamicObject) this.getModel().getValue("busmodel");
    }

    // 业务模型ID
    public Long getBusModelId() {
        DynamicObject busModel = this.getBusModel();
        return busModel != null ? busModel.getLong("id") : 0L;
    }

    // 数据集
    private DynamicObject getDataset() {
        return (DynamicObject) this.getModel().getValue("dataset");
    }

    // 数据集ID
    private Long getDatasetId() {
        DynamicObject dataset = this.getDataset();
        return dataset != null ? dataset.getLong("id") : 0L;
    }

    // 清空数据列表
    private void clearEntry() {
        this.getModel().deleteEntryData("entryentity");
    }

    /**
     * Builds an OLAP select over all dataset dimensions with the money measure, null rows excluded
     * and a row cap of top. Each dimension with stored member numbers becomes a filter. A
     * dimension with no membersjson is absent from the map and stays unfiltered. A stored empty
     * list ("[]") throws KDBizException, which queryShrek and verifyData turn into a tip.
     */
    private SelectCommandInfo getSelectCommandInfo(String[] dimNumbers, int top) throws KDBizException {
        SelectCommandInfo query = new SelectCommandInfo();
        query.addDims(dimNumbers);
        query.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
        query.setExcludeNull(true);
        query.setTop(top);

        Map<String, List<String>> members = this.getMemberNums();
        if (members != null) {
            members.entrySet().forEach(p -> {
                if (!p.getValue().isEmpty()) {
                    query.addFilter(p.getKey(), p.getValue().toArray(new String[0]));
                } else {
                    throw new KDBizException(
                            ResManager.loadKDString("当前所选维度成员范围没有数据。", "DataDelete_20", "epm-eb-formplugin"));
                }
            });
        }
        return query;
    }

    /**
     * Fills the preview grid. It clears old rows, hides the table and occperiod columns and,
     * inside beginInit, adds one row per OLAP record. values[0] is the money value, and values[i +
     * 1] is the member number of the i-th dimension. The code relies on getDimensionList and
     * getDimensionNums returning dimensions in the same order.
     */
    private void queryShrek() {
        this.clearEntry();
        this.getView().setVisible(Boolean.FALSE, new String[] { "table" });
        this.getView().setVisible(Boolean.FALSE, new String[] { "occperiod" });

        Long modelId = this.getModelId();
        Long datasetId = this.getDatasetId();
        Dataset dataset = Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset"));
        IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
        List<Dimension> dimensions = cacheHelper.getDimensionList(datasetId);
        String[] dimNumbers = cacheHelper.getDimensionNums(datasetId);

        int rowIndex = 0;
        IDataModel model = this.getModel();
        model.beginInit();
        try {
            SelectCommandInfo query = this.getSelectCommandInfo(dimNumbers, MAX_ROW_SIZE);

            LogStats stats = new LogStats("budget-data-log : ");
            try (ShrekOlapReader reader = ShrekOlapServiceHelper
                    .queryReader(cacheHelper.getModelobj(), dataset, query, false, stats)) {
                while (reader.hasNext()) {
                    Object[] values = reader.next();
                    // Records with no array or no money value are skipped and create no row.
                    if (values == null || values[0] == null) {
                        continue;
                    }
                    // Resets per row, so user-defined dimensions map to userdefined1, userdefined2
                    // and so on in list order on every row.
                    int userDefined = 1;
                    rowIndex = model.createNewEntryRow("entryentity");
                    DynamicObject object = model.getEntryRowEntity("entryentity", rowIndex);
                    object.set("id", null);
                    object.set("table", "shrek"); // 数据来源
                    object.set("value", values[0]);
                    object.set("dimkey", null);
                    for (int i = 0, in = dimensions.size(); i < in; i++) {
                        Dimension dimension = dimensions.get(i);
                        String showColumn;
                        if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                            showColumn = "userdefined" + userDefined++;
                        } else {
                            showColumn = fieldIndexMap.get(dimension.getNumber());
                        }
                        // Members are looked up by number. An unknown number leaves the cell
                        // empty, and a known one shows as "name number".
                        Member member = cacheHelper.getMember(dimension.getNumber(), (String) values[i + 1]);
                        if (member != null) {
                            object.set(showColumn, member.getName() + " " + member.getNumber());
                        }
                    }
                }
            }

            // Leaves init mode and pushes the rows to the client. The rows are then marked
            // unchanged, so a preview does not count as an edit.
            this.getModel().endInit();
            this.getView().updateView("entryentity");
            this.getModel().setDataChanged(false);
        } catch (KDBizException e) {
            this.getModel().endInit();
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Requires a model and a dataset, each missing one producing its own tip. Used by both the
     * preview and the submission path.
     */
    protected boolean verify() {
        Long modelId = this.getModelId();
        if (IDUtils.isNull(modelId)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择体系", "BgDataAnalysePlugin_5", "epm-eb-formplugin"));
            return false;
        }
        Long datasetId = this.getDatasetId();
        if (IDUtils.isNull(datasetId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择数据集", "BgDataAnalysePlugin_6", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Rejects an empty deletion reason before any other check in beforeRemoveData.
     */
    protected boolean verifyReason() {
        OrmLocaleValue reasion = (OrmLocaleValue) this.getModel().getValue("reasion");
        if (reasion.isEmpty() || StringUtils.isEmpty(reasion.toString())) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请填写删除原因", "DataDelete_2", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Every dimension row must have membersjson, and the first row without one is named in the
     * tip. A row holding "[]", for example when only excluded ChangeType members were picked,
     * passes here but is rejected later by getSelectCommandInfo.
     */
    protected boolean verifyMembers() {
        DynamicObjectCollection dimensions = this.getModel().getEntryEntity("dimensions");
        if (dimensions != null) {
            for (DynamicObject dimension : dimensions) {
                String dimname = dimension.getString("dimname");
                String json = dimension.getString("membersjson");
                if (StringUtils.isEmpty(json)) {
                    this.getView().showTipNotification(
                            ResManager.loadResFormat("请选择%1维度的成员。", "DataDelete_8", "epm-eb-formplugin", dimname));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Probes with top 1 using the same filters as the preview. It returns false with a tip when
     * nothing matches or when a dimension's member list is empty.
     */
    private boolean verifyData() {
        Long modelId = this.getModelId();
        Long datasetId = this.getDatasetId();
        Dataset dataset = Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset"));
        IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
        String[] dimNumbers = cacheHelper.getDimensionNums(datasetId);
        try {
            SelectCommandInfo query = this.getSelectCommandInfo(dimNumbers, 1);
            LogStats stats = new LogStats("budget-data-log : ");
            try (ShrekOlapReader reader = ShrekOlapServiceHelper
                    .queryReader(cacheHelper.getModelobj(), dataset, query, false, stats)) {
                if (!reader.hasNext()) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("当前所选维度成员范围没有数据，无需删除。", "DataDelete_22", "epm-eb-formplugin"));
                    return false;
                }
            }
            return true;
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
            return false;
        }
    }

    /**
     * Opens, in a new main tab, the list of deletion requests filtered to the current model.
     */
    private void opendeleteLog() {
        Long modelId = this.getModelId();
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(FORM_DATA_DELETE);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("model", modelId);
        param.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("model", "=", modelId)));
        this.getView().showForm(param);
    }

    /**
     * Opens a modal listing the dimension's members. It passes the stored scope and numbers plus
     * the view id resolved from the current dataset.
     */
    private void openDeleteMemberShow(String dimName, String dimNumber, String memberScope, String membersJson) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(FORM_DATA_DELETE_MEMBERSHOW);
        param.setCaption(ResManager.loadResFormat("%1维度成员明细", "DataDelete_15", "epm-eb-formplugin", dimName));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("model", this.getModelId());
        param.setCustomParam("viewId", this.getViewId(dimNumber, this.getDatasetId()));
        param.setCustomParam("dimNumber", dimNumber);
        param.setCustomParam("memberscope", memberScope);
        param.setCustomParam("membersjson", membersJson);
        this.getView().showForm(param);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only the members column reacts, and only for a real row whose memberscope is set. Rows
        // without a selection open nothing.
        String column = hyperLinkClickEvent.getFieldName();
        if ("members".equals(column)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            if (rowIndex < 0) {
                return;
            }
            String dimName = (String) this.getModel().getValue("dimname", rowIndex);
            String dimNumber = (String) this.getModel().getValue("dimnumber", rowIndex);
            String memberScope = (String) this.getModel().getValue("memberscope", rowIndex);
            String membersJson = (String) this.getModel().getValue("membersjson", rowIndex);
            if (StringUtils.isNotEmpty(memberScope)) {
                this.openDeleteMemberShow(dimName, dimNumber, memberScope, membersJson);
            }
        }
    }

    // 查看数据
    public void queryData() {
        if (!this.verify()) {
            return;
        }

        // Reached only after model and dataset are both present.
        this.queryShrek();
    }

    // 删除前校验
    public void beforeRemoveData() {
        // 删除原因校验
        if (!this.verifyReason()) {
            return;
        }

        // 必填字段校验
        if (!this.verify()) {
            return;
        }
        // 维度成员范围校验
        if (!this.verifyMembers()) {
            return;
        }

        // 页面缓存 checkData 为 0 时跳过数据校验
        String checkData = this.getView().getPageCache().get("checkData");
        // The probe is skipped only when the cache holds exactly "0". An absent key runs
        // verifyData.
        if (!"0".equals(checkData) && !this.verifyData()) {
            return;
        }

        boolean cubebackup = (Boolean) this.getModel().getValue("cubebackup");
        String msg;
        if (!cubebackup) {
            msg = ResManager.loadKDString(
                    "未同步在多维数据库备份数据！数据删除需要系统管理员同意，确认要提交系统管理员审批吗？",
                    "DataDelete_3", "epm-eb-formplugin");
        } else {
            msg = ResManager.loadKDString("数据删除需要系统管理员同意，确认要提交系统管理员审批吗？", "DataDelete_1", "epm-eb-formplugin");
        }
        // The confirm's callback id is the delete button key, which confirmCallBack maps to
        // submitRemoveData.
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(BTN_DELETE_DATA, this);
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, callBack);
    }

    // 提交至管理员审批
    public void submitRemoveData() {
        DynamicObject datadelete = BusinessDataServiceHelper.newDynamicObject("eb_datadelete");
        long id = GlobalIdUtil.genGlobalLongId();
        datadelete.set("id", id);

        datadelete.set("model", this.getModelId());
        datadelete.set("busmodel", this.getBusModelId());
        datadelete.set("dataset", this.getDatasetId());
        datadelete.set("reasion", this.getModel().getValue("reasion"));
        Long userId = UserUtils.getUserId();
        datadelete.set("creater", userId);
        datadelete.set("modifier", userId);
        datadelete.set("submitter", userId);
        datadelete.set("approver", this.getApproverId());

        Date date = TimeServiceHelper.now();
        datadelete.set("createdate", date);
        datadelete.set("modifydate", date);
        // The approval date starts as the submission time and is overwritten when the approver
        // decides.
        datadelete.set("approvedate", date);
        datadelete.set("approvestatus", DataDeleteApproveStatusEnum.SUBMIT.getNumber());
        datadelete.set("read", 0);

        datadelete.set("cubebackup", this.getModel().getValue("cubebackup"));

        // 维度范围
        DynamicObjectCollection dataDeleteDims = datadelete.getDynamicObjectCollection("dimensions");
        DynamicObjectCollection dimensions = this.getModel().getEntryEntity("dimensions");
        if (dimensions != null) {
            int seq = 0;
            for (DynamicObject dimension : dimensions) {
                // Each copied row uses the type of the form's dimensions entry. Seq starts at 0,
                // and the three member fields are copied verbatim for the later deletion.
                DynamicObject dataDeleteDim = new DynamicObject(dimensions.getDynamicObjectType());
                dataDeleteDim.set("seq", seq++);
                dataDeleteDim.set("dimid", dimension.getLong("dimid"));
                dataDeleteDim.set("dimname", dimension.getString("dimname"));
                dataDeleteDim.set("dimnumber", dimension.getString("dimnumber"));
                dataDeleteDim.set("members", dimension.getString("members"));
                dataDeleteDim.set("memberscope", dimension.getString("memberscope"));
                dataDeleteDim.set("membersjson", dimension.getString("membersjson"));

                dataDeleteDims.add(dataDeleteDim);
            }
        }

        // The approver is messaged before the save, so an exception while sending leaves no record
        // saved.
        this.sendMessageToApprover(this.getApproverId(), String.valueOf(id));
        SaveServiceHelper.save(new DynamicObject[] { datadelete });
        this.writeLog(
                ResManager.loadKDString("数据删除", "DataDelete_11", "epm-eb-formplugin"), ResManager
                        .loadKDString("提交数据删除请求", "DataDelete_21", "epm-eb-formplugin"));

        this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "DataDelete_4", "epm-eb-formplugin"));
    }

    private Long getApproverId() {
        // 审批人固定为ID为1的用户
        return 1L;
    }

    /**
     * 加载数据集下的维度
     *
     * @param dataset 数据集
     */
    protected void loadDimension(DynamicObject dataset) {
        IDataModel dataModel = this.getModel();
        dataModel.beginInit();
        dataModel.deleteEntryData("dimensions");
        if (dataset != null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            List<Dimension> dimensions = modelCacheHelper.getDimensionList(dataset.getLong("id"));
            if (dimensions != null) {
                cacheDimension1(this.getPageCache(), dimensions);
                // The batch call returns row indexes in creation order, so rows[i] pairs with
                // dimensions.get(i).
                int[] rows = dataModel.batchCreateNewEntryRow("dimensions", dimensions.size());
                for (int i = 0, in = rows.length; i < in; i++) {
                    Dimension dimension = dimensions.get(i);
                    dataModel.setValue("dimid", dimension.getId(), rows[i]);
                    dataModel.setValue("dimname", dimension.getName(), rows[i]);
                    dataModel.setValue("dimnumber", dimension.getNumber(), rows[i]);
                }

                this.setCustomDimColumnTitle(dimensions);
            }
        }
        dataModel.endInit();
        this.getView().updateView("dimensions");
    }

    /**
     * 设置自定义维度列标题
     */
    private void setCustomDimColumnTitle(final List<Dimension> dimensions) {
        EntryGrid entryGrid = this.getControl("entryentity");
        int customdimNum = 1;
        IFormView view = this.getView();
        for (String value : fieldIndexMap.values()) { // 隐藏所有预置维度列
            view.setVisible(false, new String[] { value });
        }
        this.getView().setVisible(false,
                new String[] { "userdefined1", "userdefined2", "userdefined3", "userdefined4", "userdefined5",
                        "userdefined6", "userdefined7", "userdefined8" }); // 隐藏所有自定义维度列
        for (Dimension dimension : dimensions) {
            if (!dimension.isPreset()) { // 自定义维度
                String fieldKey = "userdefined" + (customdimNum); // 设置自定义维度列标题
                view.setVisible(true, new String[] { fieldKey }); // 显示自定义维度列
                entryGrid.setColumnProperty(fieldKey, "header", new LocaleString(dimension.getName()));
                customdimNum++;
            } else {
                view.setVisible(true, new String[] { fieldIndexMap.get(dimension.getNumber()) }); // 显示预置维度列
            }
        }
    }

    /**
     * 缓存维度
     */
    public static void cacheDimension1(IPageCache pageCache, List<Dimension> dimensions) {
        if (pageCache == null) {
            return;
        }
        pageCache.remove(CACHE_DIMENSION);
        if (dimensions == null || dimensions.isEmpty()) {
            return;
        }
        Map<String, Long> dimensionMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        for (Dimension dimension : dimensions) {
            dimensionMap.put(dimension.getNumber(), dimension.getId());
        }
        pageCache.put(CACHE_DIMENSION, SerializationUtils.toJsonString(dimensionMap));
    }

    // 查询成员编码
    protected Map<String, List<String>> getMemberNums() {
        return getMemberNums(this.getModel());
    }

    /**
     * Collects, by dimension number, the member numbers parsed from each row's membersjson. Rows
     * with empty JSON are left out, so the result is never null but may be empty. For example,
     * Entity ["E1"] plus an Account row without JSON yields {Entity=[E1]}.
     */
    public static Map<String, List<String>> getMemberNums(IDataModel dataModel) {
        Map<String, List<String>> memberMap = new HashMap<>(16);
        DynamicObjectCollection dimensions = dataModel.getEntryEntity("dimensions");

        if (dimensions != null) {
            for (DynamicObject dimension : dimensions) {
                // 当前维度已选成员编码
                String json = dimension.getString("membersjson");

                if (kd.bos.util.StringUtils.isNotEmpty(json)) {
                    List<String> members = (List) JSON.parse(json);
                    memberMap.put(dimension.getString("dimnumber"), members);
                }
            }
        }
        return memberMap;
    }

    /**
     * Return the field keys busmodel and dataset from the two key getters.
     */
    public String getBizCtrlRangeKey() {
        return "busmodel";
    }

    public String getBizModelKey() {
        return "dataset";
    }

    @Override
    public void afterSetBgDefaultField() {
        super.afterSetBgDefaultField();
        // 维度
        this.loadDimension(this.getDataset());
        // 清空数据列表
        this.clearEntry();
    }

}
