/*
 * Builds the task-execution list shown in a form view. It queries the task process rows visible to
 * the current user and joins them with task, task list, template and dimension-member data into
 * ListItemInfo items. It then looks up each item's report process and writes the items as rows of
 * the entry grid. build runs queryFromDB, updateControls and fillListPanel in that order: the
 * query sets displayType, which updateControls reads, and fills listData and reportProcessMap,
 * which fillListPanel reads. Supervisors get items merged per group with executable and completed
 * counts; when asked, items are also filtered by conditions from the page cache and the survivors
 * are cached there as TaskReportDto objects.
 */
package kd.epm.eb.formplugin.task.command;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.template.TemplateUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.ApproveBill.ApproveBillUtil;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.formplugin.task.dto.TaskReportDto;

import org.apache.commons.lang.time.DateFormatUtils;

public class ListPanelDraw implements BgTaskExecuteConstant {
	
    private Log log = LogFactory.getLog(ListPanelDraw.class);

    /**
     * Display types are chosen in queryTaskProcessList: a task id gives DISPLAY_TYPE_TASK,
     * otherwise an org id gives DISPLAY_TYPE_ORG, otherwise DISPLAY_TYPE_TASKPACK. updateControls
     * hides more context columns the narrower the type.
     */
    public static final String DISPLAY_TYPE_TASKPACK = "1";

    public static final String DISPLAY_TYPE_ORG = "2";

    public static final String DISPLAY_TYPE_TASK = "3";

    /**
     * Entry entity key of the grid that fillListPanel clears and refills; it is also used to look
     * up the EntryGrid control for cell styles.
     */
    public static final String ENTRYENTITY = "entryentity";

    private final ReportProcessAggService reportProcessAggService = ReportProcessAggService.getInstance();

    private Long modelId;

    /**
     * Optional scope ids parsed in the constructor; a null value puts no restriction on that level
     * in queryTaskProcessList.
     */
    private Long taskListId;

    private Long orgId;

    private Long taskId;

    private String userRole;

    private String filterState;

    private IFormView view;

    /**
     * Items built by queryFromDB, sorted, possibly pruned by filterTaskByFilterContain, and then
     * written in order as grid rows by fillListPanel. It stays null when the query returns no
     * rows.
     */
    public List<ListItemInfo> listData;

    /**
     * Defaults to the task-pack view until queryTaskProcessList derives it from the scope ids.
     */
    private String displayType = DISPLAY_TYPE_TASKPACK;

    /**
     * 期间#数据类型#版本 : 模板组织列表
     */
    private Map<String, List<TemplateEntityDto>> pdvTemplateEntityMap = new HashMap<>(16);
    /**
     * 报表流程组合键 : ReportProcess
     */
    public Map<String, ReportProcess> reportProcessMap = new HashMap<>(16);

    /**
     * Together with the supervisor role, makes new items store their org in orgIdRoot instead of
     * orgId.
     */
    private Boolean isRoot;

    /**
     * Filled by fillListPanel with each approval bill id and the displayed report processes that
     * reference it; addSplitNodeSum reads it.
     */
    private Map<Long, List<ReportProcess>> billRefProcessMap = new HashMap<>(16);
    /**
     * Report process id to the grid row index where that process was written, so addSplitNodeSum
     * can put the split count on that row.
     */
    private Map<Long, Integer> processRowMap = new HashMap<>(16);

    /**
     * Blank id strings become null. A non-blank string that is not a number makes Long.valueOf
     * throw NumberFormatException.
     */
    public ListPanelDraw(Long modelId, String userRole, String taskListIdStr, String orgIdStr, String taskIdStr,
                         String filterState, IFormView view, Boolean isRoot) {
        this.modelId = modelId;
        this.userRole = userRole;
        this.taskListId = StringUtils.isEmpty(taskListIdStr) ? null : Long.valueOf(taskListIdStr);
        this.orgId = StringUtils.isEmpty(orgIdStr) ? null : Long.valueOf(orgIdStr);
        this.taskId = StringUtils.isEmpty(taskIdStr) ? null : Long.valueOf(taskIdStr);
        this.filterState = filterState;
        this.view = view;
        this.isRoot = isRoot;
    }

    /**
     * The order matters: queryFromDB sets displayType and listData, updateControls reads
     * displayType, and fillListPanel renders listData together with reportProcessMap.
     * needFilterByContain is passed on to decide whether the page-cached filter conditions are
     * applied.
     */
    public void build(boolean needFilterByContain) {
        queryFromDB(needFilterByContain);
        updateControls();
        fillListPanel();
    }

    /**
     * 如果用户角色为监督者：任务状态隐藏,任务执行状态显示列表
     */
    protected void updateControls() {
        // The toolbar buttons and editing panels are always hidden in this list mode, and only the
        // list panel is shown.
        view.setVisible(false, "btn_save", "btn_commit", "btn_calculate", "import", "export", "btn_dataunit",
                "multrptpanel", "flexpanelap2", "flexpanelap21","floatmenuap");
        view.setVisible(true, "flexpanelap1");

        // Supervisors see per-row executable and completed counts rather than a single state,
        // because their rows can merge several task processes.
        if ("supervisor".equals(userRole)) {
            view.setVisible(true, "ls_executablecount", "ls_completedcount");
            view.setVisible(false, "ls_orgname",
                    "ls_taskstate");
        } else {
            view.setVisible(true, "ls_taskstate");
            view.setVisible(false, "ls_executablecount", "ls_completedcount");
        }

        // In the task-pack view the task, task list, catalog, data type, year and version columns
        // are shown. The org view keeps only the task name, and the task view hides all of these
        // columns.
        if (DISPLAY_TYPE_TASKPACK.equals(displayType)) {
            if (!"supervisor".equals(userRole)) {
                view.setVisible(true, "ls_orgname");
            }
            view.setVisible(true, "ls_taskname", "ls_tasklistname", "ls_catalog",
                    "ls_datatype", "ls_year", "ls_version");
        } else if (DISPLAY_TYPE_ORG.equals(displayType)) {
            view.setVisible(true, "ls_taskname");
            view.setVisible(false, "ls_orgname", "ls_tasklistname", "ls_catalog", "ls_datatype",
                    "ls_year", "ls_version");
        } else if (DISPLAY_TYPE_TASK.equals(displayType)) {
            view.setVisible(false, "ls_orgname", "ls_taskname", "ls_tasklistname", "ls_catalog", "ls_datatype",
                    "ls_year", "ls_version");
        }
    }

    /**
     * 将查询结果填充到界面
     */
    protected void fillListPanel() {

        // Writes one grid row per item of listData, in list order. It fills the report process
        // columns from reportProcessMap, colors the state cells and adds split sub-bill counts.
        IDataModel dataModel = view.getModel();

        // Existing rows are cleared before the empty check, so an empty result leaves an empty
        // grid rather than stale rows.
        dataModel.deleteEntryData(ENTRYENTITY);

        // Approval descriptions for all report process ids in reportProcessMap are fetched in one
        // call and keyed by process id.
        Map<Long, String> approveDescMap = ApproveUtils.getInstance().getApproveDescMap(getProcessIds());
        if (this.listData == null || this.listData.size() <= 0) {
            return;
        }

        // beginInit and endInit bracket the batch row creation. Every value is first collected in
        // the TableValueSetter by row index i, which follows the order of listData.
        dataModel.beginInit();
        TableValueSetter vs = new TableValueSetter();
        // Maps each task state to the set of row indices having it; setStateColor uses it
        // afterwards to color the state cells.
        Map<String, Set<Integer>> colorMap = new HashMap<>(16);
        Iterator<ListItemInfo> iterator = listData.iterator();
        int i = 0;
        // One builder is reused for every key: getReportProcessKey resets its length on each call.
        StringBuilder stringBuilder = new StringBuilder();
        while (iterator.hasNext()) {
            ListItemInfo data = iterator.next();
            vs.set("ls_catalog", data.catalog, i);
            vs.set("ls_taskListName", data.taskListName, i);
            vs.set("ls_year", data.year, i);
            vs.set("ls_datatype", data.dataType, i);
            vs.set("ls_version", data.version, i);
            vs.set("ls_taskname", data.taskName, i);
            vs.set("ls_taskid", data.taskId, i);
            vs.set("ls_reportname", data.templateName, i);
            vs.set("ls_templatenumber", data.templateNumber, i);
            vs.set("ls_reportid", data.templateId, i);
            vs.set("ls_reporttype", data.templateType, i);
            vs.set("ls_orgname", data.orgName, i);
            vs.set("ls_orgid", data.orgId, i);
            vs.set("ls_executablecount", data.executableCount, i);
            vs.set("ls_completedcount", data.completedCount, i);
            // Joins the item to its report process through the
            // model#template#org#year#datatype#version key. Rows without a process get an empty
            // state and no submit or approval values.
            String reportProcessKey = data.getReportProcessKey(stringBuilder);
            ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
            if (reportProcess != null) {
                String status = reportProcess.getStatus();
                vs.set("reportprocess", reportProcess.getId(), i);
                vs.set("ls_taskstate", status, i);
                if (reportProcess.getSubmitDate() != null) {
                    // The submit date is turned into yyyy-MM-dd HH:mm:ss text and passed through
                    // DateTimeUtils.formatFromStr before it is set.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String formatStr = formatter.format(reportProcess.getSubmitDate());
                    vs.set("ls_submitdate", DateTimeUtils.formatFromStr(formatStr), i);
                }
                vs.set("ls_submituser", StringUtils.isNotEmpty(reportProcess.getSubmitUserName()) ?
                        reportProcess.getSubmitUserName() : "", i);
                vs.set("ls_submitentity", StringUtils.isNotEmpty(reportProcess.getSubmitEntityName()) ?
                        reportProcess.getSubmitEntityName() : "", i);
                vs.set("approvebill", reportProcess.getBillno(), i);
                vs.set("approvedesc", approveDescMap.get(reportProcess.getId()), i);
                //记录关联审批单的流程及其行号，用于统计拆单数
                Long approveBillId = reportProcess.getApproveBillId();
                // A null or 0 bill id counts as no linked bill, so the process is not recorded for
                // the split count.
                if (null != approveBillId && approveBillId != 0) {
                    List<ReportProcess> reportProcesses = billRefProcessMap.computeIfAbsent(approveBillId, k -> new ArrayList<>(16));
                    reportProcesses.add(reportProcess);
                    processRowMap.put(reportProcess.getId(), i);
                }

            } else {
                vs.set("ls_taskstate", "", i);
            }
            vs.set("ls_begindate", data.taskBeginTime, i);
            vs.set("ls_enddate", data.taskDeadline, i);

            vs.set("ls_executor", data.executor, i);
            vs.set("ls_taskprocessid", data.taskProcessId, i);
            vs.set("ls_tasklistid", data.taskListId, i);
            vs.set("ls_modifiedtime", data.modifydate, i);
            // The state just written, a status or the empty string, is read back, so rows without
            // a process are grouped under the empty state. A set is put into the map only when it
            // is new; a set already in the map is never empty because it holds at least one row.
            String ls_taskstate = vs.get("ls_taskstate", i).toString();
            Set<Integer> orDefault = colorMap.getOrDefault(ls_taskstate, new HashSet<>());
            if (orDefault.isEmpty()) {
                colorMap.put(ls_taskstate, orDefault);
            }
            orDefault.add(i);

            i++;
        }
        // This must run after the loop, which fills billRefProcessMap and processRowMap, and
        // before the rows are created, because it writes the splitbills values into the same
        // setter.
        addSplitNodeSum(vs);
        ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(ENTRYENTITY, vs);
        dataModel.endInit();
        // Styles are applied after the rows have been created and endInit has run.
        setStateColor(colorMap);
        view.updateView(ENTRYENTITY);
    }

    /**
     * Returns the ids of all loaded report processes, or an empty set when none were loaded.
     */
    private Set<Long> getProcessIds() {
        Set<Long> processIds = new HashSet<>(16);
        if (reportProcessMap == null || reportProcessMap.size() == 0) {
            return processIds;
        }
        return reportProcessMap.values().stream().map(ReportProcess::getId).collect(Collectors.toSet());
    }

    private void setStateColor(Map<String, Set<Integer>> map) {
        // BgTaskExecuteHelper turns the state-to-rows map into cell styles. When it yields no
        // styles, the grid is left unchanged.
        List<CellStyle> styleList = BgTaskExecuteHelper.getStyleList(map);
        if (CollectionUtils.isEmpty(styleList)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.view.getControl(ENTRYENTITY);
        entryGrid.setCellStyle(styleList);
    }

    /**
     * 判断当前是否是审批草稿进来的
     */
    private boolean isApproveBill() {
        //是否来自审批单
        boolean flag = false;
        // Any non-empty approveBill custom parameter counts as coming from an approval bill.
        // queryTaskProcessList then drops the current-executor condition for non-supervisors.
        String idstr = (String) view.getFormShowParameter().getCustomParam("approveBill");
        if (StringUtils.isNotEmpty(idstr)) {
            flag = true;
        }
        return flag;
    }

    private QFilter getTaskPrecessIdQfilter() {
        // The taskProcessIds custom parameter holds a JSON list of ids. An absent or blank
        // parameter, or an empty list, gives null, meaning no restriction by task process id.
        String idstr = (String) view.getFormShowParameter().getCustomParam("taskProcessIds");
        if (StringUtils.isEmpty(idstr)) {
            return null;
        }
        List<Long> ids = IDUtils.toLongs(SerializationUtils.fromJsonString(idstr, List.class));

        if (ids == null || ids.isEmpty()) {
            return null;
        }

        return new QFilter("id", "in", ids);
    }

    /**
     * Runs the same query as getTaskProcessList but caps it at one row, so a non-empty result only
     * shows that at least one matching task process exists.
     */
    public List<Map<String, Object>> hasTaskProcessList(Long templateId) {
        return queryTaskProcessList(templateId, true);
    }

    /**
     * Returns every matching task process row rather than just one; queryFromDB calls it with 0L.
     */
    public List<Map<String, Object>> getTaskProcessList(Long templateId) {
        return queryTaskProcessList(templateId, false);
    }

    /**
     * Narrows the data in three steps: the task lists of the model (or the chosen list), then the
     * tasks in those lists, then the task processes of those tasks. An empty task list or task set
     * returns an empty list without querying task processes.
     */
    private List<Map<String, Object>> queryTaskProcessList(Long templateId, boolean hasData) {
        QFBuilder builder = new QFBuilder();

        builder.add("model", "=", modelId);
        if (taskListId != null) {
            builder.add("id", "=", taskListId);
        }

        List<Object> taskListIds = TaskUtils.queryTaskListId(builder);
        if (taskListIds.isEmpty()) {
            return Collections.emptyList();
        }

        builder.clear();
        builder.add("taskList", "in", taskListIds);
        List<Object> taskIds = TaskUtils.queryTaskIds(builder);

        if (taskIds.isEmpty()) {
            return Collections.emptyList();
        }

        builder.clear();
        // A chosen task id is used directly in place of the task ids found above.
        if (taskId != null) {
            builder.add("task", "=", taskId);
        } else {
            builder.add("task", "in", taskIds);
        }

        QFilter qFilter = getTaskPrecessIdQfilter();
        if (qFilter != null) {
            builder.add(qFilter);
        }

        if (IDUtils.isNotEmptyLong(templateId)) {
            builder.add("template", "=", templateId);
        }

        // Only processes whose template type is eb_templateentity are listed.
        builder.add("templatetype", "=", "eb_templateentity");

        if (orgId != null) {
            builder.add("org.id", "=", orgId);
        }

        // Supervisors see processes where they are a supervisor. Other users see only processes
        // they execute, unless the form was opened from an approval bill, in which case no user
        // condition is added.
        if ("supervisor".equals(userRole)) {
            builder.add("entryentity.supervisor", "=", UserUtils.getUserId());
        } else if (!isApproveBill()) {
            builder.add("executors.fbasedataid_id", "=", UserUtils.getUserId());
        }

        // 页面展示类型
        displayType = taskId != null ? DISPLAY_TYPE_TASK : orgId != null ? DISPLAY_TYPE_ORG : DISPLAY_TYPE_TASKPACK;

        // By this point displayType has been derived from the scope ids as a side effect of the
        // query, which is why build queries before it calls updateControls.
        DataSet dataset = null;
        String fields = "id,state,org.id as orgId,task.id as taskId,template,tempseq";
        try {
            // The trailing argument 1 limits the result to one row for the existence check.
            if (hasData) {
                dataset = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper", "eb_taskprocess", fields,
                        builder.toArray(), null, 1);
            } else {
                dataset = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper", "eb_taskprocess", fields,
                        builder.toArray(), null);
            }

            // The DataSet is closed in the finally block whether the conversion succeeds or
            // throws.
            return CommonServiceHelper.transDataSet(dataset);
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
    }

    /**
     * Loads all task processes in scope, fetches tasks, task lists and templates in bulk by the
     * collected ids, and resolves org, data type, version and year through the model cache. A row
     * is skipped when it has no status in the loaded process status map, or when its task, task
     * list, template or any of the four members cannot be found. Afterwards the method caches the
     * filter ids, loads report processes per year/data type/version group and, when asked, applies
     * the cached filter conditions.
     */
    private void queryFromDB(boolean needFilterByContain) {
        List<Map<String, Object>> rst = getTaskProcessList(0L);
        boolean isSupvervisor = false;
        if ("supervisor".equals(userRole)) {
            isSupvervisor = true;
        }

        Map<Long, ListItemInfo> itemInfoMap = new HashMap<>(16);
        Long key = 0L;
        Set<Long> taskIdSet = new HashSet<>(16);
        Set<Long> templateIdSet = new HashSet<>(16);
        Set<Long> entityIdSet = new HashSet<>(16);
        Set<Long> assignerIdSet = new HashSet<>(16);
        if (rst != null && !rst.isEmpty()) {
            // Linked sets drop duplicate ids before the bulk lookups.
            Set<Long> taskIds = Sets.newLinkedHashSet();
            Set<Long> templateIds = Sets.newLinkedHashSet();
            for (Map<String, Object> row : rst) {
                taskIds.add(IDUtils.toLong(row.get("taskid")));
                templateIds.add(IDUtils.toLong(row.get("template")));
            }

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Dimension orgDim = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
            Dimension verDim = modelCache.getDimension(SysDimensionEnum.Version.getNumber());
            Dimension periodDim = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
            Dimension dtDim = modelCache.getDimension(SysDimensionEnum.DataType.getNumber());

            Map<Long, DynamicObject> taskMap = TaskUtils
                    .queryTask(new QFBuilder("id", "in", taskIds));

            Set<Long> taskListIds = taskMap.values().stream().map(task1 -> task1.getLong("tasklist.id"))
                    .collect(Collectors.toSet());

            Map<Long, DynamicObject> taskListMap = TaskUtils
                    .queryTaskList(new QFBuilder("id", "in", taskListIds));
            Map<Long, DynamicObject> templateMap = TemplateUtils.queryTemplate(
                            modelCache.getModelobj().isModelByNewEB(), new QFBuilder("id", "in", templateIds));

            //获取任务流程状态
            Map<Long, String> processStatusMap = ApproveBillUtil.loadTaskProcessStatusMap(this.view);
            // listData is only created when the query returned rows; otherwise it keeps its
            // previous value.
            listData = new LinkedList<>();
            for (Map<String, Object> row : rst) {
                Long _taskId = IDUtils.toLong(row.get("taskid"));
                Long _orgId = IDUtils.toLong(row.get("orgid"));
                Long _templateId = IDUtils.toLong(row.get("template"));
                Long taskProcessId = IDUtils.toLong(row.get("id"));

                String state = processStatusMap.get(taskProcessId);
                if (StringUtils.isEmpty(state)) {
                    continue;
                }

                DynamicObject task = taskMap.get(_taskId);
                if (task == null) {
                    continue;
                }

                Long _taskListId = task.getLong("tasklist.id");
                DynamicObject taskList = taskListMap.get(_taskListId);
                DynamicObject template = templateMap.get(_templateId);

                if (taskList == null || template == null) {
                    continue;
                }

                Long datatype = taskList.getLong("datatype");
                Long version = taskList.getLong("version");
                Long year = taskList.getLong("year");

                Member orgMember = orgDim.getMember(_orgId);
                Member dtMember = dtDim.getMember(datatype);
                Member verMember = verDim.getMember(version);
                Member yearMember = periodDim.getMember(year);

                if (orgMember == null || dtMember == null || verMember == null || yearMember == null) {
                    continue;
                }

                // Groups the (template, org) pairs by year#datatype#version. For example, year 10,
                // data type 20 and version 30 give the key "10#20#30", which is later split back
                // into ids so report processes can be queried per group.
                String keyStr = year + "#" + datatype + "#" + version;
                List<TemplateEntityDto> templateEntityDtos = pdvTemplateEntityMap.computeIfAbsent(keyStr, t -> new ArrayList<>(16));
                templateEntityDtos.add(new TemplateEntityDto(_templateId, _orgId));

                ListItemInfo listItemInfo = null;
                //监督者层级显示特殊处理
                if (isSupvervisor) {
                    // Supervisor rows are merged per grouping key, and the key uses more ids the
                    // narrower the scope: task list, org, task and template for a chosen task;
                    // org, task and template for a chosen org; otherwise task and template.
                    if (taskId != null) {
                        key = _taskListId + _orgId + _taskId + _templateId;
                    } else if (orgId != null) {
                        key = _orgId + _taskId + _templateId;
                    } else {
                        key = _taskId + _templateId;
                    }
                    listItemInfo = itemInfoMap.get(key);
                }

                // The filter id sets record every accepted row, including rows merged into an
                // existing item.
                entityIdSet.add(_orgId);
                taskIdSet.add(_taskId);
                templateIdSet.add(_templateId);

                // For example, three processes in one group with the states completed, open and
                // open end with completedCount 1 and executableCount 2; the first of them sets one
                // count to 1 when its item is created below.
                if (listItemInfo != null) { // 重复值汇总，更新汇总数据
                    if (BgTaskStateEnum.COMPLETED.getNumber().equals(state)) {
                        listItemInfo.completedCount++;
                    } else {
                        listItemInfo.executableCount++;
                    }
                    continue;
                }

                listItemInfo = new ListItemInfo();
                listItemInfo.taskBeginTime = task.getDate("beginTime");
                listItemInfo.taskDeadline = task.getDate("deadline");
                // For a supervisor at root the org goes into orgIdRoot and orgId stays null;
                // getReportProcessKey then falls back to orgIdRoot.
                if (isSupvervisor && isRoot) {
                    listItemInfo.orgIdRoot = _orgId;
                } else {
                    listItemInfo.orgId = _orgId;
                }
                listItemInfo.taskName = task.getString("name");
                listItemInfo.taskSeq = task.getInt("taskseq");
                listItemInfo.taskListName = taskList.getString("name");
                listItemInfo.catalog = taskList.getString("catalog");

                listItemInfo.year = yearMember.getName();
                listItemInfo.dataType = dtMember.getName();
                listItemInfo.version = verMember.getName();

                listItemInfo.taskId = _taskId;
                listItemInfo.taskListId = _taskListId;

                listItemInfo.orgName = orgMember.getName();
                listItemInfo.orgLongNumber = orgMember.getLongNumber();

                listItemInfo.templateId = _templateId;
                listItemInfo.templateType = template.getString("templatetype");
                listItemInfo.templateName = template.getString("name");
                listItemInfo.templateNumber = template.getString("number");
                listItemInfo.taskProcessId = taskProcessId;
                // tempseq is cast directly, so the row value must already be an Integer or null.
                listItemInfo.tempSeq = (Integer) row.get("tempseq");

                // A new item counts its own process: 1 completed when the state equals the
                // COMPLETED number, otherwise 1 executable.
                listItemInfo.executableCount = BgTaskStateEnum.COMPLETED.getNumber().equals(state) ? 0 : 1;
                listItemInfo.completedCount = BgTaskStateEnum.COMPLETED.getNumber().equals(state) ? 1 : 0;
                listItemInfo.yearId = year;
                listItemInfo.dataTypeId = datatype;
                listItemInfo.versionId = version;
                listItemInfo.modelId = this.modelId;

                listItemInfo.modifydate = task.getDate("modifydate");
                //将行数据加入listData
                this.listData.add(listItemInfo);
                // Only supervisor items are registered for merging; for other users each accepted
                // row becomes its own item.
                if (isSupvervisor) {
                    itemInfoMap.put(key, listItemInfo);
                }
            }
            //列表数据执行人
            if (isSupvervisor) {
                // Executor names are loaded only in the supervisor case; the items of other users
                // keep executor null.
                fillTaskProcessExecutors();
            }
            //列表数据排序
            listData.sort((d1, d2) -> {
                // The list is ordered by task list id, then org long number, then task sequence,
                // then template sequence; each later key only breaks ties of the earlier ones.
                int re = d1.taskListId.compareTo(d2.taskListId);
                if (re == 0) {
                    re = d1.orgLongNumber.compareTo(d2.orgLongNumber);
                    if (re == 0) {
                        re = Integer.compare(d1.taskSeq, d2.taskSeq);
                        if (re == 0) {
                            re = Integer.compare(d1.tempSeq, d2.tempSeq);
                        }
                    }
                }
                return re;
            });
        }
        // 过滤项缓存到前台
        cacheFilterId(taskIdSet, templateIdSet, entityIdSet, assignerIdSet);

        // Each request covers one year/data type/version group with all of its template and org
        // pairs. reportProcessMap is then rebuilt from the combined result as a map from key to
        // process.
        List<BaseRptProcessRequest> queryRptProcessRequests = new ArrayList<>(16);
        for (Map.Entry<String, List<TemplateEntityDto>> entry : pdvTemplateEntityMap.entrySet()) {
            String keyStr = entry.getKey();
            String[] split = keyStr.split("#");
            Long yearId = IDUtils.toLong(split[0]);
            Long dataTypeId = IDUtils.toLong(split[1]);
            Long versionId = IDUtils.toLong(split[2]);
            List<TemplateEntityDto> value = entry.getValue();
            BaseRptProcessRequest queryRptProcessRequest =
                    new BaseRptProcessRequest(modelId, 0L, yearId, dataTypeId, versionId, value);
            queryRptProcessRequests.add(queryRptProcessRequest);
        }
        List<ReportProcess> reportProcessList =
                reportProcessAggService.getReportProcessListWithOtherMsg(queryRptProcessRequests);
        reportProcessMap = reportProcessAggService.convertReportProcessListToCombinationMap(
                reportProcessList);
        // Filtering runs last because checkOverDue and the task report DTOs need the rebuilt
        // reportProcessMap.
        if (needFilterByContain) {
            filterTaskByFilterContain();
        }
    }

    private void fillTaskProcessExecutors() {
        // Collectors.toMap keys the items by task process id and throws IllegalStateException if
        // two items share one.
        if (!CollectionUtils.isNotEmpty(listData)) return;
        Map<Long, ListItemInfo> itemInfoMap = listData.stream().collect(Collectors.toMap(e -> e.taskProcessId, e -> e));
        // Executors for all listed processes are loaded in one call.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_taskprocess", "id,executors", new QFilter("id", "in", itemInfoMap.keySet()).toArray());
        if (load == null || load.length <= 0) return;
        for (DynamicObject object : load) {
            DynamicObjectCollection executors = object.getDynamicObjectCollection("executors");
            if (CollectionUtils.isEmpty(executors)) {
                continue;
            }
            // Names are collected into a set, so duplicates collapse and the order of the
            // comma-joined text is not fixed.
            Set<String> names = executors.stream().map(e -> e.getString("fbasedataid.name")).collect(Collectors.toSet());
            ListItemInfo listItemInfo = itemInfoMap.get(object.getLong("id"));

            if (names.isEmpty() || listItemInfo == null)
                continue;
            listItemInfo.executor = StringUtils.join(names.toArray(), ",");
        }

    }

    /**
     * Each non-empty id set is stored Base64-serialized under its own page cache key. An empty set
     * leaves any earlier value under that key in place.
     */
    private void cacheFilterId(Set<Long> taskIdSet, Set<Long> templateIdSet, Set<Long> entityIdSet,
                               Set<Long> assignerIdSet) {
        // 缓存过滤条件
        if (!taskIdSet.isEmpty()) {
            this.view.getPageCache().put("taskIdSetFilter", SerializationUtils.serializeToBase64(taskIdSet));
        }
        if (!templateIdSet.isEmpty()) {
            this.view.getPageCache().put("templateIdSetFilter", SerializationUtils.serializeToBase64(templateIdSet));
        }
        if (!entityIdSet.isEmpty()) {
            this.view.getPageCache().put("entityIdSetFilter", SerializationUtils.serializeToBase64(entityIdSet));
        }
        if (!assignerIdSet.isEmpty()) {
            this.view.getPageCache().put("assignerIdSetFilter", SerializationUtils.serializeToBase64(assignerIdSet));
        }
    }

    /**
     * Keeps an item only if it passes every cached qFilters condition, passes at least one
     * condition in each cached fastFilters group, and is not removed by checkOverDue. Failing
     * items are removed from listData through the iterator. The remaining items are converted to
     * TaskReportDto objects and cached Base64-serialized under myTaskList.
     */
    private void filterTaskByFilterContain() {
        List<QFilter> qFilters = new ArrayList<>(10);
        String qFilterStr = this.view.getPageCache().get("qFilters");
        if (StringUtils.isNotEmpty(qFilterStr)) {
            qFilters = SerializationUtils.deSerializeFromBase64(qFilterStr);
        }

        String fastFilterStr = this.view.getPageCache().get("fastFilters");
        List<List<QFilter>> fastFilters = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(fastFilterStr)) {
            fastFilters = SerializationUtils.deSerializeFromBase64(fastFilterStr);
        }
        // With no items, the cached list is set to an empty string.
        if (CollectionUtils.isEmpty(listData)) {
            this.view.getPageCache().put("myTaskList", "");
            return;
        }
        this.view.getPageCache().get("needDefaultQuery");
        QFilter defaultFilter = null;
        Iterator<ListItemInfo> iterator = listData.iterator();
        StringBuilder stringBuilder = new StringBuilder();
        Map<Long, String> approveDescMap = ApproveUtils.getInstance().getApproveDescMap(getProcessIds());
        List<TaskReportDto> myTaskList = new ArrayList<>(listData.size());
        while (iterator.hasNext()) {
            boolean needRemove = false;
            ListItemInfo next = iterator.next();
            // Each item is evaluated against a map of its own values, so the conditions are
            // checked in memory rather than in the database.
            Map<String, Object> propMap = getPropsMap(next, stringBuilder);
            ConditionUtils utils = ConditionUtils.get();
            ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
            evaluator.setValues(propMap);
            if (defaultFilter != null && !utils.run(defaultFilter, evaluator)) {
                needRemove = true;
            }
            //其他过滤条件按条件与逻辑
            if (!needRemove) {
                for (QFilter qFilter : qFilters) {
                    if (!utils.run(qFilter, evaluator)) {
                        needRemove = true;
                        break;
                    }
                }
            }
            // 快速过滤：组内条件为或，组间条件为且
            if (!needRemove) {
                for (List<QFilter> fastFilterList : fastFilters) {
                    boolean fastCheck = false;
                    for (QFilter qFilter : fastFilterList) {
                        // The operator text like, in any case, is rewritten on the deserialized
                        // filter objects themselves, and those same objects are reused for every
                        // later item.
                        if ("like".equalsIgnoreCase(qFilter.getCP())) {
                            qFilter.__setCP("LiKe");
                        }
                        if (utils.run(qFilter, evaluator)) {
                            fastCheck = true;
                            break;
                        }
                    }
                    if (!fastCheck) {
                        needRemove = true;
                        break;
                    }
                }
            }

            // The overdue check runs even when the item has already failed, and it can only add a
            // removal.
            if (checkOverDue(next, stringBuilder)) {
                needRemove = true;
            }
            // 过滤条件不满足要求，则移除
            if (needRemove) {
                iterator.remove();
                continue;
            }
            TaskReportDto taskReportDto = getTaskReportDto(next, approveDescMap, stringBuilder);
            myTaskList.add(taskReportDto);
        }
        // 报表列表放入前台缓存中
        this.view.getPageCache().put("myTaskList", SerializationUtils.serializeToBase64(myTaskList));
    }

    /**
     * Copies the item's fields. When a report process matches the item's key, it also copies the
     * process state, submit details, bill number and approval description; without a process those
     * fields stay unset.
     */
    private TaskReportDto getTaskReportDto(ListItemInfo itemInfo, Map<Long, String> approveDescMap, StringBuilder stringBuilder) {
        TaskReportDto taskReportDto = new TaskReportDto();
        String reportProcessKey = itemInfo.getReportProcessKey(stringBuilder);
        ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
        if (reportProcess != null) {
            taskReportDto.setReportProcessId(reportProcess.getId());
            taskReportDto.setTaskState(reportProcess.getStatus());
            if (reportProcess.getSubmitDate() != null) {
                taskReportDto.setSubmitDate(
                        DateFormatUtils.format(reportProcess.getSubmitDate(), "yyyy-MM-dd HH:mm:ss"));
            }
            taskReportDto.setSubmitUserName(StringUtils.isNotEmpty(reportProcess.getSubmitUserName()) ?
                            reportProcess.getSubmitUserName() : "");
            taskReportDto.setSubmitEntityName(StringUtils.isNotEmpty(reportProcess.getSubmitEntityName())
                            ? reportProcess.getSubmitEntityName() : "");
            taskReportDto.setApproveBillNo(reportProcess.getBillno());
            taskReportDto.setApproveDesc(approveDescMap.get(reportProcess.getId()));
        }
        taskReportDto.setTaskId(itemInfo.taskId);
        taskReportDto.setTaskName(itemInfo.taskName);

        taskReportDto.setTaskPackageId(itemInfo.taskListId);
        taskReportDto.setTaskPackageName(itemInfo.taskListName);
        taskReportDto.setStartDate(itemInfo.taskBeginTime);
        taskReportDto.setEndDate(itemInfo.taskDeadline);

        taskReportDto.setOrgId(itemInfo.orgId);
        taskReportDto.setOrgName(itemInfo.orgName);

        taskReportDto.setTaskType(itemInfo.catalog);

        taskReportDto.setPeriodName(itemInfo.year);
        taskReportDto.setDataTypeName(itemInfo.dataType);
        taskReportDto.setVersionName(itemInfo.version);

        taskReportDto.setTemplateId(itemInfo.templateId);
        taskReportDto.setTemplateName(itemInfo.templateName);
        taskReportDto.setTemplateNumber(itemInfo.templateNumber);
        taskReportDto.setTemplateType(itemInfo.templateType);
        taskReportDto.setExecutableCount(itemInfo.executableCount);
        taskReportDto.setCompletedCount(itemInfo.completedCount);

        taskReportDto.setExecutorName(itemInfo.executor);
        taskReportDto.setTaskProcessId(itemInfo.taskProcessId);
        taskReportDto.setModifyDate(itemInfo.modifydate);
        return taskReportDto;
    }

    /**
     * Returns true to remove an item, and only when the page cache holds a non-empty overdue flag.
     * Items with no deadline or with a deadline today or later are removed, as are items whose
     * report process status is neither NOTPREPARED nor PREPARED. Items past their deadline with no
     * report process, or with one of those two statuses, stay.
     */
    private boolean checkOverDue(ListItemInfo itemInfo, StringBuilder stringBuilder) {
        String overdue = this.view.getPageCache().get("overdue");
        if (StringUtils.isNotEmpty(overdue)) {
            Date endDate = itemInfo.taskDeadline;
            if (endDate == null) return true;
            String endDateStr = DateFormatUtils.format(endDate, "yyyy-MM-dd");
            String currDateStr = DateFormatUtils.format(new Date(), "yyyy-MM-dd");
            // Both dates are compared as yyyy-MM-dd text, which sorts in date order, so a deadline
            // equal to today does not count as overdue.
            if (currDateStr.compareTo(endDateStr) <= 0) return true;
            String reportProcessKey = itemInfo.getReportProcessKey(stringBuilder);
            ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
            if (reportProcess != null) {
                String taskStateCode = reportProcess.getStatus();
                if (!ReportQueryStatusEnum.NOTPREPARED.getNumber().equals(taskStateCode)
                        && !ReportQueryStatusEnum.PREPARED.getNumber().equals(taskStateCode)) {
                    return true;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * The same values are put under list-column keys and under entity-path keys, so a condition
     * written with either field name can be evaluated. The state is the report process status, or
     * an empty string when no process matches.
     */
    private Map<String, Object> getPropsMap(ListItemInfo itemInfo, StringBuilder stringBuilder) {
        Map<String, Object> propMap = new HashMap<>(16);
        String reportProcessKey = itemInfo.getReportProcessKey(stringBuilder);
        ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
        if (reportProcess != null) {
            String status = reportProcess.getStatus();
            propMap.put("ls_taskstate", status);
        } else {
            propMap.put("ls_taskstate", "");
        }
        propMap.put("ls_taskname", itemInfo.taskName);
        propMap.put("task.id", itemInfo.taskId);
        propMap.put("template", itemInfo.templateId);
        propMap.put("template.id", itemInfo.templateId);

        propMap.put("ls_orgname", itemInfo.orgName);
        propMap.put("org.id", itemInfo.orgId);
        propMap.put("org.name", itemInfo.orgName);

        propMap.put("ls_begindate", itemInfo.taskBeginTime);
        propMap.put("task.begintime", itemInfo.taskBeginTime);
        propMap.put("ls_enddate", itemInfo.taskDeadline);
        propMap.put("task.deadline", itemInfo.taskDeadline);
        propMap.put("task.modifydate", itemInfo.modifydate);
        propMap.put("task.name", itemInfo.taskName);
        propMap.put("task.tasktemplate.name", itemInfo.templateName);
        return propMap;
    }

    /**
     * 任务数据项，用于填充到列表
     */
    public static class ListItemInfo implements Serializable {
        private Long taskListId;

        private String taskListName;

        private Long taskId;

        private String taskName;

        /**
         * Task order from the task, used as the third sort key.
         */
        private int taskSeq = 0;

        private Long orgId;

        /**
         * Set instead of orgId for supervisor items built at root; it is only read as a fallback
         * in the report process key.
         */
        private Long orgIdRoot;

        private String orgName;

        /**
         * Long number of the org member, used as the second sort key.
         */
        private String orgLongNumber;

        private Long templateId;

        private String templateName;

        private String templateNumber;

        private String templateType;

        /**
         * Id of the task process row the item came from; for a merged supervisor item, the first
         * process seen in its group.
         */
        private Long taskProcessId;

        /**
         * Template sequence from the tempseq column, used as the last sort key.
         */
        private int tempSeq = 0;

        /**
         * Comma-joined executor names, filled only for supervisor lists.
         */
        private String executor;

        private Date taskBeginTime;

        private Date taskDeadline;

        private int executableCount = 0;  //待提交数

        private int completedCount = 0;     //已提交数

        /**
         * Ids of the year, data type and version from the task list; together with modelId,
         * templateId and the org they form the report process key.
         */
        private Long yearId;

        private Long dataTypeId;

        private Long versionId;

        private Long modelId;

        private java.util.Date modifydate;

        private String catalog;

        private String year;

        private String dataType;

        private String version;

        /**
         * Builds modelId#templateId#org#yearId#dataTypeId#versionId and uses orgIdRoot when orgId
         * is null; for example, the ids 1, 2, 3, 4, 5 and 6 give "1#2#3#4#5#6". The passed builder
         * is cleared and reused, and a null builder yields an empty string.
         */
        public String getReportProcessKey(StringBuilder stringBuilder) {
            if (stringBuilder == null) {
                return "";
            }
            Long id = orgId == null ? orgIdRoot : orgId;
            stringBuilder.setLength(0);
            stringBuilder.append(modelId).append("#")
                    .append(templateId).append("#")
                    .append(id).append("#")
                    .append(yearId).append("#")
                    .append(dataTypeId).append("#")
                    .append(versionId);
            return stringBuilder.toString();
        }

        public Long getTaskId() {
            return taskId;
        }
    }

    /**
     * For each approval bill referenced by grid rows, loads its sub-bills and the report process
     * data linked to the bill. On each process's row it writes into splitbills the number of
     * sub-bills matching that process's template. It returns early when no rows reference a bill
     * or when no sub-bills are found.
     */
    private void addSplitNodeSum(TableValueSetter vs) {
        if (billRefProcessMap.size() == 0 || processRowMap.size() == 0) {
            return;
        }
        Set<Long> refBills = billRefProcessMap.keySet();
        //获取关联审批流拆单数据
        Map<Long, List<ApproveBillInfo>> subApproveBillLists = ApproveBillHelper.getSubApproveBillLists(refBills, false);
        //获取审批流关联的reportProcess的数据
        Map<Long, ReportProcess> processInfo = ApproveUtils.getInstance().getApproveRefReportProcessInfo(refBills);
        if (subApproveBillLists.size() == 0) {
            return;
        }
        for (Map.Entry<Long, List<ReportProcess>> entry : billRefProcessMap.entrySet()) {
            Long approveBill = entry.getKey();
            // A bill without sub-bills adds no count.
            List<ApproveBillInfo> approveBillInfos = subApproveBillLists.get(approveBill);
            if (approveBillInfos == null || approveBillInfos.size() == 0) {
                continue;
            }
            List<ReportProcess> processes = entry.getValue();
            for (ReportProcess process : processes) {
                ReportProcess reportProcess = processInfo.getOrDefault(process.getId(), null);
                // The linked process data is checked again, so a process only counts when the
                // loaded data still links it to this same bill.
                if (reportProcess == null || reportProcess.getApproveBillId() == 0 || !reportProcess.getApproveBillId().equals(approveBill)) {
                    //流程未关联当前审批单，不统计拆单数
                    continue;
                }
                Long templateId = process.getTemplateId();
                // For example, a bill with three sub-bills of which two match the template gives
                // splitbills 2 on that process's row; a count of zero leaves the cell unset.
                List<ApproveBillInfo> filterBills = ApproveUtils.getInstance().getFilterBills(approveBillInfos, templateId);
                if (filterBills.size() != 0) {
                    vs.set("splitbills", filterBills.size(), processRowMap.getOrDefault(process.getId(), 0));
                }
            }
        }
    }
}
