/*
 * Drives the task dispatch page. A tree grid lists the selected task package and its sub-tasks,
 * and a dispatch grid lists the orgs to dispatch to, each with executors, supervisors, a status,
 * an org view and a source (package or sub-task). The page cache carries the shared state: model,
 * business model, year, package id, the selected tree node ("currentTaskId"), the row whose org
 * picker is open, and reminder parameters. Saving replaces eb_taskdispatchsave records for the
 * current node. Dispatching first saves, then writes eb_taskorg records, task progress, to-dos and
 * decompose records. Cancelling dispatch saves first and then removes those records again.
 */
package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.TaskDispatchSaveSourceEnum;
import kd.epm.eb.common.enums.task.TaskDispatchStatusEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OrgMemberUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.task.BgTaskPackServiceHelper;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.common.utils.task.TaskDispatchService;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.task.importAndExport.TaskDispatchExportPlugin;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 任务分解下达 插件
 */
public class BgTaskDispatchPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, CellClickListener, EntryGridBindDataListener {
    /**
     * Control and field keys of the form. TASKLIST is the task package picker, TASK_ENTRYENTITY is
     * the package/sub-task tree and ENTRYENTITY is the dispatch grid that most methods read and
     * rewrite.
     */
    private static final String TASKLIST = "f7taskslist";
    private static final String TASKLISTDESC = "tasklistdesc";
    private static final String ENTRYENTITY = "entryentity";
    private static final String TASK_ENTRYENTITY = "taskentryentity";
    private static final String TASK_ENTRY_COPY = "taskentry_copy";

    private static final String EXECUTORS = "executors";
    private static final String SUPERVISORS = "supervisors";
    /**
     * ENTRY_SOURCE holds the display name of the package or sub-task a row came from, while
     * ENTRY_SOURCE_TYPE holds the TaskDispatchSaveSourceEnum code that every lock and check
     * compares against.
     */
    private static final String ENTRY_SOURCE = "entrysource";
    private static final String ENTRY_SOURCE_TYPE = "sourcetype";
    private static final String ORG = "org";
    private static final String MODEL = "model";
    private static final String TASKSTATUS = "taskstatus";
    private static final String EXECUTORID = "executorid";
    private static final String SENDID = "sendid";

    public static final String BIZMODEL = "bizmodel";
    public static final String BD_YEAR = "year";
    /**
     * Callback id of the "delete records with another org view" confirm. When the answer is Yes,
     * confirmCallBack runs dispatch again, and its save drops those rows.
     */
    public static final String DEL_NO_MATCH_VIEW_DATA = "delNoMatchViewData";

    private static final Log log = LogFactory.getLog(BgTaskDispatchPlugin.class);

    /**
     * Service singletons that the handlers share. They resolve names, default org views, sub-tasks
     * and org numbers, and they do the database work behind save, dispatch and cancel.
     */
    private final BgTaskDeployListService taskDeployService = BgTaskDeployListService.getInstance();
    private final TaskDispatchService taskDispatchService = TaskDispatchService.getInstance();
    private final TaskDecomposeService taskDecomposeService = TaskDecomposeService.getInstance();

    /**
     * Per-instance list of reminder rows, one map per executor of a selected row. Both
     * setParentParamsValues overloads append to it, and it is serialized to JSON for the message
     * form.
     */
    private List<Map<String, String>> parentParamsValues = new ArrayList<>();

    @Override
    public void initialize() {
        // Routes the F7 pickers of the package, executor, supervisor and org fields to
        // beforeF7Select, the three toolbars to beforeItemClick/itemClick, and clicks on the tree
        // to cellClick. Binding of the dispatch grid goes to entryGridBindData, so row locking
        // runs after each bind.
        super.initialize();
        BasedataEdit tasklist = (BasedataEdit) this.getControl(TASKLIST);
        tasklist.addBeforeF7SelectListener(this);
        BasedataEdit executor = (BasedataEdit) this.getControl(EXECUTORS);
        executor.addBeforeF7SelectListener(this);
        BasedataEdit supervisors = (BasedataEdit) this.getControl(SUPERVISORS);
        supervisors.addBeforeF7SelectListener(this);
        BasedataEdit org = (BasedataEdit) this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        this.addItemClickListeners(
                new String[] { "toolbarap","advcontoolbarap", "copytoolbar" });
        EntryGrid entryGrid = (EntryGrid) this.getControl(TASK_ENTRYENTITY);
        entryGrid.addCellClickListener(this);
        EntryGrid dispatchGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        dispatchGrid.addDataBindListener(this);
    }
    @Override
    public void registerListener(EventObject e) {
        // Only delegates. Listeners are added in initialize instead.
        super.registerListener(e);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 绑定行数据后，行锁定逻辑
        setDispatchInfoLock();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The opener passes the model, business model, year and package through custom parameters.
        // They are copied into the page cache because the picker handlers and reloads read them
        // from there later.
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String bizmodelId = (String) this.getView().getFormShowParameter().getCustomParam(BIZMODEL);
        String yearId = (String) this.getView().getFormShowParameter().getCustomParam(BD_YEAR);
        Long taskpackid = (Long) this.getView().getFormShowParameter().getCustomParam("TASKPACK");
        // 从上一页面带入参数，后续取PageCache，不在取自定义参数
        getPageCache().put(BIZMODEL,bizmodelId);
        getPageCache().put(BD_YEAR, yearId);
        getPageCache().put("KEY_MODEL_ID",modelid);
        // A null package becomes an empty string, which getTaskPackId reads as 0. With 0,
        // refreshPageView only clears the header fields and rebuilds the tree.
        getPageCache().put("TASKPACK", taskpackid == null ? "" : String.valueOf(taskpackid));
        if (StringUtils.isNotEmpty(modelid)) {
            this.getModel().setValue(MODEL, modelid);
        }
        // isinit=true skips the unsaved-changes prompt, because nothing has been edited yet at
        // creation.
        refreshData(true);
    }

    private void refreshData(boolean isinit) {
        // When there are unsaved edits and this isn't the initial load, the user is asked instead
        // of refreshing. The three captions replace the default button labels, and the answer is
        // handled by the "refresh" case of confirmCallBack.
        if (this.getModel().getDataChanged() && !isinit) {
            String msg = ResManager.loadKDString("存在部分下达信息未保存，请确认刷新前是否保存？", "BgTaskDispatchPlugin_86", "epm-eb-formplugin",
                new Object[0]);
            Map<Integer, String> btnNames = new HashMap<>(2);
            String cancel = ResManager.loadKDString("取消", "BgTaskDispatchPlugin_89", "epm-eb-formplugin", new Object[0]);
            String noSave = ResManager.loadKDString("不保存", "BgTaskDispatchPlugin_73", "epm-eb-formplugin", new Object[0]);
            String save = ResManager.loadKDString("保存", "BgTaskDispatchPlugin_74", "epm-eb-formplugin", new Object[0]);
            btnNames.put(2, cancel);
            btnNames.put(7, noSave);
            btnNames.put(6, save);
            this.getView().showConfirm(msg, "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener("refresh"), btnNames);
        }else{
            refreshPageView();
        }
    }

    private void refreshPageView() {
        // The order of steps matters. Header fields come first, then the tree is rebuilt, which
        // also writes currentTaskId to the cache. The dispatch grid is loaded last, for that
        // cached task, and only when a package is set.
        long taskPackId = getTaskPackId();
        //刷新任务包详细
        fillTaskListInfo(taskPackId);
        //刷新任务包任务树
        refreshTaskEntryEntity(taskPackId);
        if(taskPackId != 0){
            this.getModel().setValue(TASKLIST, taskPackId);
            // The package description is copied to the read-only description field. A package
            // without a description leaves the previous text in place.
            DynamicObject taskList = (DynamicObject)this.getModel().getValue(TASKLIST);
            String desc = taskList.getString("description");
            if(desc != null){
                this.getModel().setValue(TASKLISTDESC,desc);
            }
            //刷新任务包分解、下达信息列表
            refreshEntryEntity(getCurrentTaskId());
        }
    }

    /**
     * 根据任务包ID 刷新任务包树
     */
    private void refreshTaskEntryEntity(Long taskPackId) {
        // 查询属性 按任务顺序排序
        DynamicObject[] taskLists = BusinessDataServiceHelper
            .load("eb_task", "id,name,begintime,deadline,tasklist.name", new QFilter[] { new QFilter("tasklist", "=", taskPackId) }, "taskseq");
        // 清空所有行，重新设置
        this.getModel().deleteEntryData(TASK_ENTRYENTITY);

        // The defaults select the package row. They change only when a sub-task id passed by the
        // opener matches one of the loaded sub-tasks.
        Long defaultSelTask = taskPackId;
        int defaultSelRow = 0;
        // beginInit/endInit hold back property-change handling while many values are written.
        // updateView then pushes the finished tree to the client in one go.
        this.getModel().beginInit();
        int i = this.getModel().createNewEntryRow(TASK_ENTRYENTITY);
        this.getModel().setValue("taskid", taskPackId, i);
        this.getModel().setValue("taskname", taskDeployService.getNameByIdAndEntityName(taskPackId,"eb_tasklist"), i);
        // The package row is marked as a group node only when it has children, so an empty package
        // shows as a plain leaf.
        this.getModel().setValue("isgroupnode",taskLists.length > 0,i);
        // 任务树增加子任务
        if(taskLists.length > 0){
            Object subTaskId = getFormCustomParam("subTaskId");
            // Inserts the child rows under the package row, then fills them in order by
            // incrementing i. With 3 sub-tasks and the opener's subTaskId matching the second one,
            // the rows are 0..3 and defaultSelRow becomes 2.
            this.getModel().batchInsertEntryRow(TASK_ENTRYENTITY,i,taskLists.length);
            for (DynamicObject dynamicObject : taskLists) {
                i += 1;
                Long taskId = dynamicObject.getLong("id");
                this.getModel().setValue("taskid", taskId, i);
                this.getModel().setValue("taskname", dynamicObject.getString("name"), i);
                this.getModel().setValue("begintime", dynamicObject.getDate("begintime"), i);
                this.getModel().setValue("deadline", dynamicObject.getDate("deadline"), i);
                if(IDUtils.equals(taskId,subTaskId)){
                    defaultSelTask = taskId;
                    defaultSelRow = i;
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView(TASK_ENTRYENTITY);
        // 设置当前选中的任务
        getPageCache().put("currentTaskId", String.valueOf(defaultSelTask));
        TreeEntryGrid taskEntryEntity = (TreeEntryGrid)this.getControl(TASK_ENTRYENTITY);
        // 分组树默认展开
        if(taskLists.length > 0){
            taskEntryEntity.expand(0);
        }
        // 默认选中传入的子任务行，未传入时选中任务包行
        taskEntryEntity.selectRows(defaultSelRow);
        // setItemVisible reads the currentTaskId that was just cached, so it must run after the
        // put above.
        setItemVisible();
        // Rebuilding rows marks the model dirty. Clearing the flag keeps refreshData,
        // beforeItemClick and cellClick from treating the reload as an unsaved edit.
        this.getModel().setDataChanged(false);
        log.info("refreshTaskEntryEntity end! tasklists.size:" + taskLists.length);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 页面绑定数据之后，任务树默认选择子任务
        initSelectSubTask();
    }

    /**
     * 页面绑定数据之后，任务树默认选择子任务
     */
    private void initSelectSubTask() {
        // 有子任务情况下 默认选择为子任务的一行
        Long currentTaskId = getCurrentTaskId();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRYENTITY);
        if(CollectionUtils.isNotEmpty(entryEntity)){
            for (DynamicObject dynamicObject : entryEntity) {
                if(IDUtils.equals(dynamicObject.getLong("taskid"),currentTaskId)){
                    TreeEntryGrid taskEntryEntity = (TreeEntryGrid)this.getControl(TASK_ENTRYENTITY);
                    // 默认选中子任务
                    taskEntryEntity.selectRows(dynamicObject.getInt("seq") -1);
                    break;
                }
            }
        }
    }

    /**
     * 根据任务ID 刷新下达信息面板
     * @param taskId 任务id ，非空（子任务id、任务包）
     */
    private void refreshEntryEntity(Long taskId) {
        // Stops for a missing or zero id. checkExistTask returns true (and shows a tip) when the
        // id is neither a sub-task nor a package, so this also stops for deleted tasks.
        if(taskId == null || taskId == 0 || this.checkExistTask(taskId)){
            return;
        }
        // The default view is loaded once and reused for every row whose own record has no view,
        // through the DynamicObject overload of setValueToOrgView.
        Long defaultViewId = getDefaultViewId();
        DynamicObject viewObj = BusinessDataServiceHelper
            .loadSingleFromCache(defaultViewId, "eb_dimensionview");
        String taskPackageName = taskDeployService.getNameByIdAndEntityName(getTaskPackId(),"eb_tasklist");
        String taskName = taskDeployService.getNameByIdAndEntityName(taskId,"eb_task");
        // Returns saved dispatch records, or the dispatched eb_taskorg records when none are
        // saved. Either way the existing rows are replaced.
        DynamicObject[] disOrgs = getSelectedTaskList(taskId);
        // Remove all rows
        this.getModel().deleteEntryData(ENTRYENTITY);
        // Set values to entity
        if (disOrgs != null && disOrgs.length != 0) {
            int i = 0;
            this.getModel().beginInit();
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, disOrgs.length);
            for (DynamicObject d : disOrgs) {
                TaskDispatchStatusEnum statusEnum = TaskDispatchStatusEnum.getEnumByValue((String) d.get(TASKSTATUS));
                // 数据不含来源字段时，默认来源为子任务
                TaskDispatchSaveSourceEnum sourceType = TaskDispatchSaveSourceEnum.SUB_TASK;
                if(d.containsProperty(ENTRY_SOURCE_TYPE)){
                    sourceType = TaskDispatchSaveSourceEnum.getEnumByValue(d.getString(ENTRY_SOURCE_TYPE));
                }
                this.getModel().setValue(ENTRY_SOURCE_TYPE,sourceType.getValue(),i);
                // A package-sourced row shows the package name, and every other row shows the name
                // of the task being viewed.
                this.getModel().setValue(ENTRY_SOURCE,sourceType == TaskDispatchSaveSourceEnum.TASK_PACKAGE ? taskPackageName : taskName,i);
                this.getModel().setValue(ORG, d.get("distorg"), i);
                //设置执行人
                setValueToExecutors(d, i);
                //设置填报责任人
                setValueToSupervisors(d, i);
                this.getModel().setValue(TASKSTATUS, statusEnum.getValue(), i);
                this.getModel().setValue("id", d.getLong("id"), i);
                this.getModel().setValue("modifier", d.get("modifier"), i);
                this.getModel().setValue("modifydate", d.get("modifydate"), i);
                setValueToOrgView(viewObj, d, i);
                i++;
            }
            this.getModel().endInit();
        }
        // Loading rows marks the model dirty. The flag is cleared so this load isn't mistaken for
        // user edits.
        this.getModel().setDataChanged(false);
        // 刷执行列表
        this.getView().updateView(ENTRYENTITY);
        // After a reload the grid is sent back to its first page and select-all is turned off.
        // This keeps page-relative selections from pointing at rows of the previous data.
        EntryGrid control1 = (EntryGrid) this.getControl(ENTRYENTITY);
        int pageIndex = control1.getEntryState().getCurrentPageIndex();
        if (pageIndex > 1) {
            control1.setPageIndex(1);
        }
        control1.getEntryState().setSelectAllRows(false);
    }

    /**
     * 行锁定
     * 1、暂存的下达信息，允许修改组织、执行人
     * 2、来源于任务包的下达信息，在子任务中锁定不允许修改
     */
    private void setDispatchInfoLock() {
        // Applies two rules to each row. ORG and EXECUTORS are editable only while the status is
        // SAVE, and rows sourced from the package are greyed and locked whenever the selected node
        // is a sub-task.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if(CollectionUtils.isNotEmpty(entryEntity)){
            // 当前节点是否为任务包节点
            boolean isTaskPackageEntryRow = isTaskPackageEntryRow();
            List<Integer> needLockRowIndex = new ArrayList<>(16);
            for (DynamicObject entryRowEntity : entryEntity) {
                TaskDispatchSaveSourceEnum sourceType = TaskDispatchSaveSourceEnum.getEnumByValue(entryRowEntity.getString(ENTRY_SOURCE_TYPE));
                TaskDispatchStatusEnum statusEnum = TaskDispatchStatusEnum.getEnumByValue(entryRowEntity.getString(TASKSTATUS));
                // seq is 1-based while the view APIs take 0-based indexes. A package row at seq 2
                // under a sub-task node therefore locks index 1.
                int rowIndex = entryRowEntity.getInt("seq") - 1;
                // 来源于任务包下达信息，“不是任务包节点”下  锁定不允许修改
                if(!isTaskPackageEntryRow && (TaskDispatchSaveSourceEnum.TASK_PACKAGE ==sourceType)){
                    needLockRowIndex.add(rowIndex);
                }
                this.getView().setEnable(statusEnum == TaskDispatchStatusEnum.SAVE ,rowIndex,new String[]{ORG,EXECUTORS});
            }
            if(!needLockRowIndex.isEmpty()){
                EntryGrid control = (EntryGrid) this.getView().getControl(ENTRYENTITY);
                // Locked rows are collected first and locked in a single call with a grey
                // background. Nothing is locked when none qualify.
                int[] rowIndexes = ArrayUtils.toPrimitive(needLockRowIndex.toArray(new Integer[0]));
                control.setRowBackcolor("#f2f2f2",rowIndexes);
                control.setRowLock(true,rowIndexes);
            }
        }
    }

    private boolean checkExistTask(Long taskid) {
        // Returns true when the id is found in neither eb_task nor eb_tasklist, and shows a tip in
        // that case. Callers treat true as "stop".
        if (!QueryServiceHelper.exists("eb_task", taskid) &&
            !QueryServiceHelper.exists("eb_tasklist", taskid)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("当前选中任务不存在", "BgTaskDispatchPlugin_75", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 设置执行列表关联视图
     * @param defaultViewId 列表默认视图
     * @param d 当前行数据
     * @param i 执行列表行号
     */
    private void setValueToOrgView(Long defaultViewId, DynamicObject d, int i) {
        // Id-based version of the view assignment below. It uses the same rule, with ids in place
        // of loaded objects.
        String entityName = d.getDynamicObjectType().getName();
        if ("eb_taskdispatchsave".equals(entityName)) {
            long viewId = d.getLong("orgview.id");
            if (viewId != 0) {
                this.getModel().setValue("orgview", viewId, i);
            } else {
                this.getModel().setValue("orgview", defaultViewId, i);
            }
        } else {
            this.getModel().setValue("orgview", defaultViewId, i);
        }
    }
    /**
     * 设置执行列表关联视图
     *
     * @param viewObj 列表默认视图
     * @param d       当前行数据
     * @param i       执行列表行号
     */
    private void setValueToOrgView(DynamicObject viewObj, DynamicObject d, int i) {
        // Saved records (eb_taskdispatchsave) keep their own org view when they have one.
        // Dispatched records loaded from other entities always get the default view passed in.
        String entityName = d.getDynamicObjectType().getName();
        if ("eb_taskdispatchsave".equals(entityName)) {
            DynamicObject dynamicObject = d.getDynamicObject("orgview");
            if (dynamicObject != null) {
                this.getModel().setValue("orgview", dynamicObject, i);
            } else {
                this.getModel().setValue("orgview", viewObj, i);
            }
        } else {
            this.getModel().setValue("orgview", viewObj, i);
        }
    }

    /**
     * 根据分录获取填报人
     * @param d 任务下达 实体对象结构
     * @param i 下达列表行号
     */
    private void setValueToSupervisors(DynamicObject d, int i) {
        // Collects the supervisor ids held in the record's nested entry rows. When there are none,
        // the org's owner is used, and when the org has no owner the cell is left empty.
        DynamicObjectCollection dcs = d.getDynamicObjectCollection("entryentity");
        List<Long> list = Lists.newArrayListWithExpectedSize(dcs.size());
        for (DynamicObject entry : dcs) {
            if (entry.getString("supervisor") != null) {
                list.add(entry.getLong("supervisor.id"));
            }
        }
        // Writes all collected supervisor ids to the multi-select field in one call, which
        // replaces the cell's current value.
        if (list.size() > 0) {
            this.getModel().setValue(SUPERVISORS, list.toArray(new Long[] {}), i);
        } else if (d.get("distorg.owner.id") != null) {
            this.getModel().setValue(SUPERVISORS, new Object[] { d.get("distorg.owner.id") }, i);
        }
    }

    /**
     * 根据分录获取执行人
     *
     * @param d 任务获取下达 实体对象结构
     * @param i 下达列表行号
     */
    private void setValueToExecutors(DynamicObject d, int i) {
        // When the record has no executors, the org's default executor is added to the loaded
        // record's own executors collection. The collection is then written to the row, with or
        // without that addition.
        DynamicObjectCollection executors = d.getDynamicObjectCollection("executors");
        if(executors.size() == 0 &&  d.get("distorg.executor") != null){
            DynamicObject object = executors.addNew();
            object.set("fbasedataid",d.get("distorg.executor"));
        }
        this.getModel().setValue(EXECUTORS, executors,i);
    }

    /**
     * 获取下达列表默认视图
     */
    private Long getDefaultViewId() {
        // Delegates to getTaskListOrgViewId, which resolves the view from the model, business
        // model and package.
        return getTaskListOrgViewId();
    }

    /**
     * 删除下达信息面板选中行，已下达的行不允许删除
     */
    private void deleteEntryRow() {
        // Deletes only the selected rows whose status isn't "1" (dispatched). Example: select rows
        // 0 and 2 with row 2 dispatched, and only row 0 is removed and the skip tip is shown.
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        List<Integer> allowDel = new ArrayList<>(16);
        boolean flag = true;
        if (rows.length > 0) {
            Set<Long> set = new HashSet<>(16);
            for (int row : rows) {
                //判断已下达的任务状态
                if ("1".equals(this.getModel().getValue(TASKSTATUS, row))) {//不允许删除
                    flag = false;
                } else {
                    allowDel.add(row);
                    // Only rows that already have a record id are added to the set. New, unsaved
                    // rows have nothing stored to track.
                    if (StringUtils.isNotEmpty((String) this.getModel().getValue("id", row))) {
                        set.add(IDUtils.toLong(this.getModel().getValue("id", row)));
                    }
                }
            }
            int[] dels = new int[allowDel.size()];
            int i = 0;
            for (Integer integer : allowDel) {
                dels[i] = integer;
                i++;
            }
            this.getModel().deleteEntryRows(ENTRYENTITY, dels);
            // The ids of deleted saved rows are cached as "deleteRowIds" only when no row was
            // skipped. A partial delete shows the skip tip instead.
            if (!flag) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("已下达任务不可删除，系统已自动跳过。", "BgTaskDispatchPlugin_26", "epm-eb-formplugin", new Object[0]));
            } else {
                //缓存组织删除的主键
                if (CollectionUtils.isNotEmpty(set)) {
                    getPageCache().put("deleteRowIds", ObjectSerialUtil.toByteSerialized(set));
                }
                this.getView()
                    .showSuccessNotification(ResManager.loadKDString("删除成功。", "BgTaskDispatchPlugin_27", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 取消下达
     */
    private void cancelDispatch() {
        // Saves first, then gathers the dispatched orgs of the selected rows and the sub-tasks of
        // the current node, cancels for them, and reports. Timings are collected in one log line.
        StringBuilder executeLog = new StringBuilder("cancelDispatch executeLog: ");
        long l1 = System.currentTimeMillis();
        // 有未保存的数据，先保存，不做提示
        this.saveEntryEntityData(false, false);
        executeLog.append("save cost time:").append(System.currentTimeMillis() - l1).append(";");
        // true skips rows still in SAVE status and rows without executors, so only orgs that were
        // actually dispatched are cancelled.
        Set<Long> selDispatchedOrgIds = this.getSelDispatchedOrgIds(true);
        Set<Long> executeSubTaskIds = getExecuteSubTaskIds();
        long l2 = System.currentTimeMillis();
        executeCancelDispatch(selDispatchedOrgIds,executeSubTaskIds);
        executeLog.append("orgIds:").append(StringUtils.join(selDispatchedOrgIds.toArray(),",")).append(";");
        executeLog.append("subTaskIds:").append(StringUtils.join(executeSubTaskIds.toArray(),",")).append(";");
        executeLog.append("executeCancelDispatch cost time:").append(System.currentTimeMillis() - l2).append(";");
        // The number of cancelled orgs is passed on so afterCancelDispatch can tell whether some
        // selected rows were skipped.
        afterCancelDispatch(selDispatchedOrgIds.size());
        executeLog.append("dispatchCount:").append(selDispatchedOrgIds.size()).append(";");
        log.info(executeLog.toString());
    }

    /**
     * 执行取消下达
     *
     */
    private void executeCancelDispatch(Set<Long> orgIds, Set<Long> executeSubTaskIds) {
        // With no dispatched org selected, nothing is cancelled. afterCancelDispatch still runs
        // and reports.
        if(CollectionUtils.isEmpty(orgIds)){
            return;
        }
        Long modelId = getModelId();
        // 获取需要删除的待办请求
        List<BaseRptProcessRequest> reportProcess = taskDispatchService.checkExistRelApproveBill(executeSubTaskIds, orgIds,modelId);
        // Every removal runs in one new transaction: to-dos, task progress, eb_taskorg records and
        // decompose records, followed by resetting the saved records to SAVE. On any exception the
        // transaction is marked for rollback and the exception is rethrown, and the handle is
        // closed by try-with-resources.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 待办任务删除
                reportProcessAggService.deleteReportProcess(reportProcess,modelId);
                // 任务进度状态修改
                taskDispatchService.deleteTaskProcess(executeSubTaskIds, orgIds, modelId);
                // 任务分解下达组织删除
                taskDispatchService.deleteTaskDispatchData(executeSubTaskIds, orgIds);
                // 任务分解下达信息、分解信息删除
                taskDispatchService.deleteTaskDecomposeDispatchRecord(executeSubTaskIds, orgIds, modelId);
                // 任务分解下达信息 更新暂存状态
                taskDispatchService.updateTaskDispatchSaveRecord(TaskDispatchStatusEnum.SAVE, getTaskPackId(), executeSubTaskIds, orgIds, null);
                writeLog(
                        ResManager.loadKDString("取消下达", "BgTaskDispatchPlugin_33", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadKDString("取消任务下达成功", "BgTaskDispatchPlugin_32", "epm-eb-formplugin", new Object[0])
                );
            }catch (Exception e){
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 父窗口回调
     * @param closedCallBackEvent ClosedCallBackEvent 回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id given to each CloseCallBack picks the handler. The ids are "import" for
        // the other-task picker, "org" for the org picker, the batch user pickers (whose action
        // ids are the toolbar keys), "importPage" for file import and "copyTaskEntry" for copying
        // to sub-tasks.
        String actionId = closedCallBackEvent.getActionId();
        if ("import".equals(actionId)) {
            otherSubTaskImportCallBack(closedCallBackEvent);
        }else if("org".equals(actionId)){
            fillOrg(closedCallBackEvent);
        }else if("batchsetexecutor".equals(actionId)){
            batchFillExecutorOrSupervisor("executors", closedCallBackEvent);
        }else if("batchsetsupervisors".equals(actionId)){
            batchFillExecutorOrSupervisor("supervisors", closedCallBackEvent);
        }else if("importPage".equals(actionId)){
            refreshEntryEntity(getCurrentTaskId());
        }else if("copyTaskEntry".equals(actionId)){
            copyTaskDispatchInfoCallBack(closedCallBackEvent);
        } else if("taskmessageremin".equals(actionId)){
            // The message form returns its own action id as the return data only when sending
            // succeeded, so closing it without sending shows nothing.
            if("taskmessageremin".equals(closedCallBackEvent.getReturnData())){
                this.getView().showSuccessNotification(ResManager.loadKDString("消息发送成功。", "BgTaskPersonRemindPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 复制当前子任务下达信息到选中的其他子任务
     * @param event f7弹窗的回调事件
     */
    private void copyTaskDispatchInfoCallBack(ClosedCallBackEvent event) {
        // Copies the rows of the current task into each sub-task picked in the multi-select list.
        // copyCount is carried through every call, so it ends as the total number of records
        // written.
        long currentTaskId = getCurrentTaskId();
        Object returnData =  event.getReturnData();
        if(returnData == null || currentTaskId == 0){
            return;
        }
        ListSelectedRowCollection data = (ListSelectedRowCollection)returnData;
        // 当前选中的任务下达信息
        DynamicObject[] source = getSelectedTaskList(currentTaskId);
        if (source == null || source.length == 0) {
            return;
        }
        int copyCount = 0;
        for (ListSelectedRow datum : data) {
            Long primaryKeyValue = (Long)datum.getPrimaryKeyValue();
            copyCount = doCopyTaskEntry(source, primaryKeyValue, copyCount);
        }
        String msg;
        if(copyCount > 0){
            // The full-success message needs every source row written to every target. Example: 4
            // source rows and 3 targets need 12. If one target already has one of those orgs
            // dispatched, the total is 11 and the conflict message is shown.
            if(copyCount ==  source.length * data.size()){
                msg = ResManager.loadKDString("复制下达信息成功。", "BgTaskDispatchPlugin_66", "epm-eb-formplugin",new Object[0]);
            }else{
                msg = ResManager.loadKDString("已自动略过与当前存在数据冲突的数据。", "BgTaskDispatchPlugin_44", "epm-eb-formplugin", new Object[0]);;
            }
        }else{
            msg = ResManager.loadKDString("已自动略过所有下达信息。", "BgTaskDispatchPlugin_64", "epm-eb-formplugin", new Object[0]);
        }
        this.getView().showTipNotification(msg);
        writeLog(ResManager.loadKDString("复制下达信息", "BgTaskDispatchPlugin_91", "epm-eb-formplugin", new Object[0]),msg);
    }

    /**
     * 选择其他子任务后，将其下达信息复制到当前子任务
     * ［已下达的组织将自动略过］
     *
     * @param event 回调事件
     */
    private void otherSubTaskImportCallBack(ClosedCallBackEvent event) {
        // The picker is single-select, so only the first returned row is read. Its dispatch rows
        // are copied into the current task, skipping orgs already dispatched there.
        if (event.getReturnData() == null) {
            return;
        }
        ListSelectedRowCollection data = (ListSelectedRowCollection) event.getReturnData();
        Long id = (Long) data.get(0).getPrimaryKeyValue();
        //选中的其他子任务中的下达信息
        DynamicObject[] source = getSelectedTaskList(id);
        if (source == null || source.length == 0) {
            return;
        }
        //将选中的其他子任务中的下达信息逐条插入到当前子任务下达信息表中
        int copyCount = doCopyTaskEntry(source, getCurrentTaskId(), 0);
        String msg;
        if(copyCount > 0){
            // Each source row counts once here, because there is exactly one target. When fewer
            // rows are written, some orgs were already dispatched in the current task.
            if(copyCount ==  source.length){
                msg = ResManager.loadKDString("引入其他任务列表子任务下达信息成功。", "BgTaskDispatchPlugin_65", "epm-eb-formplugin", new Object[0]);
            }else{
                msg = ResManager.loadKDString("已自动略过与当前存在数据冲突的数据。", "BgTaskDispatchPlugin_44", "epm-eb-formplugin", new Object[0]);;
            }
            // 重新点击当前选中的任务行以刷新下达信息
            EntryGrid control = (EntryGrid) this.getControl(TASK_ENTRYENTITY);
            int[] selectRows = control.getSelectRows();
            if(selectRows.length > 0 ){
                control.entryRowClick(selectRows[0]);
            }
        }else{
            msg = ResManager.loadKDString("已自动略过所有下达信息。", "BgTaskDispatchPlugin_64", "epm-eb-formplugin", new Object[0]);
        }
        this.getView().showTipNotification(msg);
        writeLog(ResManager.loadKDString("其他子任务引入", "BgTaskDispatchPlugin_90", "epm-eb-formplugin", new Object[0]),msg);
    }

    /**
     * 批量填充执行人或填报人
     * @param filPropName 执行人或填报人
     * @param closedCallBackEvent 关闭事件
     */
    private void batchFillExecutorOrSupervisor(String filPropName, ClosedCallBackEvent closedCallBackEvent) {
        // Executors are written only to selected rows that aren't dispatched, while supervisors
        // are written to every selected row. The beforeF7Select checks apply the same split.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }

        DynamicObjectCollection dynamicObjects = getSelectedRowCollection(TaskDispatchStatusEnum.SAVE);
        if(SUPERVISORS.equals(filPropName)){
            dynamicObjects = getSelectedRowCollection();
        }
        ListSelectedRowCollection  data= (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        //执行人只设置到未下达的行，填报人设置到所有选中行
        List<Long> userIds = data.stream().map(e->IDUtils.toLong(e.getPrimaryKeyValue())).collect(Collectors.toList());
        if(userIds.size() > 0){
            for (DynamicObject dynamicObject : dynamicObjects) {
                this.getModel().setValue(filPropName,userIds.toArray(new Long[]{}), dynamicObject.getInt("seq") -1);
            }
        }
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        // More selected rows than written rows means dispatched rows were skipped. That can only
        // happen for executors.
        if(rows.length > dynamicObjects.size()){
            this.getView()
                    .showTipNotification(ResManager.loadKDString("自动跳过已下达的任务。", "BgTaskDispatchPlugin_35", "epm-eb-formplugin", new Object[0]));
        }
        this.getView().updateView(ENTRYENTITY);
        // updateView clears the client selection, so the previously selected rows are selected
        // again.
        eg.selectRows(rows, rows[0]);
    }

    /**
     * 处理「其他子任务下达信息」复制过来的下达信息数据
     * @param source 源任务信息
     * @param targetId 当前信息任务id
     * @param copyCount 需要复制的下达信息
     * @return 略过重复数据后的实际插入的下达信息数据
     */
    private int doCopyTaskEntry(DynamicObject[] source, Long targetId, int copyCount) {
        // 子任务下达状态是"已下达"的组织ID
        Set<Long> issuedData = new HashSet<>(16);
        // 目标任务下达的组织ID ----> 表信息ID
        DynamicObject[] target = getSelectedTaskList(targetId);
        // Maps each org already on the target task to its record id, and separately collects the
        // orgs dispatched there (status 1). The map lets a copy overwrite an existing record for
        // the same org instead of adding a second one.
        Map<Long, Long> entityMap = new HashMap<>(16);
        if (target != null && target.length > 0) {
            for (DynamicObject dynamicObject : target) {
                //如果子任务的下达状态是"已下达"，那么下达信息不再插入，防止覆盖已下达数据
                if (dynamicObject.getInt("taskstatus") == 1) {
                    issuedData.add(dynamicObject.getLong("distorg.id"));
                }
                entityMap.put(dynamicObject.getLong("distorg.id"), dynamicObject.getLong("id"));
            }
        }
        //需要复制的下达数据(过滤目标任务中已下达的组织数据)
        List<DynamicObject> needCopy = Arrays.stream(source)
            .filter(dynamicObject -> !issuedData.contains(dynamicObject.getLong("distorg.id")))
            .collect(Collectors.toList());
        Date date = new Date();
        Long userId = UserUtils.getUserId();
        // 待插入的数据
        List<DynamicObject> data = new ArrayList<>(needCopy.size());
        for (DynamicObject dynamicObject : needCopy) {
            DynamicObject save;
            long distorg = dynamicObject.getLong("distorg.id");
            // Org 0 never reuses a record. Any other org that already has a record on the target
            // updates it in place, and all others get a new record with a generated global id.
            if (entityMap.containsKey(distorg) && distorg != 0) {
                save = BusinessDataServiceHelper
                    .loadSingle(entityMap.get(distorg), "eb_taskdispatchsave");
            }
            else {
                save = BusinessDataServiceHelper.newDynamicObject("eb_taskdispatchsave");
                save.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
            }
            save.set("task", Long.valueOf(getTaskPackId()));
            save.set("taskid", targetId);
            save.set("distorg", Long.valueOf(distorg));
            save.set("rangevalue","10");
            DynamicObjectCollection copyExecutors = dynamicObject.getDynamicObjectCollection("executors");
            DynamicObjectCollection executors = save.getDynamicObjectCollection("executors");
            // Executors and supervisors are cleared before copying. A reused record ends up with
            // exactly the source row's people, not a union of old and new.
            executors.clear();
            if (CollectionUtils.isNotEmpty(copyExecutors)) {
                for (DynamicObject copyExecutor : copyExecutors) {
                    DynamicObject _executor = executors.addNew();
                    _executor.set("fbasedataid_id", Long.valueOf(copyExecutor.getLong("fbasedataid_id")));
                }
            }
            save.set("creater", userId);
            save.set("createdate", date);
            save.set("modifier", userId);
            save.set("modifydate", date);
            // Copied records always start in status "0" with the fixed source and range codes,
            // whatever the source row's status was.
            save.set("taskstatus","0");
            save.set("sourcetype","1");
            long viewId = dynamicObject.getLong("orgview.id");
            // The source row's org view is kept when it has one, otherwise the package's default
            // view is used.
            if (viewId != 0) {
                save.set("orgview", Long.valueOf(viewId));
            } else {
                save.set("orgview", getDefaultViewId());
            }
            DynamicObjectCollection copySupervisors = (DynamicObjectCollection)dynamicObject.get("entryentity");
            DynamicObjectCollection saveSupervisors = save.getDynamicObjectCollection("entryentity");
            saveSupervisors.clear();
            if(CollectionUtils.isNotEmpty(copySupervisors)){
                for (DynamicObject copySupervisor : copySupervisors) {
                    DynamicObject _supervisor = saveSupervisors.addNew();
                    _supervisor.set("supervisor_id",Long.valueOf(copySupervisor.getLong("supervisor_id")));
                }
            }
            data.add(save);
        }
        if (data.size() > 0) {
            SaveServiceHelper.save(data.toArray(new DynamicObject[0]));
        }
        // Returns the running total: the incoming count plus the records written for this target.
        return copyCount + data.size();
    }

    /**
     * 从缓存中获取 当前页面的 任务包id
     * @return 任务包id
     */
    private long getTaskPackId() {
        // Returns 0 when no package is cached. removeCache and afterCreateNewData store an empty
        // string for that case.
        String taskPack = getPageCache().get("TASKPACK");
        if (StringUtils.isNotEmpty(taskPack)) {
            return Long.parseLong(taskPack);
        }
        return 0;
    }

    /**
     * 从缓存中获取当前选中的任务id
     * @return 任务id
     */
    private long getCurrentTaskId() {
        // Returns 0 when no tree node is selected. cellClick stores an empty string when the
        // selection is cleared.
        String currentTaskId = getPageCache().get("currentTaskId");
        if (StringUtils.isNotEmpty(currentTaskId)) {
            return Long.parseLong(currentTaskId);
        }
        return 0;
    }

    /**
     * 是否存在选中的任务id
     */
    private boolean hasSelectTask() {
        // Runs three checks before most toolbar actions, showing its own tip on each failure: a
        // package is chosen, a tree node is selected, and that node still exists. The package node
        // is looked up in eb_tasklist and a sub-task node in eb_task.
        DynamicObject taskList = (DynamicObject)this.getModel().getValue(TASKLIST);
        if (taskList == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择任务列表。", "BgTaskDispatchPlugin_28", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        long currentTaskId = getCurrentTaskId();
        if(IDUtils.isEmptyLong(currentTaskId)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择任务再进行操作。", "BgTaskDispatchPlugin_67", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        String entityName = isTaskPackageEntryRow() ? "eb_tasklist" : "eb_task";
        if(!QueryServiceHelper.exists(entityName,new QFilter("id","=",currentTaskId).toArray())){
            this.getView().showTipNotification(ResManager.loadKDString("当前选中任务不存在", "BgTaskDispatchPlugin_75", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 父窗口回调填充组织到下达列表
     * @param closedCallBackEvent ClosedCallBackEvent事件
     */
    private void fillOrg(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the org picker result. The row the picker was opened from is replaced by one row
        // per picked org that survives both filters.
        if(closedCallBackEvent.getReturnData() == null){
            return;
        }
        ListSelectedRowCollection dcs = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        if(dcs.size() == 0){
            return;
        }
        //移除当前正在执行的组织
        ListSelectedRowCollection tmpDcs = removeExecutingTask(dcs);
        // 移除已存在的组织
        ListSelectedRowCollection orgsDcs = removeExistOrg(tmpDcs);
        // When the first stage leaves nothing, every picked org is already executing the package,
        // and the selection is dropped with its own message.
        if(tmpDcs.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("所选组织正在执行该任务列表的任务。", "BgTaskDispatchPlugin_37", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if(orgsDcs == null || orgsDcs.size() == 0){
            String msg = isTaskPackageEntryRow() ? ResManager.loadKDString("所选组织在当前或子任务执行列表已存在。", "BgTaskDispatchPlugin_83", "epm-eb-formplugin", new Object[0]) :
                    ResManager.loadKDString("所选组织在任务执行列表已存在。", "BgTaskDispatchPlugin_38", "epm-eb-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return;
        }
        EntryGrid  entryGrid= (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectRows = new int[] { Integer.parseInt(getPageCache().get("orgF7Row")) };
        this.getModel().beginInit();
        //移除选中行，将选择的组织从选中行位置依次插入
        //选中行的记录id存入缓存
        String deleteRowIds = getPageCache().get("deleteRowIds");
        Set<Long> set = new HashSet<>(16);
        if (StringUtils.isNotEmpty(deleteRowIds)) {
            set = (Set<Long>) ObjectSerialUtil.deSerializedBytes(deleteRowIds);
        }
        // Uses the row the org picker was opened from.
        set.add(IDUtils.toLong(this.getModel().getValue("id", selectRows[0])));
        getPageCache().put("deleteRowIds", ObjectSerialUtil.toByteSerialized(set));
         //如果当前行选择的组织记录被覆盖就继承当前选中行的执行人跟填报人
        DynamicObjectCollection curRowExecutors = (DynamicObjectCollection)this.getModel().getValue(EXECUTORS,selectRows[0]);
        DynamicObjectCollection curRowSupervisors = (DynamicObjectCollection)this.getModel().getValue(SUPERVISORS,selectRows[0]);
        String taskName = taskDeployService.getNameByIdAndEntityName(getCurrentTaskId(),"eb_task");
        // New rows take their source from the node being edited: package-sourced on the package
        // node, sub-task-sourced otherwise.
        String sourceType = isTaskPackageEntryRow() ? TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue() : TaskDispatchSaveSourceEnum.SUB_TASK.getValue();
        // The edited row is removed and the picked orgs are inserted from its position. Choosing
        // 3 orgs on row 4 fills rows 4, 5 and 6.
        this.getModel().deleteEntryRow(ENTRYENTITY,selectRows[0]);
        for (int i = 0; i < orgsDcs.size(); i++) {
            int row = this.getModel().insertEntryRow(ENTRYENTITY, selectRows[0] + i);
            ListSelectedRow listSelectedRow = orgsDcs.get(i);
            Map<String, Object> dataMap = listSelectedRow.getDataMap();
            this.getModel().setValue(ENTRY_SOURCE,taskName,row);
            this.getModel().setValue(ENTRY_SOURCE_TYPE,sourceType, row);
            this.getModel().setValue(ORG, listSelectedRow.getPrimaryKeyValue(), row);
            DynamicObject d = (DynamicObject)this.getModel().getValue(ORG,row);
            if(dataMap != null) {
                // The picker can return the view each org was chosen in. When it does, that view
                // is stored on the row instead of the default.
                Object viewId = dataMap.get("viewid");
                if(viewId != null) {
                    this.getModel().setValue("orgview", viewId,row);
                }
            }
            if(d != null) {
                Long executor = d.getLong("executor.id");
                Long supervisor = d.getLong("owner.id");
                // Only the first inserted row (the replaced position) inherits the old row's
                // people, and only when they weren't empty. Every other row gets the org's own
                // executor and owner, or nothing when the org has none.
                if (row == selectRows[0] && !curRowExecutors.isEmpty()) {
                    this.getModel().setValue(EXECUTORS,curRowExecutors,row);
                }else{
                    this.getModel().setValue(EXECUTORS, IDUtils.isNotEmptyLong(executor) ? new Long[] { executor } : null,row);
                }
                if (row == selectRows[0] && !curRowSupervisors.isEmpty()) {
                    this.getModel().setValue(SUPERVISORS,curRowSupervisors,row);
                }else{
                    this.getModel().setValue(SUPERVISORS, IDUtils.isNotEmptyLong(supervisor) ? new Long[] { supervisor } : null,row);
                }
            }
        }
        this.getModel().endInit();
        // Fewer rows after the first stage means executing orgs were dropped. When the second
        // stage removed nothing more, only executing orgs were skipped, otherwise both kinds were.
        // When the first stage removed none, any loss comes from the existing-org filter alone.
        if(tmpDcs.size() < dcs.size()){
            if(orgsDcs.size() == tmpDcs.size()){
                this.getView().showTipNotification(ResManager.loadKDString("已自动略过正在执行或执行完成该任务列表任务的组织。", "BgTaskDispatchPlugin_39", "epm-eb-formplugin", new Object[0]));
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("已自动略过执行列表存在、正在执行或执行完成该任务列表任务的组织。", "BgTaskDispatchPlugin_40", "epm-eb-formplugin", new Object[0]));
            }
        }else {
            if(orgsDcs.size() < tmpDcs.size()){
                this.getView().showTipNotification(ResManager.loadKDString("已自动略过该任务执行列表存在的组织。", "BgTaskDispatchPlugin_41", "epm-eb-formplugin", new Object[0]));
            }
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 移除根节点
     *
     * @param dynamicObjects 总组织
     * @return 移除后的组织
     */
    private ListSelectedRowCollection removeRootEntity(ListSelectedRowCollection dynamicObjects){
        // Removes the first selected row whose number is "Entity" and stops right away. Leaving
        // the loop after the removal avoids going on with the for-each iteration over the modified
        // collection.
        if(dynamicObjects == null || dynamicObjects.size() == 0){
            return dynamicObjects;
        }
        for (ListSelectedRow dynamicObject : dynamicObjects) {
            if("Entity".equals(dynamicObject.getNumber())){
                dynamicObjects.remove(dynamicObject);
                break;
            }
        }
        return dynamicObjects;
    }

    /**
     * 移除已存在分录中的组织
     *
     * @param dynamicObjects 总组织
     * @return 未存在的组织
     */
    private ListSelectedRowCollection removeExistOrg(ListSelectedRowCollection dynamicObjects) {
        // 获取当前分录行
        DynamicObjectCollection existDcs = this.getModel().getEntryEntity(ENTRYENTITY);
        // Gathers the org ids already in the grid, except the org of the row being replaced. That
        // row is matched by both org id and seq, so picking the same org again for that row
        // doesn't count as a duplicate.
        EntryGrid  entryGrid= (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectRows = new int[] { Integer.parseInt(getPageCache().get("orgF7Row")) };
        String selectedRow = "";
        // Uses the row the org picker was opened from, the one fillOrg replaces.
        DynamicObject rowData = (DynamicObject) this.getModel().getValue(ORG, selectRows[0]);
        if(rowData != null && rowData.getString("id") != null) {
            selectedRow = rowData.getString("id");
        }
        Set<Long> existOrgId = new HashSet<>(16);
        for (DynamicObject dc : existDcs) {
            // 过滤选中行的组织
            if (dc.get("org.id") != null
                && !(selectedRow.equals(dc.getString("org.id")) && (selectRows[0] + 1) == dc.getInt("seq"))
                ) {
                existOrgId.add(dc.getLong("org.id"));
            }
        }
        // 当前节点是任务包时，任务包下已保存的下达组织也视为已存在
        if(isTaskPackageEntryRow()){
            DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdispatchsave", "distorg",
                    new QFilter("task", "=", getTaskPackId()).toArray());
            if(CollectionUtils.isNotEmpty(query)){
                for (DynamicObject object : query) {
                    existOrgId.add(object.getLong("distorg"));
                }
            }
        }
        // 过滤后 当前分录 不存在组织信息
        if (existOrgId.size() == 0) {
            return dynamicObjects;
        }
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (ListSelectedRow dynamicObject : dynamicObjects) {
            if (!existOrgId.contains(Long.parseLong(dynamicObject.getPrimaryKeyValue().toString()))) {
                result.add(dynamicObject);
            }
        }
        return result;
    }

    /**
     * 移除当前正在执行的组织
     *
     * @param dynamicObjects 总组织
     * @return 剩余组织
     */
    private ListSelectedRowCollection removeExecutingTask(ListSelectedRowCollection dynamicObjects) {
        // A null input becomes an empty collection, so callers can always call size().
        if(dynamicObjects == null){
            return new ListSelectedRowCollection();
        }
        //正在执行任务列表的组织
        Set<Long> executeOrgs = getExecuteTaskOrg(getTaskPackId());
        if (executeOrgs == null || executeOrgs.size() == 0) {
            return dynamicObjects;
        }
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (ListSelectedRow dynamicObject : dynamicObjects) {
            if (!executeOrgs.contains(Long.parseLong(dynamicObject.getPrimaryKeyValue().toString()))) {
                result.add(dynamicObject);
            }
        }
        return result;
    }

    /**
     * 根据任务id获取下达信息，下达信息表无数据时取任务分解下达组织
     * @param taskId 任务id
     * @return 下达信息
     */
    private DynamicObject[] getSelectedTaskList(Long taskId) {
         // selects2 adds orgview, which is read only from saved records. eb_taskorg is queried
         // with selects1.
         String selects1 = "id,task,distorg,distorg.number,executor,creater,createdate,modifier,modifydate,entryentity.supervisor,taskstatus,taskid,executors,sourcetype";
        //含有orgview字段，仅用于查询下达信息表
        String selects2 = selects1 + ",orgview";
        //查询条件
        QFilter qFilters = new QFilter("taskid","=",taskId);
        // Saved records are sorted by source type descending, then org number descending.
        DynamicObject[] d = BusinessDataServiceHelper
            .load("eb_taskdispatchsave", selects2,qFilters.toArray(), "sourcetype desc, distorg.number desc");
        // When the task has no saved records, its eb_taskorg records are returned instead. When
        // both are empty, the empty saved result is returned.
        if(d == null || d.length == 0){
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_taskorg", selects1, qFilters.toArray());
            if(dynamicObjects != null && dynamicObjects.length > 0){
                return dynamicObjects;
            }
        }
        return d;
    }

    /**
     * 从其他任务列表引入
     */
    private void importFromOtherTask(){
        // Opens a single-select list of sub-tasks from the same model that belong to other
        // packages of the same business model. Recently changed packages and tasks are listed
        // first, and the choice comes back through the "import" callback.
        kd.bos.list.ListShowParameter showParameter = new kd.bos.list.ListShowParameter();
        showParameter.setBillFormId("eb_task");
        showParameter.setFormId("bos_listf7");
        CloseCallBack closeCallBack = new CloseCallBack(this, "import");
        showParameter.setCloseCallBack(closeCallBack);
        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter("model", "=",Convert.toLong(getPageCache().get("KEY_MODEL_ID"))));
        qFilterList.add(new QFilter("tasklist", "in",queryTaskListByBizModel()));
        showParameter.getListFilterParameter().setQFilters(qFilterList);
        showParameter.getListFilterParameter().setOrderBy("tasklist.modifydate desc,modifydate desc");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("680");
        css.setWidth("1060");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowApproved(true);
        //隐藏标题
        showParameter.setShowTitle(false);
        this.getView().showForm(showParameter);
    }

    /**
     * 查询除当任务列表外的其其他任务列表
     * @return 其他任务列表
     */
     private List<Long> queryTaskListByBizModel(){
        // Returns the ids of the business model's other packages. With no package chosen, only id
        // 0 is excluded, so every package of the business model is returned.
        QFilter bizmodel = new QFilter("bizmodel", "=", Convert.toLong(getPageCache().get(BIZMODEL)));
        DynamicObject taskList = (DynamicObject)this.getModel().getValue(TASKLIST);
         long currentTaskList = 0L;
         if(taskList != null){
             currentTaskList = taskList.getLong("id");
         }
         QFilter taskFilter = new QFilter("id", "!=", currentTaskList);
         DynamicObjectCollection query = QueryServiceHelper
            .query("eb_tasklist", "id", new QFilter[] { taskFilter, bizmodel });
         List<Long> ids = new ArrayList<>(10);
         if (query != null) {
             for (DynamicObject dynamicObject : query) {
                 ids.add(Long.valueOf(dynamicObject.getLong("id")));
             }
         }
        return ids;
    }

    /**
     * 批量设置执行人或填报人
     *
     * @param key        回调标识
     * @param multiSelect 是否多选
     */
    private void batchSetUser(String key, boolean multiSelect) {
        // Opens the user tree picker. The toolbar key is reused as the callback action id, so
        // closedCallBack knows whether to fill executors or supervisors.
        kd.bos.list.ListShowParameter showParameter = new kd.bos.list.ListShowParameter();
        showParameter.setBillFormId("bos_user");
        showParameter.setFormId("bos_usertreelistf7");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("680");
        css.setWidth("1060");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(multiSelect);
        showParameter.setShowApproved(true);
        showParameter.setShowTitle(false);
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    /**
     * 节点点击处理
     * @param evt 节点点击事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // refresh【刷新】时，没有提示信息
        if(!"close".equals(itemKey) && !"refresh".equals(itemKey) && !hasSelectTask() ){
            evt.setCancel(true);
        }else if("close".equals(itemKey) || "copy".equals(itemKey) || "fileimport".equals(itemKey) || "fileexport".equals(itemKey) ){
            boolean dataChanged = this.getModel().getDataChanged();
            // 未保存数据在关闭时，予以提示
            if (dataChanged) {
                evt.setCancel(true);
                String msg=ResManager.loadKDString("存在部分下达信息未保存，请确认是否退出？", "BgTaskDispatchPlugin_69", "epm-eb-formplugin", new Object[0]);
                Map<Integer, String> btnNames = new HashMap<>(2);
                String cancel = ResManager.loadKDString("不保存退出", "BgTaskDispatchPlugin_70", "epm-eb-formplugin", new Object[0]);
                String sure = ResManager.loadKDString("保存并退出", "BgTaskDispatchPlugin_71", "epm-eb-formplugin", new Object[0]);
                // Close offers "exit without saving" and "save and exit". Copy, import and export
                // get plain "don't save" and "save" captions, because the page stays open.
                if("copy".equals(itemKey) || "fileimport".equals(itemKey) || "fileexport".equals(itemKey)){
                    msg=ResManager.loadKDString("存在部分下达信息未保存，请确认是否保存？", "BgTaskDispatchPlugin_72", "epm-eb-formplugin", new Object[0]);
                    cancel = ResManager.loadKDString("不保存", "BgTaskDispatchPlugin_73", "epm-eb-formplugin", new Object[0]);
                    sure = ResManager.loadKDString("保存", "BgTaskDispatchPlugin_74", "epm-eb-formplugin", new Object[0]);
                }
                btnNames.put(2, cancel);
                btnNames.put(6, sure);
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,new ConfirmCallBackListener(itemKey), btnNames);
            }
        }else if("dispatch".equals(itemKey)) {
            // The checks use opposite conventions. checkBeforeDispatch returns true when the
            // action may go ahead, while the other three return true when it must be blocked.
            evt.setCancel(!checkBeforeDispatch());
        }else if("canceldispatch".equals(itemKey)) {
            evt.setCancel(checkBeforeCancelDispatch());
        } else if("batchsetexecutor".equals(itemKey) || "batchsetsupervisors".equals(itemKey)) {
            evt.setCancel(checkBatchSetExeOrSup());
        }else if("deleterow".equals(itemKey)){
            evt.setCancel(checkBeforeDelRow());
        }
    }

    /**
     * 工具栏点击事件逻辑
     * @param evt 工具栏点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Runs the action for each toolbar key. Actions that beforeItemClick cancelled don't reach
        // this switch.
        switch (key) {
            case "addrow":
                addEntryRow();
                break;
            case "deleterow":
                deleteEntryRow();
                break;
            case "refresh":
                refreshData(false);
                break;
            case "copy":
                importFromOtherTask();
                break;
            case "batchsetexecutor":
            case "batchsetsupervisors":
                batchSetUser(key, true);
                break;
            case "save":
                save();
                break;
            case "dispatch":
                dispatch();
                break;
            case "canceldispatch":
                cancelDispatch();
                break;
            case "messagedinmin":
                messagedinmin();
                break;
            case "fileimport":
                fileImport();
                break;
            case "fileexport":
                fileExport();
                break;
            case "taskentry_copy":
                showTaskSelectForCopy();
                break;
            default:
                break;
        }
    }


    /**
     * 任务下达信息手动保存
     */
    private void save() {
        // Saves with a success tip and keeps rows in every view. Supervisors are then updated on
        // records that are already dispatched, and the grid is reloaded from the stored data.
        this.saveEntryEntityData(true,false);
        // 之后 更新已下达组织的任务进度、分解下达信息中的填报人
        updateDispatchedSupervisors();
        refreshEntryEntity(getCurrentTaskId());
    }

    /**
     * 对已下达的组织 更新组织任务进度、分解下达信息中的填报人
     */
    private void updateDispatchedSupervisors() {
        // Builds a map from org id to supervisor ids for dispatched rows only, because rows still
        // in SAVE status have no dispatch, progress or decompose records to update.
        DynamicObjectCollection dispatchedRows = this.getModel().getEntryEntity(ENTRYENTITY);
        if (CollectionUtils.isEmpty(dispatchedRows)) {
            return;
        }
        // orgId ---> supervisors
        Map<Long, Set<Long>> orgToSupervisors = new HashMap<>(16);
        for (DynamicObject dispatchedRow : dispatchedRows) {
            if (TaskDispatchStatusEnum.SAVE == TaskDispatchStatusEnum.getEnumByValue(dispatchedRow.getString(TASKSTATUS))) {
                continue;
            }
            Long orgId = dispatchedRow.getLong("org.id");
            DynamicObjectCollection supervisors = dispatchedRow.getDynamicObjectCollection(SUPERVISORS);
            if (IDUtils.isNotEmptyLong(orgId)) {
                if(CollectionUtils.isNotEmpty(supervisors)){
                    Set<Long> supervisorIds = supervisors.stream().map(e->e.getLong("fbasedataid_id")).collect(Collectors.toSet());
                    // An org whose row has no supervisors still gets an entry with an empty set,
                    // so it is included in the update calls.
                    orgToSupervisors.put(orgId, supervisorIds);
                }else{
                    orgToSupervisors.put(orgId, new HashSet<>(0));
                }
            }
        }
        if (orgToSupervisors.isEmpty()) {
            return;
        }
        // On the package node the updates cover every sub-task, and on a sub-task node they cover
        // only that task. Each update returns a count, and the counts are logged together.
        Set<Long> taskIds = getExecuteSubTaskIds();
        int updateTaskDisOrgSupervisorCount = taskDispatchService.updateTaskDisOrgSupervisors(taskIds,orgToSupervisors);
        int updateTaskProcessSupervisorCount = taskDispatchService.updateTaskProcessSupervisors(taskIds, orgToSupervisors);
        int updateTaskDecomposeSupervisorCount = taskDispatchService.updateTaskDecomposeSupervisors(taskIds, orgToSupervisors);
        log.info(String.format("updateTaskDisOrgSupervisorCount:%s; updateTaskProcessSupervisorCount:%s; updateTaskDecomposeSupervisorCount:%s",
                updateTaskDisOrgSupervisorCount,updateTaskProcessSupervisorCount,updateTaskDecomposeSupervisorCount));
    }

    /**
     * 子任务时 复制当前子任务的下达信息至选择的其他子任务
     */
    private void showTaskSelectForCopy(){
        // Opens a multi-select list of the other sub-tasks of the same package, so the current
        // task's rows can be copied into them through the "copyTaskEntry" callback.
        kd.bos.list.ListShowParameter showParameter = new kd.bos.list.ListShowParameter();
        showParameter.setBillFormId("eb_task");
        showParameter.setFormId("bos_listf7");
        CloseCallBack closeCallBack = new CloseCallBack(this, "copyTaskEntry");
        showParameter.setCloseCallBack(closeCallBack);
        List<QFilter> qFilterList = new ArrayList<>(16);
        qFilterList.add(new QFilter("model", "=",IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"))));
        qFilterList.add(new QFilter("tasklist", "=",Long.parseLong(getPageCache().get("TASKPACK"))));
        qFilterList.add(new QFilter("id", "!=", getCurrentTaskId()));
        showParameter.getListFilterParameter().setQFilters(qFilterList);
        showParameter.getListFilterParameter().setOrderBy("modifydate desc");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("680");
        css.setWidth("1060");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.setShowApproved(true);
        showParameter.setShowTitle(false);
        showParameter.setCaption(ResManager.loadKDString("请选择子任务粘贴下达信息", "BgTaskDispatchPlugin_68", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * 校验任务列表的年份变量，无效时提示错误并返回true
     */
    private boolean checkYearVarValidByTaskList(){
        // Returns true after showing the errors when the package's year variables fail validation.
        // Without a cached package the check is skipped and false is returned.
        Long modelId = Long.valueOf(getPageCache().get("KEY_MODEL_ID"));
        String taskpack = getPageCache().get("TASKPACK");
        if (taskpack == null){
            return false;
        }
        Long id = Long.parseLong(taskpack);
        Collection<String> errInfo = ReportVarUtil.checkYearVarValidByTaskList(modelId,id);
        if(errInfo != null && !errInfo.isEmpty()){
            this.getView().showErrorNotification(errInfo.toString());
            return true;
        }
        return false;
    }

    /**
     * 设置参数值，消息提醒业务实体
     * @param dynamicObjects 下达组织中的组织信息
     * @param enterRows 根据下达组织对象查询的任务信息
     */
    private void setParentParamsValues(DynamicObjectCollection dynamicObjects, DynamicObjectCollection enterRows){
        // For each selected row, the matching queried record is found by id, and one reminder map
        // is added per executor. All maps of a row share one generated id.
        for (DynamicObject dy : dynamicObjects) {
            List<DynamicObject> param = enterRows.stream().filter(e-> e.getLong("id") == dy.getLong("id")).collect(Collectors.toList());
            DynamicObject taskRow = param.get(0);
            String id = StrUtils.getSimpleUuidIdString();
            /* 任务信息为空时，取界面上的相关信息 */
            String taskName = taskRow.getString("taskid.name");
            String modelNumber = taskRow.getString("taskid.model.shownumber");
            String modelName = taskRow.getString("taskid.model.name");
            String datatypeNubmer = taskRow.getString("task.datatype.number");
            String datatypeName = taskRow.getString("task.datatype.name");
            String yearNumber = taskRow.getString("task.year.number");
            String yearName = taskRow.getString("task.year.name");
            String versionNumber = taskRow.getString("task.version.number");
            String versionName = taskRow.getString("task.version.name");
            String catalog = taskRow.getString("task.catalog");
            String modelId = String.valueOf(this.getModelId());
            String sendId = dy.getString("modifier.id");
            String orgNumber = dy.getString("org.number");
            String orgName = dy.getString("org.name");
            // When the queried record has no task name, the row's source name and the model on the
            // form are used instead.
            if(taskName == null || "".equals(taskName)){
                taskName = dy.getString(ENTRY_SOURCE);
                modelNumber = ((DynamicObject)this.getModel().getValue(MODEL)).getString("shownumber");
                modelName = ((DynamicObject)this.getModel().getValue(MODEL)).getString("name");
            }
            DynamicObjectCollection executors = dy.getDynamicObjectCollection(EXECUTORS);
            for (DynamicObject dynamicObject : executors) {
                HashMap<String, String> parentParamsValue = new HashMap<>();
                parentParamsValue.put("id", id);
                parentParamsValue.put("receiver", dynamicObject.getString("fbasedataid_id"));
                parentParamsValue.put("sendid", sendId);
                parentParamsValue.put("model.number", modelNumber);
                parentParamsValue.put("model.name", modelName);
                parentParamsValue.put("datatype.number", datatypeNubmer);
                parentParamsValue.put("datatype.name", datatypeName);
                parentParamsValue.put("year.number", yearNumber);
                parentParamsValue.put("year.name", yearName);
                parentParamsValue.put("version.number", versionNumber);
                parentParamsValue.put("version.name", versionName);
                parentParamsValue.put("catalog", catalog);
                parentParamsValue.put("taskname",taskName);
                parentParamsValue.put("org.number", orgNumber);
                parentParamsValue.put("org.name", orgName);
                parentParamsValue.put("modelId", modelId);
                parentParamsValues.add(parentParamsValue);
            }
        }
    }

    /**
     * 消息提醒业务的实现
     */
    private void messagedinmin() {
        // Reminders need a package and at least one selected row. Any selected row that isn't
        // dispatched (status "0" or empty) aborts the action with a business exception.
        if (this.getModel().getValue(TASKLIST) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择任务列表。", "BgTaskDispatchPlugin_48", "epm-eb-formplugin", new Object[0]));
            return;
        }
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        Set<String> remindSet = new HashSet<>(rows.length);
        Set<String> sendSet = new HashSet<>(rows.length);
        DynamicObjectCollection dynamicObjects = getSelectedRowCollection();
        Set<Long> entryIds = dynamicObjects.stream().map(e->e.getLong("id")).collect(Collectors.toSet());
        for (DynamicObject entryRowEntity : dynamicObjects) {
            if("0".equals(entryRowEntity.getString(TASKSTATUS)) || entryRowEntity.getString(TASKSTATUS) == null){
                throw new KDBizException(ResManager.loadKDString("任务未下达无法提醒。", "BgTaskDispatchPlugin_46", "epm-eb-formplugin", new Object[0]));
            }
        }
        // Queries task, model, year, data type, version and catalog details for the selected saved
        // records in one go, so setParentParamsValues doesn't need a query per row.
        String selects = "id,taskid.id,taskid.number,taskid.name,taskid.model.id,taskid.model.shownumber,taskid.model.name,task.number,task.name," +
                "task.year.number,task.year.name,task.datatype.number,task.datatype.name,task.version.number,task.version.name,task.org.number," +
                "task.org.name,task.catalog";
        DynamicObjectCollection enterRows = QueryServiceHelper
            .query("eb_taskdispatchsave",selects,new QFilter[]{new QFilter("id","in",entryIds)});
        setParentParamsValues(dynamicObjects,enterRows);
        if (rows.length > 0) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_taskmessage_send");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setShowTitle(true);
            formShowParameter.setCustomParam(EXECUTORID, SerializationUtils.serializeToBase64(remindSet));
            formShowParameter.setCustomParam(SENDID, SerializationUtils.serializeToBase64(sendSet));
            formShowParameter.setCustomParam("parentParamsValues", JSON.toJSONString(parentParamsValues));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskmessageremin"));
            this.getView().showForm(formShowParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要消息提醒的任务。", "BgTaskDispatchPlugin_47", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Used by cancel dispatch, checkStatus and updateAllocateTaskProcess to read, save and delete
     * to-dos.
     */
    private final ReportProcessAggService reportProcessAggService = ReportProcessAggService.getInstance();

    /**
     * 任务执行列表下达
     */
    private void dispatch() {
        // Dispatch order: save (dropping rows in other views), update supervisors on dispatched
        // rows, filter the selection, write the dispatch, then report. The size before and after
        // filtering tells afterTaskDispatch whether rows were skipped.
        StringBuilder executeLog = new StringBuilder("dispatch executeLog--");
        // 有未保存的数据，先保存，不做提示
        long startSave = System.currentTimeMillis();
        // isRemoveNoMatchView=true keeps undispatched rows whose view differs from the package
        // default out of the saved records.
        this.saveEntryEntityData(false,true);
        updateDispatchedSupervisors();
        executeLog.append("save cost time ").append(System.currentTimeMillis() - startSave).append(";");
        //下达行
        DynamicObjectCollection entryEntity = getSelectedRowCollection();
        // Example: 5 selected rows, one without executors and one undispatched row in another
        // view, give 5 before and 3 after. The user is then told that rows were skipped.
        int beforeRemoveSize = entryEntity.size();
        //过滤组织或执行人未填写的行
        entryEntity.removeIf(e -> (e.get("org") == null ||
            CollectionUtils.isEmpty(e.getDynamicObjectCollection(EXECUTORS))));
        //组织视图
        Long taskListOrgViewId = getTaskListOrgViewId();
        //「未下达」状态的 组织视图 与任务列表默认的组织视图不同，不参与下达动作
        entryEntity.removeIf(e -> !"1".equals(e.getString("taskstatus")) && taskListOrgViewId != e.getLong("orgview.id"));
        int afterRemoveSize = entryEntity.size();
        executeDispatch(entryEntity,executeLog);
        afterTaskDispatch(beforeRemoveSize,afterRemoveSize);
        executeLog.append("beforeRemoveSize:").append(beforeRemoveSize).append(";")
            .append("afterRemoveSize:").append(afterRemoveSize).append(";");
        log.info(executeLog.toString());
    }

    /**
     * 任务下达成功后，异步按任务列表重新分配规则到模板
     */
    private void asynDealRule() {
        // The caller's trace id is captured and set on the pool thread, so logs from the
        // background rule reassignment can be tied to this request.
        String traceId = RequestContext.getOrCreate().getTraceId();
        EpmThreadPools.CommPools.execute(() -> {
            RequestContext.getOrCreate().setTraceId(traceId);
            RuleRelationService.getInstance().reassignRuleToTemplateByTasklist(this.getModelId(),
                    Long.parseLong(this.getPageCache().get("TASKPACK")), Convert.toLong(this.getPageCache().get(BIZMODEL)));
        });
    }

    /**
     * 获取当前子任务的的视图，组织，下达范围
     * @param orgIdSetViewMap 界面选择的视图 -》 组织 map
     * @param taskDecomposeDispatchOrgIds 视图 -》 任务分解下达组织map
     * @return  viewId --》orgId --》下达范围
     */
    private Map<Long, Map<Long, Integer>> getCurTaskDispatchEntities(Map<Long, Map<Long, Integer>> orgIdSetViewMap,
                                                                     Map<Long, Set<Long>> taskDecomposeDispatchOrgIds) {
        // Merges two maps: the views and orgs chosen in the grid, and the orgs already dispatched
        // through decomposition. Decomposed orgs get range VALUE_10 under their view, overwriting
        // any range from the grid for the same view and org.
        Map<Long, Map<Long, Integer>> result = new HashMap<>(16);
        for (Map.Entry<Long, Map<Long, Integer>> entry : orgIdSetViewMap.entrySet()) {
            Map<Long, Integer> map = result.computeIfAbsent(entry.getKey(), e -> new HashMap<>(16));
            map.putAll(entry.getValue());
        }
        if (taskDecomposeDispatchOrgIds != null && taskDecomposeDispatchOrgIds.size() > 0) {
            for (Map.Entry<Long, Set<Long>> entry : taskDecomposeDispatchOrgIds.entrySet()) {
                Map<Long, Integer> viewRangeMap = result.computeIfAbsent(entry.getKey(), e -> new HashMap<>());
                for (Long aLong : entry.getValue()) {
                    viewRangeMap.put(aLong, RangeEnum.VALUE_10.getValue());
                }
            }
        }
        return result;
    }

    /**
     * 获取任务模板信息
     * @param taskIds 组织的任务
     * @return key任务id， values 模板id
     */
    private Map<Long, Set<Long>> getTemplateIdSet(Set<Long> taskIds) {
        // Reads the templates of the given tasks with one SQL query through the reference table.
        // Task ids become keys and each task's template ids are gathered into a set.
        Map<Long, Set<Long>> taskTemplateIdMap = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
                "select a.ftemplateid as templateId,b.fid as taskId from t_eb_taskreftemplate a, t_eb_task b where a.fid = b.fid and ");
        sqlBuilder.appendIn("b.fid", taskIds.toArray());
        try (DataSet ds = DB.queryDataSet("getTemplateIdSetByTaskIds", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                Set<Long> templateIdSet = taskTemplateIdMap.computeIfAbsent(next.getLong("taskId"),e->new HashSet<>(16));
                templateIdSet.add(next.getLong("templateId"));
            }
        }
        return taskTemplateIdMap;
    }

    private Map<Long, Map<String, Long>> getPdvIdMap(Long[] taskListIds) {
        // Returns year, data type and version for each package. The join on tasks repeats each
        // package once per task, and every repeat writes the same three values.
        Map<Long, Map<String, Long>> result = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
                "select b.fid as taskListId, b.fyearid as year, b.fdatetypeid as datatype, b.fversionid as version from t_eb_task a, t_eb_tasklist b where a.ftasklistid = b.fid and ");
        sqlBuilder.appendIn("b.fid", taskListIds);
        try (DataSet ds = DB.queryDataSet("getPdvIdMap", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                Long taskListId = next.getLong("taskListId");
                Map<String, Long> pdvIdMap = result.computeIfAbsent(taskListId,t-> new HashMap<>(16));
                pdvIdMap.put("year", next.getLong("year"));
                pdvIdMap.put("datatype", next.getLong("datatype"));
                pdvIdMap.put("version", next.getLong("version"));
            }
        }
        return result;
    }

    /**
     * 获取界面选择的视图 -》 组织 map
     * @param isDel true -- 跳过未下达的行
     * @return k ：视图id ;value ： 组织id
     */
    private Map<Long, Map<Long, Integer>> getOrgIdSetViewMap(boolean isDel) {
        // Groups selected rows with executors by org view, then by org, with range 10. With isDel,
        // undispatched rows (status "0") are left out.
        Map<Long, Map<Long, Integer>> result = new HashMap<>(16);
        DynamicObjectCollection selOrgs = getSelectedRowCollection();
        for (DynamicObject selOrg : selOrgs) {
            if (selOrg == null || CollectionUtils.isEmpty(selOrg.getDynamicObjectCollection(EXECUTORS))) {
                continue;
            }
            String taskstatus = selOrg.getString(TASKSTATUS);
            if (isDel && StringUtils.equals("0", taskstatus)) {
                continue;
            }
            DynamicObject dynamicObject = selOrg.getDynamicObject(ORG);
            long id = dynamicObject.getLong("id");
            long orgViewId = selOrg.getLong("orgview.id");
            Map<Long, Integer> orgIdRangeMap = result.computeIfAbsent(orgViewId,t-> new HashMap<>(16));
            orgIdRangeMap.put(id,10);
        }
        return result;
    }

    /**
     * 获取选中行中已填写执行人的组织ID
     * @param isDel true 时跳过暂存（未下达）的行
     *
     * @return 组织id
     */
    private Set<Long> getSelDispatchedOrgIds(boolean isDel) {
        // 待下达的组织ID
        Set<Long> executeIds = new HashSet<>(16);
        // Returns the org ids of selected rows that have executors. With isDel, rows still in SAVE
        // status are skipped, so only dispatched orgs remain.
        DynamicObjectCollection selOrgs = getSelectedRowCollection();
        for (DynamicObject selOrg : selOrgs) {
            if (selOrg == null || CollectionUtils.isEmpty(selOrg.getDynamicObjectCollection(EXECUTORS))) {
                continue;
            }
            //组织的任务下达状态
            TaskDispatchStatusEnum taskStatus = TaskDispatchStatusEnum.getEnumByValue(selOrg.getString(TASKSTATUS));
            if (isDel && taskStatus == TaskDispatchStatusEnum.SAVE) {
                continue;
            }
            DynamicObject dynamicObject = selOrg.getDynamicObject(ORG);
            if (dynamicObject != null) {
                long id = dynamicObject.getLong("id");
                executeIds.add(id);
            }
        }
        return executeIds;
    }

    /**
     * 保存任务下达信息 eb_taskdispatchsave
     * 先按当前节点删除原有记录，再保存界面数据
     */
    private void saveEntryEntityData(boolean isShowTips, boolean isRemoveNoMatchView) {
        // The records are built before anything is deleted, so a failure while building leaves
        // stored data untouched. The node's records are then deleted, the new set is saved, and
        // any failure is logged and rethrown as a business exception.
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
        List<DynamicObject> dyLists = getNeedSaveEntryData(isRemoveNoMatchView,entity);
        try {
            // 清空之前保存的数据
            DeleteServiceHelper.delete("eb_taskdispatchsave", getDeleteQFilter().toArray());
            SaveServiceHelper.save(dyLists.toArray(new DynamicObject[0]));
            writeLog(
                    ResManager.loadKDString("保存", "BgTaskDispatchPlugin_11", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("保存任务下达成功", "BgTaskDispatchPlugin_12", "epm-eb-formplugin", new Object[0])
            );
            log.info("save success! dylists.size:" + dyLists.size());
            if(isShowTips){
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BgTaskDispatchPlugin_55", "epm-eb-formplugin", new Object[0]));
            }
        } catch (Exception ex) {
            log.error("fail to saveTaskDispatchSave : " + ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 根据任务包and 任务id 保存时判断删除数据记录
     * @return 删除条件
     */
    private QFilter getDeleteQFilter() {
        //当前节点是任务包时，删除来源于任务包的数据
        if(isTaskPackageEntryRow()){
            // On the package node, every package-sourced record of the package is deleted,
            // including the per-sub-task copies made by addEachSubTaskSaveRecord. Those copies
            // carry the package id and the package source type, so a package save regenerates them
            // all.
            return new QFilter("task","=",getTaskPackId()).and("sourcetype","=",TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue());
        }
        // 当前节点是子任务时：需要剔除来自任务包的数据信息
        return new QFilter("taskid","=",getCurrentTaskId()).and("sourcetype","!=",TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue());
    }

    /**
     * 获取需要保存的下达信息
     *
     * 以下行不保存：
     * 1、无组织、无执行人、无填报人
     * 2、移除非默认视图时：有组织、有执行人、未下达且组织视图与任务列表默认视图不同
     * 3、子任务节点下来源于任务包的下达信息
     * 任务包节点保存时，同时为每个子任务生成一份记录
     */
    private List<DynamicObject> getNeedSaveEntryData(boolean isRemoveNoMatchView,DynamicObjectCollection entity) {
        // An empty grid gives an empty list. The caller still deletes the node's records, so
        // saving an empty grid removes them all.
        if(CollectionUtils.isEmpty(entity)){
            return new ArrayList<>(0);
        }
        Date date = new Date();
        Long userId = UserUtils.getUserId();
        long taskPackId = getTaskPackId();
        // On the package node, currentTaskId equals the package id, so package-level records carry
        // the package id in both task and taskid.
        long currentTaskId = getCurrentTaskId();
        // 组织视图
        Long taskListOrgViewId = getTaskListOrgViewId();
        //当前节点是否为任务包节点
        boolean taskPackageEntryRow = isTaskPackageEntryRow();
        List<DynamicObject> dyLists = new ArrayList<>(16);
        for (DynamicObject dob : entity) {
            // 1、组织、执行人和填报人都为空的数据不保存
            if( (dob.get("org")== null && CollectionUtils.isEmpty(dob.getDynamicObjectCollection(EXECUTORS))
                && CollectionUtils.isEmpty(dob.getDynamicObjectCollection(SUPERVISORS)))
                // 2、有组织、有执行人、不是已下达状态、组织视图不是任务列表默认视图
                || (isRemoveNoMatchView && dob.get("org")!= null && CollectionUtils.isNotEmpty(dob.getDynamicObjectCollection(EXECUTORS))
                && !"1".equals(dob.getString("taskstatus")) && taskListOrgViewId != dob.getLong("orgview.id"))
                // 3、来源于任务包的下达信息，子任务节点下移除
                || !taskPackageEntryRow && TaskDispatchSaveSourceEnum.TASK_PACKAGE == TaskDispatchSaveSourceEnum.getEnumByValue(dob.getString(ENTRY_SOURCE_TYPE))
            ) {
                continue;
            }
            DynamicObject dynamicObject = setRowToTaskOrgData(dob, taskPackId, currentTaskId, userId, date,"eb_taskdispatchsave");
            dynamicObject.set(ENTRY_SOURCE_TYPE,dob.getString(ENTRY_SOURCE_TYPE));
            // Any status other than "1" is stored as "0", so only dispatched rows keep their
            // dispatched status.
            dynamicObject.set(TASKSTATUS,"1".equals(dob.getString(TASKSTATUS)) ? "1" : "0");
            dyLists.add(dynamicObject);
        }
        //是任务包节点时，为每个子任务生成记录
        if(taskPackageEntryRow && dyLists.size() > 0){
            addEachSubTaskSaveRecord(dyLists);
        }
        return dyLists;
    }

    /**
     * 返回根据分录行封装好的实体对象
     * @param rowData 下达列表行数据
     * @param taskPackId 任务包id
     * @param taskId 子任务id
     * @param userId 当前用户
     * @param date 当前时间
     * @param entity 实体描述
     * @return 下达信息
     */
    private DynamicObject setRowToTaskOrgData(DynamicObject rowData,Long taskPackId,Long taskId,Long userId,Date date,String entity){
        // Builds a record of the given entity from one grid row. Dispatch save records store the
        // view as orgview and other entities as distorg. Executors are copied as ids, and
        // supervisors go from the row's multi-select field into the record's "entryentity" rows.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entity);
        dynamicObject.set("task", taskPackId);
        dynamicObject.set("taskid", taskId);
        dynamicObject.set("distorg", Long.valueOf(rowData.getLong("org.id")));
        dynamicObject.set("rangevalue","10");
        dynamicObject.set("creater", userId);
        dynamicObject.set("createdate", date);
        dynamicObject.set("modifier", userId);
        dynamicObject.set("modifydate", date);
        if("eb_taskdispatchsave".equals(entity)){
            dynamicObject.set("orgview", Long.valueOf(rowData.getLong("orgview.id")));
        }else{
            dynamicObject.set("distorgview", Long.valueOf(rowData.getLong("orgview.id")));
        }
        DynamicObjectCollection rowDataExecutors = rowData.getDynamicObjectCollection("executors");
        DynamicObjectCollection executors = dynamicObject.getDynamicObjectCollection("executors");
        for (DynamicObject rowDataExecutor : rowDataExecutors) {
            DynamicObject entry = executors.addNew();
            entry.set("fbasedataid_id", Long.valueOf(rowDataExecutor.getLong("fbasedataid_id")));
        }
        DynamicObjectCollection entryEntity = (DynamicObjectCollection)rowData.get(SUPERVISORS);
        DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject supervisorEntry : entryEntity) {
            DynamicObject entry = entries.addNew();
            entry.set("supervisor",Long.valueOf(supervisorEntry.getLong("fbasedataid_id")));
        }
        return dynamicObject;
    }

    /**
     * 字段改变处理逻辑
     *
     * @param e 字段改变参数对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Picking a package caches its id and business model, then reloads the page without the
        // unsaved-changes prompt. Clearing it empties both grids, clears the cached package and
        // node, and blanks the header.
        if (key.equals(TASKLIST)) {
            // 使用 缓存的taskpack 字段 在上下节点跨页面传递参数
            DynamicObject newValueObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValueObj != null) {
                String desc = newValueObj.getString("description");
                if (desc != null) {
                    this.getModel().setValue(TASKLISTDESC, desc);
                }
                getPageCache().put("TASKPACK", newValueObj.getString("id"));
                // 更新缓存的业务模型
                getPageCache().put(BIZMODEL, newValueObj.getString("bizmodel.id"));
                refreshData(true);
            } else {
                this.getModel().deleteEntryData(TASK_ENTRYENTITY);
                this.getModel().deleteEntryData(ENTRYENTITY);
                removeCache();
                fillTaskListInfo(0);
            }
        } else if (ORG.equals(key)) {
            //校验下达组织状态
            DynamicObject oldValueObj = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (oldValueObj != null) {
                // When the replaced org has running or completed progress (or is the decompose
                // root of such an org), the old value is written back with a tip.
                Set<Long> statusSet = checkStatus(getExecuteSubTaskIds());
                if (statusSet.contains(oldValueObj.getLong("id"))) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前组织的任务分配记录已经执行，不能再修改。", "BgTaskDispatchPlugin_60", "epm-eb-formplugin", new Object[0]));
                    this.getModel().setValue(ORG, oldValueObj.getString("id"), e.getChangeSet()[0].getRowIndex());
                }
            }
            // A row without executors or supervisors gets the org's default executor and owner.
            // Values the user already set are kept.
            int index = e.getChangeSet()[0].getRowIndex();
            DynamicObjectCollection curRowExecutors = (DynamicObjectCollection)this.getModel().getValue(EXECUTORS,index);
            DynamicObjectCollection curRowSupervisors = (DynamicObjectCollection)this.getModel().getValue(SUPERVISORS,index);
            //执行人、填报人为空时，设置为组织的执行人、负责人
            DynamicObject d = (DynamicObject)this.getModel().getValue(ORG,index);
            if(d != null) {
                Long executor = d.getLong("executor.id");
                Long supervisor = d.getLong("owner.id");
                if (curRowExecutors.isEmpty()) {
                    this.getModel().setValue(EXECUTORS, IDUtils.isNotEmptyLong(executor) ? new Long[] { executor } : null, index);
                }
                if (curRowSupervisors.isEmpty()) {
                    this.getModel().setValue(SUPERVISORS, IDUtils.isNotEmptyLong(supervisor) ? new Long[] { supervisor } : null, index);
                }
            }
            DynamicObject orgView = (DynamicObject)this.getModel().getValue("orgview",index);
            // A row without a view gets the package's default view, so every row with an org also
            // has a view for the checks at dispatch.
            if(orgView == null) {
                this.getModel().setValue("orgview",getTaskListOrgViewId(),index);
            }
        }
    }

    private void removeCache() {
        // Empty strings make getTaskPackId and getCurrentTaskId return 0, which the other handlers
        // read as "no package or node".
        this.getPageCache().put("TASKPACK", "");
        this.getPageCache().put("currentTaskId", "");
    }

    /**
     * 填充任务包相关信息【基于数据模型的属性值设置】
     *
     * @param taskPackId 任务包ID
     */
    private void fillTaskListInfo(long taskPackId) {
        // Fills data type, year, version and catalog from the package. For id 0 they are cleared,
        // and for a missing package they are left unchanged.
        if (taskPackId != 0) {
            DynamicObject dynamicObject = BusinessDataServiceHelper
                .loadSingle(Long.valueOf(taskPackId), "eb_tasklist", "datatype,year,version,catalog");
            if (dynamicObject != null) {
                this.getModel().setValue("datatype", Long.valueOf(dynamicObject.getLong("datatype.id")));
                this.getModel().setValue(BD_YEAR, Long.valueOf(dynamicObject.getLong("year.id")));
                this.getModel().setValue("version", Long.valueOf(dynamicObject.getLong("version.id")));
                this.getModel().setValue("catalog", dynamicObject.getString("catalog"));
            }
        } else {
            this.getModel().setValue("datatype", "");
            this.getModel().setValue(BD_YEAR, "");
            this.getModel().setValue("version", "");
            this.getModel().setValue("catalog", "");
        }
    }


    /**
     * 弹出组织成员弹窗
     *
     * @param e 前事件
     */
    private void openOrgF7(BeforeF7SelectEvent e) {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // The picker is tied to the row being edited, which fillOrg reads back from the cache.
        int row = e.getRow();
        // Cached so fillOrg and removeExistOrg know which row to replace once the picker closes.
        getPageCache().put("orgF7Row", String.valueOf(row));
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG,row);
        DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview", row);
        // The picker is blocked with a tip when no package is chosen, when the row's org is
        // already dispatched, or when a package-sourced row is edited under a sub-task.
        if (this.getModel().getValue(TASKLIST) == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择任务列表。", "BgTaskDispatchPlugin_48", "epm-eb-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        if(org != null && "1".equals(this.getModel().getValue(TASKSTATUS,row))){
            this.getView().showTipNotification(ResManager.loadKDString("取消任务下达后才可进行修改。", "BgTaskDispatchPlugin_56", "epm-eb-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // 在子任务中不允许 修改 来源于任务包的下达信息
        if(!isTaskPackageEntryRow() && TaskDispatchSaveSourceEnum.TASK_PACKAGE ==
                TaskDispatchSaveSourceEnum.getEnumByValue((String) this.getModel().getValue(ENTRY_SOURCE_TYPE,row))){
            this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许修改来源为任务包的下达信息。", "BgTaskDispatchPlugin_77", "epm-eb-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "org");
        Long modelId = getModelId();
        // Opens a multi-select picker on the Entity dimension, limited to the business model. The
        // root can't be picked, permissions and disabled members aren't checked, and the row's
        // view (or the package default) sets the hierarchy shown.
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                NewF7Utils.getDimension(modelId,SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
        f7Param.setBusModelId(this.getBizModelId());
        f7Param.setCanSelectRoot(false);
        f7Param.setVerifyPermission(false);
        f7Param.setShowDisableVisible(false);
        if(orgView != null) {
            f7Param.setViewId(orgView.getLong("id"));
        }else{
            f7Param.setViewId(getTaskListOrgViewId());
        }
        // 去掉 offsetentry 组织、去掉已经使用过的下达组织
        f7Param.addCustomFilter(new QFilter("number","not like", "%offsetentry").and("number",
            "not in", getExistOrgNumbers()));
        if (org != null) {
            // Preselects the row's current org in the picker.
            f7Param.setSelectId(org.getLong("id"));
        }
        NewF7Utils.openF7(e, f7Param, closeCallBack);
    }

    /**
     * 获取已经使用了的下达组织编码：
     * 1、执行子任务已保存的下达组织及已分解下达的组织
     * 2、当前页面存在的数据
     */
    private Set<String> getExistOrgNumbers() {
        // Unites the org numbers saved on the node's sub-tasks, the org numbers dispatched through
        // decomposition, and the org numbers on the grid. Null is removed, because rows without an
        // org add nothing.
        Set<Long> taskIds = getExecuteSubTaskIds();
        Set<String> taskDispatchSaveOrgNumbers = taskDispatchService.getTaskDispatchSaveOrgNumbers(taskIds);
        taskDispatchSaveOrgNumbers.addAll(taskDecomposeService.getTaskDecomposeDispatchOrgNumbers(taskIds));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if(CollectionUtils.isNotEmpty(entryEntity)){
            for (DynamicObject object : entryEntity) {
                String orgNumber = object.getString("org.number");
                if(StringUtils.isNotEmpty(orgNumber)){
                    taskDispatchSaveOrgNumbers.add(orgNumber);
                }
            }
        }
        if(CollectionUtils.isNotEmpty(taskDispatchSaveOrgNumbers)){
            taskDispatchSaveOrgNumbers.remove(null);
        }
        return taskDispatchSaveOrgNumbers;
    }


    /**
     * f7 选择前处理
     * @param e 单据f7 事件对象
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Limits the package picker to the model and to packages of the cached business model and
        // year that have at least one task. When either cached value is missing, a tip is shown
        // and the picker is cancelled.
        if (key.equals(TASKLIST)) {
            kd.bos.list.ListShowParameter showParameter = (kd.bos.list.ListShowParameter) e.getFormShowParameter();
            // 根据业务模型过滤一下
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("model", "=", IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"))));
            String bizModelId = getPageCache().get(BIZMODEL);
            String bgYear = getPageCache().get(BD_YEAR);
            if (bizModelId == null || bgYear == null) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("参数为空。", "BgTaskDispatchPlugin_57", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            }
            Set<Long> hasTaskIds = getHasTask(IDUtils.toLong(bizModelId), IDUtils.toLong(bgYear));
            qFilterList.add(new QFilter("id", "in", hasTaskIds));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }else if(EXECUTORS.equals(key)){
            // Executors can't be changed on a dispatched row or on a package-sourced row under a
            // sub-task.
            int index = e.getRow();
            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG,index);
            if(org != null && "1".equals(this.getModel().getValue(TASKSTATUS,index))){
                this.getView().showTipNotification(ResManager.loadKDString("取消任务下达后才可进行修改。", "BgTaskDispatchPlugin_56", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            }
            // 在子任务中不允许 修改 来源于任务包的下达信息
            if(!isTaskPackageEntryRow() && TaskDispatchSaveSourceEnum.TASK_PACKAGE ==
                    TaskDispatchSaveSourceEnum.getEnumByValue((String) this.getModel().getValue(ENTRY_SOURCE_TYPE,index))){
                this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许修改来源为任务包的下达信息。", "BgTaskDispatchPlugin_77", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }else if(SUPERVISORS.equals(key)){
            // Supervisors only have the package-source rule, so they stay editable on dispatched
            // rows. updateDispatchedSupervisors relies on this when it copies them to the
            // dispatched records.
            if(!isTaskPackageEntryRow() && TaskDispatchSaveSourceEnum.TASK_PACKAGE ==
                    TaskDispatchSaveSourceEnum.getEnumByValue((String) this.getModel().getValue(ENTRY_SOURCE_TYPE,e.getRow()))){
                this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许修改来源为任务包的下达信息。", "BgTaskDispatchPlugin_77", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }else if(ORG.equals(key)){
            openOrgF7(e);
        }
    }

    /**
     * 下达前校验
     * @return true 校验通过
     */
    private boolean checkBeforeDispatch() {
        // 校验选择行的数据执行人、组织不为空
        DynamicObjectCollection dcs = getSelectedRowCollection();
        // Rows without an org or executors are skipped here, and dispatch filters them out later.
        // Every check stops at the first failure with its own tip and returns false.
        if (dcs.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择任务执行数据行。", "BgTaskDispatchPlugin_58", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        //默认的下达任务列表
        Set<Long> taskIds = getExecuteSubTaskIds();
        // 已分解下达的组织，不允许再下达
        Set<String> taskDecomposeDispatchOrgNumbers = taskDecomposeService.getTaskDecomposeDispatchOrgNumbers(taskIds);
        //模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        //当前节点是否为任务包节点
        boolean taskPackageEntryRow = isTaskPackageEntryRow();
        //包含执行人、执行组织的数据行
        Set<Long> executeOrgIds = new HashSet<>(16);
        Map<Long,String> map = new HashMap<>(16);
        for (DynamicObject dc : dcs) {
            if(dc.get(ORG) == null || CollectionUtils.isEmpty(dc.getDynamicObjectCollection(EXECUTORS))){
                continue;
            }
            Long orgId = dc.getLong("org.id");
            String orgNumber = dc.getString("org.number");
            // 在子任务中不允许下达来源于任务包的下达信息
            if(!taskPackageEntryRow && TaskDispatchSaveSourceEnum.TASK_PACKAGE == TaskDispatchSaveSourceEnum.getEnumByValue(dc.getString(ENTRY_SOURCE_TYPE))){
                this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许下达来源于任务包的下达信息。", "BgTaskDispatchPlugin_79", "epm-eb-formplugin", new Object[0]));
                return false;
            }
            //被禁用的组织不允许下达到执行列表
            Member org1 = modelCache.getMember("Entity", orgId);
            // A disabled member in the model cache blocks the dispatch. An org missing from the
            // cache doesn't block it.
            if (org1 != null && org1.isDisable()) {
                this.getView().showTipNotification(ResManager
                    .loadResFormat("组织成员%1已禁用，不允许下达。", "ReportSchemeAssignPlugin_25", "epm-eb-formplugin", new Object[]{org1.getName()}));
                return false;
            }
            // Catches the same org on two rows. Example: org at seq 2 and again at seq 5. The
            // second sees "2" stored against "5" and fails.
            if (map.containsKey(orgId) && !map.get(orgId).equals(dc.getString("seq"))) {
                this.getView().showTipNotification(ResManager.loadKDString("任务执行组织不允许相同，请修改后重试。", "BgTaskDispatchPlugin_59", "epm-eb-formplugin", new Object[0]));
                return false;
            }
            map.put(orgId,dc.get("seq").toString());
            // Orgs already dispatched through decomposition on these sub-tasks can't be dispatched
            // again.
            if (taskDecomposeDispatchOrgNumbers.contains(orgNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选组织存在已分解下达的组织，不允许下达。", "BgTaskDispatchPlugin_85", "epm-eb-formplugin", new Object[0]));
                return false;
            }
            executeOrgIds.add(orgId);
        }
        // 执行组织存在已在任务分解中分解下达的根组织时，不允许下达
        Map<Long, Map<Long, Long>> taskDecomposeDispatchedRootOrg =
                taskDispatchService.getTaskDecomposeDispatchedRootOrg(taskIds,executeOrgIds,getModelId());
        for (Map.Entry<Long, Map<Long, Long>> entry : taskDecomposeDispatchedRootOrg.entrySet()) {
            Collection<Long> rootDecomposeOrgIds = entry.getValue().keySet();
            if (rootDecomposeOrgIds.stream().anyMatch(executeOrgIds::contains)) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的任务执行组织存在已在任务分解中分解下达的组织，不允许下达。",
                        "BgTaskDispatchPlugin_59", "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }
        //校验模板中的变量
        Long taskPack = getTaskPackId();
        // Checks the template variables of the package for the dispatch action. Any returned error
        // text is shown and blocks the dispatch.
        String errInfo = TemplateVarUtil.checkVarInTemplate(taskPack, ModelUtils.getBizModel(getModelId()),null,null,"dispatch");
        if(StringUtils.isNotEmpty(errInfo)){
            this.getView().showErrorNotification(errInfo);
            return false;
        }
        //校验偏移年的方案
        if(checkYearVarValidByTaskList()){
            return false;
        }
        // Returns the names of sub-tasks whose controlled-operation fields are incomplete, and
        // they are listed in the tip.
        Set<String> taskNames = taskDeployService.checkSubTaskMonitorComplete(getModelId(),taskPack);

        if(CollectionUtils.isNotEmpty(taskNames)){
            this.getView().showTipNotification(ResManager.loadResFormat("当前任务包子任务【%1】受控操作相关字段未填写完整，请填写完整后再下达。",
                    "BgTaskPackageListPlugin_38", "epm-eb-formplugin", new Object[]{StringUtils.join(taskNames.toArray(),"、")}));
            return false;
        }

        // 提示 存在非默认组织视图的下达记录
        if(checkExistNoMatchView()){
            return false;
        }

        return true;
    }

    /**
     * 获取子任务中进度正在执行或已经执行完成的组织，并加入其分解下达的根组织
     * @param subTaskIds 子任务id
     * @return 不能修改的组织
     */
    private Set<Long> checkStatus(Set<Long> subTaskIds) {
        //任务列表查询条件
        QFilter taskListQFilter = new QFilter("id", "=", getTaskPackId());
        //查询任务列表对象
        DynamicObject tasklist = QueryServiceHelper.queryOne("eb_tasklist", "datatype,year,version", taskListQFilter.toArray());
        // Builds the key prefix year#version#datatype#, with the year in the period position, to
        // match the to-do keys built below. Example: year 11, version 22, data type 33, template
        // 44 and org 55 give "11#22#33#44#55" on both sides.
        String taskListStr = tasklist.getString("year") + "#" + tasklist.getString("version") + "#" + tasklist.getString("datatype") + "#";

        //画面分配组织
        Set<Long> orgIds = getSelDispatchedOrgIds(true);
        Map<Long, Map<Long, Long>> taskDecomposeDispatchedRootOrg =
                taskDispatchService.getTaskDecomposeDispatchedRootOrg(subTaskIds,orgIds,getModelId());

        //获取对应的待办
        Map<String, String> map = new HashMap<>(16);
        List<BaseRptProcessRequest> reportProcess =
                taskDispatchService.createReportProcess(subTaskIds, getModelId(), orgIds);
        List<ReportProcess> reportProcessList = reportProcessAggService.getReportProcessList(reportProcess);
        // Indexes each to-do's status by period, version, data type, template and org, so each
        // progress row can look up its status.
        for (ReportProcess process : reportProcessList) {
            String str = process.getPeriodId() + "#" + process.getVersionId() + "#"
                    + process.getDataTypeId() + "#" + process.getTemplateId() + "#" + process.getEntityId();
            map.put(str, process.getStatus());
        }

        //根据子任务获取对应的任务进度
        DynamicObjectCollection processes =
                QueryServiceHelper.query("eb_taskprocess", "org,template,task", new QFilter("task", "in", subTaskIds).toArray());

        //对应的分解组织
        Set<Long> result = new HashSet<>(16);

        for (DynamicObject process : processes) {
            String str = taskListStr + process.getString("template") + "#" + process.getString("org");
            String status = map.get(str);
            //进度进行中，或者已完成的工作
            if(StringUtils.equals(status, BgTaskStateEnum.UNDERWAY.getNumber()) ||
                StringUtils.equals(status, BgTaskStateEnum.COMPLETED.getNumber())){
                result.add(process.getLong("org"));
                Map<Long, Long> decomposeOrgToRootOrgMap = taskDecomposeDispatchedRootOrg.get(process.getLong("task"));
                if(decomposeOrgToRootOrgMap != null
                        && IDUtils.isNotEmptyLong(decomposeOrgToRootOrgMap.get(process.getLong("org")))) {
                    result.add(decomposeOrgToRootOrgMap.get(process.getLong("org")));
                }
            }
        }
        return result;
    }

    /**
     * 获取任务列表下已经存在进度执行中或已完成的组织
     *
     * @param taskListId 任务列表id
     * @return 组织ID
     */
    private Set<Long> getExecuteTaskOrg(Long taskListId) {
        // Collects the orgs whose progress on any task of the package is running or completed.
        Set<String> states = new HashSet<>(16);
        Set<Long> set =new HashSet<>(16);
        Set<Long> exeTaskId =new HashSet<>(16);
        states.add(BgTaskStateEnum.UNDERWAY.getNumber());
        states.add(BgTaskStateEnum.COMPLETED.getNumber());
        QFBuilder builder = new QFBuilder();
        DynamicObjectCollection ids = QueryServiceHelper.query("eb_task", "id", new QFilter("tasklist", "=", taskListId).toArray());
        if (ids == null) {
            return set;
        }
        for (DynamicObject id : ids) {
            exeTaskId.add(id.getLong("id"));
        }
        builder.add(new QFilter("task", "in", exeTaskId));
        builder.add(new QFilter("state", "in", states));
        DynamicObjectCollection dcs = QueryServiceHelper.query("eb_taskprocess", "id,org", builder.toArrays());
        if (dcs == null) {
            return set;
        }
        for (DynamicObject dc : dcs) {
            set.add(dc.getLong("org"));
        }
        return set;
    }

    @Override
    public Long getModelId() {
        // Returns 0 when no model is set on the form.
        long modelId = 0;
        DynamicObject model = (DynamicObject)this.getModel().getValue(MODEL);
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    /**
     * 确认框回调处理
     * @param event 回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        switch (callBackId) {
            // Opens the message form only on Yes to the "remind after dispatch" question.
            case "message_reminder" : {
                if (MessageBoxResult.Yes == result) {
                    openMessage();
                }
                break;
            }
            case "close": {
                // Yes saves and passes a success message back to the opener. Whatever the answer,
                // the page then closes.
                if (MessageBoxResult.Yes == result) {
                    //保存当前执行页签数据，然后退出
                    this.saveEntryEntityData(true, false);
                    this.getView().returnDataToParent(
                            ResManager.loadKDString("保存成功。", "BgTaskDispatchPlugin_55", "epm-eb-formplugin", new Object[0]));
                }
                this.getView().invokeOperation("close");
                break;
            }
            case "copy":
            case "fileexport":
            case"fileimport": {
                // Yes saves and clears the dirty flag. Any other answer reloads the grid,
                // discarding edits. The cancelled toolbar action isn't started here, so the user
                // clicks it again.
                if(MessageBoxResult.Yes == result){
                    this.saveEntryEntityData(true,false);
                    this.getModel().setDataChanged(false);
                }else{
                    refreshEntryEntity(getCurrentTaskId());
                }
                break;
            }
            case DEL_NO_MATCH_VIEW_DATA: {
                if (MessageBoxResult.Yes == result) {
                    dispatch();
                }
                break;
            }
            case "refresh": {
                // Yes runs save, which saves and reloads only the grid. No reloads the whole page
                // without saving. Cancel does nothing.
                if (MessageBoxResult.Yes == result) {
                    // 刷新，并暂存数据信息
                    save();
                } else if(MessageBoxResult.No == result) {
                    // 刷新，不暂存数据信息
                    refreshPageView();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private void openMessage() {
        // Builds the message form from the values cacheMessageInfo stored during dispatch, since
        // the reminder is chosen only after dispatch finishes.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_taskmessage_send");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam(EXECUTORID,getPageCache().get(EXECUTORID));
        formShowParameter.setCustomParam(SENDID,getPageCache().get(SENDID));
        formShowParameter.setCustomParam("parentParamsValues",getPageCache().get("parentParamsValues"));
        formShowParameter.setCustomParam("rowsList",getPageCache().get("rowsList"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskmessageremin"));
        this.getView().showForm(formShowParameter);
        writeLog(ResManager.loadKDString("消息提醒", "BgTaskDispatchPlugin_87", "epm-eb-formplugin", new Object[0])
                ,ResManager.loadKDString("任务下达消息提醒", "BgTaskDispatchPlugin_88", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * 数据模板导入功能 下达信息
     */
    private void fileImport(){
        // Opens the import form with the model, package, current task, default view and business
        // model it needs, plus the dispatch import plugin. Its "importPage" callback reloads the
        // grid.
        Object tasklist = this.getModel().getValue(TASKLIST);
        if (tasklist == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择任务列表。", "BgTaskDispatchPlugin_28", "epm-eb-formplugin", new Object[0]));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model",getModelId());
        showParameter.setCustomParam("modelName",((DynamicObject)this.getModel().getValue(MODEL)).getString("name"));
        showParameter.setCustomParam("taskListId",((DynamicObject)tasklist).getString("id"));
        showParameter.setCustomParam("taskId",getCurrentTaskId());
        showParameter.setCustomParam("viewId",String.valueOf(getDefaultViewId()));
        showParameter.setCustomParam("bizModelId",String.valueOf(getBizModelId()));
        showParameter.setCaption(ResManager
            .loadKDString("任务执行 - 引入", "BgTaskDispatchPlugin_61", "epm-eb-formplugin", new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.task.importAndExport.TaskDispatchImportPlugin");
        CloseCallBack callBack = new CloseCallBack(this,"importPage");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    private void fileExport(){
        // Exports the rows of the current task through the export helper bound to this view.
        TaskDispatchExportPlugin.getInstance(this.getCurrentTaskId(), this.getView()).loadData();
    }

    /**
     * 任务列表对应的业务模型id
     * @return 业务模型id
     */
    private long getBizModelId(){
        // Returns 0 when no package is chosen.
        DynamicObject tasklist = (DynamicObject)this.getModel().getValue(TASKLIST);
        if(tasklist == null){
            return 0;
        }
        return tasklist.getLong("bizmodel.id");
    }

    /**
     * 从业务模型和业务年度确定是否否存在任务
     *
     * @param bizModelId 业务模型ID
     * @param bgYear     业务年度ID
     * @return 存在的任务
     */
    private Set<Long> getHasTask(Long bizModelId, Long bgYear) {
        // Returns the packages of the business model and year that have at least one task. An
        // empty set means the package picker shows nothing.
        Set<Long> ids = new HashSet<>(16);
        QFilter qFilter = new QFilter("bizmodel", "=", bizModelId);
        QFilter qFilter1 = new QFilter("year", "=", bgYear);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_tasklist","id",new QFilter[]{qFilter,qFilter1});
        if(dynamicObjects == null || dynamicObjects.size() == 0){
            return ids;
        }
        Set<Long> taskpackids = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            taskpackids.add(dynamicObject.getLong("id"));
        }
        DynamicObjectCollection tasks =
            QueryServiceHelper.query("eb_task", "tasklist", new QFilter[] { new QFilter("tasklist", "in", taskpackids) });
        if(tasks ==null || tasks.size() == 0){
            return ids;
        }
        for (DynamicObject task : tasks) {
            ids.add(task.getLong("tasklist"));
        }
        return ids;
    }

    /**
     * 单击TreeEntryGrid 根据子任务信息初始化下达信息
     *
     * @param evt 点击事件对象
     */
    @Override
    public void cellClick(CellClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        if (TASK_ENTRYENTITY.equals(entryKey)) {
            // Row -1 means the selection was cleared. The cached node and the grid are then
            // emptied, so later actions see no task.
            int row = evt.getRow();
            if(row == -1){
                // 未选中任务时，清空当前任务及下达信息
                getPageCache().put("currentTaskId", "");
                this.getModel().deleteEntryData(ENTRYENTITY);
                return;
            }
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TASK_ENTRYENTITY,row);
            if(entryRowEntity == null){
                return;
            }
            long taskId = entryRowEntity.getLong("taskid");
            String currentTaskId = getPageCache().get("currentTaskId");
            // Unsaved edits are saved before the node changes. The save runs while currentTaskId
            // still names the old node, so the rows go to the task they were entered for.
            if(StringUtils.isNotEmpty(currentTaskId) && this.getModel().getDataChanged()){
                this.saveEntryEntityData(true,false);
            }
            getPageCache().put("currentTaskId", String.valueOf(taskId));
            setItemVisible();
            refreshEntryEntity(taskId);
        }
    }

    /**
     * Required by CellClickListener. Double clicks have no action.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * 检查选中行中是否存在非默认组织视图的未下达记录，存在时弹出确认框
     *
     * @return true 存在不一致的组织视图
     */
    private boolean checkExistNoMatchView() {
        // Looks for the first selected, complete, undispatched row whose view isn't the package
        // default. For that row it asks whether such records may be deleted and returns true, and
        // the default view's name fills the message.
        DynamicObjectCollection dcs = getSelectedRowCollection();
        Long defaultViewId = getTaskListOrgViewId();
        for (DynamicObject dc : dcs) {
            if(dc.get(ORG)== null || CollectionUtils.isEmpty(dc.getDynamicObjectCollection(EXECUTORS))){
                continue;
            }
            //非「已下达」状态 && 行组织视图和任务列表默认组织视图不一致
            if (!"1".equals(dc.getString(TASKSTATUS)) && defaultViewId != dc.getLong("orgview.id")) {
                DynamicObject viewObject =
                    QueryServiceHelper.queryOne("eb_dimensionview", "name", new QFilter("id", "=", defaultViewId).toArray());
                this.getView()
                        .showConfirm(ResManager.loadResFormat("目前组织视图选择为“%1视图”，存在不同组织视图的下达记录，是否确认删除非“%2视图”的暂存下达记录？", "BgTaskDispatchPlugin_76", "epm-eb-formplugin",
                            new Object[]{viewObject.getString("name"), viewObject.getString("name")}), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(DEL_NO_MATCH_VIEW_DATA, this));
                return true;
            }
        }
        return false;
    }

    /**
     * 根据规则获取下达列表的组织视图
     */
    private Long getTaskListOrgViewId(){
        // Resolves the view from the model, business model and package. It is used as the default
        // for new rows, picker hierarchies and the view-mismatch checks.
        return taskDeployService.getDefaultViewId(getModelId(),getBizModelId(),getTaskPackId());
    }

    /**
     * With SAVE, dispatched rows are removed. With DISPATCHED, only dispatched rows are kept. Any
     * other value returns the selection unchanged.
     */
    private DynamicObjectCollection getSelectedRowCollection(TaskDispatchStatusEnum dispatchStatusEnum) {
        DynamicObjectCollection selectedRowCollection = getSelectedRowCollection();
        if(TaskDispatchStatusEnum.SAVE == dispatchStatusEnum){
            selectedRowCollection.removeIf(e->TaskDispatchStatusEnum.DISPATCHED.getValue().equals(e.getString(TASKSTATUS)));
        }else if(TaskDispatchStatusEnum.DISPATCHED == dispatchStatusEnum){
            selectedRowCollection.removeIf(e->!TaskDispatchStatusEnum.DISPATCHED.getValue().equals(e.getString(TASKSTATUS)));
        }
        return selectedRowCollection;
    }

    /**
     * 根据勾选行获取实体数据集合对象
     *
     * @return 勾选行实体数据集合
     */
    private DynamicObjectCollection getSelectedRowCollection(){
        // Maps the grid's selected indexes to the model's entry rows and collects them into a new
        // collection.
        DynamicObjectCollection entryEntity =new DynamicObjectCollection();
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        // 执行分录
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        for (int row : rows) {
            DynamicObject d = dynamicObjectCollection.get(row);
            if(d != null){
                entryEntity.add(d);
            }
        }
        return entryEntity;
    }

    /**
     * 新增下达信息行，来源按当前节点设置
     */
    private void addEntryRow(){
        // 当前选中的子任务
        boolean isTaskPackageEntryRow = isTaskPackageEntryRow();
        // New rows take their source from the selected node, so package-level rows can be told
        // apart in locks and saves.
        String taskName = taskDeployService.getNameByIdAndEntityName(getCurrentTaskId(),"eb_task");
        int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY);
        String sourceType = isTaskPackageEntryRow ? TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue() : TaskDispatchSaveSourceEnum.SUB_TASK.getValue();
        this.getModel().setValue(ENTRY_SOURCE_TYPE,sourceType,newEntryRow);
        this.getModel().setValue(ENTRY_SOURCE,taskName,newEntryRow);
    }

    /**
     * 任务包下达保存
     * 为任务包的每个子任务复制一份来源于任务包的下达信息
     *
     * @param dyList 任务包来源的下达信息
     */
    private void addEachSubTaskSaveRecord(List<DynamicObject> dyList) {
        // For each package record and each sub-task of the package, a copy is made with that
        // sub-task id and the same org, view, people and source type. The copies are appended to
        // the list passed in.
        long taskPackId = getTaskPackId();
        DynamicObject[] subTasks = taskDeployService.getSubTaskData(this.getModelId(), taskPackId, "id");
        Set<Long> subTaskIds = Arrays.stream(subTasks).map(e->e.getLong("id")).collect(Collectors.toSet());
        if(CollectionUtils.isNotEmpty(subTaskIds) && CollectionUtils.isNotEmpty(dyList)){
            Map<String, String> subTaskDispatchOrgStatus = taskDeployService.getSubTaskDispatchOrgStatus(subTaskIds);
            List<DynamicObject> subTaskTaskSaveRecord = new ArrayList<>(10);
            for (DynamicObject dynamicObject : dyList) {
                DynamicObjectCollection executors = dynamicObject.getDynamicObjectCollection(EXECUTORS);
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                for (Long subTaskId : subTaskIds) {
                    DynamicObject _record = BusinessDataServiceHelper.newDynamicObject("eb_taskdispatchsave");
                    _record.set("task", Long.valueOf(dynamicObject.getLong("task")));
                    _record.set("taskid",subTaskId);
                    _record.set("distorg", Long.valueOf(dynamicObject.getLong("distorg")));
                    _record.set("rangevalue",dynamicObject.getString("rangevalue"));
                    _record.set("creater", Long.valueOf(dynamicObject.getLong("creater")));
                    _record.set("createdate",dynamicObject.getDate("createdate"));
                    _record.set("modifier", Long.valueOf(dynamicObject.getLong("modifier")));
                    _record.set("modifydate",dynamicObject.getDate("modifydate"));
                    _record.set("orgview", Long.valueOf(dynamicObject.getLong("orgview")));
                    _record.set("sourcetype",dynamicObject.getString("sourcetype"));
                    // Each copy takes its status from the sub-task's existing dispatch status for
                    // the same org, looked up by "subTaskId_orgId", for example "501_900".
                    String status = subTaskDispatchOrgStatus.get(subTaskId + "_" + dynamicObject.getLong("distorg"));
                    _record.set("taskstatus",TaskDispatchStatusEnum.getEnumByValue(status).getValue());
                    if(!executors.isEmpty()){
                        DynamicObjectCollection entries = _record.getDynamicObjectCollection(EXECUTORS);
                        for (DynamicObject executor : executors) {
                            DynamicObject _entry = entries.addNew();
                            _entry.set("fbasedataid_id", Long.valueOf(executor.getLong("fbasedataid_id")));
                        }
                    }
                    if(!entryEntity.isEmpty()){
                        DynamicObjectCollection entries = _record.getDynamicObjectCollection("entryentity");
                        for (DynamicObject supervisorEntry : entryEntity) {
                            DynamicObject entry = entries.addNew();
                            entry.set("supervisor",Long.valueOf(supervisorEntry.getLong("supervisor")));
                        }
                    }
                    subTaskTaskSaveRecord.add(_record);
                }
            }
            dyList.addAll(subTaskTaskSaveRecord);
        }
    }

    /**
     * 执行任务下达的核心逻辑
     *
     * @param entryEntity 选中的任务
     * @param executeLog 执行日志输出
     */
    private void executeDispatch(DynamicObjectCollection entryEntity,StringBuilder executeLog) {
        // For the node's sub-tasks and the filtered rows, dispatch records are built and every org
        // gets range "10". The later steps run only when there is something to write.
        long l1 = System.currentTimeMillis();
        Long modelId = getModelId();
        Set<Long> subTaskIds = getExecuteSubTaskIds();
        Set<Long> executeOrgIds = entryEntity.stream().map(e->e.getLong("org.id")).collect(Collectors.toSet());
        Map<String,DynamicObject> taskDispatchRecord = getNeedSaveTaskDispatchData(entryEntity,subTaskIds);
        // 下达组织及下达范围
        List<Object[]> distOrg = new ArrayList<>(executeOrgIds.size());
        for (Long executeOrgId : executeOrgIds) {
            distOrg.add(new Object[]{executeOrgId,"10"});
        }
        executeLog.append("subTaskIds :").append(StringUtils.join(subTaskIds.toArray(),",")).append(";");
        executeLog.append("orgIds :").append(StringUtils.join(executeOrgIds.toArray(),",")).append(";");
        try {
            // Order inside: delete old eb_taskorg records for these sub-tasks and orgs, save the
            // new ones, cache reminder data, allocate progress and to-dos, write decompose root
            // records, then mark the saved records dispatched. On the package node the record map
            // is passed to that last step as well.
            if(!taskDispatchRecord.isEmpty()) {
                // 任务分解下达组织删除
                taskDispatchService.deleteTaskDispatchData(subTaskIds, executeOrgIds);
                // 保存任务分解下达数据
                SaveServiceHelper.save(taskDispatchRecord.values().toArray(new DynamicObject[0]));
                // 缓存可能需要发送消息的组织信息
                cacheMessageInfo(taskDispatchRecord.values());
                // 更新任务进度表
                updateAllocateTaskProcess(subTaskIds,taskDispatchRecord,distOrg);
                // 保存任务分解下达信息及任务分解下达分析信息
                taskDispatchService.saveTaskDecomposeRootRecord(modelId,subTaskIds,executeOrgIds);
                // 更新下达信息中的任务下达状态
                taskDispatchService.updateTaskDispatchSaveRecord(TaskDispatchStatusEnum.DISPATCHED,getTaskPackId(),
                        subTaskIds,executeOrgIds,isTaskPackageEntryRow() ? taskDispatchRecord : null);
            }
            writeLog(
                    ResManager.loadKDString("下达", "BgTaskDispatchPlugin_84", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("任务下达成功", "BgTaskDispatchPlugin_53", "epm-eb-formplugin", new Object[0])
            );
        }catch (Exception ex){
            log.error("fail to executeDispatch : " + ex.getMessage(), ex);
            log.info(executeLog.toString());
            throw new KDBizException(ex.getMessage());
        }
        executeLog.append("executeDispatch cost time :").append(System.currentTimeMillis() - l1).append(";");
    }

    /**
     * 获取需要执行的子任务
     * @return 任务包节点时返回任务包下所有子任务id，否则返回当前子任务id
     */
    private Set<Long> getExecuteSubTaskIds() {
        // On the package node every sub-task of the package is returned, otherwise only the
        // current node. An empty result throws, so callers never get an empty set.
        Set<Long> subTaskIds = Sets.newHashSet(getCurrentTaskId());
        if (isTaskPackageEntryRow()) {
            DynamicObject[] subTasks = taskDeployService.getSubTaskData(this.getModelId(), getTaskPackId(), "id");
            subTaskIds = Arrays.stream(subTasks).map(e -> e.getLong("id")).collect(Collectors.toSet());
        }
        if(CollectionUtils.isEmpty(subTaskIds)){
            throw new KDBizException(ResManager.loadKDString("不存在可执行的子任务。", "BgTaskDispatchPlugin_78", "epm-eb-formplugin", new Object[0]));
        }
        return subTaskIds;
    }

    /**
     * 获取并组装需要保存的任务分解下达数据 eb_taskorg
     * '子任务_组织':'下达信息实体对象'
     *
     * @return eb_taskorg
     */
    private Map<String,DynamicObject> getNeedSaveTaskDispatchData(DynamicObjectCollection entryEntity,Set<Long> subTaskIds) {
        // Creates one eb_taskorg record per sub-task and row, keyed "subTaskId_orgId" and marked
        // dispatched. Example: 2 sub-tasks and 3 rows give 6 entries. Two rows with the same org
        // collapse to the last one.
        Map<String,DynamicObject> taskDispatchData = new HashMap<>(16);
        if(!entryEntity.isEmpty()) {
            Date date = new Date();
            Long userId = UserUtils.getUserId();
            long taskPackId = getTaskPackId();
            for (Long subTaskId : subTaskIds) {
                for (DynamicObject dob : entryEntity) {
                    DynamicObject dynamicObject = setRowToTaskOrgData(dob, taskPackId, subTaskId, userId, date,"eb_taskorg");
                    dynamicObject.set(TASKSTATUS,"1");
                    taskDispatchData.put(subTaskId + "_" + dob.getLong("org.id"),dynamicObject);
                }
            }
        }
        return taskDispatchData;
    }

    /**
     * 消息提醒参数值设置
     * @param rows 选中行
     * @param remindSet 执行人容器
     * @param sendSet 发送人容器
     */
    private void setParentParamsValues(int[] rows,Set<String> remindSet,Set<String> sendSet) {
        // For each selected row, the modifier is added as sender and the executors as recipients.
        // Both sets are written to the cache after every row, so the cache always holds the totals
        // so far.
        for (int row : rows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY,row);
            String sendId = entryRowEntity.getString("modifier.id");
            sendSet.add(sendId);
            DynamicObjectCollection executors = entryRowEntity.getDynamicObjectCollection(EXECUTORS);
            if (CollectionUtils.isNotEmpty(executors)){
                executors.forEach(e -> remindSet.add(e.getString("fbasedataid_id")));
            }
            getPageCache().put(EXECUTORID, SerializationUtils.serializeToBase64(remindSet));
            getPageCache().put(SENDID, SerializationUtils.serializeToBase64(sendSet));
            /* 下达组织数据获取任务的任务信息 */
            String orgNumber = entryRowEntity.getString("org.number");
            String orgName = entryRowEntity.getString("org.name");
            // Model, data type, year, version and catalog come from the form header, so all rows
            // share the same task context. Each row gets its own UUID, shared by all of its
            // executors' maps.
            String modelNumber = ((DynamicObject)this.getModel().getValue(MODEL)).getString("shownumber");
            String modelName = ((DynamicObject)this.getModel().getValue(MODEL)).getString("name");
            String datatypeNubmer = ((DynamicObject)this.getModel().getValue("datatype")).getString("number");
            String datatypeName = ((DynamicObject)this.getModel().getValue("datatype")).getString("name");
            String yearNumber = ((DynamicObject)this.getModel().getValue(BD_YEAR)).getString("number");
            String yearName = ((DynamicObject)this.getModel().getValue(BD_YEAR)).getString("name");
            String versionNumber = ((DynamicObject)this.getModel().getValue("version")).getString("number");
            String versionName = ((DynamicObject)this.getModel().getValue("version")).getString("name");
            String catalog = (String)this.getModel().getValue("catalog");
            String taskName = (String)this.getModel().getValue("taskname");
            String modelId = String.valueOf(this.getModelId());
            String id = UUID.randomUUID().toString();
            for (DynamicObject dynamicObject : executors) {
                HashMap<String, String> parentParamsValue = new HashMap<>();
                parentParamsValue.put("id", id);
                parentParamsValue.put("receiver", dynamicObject.getString("fbasedataid_id"));
                parentParamsValue.put("sendid", sendId);
                parentParamsValue.put("model.number", modelNumber);
                parentParamsValue.put("model.name", modelName);
                parentParamsValue.put("datatype.number", datatypeNubmer);
                parentParamsValue.put("datatype.name", datatypeName);
                parentParamsValue.put("year.number", yearNumber);
                parentParamsValue.put("year.name", yearName);
                parentParamsValue.put("version.number", versionNumber);
                parentParamsValue.put("version.name", versionName);
                parentParamsValue.put("catalog", catalog);
                parentParamsValue.put("taskname",taskName);
                parentParamsValue.put("org.number", orgNumber);
                parentParamsValue.put("org.name", orgName);
                parentParamsValue.put("modelId", modelId);
                parentParamsValues.add(parentParamsValue);
            }
        }
    }

    /**
     * 缓存需要消息的提醒的组织信息，组织的执行人信息
     *
     * @param dynamicObjects 选中的任务分解下达数据行
     */
    private void cacheMessageInfo(Collection<DynamicObject> dynamicObjects) {
        // Reminder data is built from the grid's current selection. The recipients, senders and
        // reminder maps are cached for openMessage after the user answers the reminder question.
        Set<String> remindSet = new HashSet<>(16);
        Set<String> sendSet = new HashSet<>(16);
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        if (rows.length > 0) {
            setParentParamsValues(rows,remindSet,sendSet);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_taskmessage_send");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setShowTitle(true);
            getPageCache().put(EXECUTORID, SerializationUtils.serializeToBase64(remindSet));
            getPageCache().put(SENDID, SerializationUtils.serializeToBase64(sendSet));
            formShowParameter.setCustomParam("parentParamsValues", JSON.toJSONString(parentParamsValues));
            getPageCache().put("parentParamsValues", JSON.toJSONString(parentParamsValues));
        }
    }

    /**
     * 下达时，分配组织的任务进度并保存待办事项
     *
     * @param subTaskIds 下达的子任务
     * @param taskDispatchRecord 任务分解下达数据
     * @param distOrg 下达组织及下达范围
     */
    private void updateAllocateTaskProcess(Set<Long> subTaskIds, Map<String,DynamicObject> taskDispatchRecord, List<Object[]> distOrg) {
        Long modelId = getModelId();
        // Resolves the selected orgs of the model once, before the transaction, so progress
        // allocation gets them as a ready-made map.
        Map<Long, DynamicObject> orgUnitMap = OrgMemberUtils.getSelectOrgUnits(modelId,distOrg);
        // The to-do orgs come from the filtered dispatch list.
        Set<Long> orgIds = distOrg.stream().map(o -> (Long) o[0]).collect(Collectors.toSet());
        // Progress allocation and to-do saving share a separate named transaction. Any
        // exception marks a rollback here, and the handle is always closed in finally.
        TXHandle tx = TX.requiresNew("dispatchTask");
        try {
            // 分配任务进度
            BgTaskPackServiceHelper.distributionTaskProcess(modelId,subTaskIds, distOrg, orgUnitMap, null,taskDispatchRecord);
            // 保存待办事项
            List<BaseRptProcessRequest> saveRptProcessRequests = taskDispatchService.createReportProcess(subTaskIds,modelId,orgIds);
            reportProcessAggService.saveReportProcess(saveRptProcessRequests,modelId);
        }catch (Exception e){
            // Rolls back on any exception.
            tx.markRollback();
            throw e;
        }finally {
            if (tx != null) {
                tx.close();
            }
        }

    }

    /**
     * 根据是否移除组织来提示用户
     *
     * @param beforeRemoveSize 移除前
     * @param afterRemoveSize  移除后
     */
    private void afterTaskDispatch(int beforeRemoveSize, int afterRemoveSize) {
        // Fewer rows after filtering means rows were skipped. When none are left, only a tip is
        // shown, otherwise the reminder question and a skip tip are shown. When no rows were
        // skipped, the question comes with a success notice.
        if (beforeRemoveSize > afterRemoveSize) {
            if (afterRemoveSize == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("所选行不存在满足下达条件的数据。", "BgTaskDispatchPlugin_50", "epm-eb-formplugin", new Object[0]));
            } else {
                this.getView().showConfirm(ResManager.loadKDString("已完成下达,是否需要进行消息提醒?", "BgTaskDispatchPlugin_51", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("message_reminder", this));
                this.getView().showTipNotification(
                    ResManager.loadKDString("任务下达成功，已跳过未填写完整的数据行信息。", "BgTaskDispatchPlugin_52", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            this.getView().showConfirm(ResManager.loadKDString("已完成下达,是否需要进行消息提醒?", "BgTaskDispatchPlugin_51", "epm-eb-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("message_reminder", this));
            this.getView().showSuccessNotification(
                ResManager.loadKDString("任务下达成功。", "BgTaskDispatchPlugin_53", "epm-eb-formplugin", new Object[0]));
        }
        //刷新当前执行分录
        refreshEntryEntity(getCurrentTaskId());
        asynDealRule();
    }

    /**
     * 检查批量设置执行人或填报人 是否满足条件
     *
     * @return true 不满足操作
     */
    private boolean checkBatchSetExeOrSup() {
        // Returns true, which blocks the batch action, when no row is selected or when a
        // package-sourced row is selected under a sub-task.
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectedRow = entryGrid.getSelectRows();
        if (selectedRow == null || selectedRow.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作的数据行。", "BgTaskDispatchPlugin_62", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        boolean taskPackageEntryRow = isTaskPackageEntryRow();
        for (int i : selectedRow) {
            TaskDispatchSaveSourceEnum sourceType = TaskDispatchSaveSourceEnum.getEnumByValue((String)this.getModel().getValue(ENTRY_SOURCE_TYPE,i));
            if(!taskPackageEntryRow && sourceType == TaskDispatchSaveSourceEnum.TASK_PACKAGE){
                this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许设置来源于任务包的下达信息。", "BgTaskDispatchPlugin_82", "epm-eb-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }


    /**
     *  取消下达前的检查条件
     *  - 未选择行、子任务中选择了来源于任务包的行、选中行中无已下达的行时不允许操作
     * @return true 表示校验失败
     */
    private boolean checkBeforeCancelDispatch() {
        // Returns true to block cancelling when nothing is selected, when a package-sourced row is
        // selected under a sub-task, or when no selected row is dispatched. One dispatched row is
        // enough to go ahead.
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BgTaskDispatchPlugin_49", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        boolean taskPackageEntryRow = isTaskPackageEntryRow();
        boolean isExistDispatch = false;
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
        for (int row : rows) {
            if(!taskPackageEntryRow && TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue().equals(this.getModel().getValue(ENTRY_SOURCE_TYPE,row))){
                this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许取消下达来源于任务包的下达信息。", "BgTaskDispatchPlugin_80", "epm-eb-formplugin", new Object[0]));
                return true;
            }
            DynamicObject dynamicObject = dynamicObjectCollection.get(row);
            if("1".equals(dynamicObject.get(TASKSTATUS))){
                isExistDispatch = true;
            }
        }
        if (!isExistDispatch) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择已下达的任务。", "BgTaskDispatchPlugin_29", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 取消下达之后，是否有未下达的任务，直接提示
     */
    private void afterCancelDispatch(int dispatchCount) {
        EntryGrid eg = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        // 有未下达的任务跳过
        if(rows.length > dispatchCount){
            this.getView().showTipNotification(ResManager.loadKDString("取消任务下达成功,自动跳过未下达的任务。", "BgTaskDispatchPlugin_31", "epm-eb-formplugin", new Object[0]));
        }else{
            this.getView().showSuccessNotification(ResManager.loadKDString("取消任务下达成功。", "BgTaskDispatchPlugin_32", "epm-eb-formplugin", new Object[0]));
        }
        // 当前的分录行信息
        refreshEntryEntity(getCurrentTaskId());
    }

    /**
     * 点击删除下达信息之前逻辑处理
     * - 子任务中勾选的行来源于任务包，不允许删除
     * @return true 表示校验失败
     */
    private boolean checkBeforeDelRow() {
        // Returns true to block deleting when nothing is selected or when a package-sourced row is
        // selected under a sub-task. Dispatched rows are skipped later, in deleteEntryRow.
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作的数据行。", "BgTaskDispatchPlugin_62", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        boolean taskPackageEntryRow = isTaskPackageEntryRow();
        for (int row : rows) {
            if(!taskPackageEntryRow && TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue().equals(this.getModel().getValue(ENTRY_SOURCE_TYPE,row))){
                this.getView().showTipNotification(ResManager.loadKDString("在子任务中不允许删除来源于任务包的下达信息。", "BgTaskDispatchPlugin_81", "epm-eb-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * 任务包节点时隐藏复制、引入
     */
    private void setItemVisible() {
        // Copy and import from other tasks are shown only on sub-task nodes, because they work on
        // one sub-task's rows.
        this.getView().setVisible(!isTaskPackageEntryRow(),"copytoolbar","copy");
    }

    /**
     * 判断当前任务是不是任务包级别节点
     * @return 是任务包级别节点返回true
     */
    private boolean isTaskPackageEntryRow(){
        // The package node is selected when the cached node id equals the cached package id.
        // Example: package 1001 with node 1001 is the package node, and node 1002 is one of its
        // sub-tasks.
        return IDUtils.equals(getTaskPackId(),getCurrentTaskId());
    }
}
