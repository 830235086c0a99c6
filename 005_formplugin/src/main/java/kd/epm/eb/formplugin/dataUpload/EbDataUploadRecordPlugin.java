/*
 * Runs uploads of budget data from the source to the target business model of one or more upload
 * schemes, for chosen organizations and budget periods. The caller passes in the schemes, which
 * fill the entry grid. The F7 pickers store organizations in the org field as "id,number" JSON and
 * budget periods in the page cache. A toolbar click checks the selection and the scheme
 * dimensions, and asks before overwriting target data. It then runs execute on a thread pool,
 * which reads source cells for each account mapping, remaps them and saves them to the target
 * dataset. The page cache carries the selections, the current scheme and organization for log
 * records, and the progress that onProgress polls.
 */
package kd.epm.eb.formplugin.dataUpload;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockForDataUploadService;
import kd.epm.eb.common.bgmddatalock.domain.DataUploadLock;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DataUploadServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.impl.utils.OlapTableUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表数据上传
 */
public class EbDataUploadRecordPlugin extends AbstractFormPlugin implements ProgresssListener {
    /**
     * 组件标识
     */
    private static final String CTRL_KEY_PROGRESSBAR = "progressbar";

    /**
     * 进度条数据Key
     */
    public static final String CACHEKEY_PROGRESS = "progress";
    /**
     * Page cache flag, set to "true" when startDataUpLoad begins and to "false" after onProgress
     * reports completion; onProgress does nothing while it is empty.
     */
    public static final String CACHEKEY_STARTPROPGRESS = "startprogress";
    /**
     * Page cache key whose text, when present, onProgress shows as a tip once progress reaches
     * 100.
     */
    public static final String CACHEKEY_MSG = "msg";
    /**
     * Used by chechDimIsAddOrDelete to look up the datasets of each business model and their
     * dimension ids.
     */
    private BusinessModelServiceHelper instance = BusinessModelServiceHelper.getInstance();
    private DataUploadServiceHelper dataupinstance = DataUploadServiceHelper.getInstance();

    private static final Log log = LogFactory.getLog(EbDataUploadRecordPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // Clicks on both text fields reach click, which opens a member F7 for the matching
        // dimension.
        TextEdit f7text = (TextEdit) this.getControl("orgtext");
        f7text.addClickListener(this);
        TextEdit f7text2 = (TextEdit) this.getControl("budgetperiod");
        f7text2.addClickListener(this);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // Grid clicks also reach click; the grid's key falls into its default branch.
        EntryGrid lillList = this.getControl("entryentity");
        lillList.addClickListener(this);
        // The progress bar polls onProgress while it runs, and that callback is how progress from
        // the pool thread reaches the client.
        ProgressBar progressBar = this.getControl(CTRL_KEY_PROGRESSBAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller must pass the model id as a Long. It is kept as a string in the page cache
        // because later steps run Long.parseLong on it. It is also set into the model field that
        // getModelId reads.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        this.getPageCache().put("model", modelId.toString());
        this.getModel().setValue("model", modelId);
        Map<String, DynamicObject> scheMap = new HashMap<>(16);
        String schemes = (String) this.getView().getFormShowParameter().getCustomParam("uploadschemes");
        // The schemes arrive as a Base64-serialized list of scheme objects. Each needs an id,
        // number, name and srcbusinessmodel and trgbusinessmodel references that carry a name.
        List<DynamicObject> schemeList = (List) SerializationUtils.deSerializeFromBase64(schemes);
        if (schemeList != null && schemeList.size() > 0) {
            for (int i = 0; i < schemeList.size(); i++) {
                scheMap.put(schemeList.get(i).getString("id"), schemeList.get(i));
                if (i == 0) {
                    // Row 0 already exists on a new form and is reused for the first scheme, so
                    // only later schemes need createNewEntryRow.
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", 0);
                    entryRowEntity.set("number", schemeList.get(0).getString("number"));
                    entryRowEntity.set("schemeid", schemeList.get(0).getString("id"));
                    entryRowEntity.set("name", schemeList.get(0).getString("name"));
                    entryRowEntity.set("srcbusmodel", ((DynamicObject) schemeList.get(0).get("srcbusinessmodel")).getString("name"));
                    entryRowEntity.set("trgbusmodel", ((DynamicObject) schemeList.get(0).get("trgbusinessmodel")).getString("name"));
                } else {
                    int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", newEntryRow);
                    // Indexing schemeList by newEntryRow relies on each appended row getting index
                    // i; with three schemes, for example, the new rows come back as 1 and 2.
                    entryRowEntity.set("number", schemeList.get(newEntryRow).getString("number"));
                    entryRowEntity.set("schemeid", schemeList.get(newEntryRow).getString("id"));
                    entryRowEntity.set("name", schemeList.get(newEntryRow).getString("name"));
                    entryRowEntity.set("srcbusmodel", ((DynamicObject) schemeList.get(newEntryRow).get("srcbusinessmodel")).getString("name"));
                    entryRowEntity.set("trgbusmodel", ((DynamicObject) schemeList.get(newEntryRow).get("trgbusinessmodel")).getString("name"));
                }
            }
            // Keyed by the scheme id string, so click can find the current row's scheme and its
            // target business model.
            this.getPageCache().put("scheMapCache", SerializationUtils.serializeToBase64(scheMap));
        } else {
            // With no schemes the default row is removed, so handelUpload later stops with its
            // please-select-a-scheme tip.
            this.getModel().deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        String orgDimNumber = "Entity";
        String budperDimNumber = "BudgetPeriod";
        this.getModelId();
        Long busModelId = null;
        // scheMapCache is absent only when no schemes were passed in; busModelId then stays null
        // and is passed to the F7 as null.
        String scheMapCache = this.getPageCache().get("scheMapCache");
        Map<String, DynamicObject> scheMap = null;
        if (StringUtils.isNotEmpty(scheMapCache)) {
            scheMap = (Map<String, DynamicObject>) SerializationUtils.deSerializeFromBase64(scheMapCache);
            String schemeId = (String) this.getModel().getValue("schemeid");
            // The F7 is limited to the target business model of the scheme whose id is in the
            // current schemeid field.
            busModelId = ((DynamicObject) scheMap.get(schemeId).get("trgbusinessmodel")).getLong("id");
        }
        // fieldKey is the key of the clicked control. It also serves as the F7 callback action id,
        // so closedCallBack writes the result back to the same field.
        switch (fieldKey) {
            //组织
            case "orgtext":
                openF7("orgtext", orgDimNumber, busModelId);
                break;
            //预算期间
            case "budgetperiod":
                openF7("budgetperiod", budperDimNumber, busModelId);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            //执行当前任务
            case "btn_ok": {
                // Clearing executeFlag means a later backgroundexecu click runs the whole check
                // and upload again instead of only closing the form.
                this.getPageCache().remove("executeFlag");
                handelUpload("btn_ok");
                // writeLog runs as soon as handelUpload returns. By then the upload may still be
                // running on the pool thread, or may not have started because a check stopped it
                // or a confirm box is open.
                this.writeLog(ResManager.loadKDString("体系内数据上传", "EbDataUploadRecordPlugin_23", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("执行完成", "EbDataUploadRecordPlugin_3", "epm-eb-formplugin", new Object[0]));
                break;
            }
            //后台上传
            case "backgroundexecu": {
                // executeFlag is "1" only after handelUpload started an upload without asking for
                // confirmation; in that case this button just closes the form.
                String executeFlag = this.getPageCache().get("executeFlag");
                if (StringUtils.isEmpty(executeFlag)) {
                    // With clickFlag set to backgroundexecu, startDataUpLoad closes the form
                    // before queuing the pool task.
                    handelUpload("backgroundexecu");
                } else {
                    this.getView().close();
                }
                break;
            }
        }
    }

    //打开F7
    private void openF7(String actionId, String dimnumber, Long busModelId) {
        // The dimension is chosen from actionId: Entity for orgtext and BudgetPeriod for
        // budgetperiod. Any other id leaves dimension null, and no F7 opens.
        Long modelId = getModelId();
        DynamicObject dimension = null;
        if ("orgtext".equals(actionId)) {
            //组织
            dimension = NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber());
        } else if ("budgetperiod".equals(actionId)) {
            //预算期间
            dimension = NewF7Utils.getDimension(modelId, SysDimensionEnum.BudgetPeriod.getNumber());
        }
        if (dimension != null) {
            // A multi-select, leaf-only picker whose selection comes back as a
            // ListSelectedRowCollection; busModelId may be null when no scheme cache exists.
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, dimension, ListSelectedRow.class.getName());
            f7Param.setOnlySelLeaf(true);
            f7Param.setBusModelId(busModelId);
            //回调
            NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, actionId));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Action ids are the field keys set in openF7; other callbacks that reach this form are
        // ignored here.
        if (actionId.contains("orgtext") || actionId.contains("budgetperiod")) {
            //F7回调
            F7closedCallBack(e, actionId);
        }
    }

    //F7回调
    private void F7closedCallBack(ClosedCallBackEvent e, String actionId) {
        super.closedCallBack(e);
        // An empty or cancelled selection leaves the field, the org value and the cached periods
        // unchanged.
        if (Objects.nonNull(e.getReturnData())) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            if (returnData == null || returnData.size() <= 0) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            String name = "";
            String numbder = "";
            String numberSb = "";
            List<String> budgetperiod = new ArrayList<>(returnData.size());
            List<String> orgList = new ArrayList<>(returnData.size());
            // Example: picking A (id 11, number O1) and B (id 12, number O2) for orgtext shows
            // "A,B" and stores ["11,O1","12,O2"]. For budgetperiod the numbers go to the page
            // cache as a JSON list.
            for (int i = 0; i < returnData.size(); i++) {
                name = returnData.get(i).getName();
                numbder = returnData.get(i).getNumber();
                if ("orgtext".equals(actionId)) {
                    StringBuilder orgsb = new StringBuilder();
                    // Consumers split each entry on commas and take piece 0 as the id and piece 1
                    // as the number.
                    String id = returnData.get(i).getPrimaryKeyValue().toString();
                    String idStr = id + ",";
                    orgsb.append(idStr);
                    orgsb.append(numbder);
                    orgList.add(orgsb.toString());
                }
                // Numbers are collected for either action but cached only for budgetperiod.
                budgetperiod.add(returnData.get(i).getNumber());
                if (i == returnData.size() - 1) {
                    sb.append(name);
                    numberSb = numbder;
                } else {
                    String nameNew = name + ",";
                    sb.append(nameNew);
                }
            }
            this.getModel().setValue(actionId, sb);
            if ("orgtext".equals(actionId)) {
                // The org JSON is read back from each entry row by execute and
                // checkReportDataOfTrgDim.
                this.getModel().setValue("org", SerializationUtils.toJsonString(orgList));
            }
            if ("budgetperiod".equals(actionId)) {
                // Budget periods are shared by all schemes and live only in the page cache.
                // checkIsSeleEntity, the OLAP filters, the lock and every log record read them
                // from there.
                this.getPageCache().put(actionId, SerializationUtils.toJsonString(budgetperiod));
            }
        }
    }

    /**
     * 执行上传任务
     */
    private void handelUpload(String clickFlag) {
        // Cached first because the upload may start later from confirmCallBack, where
        // startDataUpLoad still needs to know whether to close the form.
        this.getPageCache().put("clickFlag", clickFlag);
        DynamicObjectCollection sckemeObjects = this.getModel().getEntryEntity("entryentity");
        if (sckemeObjects == null || sckemeObjects.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要上传的方案", "EbDataUploadRecordPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //判断是否选中组织或者预算期间
        boolean isSeleEntity = checkIsSeleEntity(sckemeObjects);
        // Each failing check has already shown its own tip, so these returns are silent.
        if (!isSeleEntity) {
            return;
        }

        //检查维度是否发生变化
        Boolean isDimChange = chechDimIsAddOrDelete();
        if (isDimChange) {
            return;
        }

        //系统内数据上传，检查目标维度是否有数据
        boolean containFlag = checkReportDataOfTrgDim(sckemeObjects);
        // checkReportDataOfTrgDim queries OLAP on this thread. It can throw a KDBizException when
        // the query call fails, which ends the click.
        if (containFlag) {
            //存在数据,确认是否覆盖
            this.getView().showConfirm(ResManager.loadKDString("目标维度组合下存在数据，请确认是否覆盖", "EbDataUploadRecordPlugin_1", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmUpLoad"));
        } else {
            //不存在数据
            this.getPageCache().put("executeFlag", "1");
            // executeFlag is set only on this path; after a confirmed upload it stays unset.
            startDataUpLoad();
        }
    }

    /**
     * 开始上传
     */
    private void startDataUpLoad() {
        // For a background upload the form closes first; the pool task still runs and records its
        // results through addUploadLog.
        if ("backgroundexecu".equals(this.getPageCache().get("clickFlag"))) {
            this.getView().close();
        }
        //开始
        ProgressBar progressBar = this.getControl(CTRL_KEY_PROGRESSBAR);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Percent 1 and cached progress 1 give onProgress a non-zero start before execute writes
        // its first step.
        proxy.setFieldProperty(progressBar.getKey(), "percent", 1);
        progressBar.start();
        //进度开始
        this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(1));
        // onProgress ignores polls until this flag is set, so it must be written before the task
        // is queued.
        this.getPageCache().put(CACHEKEY_STARTPROPGRESS, "true");
        // execute runs on a shared pool thread and reads the form model and page cache from there.
        // The entries, org values and cached periods must therefore be complete before this point.
        EpmThreadPools.CommPools.execute(() -> {
            execute();
        });
    }

    /**
     * 执行任务
     */
    private void execute() {

        DynamicObjectCollection sckemeObjects = this.getModel().getEntryEntity("entryentity");
        //查询出所有的方案
        List<Long> schemeIds = getSchemeIds(sckemeObjects);
        // Schemes are reloaded from the database by the ids held in the entries, so the run uses
        // their stored dimension mappings and business models.
        DynamicObject[] schemeArry = BusinessDataServiceHelper.load(schemeIds.toArray(new Long[schemeIds.size()]),
                BusinessDataServiceHelper.newDynamicObject("eb_datauploadscheme").getDataEntityType());
        Map<Long, DynamicObject> schemeMap = Stream.of(schemeArry).collect(Collectors.toMap(e -> (Long) e.getLong("id"), e -> e));
        // handelUpload refuses an empty entry list, so schemeCount is at least 1 and the divisor
        // below is never zero.
        int schemeCount = sckemeObjects.size();
        // Integer division: with 3 schemes each gets 33. With 2 organizations in the first scheme,
        // orgStep is 16 and orgRemainder is 1, so progress goes 16, then 32, then 33 after the
        // compensation step.
        int perSchemeProgress = 100 / schemeCount;
        int i = 0;
        for (DynamicObject schemeDoc : sckemeObjects) {
            this.getPageCache().remove("schemeNumber");
            this.getPageCache().remove("schemeName");
            // Scheme number and name go to the page cache because addUploadLog, called deep inside
            // upload, reads them from there for each log record.
            this.getPageCache().put("schemeNumber", schemeDoc.getString("number"));
            this.getPageCache().put("schemeName", schemeDoc.getString("name"));
            long id = schemeDoc.getLong("schemeid");
            String org = schemeDoc.getString("org");
            List<String> orgList = SerializationUtils.fromJsonString(org, List.class);
            int orgCount = orgList.size();
            // 计算每个组织的基础进度值
            int orgStep = perSchemeProgress / orgCount;
            // 计算剩余不足部分
            int orgRemainder = perSchemeProgress % orgCount;
            int orgIndex = 1;
            for (String entity : orgList) {
                String[] orgStr = entity.split(",");
                this.getPageCache().remove("orgId");
                // addUploadLog reads orgId the same way, so it must be set before upload runs for
                // this organization.
                this.getPageCache().put("orgId", orgStr[0]);
                upload(schemeMap.get(id), orgStr[1]);
                // A single scheme with a single organization jumps to 50, since there are no
                // intermediate steps to report.
                if (schemeCount == 1 && orgCount == 1) {
                    this.getPageCache().put(CACHEKEY_PROGRESS, "50");
                } else {
                    this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(i * perSchemeProgress + orgStep * orgIndex));
                }
                orgIndex++;
            }
            // 对最后一个组织补偿进度
            if (i < schemeCount - 1) {
                // The last scheme gets no compensation; the final put of 100 after the lock step
                // covers what integer division leaves.
                this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(i * perSchemeProgress + orgStep * orgCount + orgRemainder));
            }
            i++;

        }

        // Locking runs only after every scheme and organization has been uploaded, and only when
        // the islock checkbox is set.
        if (isLock()) {
            Long modelId = this.getModelId();
            List<String> budgetperiod = SerializationUtils.fromJsonString(this.getPageCache().get("budgetperiod"), List.class);
            for (DynamicObject schemeDoc : sckemeObjects) {
                long id = schemeDoc.getLong("schemeid");
                String org = schemeDoc.getString("org");
                List<String> orgList = SerializationUtils.fromJsonString(org, List.class);
                // The lock takes organization numbers, which are piece 1 of each "id,number"
                // entry; duplicates collapse in the set.
                Set<String> orgNumbers = orgList.stream().map(orgString -> {
                    String[] split = orgString.split(",");
                    return split[1];
                }).collect(Collectors.toSet());
                DynamicObject doj = schemeMap.get(id);
                long srcbusinessmodel = doj.getLong("srcbusinessmodel.id");
                long trgbusinessmodel = doj.getLong("trgbusinessmodel.id");
                DynamicObjectCollection dimCol = doj.getDynamicObjectCollection("entryentity");

                // Mapping rows are keyed by source dimension number, keeping the first on
                // duplicates. The Version, DataType and AuditTrail rows are read below without a
                // null check, so each scheme must map those three dimensions.
                Map<String, DynamicObject> dimNumberMap = dimCol.stream().collect(Collectors.toMap(e -> e.getString("srcdimnumber"), e -> e, (v1, v2) -> v1));

                DynamicObject versionMappingDoj = dimNumberMap.get(SysDimensionEnum.Version.getNumber());
                String versionsrcdimmemnumber = versionMappingDoj.getString("srcdimmemnumber");
                String versiontrgdimmemnumber = versionMappingDoj.getString("trgdimmemnumber");

                DynamicObject datatypeMappingDoj = dimNumberMap.get(SysDimensionEnum.DataType.getNumber());
                String datatypesrcdimmemnumber = datatypeMappingDoj.getString("srcdimmemnumber");
                String datatypetrgdimmemnumber = datatypeMappingDoj.getString("trgdimmemnumber");

                DynamicObject auditTrailMappingDoj = dimNumberMap.get(SysDimensionEnum.AuditTrail.getNumber());
                String auditTrailsrcdimmemnumber = auditTrailMappingDoj.getString("srcdimmemnumber");
                String auditTrailtrgdimmemnumber = auditTrailMappingDoj.getString("trgdimmemnumber");

                // One lock per scheme covers the model, all chosen periods and this scheme's
                // organizations. It also carries the source and target business models and the
                // mapped members of the three dimensions on each side.
                DataUploadLock dataUploadLock = new DataUploadLock(modelId, budgetperiod, orgNumbers).fillSrcField(srcbusinessmodel, versionsrcdimmemnumber,
                                datatypesrcdimmemnumber, auditTrailsrcdimmemnumber)
                        .fillTarField(trgbusinessmodel, versiontrgdimmemnumber, datatypetrgdimmemnumber, auditTrailtrgdimmemnumber);
                BgmdDataLockForDataUploadService.getInstance().lockData(dataUploadLock);
            }
        }
        // Forces 100 at the end because integer steps can fall short; for example, 3 schemes of 33
        // each stop at 99.
        this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(100));
    }

    /**
     * 目标维度下是否有数据
     */
    private boolean checkReportDataOfTrgDim(DynamicObjectCollection sckemeObjects) {
        // Returns true as soon as any scheme has data for any selected organization in its target
        // combination; later schemes and organizations are not queried.
        if (sckemeObjects.size() < 1) {
            return Boolean.FALSE;
        }
        boolean containFlag = Boolean.FALSE;
        for (DynamicObject schemeDoc : sckemeObjects) {
            if (containFlag) {
                break;
            }
            long id = schemeDoc.getLong("schemeid");
            String org = schemeDoc.getString("org");
            List<String> orgList = SerializationUtils.fromJsonString(org, List.class);
            for (String entity : orgList) {
                // Piece 1 of the "id,number" entry is the organization number, used as the Entity
                // member.
                String orgStr = entity.split(",")[1];
                boolean isContain = queryDataByTrgDimMem(id, orgStr);
                if (isContain) {
                    containFlag = Boolean.TRUE;
                    break;
                }
            }
        }
        return containFlag;
    }

    private boolean queryDataByTrgDimMem(long schemeId, String org) {
        // Loaded once per organization, so a scheme with several organizations is read from the
        // database each time.
        DynamicObject dym = BusinessDataServiceHelper.loadSingle(schemeId, "eb_datauploadscheme");
        DynamicObjectCollection dimCol = dym.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection accountCol = dym.getDynamicObjectCollection("accountentryentity");
        // Only mappings with entrystatus "0" are probed; mappings in status "1" are not checked
        // for existing target data.
        Set<DynamicObject> accountSet = accountCol.stream().
                filter(e -> "0".equals(e.getString("entrystatus"))).collect(Collectors.toSet());
        Set<Long> tarAccIds = accountSet.stream().map(e -> e.getLong("trgaccount.id")).collect(Collectors.toSet());
        DynamicObject[] tarAccCol = BusinessDataServiceHelper.load(tarAccIds.toArray(new Long[tarAccIds.size()]),
                BusinessDataServiceHelper.newDynamicObject("epm_accountmembertree").getDataEntityType());
        // Target account members are loaded in one call and handed to getSelectTrgCommandInfo,
        // which needs each account's dataset id.
        Map<Long, DynamicObject> tarAccMap = Stream.of(tarAccCol).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

        for (DynamicObject dymAccount : accountSet) {
            boolean trgCount = getSelectTrgCommandInfo(org, dimCol, dymAccount, tarAccMap);
            if (trgCount) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    private void upload(DynamicObject scheme, String orgNumber) {
        // Reloaded by id, so the mappings used here come from the database rather than from the
        // copy loaded in execute.
        DynamicObject dym = BusinessDataServiceHelper.loadSingle(scheme.getLong("id"), "eb_datauploadscheme");
        DynamicObjectCollection accountCol = dym.getDynamicObjectCollection("accountentryentity");
        // entrystatus "1" marks mappings processed in delete mode and "0" those processed
        // normally; rows with any other status are skipped.
        Set<DynamicObject> accoutMapOfDelete = accountCol.stream().
                filter(e -> "1".equals(e.getString("entrystatus"))).collect(Collectors.toSet());
        Set<DynamicObject> accoutMapOfUsing = accountCol.stream().
                filter(e -> "0".equals(e.getString("entrystatus"))).collect(Collectors.toSet());

        //处理删除的科目映射的数据
        if (accoutMapOfDelete != null && accoutMapOfDelete.size() > 0) {
            // handleFlag tells getMapperCells whether to keep source values or blank them, so it
            // must be set before handleAccountMapData runs. The delete pass runs first, so the
            // flag is "using" during the normal pass.
            this.getPageCache().remove("handleFlag");
            this.getPageCache().put("handleFlag", "delete");
            handleAccountMapData(dym, accoutMapOfDelete, accountCol, orgNumber);
        }

        //处理启用状态的科目映射数据
        if (accoutMapOfUsing != null && accoutMapOfUsing.size() > 0) {
            this.getPageCache().remove("handleFlag");
            this.getPageCache().put("handleFlag", "using");
            handleAccountMapData(dym, accoutMapOfUsing, accountCol, orgNumber);
        }

    }

    /**
     * 科目映射 启用、删除时的业务处理
     */
    private void handleAccountMapData(DynamicObject dym, Set<DynamicObject> accountMap,
                                      DynamicObjectCollection accountCol, String org) {
        // Account members are loaded for every mapping in accountCol, not only this subset, so the
        // two maps cover any mapping passed in.
        DynamicObjectCollection dimCol = dym.getDynamicObjectCollection("entryentity");
        Set<Long> srcAccIds = accountCol.stream().
                map(e -> e.getLong("srcaccount.id")).collect(Collectors.toSet());
        DynamicObject[] srcAccCol = BusinessDataServiceHelper.load(srcAccIds.toArray(new Long[srcAccIds.size()]),
                BusinessDataServiceHelper.newDynamicObject("epm_accountmembertree").getDataEntityType());
        Map<Long, DynamicObject> srcAccMap = Stream.of(srcAccCol).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        Set<Long> tarAccIds = accountCol.stream().
                map(e -> e.getLong("trgaccount.id")).collect(Collectors.toSet());
        DynamicObject[] tarAccCol = BusinessDataServiceHelper.load(tarAccIds.toArray(new Long[tarAccIds.size()]),
                BusinessDataServiceHelper.newDynamicObject("epm_accountmembertree").getDataEntityType());
        Map<Long, DynamicObject> tarAccMap = Stream.of(tarAccCol).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        // Model cache for the model id kept in the page cache; dimension lists and member lookups
        // for both datasets come from it.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.parseLong(this.getPageCache().get("model")));
        //遍历科目
        for (DynamicObject dymAccount : accountMap) {
            StringBuilder msg = new StringBuilder();
            long srcAccountId = dymAccount.getLong("srcaccount.id");
            // Source and target accounts may belong to different datasets, so each side gets its
            // own dimension list.
            DynamicObject srcAccountDym = srcAccMap.get(srcAccountId);
            long srcDatasetId = srcAccountDym.getLong("dataset.id");
            List<Dimension> srcDimensionList = modelCache.getDimensionList(srcDatasetId);
            long tarAccountId = dymAccount.getLong("trgaccount.id");
            DynamicObject tarAccountDym = tarAccMap.get(tarAccountId);
            long tarDatasetId = tarAccountDym.getLong("dataset.id");
            List<Dimension> tarDimensionList = modelCache.getDimensionList(tarDatasetId);
            // Null means getSelectCommandInfo has already written a log record, for example for an
            // organization absent from the source Entity view or a dimension without data. The
            // account is skipped.
            Map<String, List<String>> srcInfoMap = getSelectCommandInfo(org, dimCol, modelCache, srcAccountDym, srcDimensionList, dymAccount);
            if (srcInfoMap == null) {
                continue;
            }
            // The period list holds the chosen periods that fall inside this mapping's start and
            // end dates. When none do, the else branch logs that the period is out of range.
            List<String> bgMembers = srcInfoMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            if (bgMembers.size() >= 1 && !bgMembers.isEmpty()) {
                dym.getLong("model.id");
                List<Dimension> srcDimensions = modelCache.getDimensionList(srcDatasetId);
                SelectCommandInfo queryInfo = new SelectCommandInfo();
                // Every source dimension becomes a query dimension. Only those with an entry in
                // srcInfoMap get a filter, so unfiltered dimensions are read across all their
                // members.
                for (Dimension dimension : srcDimensions) {
                    queryInfo.addDims(dimension.getNumber());
                    if (srcInfoMap.get(dimension.getNumber()) == null) {
                        continue;
                    }
                    queryInfo.addFilter(dimension.getNumber(), srcInfoMap.get(dimension.getNumber()).
                            toArray(new String[srcInfoMap.get(dimension.getNumber()).size()]));
                }
                queryInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
                //查询单元格
                List<IKDCell> cells = new ArrayList<>(10);
                Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(srcDatasetId);
                // The full ordered dimension list of the source dataset is set here.
                // getMapperCells relies on each cell's member numbers following the order of
                // getDimensionList for the same dataset.
                queryInfo.setDimensions(Arrays.asList(modelCache.getDimensionNums(srcDatasetId)));
                // The reader is closed by try-with-resources even if iteration fails; rows that
                // KDCell.of cannot turn into a cell are dropped.
                try (ShrekOlapReader srcReader = ShrekOlapServiceHelper.queryReader(modelCache.getModelobj(), dataSet, queryInfo, new LogStats(this.getClass().getSimpleName()))) {
                    while (srcReader.hasNext()) {
                        Object[] row = srcReader.next();
                        IKDCell cell = KDCell.of(row);
                        if (cell == null) {
                            continue;
                        }
                        cells.add(cell);
                    }
                }
                // With no source cells, a log record names both accounts and the mapping is
                // skipped without writing to the target.
                if (cells.isEmpty()) {
                    final String noSourceMsg = ResManager.loadKDString("当前科目映射下未找到源数据,", "EbDataUploadRecordPlugin_5", "epm-eb-formplugin", new Object[0]);
                    log.info(noSourceMsg);
                    msg.append(noSourceMsg);
                    msg.append(getSrcAccount()).append(dymAccount.getString("srcaccount.name"));
                    msg.append(getTrgAccount()).append(dymAccount.getString("trgaccount.name"));
                    addUploadLog(msg.toString(), "", "");
                    continue;
                }
                List<IKDCell> newCells = null;
                Map<String, Set<String>> tarInfoMap = Maps.newHashMapWithExpectedSize(srcInfoMap.size());
                try {
                    // A mapping failure is logged and rethrown, which ends the pool task. The
                    // remaining accounts, organizations, schemes and the lock step do not run, and
                    // progress stays where it was.
                    newCells = getMapperCells(tarDatasetId, modelCache, dimCol, dymAccount, srcDimensions, cells, tarDimensionList, tarInfoMap);
                } catch (Exception e) {
                    String s = ResManager.loadKDString("维度映射匹配报错:", "EbDataUploadRecordPlugin_6", "epm-eb-formplugin", new Object[0]);
                    log.error(s, e);
                    addUploadLog(s + e.getMessage(), "", "");
                    throw e;
                }
                // Zero mapped cells means every source cell failed a dimension rule in
                // getMapperCells; the source count is logged and nothing is saved.
                if (newCells == null || newCells.size() < 1) {
                    log.info("维度映射匹配失败，保存数为0");
                    msg.append(ResManager.loadKDString("维度映射匹配失败，保存数为0:", "EbDataUploadRecordPlugin_7", "epm-eb-formplugin", new Object[0]));
                    msg.append(getSrcAccount()).append(dymAccount.getString("srcaccount.name"));
                    msg.append(getTrgAccount()).append(dymAccount.getString("trgaccount.name"));
                    addUploadLog(msg.toString(), String.valueOf(cells.size()), "");
                    continue;
                }
                //保存OLAP
                saveToOlap(tarDatasetId, newCells, modelCache);

                // msg is empty on this path, so the record is saved with an empty description,
                // status "1" and the source and mapped cell counts. saveToOlap has already written
                // its own error record if saving failed.
                addUploadLog((msg == null ? ResManager.loadKDString("上传完成", "EbDataUploadRecordPlugin_8", "epm-eb-formplugin", new Object[0]) : msg.toString()), String.valueOf(cells.size()), String.valueOf(newCells.size()));
            } else {
                // Reached when no chosen period falls within the account mapping's date range.
                msg.append(ResManager.loadKDString("预算期间不在有效时间范围内:", "EbDataUploadRecordPlugin_4", "epm-eb-formplugin", new Object[0]));
                msg.append(getSrcAccount()).append(dymAccount.getString("srcaccount.name"));
                msg.append(getTrgAccount()).append(dymAccount.getString("trgaccount.name"));
                log.info(msg.toString());
                addUploadLog(msg.toString(), "", "");
            }
        }
    }


    /**
     * 体系内上传是否锁定数据
     */
    private boolean isLock() {
        // Unboxes the islock checkbox value, so the field must hold a Boolean.
        return (boolean) this.getModel().getValue("islock");
    }

    private String getSrcAccount() {
        return ResManager.loadKDString("源科目:", "EbDataUploadRecordPlugin_9", "epm-eb-formplugin", new Object[0]);
    }

    private String getTrgAccount() {
        return ResManager.loadKDString("目标科目:", "EbDataUploadRecordPlugin_10", "epm-eb-formplugin", new Object[0]);
    }

    private void saveToOlap(long tarDatasetId, List<IKDCell> newCells, IModelCacheHelper tarModelCache) {
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-dataUploadRecord");
        stats.addInfo("data_size:" + newCells.size());

        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(tarDatasetId);
        // The writer uses the target dataset's dimension numbers, so each cell's member array must
        // follow that dataset's order; getMapperCells builds it from the target dimension list.
        try (IShrekSave shrekOlapSave = ShrekOlapServiceHelper.saveData(tarModelCache.getModelobj(), dataSet,
                tarModelCache.getDimensionNums(tarDatasetId), ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
            for (IKDCell cell : newCells) {
                String[] numbers = cell.getMeta().getNumber();
                shrekOlapSave.add(numbers, cell.getValue().getValue());
            }
        } catch (Exception e) {
            // Save errors are logged and recorded but not rethrown, so handleAccountMapData goes
            // on and still writes its completion record for this account.
            String s = ResManager.loadKDString("数据上传保存报错", "EbDataUploadRecordPlugin_11", "epm-eb-formplugin", new Object[0]);
            log.error(s + e.getMessage(), e);
            addUploadLog(s + e.getMessage(), "", String.valueOf(newCells.size()));
        }
    }

    private List<IKDCell> getMapperCells(long tarDatasetId, IModelCacheHelper modelCache, DynamicObjectCollection dimCol, DynamicObject dymAccount, List<Dimension> srcDimensions, List<IKDCell> cells, List<Dimension> tarDimensionList, Map<String, Set<String>> tarInfoMap) {
        // Mapping rows are keyed by source dimension number but looked up below with target
        // dimension numbers. The custom-dimension rule therefore finds a row only when its source
        // and target dimensions share a number.
        Map<String, DynamicObject> srcDimNumberMap = dimCol.stream().collect(Collectors.toMap(e -> e.getString("srcdimnumber"), e -> e, (v1, v2) -> v1));
        // Rows with a blank source member: their target dimensions get a member list in tarMbrMap
        // and a default member in lackDimMap.
        Set<DynamicObject> emptyCfgList = dimCol.stream().filter(e -> StringUtils.isBlank(e.getString("srcdimmemnumber"))).collect(Collectors.toSet());

        List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(tarDatasetId);
        // View ids per target dimension number, used to read members from the view the target
        // dataset uses.
        Map<String, Long> viewMap = dimensions.stream().collect(Collectors.toMap(e -> e.getNumber(), e -> e.getViewId()));

        Map<String, List<Member>> tarMbrMap = new HashMap<>(16);
        Map<String, String> lackDimMap = new HashMap<>(16);
        for (DynamicObject cfg : emptyCfgList) {
            String tarDimNumber = cfg.getString("trgdimnumber");
            lackDimMap.put(tarDimNumber, cfg.getString("trgdimmemnumber"));
            List<Member> members = modelCache.getMembers(viewMap.get(cfg.getString("trgdimnumber")), tarDimNumber);
            tarMbrMap.put(tarDimNumber, members);
        }
        List<IKDCell> newCells = new ArrayList<>(cells.size());
        // Each source cell either becomes one target cell or is dropped as a whole when any target
        // dimension cannot be resolved.
        for (IKDCell cell : cells) {
            Map<String, String> srcFieldMap = new HashMap<>(16);
            String[] number = cell.getMeta().getNumber();
            // Cell member numbers are positional: position i belongs to srcDimensions.get(i).
            for (int i = 0; i < srcDimensions.size(); i++) {
                srcFieldMap.put(srcDimensions.get(i).getNumber(), number[i]);
            }
            List<String> memberNumberList = new ArrayList<>(tarDimensionList.size());
            boolean flag = true;
            for (Dimension dimension : tarDimensionList) {
                String tarDimNumber = dimension.getNumber();
                String srcMemberNumber = srcFieldMap.get(tarDimNumber);
                // When the target dimension is absent from the source cell, it gets the target
                // member of a blank-source mapping row if one is set, and otherwise the
                // dimension's none member.
                if (StringUtils.isBlank(srcMemberNumber)) {
                    String tarMemberNumber = lackDimMap.get(tarDimNumber);
                    if (StringUtils.isNotBlank(tarMemberNumber)) {
                        memberNumberList.add(tarMemberNumber);
                    } else {
                        String NoneNumber = (dimension.getNoneNumber());
                        memberNumberList.add(NoneNumber);
                    }
                    continue;
                }

                //如果是科目,直接取启用的科目
                if (StringUtils.equals(SysDimensionEnum.Account.getNumber(), tarDimNumber)) {
                    memberNumberList.add(dymAccount.getString("trgaccount.number"));
                    continue;
                }
                //如果是组织,直接取源组织成员编码
                if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), tarDimNumber)) {
                    memberNumberList.add(srcMemberNumber);
                    continue;
                }
                //如果是预算期间，源对目标的预算期间成员
                if (StringUtils.equals(SysDimensionEnum.BudgetPeriod.getNumber(), tarDimNumber)) {
                    memberNumberList.add(srcMemberNumber);
                    continue;
                }
                //如果是指标,直接取源指标成员
                if (StringUtils.equals(SysDimensionEnum.Metric.getNumber(), tarDimNumber)) {
                    memberNumberList.add(srcMemberNumber);
                    continue;
                }
                // Any other dimension without a mapping row drops the cell.
                DynamicObject dimMap = srcDimNumberMap.get(tarDimNumber);
                if (dimMap == null) {
                    flag = false;
                    break;
                }
                String srcdimmemnumber = dimMap.getString("srcdimmemnumber");
                String trgdimnumber = dimMap.getString("trgdimnumber");
                String trgdimmemnumber = dimMap.getString("trgdimmemnumber");
                dimMap.getString("trgdimmembertype");
                // A fixed source member on the row maps to the row's fixed target member. For
                // example, source member V1 configured to target V2 writes V2; the source query
                // already limited this dimension to V1.
                if (!StringUtils.isBlank(srcdimmemnumber)) {
                    memberNumberList.add(trgdimmemnumber);
                    continue;
                }
                // 判断目标维度下是否存在源编码对应成员
                Member trgMember = modelCache.getMember(trgdimnumber, viewMap.get(trgdimnumber), srcMemberNumber);
                List<Member> members = (List) tarMbrMap.get(trgdimnumber);
                boolean isContain = members.stream().anyMatch(e -> e.getNumber().equals(srcMemberNumber));
                if (isContain && trgMember.isLeaf()) {
                    memberNumberList.add(srcMemberNumber);
                } else {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                String[] members = memberNumberList.toArray(new String[memberNumberList.size()]);
                IKDCell newCell = KDCell.of(members);
                newCell.setValue(cell.getValue());
                // For deleted mappings handleFlag is "delete", so the mapped cell carries no
                // value.
                if ("delete".equals(this.getPageCache().get("handleFlag"))) {
                    newCell.setValue(null);
                }
                newCells.add(newCell);
                srcFieldMap.clear();
            }
        }
        return newCells;
    }

    private Map<String, List<String>> getSelectCommandInfo(String org1, DynamicObjectCollection
            dimCol, IModelCacheHelper modelCache, DynamicObject srcAccountDym, List<Dimension> srcDimensionList, DynamicObject dymAccount) {
        // The first mapping row wins per source dimension number. The Version row must exist,
        // because it is read without a null check.
        Map<String, DynamicObject> srcDimNumberMap = dimCol.stream().collect(Collectors.toMap(e -> e.getString("srcdimnumber"), e -> e, (v1, v2) -> v1));
        long srcDatasetId = srcAccountDym.getLong("dataset.id");
        List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(srcDatasetId);
        Map<String, Long> viewMap = dimensions.stream().collect(Collectors.toMap(e -> e.getNumber(), e -> e.getViewId()));
        //过滤版本组合的版本成员
        List<Member> VersionMembers = modelCache.getMembers(viewMap.get(SysDimensionEnum.Version.getNumber()), SysDimensionEnum.Version.getNumber());
        Set<Long> VersionMemberIds = new HashSet<>(16);
        String versionNum = srcDimNumberMap.get(SysDimensionEnum.Version.getNumber()).getString("srcdimmemnumber");
        if (StringUtils.isEmpty(versionNum)) {
            VersionMemberIds = VersionMembers.stream().map(BaseCache::getId).collect(Collectors.toSet());
        } else {
            VersionMemberIds.add(modelCache.getMember(SysDimensionEnum.Version.getNumber(), versionNum).getId());
        }

        Map<String, List<String>> srcDimAndMemMap = new HashMap<>(16);
        for (Dimension dim : srcDimensionList) {
            // These four dimensions get fixed filters after the loop; dimensions without a mapping
            // row get no filter at all.
            if (SysDimensionEnum.Entity.getNumber().equals(dim.getNumber()) ||
                    (SysDimensionEnum.Account.getNumber().equals(dim.getNumber())
                            || SysDimensionEnum.BudgetPeriod.getNumber().equals(dim.getNumber()))
                            || SysDimensionEnum.Metric.getNumber().equals(dim.getNumber())) {
                continue;
            }
            DynamicObject dymDimMap = srcDimNumberMap.get(dim.getNumber());
            if (dymDimMap == null) {
                continue;
            }
            String srcdimnumber = dymDimMap.getString("srcdimnumber");
            String srcdimmemnumber = dymDimMap.getString("srcdimmemnumber");
            List<String> memList = new ArrayList<>(1);
            // With a blank source member, only members that have data under the chosen versions
            // are used. If none do, a log record is written and null makes the caller skip this
            // account.
            if (StringUtils.isEmpty(srcdimmemnumber)) {
                List<Member> members = modelCache.getMembers(viewMap.get(srcdimnumber), srcdimnumber);
                Set<Long> memberIds = members.stream().map(BaseCache::getId).collect(Collectors.toSet());
                //过滤出源有数据的成员
                Set<Long> memberNums = OlapTableUtils.filterMemberId(Long.parseLong(this.getPageCache().get("model")), srcDatasetId, dim, memberIds, VersionMemberIds);
                if (memberNums == null || memberNums.size() < 1) {
                    String s = ResManager.loadResFormat("源成员组合下没有数据科目：%1维度：%2", "EbDataUploadRecordPlugin_22", "epm-eb-formplugin", new Object[]{dymAccount.getString("srcaccount.name"), srcdimnumber});
                    addUploadLog(s, "", "");
                    return null;
                }
                List<String> memberNumbers = new ArrayList<>(memberNums.size());
                for (Long memId : memberNums) {
                    memberNumbers.add(modelCache.getMember(srcdimnumber, memId).getNumber());
                }
                srcDimAndMemMap.put(srcdimnumber, memberNumbers);
            } else {
                // With a fixed source member, the filter is that single member.
                memList.add(srcdimmemnumber);
                srcDimAndMemMap.put(srcdimnumber, memList);
            }
        }

        //组织
        List<String> entityList = new ArrayList<>(1);
        // The organization must exist in the source dataset's Entity view; otherwise the account
        // is skipped with a log record.
        Member entityMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewMap.get(SysDimensionEnum.Entity.getNumber()), org1);
        if (entityMember == null) {
            String s = ResManager.loadResFormat("源成员没有当前组织：%1", "EbDataUploadRecordPlugin_21", "epm-eb-formplugin", new Object[]{org1});
            addUploadLog(s, "", "");
            return null;
        }
        entityList.add(org1);
        srcDimAndMemMap.put(SysDimensionEnum.Entity.getNumber(), entityList);
        //科目
        List<String> accountList = new ArrayList<>(1);
        accountList.add(srcAccountDym.getString("number"));
        srcDimAndMemMap.put(SysDimensionEnum.Account.getNumber(), accountList);
        //预算期间
        List<String> budgetperiod = SerializationUtils.fromJsonString(this.getPageCache().get("budgetperiod"), List.class);
        List<String> bgFilterList = new ArrayList<>(budgetperiod.size());
        bgFilterList = getBudgetperiodList(budgetperiod, dymAccount);
        srcDimAndMemMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), bgFilterList);

        //指标 取所有的指标
        List<String> metricNumbers = modelCache.getMembers(SysDimensionEnum.Metric.getNumber()).
                stream().
                map(BaseCache::getNumber).collect(Collectors.toList());
        srcDimAndMemMap.put(SysDimensionEnum.Metric.getNumber(), metricNumbers);
        return srcDimAndMemMap;
    }

    /**
     * Builds the target-side filter for one account mapping and asks OLAP whether any cell exists
     * there; returns true when at least one cell comes back.
     */
    private boolean getSelectTrgCommandInfo(String org1, DynamicObjectCollection
            dimCol, DynamicObject dymAccount, Map<Long, DynamicObject> tarAccMap) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.parseLong(this.getPageCache().get("model")));
        long trgAccountId = dymAccount.getLong("trgaccount.id");
        DynamicObject trgAccountDym = tarAccMap.get(trgAccountId);
        long trgDatasetId = trgAccountDym.getLong("dataset.id");
        List<Dimension> trgDimensionList = modelCache.getDimensionList(trgDatasetId);
        // Here mapping rows are keyed by target dimension number, and the Version row is read for
        // its target member.
        Map<String, DynamicObject> trgDimNumberMap = dimCol.stream().collect(Collectors.toMap(e1 -> e1.getString("trgdimnumber"), e1 -> e1, (v1, v2) -> v1));

        Map<String, List<String>> trgDimAndMemMap = new HashMap<>(16);
        List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(trgDatasetId);
        Map<String, Long> viewMap = dimensions.stream().collect(Collectors.toMap(e -> e.getNumber(), e -> e.getViewId()));
        //过滤版本组合的版本成员
        List<Member> VersionMembers = modelCache.getMembers(viewMap.get(SysDimensionEnum.Version.getNumber()), SysDimensionEnum.Version.getNumber());
        Set<Long> VersionMemberIds = new HashSet<>(16);
        String versionMemNum = trgDimNumberMap.get(SysDimensionEnum.Version.getNumber()).getString("trgdimmemnumber");
        if (StringUtils.isEmpty(versionMemNum)) {
            VersionMemberIds = VersionMembers.stream().map(BaseCache::getId).collect(Collectors.toSet());
        } else {
            VersionMemberIds.add(modelCache.getMember(SysDimensionEnum.Version.getNumber(), versionMemNum).getId());
        }
        // Same exclusions as the source side. A blank target member is narrowed to members with
        // data, and when none have data the method returns false with a log record that uses the
        // source-side message text.
        for (Dimension dim : trgDimensionList) {
            if (SysDimensionEnum.Entity.getNumber().equals(dim.getNumber()) ||
                    (SysDimensionEnum.Account.getNumber().equals(dim.getNumber())
                            || SysDimensionEnum.BudgetPeriod.getNumber().equals(dim.getNumber()))
                            || SysDimensionEnum.Metric.getNumber().equals(dim.getNumber())) {
                continue;
            }
            DynamicObject dymDimMap = trgDimNumberMap.get(dim.getNumber());
            if (dymDimMap == null) {
                continue;
            }
            String trgdimnumber = dymDimMap.getString("trgdimnumber");
            String trgdimmemnumber = dymDimMap.getString("trgdimmemnumber");
            List<String> memList = new ArrayList<>(1);
            if (StringUtils.isEmpty(trgdimmemnumber)) {
                // Members are read without a view id here, unlike the source side.
                List<Member> members = modelCache.getMembers(trgdimnumber);
                Set<Long> memberIds = members.stream().map(BaseCache::getId).collect(Collectors.toSet());
                //过滤出目标有数据的成员
                Set<Long> memberNums = OlapTableUtils.filterMemberId(Long.parseLong(this.getPageCache().get("model")), trgDatasetId, dim, memberIds, VersionMemberIds);
                if (memberNums == null || memberNums.size() < 1) {
                    String s = ResManager.loadResFormat("源成员组合下没有数据科目：%1维度：%2", "EbDataUploadRecordPlugin_22", "epm-eb-formplugin", new Object[]{dymAccount.getString("trgaccount.name"), trgdimnumber});
                    addUploadLog(s, "", "");
                    return false;
                }
                List<String> memberNumbers = new ArrayList<>(memberNums.size());
                for (Long memId : memberNums) {
                    memberNumbers.add(modelCache.getMember(trgdimnumber, memId).getNumber());
                }
                trgDimAndMemMap.put(trgdimnumber, memberNumbers);
            } else {
                memList.add(trgdimmemnumber);
                trgDimAndMemMap.put(trgdimnumber, memList);
            }
        }

        //组织
        List<String> entityList = new ArrayList<>(1);
        // The organization is not checked against the target Entity view, and budget periods are
        // used as cached, without the account's date range.
        entityList.add(org1);
        trgDimAndMemMap.put(SysDimensionEnum.Entity.getNumber(), entityList);
        //科目
        List<String> accountList = new ArrayList<>(1);
        accountList.add(trgAccountDym.getString("number"));
        trgDimAndMemMap.put(SysDimensionEnum.Account.getNumber(), accountList);
        //预算期间
        List<String> budgetperiod = SerializationUtils.fromJsonString(this.getPageCache().get("budgetperiod"), List.class);
        trgDimAndMemMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), budgetperiod);
        //指标
        List<String> metricList = new ArrayList<>(1);
        // Only Metric members with no children are used, unlike the source side, which takes all
        // of them.
        List<Member> members = modelCache.getMembers(SysDimensionEnum.Metric.getNumber()).
                stream().filter(e1 -> e1.getChildren().size() == 0).collect(Collectors.toList());
        members.forEach(e1 -> metricList.add(e1.getNumber()));
        trgDimAndMemMap.put(SysDimensionEnum.Metric.getNumber(), metricList);
        // selectCommandInfo
        List<Dimension> allDimension = modelCache.getDimensionList(trgDatasetId);
        SelectCommandInfo trgQueryInfo = new SelectCommandInfo();
        // Every target dimension is a query dimension; only those in trgDimAndMemMap are filtered.
        for (Dimension dimension : allDimension) {
            trgQueryInfo.addDims(dimension.getNumber());
            // 当前维度的明细
            if (trgDimAndMemMap.get(dimension.getNumber()) == null) {
                continue;
            }

            trgQueryInfo.addFilter(dimension.getNumber(), trgDimAndMemMap.get(dimension.getNumber()).
                    toArray(new String[trgDimAndMemMap.get(dimension.getNumber()).size()]));
        }
        trgQueryInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // The request needs the business model that owns the target dataset.
        Long busModelId = DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(trgDatasetId);
        IKDOlapRequest request = KDOlapRequestUtils.of(modelCache, Long.parseLong(this.getPageCache().get("model")),
                busModelId, trgDatasetId, trgQueryInfo, null);
        //查询数据
        List<IKDCell> cells = null;
        // A failed OLAP call is logged and rethrown as KDBizException. This runs on the UI thread
        // during handelUpload, so the click ends with that error.
        try {
            cells = new OlapServiceCaller().get(request);
        } catch (Exception e) {
            log.error("数据上传：调用get接口失败", e);
            addUploadLog(ResManager.loadResFormat("调用get接口失败:%1", "EbDataUploadRecordPlugin_15", "epm-eb-formplugin", new Object[]{e.getMessage()}), "", "");
            throw new KDBizException(ResManager.loadResFormat("调用get接口失败:%1", "EbDataUploadRecordPlugin_15", "epm-eb-formplugin", new Object[]{e.getMessage()}));
        }
        return cells.size() > 0;

    }

    //判断组织、预算期间是否选中
    private boolean checkIsSeleEntity(DynamicObjectCollection entryList) {
        //判断预算期间
        boolean sele = true;
        // Budget periods are checked once for the whole form. Organizations are checked per entry
        // row by their display text, and the first empty row stops the check.
        String budgetperiod = this.getPageCache().get("budgetperiod");
        if (StringUtils.isEmpty(budgetperiod)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择预算期间", "EbDataUploadRecordPlugin_16", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        //判断组织
        for (DynamicObject dynamicObject : entryList) {
            String orgtext = dynamicObject.getString("orgtext");
            if (StringUtils.isEmpty(orgtext)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择组织", "EbDataUploadRecordPlugin_17", "epm-eb-formplugin", new Object[0]));
                sele = false;
                break;
            }
        }
        return sele;
    }

    /**
     * 添加日志
     */
    private void addUploadLog(String msg, String srcCellNums, String trgCellNums) {
        // Context comes from the page cache. schemeNumber, schemeName and orgId are set only by
        // execute, so records written during the pre-upload check carry whatever those keys last
        // held.
        String budgetperiod = this.getPageCache().get("budgetperiod");
        String orgId = this.getPageCache().get("orgId");
        DynamicObject logDetail = BusinessDataServiceHelper.newDynamicObject("eb_datauploadlog");
        logDetail.set("number", this.getPageCache().get("schemeNumber"));
        logDetail.set("name", this.getPageCache().get("schemeName"));
        logDetail.set("uploaduser", UserUtils.getUserId());
        logDetail.set("uploaddate", new Date());
        logDetail.set("entity", orgId);
        logDetail.set("description", msg);
        logDetail.set("model", this.getPageCache().get("model"));
        logDetail.set("budgetperiod", budgetperiod);
        logDetail.set("srctotal", srcCellNums);
        logDetail.set("totalmapping", trgCellNums);
        // Status is "1" for an empty message and "2" otherwise; each call saves one record at
        // once.
        if (StringUtils.isEmpty(msg)) {
            logDetail.set("uploadstatus", "1");
        } else {
            logDetail.set("uploadstatus", "2");
        }
        List<DynamicObject> logDocs = new ArrayList<>(16);
        logDocs.add(logDetail);
        SaveServiceHelper.save(logDocs.toArray(new DynamicObject[logDocs.size()]));

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Only the overwrite confirmation is handled here; the upload starts without setting
        // executeFlag.
        if ("confirmUpLoad".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            //确认上传
            startDataUpLoad();
        }
    }

    //获取方案ids
    private List<Long> getSchemeIds(DynamicObjectCollection sckemeObjects) {
        // Keeps entry order and duplicates; execute maps the loaded schemes back by id.
        List<Long> schemeList = new ArrayList<>(sckemeObjects.size());
        for (DynamicObject doc : sckemeObjects) {
            Long schemeId = doc.getLong("schemeid");
            schemeList.add(schemeId);
        }
        return schemeList;
    }

    /***
     * 获取科目配置的预算期间
     */
    private List<String> getBudgetperiodList(List<String> budgetperiod, DynamicObject dymAccount) {
        // Keeps the chosen periods that fall within the mapping's start and end periods, comparing
        // year*100+month.
        List<String> bgFilterList = new ArrayList<>(budgetperiod.size());
        int startYear;
        int startMonth;
        int endYear;
        int endMonth;
        int uploadYear;
        int uploadMonth;
        for (String date : budgetperiod) {
            String startDate = dymAccount.getString("startdate.number");
            // Parsing expects numbers shaped like XX2024.X03. The year is the first part after its
            // first two characters, and the month is the second part after its first character, so
            // that example gives the key 202403. The start period is parsed without a null check.
            startYear = Integer.parseInt(startDate.split("\\.")[0].substring(2));
            startMonth = Integer.parseInt(startDate.split("\\.")[1].substring(1));
            String endDate = dymAccount.getString("enddate.number");
            endYear = 0;
            endMonth = 0;

            uploadYear = Integer.parseInt(date.split("\\.")[0].substring(2));
            uploadMonth = Integer.parseInt(date.split("\\.")[1].substring(1));
            // A null end period leaves the range open. Example: start 202401 and end 202406 keep
            // 202403 and drop 202407.
            if (endDate != null) {
                endYear = Integer.parseInt(endDate.split("\\.")[0].substring(2));
                endMonth = Integer.parseInt(endDate.split("\\.")[1].substring(1));
                //判断是否在区间内
                if (uploadYear * 100 + uploadMonth >= startYear * 100 + startMonth &&
                        uploadYear * 100 + uploadMonth <= endYear * 100 + endMonth) {
                    bgFilterList.add(date);
                }
            } else if (endDate == null &&
                    uploadYear * 100 + uploadMonth >= startYear * 100 + startMonth) {
                bgFilterList.add(date);
            }
        }
        return bgFilterList;
    }

    @Override
    public void onProgress(ProgressEvent e) {
        // Called by progress bar polls; it reads only the page cache values written by the pool
        // thread.
        String startProgress = this.getPageCache().get(CACHEKEY_STARTPROPGRESS);
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(startProgress)) {
            return;
        }
        // Defaults to 1 when no value is cached yet.
        int progress = 1;
        String cacheProgress = this.getPageCache().get(CACHEKEY_PROGRESS);
        String text = ResManager.loadKDString("执行中", "EbDataUploadRecordPlugin_2", "epm-eb-formplugin", new Object[0]);
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(cacheProgress)) {
            progress = Integer.parseInt(cacheProgress);
        }
        ProgressBar progressBar = this.getControl(CTRL_KEY_PROGRESSBAR);

        e.setProgress(progress);
        // At 100 the bar stops and the start flag becomes "false", so later polls return at the
        // first check and the success tip appears once.
        if (progress >= 100) {
            text = ResManager.loadKDString("执行完成", "EbDataUploadRecordPlugin_3", "epm-eb-formplugin", new Object[0]);
            if (this.getPageCache().get(CACHEKEY_MSG) != null) {
                this.getView().showTipNotification(this.getPageCache().get(CACHEKEY_MSG));
            }
            progressBar.stop();
            e.setText(text);
            progressBar.stop();
            this.getPageCache().put(CACHEKEY_STARTPROPGRESS, "false");
            this.getView().showSuccessNotification(ResManager.loadKDString("执行完成", "EbDataUploadRecordPlugin_3", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * 检查维度是否发生变化
     */
    private Boolean chechDimIsAddOrDelete() {
        // Compares each scheme's dimension mappings with the dimensions now in its source and
        // target business models; returns true after showing a tip when they differ.
        DynamicObjectCollection sckemeObjects = this.getModel().getEntryEntity("entryentity");
        List<Long> schemeIds = sckemeObjects.stream().map(e -> e.getLong("schemeid")).collect(Collectors.toList());
        DynamicObject[] schemeArry = BusinessDataServiceHelper.load(schemeIds.toArray(new Long[schemeIds.size()]),
                BusinessDataServiceHelper.newDynamicObject("eb_datauploadscheme").getDataEntityType());
        Map<Long, DynamicObject> schemeMap = Stream.of(schemeArry).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        Boolean isDimChange = Boolean.FALSE;
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.parseLong(this.getPageCache().get("model")));

        for (Long schemeid : schemeIds) {
            DynamicObject schemeDoc = schemeMap.get(schemeid);
            //源业务模型下的维度
            Long srcBusinessModelId = schemeDoc.getLong("srcbusinessmodel.id");
            // Dimension ids across all datasets of the source business model; the target side is
            // built the same way.
            List<Long> srcDataSets = instance.queryDataSetIds(srcBusinessModelId);
            Set<Long> srcDims = instance.queryDimId(srcDataSets);
            //目标业务模型下的维度
            Long trgBusinessModelId = schemeDoc.getLong("trgbusinessmodel.id");
            List<Long> trgDataSets = instance.queryDataSetIds(trgBusinessModelId);
            Set<Long> trgDims = instance.queryDimId(trgDataSets);
            //方案中源维度和目标维度对应的映射关系
            DynamicObjectCollection dimsMapping = schemeDoc.getDynamicObjectCollection("entryentity");
            for (DynamicObject dimEntry : dimsMapping) {
                String srcDimNumber = dimEntry.getString("srcdimnumber");
                String trgDimNumber = dimEntry.getString("trgdimnumber");
                //判断既映射源维度是否依然在源业务模型下
                if (StringUtils.isNotEmpty(srcDimNumber) && (!srcDims.contains(modelCache.getDimension(srcDimNumber).getId()))) {
                    this.getView().showTipNotification(ResManager.loadResFormat("方案编码为：%1的源维度发生变化，请重新配置方案", "EbDataUploadRecordPlugin_19", "epm-eb-formplugin", new Object[]{schemeDoc.getString("number")}));
                    isDimChange = Boolean.TRUE;
                    break;
                }
                //判断既映射目标维度是否依然在目标业务模型下
                if (StringUtils.isNotEmpty(trgDimNumber) && (!trgDims.contains(modelCache.getDimension(trgDimNumber).getId()))) {
                    this.getView().showTipNotification(ResManager.loadResFormat("方案编码为：%1的目标维度发生变化，请重新配置方案", "EbDataUploadRecordPlugin_20", "epm-eb-formplugin", new Object[]{schemeDoc.getString("number")}));
                    isDimChange = Boolean.TRUE;
                    break;
                }
            }
            if (isDimChange.equals(Boolean.FALSE)) {
                //获取有映射关系的源维度
                List<DynamicObject> srcdimnumber = dimsMapping.stream().filter(e -> StringUtils.isNotEmpty(e.getString("srcdimnumber"))).collect(Collectors.toList());
                // Count rule: the mapping rows may leave out at most three of the business model's
                // dimensions. Example: 10 source dimensions need at least 7 rows with a source
                // number; 6 marks the scheme as changed and ends the whole check.
                if (srcDims.size() - 3 > srcdimnumber.size()) {
                    this.getView().showTipNotification(ResManager.loadResFormat("方案编码为：%1的源维度发生变化，请重新配置方案", "EbDataUploadRecordPlugin_19", "epm-eb-formplugin", new Object[]{schemeDoc.getString("number")}));
                    isDimChange = Boolean.TRUE;
                    break;
                }
                List<DynamicObject> trgdimnumber = dimsMapping.stream().filter(e -> StringUtils.isNotEmpty(e.getString("trgdimnumber"))).collect(Collectors.toList());
                if (trgDims.size() - 3 > trgdimnumber.size()) {
                    this.getView().showTipNotification(ResManager.loadResFormat("方案编码为：%1的目标维度发生变化，请重新配置方案", "EbDataUploadRecordPlugin_20", "epm-eb-formplugin", new Object[]{schemeDoc.getString("number")}));
                    isDimChange = Boolean.TRUE;
                    break;
                }
            }
        }
        return isDimChange;
    }

    @Override
    public Long getModelId() {
        // The model field holds the reference set from the model id in afterCreateNewData.
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        return model.getLong("id");
    }

}
