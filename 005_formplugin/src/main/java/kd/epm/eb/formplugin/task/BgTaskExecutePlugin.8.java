package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 预算任务执行
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport {


    /**
     * 获取主界面是显示id或者name
     *
     * @return
     */
    private MemberDisplayTypeEnum getShowDimType() {
        // The display-type choice is cached per report process, so switching reports does not
        // carry another report's ID/name choice over.
        String str = getPageCache().get("MemberDisplayType" + getCurrentReportProcessId());
        if (str != null) {
            // A cached value that is not an integer throws here; an integer matching no enum index
            // falls through to NAME.
            int i = Integer.parseInt(str);
            for (MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
                if (value.index == i) {
                    return value;
                }
            }
        }
        // NAME is the default both when nothing is cached and when the cached index is unknown.
        return MemberDisplayTypeEnum.NAME;
    }

    /**
     * 是否显示空行，未缓存时默认显示
     * @return
     */
    private boolean isShowEmptyRow() {
        String isEmptyrowsVisible = getPageCache().get("isEmptyrowsVisible");
        // Only the exact string "true" counts as visible; any other non-empty value such as "TRUE"
        // or "false" hides empty rows.
        if (org.apache.commons.lang3.StringUtils.isEmpty(isEmptyrowsVisible)) {
            return true;
        }
        return org.apache.commons.lang3.StringUtils.equals("true", isEmptyrowsVisible);
    }

    /**
     * 是否显示空列，未缓存时默认显示
     *
     * @return
     */
    private boolean isShowEmptyCol() {
        String isEmptycolsVisible = getPageCache().get("isEmptycolsVisible");
        // Same rule as for rows: an empty or missing cache entry means show, and only "true" keeps
        // columns visible once something is cached.
        if (org.apache.commons.lang3.StringUtils.isEmpty(isEmptycolsVisible)) {
            return true;
        }
        return org.apache.commons.lang3.StringUtils.equals("true", isEmptycolsVisible);
    }

    /**
     * 打开报表导出列表
     */
    private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {

        FormShowParameter formShowParameter = new FormShowParameter();

        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("templateId", getTemplateId());
        formShowParameter.setCustomParam("entityId", getCurrentOrgId());
        formShowParameter.setCustomParam("processId", getProcessId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        formShowParameter.setCustomParam("entityName", getExportDataEntityName());

        String versionNumber = getExportDataVersionName();
        formShowParameter.setCustomParam("versionName", versionNumber);

        formShowParameter.setCustomParam("orgViewId", getOrgViewId());
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        formShowParameter.setCaption(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ? ResManager.loadKDString("导出数据", "BgTaskExecutePlugin_excel_09", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("导出模板", "BgTaskExecutePlugin_excel_10", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setCustomParam("isShowEmptyRow", isShowEmptyRow());
        formShowParameter.setCustomParam("isShowEmptyCol", isShowEmptyCol());
        // The enum's index, not its name, is passed on, so the export list must read it with the
        // same index scheme.
        MemberDisplayTypeEnum showDimType = getShowDimType();
        formShowParameter.setCustomParam("showDimType", showDimType.index);
        ITemplateModel templateModel = getTemplateModel();
        // Without a template model the dialog is never opened, even though parameters were already
        // set; the caller gets no message.
        if (templateModel == null) {
            return;
        }
        // 有当前数据单位时取其最后一位，否则取模板的数据单位
        String currentDataUnitKey = getCurrentDataUnitKey();
        if(org.apache.commons.lang3.StringUtils.isNotBlank(currentDataUnitKey)){
            // Only the last character of the key is taken as the unit, e.g. a key ending in "3"
            // sends "3"; the key must therefore end in a single-character unit code.
            String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
            formShowParameter.setCustomParam("dataUnit", changeunit);
        }else{
            // The template's unit is used only when no current unit key is cached or it is blank.
            formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
        }
        formShowParameter.setCustomParam("processType", ProcessTypeEnum.TASK.getNumber());
        Map<String, String> defaultDimMemberMap = null;
        // Entries whose page dimension has no mapped F7 field, or whose field is empty, are left
        // out, so the map may be empty but is never null.
        defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel);

        // 页面维度默认值
        formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));

        formShowParameter.setFormId("bgm_exportreportlist");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.ExportReportListPlugin");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("billstatus", getBillStatus());
        // The filter is sent only when a report process plugin exists and has filter conditions;
        // otherwise the export list receives no filterInfo at all.
        if (getReportProcessPlugin() != null && CollectionUtils.isNotEmpty(getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(getReportProcessPlugin().getFilterWithFilterAndCentralized()));
        }
        // This overrides the caption set earlier, so a template export shows this title rather
        // than the one chosen above.
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "BgTaskExecutePlugin_excel_11", "epm-eb-formplugin", new Object[0]));
        }
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);

    }

    public void openReportRuleExecList() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", getModelId());
        // Assumes a report process plugin and template model are loaded; this method has no null
        // guard, unlike the export path.
        formShowParameter.setCustomParam("template", getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getNumber() + "-" + getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getName());
        formShowParameter.setCustomParam("entityId", getCurrentOrgId());
        formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        Map<String, Set<String>> allMembers = getReportProcessPlugin().getSpreadManager().getAlldimensionWithMembers();
        formShowParameter.setCustomParam("allMembers", JsonUtils.getJsonString(allMembers));
        Map<String, Long> viewMap = getReportProcessPlugin().getTemplateModel().getDimemsionViews();
        formShowParameter.setCustomParam("viewMap", JsonUtils.getJsonString(viewMap));
        formShowParameter.setCustomParam("bizModelId", getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getBizModel());
        formShowParameter.setFormId("eb_reportruleexeccase");
        // This reuses the resource key of the template-export caption, so the two entries share
        // one localized text entry.
        formShowParameter.setCaption(ResManager.loadKDString("规则执行记录列表", "BgTaskExecutePlugin_excel_11", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportRuleExec"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 查询当前任务组织节点的orgview
     *
     * @return
     */
    private long getCurrentOrgNodeViewId() {
        QFilter qFilter = new QFilter("task", "=", IDUtils.toLong(this.getPageCache().get("current_task")));
        QFilter qFilter1 = new QFilter("org", "=", IDUtils.toLong(this.getPageCache().get("current_org")));
        // Looks up the decomposition row for the cached task and org; 0 is returned when no row
        // matches.
        DynamicObject taskOrg = QueryServiceHelper.queryOne("eb_taskdecompose_entity", "orgview", new QFilter[]{qFilter, qFilter1});
        if (taskOrg == null)
            return 0;
        return taskOrg.getLong("orgview");
    }


    /**
     * 通过当前任务 获取数据类型、版本、期间的id
     *
     * @return
     */
    private Map<String, Long> getDVBByCurrentTaskp() {
        Map<String, Long> map = new HashMap<>(3);
        // Loads by the cached task-list id; only the three referenced ids are fetched. An unknown
        // id yields an empty map, not an error.
        DynamicObject taskP = BusinessDataServiceHelper.loadSingle(this.getPageCache().get("current_taskp"), "eb_tasklist", "datatype.id,version.id,year.id");
        if (taskP != null) {
            map.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype.id"));
            map.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version.id"));
            map.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getLong("year.id"));
        }
        return map;
    }


    /**
     * 通过当前任务 获取数据类型、版本、期间的名称
     *
     * @return
     */
    protected Map<String, String> getDVBNameByCurrentTaskp() {
        Map<String, String> map = new HashMap<>(3);
        // Same lookup as the id variant but returns display names; callers must handle an empty
        // map when the task list is not found.
        DynamicObject taskP = BusinessDataServiceHelper.loadSingle(this.getPageCache().get("current_taskp"), "eb_tasklist", "datatype.name,version.name,year.name");
        if (taskP != null) {
            map.put(SysDimensionEnum.DataType.getNumber(), taskP.getString("datatype.name"));
            map.put(SysDimensionEnum.Version.getNumber(), taskP.getString("version.name"));
            map.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getString("year.name"));
        }
        return map;
    }

    /**
     * 获取已选择的报表流程ID
     *
     * @param taskProcessIdMap 任务流程id缓存
     * @return 选择的报表流程ID们
     */
    private List<Long> getSelectedReportProcessIdSet(Map<Long, Long> taskProcessIdMap) {
        // An empty list is returned when nothing is selected; the passed map is then left
        // untouched.
        List<Long> result = new ArrayList<>(16);
        EntryGrid control = this.getControl("entryentity");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return result;
        }

        List<Long> processIds = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", selectRow);

            long taskProcessId = entryRowEntity.getLong("ls_taskprocessid");
            // Rows without a task process id or a report process id are skipped, so the result may
            // be shorter than the selection.
            if (IDUtils.isEmptyLong(taskProcessId))
                continue;
            long reportProcessId = entryRowEntity.getLong("reportprocess.id");
            if (IDUtils.isEmptyLong(reportProcessId)) {
                continue;
            }
            processIds.add(reportProcessId);
            // Fills the caller's map as a side effect: report process id to task process id. A
            // repeated report process id keeps the last task process id.
            taskProcessIdMap.put(reportProcessId, taskProcessId);
        }
        result = processIds;

        return result;
    }

    /**
     * 获取到所有的任务流程ID
     *
     * @return 任务流程ID缓存MAP   reportprocessid-taskprocessid
     */
    private Map<Long, Long> getAllTaskProcessIds() {
        Map<Long, Long> taskProcessIdMap = new HashMap<>(16);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        // The key is the report process id, so two rows sharing one report process keep only the
        // later task process id.
        if (entity.size() == 0)
            return taskProcessIdMap;
        for (DynamicObject entryRowEntity : entity) {
            long taskProcessId = entryRowEntity.getLong("ls_taskprocessid");
            if (IDUtils.isEmptyLong(taskProcessId))
                continue;
            long reportProcessId = entryRowEntity.getLong("reportprocess.id");
            if (IDUtils.isEmptyLong(reportProcessId)) {
                continue;
            }
            taskProcessIdMap.put(reportProcessId, taskProcessId);
        }
        return taskProcessIdMap;
    }


    /**
     * 当前左树的FocusNode是否是组织
     *
     * @return
     */
    private boolean checkCurrentLeftNodeIsOrg() {
        TreeView tree = this.getControl("tasktree");
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        if (focusNode == null || focusNode.size() == 0)
            return false;
        // 节点id由三段组成，第三段为"2"时表示组织节点
        String nodeId = focusNode.get("id").toString();
        // An id such as "a_1001_2" is accepted; any id not split into exactly three parts is
        // rejected.
        String[] s = nodeId.split("_");
        if (s.length != 3)
            return false;
        if (!"2".equals(s[2]))
            return false;
        return true;
    }


    /**
     * 获取左树当前显示主体
     *
     * @return
     */
    private long getLeftCurrentEntityId() {
        TreeView tree = this.getControl("tasktree");
        Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
        if (focusNode == null || focusNode.size() == 0)
            return 0;
        // 组织节点id的第二段为主体id
        String nodeId = focusNode.get("id").toString();
        // Mirrors checkCurrentLeftNodeIsOrg: returns 0 unless the focused node is an organization
        // node, else parses the middle part, e.g. "a_1001_2" gives 1001.
        String[] s = nodeId.split("_");
        if (s.length != 3)
            return 0;
        if (!"2".equals(s[2]))
            return 0;
        return IDUtils.toLong(s[1]);
    }


    /*
     * 获取当前展示维度成员字段关系
     * @param templateModel
     * @return
     */
    private Map<String, String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel) {
        Map<String, String> result = new HashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String number = dimensionEntry.getDimension().getNumber();
            Object value = null;
            // The mapping cache holds field key to dimension number; the first field whose
            // dimension matches wins.
            String f7serial = this.getPageCache().get("f7_mapping_cache");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(f7serial)) {
                Map<String, String> dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
                for (Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
                    String value1 = entry.getValue();
                    String key = entry.getKey();
                    if (org.apache.commons.lang3.StringUtils.equals(value1, number)) {
                        value = this.getModel().getValue(key);
                        break;
                    }
                }
            }

            if (value == null)
                continue;


            // A mapped field value is assumed to be a base-data object carrying a number.
            DynamicObject dynamicObject = (DynamicObject) value;
            result.put(number, dynamicObject.getString("number"));
        }
        return result;
    }


    public String getMoreModelNumber() {
        kd.epm.eb.common.ebcommon.common.util.QFBuilder qfBuilder = new kd.epm.eb.common.ebcommon.common.util.QFBuilder();
        String qfilter = "name,number";
        qfBuilder.add(new QFilter("id", "=", this.getModelId()));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", qfilter,
                qfBuilder.toArray());
        // Throws if no model with the current id exists, since the query result is not checked.
        return dynamicObject.getString("number");
    }


    /**
     * 提交详情
     **/
    private void submitsDetailClick() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据", "BgTaskExecutePlugin_69", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //处理选中数据，通过ls_taskprocessid、template.id、org、task过滤
        Set<Long> processids = new HashSet<>(16);
        Set<Long> templateids = new HashSet<>(16);
        Set<Long> tasks = new HashSet<>(16);
        Set<Long> orgs = new HashSet<>(16);
        for (int row : rows) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", row);
            // A zero task process id is not added; if every selected row has none, the
            // non-supervisor filter uses an empty "in" set.
            if (dynamicObject.getLong("ls_taskprocessid") != 0){
                processids.add(dynamicObject.getLong("ls_taskprocessid"));
            }
            // Task and template ids are cast without a zero check, unlike processes and orgs, so
            // rows with zero still join the filter.
            tasks.add((Long) dynamicObject.get("ls_taskid"));
            templateids.add((Long) dynamicObject.get("ls_reportid"));
            if (!Objects.equals(dynamicObject.get("ls_orgid"),0L)){
                orgs.add((Long) dynamicObject.get("ls_orgid"));
            }
        }
        List<QFilter> qFilters = new ArrayList<>(16);
        // Supervisors are filtered by supervisor, the current task list and the selected task,
        // template and org; others only by the chosen processes where they are an executor.
        if (isSupervisorView()) {
            //监督角色
            qFilters.add(new QFilter("entryentity.supervisor", "=", this.getUserId()));
            qFilters.add(new QFilter("task.tasklist.id", "=", IDUtils.toLong(this.getPageCache().get("current_taskp"))));
            if (!tasks.isEmpty()) {
                qFilters.add(new QFilter("task", "in", tasks));
            }
            if (!templateids.isEmpty()) {
                qFilters.add(new QFilter("template.id", "in", templateids));
            }
            if (!orgs.isEmpty()) {
                qFilters.add(new QFilter("org", "in", orgs));
            }
        } else {
            qFilters.add(new QFilter("id", "in", processids));
            qFilters.add(new QFilter("executors.fbasedataid_id", "=", this.getUserId()));
        }

        this.openSubmitDetailPage(qFilters);
    }
}
