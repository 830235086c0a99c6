/*
 * Runs a rolling-budget initialization from a form: the user picks source and target data types,
 * versions, audit-trail members and a start period, and the plugin copies OLAP data from the
 * source combination to the target combination. A click on the run item builds a RollInitObject
 * from the page through createRollInitObject, then checks two things: whether another copy is
 * still running, via checkCopyRunning, and whether the target already holds data, via check and
 * checkOlapData. It then starts execute on a worker thread, directly or after a confirm dialog.
 * execute optionally clears the target with cleanOlapData, then issues one OLAP compute command
 * per entity and account page through rollComputingData. Progress goes to a cache key read by a
 * modal progress page, and state goes to an eb_rollinitrecord row and the t_eb_rollconfig init
 * status. The page cache carries the model id, the config ids, the template ids and the
 * Base64-serialized source and target trail id lists between the handlers.
 */
package kd.epm.eb.formplugin.rollingbudget;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Declares no instance fields; the worker thread started in beginExecute calls methods on this
 * same plugin instance, so getModelId, getPageCache and getModel are read from that thread while
 * the task runs.
 */
public class EbRollInitV2Plugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(EbRollInitV2Plugin.class);

    private final static String SRCAUDITTRIAL = "srcaudittrial";
    private final static String TRGAUDITTRIAL = "trgaudittrial";
    /**
     * Toolbar item key that starts the run; itemClick reacts to no other item key.
     */
    private final static String RUN = "barexecute";
    /**
     * When beginExecute receives this key it closes the form right after starting the worker,
     * instead of opening the progress page.
     */
    private final static String BACK_RUN = "backrun";
    private final static String PROGRESS_PAGE = "progresspage";
    /**
     * Custom parameter name under which the progress cache key is handed to the progress page;
     * updateProgress writes percentages under that same key.
     */
    private final static String CACHEKEY_PROGRESS = "cache_progress";
    /**
     * Number of accounts per compute command; for example, 120 accounts are split by splitList
     * into pages of 50, 50 and 20, so each entity needs three commands.
     */
    private final static int ACCOUNT_MEMBERNUM = 50;
    /**
     * Heartbeat window in seconds: an EXECUTING record whose lastmodifytime is less than 1200
     * seconds old is treated as still running by checkCopyRunning.
     */
    private final static int HEART_RATE = 1200;
    /**
     * Sentinel returned by checkOlapData when target data exists; itemClick tests for it to show
     * the overwrite confirm dialog instead of a plain tip.
     */
    private final static String FLAG_MSG = "existOlapData";
    private final static String SRC_ENTITY = "srcentity";
    private final static String TAR_ENTITY = "tarentity";
    private final static String SRC_TRIAL = "srctrial";
    private final static String TAR_TRIAL = "tartrial";
    /**
     * Status values written to finitstatus by updateInitStatus; CONFIG_FAIL is also compared with
     * the inittype field in getPeriodMap.
     */
    private final static String CONFIG_SUCCESS = "1";
    private final static String CONFIG_FAIL = "2";
    /**
     * Upper bound on periods handled in one run: up to 60 periods before the start period, and the
     * following periods get whatever remains of the 60.
     */
    private final static int MAX_MONTH = 60;

    // 页面上展示的维度
    public static final String[] DIMARRAY = {SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.Version.getNumber()};

    @Override
    public void registerListener(EventObject e) {
        // Listens to the toolbar and to clicks on the two audit-trail text fields, which open the
        // member selector.
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(SRCAUDITTRIAL, TRGAUDITTRIAL);
    }

    @Override
    public void click(EventObject evt) {
        // Each trail field opens the selector with its own key as the action id, so closedCallBack
        // can tell which side returned.
        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case SRCAUDITTRIAL:
                this.toAudittrialList(SRCAUDITTRIAL);
                break;
            case TRGAUDITTRIAL:
                this.toAudittrialList(TRGAUDITTRIAL);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // createRollInitObject throws a business exception if the page is incomplete, so none of
        // the checks below run in that case.
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (RUN.equals(key)) {
            RollInitObject rollInitObject = createRollInitObject();
            // 检查数据复制进行中
            if (this.checkCopyRunning(rollInitObject)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前体系存在正在执行的复制任务，请稍后重试", "EbRollInitV2Plugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Returns an empty string when the target is clear, FLAG_MSG when the target already
            // holds data, or a readable message for a configuration problem.
            String msg = check(rollInitObject);
            if (StringUtils.isNotEmpty(msg)) {
                if (!FLAG_MSG.equals(msg)) {
                    this.getView().showTipNotification(msg);
                    return;
                } else {
                    // The run is deferred to confirmCallBack, which starts it with hasData true so
                    // the target is cleared first.
                    this.getView().showConfirm(ResManager.loadKDString("目标维度组合下已经存在数据，继续执行将覆盖已有数据，请确认。", "EbRollInitV2Plugin_1", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("copy_comfirm", this));
                }
            } else {
                // hasData is false here, so execute skips cleanOlapData.
                this.beginExecute(key, rollInitObject, false);
            }

            // Reached after beginExecute and also right after the confirm dialog is shown, before
            // the user answers; it is not reached after the two early returns above.
            this.addDimMemberQuotes();

            String opName = ResManager.loadKDString("滚动预算初始化",
                    "EbRollInitV2Plugin_25", "epm-eb-formplugin", new Object[0]);
            // Uses the config id that afterCreateNewData stored in the page cache.
            String id = this.getPageCache().get("id");
            String opDescription = ResManager.loadResFormat("初始化id：%1",
                    "EbRollInitV2Plugin_26",
                    "epm-eb-formplugin",  new Object[] {id});
            OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(),
                    getView().getFormShowParameter().getFormId(),
                    opName,opDescription);

        }
    }

    /**
     * 维度成员引用逻辑
     */
    private void addDimMemberQuotes(){
        // Saves member-reference records for the target data type and the chosen audit-trail
        // members, keyed by the rollConfigId from the page cache, through the MemberQuoteService
        // business service.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
        Long modelId = modelCacheHelper.getModelobj().getId();
        String quoteIdStr = this.getPageCache().get("rollConfigId");
        // Without a config id there is nothing to key the references by, so nothing is saved.
        if(StringUtils.isEmpty(quoteIdStr)){
            return;
        }
        Long quoteId = Long.valueOf(quoteIdStr);
        List<MemberQuoteDao> quotes = new LinkedList<>();

        // 数据类型
        String trgDTNumber = this.getBaseDataNumber("trgdatatype");
        // Only the target data type is recorded; the source data type is not referenced here.
        if(trgDTNumber != null) {
            Dimension dimension = dimensionMap.get(SysDimensionEnum.DataType.getNumber());
            quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),
                    dimension.getMember(trgDTNumber).getId(), MemberQuoteResourceEnum.RollInit, quoteId));
        }

        // 数据审计线索
        DynamicObject[] auditNumber = this.getAuditNumber();
        if(auditNumber != null && auditNumber.length > 0) {
            Dimension dimension = dimensionMap.get(SysDimensionEnum.AuditTrail.getNumber());
            // A set is used because the source and target sides may share members.
            Set<Long> memberIds = new HashSet<>(auditNumber.length);
            for (DynamicObject dy : auditNumber){
                memberIds.add(dy.getLong("id"));
            }
            quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), memberIds,
                            MemberQuoteResourceEnum.RollInit, quoteId));
        }

        // save
        if(quotes.size() > 0) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                    "save", new Object[]{quotes});
        }
    }


    /**
     * 源线索，目标线索
     * @return
     */
    private DynamicObject[] getAuditNumber() {
        // Both serialized lists are needed; if either side has not been selected yet the method
        // returns null and no trail references are saved.
        String srcaudittrialIds = this.getPageCache().get("srcaudittrialIds");
        String trgaudittrialIds = this.getPageCache().get("trgaudittrialIds");
        if (StringUtils.isEmpty(srcaudittrialIds) || StringUtils.isEmpty(trgaudittrialIds)) {
            return null;
        } else {
            List<String> srcauditList = (List) SerializationUtils.deSerializeFromBase64(srcaudittrialIds);
            List<String> trgauditList = (List) SerializationUtils.deSerializeFromBase64(trgaudittrialIds);
            if (srcauditList != null && srcauditList.size() != 0 && trgauditList != null && trgauditList.size() != 0) {
                // Merges both sides without duplicates; for example, source ids [1, 2] and target
                // ids [2, 3] give {1, 2, 3}.
                Set<Long> auditIdSet = new HashSet(10);
                auditIdSet.addAll(srcauditList.stream().map(Long::valueOf).collect(Collectors.toSet()));
                auditIdSet.addAll(trgauditList.stream().map(Long::valueOf).collect(Collectors.toSet()));
                Long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
                QFilter qFilter = new QFilter("model", "=", modelId);
                QFilter qFilter2 = new QFilter("id", "in", auditIdSet);
                // Loads only the number field, and is limited to the current model so ids from
                // another model are not returned.
                DynamicObject[] dys = BusinessDataServiceHelper.load("epm_audittrialmembertree", "number", new QFilter[]{qFilter.and(qFilter2)});
                return dys;

            } else {
                return null;
            }
        }
    }

    /**
     * 获取只有编码的基础数据
     * @param name
     * @return
     */
    private String getBaseDataNumber(String name) {
        // Returns null when the field is empty, which the caller treats as "no data type to
        // reference".
        DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(name);
        return dynamicObject == null ? null : dynamicObject.getString("number");
    }

    /**
     * 检查任务是否正在执行
     *
     * @param rollInitObject
     * @return
     */
    private boolean checkCopyRunning(RollInitObject rollInitObject) {
        // Looks only at the latest record of this model, ordered by executedate descending and
        // limited to one row.
        DynamicObjectCollection ds = QueryServiceHelper.query("query_top1", "eb_rollinitrecord", "id,lastmodifytime,executestate", new QFilter[]{new QFilter("model", "=", this.getModelId())}, "executedate desc", 1);
        if (ds == null || ds.size() <= 0) {
            return false;
        }
        DynamicObject d = ds.get(0);
        // The latest run is not in the executing state, so a new run may start.
        if (!CopyDataEnum.EXECUTING.getIndex().equals(d.getString("executestate"))) {
            return false;
        } else {
            // Storing the id makes the saveExecuteLog calls below update this existing record
            // instead of creating a new one.
            rollInitObject.setLogRecordId(d.getLong("id"));
            Date now = TimeServiceHelper.now();
            // A running record without a modification time cannot prove it is alive, so it is
            // marked failed and the new run is allowed.
            if (d.getDate("lastmodifytime") == null) {
                this.saveExecuteLog(rollInitObject, ResManager.loadKDString("数据复制失败", "EbRollInitV2Plugin_2", "epm-eb-formplugin", new Object[0]), CopyDataEnum.FAILED.getIndex());
                this.updateInitStatus(CONFIG_FAIL);
                return false;
            } else {
                Date begin = d.getDate("lastmodifytime");
                // Example: lastmodifytime 10:00:00 and now 10:15:00 gives 900 s, which is below
                // 1200, so the copy counts as running. At 10:25:00 it gives 1500 s, so the record
                // is failed. execute refreshes lastmodifytime through saveExecuteLog as it makes
                // progress, which keeps a live run inside this window.
                long second = (now.getTime() - begin.getTime()) / 1000L;
                if (second < (long) HEART_RATE) {
                    return true;
                } else {
                    this.saveExecuteLog(rollInitObject, ResManager.loadKDString("数据复制失败", "EbRollInitV2Plugin_2", "epm-eb-formplugin", new Object[0]), CopyDataEnum.FAILED.getIndex());
                    this.updateInitStatus(CONFIG_FAIL);
                    return false;
                }
            }
        }
    }

    /**
     * 是否启动数据复制
     *
     * @param key
     * @param rollInitObject
     */
    private void beginExecute(String key, RollInitObject rollInitObject, boolean hasData) {
        // The login IP is read on the request thread and set again inside the task, so the
        // worker's request context carries it.
        String loginIP = RequestContext.getOrCreate().getLoginIP();
        // Each run gets its own pool. shutdown() below stops new submissions but lets the one
        // submitted task finish, and the method returns without waiting for it.
        ExecutorService es = new EBThreadPoolExecutor(2, Runtime.getRuntime().availableProcessors() + 1, 50L, TimeUnit.SECONDS, new LinkedBlockingQueue());
        es.execute(() -> {
            try {
                RequestContext.getOrCreate().setLoginIP(loginIP);
                this.execute(rollInitObject, hasData);
            } catch (Exception e) {
                // Any exception from execute marks the log record failed and sets the config
                // status to failed, so checkCopyRunning will not see the record as still
                // executing.
                this.saveExecuteLog(rollInitObject, ThrowableHelper.getMessage(e), CopyDataEnum.FAILED.getIndex());
                this.updateInitStatus(CONFIG_FAIL);
                log.error("--execute-fail--" + e.getMessage(), e);
            }

        });
        es.shutdown();
        // The UI reacts at once, while the copy continues in the background.
        if (BACK_RUN.equals(key)) {
            this.getView().close();
        } else {
            this.openCopyProgressPage(rollInitObject);
        }
    }

    private RollInitObject createRollInitObject() {
        // All values come from the page model. The trail entries come from srcentity and
        // tarentity, which setValueToEntity fills from the trail selector.
        DynamicObject srcDataTypeObj = (DynamicObject) this.getModel().getValue("srcdatatype");
        DynamicObject tarDataTypeObj = (DynamicObject) this.getModel().getValue("trgdatatype");
        DynamicObject srcVersionObj = (DynamicObject) this.getModel().getValue("srcversion");
        DynamicObject tarVersionObj = (DynamicObject) this.getModel().getValue("trgversion");
        DynamicObject beginPeriod = (DynamicObject) this.getModel().getValue("rollstartdate");
        DynamicObject actualVersionObj = (DynamicObject) this.getModel().getValue("actualversion"); // 实际数据的版本
        DynamicObject actualDatatypeObj = (DynamicObject) this.getModel().getValue("actualdatatype");
        DynamicObjectCollection srcEntity = this.getModel().getEntryEntity("srcentity");
        DynamicObjectCollection tarEntity = this.getModel().getEntryEntity("tarentity");
        // Every field and both trail entries must be filled; otherwise a business exception stops
        // itemClick or confirmCallBack before any check.
        if (srcDataTypeObj == null || tarDataTypeObj == null || beginPeriod == null || srcVersionObj == null || tarVersionObj == null || srcEntity == null || tarEntity == null || srcEntity.size() == 0 || tarEntity.size() == 0 || actualVersionObj == null || actualDatatypeObj == null) {
            throw new KDBizException(ResManager.loadKDString("页面维度组合未选择完整", "EbRollInitV2Plugin_3", "epm-eb-formplugin", new Object[0]));
        }

        // Each selection is wrapped as a one-member dimension whose number is the system dimension
        // number; rollComputingData later joins these as "dimension@member" coordinates.
        kd.epm.eb.common.model.Dimension srcDataType = new kd.epm.eb.common.model.Dimension();
        srcDataType.setNumber(SysDimensionEnum.DataType.getNumber());
        srcDataType.getMembers().add(new Member(srcDataTypeObj.getLong("id"), null, srcDataTypeObj.getString("number")));
        kd.epm.eb.common.model.Dimension tarDataType = new kd.epm.eb.common.model.Dimension();
        tarDataType.setNumber(SysDimensionEnum.DataType.getNumber());
        tarDataType.getMembers().add(new Member(tarDataTypeObj.getLong("id"), null, tarDataTypeObj.getString("number")));
        kd.epm.eb.common.model.Dimension srcVersion = new kd.epm.eb.common.model.Dimension();
        srcVersion.setNumber(SysDimensionEnum.Version.getNumber());
        srcVersion.getMembers().add(new Member(srcVersionObj.getLong("id"), null, srcVersionObj.getString("number")));
        kd.epm.eb.common.model.Dimension tarVersion = new kd.epm.eb.common.model.Dimension();
        tarVersion.setNumber(SysDimensionEnum.Version.getNumber());
        tarVersion.getMembers().add(new Member(tarVersionObj.getLong("id"), null, tarVersionObj.getString("number")));
        // 源线索
        kd.epm.eb.common.model.Dimension srcAT = new kd.epm.eb.common.model.Dimension();
        srcAT.setNumber(SysDimensionEnum.AuditTrail.getNumber());
        // One trail member per entry row, in row order; rollComputingData uses the first member
        // when each side has exactly one.
        for (DynamicObject dynamicObject : srcEntity) {
            DynamicObject srcTrialObj = dynamicObject.getDynamicObject("srctrial");
            srcAT.getMembers().add(new Member(srcTrialObj.getLong("id"), null, srcTrialObj.getString("number")));
        }
        // 目标线索
        kd.epm.eb.common.model.Dimension tarAT = new kd.epm.eb.common.model.Dimension();
        tarAT.setNumber(SysDimensionEnum.AuditTrail.getNumber());
        for (DynamicObject dynamicObject : tarEntity) {
            DynamicObject tarTrialObj = dynamicObject.getDynamicObject("tartrial");
            tarAT.getMembers().add(new Member(tarTrialObj.getLong("id"), null, tarTrialObj.getString("number")));
        }

        // The inittype value also decides whether the following periods are returned at all.
        Map<String, List<Member>> periodMap = this.getPeriodMap(beginPeriod, (String) this.getModel().getValue("inittype"));
        // 源期间
        List<Member> nextPeriods = periodMap.get("next");
        kd.epm.eb.common.model.Dimension srcPeriod = new kd.epm.eb.common.model.Dimension();
        srcPeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        // Source and target share the same period list, so the copy changes data type, version or
        // trail but keeps each value in its own period.
        srcPeriod.getMembers().addAll(nextPeriods);
        // 目标期间
        kd.epm.eb.common.model.Dimension tarPeriod = new kd.epm.eb.common.model.Dimension();
        tarPeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        tarPeriod.getMembers().addAll(nextPeriods);

        RollInitObject rollInitObject = new RollInitObject(srcDataType, tarDataType, srcVersion, tarVersion, srcAT, tarAT, srcPeriod, tarPeriod);
        // The actual-data side reads from the actual data type and actual version over the periods
        // before the start period; execute processes this side before the budget side.
        kd.epm.eb.common.model.Dimension acSrcDT = new kd.epm.eb.common.model.Dimension();
        acSrcDT.setNumber(SysDimensionEnum.DataType.getNumber());
        acSrcDT.getMembers().add(new Member(actualDatatypeObj.getLong("id"), null, actualDatatypeObj.getString("number")));
        kd.epm.eb.common.model.Dimension acSrcVersion = new kd.epm.eb.common.model.Dimension();
        acSrcVersion.setNumber(SysDimensionEnum.Version.getNumber());
        acSrcVersion.getMembers().add(new Member(actualVersionObj.getLong("id"), null, actualVersionObj.getString("number")));
        // Periods before the start, in descending longnumber order as queried in getPeriodMap.
        List<Member> prePeriods = periodMap.get("pre");
        kd.epm.eb.common.model.Dimension srcPrePeriod = new kd.epm.eb.common.model.Dimension();
        srcPrePeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        srcPrePeriod.getMembers().addAll(prePeriods);
        kd.epm.eb.common.model.Dimension tarPrePeriod = new kd.epm.eb.common.model.Dimension();
        tarPrePeriod.setNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        tarPrePeriod.getMembers().addAll(prePeriods);
        rollInitObject.setActualSrcDataType(acSrcDT);
        rollInitObject.setActualSrcVersion(acSrcVersion);
        rollInitObject.setActualSrcPeriod(srcPrePeriod);
        rollInitObject.setActualTarPeriod(tarPrePeriod);

        // basistype "1" means all datasets of the model with the members they hold; any other
        // value means the datasets and members referenced by the roll templates.
        String rollType = (String) this.getModel().getValue("basistype");
        rollInitObject.setRollType(rollType);
        rollInitObject.setIntiType((String) this.getModel().getValue("inittype"));
        return rollInitObject;
    }

    /**
     * 获取期间维度映射表
     *
     * @param beginPeriod
     * @return key: pre/next, value: member list
     */
    private Map<String, List<Member>> getPeriodMap(@NotNull DynamicObject beginPeriod, String initType) {
        // A LinkedHashMap, so the "pre" key comes before "next".
        Map<String, List<Member>> map = new LinkedHashMap<>(16);


        long modelId = this.getModelId();
        // 获得期间级别
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(beginPeriod.getPkValue(), SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "id, number, longnumber, level");
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("指定开始滚动的起始期间不存在", "EbRollInitV2Plugin_24", "epm-eb-formplugin", new Object[0]));
        }
        // The part of the number before the first "." is used as a prefix filter for the earlier
        // periods.
        String[] currPeriodNum = period.getString("number").split("\\.");
        if (currPeriodNum == null || currPeriodNum.length == 0) {
            throw new KDBizException(ResManager.loadKDString("指定开始滚动的起始期间不存在", "EbRollInitV2Plugin_24", "epm-eb-formplugin", new Object[0]));
        }

        // 获取之前的期间
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        // Both queries use the level of the page value, so only periods of the same level as the
        // start period are returned.
        builder.add(new QFilter("level", "=", beginPeriod.getInt("level")));
        builder.add(new QFilter("number", "like", currPeriodNum[0]+'%'));
        // Earlier periods are those with the same level and prefix and a longnumber below the
        // start. Sorting descending with a limit of 60 keeps the 60 closest ones.
        builder.add(new QFilter("longnumber", "<", period.getString("longnumber")));
        List<Member> prePeriods = new ArrayList<>(MAX_MONTH);
        DynamicObjectCollection pre = QueryServiceHelper.query("epm_bperiodmembertree",
                "id,number", builder.toArrays(),"longnumber desc", MAX_MONTH);
        if (pre != null){
            for (DynamicObject dynamicObject : pre) {
                Member member = new Member(dynamicObject.getLong("id"), null, dynamicObject.getString("number"));
                prePeriods.add(member);
            }
        }
        // May be empty when no earlier period matches; execute then skips the actual-data side
        // because its period list is empty.
        map.put("pre", prePeriods);


        // 根据级别和时间维度编码获取期间
        builder.clear();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("level", "=", beginPeriod.getInt("level")));
        // The start period itself is included because of ">=". No prefix filter applies here, so
        // these periods may run past the start prefix.
        builder.add(new QFilter("longnumber", ">=", period.getString("longnumber")));

        DynamicObjectCollection next = QueryServiceHelper.query("epm_bperiodmembertree",
                "id,number", builder.toArrays(),"longnumber", MAX_MONTH - prePeriods.size());
        if (next != null && next.size() != 0) {
            List<Member> nextPeriods = new ArrayList<>(16);
            for (DynamicObject dynamicObject : next) {
                Member member = new Member(dynamicObject.getLong("id"), null, dynamicObject.getString("number"));
                nextPeriods.add(member);
            }

            // With inittype "2" the following periods are dropped. The budget side then has no
            // periods and execute skips it, so only the actual-data side is copied.
            if (CONFIG_FAIL.equals(initType)) {
                map.put("next", new ArrayList<>(16));
            } else {
                map.put("next", nextPeriods);
            }

            return map;
        } else {
            // Raised whenever no following period exists, even with inittype "2" where the list
            // would be discarded anyway.
            throw new KDBizException(ResManager.loadKDString("期间不存在", "EbRollInitV2Plugin_5", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 复制进度显示
     *
     * @param rollInitObject
     */
    private void openCopyProgressPage(@NotNull RollInitObject rollInitObject) {
        // Opens a modal page that polls the progress cache key. Its close callback, PROGRESS_PAGE,
        // makes closedCallBack close this form as well.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_copyprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("初始化数据复制中", "EbRollInitV2Plugin_6", "epm-eb-formplugin", new Object[0]));
        showParameter.setCustomParam("msg", ResManager.loadKDString("正在执行滚动预算初始化复制", "EbRollInitV2Plugin_7", "epm-eb-formplugin", new Object[0]));
        showParameter.setCustomParam(CACHEKEY_PROGRESS, rollInitObject.getProgressKey(this.getModelId()));
        CloseCallBack closeCallBack = new CloseCallBack(this, PROGRESS_PAGE);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Copies the caller's custom parameters into the page fields and the page cache that the
        // rest of the plugin reads.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();
        model.setValue("model", customParams.get("model"));
        model.setValue("rollstartdate", customParams.get("startdate"));
        model.setValue("srcdatatype", customParams.get("datatype"));
        model.setValue("srcversion", customParams.get("version"));
        model.setValue("trgdatatype", customParams.get("trgdatatype"));
        model.setValue("trgversion", customParams.get("rollversion"));
        model.setValue("actualversion", customParams.get("actversion"));
        model.setValue("basistype", customParams.get("basistype"));
        // Must be stored before getActualDataTypeId runs below, because that method reads the
        // model id through getModelId, which reads this cache entry.
        this.getPageCache().put("model", String.valueOf(customParams.get("model")));
        this.getPageCache().put("id", String.valueOf(customParams.get("id")));
        this.getPageCache().put("rollConfigNumber", customParams.get("rollConfigNumber").toString());
        this.getPageCache().put("rollConfigId", customParams.get("rollConfigId").toString());
        // A Base64-serialized list of template ids, consumed by getDatasetAndTempMap.
        this.getPageCache().put("rolltemplateIds", (String) customParams.get("rolltemplateIds"));
        // Fills the actual data type automatically with the model's member numbered "Actual".
        Long actualDataType = getActualDataTypeId();
        model.setValue("actualdatatype", actualDataType);
    }

    private Long getActualDataTypeId() {
        // Looks up the data type member numbered "Actual" within the current model and fails with
        // a message if the model has none.
        QFilter qf = new QFilter("model", "=", getModelId());
        QFilter qf1 = new QFilter("number", "=", "Actual");
        DynamicObject datatype = QueryServiceHelper.queryOne("epm_datatypemembertree", "id", new QFilter[]{qf, qf1});
        if (datatype == null) {
            throw new KDBizException(ResManager.loadKDString("体系不存在编码为Actual的数据类型成员", "EbRollInitV2Plugin_8", "epm-eb-formplugin", new Object[0]));
        }
        return datatype.getLong("id");
    }

    private void setValueToEntity(List<String> trialIds, boolean isSrc) {
        // Replaces all rows of the source or target trail entry with one row per id, setting the
        // trail base-data field by id. An empty or null list leaves the entry empty.
        if (isSrc) {
            this.getModel().deleteEntryData(SRC_ENTITY);
            if (trialIds == null || trialIds.size() == 0) {
                return;
            }

            int[] rows = this.getModel().batchCreateNewEntryRow(SRC_ENTITY, trialIds.size());
            for (int row = 0; row < rows.length; ++row) {
                // Entry rows are created fresh at indexes 0 to n-1, so the row index doubles as
                // the list index.
                this.getModel().setValue("srctrial", trialIds.get(row), row);
            }
        } else {
            this.getModel().deleteEntryData(TAR_ENTITY);
            if (trialIds == null || trialIds.size() == 0) {
                return;
            }

            int[] rows = this.getModel().batchCreateNewEntryRow(TAR_ENTITY, trialIds.size());
            for (int row = 0; row < rows.length; ++row) {
                this.getModel().setValue("tartrial", trialIds.get(row), row);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The first argument of clueCloseBack is the side that returned and the second is the
        // other side, which may be synchronized with it.
        switch (event.getActionId()) {
            case SRCAUDITTRIAL:
                this.clueCloseBack(event, SRCAUDITTRIAL, TRGAUDITTRIAL);
                break;
            case TRGAUDITTRIAL:
                this.clueCloseBack(event, TRGAUDITTRIAL, SRCAUDITTRIAL);
                break;
            case PROGRESS_PAGE:
                // Closing the progress page closes this form too; the background copy is not
                // stopped by this.
                this.getView().close();
            default:

        }
    }

    /**
     * 从模板中获取到所有的叶子成员
     * @param templates
     * @param modelCache
     * @param rollInitObject not null
     * @param isActual 是否为实际数据
     * @param isSrc 是源还是目标
     */
    private Map<String, List<String>> getDimAndMem(@NotNull List<String> templates,
                                                   @NotNull RollInitObject rollInitObject, @NotNull IModelCacheHelper modelCache,
                                                   boolean isSrc, boolean isActual) {
        // Builds the member lists from the roll templates. For each template it takes the
        // referenced members with their scope. DataType, BudgetPeriod, Version and AuditTrail are
        // replaced by the RollInitObject's members. Every other dimension is expanded to its leaf
        // members through the model cache. isSrc picks source or target members, and isActual
        // picks the actual-data data type, version and periods. Members are unioned across all
        // templates of the dataset.
        Map<String, List<String>> dimMap = new LinkedHashMap<>(16);
        // A null template list yields an empty map without the "no dimension" exception below;
        // execute and cleanOlapData treat an empty map differently.
        if(templates == null){
            return dimMap;
        }
        Map<String, Set<String>> dimSetMap = new LinkedHashMap<>(16);
        for(String templatejson: templates){
            ITemplateModel template = TemplateModelJSONUtil.parseITemplateModel(templatejson);
            Map<String, Collection<Member>> memberMap = template.retrieveQuoteMembersWithScope();
            for (Map.Entry<String, Collection<Member>> entry: memberMap.entrySet()) {
                String dimNumber = entry.getKey();
                if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                    List<String> list = null;
                    // 只能选择单个维度成员
                    if (isSrc) {
                        kd.epm.eb.common.model.Dimension srcDataType = null;
                        if(isActual){
                            srcDataType = rollInitObject.getActualSrcDataType();
                        } else {
                            srcDataType = rollInitObject.getSrcDataType();
                        }
                        // On the source side, isActual selects the actual data type; the target
                        // side always uses the target data type.
                        list = srcDataType.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                    } else {
                        kd.epm.eb.common.model.Dimension tarDataType = rollInitObject.getTarDataType();
                        list = tarDataType.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                    }
                    if(dimSetMap.containsKey(dimNumber)){
                        dimSetMap.get(dimNumber).addAll(list);
                    } else{
                        dimSetMap.put(dimNumber, new HashSet<>(list));
                    }
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    kd.epm.eb.common.model.Dimension srcPeriod = null;
                    if(isActual){
                        srcPeriod = rollInitObject.getActualSrcPeriod();
                    } else {
                        srcPeriod = rollInitObject.getSrcPeriod();
                    }
                    List<String> list = srcPeriod.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                    if(dimSetMap.containsKey(dimNumber)){
                        dimSetMap.get(dimNumber).addAll(list);
                    } else{
                        dimSetMap.put(dimNumber, new HashSet<>(list));
                    }
                } else if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                    List<String> list = null;
                    if (isSrc) {
                        kd.epm.eb.common.model.Dimension srcVersion = null;
                        if(isActual){
                            srcVersion = rollInitObject.getActualSrcVersion();
                        } else {
                            srcVersion = rollInitObject.getSrcVersion();
                        }
                        list = srcVersion.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                    } else {
                        kd.epm.eb.common.model.Dimension tarVersion = rollInitObject.getTarVersion();
                        list = tarVersion.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                    }
                    if(dimSetMap.containsKey(dimNumber)){
                        dimSetMap.get(dimNumber).addAll(list);
                    } else{
                        dimSetMap.put(dimNumber, new HashSet<>(list));
                    }
                } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                    List<String> list = null;
                    if (isSrc) {
                        kd.epm.eb.common.model.Dimension srcTrial = rollInitObject.getSrcTrial();
                        list = srcTrial.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                    } else {
                        kd.epm.eb.common.model.Dimension tarTrial = rollInitObject.getTarTrial();
                        list = tarTrial.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                    }
                    if(dimSetMap.containsKey(dimNumber)){
                        dimSetMap.get(dimNumber).addAll(list);
                    } else{
                        dimSetMap.put(dimNumber, new HashSet<>(list));
                    }
                } else {
                    // list.contains removes duplicates within one template when several scoped
                    // members expand to the same leaf.
                    ArrayList<String> list = new ArrayList<>(16);
                    Collection<Member> members = entry.getValue();
                    members.forEach((member) -> {
                        List<kd.epm.eb.common.cache.impl.Member> memberList = modelCache.getMember(dimNumber, member.getNumber(), member.getRange());
                        for (kd.epm.eb.common.cache.impl.Member mem : memberList) {
                            // Only leaf members are kept, because data is stored at leaf level.
                            if (mem.isLeaf() && !list.contains(mem.getNumber())) {
                                list.add(mem.getNumber());
                            }
                        }
                    });

                    if(dimSetMap.containsKey(dimNumber)){
                        dimSetMap.get(dimNumber).addAll(list);
                    } else{
                        dimSetMap.put(dimNumber, new HashSet<>(list));
                    }
                }
            }
        }
        // Each set becomes a fresh ArrayList, so callers may change it; checkOlapData and
        // cleanOlapData add earlier periods to the period list. The member order follows HashSet
        // iteration and is not the template order.
        for(Map.Entry<String, Set<String>> entry: dimSetMap.entrySet()){
            List<String> list = new ArrayList<>(16);
            list.addAll(entry.getValue());
            dimMap.put(entry.getKey(), list);
        }
        // Thrown when no template references any dimension, which stops the caller with a message.
        if(dimMap.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("模板未设置维度", "EbRollInitV2Plugin_23", "epm-eb-formplugin", new Object[0]));
        }
        return dimMap;
    }

    /**
     * 从数据集中获得所有的维度成员
     *
     * @param modelCache
     * @param datasetId
     * @return
     */
    private Map<String, List<String>> getDimAndMem(@NotNull IModelCacheHelper modelCache,
                                                   @NotNull Long datasetId, Map<String, Long> viewIds,
                                                   @NotNull RollInitObject rollInitObject, boolean isSrc, boolean isActual) {
        // Builds the member lists for every dimension of a dataset. The four page dimensions come
        // from the RollInitObject. ChangeType takes all its members outside the EBChanges subtree.
        // Every other dimension takes the leaf members of the business model's edit view, or of
        // the whole dimension when no view is set. The LinkedHashMap keeps the dataset's dimension
        // order.
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Map<String, List<String>> dimMap = new LinkedHashMap<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                List<String> tmpMembers;
                // 只能选择单个维度成员
                if (isSrc) {
                    kd.epm.eb.common.model.Dimension srcDataType = null;
                    if(isActual){
                        srcDataType = rollInitObject.getActualSrcDataType();
                    } else {
                        srcDataType = rollInitObject.getSrcDataType();
                    }
                    tmpMembers = srcDataType.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                } else {
                    kd.epm.eb.common.model.Dimension tarDataType = rollInitObject.getTarDataType();
                    tmpMembers = tarDataType.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                }
                // computeIfAbsent creates a LinkedList on first use, so the data type members are
                // appended to it.
                List<String> members = dimMap.computeIfAbsent(dimNumber, f -> Lists.newLinkedList());
                members.addAll(tmpMembers);
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                kd.epm.eb.common.model.Dimension srcPeriod;
                if(isActual){
                    srcPeriod = rollInitObject.getActualSrcPeriod();
                } else {
                    srcPeriod = rollInitObject.getSrcPeriod();
                }
                // The same period list serves source and target; isActual chooses between the pre
                // and next periods.
                List<String> list = srcPeriod.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                dimMap.put(dimNumber, list);
            } else if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                List<String> tmpMembers;
                if (isSrc) {
                    kd.epm.eb.common.model.Dimension srcVersion = null;
                    if(isActual){
                        srcVersion = rollInitObject.getActualSrcVersion();
                    } else {
                        srcVersion = rollInitObject.getSrcVersion();
                    }
                    tmpMembers = srcVersion.getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                } else {
                    tmpMembers = rollInitObject.getTarVersion().getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                }
                dimMap.put(dimNumber, tmpMembers);
            } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                List<String> tmpMembers;
                if (isSrc) {
                    tmpMembers = rollInitObject.getSrcTrial().getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                } else {
                    tmpMembers = rollInitObject.getTarTrial().getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                }
                dimMap.put(dimNumber, tmpMembers);
                // 变动类型排除EBChanges及其下级成员
            } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
                // Excludes the member EBChanges and every member whose long number is under
                // "ChangeType!EBChanges!", and keeps all other change-type members, leaves and
                // parents alike.
                kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.ChangeType.getNumber());
                List<kd.epm.eb.common.cache.impl.Member> allMmembers = member.getAllMembers();
                List<kd.epm.eb.common.cache.impl.Member> ebChanges = allMmembers.stream().filter(x -> !x.getNumber().equals("EBChanges") && !x.getLongNumber().startsWith("ChangeType!EBChanges!")).collect(Collectors.toList());
                dimMap.put(dimNumber, ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            } else {
                // 直接添加明细叶子
                dimMap.put(dimNumber, queryMember(dimension, viewIds));
            }
        }
        return dimMap;
    }


    /**
     * 根据页面的视图，查询维度下的明细成员
     *
     * @param dimension dimension of facttable
     * @param viewIds   page view
     * @return leaf member array
     */
    private List<String> queryMember(@NotNull Dimension dimension, Map<String, Long> viewIds) {
        // A view id for the dimension number selects that view's leaf members; if no view is
        // found, all leaf members of the dimension are used.
        View view = dimension.getView(viewIds.get(dimension.getNumber()));
        List<kd.epm.eb.common.cache.impl.Member> members;
        if (view != null) {
            members = view.getLeafMembers();
        } else {
            members = dimension.getLeafMembers();
        }
        return members.stream().map(BaseCache::getNumber).collect(Collectors.toList());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Acts only on "Yes" for the overwrite prompt. The RollInitObject is rebuilt from the
        // page, and hasData is true so execute clears the target before copying.
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
            if ("copy_comfirm".equals(key)) {
                RollInitObject rollInitObject = this.createRollInitObject();
                // The key passed is the callback id, not BACK_RUN, so the progress page is opened.
                this.beginExecute(key, rollInitObject, true);
            }
        }
    }

    /**
     * 调用线索F7页面
     *
     * @param actionId
     */
    private void toAudittrialList(String actionId) {
        // Opens a multi-select member selector on the AuditTrail dimension. The ids currently
        // stored for that side are pre-selected, and the selector returns to closedCallBack under
        // the given action id.
        long modelId = this.getModelId();
        QFilter filter2 = new QFilter("use", "!=", "20");
        QFilter filter3 = new QFilter("use", "!=", "30");

        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.AuditTrail.getNumber()), ListSelectedRow.class.getName());
        // Pre-selection reuses the serialized id list that clueCloseBack stores for the same side.
        Set<Long> echoIds = new HashSet<>();
        if (SRCAUDITTRIAL.equals(actionId)) {
            String srcaudittrialIds = this.getPageCache().get("srcaudittrialIds");
            if (StringUtils.isNotEmpty(srcaudittrialIds)) {
                List<String> srcTrialList = (List) SerializationUtils.deSerializeFromBase64(srcaudittrialIds);
                echoIds.addAll(IDUtils.toLongs(srcTrialList));
            }
        } else if (TRGAUDITTRIAL.equals(actionId)) {
            String trgaudittrialIds = this.getPageCache().get("trgaudittrialIds");
            if (StringUtils.isNotEmpty(trgaudittrialIds)) {
                List<String> trgTrialList = (List) SerializationUtils.deSerializeFromBase64(trgaudittrialIds);
                echoIds.addAll(IDUtils.toLongs(trgTrialList));
            }
            // Only the target side restricts the selector to leaf members; the source side allows
            // parents for a single selection, which clueCloseBack checks.
            f7Param.setOnlySelLeaf(true);
        }

        f7Param.setSelectIds(echoIds);
        f7Param.addCustomFilter(filter2.or(filter3));
        // clueCloseBack reads "isleaf" from each returned row's data map, so the returned rows
        // must carry their data.
        f7Param.setReturnAllData(true);
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, actionId));
    }

    /**
     * 处理结束返回
     *
     * @param event
     * @param actionId
     */
    private void clueCloseBack(ClosedCallBackEvent event, String actionId, String updateActionId) {
        // A null return, for example when the selector is cancelled, leaves the page unchanged.
        if (!Objects.isNull(event.getReturnData())) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();

            int size = 0;
            // size is assigned inside the condition and used later to tell a single selection from
            // a multiple one.
            if (returnData == null || (size = returnData.size()) <= 0) {
                throw new KDBizException(ResManager.loadKDString("未选择线索。", "EbRollInitV2Plugin_9", "epm-eb-formplugin", new Object[0]));
            } else {
                if (TRGAUDITTRIAL.equals(actionId)){
                    // Every target trail must be a leaf, whatever the selection count.
                    for (ListSelectedRow row : returnData) {
                        Boolean isleaf = (Boolean) row.getDataMap().get("isleaf");
                        if (!isleaf) {
                            throw new KDBizException(ResManager.loadKDString("只能勾选明细成员！", "EbRollInitV2Plugin_10", "epm-eb-formplugin", new Object[0]));
                        }
                    }
                }
                StringBuilder namesb = new StringBuilder();
                List<String> ids = new ArrayList<>(16);
                returnData.forEach((row) -> {
                    String names = row.getName();
                    namesb.append(names);
                    namesb.append(",");
                    // Each row's toString() value is kept as the id; getAuditNumber and
                    // fillTrialEntity later use these strings as ids.
                    ids.add(row.toString());
                });

                // Names are joined with commas and the trailing comma is removed; for example,
                // "A,B,". becomes "A,B".
                String newName = namesb.substring(0, namesb.length() - 1);
                getModel().setValue(actionId, newName);

                // A multiple selection is copied to both sides, including both text fields, both
                // entries and both cache lists. Source and target therefore hold identical trail
                // sets, which passes the count check in check and turns on the shared trail filter
                // in rollComputingData.
                if (size > 1) {
                    if (SRCAUDITTRIAL.equals(actionId)){
                        for (ListSelectedRow row : returnData) {
                            Boolean isleaf = (Boolean) row.getDataMap().get("isleaf");
                            if (!isleaf) {
                                throw new KDBizException(ResManager.loadKDString("源线索多选不可选择非明细成员，请重新选择！", "EbRollInitV2Plugin_11", "epm-eb-formplugin", new Object[0]));
                            }
                        }
                    }
                    getModel().setValue(updateActionId, newName);
                    this.setValueToEntity(ids, true);
                    this.setValueToEntity(ids, false);
                    this.getPageCache().put("srcaudittrialIds", SerializationUtils.serializeToBase64(ids));
                    this.getPageCache().put("trgaudittrialIds", SerializationUtils.serializeToBase64(ids));
                } else {
                    // For a single selection, if the other side currently holds several members
                    // (its text contains a comma) and the chosen member is a leaf, the other side
                    // is reset to this one member. Example: source and target are both {A, B};
                    // choosing target C makes the source C as well, keeping the counts equal.
                    String updateActVal = (String) getModel().getValue(updateActionId);
                    boolean contains = updateActVal.contains(",");
                    Boolean isLeaf = (Boolean) returnData.get(0).getDataMap().get("isleaf");
                    if (contains && isLeaf) {
                        if (SRCAUDITTRIAL.equals(actionId)){
                            this.getPageCache().put("trgaudittrialIds", SerializationUtils.serializeToBase64(ids));
                            this.setValueToEntity(ids, false);
                        }else {
                            this.getPageCache().put("srcaudittrialIds", SerializationUtils.serializeToBase64(ids));
                            this.setValueToEntity(ids, true);
                        }
                        getModel().setValue(updateActionId, newName);
                    }
                    // The side that returned always stores its own selection, whether or not the
                    // other side was changed.
                    if (SRCAUDITTRIAL.equals(actionId)){
                        this.getPageCache().put("srcaudittrialIds", SerializationUtils.serializeToBase64(ids));
                        this.setValueToEntity(ids, true);
                    }else{
                        this.getPageCache().put("trgaudittrialIds", SerializationUtils.serializeToBase64(ids));
                        this.setValueToEntity(ids, false);
                    }
                }
            }
        }
    }

    /**
     * 保存状态
     *
     * @param rollInitObject
     * @param msg
     * @param status
     */
    private Long saveExecuteLog(@NotNull RollInitObject rollInitObject, String msg, String status) {
        // Creates or updates the run's eb_rollinitrecord and returns its id, or -1 when the
        // existing record has been flagged as cancelled. execute stops when it receives -1.
        DynamicObject record = null;
        if (IDUtils.isNotNull(rollInitObject.getLogRecordId())) {
            record = BusinessDataServiceHelper.loadSingleFromCache(rollInitObject.getLogRecordId(), "eb_rollinitrecord");
            // A cancel flag set on the record is how a running copy learns it should stop; nothing
            // is written in that case.
            boolean isCancel = record.getBoolean("iscancel");
            if (isCancel) {
                return -1L;
            }
        } else {
            // A new record captures the executor, the execution date, the model, the init type,
            // the source and target trail rows, and the config id from the page cache.
            record = BusinessDataServiceHelper.newDynamicObject("eb_rollinitrecord");
            record.set("executor", UserUtils.getUserId());
            record.set("executedate", TimeServiceHelper.now());
            record.set("model", this.getModelId());
            record.set("inittype", rollInitObject.getIntiType());
            IDataModel model = this.getModel();
            DynamicObjectCollection entryTrial = record.getDynamicObjectCollection("entry_trial");
            entryTrial.clear();
            this.fillTrialEntity(entryTrial);
            String configId = this.getPageCache().get("id");
            record.set("rollconfig", configId);
        }

        record.set("executestate", status);
        record.set("msg", msg);
        // Every save refreshes lastmodifytime, which is the heartbeat that checkCopyRunning
        // compares with HEART_RATE.
        record.set("lastmodifytime", TimeServiceHelper.now());
        DynamicObject[] data = SaveServiceHelper.save(new DynamicObject[]{record});
        // The generated id is stored only for a new record, so later calls in the same run update
        // that record.
        if (data != null && data.length > 0 && IDUtils.isNull(rollInitObject.getLogRecordId())) {
            rollInitObject.setLogRecordId(data[0].getLong("id"));
        }

        return rollInitObject.getLogRecordId();
    }

    /**
     * 更新初始化执行状态
     *
     * @param initStatus
     */
    private void updateInitStatus(String initStatus) {
        // Sets the config's init status with a parameterized update, using the config id stored in
        // the page cache by afterCreateNewData.
        String id = this.getPageCache().get("id");
        StringBuilder sqlUpdate = new StringBuilder();
        sqlUpdate.append("update t_eb_rollconfig set finitstatus = ? where fid = ?");
        DB.execute(DBRoute.of("epm"), sqlUpdate.toString(), new Object[]{initStatus, id});
    }

    /**
     * 填充源线索、目标线索，用于执行记录
     *
     * @param entTrial
     */
    private void fillTrialEntity(DynamicObjectCollection entTrial) {
        // Adds one row per source trail id with source "0" and one per target trail id with source
        // "1". Nothing is added unless both sides have a non-empty selection.
        String srcaudittrialIds = this.getPageCache().get("srcaudittrialIds");
        String trgaudittrialIds = this.getPageCache().get("trgaudittrialIds");
        if (!StringUtils.isEmpty(srcaudittrialIds) && !StringUtils.isEmpty(trgaudittrialIds)) {
            List<String> srcauditList = (List) SerializationUtils.deSerializeFromBase64(srcaudittrialIds);
            List<String> trgauditList = (List) SerializationUtils.deSerializeFromBase64(trgaudittrialIds);
            if (srcauditList != null && srcauditList.size() != 0 && trgauditList != null && trgauditList.size() != 0) {
                for (String str1 : srcauditList) {
                    DynamicObject row = new DynamicObject(entTrial.getDynamicObjectType());
                    row.set("trial", str1);
                    row.set("source", "0");
                    entTrial.add(row);
                }

                for (String str2 : trgauditList) {
                    DynamicObject row = new DynamicObject(entTrial.getDynamicObjectType());
                    row.set("trial", str2);
                    row.set("source", "1");
                    entTrial.add(row);
                }

            }
        }
    }

    /**
     * 滚动初始化复制
     *
     * @param rollInitObject
     * @param hasData        目标维度下是否有数据
     */
    private void execute(@NotNull RollInitObject rollInitObject, boolean hasData) {
        // Runs on the worker thread. It picks the datasets, opens a record, optionally clears the
        // target, then copies the actual-data side and the budget side of each dataset. Progress
        // is updated as it goes, and the record is marked successful at the end.
        long modelId = this.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

        Long[] datasetIds = null;
        Map<Long, List<String>> datasetAndTempMap = null;

        // basistype "1" covers every dataset of the model; otherwise only datasets that have roll
        // templates are used, and their templates supply the members.
        if ("1".equals(rollInitObject.getRollType())) {
            datasetIds = DatasetServiceHelper.queryDatasetIds(modelId);
        } else {
            datasetAndTempMap = this.getDatasetAndTempMap();
            datasetIds = datasetAndTempMap.keySet().toArray(new Long[datasetAndTempMap.size()]);
        }
        // Keeps only datasets whose business model belongs to the application scenario numbered
        // "002", in the input order.
        datasetIds = filterDatasetIds(modelId, datasetIds);
        // No matching dataset means nothing to copy; the method returns before any record is
        // written, so the config status is not changed.
        if (datasetIds == null || datasetIds.length == 0) {
            return;
        }

        // Discards any record id stored by checkCopyRunning, so this run writes its own record;
        // the "0%" save below creates it.
        rollInitObject.setLogRecordId(0L);
        Long recordId = this.saveExecuteLog(rollInitObject, "0%", CopyDataEnum.EXECUTING.getIndex());
        if (recordId == -1L) {
            return;
        }

        if (hasData) {
            try {
                // cleanOlapData returns true after every dataset has been processed; an exception
                // from it marks the run failed before any copy starts.
                boolean isCancel = cleanOlapData(rollInitObject, modelCache, datasetIds, datasetAndTempMap, rollInitObject.getRollType()) ? false : true;
                if (isCancel) {
                    return;
                }
            } catch (Exception e) {
                log.error("---cleanOlapDatafail--" + e.getMessage(), e);
                String msg = ResManager.loadResFormat("数据清除失败%1", "EbRollInitV2Plugin_12", "epm-eb-formplugin", new Object[]{ThrowableHelper.getMessage(e)});
                this.saveExecuteLog(rollInitObject, msg, CopyDataEnum.FAILED.getIndex());
                this.updateInitStatus(CONFIG_FAIL);
                return;
            }
        }

        // Progress shares: each dataset gets 100/n and half of that for each data side. For
        // example, 4 datasets give 25 per dataset and 12.5 each for actual and budget.
        double plan = 0.0D;
        // 根据数据集个数计算百分比率
        double datasetRate = 100.0D / (double)datasetIds.length;
        // 数据集数据和预算数据等比
        double dataRate = datasetRate / 2.0D;
        Dataset dataset = null;
        Map<Long, Map<String, Long>> busViewIdMap = Maps.newHashMapWithExpectedSize(datasetIds.length);
        int in = datasetIds.length;
        for(int datasetIndex = 0; datasetIndex < in; datasetIndex++){
            Long datasetId = datasetIds[datasetIndex];
            dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
            log.info("begin-cal-dataset. id=" + dataset.getId() + ", number = " + dataset.getNumber());

            // 获得数据集关联的视图ID
            Long busModelId = modelCache.getBusModelByDataSet(datasetId);
            // Edit-view ids are fetched once per business model and reused for datasets of the
            // same business model.
            Map<String, Long> viewIds = busViewIdMap.computeIfAbsent(busModelId,
                    f->BusinessModelServiceHelper.getEditViewIds(busModelId));

            LogStats stats = new LogStats("budget-roll-log:");
            stats.addInfo("begin-roll-dataset; number=" + dataset.getNumber());
            List<Map<String, List<String>>> memberMaps;
            // The actual-data map comes first and the budget map second, so actual periods are
            // copied before the budget periods.
            if("1".equals(rollInitObject.getRollType())){
                Map<String, List<String>> memberMap = this.getDimAndMem(modelCache, datasetId, viewIds, rollInitObject, true, false);
                Map<String, List<String>> memberMapActual = this.getDimAndMem(modelCache, datasetId, viewIds, rollInitObject, true, true);
                memberMaps = Lists.newArrayList(memberMapActual, memberMap);

            } else {
                // A dataset without templates is skipped, and progress jumps to the end of its
                // share.
                if(datasetAndTempMap == null || datasetAndTempMap.containsKey(datasetId) == false){
                    stats.addInfo("roll-data-skip(datasetAndTempMap is null.) dataset=" + dataset.getNumber());
                    // 当前数据集复制已完成
                    plan = datasetRate * (double)(datasetIndex+ 1);
                    this.updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
                    continue;
                }
                // 根据数据集获得单据模板
                List<String> templateData = datasetAndTempMap.get(datasetId);

                Map<String, List<String>> memberMap = getDimAndMem(templateData, rollInitObject, modelCache, true, false);
                Map<String, List<String>> memberMapActual = getDimAndMem(templateData, rollInitObject, modelCache, true, true);
                memberMaps = Lists.newArrayList(memberMapActual, memberMap);
            }

            // 依次处理实际数据和预算数据
            for(Map<String, List<String>> memberMap: memberMaps){
                // Each skip below still adds the side's share, so the progress total reaches the
                // dataset boundary.
                if (memberMap.size() == 0) {
                    stats.addInfo("roll-data-skip(map-is-null.) dataset=" + dataset.getNumber());
                    plan += dataRate;
                    this.updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
                    continue;
                }
                // 期间成员为空时跳过
                if (memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).size() == 0) {
                    stats.addInfo("roll-data-skip(period-member-is-null.) dataset=" + dataset.getNumber());
                    plan += dataRate;
                    this.updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
                    continue;
                }
                // 版本成员为空时跳过
                if (memberMap.get(SysDimensionEnum.Version.getNumber()).size() == 0) {
                    stats.addInfo("roll-data-skip(version-member-is-null.) dataset=" + dataset.getNumber());
                    plan += dataRate;
                    this.updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
                    continue;
                }

                // 按数据集取科目
                if ("1".equals(rollInitObject.getRollType())) {
                    memberMap.put(SysDimensionEnum.Account.getNumber(), DimensionServiceHelper.getAccountByDataset(modelId, datasetId));
                }
                List<String> accounts = memberMap.get(SysDimensionEnum.Account.getNumber());
                if (accounts.size() == 0) {
                    stats.addInfo("roll-data-skip(account-member-is-null.) dataset=" + dataset.getNumber());
                    plan += dataRate;
                    this.updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
                    continue;
                }

                // 所有主体处理
                List<String> orgUnits = memberMap.get(SysDimensionEnum.Entity.getNumber());
                // 主体平均的比率
                double orgRate = dataRate / orgUnits.size();
                // 科目要拆分成一页页的循环执行
                List<List<String>> accountPages = splitList(accounts, ACCOUNT_MEMBERNUM);
                // 单页科目的比率
                double accountRate = orgRate / (double)accountPages.size();

                // tempProcess is the progress last written. It starts at the current plan on the
                // first call, and a write happens only after progress has grown by more than one
                // point since then.
                double tempProcess = 0.0;
                String entityNumber;
                List<String> pageAccounts;
                for (String orgUnit : orgUnits) {
                    entityNumber = orgUnit;
                    for (List<String> accountPage : accountPages) {
                        pageAccounts = accountPage;
                        this.rollComputingData(rollInitObject, modelCache.getModelobj(), dataset, entityNumber, pageAccounts, memberMap);

                        if (tempProcess == 0.0) {
                            // Because the baseline is taken when tempProcess is 0, a plan of
                            // exactly 0 keeps resetting it until plan moves above 0.
                            tempProcess = plan;
                        }

                        plan += accountRate;
                        // Example: baseline 25.0 and about 0.833 per call; after the second call
                        // plan is about 26.67, more than 1 above the baseline, so progress and the
                        // heartbeat are written.
                        if (plan - tempProcess > 1.0) {
                            tempProcess = plan;
                            this.updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
                            // Writing the record here also refreshes lastmodifytime and checks the
                            // cancel flag during long datasets.
                            Long cancelFlag = this.saveExecuteLog(rollInitObject, plan + "%", CopyDataEnum.EXECUTING.getIndex());
                            if (cancelFlag == -1L) {
                                stats.addInfo("user-op-cancel.");
                                return;
                            }
                        }
                    }
                }
            }// end data or budget

            // 当前数据集复制已完成
            plan = datasetRate * (double)(datasetIndex + 1);
            this.updateProgress(rollInitObject.getProgressKey(modelId), String.valueOf(plan));
            Long cancelFlag = this.saveExecuteLog(rollInitObject, plan + "%", CopyDataEnum.EXECUTING.getIndex());
            if (cancelFlag == -1L) {
                stats.addInfo("user-op-cancel.");
                return;
            }
            log.info(stats.toString());
        }
        // Reached only when every dataset finished without a cancel. Progress is forced to 100,
        // the record becomes SUCCESS, and the config status becomes "1".
        this.updateProgress(rollInitObject.getProgressKey(modelId), "100.0");
        this.saveExecuteLog(rollInitObject, ResManager.loadKDString("复制成功", "EbRollInitV2Plugin_16", "epm-eb-formplugin", new Object[0]), CopyDataEnum.SUCCESS.getIndex());
        this.updateInitStatus(CONFIG_SUCCESS);
        log.info("滚动复制成功");

    }

    /**
     * 数据计算
     *
     * @param rollInitObject
     * @param model          业务模型
     * @param dataset        数据集
     * @param entityNumber   主体编码
     * @param accounts       科目编码
     * @param memberMap      其他维度成员
     */
    private void rollComputingData(@NotNull RollInitObject rollInitObject, @NotNull Model model,
                                   @NotNull Dataset dataset, @NotNull String entityNumber,
                                   @NotNull List<String> accounts,
                                   @NotNull Map<String, List<String>> memberMap) {

        // Builds and runs one OLAP compute command that sets target values to the source values
        // for one entity and one page of accounts. The period list, the change types and, where
        // shared, the version and trails are applied as filters.
        String srcAudit = null, tarAudit = null;
        Set<String> srcAuditTrials = null, tarAuditTrials = null;
        boolean hasAuditTrial = false;
        boolean hasAuditTrialFilter = false;
        // With exactly one trail on each side: if they are equal, the trail is not written into
        // either coordinate, so data stays in its own trail; if they differ, the source trail
        // becomes part of the source coordinate and the target trail part of the target
        // coordinate.
        if(rollInitObject.getSrcTrial().getMembers().size() == 1 && rollInitObject.getTarTrial().getMembers().size() == 1){
            srcAudit = rollInitObject.getSrcTrial().getMembers().get(0).getNumber();
            tarAudit = rollInitObject.getTarTrial().getMembers().get(0).getNumber();
            hasAuditTrial = srcAudit.equals(tarAudit);
        }else{
            srcAuditTrials = rollInitObject.getSrcTrial().getMembers().stream().map(Member::getNumber).collect(Collectors.toSet());
            tarAuditTrials = rollInitObject.getTarTrial().getMembers().stream().map(Member::getNumber).collect(Collectors.toSet());
            // With several trails, identical source and target sets turn into a trail filter. If
            // the sets differ, no trail condition is added at all.
            if(srcAuditTrials.containsAll(tarAuditTrials) && tarAuditTrials.containsAll(srcAuditTrials)){
                hasAuditTrialFilter = true;
            }
        }
        // The first version of the map is the actual version on the actual side and the source
        // version on the budget side.
        String srcVersion = memberMap.get(SysDimensionEnum.Version.getNumber()).get(0);
        String tarVersion = rollInitObject.getTarVersion().getMembers().get(0).getNumber();
        // An equal version becomes a filter; a differing version becomes part of both coordinates.
        // Example: source V1 and target V2 give source "Version@V1" and target "Version@V2" in the
        // expression.
        boolean hasVersion = srcVersion.equals(tarVersion);
        List<String> srcMember = new ArrayList<>();
        // Each coordinate is "dimension number@member number". The data type is always present, so
        // the final expression has the form target "DataType@B[,trail][,version]" =
        // value('DataType@A[,trail][,version]').
        srcMember.add(rollInitObject.getSrcDataType().getNumber() + '@' +
                memberMap.get(SysDimensionEnum.DataType.getNumber()).get(0));
        if (srcAudit != null && tarAudit != null && hasAuditTrial == false) {
            srcMember.add(rollInitObject.getSrcTrial().getNumber() + '@' + rollInitObject.getSrcTrial().getMembers().get(0).getNumber());
        }
        if(hasVersion == false){
            srcMember.add(rollInitObject.getSrcVersion().getNumber() + '@'+srcVersion);
        }

        List<String> tarMember = new ArrayList<>();
        tarMember.add(rollInitObject.getTarDataType().getNumber() + '@' +
                (rollInitObject.getTarDataType().getMembers().get(0).getNumber()));
        if (srcAudit != null && tarAudit != null && hasAuditTrial == false) {
            tarMember.add(rollInitObject.getTarTrial().getNumber() + '@' + rollInitObject.getTarTrial().getMembers().get(0).getNumber());
        }
        if(hasVersion == false){
            tarMember.add(rollInitObject.getTarVersion().getNumber() + '@'+tarVersion);
        }
        if (srcMember.isEmpty() || tarMember.isEmpty()) {
            log.warn("roll-computing-warring:" + JSONUtils.toString(rollInitObject));
            return;
        }
        // 计算指令
        ComputingCommandInfo computing = new ComputingCommandInfo();
        // The entity and account filters limit each command to one entity and one page of at most
        // ACCOUNT_MEMBERNUM accounts.
        computing.addFilter(SysDimensionEnum.Entity.getNumber(), new String[]{entityNumber});
        computing.addFilter(SysDimensionEnum.Account.getNumber(), accounts.toArray(new String[accounts.size()]));
        // 源、目标版本相同时按版本过滤
        if(hasVersion) {
            computing.addFilter(SysDimensionEnum.Version.getNumber(), new String[]{srcVersion});
        }
        if(hasAuditTrialFilter && srcAuditTrials != null && srcAuditTrials.size() > 0){
            computing.addFilter(SysDimensionEnum.AuditTrail.getNumber(), srcAuditTrials.toArray(new String[0]));
        }

        // 期间固定为源期间
        computing.addFilter(SysDimensionEnum.BudgetPeriod.getNumber(),
                memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).toArray(new String[0]));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());

        // Change types under EBChanges are left out of the copy, matching the member list built in
        // getDimAndMem and the checks in checkOlapData and cleanOlapData.
        kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.ChangeType.getNumber());
        List<kd.epm.eb.common.cache.impl.Member> allMmembers = member.getAllMembers();
        List<kd.epm.eb.common.cache.impl.Member> ebChanges = allMmembers.stream().filter(x -> !x.getNumber().equals("EBChanges") && !x.getLongNumber().startsWith("ChangeType!EBChanges!")).collect(Collectors.toList());
        computing.addFilter(SysDimensionEnum.ChangeType.getNumber(), ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toList()).toArray(new String[0]));

        FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
        // The left side lists the target coordinates, and the right side reads the source cell by
        // the same dimensions with the source coordinates substituted.
        expr.setExpressLeft(StringUtils.join(tarMember, ','));
        expr.setExpression("value('" + StringUtils.join(srcMember, ',') + "')");
        computing.getExpressionItems().add(expr);
        // The command works on the money measure, with DataType as the main dimension the
        // expression is written against.
        computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
        computing.setMainDimName(SysDimensionEnum.DataType.getNumber());
        ShrekIdCodeUtils.setTraceInfo(computing, null);

        // Tags the write as a rolling-budget save before the command is enhanced for data audit
        // and executed.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.RollBudget));
        OlapDataAuditService.getInstance().enhanceCommandWithAudit(model.getNumber(), ShrekOlapUtils.getCubeNumber(dataset), computing);
        log.info("roll-computing-data:" + computing.toString());
        OlapCommand command = new OlapCommand(ShrekOlapServiceHelper.getConnection(model, dataset), computing);
        command.executeCompute();
    }

    /**
     * 过滤出应用场景编码为002的数据集
     *
     * @param modelId
     * @param datasetIds
     * @return
     */
    private Long[] filterDatasetIds(Long modelId, Long[] datasetIds) {
        // A null model or null input yields an empty array, which execute treats as "nothing to
        // copy".
        if (modelId == null || datasetIds == null){
            return new Long[0];
        }
        Set<Long> filters = Sets.newLinkedHashSet();

        // Joins dataset, business model, scenario entry and application scenario, keeping datasets
        // of this model whose scenario number is "002".
        Set<Long> tmpSet = Sets.newLinkedHashSet();
        // 应用场景编码为002
        String sql = "select t.fid from t_eb_dataset t " +
                " left join t_eb_businessmodel bm on t.fbizmodelid = bm.fid " +
                " left join t_eb_scenarioentry se on bm.fid = se.fid " +
                " left join t_eb_applicationscenario ascen on se.fappscenarioid = ascen.fid " +
                " where t.fmodel = ? and ascen.fmodelid = ? and ascen.fnumber = '002' ";
        try(DataSet ds = DB.queryDataSet("filterDatasetId", BgBaseConstant.epm, sql, new Object[]{modelId, modelId})){
            if(ds != null){
                for (Row row: ds){
                    tmpSet.add(row.getLong("fid"));
                }
            }
        }

        // filter
        for (Long datasetId : datasetIds){
            // Walking the input array keeps the caller's dataset order; the query result only
            // serves as a membership test.
            if(tmpSet.contains(datasetId)){
                filters.add(datasetId);
            }
        }
        return filters.toArray(new Long[filters.size()]);
    }

    /**
     * 分割集合
     *
     * @param list
     * @param L
     * @return
     */
    private <T> List<List<T>> splitList(List<T> list, int L) {
        List<List<T>> parts = new LinkedList<>();
        // Example: 120 items with L = 50 give the ranges [0,50), [50,100) and [100,120). Each part
        // is copied into its own list; an empty input gives no parts.
        int N = list.size();

        for (int i = 0; i < N; i += L) {
            parts.add(new ArrayList(list.subList(i, Math.min(N, i + L))));
        }

        return parts;
    }

    /**
     * 更新进度
     *
     * @param progressKey
     * @param progress
     */
    private void updateProgress(@NotNull String progressKey, @NotNull String progress) {
        // Stores the percentage as the text of a double, for example "37.5", under the run's
        // progress key that the progress page reads.
        CacheServiceHelper.put(progressKey, progress);

    }


    /**
     * 体系ID
     * @return
     */
    @Override
    public Long getModelId() {
        // Returns 0 when the page cache has no model, for example before afterCreateNewData has
        // run.
        String modelId = this.getPageCache().get("model");
        return StringUtils.isEmpty(modelId) ? 0L : Long.valueOf(modelId);
    }

    /**
     * 检查源、目标
     *
     * @param rollInitObject not null
     * @return result message
     */
    private String check(@NotNull RollInitObject rollInitObject) {
        // Returns a message for missing parameters or unequal trail counts; otherwise the result
        // of the target data check.
        kd.epm.eb.common.model.Dimension srcDataType = rollInitObject.getSrcDataType();
        kd.epm.eb.common.model.Dimension tarDataType = rollInitObject.getTarDataType();
        kd.epm.eb.common.model.Dimension srcTrial = rollInitObject.getSrcTrial();
        kd.epm.eb.common.model.Dimension tarTrial = rollInitObject.getTarTrial();
        kd.epm.eb.common.model.Dimension srcPeriod = rollInitObject.getSrcPeriod();
        if (srcDataType == null || tarDataType == null || srcTrial == null || tarTrial == null || srcPeriod == null) {

            return ResManager.loadKDString("复制参数未配置完整", "EbRollInitV2Plugin_18", "epm-eb-formplugin", new Object[0]);
        } else if (srcTrial.getMembers().size() != tarTrial.getMembers().size()) {
            return ResManager.loadKDString("线索维度成员数量不匹配", "EbRollInitV2Plugin_19", "epm-eb-formplugin", new Object[0]);
        } else {
            return this.checkOlapData(rollInitObject);
        }
    }

    /**
     * 检查目标组合下是否存在数据
     *
     * @param rollInitObject
     * @return
     */
    private String checkOlapData(@NotNull RollInitObject rollInitObject) {
        // For each dataset, builds the target member lists, adds the earlier periods and keeps
        // only the target version. It then reads the four page dimensions with change types
        // outside EBChanges, and one non-null first value is enough to mark the dataset as having
        // data.
        long modelId = this.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

        Long[] datasetIds = null;
        Map<String, List<String>> memberMap = null;
        Map<Long, List<String>> datasetAndTempMap = null;
        List<Dimension> pageDimension = this.getDimByArray(modelCache);
        if ("1".equals(rollInitObject.getRollType())) {
            datasetIds = DatasetServiceHelper.queryDatasetIds(modelId);
        } else {
            datasetAndTempMap = this.getDatasetAndTempMap();
            datasetIds = datasetAndTempMap.keySet().toArray(new Long[datasetAndTempMap.size()]);
        }
        if (datasetIds == null || datasetIds.length == 0) {
            return ResManager.loadKDString("数据集不存在", "EbRollInitV2Plugin_20", "epm-eb-formplugin", new Object[0]);
        } else {
            // A dataset id is added before its query and removed once data is found; the result is
            // "" only if this list ends up as long as the dataset array.
            List<Long> existNoDataDataSet = new ArrayList<>(datasetIds.length);
            // 检查目标维度组合下是否存在数据
            Map<Long, Map<String, Long>> busViewIdMap = Maps.newHashMapWithExpectedSize(datasetIds.length);
            LogStats stats = new LogStats("budget-roll-log:");
            stats.addInfo("begin-check-data.");
            for (Long datasetId : datasetIds){
                Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
                log.info("begin-check-dataset. id="+datasetId+", number=" + dataset.getNumber());
                stats.addInfo("begin-check-dataset. id="+datasetId);

                // 获得视图ID
                Long busModelId = modelCache.getBusModelByDataSet(datasetId);
                Map<String, Long> viewIds = busViewIdMap.computeIfAbsent(busModelId,
                        f->BusinessModelServiceHelper.getEditViewIds(busModelId));
                // isSrc is false, so the target data type, version and trails are used for the
                // check.
                if ("1".equals(rollInitObject.getRollType())){
                    memberMap = this.getDimAndMem(modelCache, datasetId, viewIds, rollInitObject, false, false);
                } else {
                    if (datasetAndTempMap == null || datasetAndTempMap.get(datasetId) == null) {
                        continue;
                    }

                    memberMap = this.getDimAndMem(datasetAndTempMap.get(datasetId), rollInitObject, modelCache, false, false);
                }
                // 增加源期间，直接查询，不需要修改期间指定版本
                List<String> prePeriods = rollInitObject.getActualSrcPeriod().getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
                // The earlier periods are checked too, because the actual-data side writes into
                // them.
                memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).addAll(prePeriods);
                if (memberMap == null){
                    stats.addInfo("member is null.");
                    continue;
                }

                SelectCommandInfo select = new SelectCommandInfo();
                // 1. 按维度顺序查询
                select.addDims(pageDimension.stream().map(BaseCache::getNumber).collect(Collectors.toList()).toArray(new String[0]));
                for (Dimension dim : pageDimension) {
                    List<String> dimMembers = memberMap.get(dim.getNumber());
                    if (SysDimensionEnum.Version.getNumber().equals(dim.getNumber())) {
                        String tarVersionNumber = rollInitObject.getTarVersion().getMembers().get(0).getNumber();
                        // Keeps only the target version in the version filter.
                        dimMembers.removeIf(e -> e.equals(tarVersionNumber) == false);
                    }

                    select.addFilter(dim.getNumber(), dimMembers.toArray(new String[0]));
                }
                kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.ChangeType.getNumber());
                List<kd.epm.eb.common.cache.impl.Member> allMembers = member.getAllMembers();
                List<kd.epm.eb.common.cache.impl.Member> ebChanges = allMembers.stream().filter(x -> !x.getNumber().equals("EBChanges") && !x.getLongNumber().startsWith("ChangeType!EBChanges!")).collect(Collectors.toList());
                select.addFilter(SysDimensionEnum.ChangeType.getNumber(), ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toList()).toArray(new String[0]));
                existNoDataDataSet.add(datasetId);

                // 有数据就退出
                try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReaderByExcludeDynamicCalc(modelCache.getModelobj(), dataset,
                        select, stats)) {
                    Object[] values;
                    while (reader.hasNext()) {
                        values = reader.next();
                        // Stops reading at the first row with a value; one value is enough to ask
                        // the user before overwriting.
                        if (values != null && values[0] != null) {
                            existNoDataDataSet.remove(datasetId);
                            break;
                        }
                    }
                }
                stats.addInfo("end-check-dataset.id=" + datasetId);
            }// end for data
            stats.addInfo("end-check-data.");
            log.info(stats.toString());
            // An empty string lets itemClick start at once, while FLAG_MSG makes it ask for
            // confirmation first.
            if(existNoDataDataSet.size() == datasetIds.length){
                return "";
            } else {
                return FLAG_MSG;
            }

        }
    }

    /**
     * 获取系统维度
     *
     * @param modelCache
     * @return
     */
    private List<Dimension> getDimByArray(@NotNull IModelCacheHelper modelCache) {
        // Resolves DIMARRAY against the model cache in the same order: DataType, BudgetPeriod,
        // AuditTrail, Version.
        List<Dimension> list = new ArrayList<>(DIMARRAY.length);
        for (String s : DIMARRAY) {
            Dimension dim = modelCache.getDimension(s);
            list.add(dim);
        }
        return list;
    }

    /**
     * 先清除有数据的地方，再开始计算
     *
     * @param rollInitObject
     * @param modelCache
     * @param datasetIds
     */
    private boolean cleanOlapData(@NotNull RollInitObject rollInitObject, @NotNull IModelCacheHelper modelCache,
                               @NotNull Long[] datasetIds, Map<Long, List<String>> datasetAndTempMap, @NotNull String basisType) {

        // For each dataset, writes null into the target data type over the target periods
        // (following and earlier), the target version, the target trails, and change types outside
        // EBChanges. Dimensions outside the page set are not filtered, so every member combination
        // under those coordinates is cleared.
        Model model = modelCache.getModelobj();
        Map<String, List<String>> memberMap = null;
        List<Dimension> pageDimension = getDimByArray(modelCache);

        Map<Long, Map<String, Long>> busViewIdMap = Maps.newHashMapWithExpectedSize(datasetIds.length);
        for (Long datasetId : datasetIds) {
            Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));

            // 获得视图ID
            Long busModelId = modelCache.getBusModelByDataSet(datasetId);
            Map<String, Long> viewIds = busViewIdMap.computeIfAbsent(busModelId,
                    f->BusinessModelServiceHelper.getEditViewIds(busModelId));
            if ("1".equals(basisType)) {
                // isSrc is false, so the members built here are the target members that the copy
                // will write.
                memberMap = this.getDimAndMem(modelCache, datasetId, viewIds, rollInitObject, false, false);
            } else {
                memberMap = this.getDimAndMem(datasetAndTempMap.get(datasetId), rollInitObject, modelCache, false, false);
            }
            // 增加源期间，直接查询，不需要修改期间指定版本
            List<String> prePeriods = rollInitObject.getActualSrcPeriod().getMembers().stream().map(Member::getNumber).collect(Collectors.toList());
            // The earlier periods are added so the actual-data periods are cleared together with
            // the budget periods.
            memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).addAll(prePeriods);
            if (memberMap.size() == 0) {
                continue;
            }

            ComputingCommandInfo computing = new ComputingCommandInfo();

            for (Dimension dimension : pageDimension) {
                // DataType is not a filter here, because it is the left side of the clearing
                // expression below.
                if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
                    continue;
                }
                // Converts member numbers into cache members so they can be filtered and turned
                // back into numbers.
                List<kd.epm.eb.common.cache.impl.Member> members = modelCache.getMembers(dimension, memberMap.get(dimension.getNumber()));
                if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())){
                    String tarVersionNumber = rollInitObject.getTarVersion().getMembers().get(0).getNumber();
                    // Only the target version stays, so other versions keep their data.
                    members.removeIf(e->e.getNumber().equals(tarVersionNumber) == false);
                }
                computing.addFilter(dimension.getNumber(), members.stream().map(BaseCache::getNumber)
                        .collect(Collectors.toList()).toArray(new String[0]));
            }
            kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.ChangeType.getNumber());
            List<kd.epm.eb.common.cache.impl.Member> allMembers = member.getAllMembers();
            List<kd.epm.eb.common.cache.impl.Member> ebChanges = allMembers.stream().filter(x -> !x.getNumber().equals("EBChanges") && !x.getLongNumber().startsWith("ChangeType!EBChanges!")).collect(Collectors.toList());
            computing.addFilter(SysDimensionEnum.ChangeType.getNumber(), ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toList()).toArray(new String[0]));
            FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
            // Assigning the expression "null" to the target data type clears those cells before
            // the copy writes new values.
            expr.setExpressLeft(SysDimensionEnum.DataType.getNumber() + '@' + rollInitObject.getTarDataType().getMembers().get(0).getNumber());
            expr.setExpression("null");
            computing.getExpressionItems().add(expr);
            computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
            computing.setMainDimName(SysDimensionEnum.DataType.getNumber());
            ShrekIdCodeUtils.setTraceInfo(computing, null);

            log.info("roll-clear-data:" + computing.toString());
            OlapCommand command = new OlapCommand(ShrekOlapServiceHelper.getConnection(model, dataset), computing);
            command.executeCompute();
        }

        // Returns true after every dataset has been processed; exceptions propagate to execute,
        // which marks the run failed.
        return true;
    }

    /**
     * 取出数据集和与之对应的模板的map
     *
     * @return dataset, template
     */
    private Map<Long, List<String>> getDatasetAndTempMap() {
        // Reads the Base64 template id list that afterCreateNewData stored, and groups each
        // template's JSON data under its dataset id.
        String rolltemplateIds = this.getPageCache().get("rolltemplateIds");
        List<Long> templateIds = (List) SerializationUtils.deSerializeFromBase64(rolltemplateIds);
        if (templateIds == null || templateIds.isEmpty()) {
            // No templates gives an empty map, so execute and checkOlapData find no datasets for
            // the template basis.
            return Collections.emptyMap();
        } else {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", templateIds)};
            Map<Long, List<String>> map = new LinkedHashMap();
            try (DataSet ds = QueryServiceHelper.queryDataSet("query-dataset-template",
                    "eb_templateentity", "id,dataset,data", filters, null)) {
                if (ds != null) {
                    for (Row row : ds) {
                        Long datasetId = row.getLong("dataset");
                        String data = row.getString("data");
                        // Datasets keep the order in which they first appear in the query result,
                        // and templates keep their row order within each dataset.
                        List<String> datas = map.computeIfAbsent(datasetId, (f) -> {
                            return Lists.newLinkedList();
                        });
                        datas.add(data);
                    }
                }
            }

            return map;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the change set is examined.
        String key = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // Clearing either trail field also clears the other field and both cached id lists, so the
        // source and target selections are never left half-paired.
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            if ("srcaudittrial".equals(key) && this.getModel().getValue("trgaudittrial") != null) {
                this.getModel().setValue("trgaudittrial", null);
                this.getPageCache().remove("srcaudittrialIds");
                this.getPageCache().remove("trgaudittrialIds");
            } else if ("trgaudittrial".equals(key) && this.getModel().getValue("srcaudittrial") != null) {
                this.getModel().setValue("srcaudittrial", null);
                this.getPageCache().remove("srcaudittrialIds");
                this.getPageCache().remove("trgaudittrialIds");
            }
        }
    }
}
