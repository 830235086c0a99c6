/*
 * Runs a merge-offset job from a form. The form collects a model, a business model, a data type, a
 * version, a begin and end period, and entry rows of orgs, then builds an OffsetExecuteParam from
 * them. When the form opens, afterCreateNewData prefills these fields from the current user's
 * newest execution log. Execution hands an OffsetExecutor to a static pool shared by all form
 * instances. The progress bar then polls onProgress, which reads the page cache keys
 * "startprogress", "progress", "msg" and "status"; of these, this class only writes
 * "startprogress".
 */
package kd.epm.eb.formplugin.combinoffset;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.epm.eb.business.combinoffset.OffsetExecuteParam;
import kd.epm.eb.business.combinoffset.OffsetExecutor;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.OffsetExecuteStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberF7.ParameterF7Builder;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 合并抵消执行
 */
public class OffsetExecutePlugin extends AbstractFormPlugin implements ProgresssListener,BeforeF7SelectListener {
    /**
     * Resource project name passed to ResManager for every localized message in this class.
     */
    private static final String EB_FORMPLUGIN = "epm-eb-formplugin";
    /**
     * Field keys on the form; the org, period, version and data type keys also map to system
     * dimensions in getCurrentDimNumber.
     */
    private static final String CTRL_KEY_MODEL = "model";
    private static final String CTRL_KEY_BUSMODEL = "busmodel";
    private static final String CTRL_KEY_DATATYPE = "datatype";
    private static final String CTRL_KEY_VERSION = "version";
    private static final String CTRL_KEY_ENTRYENTITY = "entryentity";
    private static final String CTRL_KEY_ORG = "org";
    private static final String CTRL_KEY_BEGINPEIOD = "beginperiod";
    private static final String CTRL_KEY_ENDPEIOD = "endperiod";
    private static final String CTRL_KEY_PROGRESSBAR = "progressbar";

    /**
     * Toolbar item keys handled by itemClick: foreground run, background run and cancel.
     */
    private static final String CTRL_KEY_BAREXECUTE = "barexecute";
    private static final String CTRL_KEY_BARBACKGROUNDEXE = "barbackgroundexe";
    private static final String CTRL_KEY_BARCANCEL = "barcancel";
    /**
     * Dimension number passed to ModelCacheServiceHelper.getMember when each org row is expanded.
     */
    public static final String DIM_NUMBER_ENTITY = "Entity";

    @Override
    public void initialize() {
        super.initialize();
        // Clicks from both toolbars go to itemClick, and the seven F7 fields below go to
        // beforeF7Select on this plugin.
        this.addItemClickListeners("toolbarap","showtoolbarap");
        PluginUtils.registerF7Listener(
                new String[] {CTRL_KEY_MODEL,CTRL_KEY_BUSMODEL,CTRL_KEY_DATATYPE,CTRL_KEY_VERSION,CTRL_KEY_ORG,CTRL_KEY_BEGINPEIOD,CTRL_KEY_ENDPEIOD },
                true,false, this);
    }

    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressBar = this.getControl(CTRL_KEY_PROGRESSBAR);
        // Without this listener the progress bar would never call onProgress, so progress and
        // result messages would not appear.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model and business model ids come from the caller as string custom parameters, not
        // from saved data.
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String busmodelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_BUSMODEL_ID");
        if (!StringUtils.isEmpty(modelId))
            this.getModel().setValue(CTRL_KEY_MODEL, Long.valueOf(modelId));
        if (!StringUtils.isEmpty(busmodelId)) {
            this.getModel().setValue(CTRL_KEY_BUSMODEL, Long.valueOf(busmodelId));
            this.getView().setEnable(false, new String[] { CTRL_KEY_BUSMODEL });
        }
        // The model field is always locked, while the business model is locked only when the
        // caller supplied one.
        this.getView().setEnable(false,new String[] { CTRL_KEY_MODEL });
        // Prefills period, version and data type from the newest log entry that this user wrote
        // for this model.
        setUserSelect(Long.parseLong(modelId));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Besides the three execute and cancel items, this switch also handles adding and deleting
        // rows of the org entry.
        switch (evt.getItemKey()) {
            case CTRL_KEY_BAREXECUTE:
                execute(false);
                break;
            case CTRL_KEY_BARBACKGROUNDEXE:
                execute(true);
                break;
            case CTRL_KEY_BARCANCEL:
                cancelExecute();
                break;
            case "addrow":
                this.getModel().createNewEntryRow(CTRL_KEY_ENTRYENTITY);
                break;
            case "deleterow":
                // If no row is selected, a tip is shown and nothing is deleted.
                int[] rows = getEnterySelectRows();
                if (rows.length > 0) {
                    this.getModel().deleteEntryRows(CTRL_KEY_ENTRYENTITY, rows);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择操作数据行。", "OffsetExecutePlugin_0", EB_FORMPLUGIN, new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    private void execute(boolean backgroundExe) {
        // The parameters are read before both execute buttons are disabled. A validation exception
        // from getOffsetExecuteParam leaves them enabled.
        OffsetExecuteParam param = getOffsetExecuteParam();
        // Disabling both buttons blocks a second submission while a job runs; no code in this
        // class enables them again.
        this.getView().setEnable(false, new String[] { CTRL_KEY_BAREXECUTE, CTRL_KEY_BARBACKGROUNDEXE });
        // The job runs on a pooled thread, so this handler returns at once; the executor receives
        // the parameters and this page's id.
        getThreadPool().execute(() -> {
            OffsetExecutor offsetExecutor = new OffsetExecutor(param,this.getView().getPageId());
            offsetExecutor.execute();
        });
        // Setting "startprogress" to "true" makes onProgress start updating; until then it returns
        // early.
        this.getPageCache().put("startprogress", "true");
        // A foreground run starts the bar at 0%; a background run closes the form while the queued
        // job continues on the pool.
        if (!backgroundExe){
            ProgressBar progressBar = this.getControl(CTRL_KEY_PROGRESSBAR);
            progressBar.start();
            progressBar.setPercent(0, ResManager.loadKDString("执行中", "OffsetExecutePlugin_1", EB_FORMPLUGIN, new Object[0]));
        }else{
            this.getView().close();
        }
        // The log entry is written as soon as the job is queued, not when it completes.
        writeLog(ResManager.loadKDString("执行合并抵消", "OffsetExecutePlugin_8", EB_FORMPLUGIN, new Object[0]),ResManager.loadResFormat("执行合并抵消成功", "OffsetExecutePlugin_9", EB_FORMPLUGIN, new Object[0]));
    }


    /**
     *  设置日志默认值
     * */
    private void setUserSelect(Long modelId) {
        // With a filter on model and current user, ordering by createdate desc and a limit of 1,
        // the query returns only the newest log row.
        QFilter parameterFilter = new QFilter("model", "=", modelId);
        parameterFilter.and("creater", "=", getUserId());
        String selectFields = "id,creater,model,parameterdata";
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName().concat(".setUserSelect"),
                "eb_offsetexecutelog", selectFields, parameterFilter.toArray(), "createdate desc", 1);

        OffsetExecuteParam offsetExecuteParam = null;
        // The loop body runs at most once because of the row limit; with no rows the parameter
        // stays null and nothing is prefilled.
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            String parameterData = next.getString("parameterdata");
            // The parameterdata column holds an OffsetExecuteParam serialized as JSON.
            offsetExecuteParam = JSON.parseObject(parameterData, OffsetExecuteParam.class);
        }
        if (null != offsetExecuteParam) {
            // 开始期间
            Date startDate = offsetExecuteParam.getStartDate();
            // Dates are converted with the system default zone, so the restored bounds depend on
            // the server's time zone.
            LocalDateTime startDateTime = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            // Builds the end bound of the start date's month: LocalTime.MAX is 23:59:59.999999999,
            // and subtracting its nanos gives 23:59:59. For example, the first of a month at 00:00
            // pairs with that month's last day at 23:59:59.
            LocalDate lastLocalDate = startDateTime.with(TemporalAdjusters.lastDayOfMonth()).toLocalDate();
            LocalDateTime of = LocalDateTime.of(lastLocalDate, LocalTime.MAX);
            LocalDateTime localDateTime = of.minusNanos(of.getNano());
            setPeriod(startDateTime, localDateTime, modelId, CTRL_KEY_BEGINPEIOD);
            // 结束期间
            Date endDate = offsetExecuteParam.getEndDate();
            LocalDateTime endDateTime = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            // The end date is paired with the start of the first day of its month, mirroring the
            // begin-period bounds.
            LocalDateTime firstDayOfMonth = endDateTime.with(TemporalAdjusters.firstDayOfMonth()).toLocalDate().atStartOfDay();
            setPeriod(firstDayOfMonth, endDateTime, modelId, CTRL_KEY_ENDPEIOD);
            // 版本
            String versionNumber = offsetExecuteParam.getVersion();
            // Version and data type are restored only if a member with the saved number still
            // exists and passes the read-permission check.
            validateAndSetMember(versionNumber, "epm_versionmembertree", modelId, SysDimensionEnum.Version.getNumber(), CTRL_KEY_VERSION);
            // 数据类型
            String dataTypeNumber = offsetExecuteParam.getDatatype();
            validateAndSetMember(dataTypeNumber, "epm_datatypemembertree", modelId, SysDimensionEnum.DataType.getNumber(), CTRL_KEY_DATATYPE);
        }
    }

    /**
     * 设置的期间成员
     * */
    private void setPeriod(LocalDateTime startDateTime, LocalDateTime endDateTime, Long modelId, String field) {
        // A missing bound, model or field key skips the lookup and leaves the field as it is.
        boolean bol = startDateTime == null
                || endDateTime == null
                || modelId == null
                || StringUtils.isEmpty(field);
        if (bol) {
            return;
        }
        // The period member must match both bounds exactly. If no month-long period has those
        // bounds, nothing is set.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("startdate", "=", startDateTime);
        qFilter.and("enddate", "=", endDateTime);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id,number,startdate,enddate",
                qFilter.toArray());
        // Id 0 stands for "not found", both for a missing row and for a stored id of 0.
        long dataTypeId = (dynamicObject == null) ? 0 : dynamicObject.getLong("id");
        if (dataTypeId != 0) {
            this.getModel().setValue(field, dataTypeId);
        }
    }
    /**
     * 查询默认值
     * */
    private void validateAndSetMember(String number, String entityNumber, Long modelId, String dimensionNumber, String field) {
        boolean bol = StringUtils.isEmpty(number)
                || StringUtils.isEmpty(entityNumber)
                || StringUtils.isEmpty(field)
                || modelId == null;
        if (bol) {
            return;
        }
        QFilter numberFilter = new QFilter("model", "=", modelId);
        numberFilter.and("number", "=", number);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityNumber, "id,number", numberFilter.toArray());
        long dataTypeId = (dynamicObject == null) ? 0 : dynamicObject.getLong("id");
        if (dataTypeId != 0) {
            // A null permission set is treated as no restriction; otherwise the member is set only
            // if its id is in the set. Prefill checks READ permission, while the F7 pickers filter
            // by WRITE.
            Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimensionNumber, modelId, 0L, DataPermTypeEnum.READ, true);
            if (permMembIds == null) {
                this.getModel().setValue(field, dataTypeId);
            } else {
                if (permMembIds.contains(dataTypeId)) {
                    this.getModel().setValue(field, dataTypeId);
                }
            }
        }
    }


    /**
     * Static, so every instance of this form shares one pool. It is created on first use with 2
     * core and 10 maximum threads.
     */
    private static ThreadPool threadPool = null;

    public static ThreadPool getThreadPool() {
        if (threadPool == null)
            threadPool =OffsetExecuteThreadPool.createExecutorService("controlCalcPools", 2, 10);
        return threadPool;
    }

    /**
     * Helper that builds the pool for this plugin; only createExecutorService is called in this
     * class.
     */
    static class OffsetExecuteThreadPool{
        private static ThreadPool createExecutorService(String poolName, int coreThread, int maxThread) {
            return ThreadPools.newCachedThreadPool(poolName, coreThread, maxThread);
        }
        private static ThreadPoolExecutor genThreadPoolExecutor(String poolName, int coreThread, int maxThread){
            // Because the LinkedBlockingQueue is unbounded, tasks wait in the queue once core
            // threads are busy and the pool never grows past coreThread.
            ThreadPoolExecutor executor = new ThreadPoolExecutor (coreThread, maxThread,
                    30, TimeUnit.MINUTES,
                    new LinkedBlockingQueue(),
                    new ThreadFactory() {
                        private AtomicInteger atomicInteger = new AtomicInteger(0);

                        @Override
                        public Thread newThread(Runnable r) {
                            // Threads are named with the pool name and a running count, such as
                            // "name-1", "name-2".
                            return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
                        }
                    });
            // With core thread timeout on, even core threads end after 30 idle minutes.
            executor.allowCoreThreadTimeOut(true);
            return executor;
        }

    }

    private void cancelExecute() {
        // Only sets the page-cache flag to "false", which changes the bar text in onProgress. This
        // class does not stop the running job itself.
        this.getPageCache().put("startprogress", "false");
    }

    private int[] getEnterySelectRows() {
        EntryGrid eg = (EntryGrid) getControl(CTRL_KEY_ENTRYENTITY);
        return eg.getSelectRows();
    }

    private OffsetExecuteParam getOffsetExecuteParam() {
        long modelID = getModelId();
        // Org expansion below needs the cached model object.
        final Model model = ModelCacheContext.getOrCreate(modelID).getModelobj();
        DynamicObject busmodelObj = (DynamicObject) this.getModel().getValue(CTRL_KEY_BUSMODEL);
        DynamicObject datatypeObj = (DynamicObject) this.getModel().getValue(CTRL_KEY_DATATYPE);
        DynamicObject versionObj = (DynamicObject) this.getModel().getValue(CTRL_KEY_VERSION);
        // Business model, data type and version must all be chosen; the job carries the ids or
        // numbers read from them.
        if (busmodelObj == null || datatypeObj == null || versionObj == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择业务模型、数据类型和版本。", "OffsetExecutePlugin_10", EB_FORMPLUGIN, new Object[0]));
        }
        long busmodelid = busmodelObj.getLong("id");
        String datatype = datatypeObj.getString("number");
        String version = versionObj.getString("number");
        DynamicObject beginPeriod = (DynamicObject) this.getModel().getValue(CTRL_KEY_BEGINPEIOD);
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue(CTRL_KEY_ENDPEIOD);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CTRL_KEY_ENTRYENTITY);
        
        // At least one org row is required, even if that row's org is empty.
        if (entryEntity.getRowCount() == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择合并范围。", "OffsetExecutePlugin_2", EB_FORMPLUGIN, new Object[0]));
        }if(beginPeriod==null||endPeriod==null||beginPeriod.getDate("startDate")==null||endPeriod.getDate("startDate")==null||endPeriod.getDate("endDate")==null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择日期范围。", "OffsetExecutePlugin_3", EB_FORMPLUGIN, new Object[0]));
        }else if (beginPeriod==null||beginPeriod.getDate("startDate").after(endPeriod.getDate("startDate"))) {
            throw new KDBizException(
                    ResManager.loadKDString("开始期间不能晚于结束期间。", "OffsetExecutePlugin_7", EB_FORMPLUGIN, new Object[0]));
        } else {
            Set<Member> orgSet = new HashSet<>();
            final Set<String> orgNumbers = new HashSet<>();
            List<String> orgs = new ArrayList<>();
            Long viewId = getOrgViewId();
            for (DynamicObject dy : entryEntity) {
                DynamicObject org = (DynamicObject) dy.get(CTRL_KEY_ORG);
                if (org != null) {
                    // Each row's org is expanded by the row's "range" value into a list of
                    // members. Leaf members are dropped, and only non-leaf numbers become
                    // candidates.
                    List<Member> members = ModelCacheServiceHelper.getMember(model, DIM_NUMBER_ENTITY, viewId, org.getString("number"),dy.getInt("range"));
                    members.forEach(e -> {
                        if (!e.isLeaf()) {
                            orgSet.add(e);
                            orgNumbers.add(e.getNumber());
                        }
                    });
                }
            }
            // Candidates whose member row has mergernode=false are removed. Example: rows expand
            // to non-leaf A, B and C; B is stored with mergernode=false, so orgs becomes {A, C}.
            // Numbers with no member row stay.
            if (!orgNumbers.isEmpty()) {
                boolean isBaseView = DimensionViewServiceHelper.getInstance().isBaseView(viewId);
                QFBuilder qb = new QFBuilder();
                qb.add("model", "=", modelID);
                qb.add("mergernode", "=", false);
                qb.add("number", "in", orgNumbers.toArray());
                if(!isBaseView) {
                    qb.add("view", "=", viewId);
                }
                // The base view keeps members in epm_entitymembertree. Other views use
                // eb_viewmember, filtered by the view id added above.
                DynamicObjectCollection toRemove = QueryServiceHelper.query(isBaseView ? "epm_entitymembertree" : "eb_viewmember","id, number, name", qb.toArrays());
                toRemove.forEach(e -> {
                    orgNumbers.remove(e.getString("number"));
                });
            }
            orgs.addAll(orgNumbers);
            // An empty result after filtering is rejected, so the job never starts with no merge
            // node.
            if(orgs.isEmpty()) {
                throw new KDBizException(
                        ResManager.loadKDString("所选合并范围无合并节点。", "OffsetExecutePlugin_4", EB_FORMPLUGIN, new Object[0]));
            }
            // The range runs from the begin period's start date to the end period's end date.
            return new OffsetExecuteParam(modelID, busmodelid, datatype, version, beginPeriod.getDate("startDate"),
                    endPeriod.getDate("endDate"), orgs);
        }
    }

    @Override
    public void onProgress(ProgressEvent e) {
        // Returns until execute or cancel has written the flag, so the bar shows nothing before a
        // run.
        String startProgress = this.getPageCache().get("startprogress");
        if (StringUtils.isEmpty(startProgress)) {
            return;
        }
        int progress = 0;
        String cacheProgress = this.getPageCache().get("progress");
        String text = ResManager.loadKDString("执行中", "OffsetExecutePlugin_1", EB_FORMPLUGIN, new Object[0]);
        // Progress is cached as a string; if it is missing, 0% is shown.
        if (StringUtils.isNotEmpty(cacheProgress))
            progress = Integer.parseInt(cacheProgress);

        // At 100% or more, cancel is disabled. The cached message is shown as a success when
        // status equals the SUCCESS index, and as a tip otherwise.
        if (progress >= 100) {
            text = ResManager.loadKDString("执行完成", "OffsetExecutePlugin_5", EB_FORMPLUGIN, new Object[0]);
            this.getView().setEnable(false, new String[] { CTRL_KEY_BARCANCEL });
            if(this.getPageCache().get("msg")!=null) {
                String status = this.getPageCache().get("status");
                if(OffsetExecuteStatusEnum.SUCCESS.getIndex().equals(status)) {
                    this.getView().showSuccessNotification(this.getPageCache().get("msg"));
                }else {
                    this.getView().showTipNotification(this.getPageCache().get("msg"));
                }
            }
            
        }
        // After cancel, the text always reads as cancelled, even at completion, while the
        // percentage still comes from the cache.
        if(startProgress.equals("false")) {
            text=ResManager.loadKDString("已取消执行", "OffsetExecutePlugin_6", EB_FORMPLUGIN, new Object[0]);
        }
        e.setProgress(progress);
        e.setText(text);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // The model picker gets only the model filters from ModelUtil. All other pickers are
        // limited to the current model.
        if (key.equals(CTRL_KEY_MODEL)) {
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(CTRL_KEY_MODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<QFilter>(16);
            }
            qFilterList.addAll(ModelUtil.getModelFilter(getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else {
            ParameterF7Builder builder = new ParameterF7Builder("single");
            builder.setOpenAnalyseView(false).setForceDisableView(true);
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<QFilter>(16);
            }
            qFilterList.add(new QFilter("model.id", "=", getModelId()));
            // In a non-base view, orgs are limited to numbers marked mergernode=true in
            // eb_viewmember for this model. In the base view, the mergernode flag is filtered
            // directly.
            if (key.equals(CTRL_KEY_ORG)) {
                Long viewId = getOrgViewId();
                if (!DimensionViewServiceHelper.getInstance().isBaseView(viewId)) {
                    DynamicObjectCollection clsOrgs = QueryServiceHelper.query("eb_viewmember","id, number, name",new QFilter[] { new QFilter("model.id", "=", getModelId()),
                            new QFilter("mergernode", "=",Boolean.TRUE)});
                    qFilterList.add(new QFilter("number" ,"in",clsOrgs.stream().map(d -> d.getString("number")).collect(Collectors.toSet()))) ;
                }else {
                    qFilterList.add(new QFilter("mergernode", "=",Boolean.TRUE));
                }
                
                    // Entity WRITE permissions for this model and business model are applied. A
                    // null set means no restriction.
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), getModelId(), getBusModelId(), DataPermTypeEnum.WRITE, true);
                    if (permMembIds != null) {
                        qFilterList.add(new QFilter("id", "in", permMembIds));
                    }
                  // The tree F7 opens on the same view that getOffsetExecuteParam uses to expand
                  // orgs.
                  builder.setDefauteViewid(viewId);
               
            } else if (key.equals(CTRL_KEY_BEGINPEIOD) || key.equals(CTRL_KEY_ENDPEIOD)) {
                // Period pickers keep the tree but allow only leaf members to be selected.
                builder.setKeepTree(true);
                builder.setOnlyNeedLeaf(true);
            } else if (key.equals(CTRL_KEY_VERSION)) {
                builder.setKeepTree(true);
                builder.setOnlyNeedLeaf(true);
                // Version and data type pickers add a WRITE-permission id filter when the helper
                // returns a set.
                Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Version.getNumber(), getModelId(), getBusModelId(), DataPermTypeEnum.WRITE, true);
                if (permMembIds != null) {
                    qFilterList.add(new QFilter("id", "in", permMembIds));
                }
            } else if (key.equals(CTRL_KEY_DATATYPE)) {
                builder.setKeepTree(true);
                builder.setOnlyNeedLeaf(true);
                Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.DataType.getNumber(), getModelId(), getBusModelId(), DataPermTypeEnum.WRITE, true);
                if (permMembIds != null) {
                    qFilterList.add(new QFilter("id", "in", permMembIds));
                }
            }
            builder.setqFilters(qFilterList);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            // The business model keeps the plain list picker; the other fields switch to a
            // single-tree member F7 built from the collected filters.
            if(!key.equals(CTRL_KEY_BUSMODEL)) {
                switchSingleTreeF7(e,getBusModelId(),(SingleTreeF7Parameter)builder.build());
            }
        }
    }
    private Long getOrgViewId() {
        // The entity view id is computed once per page from the business model and model, then
        // read from the page cache.
        String viewIdStr = this.getPageCache().get("viewId");
        if (StringUtils.isNotEmpty(viewIdStr)) {
            return Long.valueOf(viewIdStr);
        }
        Long viewId = BusinessModelServiceHelper.getInstance()
                .getViewId(getBusModelId(), SysDimensionEnum.Entity.getNumber(), getModelId());
        this.getPageCache().put("viewId", viewId.toString());
        return viewId;
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Both period fields map to the budget-period dimension; unknown keys defer to the base
        // class.
        switch(controlKey) {
            case CTRL_KEY_DATATYPE:
                return SysDimensionEnum.DataType.getNumber();
            case CTRL_KEY_VERSION:
                return SysDimensionEnum.Version.getNumber();
            case CTRL_KEY_ORG:
                return SysDimensionEnum.Entity.getNumber();
            case CTRL_KEY_BEGINPEIOD:
            case CTRL_KEY_ENDPEIOD:
                return SysDimensionEnum.BudgetPeriod.getNumber();
            default:
                return super.getCurrentDimNumber(controlKey);
        }
    }

    @Override
    public Long getModelId() {
        // The caller's custom parameter takes precedence; the base class is used only when it is
        // absent.
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (modelId != null)
            return Long.parseLong(modelId);
        return super.getModelId();
    }

    public Long getBusModelId() {
        // Returns 0 when no business model was passed, and that 0 then goes to the permission and
        // view lookups.
        String busModelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_BUSMODEL_ID");
        if (StringUtils.isNotEmpty(busModelId))
            return Long.valueOf(busModelId);
        return 0L;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // A cleared model gives 0L. For an id that IDUtils accepts, the user's selection is saved
        // and the id is cached under "KEY_MODEL_ID".
        if (e.getProperty().getName().equals(CTRL_KEY_MODEL)) {
            Object ob = e.getChangeSet()[0].getNewValue();
            Long modelId = (ob == null) ? 0L : ((DynamicObject) ob).getLong("id");
            if (IDUtils.isNotNull(modelId)) {
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
            }

        } else if (e.getProperty().getName().equals(CTRL_KEY_DATATYPE)) {

        }
    }

}
