/*
 * Static helpers for budget-task forms: they read approval-bill and task-closing state through
 * queries on the eb_* entities and one direct SQL join, keep the user's last F7 selections in the
 * form's page cache, and shape lists of TaskReportDto rows for display. The F7 cache methods share
 * keys of the form "lastselect_" plus a dimension number, and a per-report variant prefixed by the
 * page cache's current_report_id value, so values written by cacheDimF7 are what the getters read
 * back. The list helpers fit together: filterMyTaskList narrows the list in place,
 * getTableValueSetter fills grid rows and records row indices per state in a color map, and
 * getStyleList turns that map into cell styles for the ls_taskstate column.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TaskProcessStateEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.task.BgTaskProcessServiceHelper;
import kd.epm.eb.formplugin.task.dto.TaskReportDto;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.time.DateFormatUtils;

public class BgTaskExecuteHelper {
    /**
     * Returns the numeric value of the ApproveBillExistInfo picked by getExistApproveBillInfo,
     * passing no preloaded bill info.
     */
    public static int isExistApproveBill(long reportProcessId) {
        return getExistApproveBillInfo(reportProcessId,null).getValue();
    }

    /**
     * Maps the process status returned by ApproveBillQuery to an ApproveBillExistInfo; any status
     * other than 3 or 5 falls back to a second query of the bill's own status field.
     */
    public static ApproveBillExistInfo getExistApproveBillInfo(long reportProcessId, ApproveBillInfo approveBillInfo) {
        int status = ApproveBillQuery.getInstance().getProcessStatus(reportProcessId,approveBillInfo);
        switch (status){
            case 3:  //已提交
                return ApproveBillExistInfo.SUBMIT;
            case 5://已完成
                return ApproveBillExistInfo.COMPLETED;
            default:
                // For the fallback, a bill status of "C" is read as REJECT; an empty string (no
                // process or no bill found) and every other code give EMPTY.
                if ( "C".equals(getBillStatus(reportProcessId)) ) {
                    return ApproveBillExistInfo.REJECT;
                } else {
                    return ApproveBillExistInfo.EMPTY;
                }
        }
    }

    public static String getBillStatus(long reportProcessId) {
        // Delegates with billId 0, so the result comes from the report-process lookup path below.
        return getBillStatus(reportProcessId,0);
    }

    /**
     * Returns the billstatus of an approval bill, or an empty string when the report process or
     * the bill cannot be found; a non-null billId is looked up directly and reportProcessId is
     * then ignored.
     */
    public static String getBillStatus(long reportProcessId, long billId) {
        DynamicObject approveBill;
        if(IDUtils.isNotNull(billId)){
            approveBill = QueryServiceHelper.queryOne("eb_approvebill",
                    "billstatus", new QFilter("id", QCP.equals,billId).toArray());
        }else {
            // Without a bill id, the bill is located indirectly: the report process row supplies
            // the template, org and dimension members that identify its bill.
            QFilter reportProcessQFilter = new QFilter("id", QCP.equals, reportProcessId);
            DynamicObject reportProcess = QueryServiceHelper.queryOne("eb_reportprocess", "version,datatype,period,entity,template",
                    reportProcessQFilter.toArray());
            if (reportProcess == null) {
                return "";
            }
            // All five conditions must match: entry template, org, version, data type and period,
            // taken as longs from the process row.
            QFilter approveBillQFilter = new QFilter("entryentity.tempid", QCP.equals, reportProcess.getLong("template"));
            approveBillQFilter.and("eborgid", QCP.equals, reportProcess.getLong("entity"));
            approveBillQFilter.and("dim_version", QCP.equals, reportProcess.getLong("version"));
            approveBillQFilter.and("dim_datatype", QCP.equals, reportProcess.getLong("datatype"));
            approveBillQFilter.and("dim_period", QCP.equals, reportProcess.getLong("period"));

            // queryOne yields a single row; if several bills match these filters, only one of them
            // is used.
            approveBill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus",
                    approveBillQFilter.toArray());

        }
        if (approveBill == null) {
            return "";
        }
        return approveBill.getString("billstatus");
    }


    /**
     * Returns true only when a task with this id exists and its isclosed flag is false; a null id
     * gives false without querying.
     */
    public static boolean isTaskClosed(Long taskid){
        if(taskid != null ) {
            return QueryServiceHelper.exists("eb_task",
                    new QFilter[]{
                            new QFilter("id", QCP.equals, taskid),
                            new QFilter("isclosed", QCP.equals, Boolean.FALSE) });
        }else {
            return false;
        }
    }

    /**
     * Returns the names of the given tasks whose isclosed flag is false, joined with a full-width
     * comma, or an empty string when the set is empty or no task matches.
     */
    public static String isTaskClosed(Set<Long> subTaskIds){
        String closeTaskNameStr = "";
        if(CollectionUtils.isEmpty(subTaskIds)){
            return closeTaskNameStr;
        }
        // A set is used, so tasks sharing a name appear once in the joined text, and the name
        // order follows HashSet iteration, not the input order.
        Set<String> closeTaskNameSet = new HashSet<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "name",
                new QFilter[]{
                        new QFilter("id", QCP.in, subTaskIds),
                        new QFilter("isclosed", QCP.equals, Boolean.FALSE) });

        if(query != null && query.size() > 0){
            for(DynamicObject object : query){
                closeTaskNameSet.add(object.getString("name"));
            }
        }
        if(closeTaskNameSet.size() > 0){
            closeTaskNameStr = String.join("，",closeTaskNameSet);
        }
        return closeTaskNameStr;
    }

    /**
     * Returns true when no task with fisclosed = '1' is both distributed to orgId and linked to
     * templateId; a single matching row makes it false.
     */
    public static boolean importDataTaskIsClosed (Long orgId, Long templateId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The three tables are joined on the task id, and both ids are bound as parameters rather
        // than concatenated into the SQL.
        sqlBuilder.append("select a.fid from t_eb_task a, t_eb_taskdistorg b, t_eb_taskreftemplate c where a.fid = b.ftask and a.fid = c.fid " +
                "and a.fisclosed = '1' and b.forgid = ? and c.ftemplateid = ?", new Object[]{orgId, templateId});
        // try-with-resources closes the DataSet on both return paths.
        try (DataSet ds = DB.queryDataSet("importDataTaskIsClosed", DBRoute.of("epm"), sqlBuilder)) {
            if (!ds.hasNext()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * cache user last select data(one key per dimension)
     *
     * @param key       f7 ctrlKey or dimension number
     */
    public static void cacheUserSelectF7(IFormView formView, String key, String value) {
        // Resolves an ebf7_ control key to its dimension number before caching; other keys are
        // used unchanged as the dimension number.
        if (formView == null || StringUtils.isEmpty(key)) return;
        String dimNumber = getDimNumberFromF7Key(formView, key);
        cacheDimF7(formView, dimNumber, value);
    }

    /**
     * cache last select data by report (one key per report)
     *
     * @param dimNumber dimension number
     */
    public static void cacheDimF7(IFormView formView, String dimNumber, String value) {
        // Writes the value twice: once under a global per-dimension key and once under a key
        // scoped to the current report, so both getter variants can find it.
        if (formView == null || StringUtils.isEmpty(dimNumber)) return;

        // Example: with current_report_id "R1" and dimension "Entity", the keys are
        // "lastselect_Entity" and "R1lastselect_Entity".
        IPageCache pageCache = formView.getService(IPageCache.class);
        pageCache.put("lastselect_" + dimNumber, value);

        //reportid_lastselect_entity -> orgnumner
        pageCache.put(pageCache.get("current_report_id") + "lastselect_" + dimNumber, value);
    }

    /**
     * get last selected data by report
     *
     * @param dimNumber The dimension number to select from the cache
     * @param isFirstOpen Whether it is the first opening
     */
    public static String getUserSelectF7FromCache(IFormView formView, String dimNumber, boolean isFirstOpen) {
        // Only the Entity dimension is report-scoped; every other dimension reads the global
        // "lastselect_" key.
        IPageCache pageCache = formView.getService(IPageCache.class);
        String f7Value = null;

        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            //reportid_lastselect_entity -> orgnumner
            String reportLastSelectEntity = pageCache.get("current_report_id") + "lastselect_" + dimNumber;
            f7Value = pageCache.get(reportLastSelectEntity);

            // Fallback order for Entity: the report-scoped value, then the global value on first
            // open, then the page cache's current_org entry.
            if (StringUtils.isEmpty(f7Value)) {
                if (isFirstOpen){
                    //lastselect_entity -> orgnumber
                    f7Value = pageCache.get("lastselect_" + dimNumber);
                    // Copies a global value found on first open into the report-scoped key, so
                    // later calls for this report hit it directly.
                    if (StringUtils.isNotEmpty(f7Value))
                        pageCache.put(reportLastSelectEntity, f7Value);
                }

                if(StringUtils.isEmpty(f7Value))
                    //default entity : current org
                    f7Value = pageCache.get("current_org");
            }
        } else {
            f7Value = pageCache.get("lastselect_" + dimNumber);
        }
        return f7Value;
    }
    /**
     * Same lookup with isFirstOpen false, so for Entity the global value is skipped and
     * current_org is the fallback.
     */
    public static String getUserSelectF7FromCache(IFormView formView, String dimNumber) {
        return getUserSelectF7FromCache(formView,dimNumber,false);
    }


    /**
     * get last selected data, optionally by report
     * @return Map<dimension number, user select number>
     */
    public static Map<String, Long> getUserSelectF7FromCache(IFormView formView,boolean isByReport) {
        // Scans every page-cache entry and strips the prefix to recover the dimension number; null
        // values are skipped.
        Map<String, Long> f7KeyValues = new HashMap<>(16);
        if (formView == null) return f7KeyValues;

        IPageCache pageCache = formView.getService(IPageCache.class);
        String dimNumber = null;
        // Example: with prefix "lastselect_" the entry "lastselect_Period" -> "123" yields Period
        // -> 123; report-scoped keys start with the report id and so do not match this prefix.
        String cacheKeyPrefix = isByReport ? pageCache.get("current_report_id") + "lastselect_" :
                "lastselect_";
        for (Map.Entry<String, String> e : pageCache.getAll().entrySet()) {
            if (e.getKey().startsWith(cacheKeyPrefix) && e.getValue() != null) {
                dimNumber = e.getKey().substring(cacheKeyPrefix.length());
                // Each matching value must be a decimal number, as Long.valueOf throws
                // NumberFormatException otherwise.
                f7KeyValues.put(dimNumber, Long.valueOf(e.getValue()));
            }
        }
        return f7KeyValues;
    }

    /**
     * Reads only the global, non-report-scoped selections.
     */
    public static Map<String, Long> getUserSelectF7FromCache(IFormView formView) {
        return getUserSelectF7FromCache(formView, false);
    }

    /**
     * Returns the key itself for non-ebf7_ keys or when no mapping is cached; for an ebf7_ key
     * with a cached mapping that lacks it, the result is null.
     */
    public static String getDimNumberFromF7Key(IFormView formView, String f7Key) {
        String dimNumber = f7Key;
        if (formView == null || StringUtils.isEmpty(f7Key))
            return dimNumber;
        IPageCache pageCache = formView.getService(IPageCache.class);

        if (f7Key.startsWith("ebf7_")) {
            String f7serial = pageCache.get("f7_mapping_cache");  //get "f7 ctrlKey -> dimension number"
            if (StringUtils.isNotEmpty(f7serial)) {
                // The cached mapping is a serialized map from control key to dimension number,
                // deserialized on each call.
                Map<String, String> dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
                dimNumber = dim_f7Key.get(f7Key);
            }
        }
        return dimNumber;
    }

    public static boolean isBcmF7Key(String ctrlKey) {
        // A key counts as a member-tree F7 only when it has the bcm_ or eb_ prefix and also
        // contains "membertree".
        return ctrlKey != null && (ctrlKey.startsWith("bcm_") || ctrlKey.startsWith("eb_"))
                && ctrlKey.contains("membertree");
    }

    public static boolean isEbF7Key(String ctrlKey) {
        return ctrlKey != null && ctrlKey.startsWith("ebf7_");
    }

    public static boolean isF7Key(String ctrlKey) {
        return isBcmF7Key(ctrlKey) || isEbF7Key(ctrlKey);
    }

    /**
     * 判断组织是否无权限
     */
    public static boolean isNopermOrg(Long modelId,Long busModelId,String orgNumber){
        // A missing or zero model id, or an empty org number, is reported as not lacking
        // permission.
        if(modelId == null || modelId == 0 || StringUtils.isEmpty(orgNumber)){
            return false;
        }

        //判断用户是否具有当前模型的根节点权限
        boolean isHasRootPerm = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), modelId);
        // A user with root permission on the model can see every org, so no further check is made.
        if(isHasRootPerm){
            return false;
        }
        //查询无权限的组织成员
        IMemberPermCache memberPermCache =MemberPermCacheServiceHelper.build(null, modelId,busModelId,new String[]{SysDimensionEnum.Entity.getNumber()});
        Set<String> noPermOrgs = memberPermCache.getNopermMems(SysDimensionEnum.Entity.getNumber());
        // A null set from the cache is treated as no restricted orgs.
        return noPermOrgs != null && noPermOrgs.contains(orgNumber);
    }

    /**
     * Marks the node opened and recurses into children with level reduced by one; level 0 opens
     * only this node, level 1 also opens its direct children, and so on.
     */
    public static void spreadTreeNodes(TreeNode treenode, int level) {
        if (treenode == null) {
            return;
        }
        treenode.setIsOpened(true);
        if (treenode.getChildren() == null || level <= 0) {
            return;
        }

        List<TreeNode> nodes = treenode.getChildren();
        for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
            TreeNode t = (TreeNode) iterator.next();
            spreadTreeNodes(t, level - 1);
        }
    }

    public static void hideExamineBtn(IFormView view, long modelId) {
    }


    /**
     * Returns a new map with keys and values swapped, in the source's iteration order; when two
     * keys share a value, the later key overwrites the earlier one.
     */
    public static Map<String, String> convertKVMap(Map<String, String> map) {
        Map<String, String> result = new LinkedHashMap<>(16);
        if (map == null || map.size() == 0) {
            return result;
        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            result.put(entry.getValue(), entry.getKey());
        }
        return result;
    }

    /**
     * Returns null, not an empty list, for an empty map; each row index in a state's set becomes
     * one CellStyle on ls_taskstate.
     */
    public static  List<CellStyle> getStyleList(Map<String, Set<Integer>> colorMap) {
        if(colorMap.isEmpty()) {
            return null;
        }
        Set<Map.Entry<String, Set<Integer>>> entries = colorMap.entrySet();
        List<CellStyle>styleList = new ArrayList<>(16);
        for (Map.Entry<String, Set<Integer>> set: entries) {
            String key = set.getKey();
            // A one-element array holds the color so the lambda below can read a value assigned
            // after its declaration.
            String[] color = new String[]{""};
            // Unprepared and incomplete share the first palette entry, completed uses the second,
            // and any other state key the third.
            if (BgTaskStateEnum.UNPREPARED.getNumber().equals(key) ||
                    BgTaskStateEnum.INCOMPLETE.getNumber().equals(key)) {
                color[0] = BgConstant.COLOR[0];
            } else {
                if (BgTaskStateEnum.COMPLETED.getNumber().equals(key)) {
                    color[0] = BgConstant.COLOR[1];
                } else {
                    color[0] =  BgConstant.COLOR[2];
                }
            }
            set.getValue().forEach(it-> {
                CellStyle style = new CellStyle();
                style.setFieldKey("ls_taskstate");
                style.setRow(it);
                style.setForeColor(color[0]);
                styleList.add(style);
            });
        }

        return styleList;
    }

    /**
     * Collapses report rows into one transfer entry per task and org pair; the first row of a pair
     * supplies names, package and dates.
     */
    public static List<TaskTransferDto> getTaskTransferList(List<TaskReportDto> myTaskList, String periodName) {
        // First pass gathers every state seen for each pair, keyed by taskId + "!!" + orgId.
        Map<String, Set<String>> taskStateMap = new HashMap<>(myTaskList.size());
        for (TaskReportDto taskReportDto : myTaskList) {
            Long taskId = taskReportDto.getTaskId();
            Long orgId = taskReportDto.getOrgId();
            String taskState = taskReportDto.getTaskState();
            Set<String> stateSet = taskStateMap.computeIfAbsent(taskId + "!!" + orgId, k -> new HashSet<>(16));
            stateSet.add(taskState);
        }

        Set<String> taskSet = new HashSet<>(myTaskList.size());
        List<TaskTransferDto> taskTransferList = new ArrayList<>(myTaskList.size());
        for (TaskReportDto taskReportDto : myTaskList) {
            Long taskId = taskReportDto.getTaskId();
            Long orgId = taskReportDto.getOrgId();
            String orgName = taskReportDto.getOrgName();
            if (taskSet.contains(taskId + "!!" + orgId)) {
                continue;
            }

            taskSet.add(taskId + "!!" + orgId);
            Set<String> stateCodes = taskStateMap.get(taskId + "!!" + orgId);
            // Example: two rows for task 7 and org 9 with states A and B give a single entry whose
            // state is getTaskStateEnum({A, B}).
            TaskProcessStateEnum taskProcessStateEnum = BgTaskProcessServiceHelper.getTaskStateEnum(stateCodes);

            TaskTransferDto taskTransferDto = new TaskTransferDto();
            taskTransferDto.setTaskId(taskId);
            taskTransferDto.setOrgId(orgId);
            taskTransferDto.setOrgName(orgName);
            taskTransferDto.setTaskStateCode(taskProcessStateEnum.getCode());
            taskTransferDto.setTaskStateName(taskProcessStateEnum.getName());
            taskTransferDto.setTaskPackageId(taskReportDto.getTaskPackageId());
            taskTransferDto.setTaskPackageName(taskReportDto.getTaskPackageName());
            taskTransferDto.setTaskName(taskReportDto.getTaskName());
            taskTransferDto.setPeriodName(periodName);
            taskTransferDto.setStartData(taskReportDto.getStartDate());
            taskTransferDto.setEndDate(taskReportDto.getEndDate());
            taskTransferList.add(taskTransferDto);
        }
        return taskTransferList;
    }

    /**
     * Counts rows per task state and adds ALL and OVERDUE totals; for an empty list it instead
     * puts 0 for each label key that maps to a known ReportQueryStatusEnum.
     */
    public static Map<String, Integer> getStateCountMap(List<TaskReportDto> myTaskList, String[] labKeys) {
        Map<String,Integer> stateCountMap = new HashMap<>(myTaskList.size());
        if (CollectionUtils.isEmpty(myTaskList)) {
            //根据前端服务状态code放入默认值0
            for (String labKey : labKeys) {
                ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(labKey);
                if (enumByKey != null) {
                    stateCountMap.put(enumByKey.getNumber(), 0);
                }
            }
        } else {
            int overdueCount = 0;//逾期数量
            for (TaskReportDto taskReportDto : myTaskList) {
                String reportStatus = taskReportDto.getTaskState();
                // A state seen for the first time starts at 1, later rows increment it.
                Integer count = stateCountMap.get(reportStatus);

                if (count == null) {
                    count = 1;
                } else {
                    count++;
                }
                stateCountMap.put(reportStatus,count);

                Date endDate = taskReportDto.getEndDate();
                if (endDate != null) {
                    // Dates are compared as fixed-width "yyyy-MM-dd" strings, so lexicographic
                    // order matches calendar order and time of day is ignored.
                    String endDateStr = DateFormatUtils.format(endDate, "yyyy-MM-dd");
                    String currDateStr = DateFormatUtils.format(new Date(), "yyyy-MM-dd");
                    String taskState = taskReportDto.getTaskState();
                    boolean isOverdueCountState = ReportQueryStatusEnum.NOTPREPARED.getNumber().equals(taskState)
                            || ReportQueryStatusEnum.PREPARED.getNumber().equals(taskState);
                    // A row is overdue only when today is strictly after its end date and its
                    // state is not-prepared or prepared; a row ending today is not overdue.
                    if (currDateStr.compareTo(endDateStr) > 0 && isOverdueCountState){
                        overdueCount++;
                    }
                }

            }
            //添加全部报表数量
            stateCountMap.put(ReportQueryStatusEnum.ALL.getNumber(),myTaskList.size());
            //添加逾期状态数量
            stateCountMap.put(ReportQueryStatusEnum.OVERDUE.getNumber(),overdueCount);
        }
        return stateCountMap;
    }

    /**
     * Removes rows from myTaskList in place through the iterator, so callers see the filtered
     * list; the label key is first mapped to a state number.
     */
    public static void filterMyTaskList(List<TaskReportDto> myTaskList, String labKey) {
        // 根据labkey过滤任务
        String taskState = ReportQueryStatusEnum.getNumberByKey(labKey);
        Iterator<TaskReportDto> iterator = myTaskList.iterator();
        while (iterator.hasNext()) {
            TaskReportDto taskReportDto = iterator.next();
            // For the overdue label, a row is kept only when it has an end date, today is after
            // that date, and its state is not-prepared or prepared, matching the rule used by
            // getStateCountMap.
            if (ReportQueryStatusEnum.OVERDUE.getNumber().equals(taskState)){
                Date endDate = taskReportDto.getEndDate();
                if (endDate != null) {
                    String endDateStr = DateFormatUtils.format(endDate, "yyyy-MM-dd");
                    String currDateStr = DateFormatUtils.format(new Date(), "yyyy-MM-dd");
                    String taskStateCode = taskReportDto.getTaskState();
                    //当前时间不晚于任务结束时间 则remove当前数据
                    if (currDateStr.compareTo(endDateStr)<=0){
                        iterator.remove();
                    } else {
                        //如果当前时间大于任务结束时间 且数据还没提交则保留
                        if (!(ReportQueryStatusEnum.NOTPREPARED.getNumber().equals(taskStateCode)
                                || ReportQueryStatusEnum.PREPARED.getNumber().equals(taskStateCode))){
                            iterator.remove();
                        }
                    }
                } else {
                    iterator.remove();
                }
            } else {
                String taskStateCode = taskReportDto.getTaskState();
                // For any other label, ALL keeps every row; otherwise only rows whose state equals
                // the mapped number remain.
                if (!(ReportQueryStatusEnum.ALL.getNumber().equals(taskState) || taskState.equals(taskStateCode))){
                    iterator.remove();
                }
            }

        }
    }

    /**
     * Writes one grid row per list element, using the list index as the row index, and adds that
     * index to colorMap under the row's state for later styling by getStyleList.
     */
    public static TableValueSetter getTableValueSetter(List<TaskReportDto> myTaskList, Map<String, Set<Integer>> colorMap) {
        TableValueSetter setter = new TableValueSetter();
        for (int i = 0; i < myTaskList.size(); i++) {
            TaskReportDto data = myTaskList.get(i);
            setter.set("ls_catalog", data.getTaskType(), i);
            setter.set("ls_taskListName", data.getTaskPackageName(), i);
            setter.set("ls_year", data.getPeriodName(), i);
            setter.set("ls_datatype", data.getDataTypeName(), i);
            setter.set("ls_version", data.getVersionName(), i);
            setter.set("ls_taskname", data.getTaskName(), i);
            setter.set("ls_taskid", data.getTaskId(), i);
            setter.set("ls_reportname", data.getTemplateName(), i);
            setter.set("ls_templatenumber", data.getTemplateNumber(), i);
            setter.set("ls_reportid", data.getTemplateId(), i);
            setter.set("ls_reporttype", data.getTemplateType(), i);
            setter.set("ls_orgname", data.getOrgName(), i);
            setter.set("ls_orgid", data.getOrgId(), i);
            setter.set("ls_executablecount", data.getExecutableCount(), i);
            setter.set("ls_completedcount", data.getCompletedCount(), i);
            setter.set("ls_taskstate", data.getTaskState(), i);

            Long reportProcessId = data.getReportProcessId();
            // Submission and approval columns are filled only for rows that have a report process
            // id; other rows leave them unset.
            if (IDUtils.isNotNull(reportProcessId)) {
                setter.set("reportprocess", reportProcessId, i);
                setter.set("ls_submitdate", data.getSubmitDate(), i);
                setter.set("ls_submituser", data.getSubmitUserName(), i);
                setter.set("ls_submitentity", data.getSubmitEntityName(), i);
                setter.set("approvebill", data.getApproveBillNo(), i);
                setter.set("approvedesc", data.getApproveDesc(), i);
            }

            setter.set("ls_begindate", data.getStartDate(), i);
            setter.set("ls_enddate", data.getEndDate(), i);
            setter.set("ls_executor", data.getExecutorName(), i);
            setter.set("ls_taskprocessid", data.getTaskProcessId(), i);
            setter.set("ls_tasklistid", data.getTaskPackageId(), i);
            setter.set("ls_modifiedtime", data.getModifyDate(), i);

            //设置各报表状态颜色
            String taskStateStr = data.getTaskState();
            // colorMap is mutated: a state with no entry yet gets a new set, so the caller's map
            // grows with each state seen.
            Set<Integer> colorSet = colorMap.computeIfAbsent(taskStateStr, v -> new HashSet<>(16));
            colorSet.add(i);
        }
        return setter;
    }


}
