/*
 * Runs a saved version-copy scheme from a form. It fills the form from the scheme, checks the
 * inputs and whether the target version already holds OLAP data, can clear that data, and then
 * copies cells from the source version and audit-trail members to the target ones, dataset by
 * dataset, through OLAP compute commands. start() drives the checks, confirmCallBack resumes after
 * the overwrite prompt, and beginExecute hands execute() to a background thread. That thread and
 * the UI share only the page cache (progress percent, record id, failure message), which
 * onProgress polls to move the bar; an eb_versioncopyrecord row is saved repeatedly as a heartbeat
 * and reread to detect cancellation. When a memberMap parameter is passed, the form runs in a
 * validation mode that starts by itself, limits entities to the passed members and returns the
 * outcome to its parent.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implements ProgresssListener so the progress bar control polls onProgress, which is how the
 * background copy reports to the page without touching UI controls itself.
 */
public class VersionCopyExecutePlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Property list for the scheme load in getSchemeDynamicObject. The scheme object used across
     * this class comes from that load, so entry fields read later, such as ent_datatype.datatype,
     * ent_period.period, the trial entries, businessmodel and orgview, are among these.
     */
    private final String SELECT_FILEDS = "schemetype,schemename,effectivedate,expirationdate,businessmodel,srcversion,ent_srctrial,ent_srctrial.srctrial,tarversion,ent_tartrial,ent_tartrial.tartrial,datalock,schemenum,"
            + "billstatus,model,ent_period,ent_period.period,ent_datatype,ent_datatype.datatype,orgview";


    private static final String[] DIMARRAY = {SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.Version.getNumber()};

    /**
     * Display fields that createNewData makes read-only in normal mode; setDefauleValue fills them
     * from the scheme.
     */
    private static final String[] TEXT_FILEDS = {"schemenum", "schemename", "datatypename", "periodname", "srcversion",
            "srctrialname", "tarversion", "tartrialname"};

    private static final String SCHEME_NUM = "schemenum";

    private static final String SCHEME_NAME = "schemename";

    private static final String DATA_TYPE_NAME = "datatypename";

    private static final String PERIOD_NAME = "periodname";

    private static final String SRC_VERSION = "srcversion";

    private static final String SRC_VERSION_ID = "srcversionid";

    private static final String SRC_TRIAL_NAME = "srctrialname";

    private static final String TAR_VERSION = "tarversion";

    private static final String TAR_VERSION_ID = "tarversionid";

    private static final String TAR_TRIAL_NAME = "tartrialname";

    private static final String EXECUTE_BTN = "execute";

    private static final String BIZ_MODEL = "bizmodel";

    private static final String DATA_TYPE = "datatype";

    private static final String PERIOD = "period";

    private static final String SRC_TRIAL_ENT = "src_trial_ent";

    private static final String DIM_TRIAL_SRC = "dim_trial_src";

    private static final String TAR_TRIAL_ENT = "tar_trial_ent";

    private static final String DIM_TRIAL_TAR = "dim_trial_tar";

    private static final String DYNAMIC_DATA = "dynamicdata";

    /**
     * Measured in seconds. checkVersionCopyRunning treats an executing record whose lasttime is at
     * least this old as timed out and lets a new run start.
     */
    private static final int HEART_RATE = 1200;//20分钟

    /**
     * Sentinel that checkOlapData returns when target cells exist; start() compares against it to
     * choose between an overwrite prompt and a plain tip.
     */
    private static final String FLAG_MSG = "existOlapData";

    private static final String PROGRESS_PAGE = "progresspage";

    /**
     * Page-cache key for the overall percent, written by the background thread as a double string
     * such as "37.5" and read by onProgress.
     */
    private static final String CACHEKEY_PROGRESS = "cache_progress";

    /**
     * Chunk sizes for execute. Each entity chunk paired with each account chunk becomes one
     * compute command, so 25 entities and 120 accounts give 3 entity chunks times 3 account
     * chunks, which is 9 commands.
     */
    private static final int ORG_MEMBERNUM = 10;

    private static final int ACCOUNT_MEMBERNUM = 50;

    /**
     * Chunk sizes used only by checkOlapData to read existing target cells in pieces of 50
     * entities by 50 accounts.
     */
    private static final int CHECK_ORG_MEMBERNUM = 50;

    private static final int CHECK_ACCOUNT_MEMBERNUM = 50;

    private static final String FLEXPANNELAP = "flexpanelap";

    private static final String FLEXPANNELAP1 = "flexpanelap1";

    private static final String FLEXPANNELAP2 = "flexpanelap2";

    private static final String FLEXPANNELAP9 = "flexpanelap9";

    private static final String FLEXPANNELAP111 = "flexpanelap111";

    private static final String FLEXPANNELAP9112 = "flexpanelap112";

    private static final String BACK_RUN = "buttonap1";

    private static final String CLOSE = "close";

    private static final String PROGRESS = "progressbarap";
    /**
     * execute stores the record id under this key so the background thread's error handler can
     * mark the record failed; saveExecuteLog separately caches it under "recordId".
     */
    private static final String RECORD_ID = "recordid";
    /**
     * Set by saveExecuteLog on failure or cancel; onProgress returns it to the parent in
     * validation mode instead of the success marker.
     */
    private static final String FAIL_MSG = "failmessage";

    private static final Log log = LogFactory.getLog(VersionCopyExecutePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Registers the execute, back-run and close buttons, and attaches this plugin to the
        // progress bar so onProgress is called while it runs.
        super.registerListener(e);
        this.addClickListeners(new String[]{EXECUTE_BTN, BACK_RUN, CLOSE});
        ProgressBar progressBar = (ProgressBar) this.getControl(PROGRESS);
        progressBar.addProgressListener(this);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // A memberMap custom parameter switches the form into validation mode. The flag is kept in
        // the page cache because isFromValidation reads only that cache, not the parameter.
        String memberMap = (String) this.getView().getFormShowParameter().getCustomParam("memberMap");
        if (StringUtils.isNotEmpty(memberMap)) {
            this.getPageCache().put("memberMap", memberMap);
            this.getPageCache().put("isValidation", "true");
            // In validation mode the scheme panels are hidden and the progress panels shown; the
            // back-run button is hidden, so the user can only wait or close.
            this.getView().setVisible(false, FLEXPANNELAP, FLEXPANNELAP1, FLEXPANNELAP2, FLEXPANNELAP9);
            this.getView().setVisible(true, FLEXPANNELAP111, FLEXPANNELAP9112);
            this.getView().setVisible(false, "buttonap1");
            this.getView().setVisible(true, "close");
        } else {
            this.getView().setVisible(true, FLEXPANNELAP, FLEXPANNELAP1, FLEXPANNELAP2, FLEXPANNELAP9);
            this.getView().setVisible(false, FLEXPANNELAP111, FLEXPANNELAP9112);
            // Normal mode shows the scheme panels and locks the display fields, since they only
            // mirror the saved scheme.
            this.setViewEnable(TEXT_FILEDS);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Reads only the scheme's model using the pkid custom parameter; the model id is cached
        // under "model" before any default values are set.
        QFilter qFilter = new QFilter("id", "in", getView().getFormShowParameter().getCustomParam("pkid"));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_versioncopyscheme", "model", qFilter.toArray());
        String modelId = dynamicObject.getString("model");
        // Without a model the method shows a tip and stops, so no defaults are filled and
        // validation mode does not start on its own.
        if (StringUtils.isEmpty(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("体系不存在", "VersionCopyExecutePlugin_0", "epm-eb-formplugin"));
            return;
        }
        this.getPageCache().put("model", modelId);
        //初始化界面数据
        this.setDefauleValue();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The execute button runs the full check-and-copy flow; back-run asks for confirmation
        // first, and close simply closes the form.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (EXECUTE_BTN.equals(key)) {
            start();
        } else if (BACK_RUN.equals(key)) {
            this.getView().showConfirm(ResManager.loadKDString("是否关闭当前页面在后台运行，请确认。", "VersionCopyExecutePlugin_1", "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close_comfirm", this));
        } else if (CLOSE.equals(key)) {
            this.getView().close();
        }
    }

    @Override
    public void onProgress(ProgressEvent e) {
        // Called repeatedly by the progress bar. The cached percent is a double string, so "37.5"
        // becomes 37; a missing value counts as 0.
        String cacheProgress = this.getPageCache().get(CACHEKEY_PROGRESS);
        int progress = 0;
        if (StringUtils.isNotEmpty(cacheProgress)) {
            progress = Double.valueOf(cacheProgress).intValue();
        }
        // Values at or above 100 are clamped. saveExecuteLog writes 100 on failure or cancel, so
        // those cases also end here.
        if (progress >= 100) {
            progress = 100;
            this.getView().setVisible(false, "buttonap1");
            this.getView().setVisible(true, "close");
            // In validation mode the form reports back and closes: the cached failure message if
            // one exists, otherwise the fixed text "executesuccess".
            if (isFromValidation()) {
                String failMsg = this.getPageCache().get(FAIL_MSG);
                if (StringUtils.isNotEmpty(failMsg)) {
                    this.getView().returnDataToParent(failMsg);
                } else {
                    this.getView().returnDataToParent("executesuccess");
                }
                this.getView().close();
            }
        }
        e.setProgress(progress);
        // The percent label is updated on every poll, mirroring the value given to the progress
        // bar.
        Label label = (Label) this.getControl("percent");
        label.setText(progress + "%");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        // Only a Yes on the overwrite prompt starts the copy, with hasData set true so execute
        // clears the target first. A fresh entity is built because none was kept from start().
        if ("copy_comfirm".equals(key) && e.getResult().equals(MessageBoxResult.Yes)) {
            //开启版本复制
            VersionCopySchemeExecuteEntity versionCopyEntity = this.createViewsionCopyObj();
            beginExecute(versionCopyEntity, true);
        } else {
            // Any other callback or answer closes the form only in validation mode; in normal mode
            // nothing further happens here.
            if (isFromValidation()) {
                this.getView().close();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        ListSelectedRowCollection list = null;
        // The modal progress page opened by openCopyProgressPage comes back under PROGRESS_PAGE;
        // its return data is passed up unchanged and this form closes too.
        switch (key) {
            case PROGRESS_PAGE:
                this.getView().returnDataToParent(evt.getReturnData());
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 开启版本复制
     */
    private void beginExecute(VersionCopySchemeExecuteEntity versionCopyEntity, boolean hasData) {
        // A null entity means the scheme could not be loaded, so a tip is shown and nothing runs.
        if (versionCopyEntity == null) {
            this.getView().showTipNotification(ResManager.loadKDString("方案数据异常", "VersionCopyExecutePlugin_2", "epm-eb-formplugin"));
        } else {
            //版本复制
            DynamicObject schemeDynamicObject = getSchemeDynamicObject();
            // An operation log entry is written before the work starts, named for version copy or,
            // in validation mode, for version data taking effect.
            if (schemeDynamicObject != null) {
                String opName = ResManager.loadKDString("版本复制", "VersionCopyExecutePlugin_23", "epm-eb-formplugin");
                if (isFromValidation()) {
                    opName = ResManager.loadKDString("版本数据生效", "VersionCopyExecutePlugin_24", "epm-eb-formplugin");
                }
                String opDescription = ResManager.loadResFormat("执行方案名称：%1", "VersionCopyExecutePlugin_25", "epm-eb-formplugin", schemeDynamicObject.getString(SCHEME_NAME));
                OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(), this.getView().getFormShowParameter().getFormId(), opName, opDescription);
            }
            //开启一个线程去执行任务
            ExecutorService es = new EBThreadPoolExecutor(
                    2, Runtime.getRuntime().availableProcessors() + 1, 50, TimeUnit.SECONDS, new LinkedBlockingQueue<>()
            );
            // RequestContext is bound to the calling thread, so the login IP is captured here and
            // set again inside the pool thread before execute runs.
            final String loginIP = RequestContext.getOrCreate().getLoginIP();
            // execute runs on a pool thread, so this method returns at once; the UI learns of
            // progress only through the page cache.
            es.execute(() -> {
                try {
                    RequestContext.getOrCreate().setLoginIP(loginIP);
                    this.execute(versionCopyEntity, hasData);
                } catch (Exception e) {
                    log.error("---beginExecutefail--", e);
                    // On an unexpected exception the record is marked failed only if execute had
                    // already cached its id; failures before that leave only the log line.
                    String recordIdStr = this.getPageCache().get(RECORD_ID);
                    if (StringUtils.isNotEmpty(recordIdStr)) {
                        this.saveExecuteLog(ResManager.loadResFormat("版本复制执行失败:%1", "VersionCopyExecutePlugin_18", "epm-eb-formplugin", e.getMessage()), CopyDataEnum.FAILED.getIndex(), IDUtils.toLong(recordIdStr), versionCopyEntity, true);
                    }
                }
            });
            // shutdown lets the one submitted task finish and then ends the pool; it does not
            // wait, so the progress display below opens while copying goes on.
            es.shutdown();
            // Validation mode shows progress on this form's own bar; normal mode opens a separate
            // modal page and returns through closedCallBack.
            if (isFromValidation()) {
                this.updateProcess();
            } else {
                this.openCopyProgressPage();
            }
        }
    }

    /**
     * Opens the eb_copyprogress page as a modal form, passing a message that names the source and
     * target versions. The close callback id lets closedCallBack pass its result up.
     */
    private void openCopyProgressPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_copyprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("版本复制中", "VersionCopyExecutePlugin_3", "epm-eb-formplugin"));
        DynamicObject version1 = (DynamicObject) getModel().getValue(SRC_VERSION_ID);
        DynamicObject version2 = (DynamicObject) getModel().getValue(TAR_VERSION_ID);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ResManager.loadKDString("正在执行", "VersionCopyExecutePlugin_4", "epm-eb-formplugin")).append(version1.getString("name"))
                .append(ResManager.loadKDString("到", "VersionCopyExecutePlugin_5", "epm-eb-formplugin")).append(version2.getString("name"))
                .append(ResManager.loadKDString("的数据复制", "VersionCopyPlugin_22", "epm-eb-formplugin"));
        showParameter.setCustomParam("msg", stringBuilder.toString());
        CloseCallBack closeCallBack = new CloseCallBack(this, PROGRESS_PAGE);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }

    /**
     * Starts this form's own progress bar at 0 and fills the message field with the same
     * source-to-target text that openCopyProgressPage uses.
     */
    private void updateProcess() {
        DynamicObject version1 = (DynamicObject) getModel().getValue(SRC_VERSION_ID);
        DynamicObject version2 = (DynamicObject) getModel().getValue(TAR_VERSION_ID);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ResManager.loadKDString("正在执行", "VersionCopyExecutePlugin_4", "epm-eb-formplugin")).append(version1.getString("name"))
                .append(ResManager.loadKDString("到", "VersionCopyExecutePlugin_5", "epm-eb-formplugin")).append(version2.getString("name"))
                .append(ResManager.loadKDString("的数据复制", "VersionCopyPlugin_22", "epm-eb-formplugin"));
        ProgressBar progressBar = (ProgressBar) this.getControl(PROGRESS);
        progressBar.start();
        progressBar.setPercent(0, ResManager.loadKDString("执行中", "VersionCopyExecutePlugin_6", "epm-eb-formplugin"));
        getModel().setValue("msg", stringBuilder.toString());
    }

    /**
     * Background body of the copy. It saves an executing record, optionally clears the target,
     * then for each dataset narrows periods, accounts and entities to members that hold data and
     * sends one compute command per entity and account chunk pair. It ends by marking the record
     * successful and the scheme's status updated. A -1 from saveExecuteLog means the user
     * cancelled and stops the run.
     */
    private void execute(VersionCopySchemeExecuteEntity versionCopyEntity, boolean hasData) throws InterruptedException, ExecutionException {
        log.info("版本复制开始");
        long start = System.currentTimeMillis();
        long modelId = this.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Long[] datasetIds = DatasetServiceHelper.queryDatasetIds(modelId);
        // With no datasets it returns before any record is saved or progress written.
        if (datasetIds.length == 0) {
            return;
        }
        // Each dataset owns an equal share of 100; with 4 datasets each is 25.0, and skipped
        // datasets add their full share at once.
        Double percentOfDataset = 100.0 / datasetIds.length;     //每个数据集的版本复制的百分比
        Double percent = 0.0;       //总共的版本复制百分比
        // Passing id 0 makes saveExecuteLog create a new record at 0% and return the id the save
        // assigned.
        Long recordId = this.saveExecuteLog("0%", CopyDataEnum.EXECUTING.getIndex(), 0L, versionCopyEntity, true);
        if (recordId == -1) {
            return;
        }
        this.getPageCache().put(RECORD_ID, recordId.toString());
        // hasData is true only after the user confirmed the overwrite prompt; the target cells are
        // then cleared before any copy.
        if (hasData) {
            try {
                long startTime = System.currentTimeMillis();
                boolean isCancel = cleanOlapData(versionCopyEntity, modelCache, datasetIds);
                log.info("cleanOlapData time: " + (System.currentTimeMillis() - startTime));
                // cleanOlapData returns false on every path, so this early return is not reached;
                // failures surface as the exception handled below.
                if (isCancel) {
                    return;
                }
            } catch (Exception e) {
                log.error("---cleanOlapDatafail--", e);
                // Reads the id that saveExecuteLog cached under "recordId", which is the same
                // record saved at the start.
                this.saveExecuteLog(ResManager.loadResFormat("数据清除失败：%1", "VersionCopyExecutePlugin_7", "epm-eb-formplugin", e.getMessage()), CopyDataEnum.FAILED.getIndex(), Long.parseLong(this.getPageCache().get("recordId")), versionCopyEntity, true);
                return;
            }
        }
        // Built with the source flag, so each dataset's map holds the source version and the
        // source trial members rather than the target ones.
        Map<Long, Map<String, List<String>>> datasetDimAndMem = this.getDatasetDimAndMem(datasetIds, modelCache, versionCopyEntity, true);
        int i = 0;
        log.info("共" + datasetIds.length + "个数据集--");
        List<String> entList = new ArrayList<>(16);
        // In validation mode the entity list comes from the passed members and their descendants
        // for every dataset; otherwise it is taken per dataset below.
        if (isFromValidation()) {
            entList = this.getEntityNumber();
        }
        for (Long datasetId : datasetIds) {
            i++;
            log.info("开始复制第" + i + "个数据集----datasetid" + datasetId);
            // Each dataset starts by saving the current percent, which refreshes the heartbeat and
            // rereads the record's cancel flag.
            if (this.saveExecuteLog(percent.intValue() + "%", CopyDataEnum.EXECUTING.getIndex(), recordId, versionCopyEntity, true) == -1) {
                log.info("用户取消复制");
                return;
            }
            Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
            //如果有业务模型，根据业务模型来判断
            Long busModelId = null;
            // When the scheme has a business model, only datasets belonging to that model are
            // copied; the others still add their share so the bar keeps moving.
            if (CollectionUtils.isNotEmpty(versionCopyEntity.getBusinessModelId())) {
                busModelId = versionCopyEntity.getBusinessModelId().get(0);
                Long tarBusModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
                if (!busModelId.equals(tarBusModelId)) {
                    percent = percent + percentOfDataset;
                    this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
                    continue;
                }
            }
            //源版本在当前数据集下的预算期间和科目
            Map<String, List<String>> memberMap = datasetDimAndMem.get(datasetId);
            // The period list is the scheme's periods; the query below keeps only those with data
            // in this dataset, and an empty result skips the dataset.
            List<String> periodList = memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            //查询各个维度是否有值
            Set<String> existPeriodMember = ShrekOlapServiceHelper.getExistDataMember(modelCache.getModelobj(), Collections.singletonList(dataset),
                    SysDimensionEnum.BudgetPeriod.getNumber(), new HashSet<>(periodList));
            if (CollectionUtils.isEmpty(existPeriodMember)) {
                percent = percent + percentOfDataset;
                this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
            } else {
                // The narrowed periods replace the full list in this dataset's map, so copyData
                // filters only on periods that hold data.
                memberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), new ArrayList<>(existPeriodMember));
                // Accounts are taken from the dataset, not from the map, and then narrowed to
                // those holding data the same way as periods.
                List<String> accountNums = DimensionServiceHelper.getAccountByDataset(modelId, datasetId, true);
                Set<String> existAccountMember = ShrekOlapServiceHelper.getExistDataMember(modelCache.getModelobj(), Collections.singletonList(dataset),
                        SysDimensionEnum.Account.getNumber(), new HashSet<>(accountNums));
                if (CollectionUtils.isEmpty(existAccountMember)) {
                    percent = percent + percentOfDataset;
                    this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
                } else {
                    memberMap.put(SysDimensionEnum.Account.getNumber(), new ArrayList<>(existAccountMember));
                    List<String> accounts = memberMap.get(SysDimensionEnum.Account.getNumber());
                    //账号进度大小
                    Double accountPercent = percentOfDataset / accounts.size();
                    List<List<String>> sp_accountlist = splitList(accounts, ACCOUNT_MEMBERNUM);//切分处理
                    // Outside validation mode the entity list is all members of the dataset's
                    // entity view, stored in the map by getDatasetDimAndMem.
                    if (!isFromValidation()) {
                        entList = memberMap.get(SysDimensionEnum.Entity.getNumber());
                    }
                    // Entities with no data in this dataset are dropped; if none remain, the
                    // dataset is skipped with its full share.
                    Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(modelCache.getModelobj(), Collections.singletonList(dataset),
                            SysDimensionEnum.Entity.getNumber(), new HashSet<>(entList));
                    if (existDataMember == null || existDataMember.size() == 0) {
                        percent = percent + percentOfDataset;
                        this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
                    } else {
                        entList = new ArrayList<>(existDataMember);
                        List<List<String>> sp_entList = splitList(entList, ORG_MEMBERNUM);//切分处理
                        // Each chunk pair adds this amount. With 120 accounts (about 0.208 each)
                        // and 25 entities in 3 chunks it is about 0.069 per command, and 3 by 3
                        // chunks make 9 such steps.
                        Double entPercent = accountPercent / sp_entList.size();

                        // Holds the percent last written to the cache, so the cache, heartbeat and
                        // cancel check are refreshed only after more than one point of progress.
                        double tempprocess = 0.0;
                        for (List<String> entspList : sp_entList) {
                            for (List<String> accountlist : sp_accountlist) {
                                copyData(versionCopyEntity, modelCache, dataset, entspList, accountlist, memberMap);
                                // On the first pass the baseline is set to the percent before this
                                // step's increment.
                                if (tempprocess == 0) {
                                    tempprocess = percent;
                                }
                                percent = percent + entPercent;
                                // Throttle: the cache write and the record save happen only once
                                // progress has moved more than 1 past the last write, which limits
                                // database saves to roughly one per point.
                                if (percent - tempprocess > 1) {
                                    tempprocess = percent;
                                    this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
                                    //检查任务是否被取消，被取消则停止执行
                                    Long cancelFlag = this.saveExecuteLog(percent.intValue() + "%", CopyDataEnum.EXECUTING.getIndex(),
                                            Long.parseLong(this.getPageCache().get("recordId")), versionCopyEntity, true);
                                    if (cancelFlag == -1) {
                                        log.info("用户取消复制");
                                        return;
                                    }
                                }
                            } //end of for of accountlist
                        } //end of for of enspList
                    }
                }
            }
        }
        // After all datasets the percent is forced to 100 whatever the increments summed to, so
        // onProgress reaches its end state.
        percent = 100.0;
        this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
        // The final save marks the record successful unless it was cancelled meanwhile, in which
        // case the scheme status is left unchanged.
        if (saveExecuteLog(ResManager.loadKDString("版本复制成功", "VersionCopyExecutePlugin_8", "epm-eb-formplugin"), CopyDataEnum.SUCCESS.getIndex(), recordId, versionCopyEntity, true) == -1) {
            log.info("用户取消复制");
            return;
        }
        this.updateSchemeBillStatus();
        log.info("版本复制成功 耗时：{}", System.currentTimeMillis() - start);
    }

    /**
     * Builds one compute command that writes target cells from source cells for one entity chunk
     * and one account chunk. Single audit-trail members become part of the expression, lists of
     * several go into the filters, and the command runs against the dataset's cube connection.
     */
    private void copyData(VersionCopySchemeExecuteEntity versionCopyEntity, IModelCacheHelper modelCache, Dataset dataset,
                          List<String> entList, List<String> accountlist, Map<String, List<String>> memberMap) {
        log.info("copydata begin");
        long start = System.currentTimeMillis();
        List<String> srcMember = new ArrayList<>();
        // A single source trial is addressed in the expression itself, as in "AuditTrail
        // number@T1"; with several trials the source and target are matched through the filter
        // instead.
        if (CollectionUtils.isNotEmpty(versionCopyEntity.getTrial_1()) && versionCopyEntity.getTrial_1().size() == 1) {
            srcMember.add(SysDimensionEnum.AuditTrail.getNumber() + '@' + versionCopyEntity.getTrial_1().get(0));
        }
        // The version member is always added, so each side names at least its version, for example
        // target "Version@V2" read from source "Version@V1".
        srcMember.add(SysDimensionEnum.Version.getNumber() + '@' + versionCopyEntity.getVersion_1());
        List<String> tarMember = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(versionCopyEntity.getTrial_2()) && versionCopyEntity.getTrial_2().size() == 1) {
            tarMember.add(SysDimensionEnum.AuditTrail.getNumber() + '@' + versionCopyEntity.getTrial_2().get(0));
        }
        tarMember.add(SysDimensionEnum.Version.getNumber() + '@' + versionCopyEntity.getVersion_2());
        if (srcMember.isEmpty() || tarMember.isEmpty()) {
            log.warn("copy-computing-warring:" + JSONUtils.toString(versionCopyEntity));
        } else {
            ComputingCommandInfo computing = new ComputingCommandInfo();
            computing.addFilter(SysDimensionEnum.Entity.getNumber(), entList.toArray(new String[entList.size()]));
            computing.addFilter(SysDimensionEnum.Account.getNumber(), accountlist.toArray(new String[accountlist.size()]));
            // With several target trials the filter limits the write to those trials; with none,
            // it falls back to the trial list in the map; with exactly one, no trial filter is
            // added because the trial is in the expression.
            if (CollectionUtils.isNotEmpty(versionCopyEntity.getTrial_2()) && versionCopyEntity.getTrial_2().size() > 1) {
                computing.addFilter(SysDimensionEnum.AuditTrail.getNumber(), versionCopyEntity.getTrial_2().toArray(new String[0]));
            } else if (CollectionUtils.isEmpty(versionCopyEntity.getTrial_2())) {
                computing.addFilter(SysDimensionEnum.AuditTrail.getNumber(), memberMap.get(SysDimensionEnum.AuditTrail.getNumber()).toArray(new String[0]));
            }
            computing.addFilter(SysDimensionEnum.DataType.getNumber(), versionCopyEntity.getDataType().toArray(new String[0]));
            computing.addFilter(SysDimensionEnum.BudgetPeriod.getNumber(), memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).toArray(new String[0]));
            // The left side names the target coordinates and value('...') reads the same cell from
            // the source coordinates, so every other dimension in the filters is copied member for
            // member.
            FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
            expr.setExpressLeft(StringUtils.join(tarMember, ','));
            expr.setExpression("value('" + StringUtils.join(srcMember, ',') + "')");
            computing.getExpressionItems().add(expr);
            computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
            computing.setMainDimName(SysDimensionEnum.DataType.getNumber());
            // Trace info, the save context and audit enhancement are attached before the command
            // is built, so the write is recorded as a version-copy event.
            ShrekIdCodeUtils.setTraceInfo(computing, null);
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.VersionCopy));
            OlapDataAuditService.getInstance().enhanceCommandWithAudit(modelCache.getModelobj().getNumber(), ShrekOlapUtils.getCubeNumber(dataset), computing);
            log.info("copy-computing-data:" + computing.toString());
            OlapCommand command = new OlapCommand(ShrekOlapServiceHelper.getConnection(modelCache.getModelobj(), dataset), computing);
            command.executeCompute();
            log.info("copyData end time:{}", System.currentTimeMillis() - start);
        }
    }

    /**
     * Marks the scheme record with billstatus 1 and the current user and time, using the pkid
     * parameter as the id; it runs only after a successful copy.
     */
    private void updateSchemeBillStatus() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_versioncopyscheme");
        dynamicObject.set("id", this.getView().getFormShowParameter().getCustomParam("pkid"));
        dynamicObject.set("billstatus", 1);
        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("modifytime", new Date());
        SaveServiceHelper.update(dynamicObject);
    }

    /**
     * Cuts a list into consecutive pieces of at most L items, each copied into its own list; 120
     * items with L 50 give sizes 50, 50 and 20, and a null or empty list gives no pieces.
     */
    private <T> List<List<T>> splitList(List<T> list, int L) {
        List<List<T>> parts = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(list)) {
            final int N = list.size();
            for (int i = 0; i < N; i += L) {
                parts.add(new ArrayList<T>(list.subList(i, Math.min(N, i + L))));
            }
        }
        return parts;
    }

    /**
     * 清除olap数据
     */
    private boolean cleanOlapData(VersionCopySchemeExecuteEntity versionCopyEntity,
                                  IModelCacheHelper modelCache, Long[] datasetIds) {
        // Clears the target scope before a confirmed overwrite. For each dataset it filters on the
        // target version, target trials, scheme periods and entities and accounts holding data,
        // then sets every scheme data type to null with one compute command.
        Model model = modelCache.getModelobj();
        // Built with the target flag, so the maps hold the target version and target trials, which
        // are the cells to be erased.
        Map<Long, Map<String, List<String>>> datasetDimAndMem = this.getDatasetDimAndMem(datasetIds, modelCache, versionCopyEntity, false);
        List<Dataset> datasets = Dataset.of(DatasetServiceHelper.loadDatasets(datasetIds));
        List<String> entityNumber = new ArrayList<>(16);
        // In validation mode the passed entities are first narrowed to those with data in any
        // dataset, and that list is reused for every dataset.
        if (isFromValidation()) {
            entityNumber = this.getEntityNumber();
            //查询各个维度是否有值
            Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(model, datasets.stream().collect(Collectors.toList()),
                    SysDimensionEnum.Entity.getNumber(), new HashSet<>(entityNumber));
            entityNumber = new ArrayList<>(existDataMember);
        }
        // The same business-model rule as in execute decides which datasets are cleared.
        for (Long datasetId : datasetIds) {
            Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
            //如果有业务模型，根据业务模型来判断
            Long busModelId = null;
            if (CollectionUtils.isNotEmpty(versionCopyEntity.getBusinessModelId())) {
                busModelId = versionCopyEntity.getBusinessModelId().get(0);
                Long tarBusModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
                if (!busModelId.equals(tarBusModelId)) {
                    continue;
                }
            }
            //一个数据集，查询数据是否存在，如果结果集为0，或者不存在，那么跳过，继续循环下一个
            Map<String, List<String>> memberMap = datasetDimAndMem.get(datasetId);
            // A dataset with none of the system dimensions has an empty map and is not cleared.
            if (memberMap.size() == 0) {
                continue;
            }
            if (!isFromValidation()) {
                entityNumber = memberMap.get(SysDimensionEnum.Entity.getNumber());
            }
            Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(model, Collections.singletonList(dataset),
                    SysDimensionEnum.Entity.getNumber(), new HashSet<>(entityNumber));
            if (CollectionUtils.isEmpty(existDataMember)) {
                continue;
            }
            // Entities and accounts are narrowed to members holding data so the null write covers
            // no more cells than needed.
            memberMap.put(SysDimensionEnum.Entity.getNumber(), new ArrayList<>(existDataMember));
            List<String> accountList = DimensionServiceHelper.getAccountByDataset(model.getId(), datasetId, true);
            Set<String> existAccountMember = ShrekOlapServiceHelper.getExistDataMember(model, Collections.singletonList(dataset),
                    SysDimensionEnum.Account.getNumber(), new HashSet<>(accountList));
            if (CollectionUtils.isEmpty(existAccountMember)) {
                continue;
            }
            memberMap.put(SysDimensionEnum.Account.getNumber(), new ArrayList<>(existAccountMember));
            //删除olap数据
            ComputingCommandInfo computing = new ComputingCommandInfo();
            // Data type is left out of the filters because the expressions below name each data
            // type on their left side.
            for (Dimension dimension : dimensionList) {
                if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
                    continue;
                }
                if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())) {
                    List<Member> members = modelCache.getMembers(dimension, memberMap.get(dimension.getNumber()));
                    String tarVersionNumber = versionCopyEntity.getVersion_2();
                    members.removeIf((e) -> !e.getNumber().equals(tarVersionNumber));
                }
                if (SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
                    List<Member> members = modelCache.getMembers(dimension, memberMap.get(dimension.getNumber()));
                    List<String> trial_2 = versionCopyEntity.getTrial_2();
                    for (String s : trial_2) {
                        members.removeIf((e) -> !e.getNumber().equals(s));
                    }
                }
                // Dimensions without an entry in the map, and entries with no members, get no
                // filter, so the clear spans all members of those dimensions.
                if (!memberMap.containsKey(dimension.getNumber())) {
                    continue;
                }
                String[] filterValue = memberMap.get(dimension.getNumber()).toArray(new String[0]);
                if (filterValue.length < 1) {
                    continue;
                }
                computing.addFilter(dimension.getNumber(), filterValue);
            }
            // One expression per scheme data type sets that data type's cells to null within the
            // filtered scope.
            for (String s : versionCopyEntity.getDataType()) {
                FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
                expr.setExpressLeft(SysDimensionEnum.DataType.getNumber() + '@' + s);
                expr.setExpression("null");
                computing.getExpressionItems().add(expr);
            }
            computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
            computing.setMainDimName(SysDimensionEnum.DataType.getNumber());
            ShrekIdCodeUtils.setTraceInfo(computing, null);
            log.info("versioncopy-clear-data:" + computing.toString());
            OlapCommand command = new OlapCommand(ShrekOlapServiceHelper.getConnection(model, dataset), computing);
            command.executeCompute();
        }

        // Every path returns false; execute treats true as a cancel.
        return false;
    }

    /**
     * 执行前检查
     */
    private String check(VersionCopySchemeExecuteEntity versionCopyEntity) {
        // Runs the pre-checks in order and returns the first problem. An empty result means the
        // copy may run without prompting; FLAG_MSG means target data exists and the user must
        // confirm.
        List<String> datatypeList = versionCopyEntity.getDataType();
        List<String> periodList = versionCopyEntity.getPeriod();
        String version_1 = versionCopyEntity.getVersion_1();
        String version_2 = versionCopyEntity.getVersion_2();
        List<String> trialList_1 = versionCopyEntity.getTrial_1();
        List<String> trialList_2 = versionCopyEntity.getTrial_2();
        DynamicObject aimVersion = (DynamicObject) this.getModel().getValue(TAR_VERSION_ID);
        Long tarVersionId = aimVersion.getLong("id");
        // Data types, periods and a target version are required; the source version is not tested
        // here.
        if (datatypeList == null || periodList == null || StringUtils.isEmpty(version_2) || datatypeList.isEmpty() || periodList.isEmpty()) {
            return ResManager.loadKDString("版本复制参数未配置完整", "VersionCopyExecutePlugin_9", "epm-eb-formplugin");
        }
        // Source and target trial lists must be the same length, since copyData relies on one
        // source trial for one target trial or on matching lists.
        if (trialList_1.size() != trialList_2.size()) {
            return ResManager.loadKDString("线索维度成员数量不匹配", "VersionCopyExecutePlugin_10", "epm-eb-formplugin");
        }
        if (version_2.equals(version_1)) {
            return ResManager.loadKDString("源版本和目标版本不允许相同", "VersionCopyExecutePlugin_11", "epm-eb-formplugin");
        }
        //效验目标版本下面是否有数据
        String result = checkOlapData(versionCopyEntity, tarVersionId);
        // Reached only after the parameter checks pass, so the OLAP scan runs only on a valid
        // scheme.
        return result;
    }

    /**
     * 效验目标版本下面是否有数据,如果有为目标版本的OLap数据
     *
     * @return 存在olap数据时返回 existOlapData，否则返回空串
     */
    private String checkOlapData(VersionCopySchemeExecuteEntity versionCopyEntity, Long tarVersionId) {
        // Answers whether any target cell exists in the copy scope. It returns early if no scheme
        // period has data in any dataset, then reads chunks of accounts and entities per dataset
        // and stops at the first non-empty read.
        long modelId = this.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Long[] datasetIds = DatasetServiceHelper.queryDatasetIds(modelId);
        List<Dataset> datasets = Dataset.of(DatasetServiceHelper.loadDatasets(datasetIds));
        //查询各个维度是否有值
        Set<String> existDataMember = ShrekOlapServiceHelper.getExistDataMember(modelCache.getModelobj(), datasets.stream().collect(Collectors.toList()),
                SysDimensionEnum.BudgetPeriod.getNumber(), new HashSet<>(versionCopyEntity.getPeriod()));
        if (CollectionUtils.isEmpty(existDataMember)) {
            return StringUtils.EMPTY;
        }
        // Built with the target flag, so the scan looks at the target version and target trials.
        Map<Long, Map<String, List<String>>> datasetDimAndMem = this.getDatasetDimAndMem(datasetIds, modelCache, versionCopyEntity, false);
        int count = 0;
        List<String> entList = new ArrayList<>(16);
        if (isFromValidation()) {
            entList = this.getEntityNumber();
        }
        for (Long datasetId : datasetIds) {
            // Once one cell has been found, every remaining loop exits at its next check.
            if (count > 0) {
                break;
            }
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
            //如果有业务模型，根据业务模型来判断
            Long busModelId = null;
            if (CollectionUtils.isNotEmpty(versionCopyEntity.getBusinessModelId())) {
                busModelId = versionCopyEntity.getBusinessModelId().get(0);
                Long tarBusModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
                if (!busModelId.equals(tarBusModelId)) {
                    continue;
                }
            }
            Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
            //目标预算期间和科目
            Map<String, List<String>> memberMap = datasetDimAndMem.get(datasetId);
            // Accounts with no data in the dataset are dropped; a dataset with none is skipped.
            List<String> accountNums = DimensionServiceHelper.getAccountByDataset(modelId, datasetId, true);
            Set<String> existAccountMembers = ShrekOlapServiceHelper.getExistDataMember(modelCache.getModelobj(), Collections.singletonList(dataset),
                    SysDimensionEnum.Account.getNumber(), new HashSet<>(accountNums));
            if (CollectionUtils.isEmpty(existAccountMembers)) {
                continue;
            }
            memberMap.put(SysDimensionEnum.Account.getNumber(), new ArrayList<>(existAccountMembers));
            List<String> accounts = memberMap.get(SysDimensionEnum.Account.getNumber());
            List<List<String>> sp_accountlist = splitList(accounts, CHECK_ACCOUNT_MEMBERNUM);//切分处理
            // Outside validation mode all members of the dataset's entity view are used; in
            // validation mode the passed list carries over from the previous dataset, already
            // narrowed.
            if (!isFromValidation()) {
                entList = memberMap.get(SysDimensionEnum.Entity.getNumber());
            }
            Set<String> existEntityMember = ShrekOlapServiceHelper.getExistDataMember(modelCache.getModelobj(), Collections.singletonList(dataset),
                    SysDimensionEnum.Entity.getNumber(), new HashSet<>(entList));
            if (CollectionUtils.isEmpty(existEntityMember)) {
                continue;
            }
            // Entities are narrowed to those holding data, then cut into chunks of 50.
            entList = new ArrayList<>(existEntityMember);
            List<List<String>> sp_list = splitList(entList, CHECK_ORG_MEMBERNUM);//切分处理
            for (List<String> accountlist : sp_accountlist) {
                if (count > 0) {
                    break;
                }
                List<String> accountList = new ArrayList<>(16);
                accountList.addAll(accountlist);
                // The map's account entry is replaced by the current chunk, so later datasets and
                // reads see this chunk rather than the full list.
                memberMap.put(SysDimensionEnum.Account.getNumber(), accountList);
                for (List<String> memNumbers : sp_list) {
                    if (count > 0) {
                        break;
                    }
                    //判断是否存在数据
                    ShrekOlapReader srcReader = getShrekOlapReader(modelCache, datasetId, dimensionList, memberMap, accountlist, memNumbers);
                    List<IKDCell> cells = new ArrayList<>(10);
                    // try-with-resources closes the reader even when a row throws, so each chunk's
                    // read is released before the next one starts.
                    try (ShrekOlapReader reader = srcReader) {
                        while (reader.hasNext()) {
                            Object[] row = reader.next();
                            IKDCell cell = KDCell.of(row);
                            // Rows that KDCell.of cannot turn into a cell are skipped and do not
                            // count as data.
                            if (cell == null) {
                                continue;
                            }
                            cells.add(cell);
                        }
                        if (CollectionUtils.isNotEmpty(cells)) {
                            count = count + cells.size();
                        }
                    } catch (Exception e) {
                        // Read errors are logged and the chunk counts as empty, so a failing read
                        // can let the copy go ahead without a prompt.
                        log.error("---checkOlapData--", e);
                    }
                }
            }
        }
        // Any counted cell produces FLAG_MSG and the overwrite prompt; zero gives an empty string
        // and a direct run.
        if (count == 0) {
            return StringUtils.EMPTY;
        }
        return FLAG_MSG;
    }

    /**
     * Builds a select of the money measure limited to one account chunk and one entity chunk, plus
     * each other dimension that has members in the map. It returns a reader the caller must close.
     */
    private ShrekOlapReader getShrekOlapReader(IModelCacheHelper modelCache, Long datasetId,
                                               List<Dimension> dimensionList, Map<String, List<String>> memberMap, List<String> accountlist, List<String> memNumbers) {
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addFilter(SysDimensionEnum.Account.getNumber(), accountlist.toArray(new String[accountlist.size()]));
        queryInfo.addFilter(SysDimensionEnum.Entity.getNumber(), memNumbers.toArray(new String[memNumbers.size()]));
        for (Dimension dimension : dimensionList) {
            // Only dimensions present in the map are added as query dimensions, so dimensions
            // outside the six system ones are not filtered.
            if (memberMap.get(dimension.getNumber()) == null) {
                continue;
            }
            String dimNumber = dimension.getNumber();
            queryInfo.addDims(dimension.getNumber());
            // Account and entity filters come from the chunk arguments added above, so their map
            // entries are not used as filters.
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber) || SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                continue;
            }
            List<String> membersNumber = memberMap.get(dimension.getNumber());
            log.info("getShrekOlapReader dimNumber:{} ,memberMap:{} ,membersNumber:{}", dimNumber, memberMap, membersNumber);
            // A dimension whose list is empty is left unfiltered rather than given an empty
            // filter.
            if (CollectionUtils.isEmpty(membersNumber)) {
                log.info("dimNumer members empty");
                continue;
            }
            queryInfo.addFilter(dimension.getNumber(), membersNumber.toArray(new String[membersNumber.size()]));
        }
        log.info("queryInfoFilter:" + queryInfo.getFilter().toString());

        queryInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // The dimension list is then set to all dimension numbers the cache holds for the dataset.
        queryInfo.setDimensions(Arrays.asList(modelCache.getDimensionNums(datasetId)));
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);

        return ShrekOlapServiceHelper.queryReader(modelCache.getModelobj(), dataSet, queryInfo, new LogStats(getClass().getSimpleName()));
    }

    /**
     * 根据预算模型初始化所有的维度及成员
     *
     * @param isSrcVision true:数据集源版本下
     */
    private Map<Long, Map<String, List<String>>> getDatasetDimAndMem(Long[] datasetIds, IModelCacheHelper modelCache,
                                                                     VersionCopySchemeExecuteEntity versionCopyEntity, boolean isSrcVision) {
        // Builds, per dataset, a map from system dimension number to member numbers in the
        // dataset's dimension order. Data types and periods come from the scheme, version and
        // trials from the source or target side according to isSrcVision, accounts from all
        // members in the dataset and entities from the dataset's entity view. Other dimensions get
        // no entry.
        Map<Long, Map<String, List<String>>> map = new HashMap<>(16);
        for (Long datasetId : datasetIds) {
            List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
            Map<String, List<String>> dimMap = new LinkedHashMap<>();
            for (Dimension dimension : dimensionList) {
                String dimNumber = dimension.getNumber();
                if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                    dimMap.put(dimension.getNumber(), versionCopyEntity.getDataType());
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    dimMap.put(dimension.getNumber(), versionCopyEntity.getPeriod());
                } else if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                    // A one-element list with either the source or the target version number.
                    List<String> versions = new ArrayList<>(16);
                    if (isSrcVision) {
                        versions.add(versionCopyEntity.getVersion_1());
                    } else {
                        versions.add(versionCopyEntity.getVersion_2());
                    }
                    dimMap.put(dimension.getNumber(), versions);
                } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                    if (isSrcVision) {
                        dimMap.put(dimension.getNumber(), versionCopyEntity.getTrial_1());
                    } else {
                        dimMap.put(dimension.getNumber(), versionCopyEntity.getTrial_2());
                    }
                } else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    // Accounts include every member the dimension lists for this dataset; callers
                    // narrow this to members holding data.
                    List<Member> allMembers = dimension.getAllMembersByDataSetId(datasetId);
                    List<String> list = allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    dimMap.put(dimension.getNumber(), list);
                } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                    // Entities come from the view bound to this dataset's entity dimension, so a
                    // dataset using another view yields its own member list.
                    Long viewId = modelCache.getViewByDataSetAndDimNumber(datasetId, dimNumber);
                    List<Member> allMembers = dimension.getAllMembers(viewId);
                    List<String> list = allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    dimMap.put(dimension.getNumber(), list);
                }
            }
            map.put(datasetId, dimMap);
        }
        return map;
    }

    /**
     * 效验是否存在版本复制在运行中
     *
     * @return true 有正在执行中的任务
     */
    private boolean checkVersionCopyRunning(VersionCopySchemeExecuteEntity versionCopyEntity) {
        //如果版本复制执行任务：1、未执行 2、上一个任务执行成功或失败(如果失败就要说明失败原因) ，那么就允许执行本次任务；
        DynamicObjectCollection ds = QueryServiceHelper.query("query_top1", "eb_versioncopyrecord", "id,lasttime,status",
                new QFilter[]{new QFilter("model", "=", this.getModelId())},
                "executetime desc", 1);
        // Looks only at the latest record of this model by execution time. No record, or a latest
        // record not in the executing state, allows a new run.
        if (ds == null || ds.size() <= 0) {
            return false;
        }
        DynamicObject d = ds.get(0);
        // Any status other than executing, including success, failure or cancel, is treated as
        // finished.
        if (!CopyDataEnum.EXECUTING.getIndex().equals(d.getString("status"))) {
            return false;
        }
        Date now = TimeServiceHelper.now();
        //心跳时间不应该为空
        if (d.getDate("lasttime") == null) {
            // An executing record without a heartbeat is marked failed and the new run is allowed.
            Long id = d.getLong("id");
            this.saveExecuteLog(ResManager.loadKDString("版本复制执行失败:最后执行时间为空", "VersionCopyExecutePlugin_19", "epm-eb-formplugin"), CopyDataEnum.FAILED.getIndex(), id, versionCopyEntity, true);
            return false;
        } else {
            //超过规定的时长后，被认为是执行超时
            Date begin = d.getDate("lasttime");
            // Elapsed seconds since the last heartbeat; a heartbeat 25 minutes old gives 1500
            // seconds, which is not below 1200, so the record is marked as timed out and a new run
            // may start.
            long second = (now.getTime() - begin.getTime()) / 1000;
            if (second < HEART_RATE) {
                return true;
            }
            Long id = d.getLong("id");
            // Marking a stale record failed also writes the failure message and 100 into this
            // page's cache through saveExecuteLog.
            this.saveExecuteLog(ResManager.loadKDString("版本复制执行失败:执行超时", "VersionCopyExecutePlugin_20", "epm-eb-formplugin"), CopyDataEnum.FAILED.getIndex(), id, versionCopyEntity, true);
        }
        return false;
    }

    //保存执行日志并更新心跳时间
    private Long saveExecuteLog(String msg, String status, long id,
                                VersionCopySchemeExecuteEntity versionCopyEntity, boolean isUpdateLastTime) {
        // Creates (id 0) or updates (other id) an execution record, stamps status, message and
        // heartbeat, and saves it. For an existing record it rereads iscancel: if set, the status
        // becomes cancel, the message a cancel text, and the method returns -1, which every caller
        // treats as a stop.
        DynamicObject record;
        boolean isCancel = false;
        // A failed status also pushes progress to 100 so onProgress ends the display and, in
        // validation mode, hands the message to the parent.
        if (CopyDataEnum.FAILED.getIndex().equals(status)) {
            this.getPageCache().put(FAIL_MSG, msg);
            this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(100f));
        }
        // Loading the stored record on each update is what lets a cancel flag set elsewhere reach
        // the running copy.
        if (id != 0) {
            record = BusinessDataServiceHelper.loadSingle(id, "eb_versioncopyrecord");
            isCancel = record.getBoolean("iscancel");
            if (isCancel) {
                status = CopyDataEnum.CANCEL.getIndex();
                msg = ResManager.loadKDString("用户取消执行", "VersionCopyExecutePlugin_12", "epm-eb-formplugin");
                this.getPageCache().put(FAIL_MSG, msg);
                this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(100f));
            }
        } else {
            // A new record captures executor, time, model, versions, scheme entries and parameter
            // text once; later updates change only status, message and heartbeat.
            record = BusinessDataServiceHelper.newDynamicObject("eb_versioncopyrecord");
            Long userId = UserUtils.getUserId();
            record.set("executor", userId);
            record.set("executetime", TimeServiceHelper.now());
            record.set("model", this.getModelId());
            record.set("iscancel", false);

            String version1_id = this.getPageCache().get("version1_id");
            String version2_id = this.getPageCache().get("version2_id");
            // Version ids come from the page cache written by createViewsionCopyObj and are set
            // only when both are present.
            if (StringUtils.isNotEmpty(version1_id) && StringUtils.isNotEmpty(version2_id)) {
                record.set("srcversion", version1_id);
                record.set("tarversion", version2_id);
            }
            // These lists receive the data type and period names while the entry rows are filled,
            // and feed the joined text fields below.
            List<String> datatypeList = new ArrayList<>(16);
            List<String> periodList = new ArrayList<>(16);
            DynamicObjectCollection ent_datatype = record.getDynamicObjectCollection("ent_datatype");
            ent_datatype.clear();
            this.fillDatatypeEntity(ent_datatype, datatypeList);
            record.set("ent_datatype", ent_datatype);
            DynamicObjectCollection ent_period = record.getDynamicObjectCollection("ent_period");
            ent_period.clear();
            this.fillPeriodEntity(ent_period, periodList);
            record.set("ent_period", ent_period);
            DynamicObjectCollection ent_trial = record.getDynamicObjectCollection("ent_trial");
            ent_trial.clear();
            this.fillTrialEntity(ent_trial);
            record.set("ent_trial", ent_trial);
            // The joined name texts are capped at 1000 characters through getLimitStr.
            record.set("periodtext", this.getLimitStr(periodList, 1000));
            record.set("datatypetext", this.getLimitStr(datatypeList, 1000));
            record.set("executeparam", this.createParamString(versionCopyEntity));
            record.set("orgview", versionCopyEntity.getOrgView());
            // In validation mode the passed entities and all their descendants are stored as
            // entity entry rows, and the first member's name and number fill the entity text
            // fields.
            if (isFromValidation()) {
                List<Member> members = this.getMemberList();
                if (members != null && members.size() > 0) {
                    record.set("entitytext", members.get(0).getName());
                    record.set("entitynum", members.get(0).getNumber());
                    DynamicObjectCollection ent_entity = record.getDynamicObjectCollection("ent_entity");
                    ent_entity.clear();
                    this.fillEntityEntity(ent_entity, members);
                    record.set("ent_entity", ent_entity);
                }
            }
            // Scheme number, name, business model and type are copied when the scheme can be
            // loaded.
            DynamicObject dynamicObject = getSchemeDynamicObject();
            if (dynamicObject != null) {
                record.set("schemenum", dynamicObject.getString("schemenum"));
                record.set("schemename", dynamicObject.getString("schemename"));
                record.set("businessmodel", dynamicObject.getDynamicObject("businessmodel").getLong("id"));
                record.set("schemetype", dynamicObject.getString("schemetype"));
            }
        }
        record.set("status", status);
        record.set("msg", msg);
        // When requested, lasttime is set to now; checkVersionCopyRunning reads it as the
        // heartbeat.
        if (isUpdateLastTime) {
            record.set("lasttime", TimeServiceHelper.now());
        }
        try {
            // The id from the save replaces the argument and is cached under "recordId"; a failed
            // save is logged and rethrown to the caller.
            DynamicObject[] data = SaveServiceHelper.save(new DynamicObject[]{record});
            if (data != null && data.length > 0) {
                id = data[0].getLong("id");
                this.getPageCache().put("recordId", String.valueOf(id));
            }
        } catch (Exception e) {
            log.error("更新心跳时间失败", e);
            throw e;
        }
        // For a new record this is the id assigned by the save. If nothing came back, it is the id
        // that was passed in (0 for a new record). A cancelled record gives -1.
        return isCancel ? -1L : id;
    }

    /**
     * Joins the list with commas and caps its length. With limit 1000 and a 1200-character join,
     * the first 997 characters are kept and an ellipsis resource is appended.
     */
    private String getLimitStr(List<String> list, Integer limit) {
        if (list == null || list.size() == 0) {
            return "";
        }
        String str = String.join(",", list);
        // A null limit or one below 3 would leave no room for the ellipsis, so the full string is
        // returned with a warning.
        if (limit == null || limit < 3) {
            log.warn("limit is :{}", limit);
            return str;
        }

        if (str.length() > limit) {
            String substring = str.substring(0, limit - 3);
            return substring + ResManager.loadKDString("...", "", "epm-eb-formplugin");
        }
        return str;
    }

    /**
     * Resolves the scheme's data type ids through the form model, adds one entry row per data type
     * and collects the names into nameList.
     */
    private void fillDatatypeEntity(DynamicObjectCollection ent_datatype, List<String> nameList) {
        DynamicObject dynamicObject = this.getSchemeDynamicObject();
        if (dynamicObject != null) {
            List<String> ent_datatypeids = dynamicObject.getDynamicObjectCollection("ent_datatype").stream()
                    .map((x) -> String.valueOf(x.getLong("datatype.id")))
                    .collect(Collectors.toList());
            List<DynamicObject> dataTypeList = this.getObjectListByIds(DATA_TYPE, String.join(",", ent_datatypeids));
            if (CollectionUtils.isEmpty(dataTypeList)) {
                return;
            }
            for (DynamicObject object : dataTypeList) {
                nameList.add(object.getString("name"));
                DynamicObject row = new DynamicObject(ent_datatype.getDynamicObjectType());
                row.set(DATA_TYPE, object.getLong("id"));
                ent_datatype.add(row);
            }
        }
    }

    /**
     * Same as fillDatatypeEntity for the scheme's periods, filling ent_period rows and collecting
     * period names.
     */
    private void fillPeriodEntity(DynamicObjectCollection ent_period, List<String> nameList) {
        DynamicObject dynamicObject = this.getSchemeDynamicObject();
        if (dynamicObject != null) {
            List<String> ent_periodids = dynamicObject.getDynamicObjectCollection("ent_period").stream()
                    .map((x) -> String.valueOf(x.getLong("period.id")))
                    .collect(Collectors.toList());
            List<DynamicObject> periods = this.getObjectListByIds(PERIOD, String.join(",", ent_periodids));
            if (CollectionUtils.isEmpty(periods)) {
                return;
            }

            for (DynamicObject object : periods) {
                nameList.add(object.getString("name"));
                DynamicObject row = new DynamicObject(ent_period.getDynamicObjectType());
                row.set(PERIOD, object.getLong("id"));
                ent_period.add(row);
            }
        }
    }

    /**
     * Copies the form's source and target trial rows into one entry; nothing is written unless
     * both sides have rows.
     */
    private void fillTrialEntity(DynamicObjectCollection ent_trial) {
        DynamicObjectCollection srcTrials = this.getModel().getEntryEntity(SRC_TRIAL_ENT);
        DynamicObjectCollection tarTrials = this.getModel().getEntryEntity(TAR_TRIAL_ENT);
        if (CollectionUtils.isEmpty(srcTrials) || CollectionUtils.isEmpty(tarTrials)) {
            return;
        }
        for (DynamicObject object : srcTrials) {
            DynamicObject row = new DynamicObject(ent_trial.getDynamicObjectType());
            row.set("trial", object.getLong("id"));
            // source "0" marks source-side rows and "1" marks target-side rows, so both lists
            // share a single entry.
            row.set("source", "0");
            ent_trial.add(row);
        }
        for (DynamicObject object : tarTrials) {
            DynamicObject row = new DynamicObject(ent_trial.getDynamicObjectType());
            row.set("trial", object.getLong("id"));
            row.set("source", "1");
            ent_trial.add(row);
        }
    }

    /**
     * One entry row per member, holding only the member id.
     */
    private void fillEntityEntity(DynamicObjectCollection ent_entity, List<Member> members) {
        for (Member member : members) {
            DynamicObject row = new DynamicObject(ent_entity.getDynamicObjectType());
            row.set("entity", member.getId());
            ent_entity.add(row);
        }
    }

    /**
     * Builds the stored parameter text from version and trial names and cuts it to its first 2000
     * characters.
     */
    private String createParamString(VersionCopySchemeExecuteEntity versionCopyEntity) {
        StringBuilder s = new StringBuilder();
        String version_1 = versionCopyEntity.getVersionName_1();
        String version_2 = versionCopyEntity.getVersionName_2();
        List<String> trial_1 = versionCopyEntity.getTrialName_1();
        List<String> trial_2 = versionCopyEntity.getTrialName_2();
        s.append(ResManager.loadResFormat("源版本:[%1],目标版本:[%2],源线索:[%3],目标线索:[%4]", "VersionCopyExecutePlugin_13", "epm-eb-formplugin", version_1, version_2, String.join(",", trial_1), String.join(",", trial_2)));
        String str = s.toString();
        return str.length() > 2000 ? str.substring(0, 2000) : str;
    }


    /**
     * Builds the execution entity from the scheme and the form. Data types and periods are turned
     * from ids into numbers, trials come from the form's entry rows, versions from the form's
     * version fields, and the entity view from the scheme or, if unset, from the business model's
     * views. Returns null when the scheme cannot be loaded.
     */
    private VersionCopySchemeExecuteEntity createViewsionCopyObj() {
        List<String> dataType = new ArrayList<>(16);
        List<String> period = new ArrayList<>(16);
        List<String> trail_1 = new ArrayList<>(16);
        List<String> trail_2 = new ArrayList<>(16);
        List<String> trailName_1 = new ArrayList<>(16);
        List<String> trailName_2 = new ArrayList<>(16);
        List<Long> businessModel = new ArrayList<>(16);
        VersionCopySchemeExecuteEntity versionCopyEntity = null;
        DynamicObject dynamicObject = this.getSchemeDynamicObject();
        if (dynamicObject != null) {
            // Each id is resolved through the form model's property of the same name, which leaves
            // that property set to the last id.
            List<DynamicObject> bizModelList = this.getObjectListByIds(BIZ_MODEL, String.valueOf(dynamicObject.getDynamicObject("businessmodel").getLong("id")));
            for (DynamicObject obj : bizModelList) {
                businessModel.add(obj.getLong("id"));
            }
            //获取数据范围
            List<String> ent_datatype = dynamicObject.getDynamicObjectCollection("ent_datatype").stream()
                    .map((x) -> String.valueOf(x.getLong("datatype.id")))
                    .collect(Collectors.toList());
            List<DynamicObject> dataTypeList = this.getObjectListByIds(DATA_TYPE, String.join(",", ent_datatype));
            for (DynamicObject datatype : dataTypeList) {
                dataType.add(datatype.getString("number"));
            }
            List<String> ent_period = dynamicObject.getDynamicObjectCollection("ent_period").stream()
                    .map((x) -> String.valueOf(x.getLong("period.id")))
                    .collect(Collectors.toList());
            List<DynamicObject> periods = this.getObjectListByIds(PERIOD, String.join(",", ent_period));
            for (DynamicObject p : periods) {
                period.add(p.getString("number"));
            }
            // Trials are read from the form's entry rows, which setTrail filled from the scheme or
            // from all audit-trail members.
            DynamicObjectCollection trails_1 = this.getModel().getEntryEntity(SRC_TRIAL_ENT);
            for (DynamicObject trail : trails_1) {
                trail_1.add(trail.getString("dim_trial_src.number"));
                trailName_1.add(trail.getString("dim_trial_src.name"));
            }
            DynamicObjectCollection trails_2 = this.getModel().getEntryEntity(TAR_TRIAL_ENT);
            for (DynamicObject trail : trails_2) {
                trail_2.add(trail.getString("dim_trial_tar.number"));
                trailName_2.add(trail.getString("dim_trial_tar.name"));
            }

            String version_1 = (String) this.getValue(SRC_VERSION_ID, "number");
            String version_2 = (String) this.getValue(TAR_VERSION_ID, "number");
            OrmLocaleValue name_1 = (OrmLocaleValue) this.getValue(SRC_VERSION_ID, "name");
            OrmLocaleValue name_2 = (OrmLocaleValue) this.getValue(TAR_VERSION_ID, "name");
            String versionName_1 = name_1.getLocaleValue();    //获取默认语言名字
            String versionName_2 = name_2.getLocaleValue();    //获取默认语言名字
            // Several source trials give true; exactly one gives that trial's own isleaf flag;
            // none gives false.
            boolean isLeaf = false;
            if (trails_1.size() > 1) {
                isLeaf = true;
            } else if (trails_1.size() == 1) {
                DynamicObject srcTrialObj = trails_1.get(0);
                isLeaf = srcTrialObj.getDynamicObject("dim_trial_src").getBoolean("isleaf");
            }
            DynamicObject orgViewDyn = (DynamicObject) dynamicObject.get("orgview");
            Long viewId = 0L;
            if (orgViewDyn != null) {
                viewId = orgViewDyn.getLong("id");
            }
            // A scheme without an org view falls back to the entity view of the scheme's business
            // model, or 0 if that model has none.
            if (viewId == 0) {
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
                Map<String, Long> viewsByBusModel = orCreate.getViewsByBusModel(dynamicObject.getDynamicObject("businessmodel").getLong("id"));
                if (viewsByBusModel != null) {
                    viewId = viewsByBusModel.getOrDefault(SysDimensionEnum.Entity.getNumber(), 0L);
                }
            }

            versionCopyEntity = new VersionCopySchemeExecuteEntity(dataType, period, version_1, version_2, trail_1, trail_2, isLeaf, businessModel, viewId);
            versionCopyEntity.setVersionName_1(versionName_1);
            versionCopyEntity.setVersionName_2(versionName_2);
            versionCopyEntity.setTrialName_1(trailName_1);
            versionCopyEntity.setTrialName_2(trailName_2);
            versionCopyEntity.setVersion_1_id((Long) this.getValue(SRC_VERSION_ID, "id"));
            versionCopyEntity.setVersion_2_id((Long) this.getValue(TAR_VERSION_ID, "id"));

            // Both version ids are cached so saveExecuteLog can store them on a new record,
            // possibly from the background thread.
            DynamicObject versionObj1 = (DynamicObject) this.getModel().getValue(SRC_VERSION_ID);
            String version_1_id = versionObj1.getString("id");
            this.getPageCache().put("version1_id", version_1_id);
            DynamicObject versionObj2 = (DynamicObject) this.getModel().getValue(TAR_VERSION_ID);
            String version_2_id = versionObj2.getString("id");
            this.getPageCache().put("version2_id", version_2_id);
            versionCopyEntity.setModelId(dynamicObject.getLong("model.id"));
        }
        return versionCopyEntity;
    }

    /**
     * 根据一组ids，返回这些ids对应的动态对象集合
     *
     * @param propertyName 属性名称
     * @param ids          该属性对应的id
     * @return 根据ids返回的动态对象集合
     */
    private List<DynamicObject> getObjectListByIds(String propertyName, String ids) {
        // Loads referenced objects by setting the form property to each id and reading it back. It
        // relies on the property being a reference field, and afterwards the property holds the
        // last id.
        String[] split = ids.split(",");
        List<DynamicObject> dynamicObjects = new ArrayList<>(split.length);
        for (String s : split) {
            this.getModel().setValue(propertyName, s);
            DynamicObject value = (DynamicObject) this.getModel().getValue(propertyName);
            dynamicObjects.add(value);
        }
        return dynamicObjects;
    }

    /**
     * 将指定的字段设置不可编辑
     *
     * @param textFields 字段编号
     */
    private void setViewEnable(String[] textFields) {
        // Disables each listed field on the view; an empty array leaves the view unchanged.
        if (textFields.length > 0) {
            for (String textField : textFields) {
                this.getView().setEnable(false, textField);
            }
        }
    }

    /**
     * 设置默认值
     */
    private void setDefauleValue() {
        // Copies scheme name, number, data type and period names, versions and trial names into
        // the form, refills both trial entries, and in validation mode starts the run. It does
        // nothing when the scheme cannot be loaded.
        DynamicObject dynamicObject = this.getSchemeDynamicObject();
        if (dynamicObject != null) {
            this.getModel().setValue(SCHEME_NAME, dynamicObject.getString("schemename"));
            this.getModel().setValue(SCHEME_NUM, dynamicObject.getString("schemenum"));

            List<String> ent_datatype = dynamicObject.getDynamicObjectCollection("ent_datatype").stream()
                    .map((x) -> x.getString("datatype.name"))
                    .collect(Collectors.toList());
            this.getModel().setValue(DATA_TYPE_NAME, String.join(",", ent_datatype));

            List<String> ent_period = dynamicObject.getDynamicObjectCollection("ent_period").stream()
                    .map((x) -> x.getString("period.name"))
                    .collect(Collectors.toList());
            this.getModel().setValue(PERIOD_NAME, String.join(",", ent_period));

            // Setting the version reference by id lets the lines below read the loaded version
            // object back and show its name.
            this.getModel().setValue(SRC_VERSION_ID, dynamicObject.getDynamicObject("srcversion").getLong("id"));

            List<String> ent_srctrial = dynamicObject.getDynamicObjectCollection("ent_srctrial").stream()
                    .map((x) -> x.getString("srctrial.name"))
                    .collect(Collectors.toList());
            this.getModel().setValue(SRC_TRIAL_NAME, String.join(",", ent_srctrial));

            this.getModel().setValue(TAR_VERSION_ID, dynamicObject.getDynamicObject("tarversion").getLong("id"));

            List<String> ent_tartrial = dynamicObject.getDynamicObjectCollection("ent_tartrial").stream()
                    .map((x) -> x.getString("tartrial.name"))
                    .collect(Collectors.toList());
            this.getModel().setValue(TAR_TRIAL_NAME, String.join(",", ent_tartrial));

            DynamicObject srcVersion = (DynamicObject) this.getModel().getValue(SRC_VERSION_ID);
            if (srcVersion != null) {
                this.getModel().setValue(SRC_VERSION, srcVersion.getString("name"));
            }

            DynamicObject tarVersion = (DynamicObject) this.getModel().getValue(TAR_VERSION_ID);
            if (tarVersion != null) {
                this.getModel().setValue(TAR_VERSION, tarVersion.getString("name"));
            }

            // The same helper fills the source and target trial entries, each from its own scheme
            // entry and id path.
            this.setTrail(dynamicObject, "ent_srctrial", SRC_TRIAL_ENT, DIM_TRIAL_SRC, "srctrial.id");
            this.setTrail(dynamicObject, "ent_tartrial", TAR_TRIAL_ENT, DIM_TRIAL_TAR, "tartrial.id");
            // This call is what makes validation mode start without a click.
            if (isFromValidation()) {
                this.start();
            }
        }
    }

    /**
     * Replaces the given form entry with one row per trial in the scheme entry. If the scheme has
     * none, the rows are filled with the audit-trail members from getTrailLeafNode.
     */
    private void setTrail(DynamicObject dynamicObject, String entname, String tarTrialEnt, String dimTrialTar, String idpros) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entname);
        this.getModel().deleteEntryData(tarTrialEnt);
        if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
            this.getModel().batchCreateNewEntryRow(tarTrialEnt, dynamicObjectCollection.size());
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                this.getModel().setValue(dimTrialTar,
                        dynamicObjectCollection.get(i).getLong(idpros), i);
            }
        } else {
            // With no scheme trials, every member returned by getTrailLeafNode becomes a row, so
            // the copy then covers all of those trials.
            List<Member> trailLeafNode = getTrailLeafNode();
            log.info("trailLeafNode：{}", trailLeafNode);
            if (!CollectionUtils.isEmpty(trailLeafNode)) {
                this.getModel().batchCreateNewEntryRow(tarTrialEnt, trailLeafNode.size());
                for (int i = 0; i < trailLeafNode.size(); i++) {
                    Member member = trailLeafNode.get(i);
                    this.getModel().setValue(dimTrialTar,
                            member.getId(), i);
                }
            }
        }
    }

    /**
     * 查询预算模型下所有的线索维度的叶子节点
     */
    private List<Member> getTrailLeafNode() {
        // Collects audit-trail members from each dataset's audit-trail dimension and view; each
        // match replaces the list, so the last dataset with that dimension decides the result.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Long[] datasetIds = DatasetServiceHelper.queryDatasetIds(getModelId());
        List<Member> members = new ArrayList<>();
        for (Long datasetId : datasetIds) {
            List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetId);
            for (kd.epm.eb.common.model.Dimension dim : dimensions) {
                if (dim.getNumber().equals(SysDimensionEnum.AuditTrail.getNumber())) {
                    String number = dim.getNumber();
                    List<Member> dimMembers = modelCache.getMembers(dim.getViewId(), number);
                    members = dimMembers.stream().collect(Collectors.toList());
                }
            }
        }
        return members;
    }

    /**
     * True once createNewData has cached the validation flag; any non-empty value counts.
     */
    private boolean isFromValidation() {
        String isValidation = this.getPageCache().get("isValidation");
        return StringUtils.isNotEmpty(isValidation);
    }

    /**
     * Returns the scheme record, loading it once by pkid and caching it Base64-serialized in the
     * page cache, so later calls, including those from the background thread, reuse the same copy.
     */
    private DynamicObject getSchemeDynamicObject() {
        String dataStr = this.getPageCache().get(DYNAMIC_DATA);
        if (StringUtils.isNotEmpty(dataStr)) {
            // A cached value that does not deserialize falls through to a fresh load.
            DynamicObject dynamicObject = (DynamicObject) SerializationUtils.deSerializeFromBase64(dataStr);
            if (dynamicObject != null) {
                return dynamicObject;
            }
        }
        Object pkid = this.getView().getFormShowParameter().getCustomParam("pkid");
        if (pkid != null) {
            String s = String.valueOf(pkid);
            QFilter qFilter = new QFilter("id", "=", Long.valueOf(s));
            DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("eb_versioncopyscheme", SELECT_FILEDS, qFilter.toArray());
            if (dynamicObject != null && dynamicObject.length > 0) {
                this.getPageCache().put(DYNAMIC_DATA, SerializationUtils.serializeToBase64(dynamicObject[0]));
                return dynamicObject[0];
            }
        }
        return null;
    }

    /**
     * Turns the passed memberMap into entity numbers, each member followed depth-first by its
     * descendants. Returns null when there is no map or no entity entry.
     */
    private List<String> getEntityNumber() {
        String memberMap = (String) this.getView().getFormShowParameter().getCustomParam("memberMap");
        Object o = SerializationUtils.deSerializeFromBase64(memberMap);
        if (o != null) {
            Map<String, List<Member>> map = (Map<String, List<Member>>) o;
            List<Member> members = map.get(SysDimensionEnum.Entity.getNumber());
            if (CollectionUtils.isEmpty(members)) {
                return null;
            }
            List<String> collect = new ArrayList<>(16);
            getAllEntityNumber(collect, members);
            return collect;
        }
        return null;
    }

    /**
     * Recursive walk: a parent's number is added before its children's, so a tree A with children
     * B and C gives A, B, C.
     */
    private void getAllEntityNumber(List<String> collect, List<Member> members) {
        for (Member member : members) {
            collect.add(member.getNumber());
            if (CollectionUtils.isNotEmpty(member.getChildren())) {
                getAllEntityNumber(collect, member.getChildren());
            }
        }
    }


    /**
     * Returns every passed entity member together with all of its members from getAllMembers, or
     * null when there are none.
     */
    private List<Member> getMemberList() {
        String memberMap = (String) this.getView().getFormShowParameter().getCustomParam("memberMap");
        Object o = SerializationUtils.deSerializeFromBase64(memberMap);
        if (o != null) {
            Map<String, List<Member>> map = (Map<String, List<Member>>) o;
            List<Member> members = map.get(SysDimensionEnum.Entity.getNumber());
            if (CollectionUtils.isNotEmpty(members)) {
                List<Member> collect = new ArrayList<>(16);
                for (Member member : members) {
                    collect.addAll(member.getAllMembers());
                }
                return collect;
            }
            return null;
        }
        return null;
    }

    /**
     * Entry point for the execute button and for validation mode. It builds the entity, refuses to
     * run while another run of the model is active, runs the checks, and either shows a problem,
     * asks to overwrite existing target data, or starts the copy without clearing.
     */
    private void start() {
        VersionCopySchemeExecuteEntity versionCopyEntity = this.createViewsionCopyObj();
        if (versionCopyEntity == null) {
            return;
        }
        //如果有任务正在执行，那么就给出提示
        if (checkVersionCopyRunning(versionCopyEntity)) {
            // The tip names the organization in validation mode and the model otherwise; in both
            // cases the run is not started.
            if (isFromValidation()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前组织存在正在执行的版本复制任务，请稍后重试", "VersionCopyExecutePlugin_14", "epm-eb-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前体系存在正在执行的版本复制任务，请稍后重试", "VersionCopyExecutePlugin_15", "epm-eb-formplugin"));
            }
            return;
        }
        //执行前校验
        String msg = check(versionCopyEntity);
        //如果验证的结果提示：该组合下已经存在数据，确定是否继续？，那么就弹出一个提示框给用户选择
        if (StringUtils.isNotEmpty(msg)) {
            // Any message other than FLAG_MSG is a validation failure and is shown as a tip.
            if (!FLAG_MSG.equals(msg)) {
                this.getView().showTipNotification(msg);
                return;
            }
            this.getView().showConfirm(ResManager.loadKDString("目标维度组合下已经存在数据，继续执行将覆盖已有数据，请确认。",
                            "VersionCopyExecutePlugin_16", "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("copy_comfirm", this));
        } else {
            // No target data was found, so the copy starts directly and execute skips the clearing
            // step.
            beginExecute(versionCopyEntity, false);
        }
    }
}
