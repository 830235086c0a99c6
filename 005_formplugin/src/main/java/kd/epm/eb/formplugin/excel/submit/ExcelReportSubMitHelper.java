/*
 * Runs spreadsheet-side submit operations by replaying list-page toolbar clicks with no real UI.
 * doOperate picks a task or report-preparation plugin for the submit type. It binds that plugin to
 * a form view backed by an ExcelSpreadContainer and seeds the page cache from the first report in
 * the request. It then fires the button click and logs commit-style buttons, and whatever the
 * plugin shows or returns ends up in the container's operate map, which is what the caller gets
 * back. getSubmitUserInfo builds the current user's position, department, company and post list
 * from the bos_user record.
 */
package kd.epm.eb.formplugin.excel.submit;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ApproveBill.BasicInfoHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelDimRangeUserInfo;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

public class ExcelReportSubMitHelper implements BgTaskExecuteConstant {

    protected static final Log log = LogFactory.getLog(ExcelReportSubMitHelper.class);

    /**
     * Returns null only when the submit params are null. When no plugin matches the submit type,
     * no click or log happens and the container's map is returned with no operation run against
     * it.
     */
    public LinkedHashMap<String, Object> doOperate(ExcelReportSubMitParams reportSubmitParams, ExcelOpenReportParams excelOpenReportParams) {
        if (reportSubmitParams == null) {
            return null;
        }
        ExcelSpreadContainer spreadContainer = new ExcelSpreadContainer();
        ExcelReportSubmitEnum submitEnum = ExcelReportSubmitEnum.getEnumByIndex(reportSubmitParams.getSubmitType());
        IBgTaskExecutePlugin plugin = getIniPlugin(submitEnum, spreadContainer, reportSubmitParams, excelOpenReportParams);
        log.info("submitReport_doOperate_reportSubmitParams:" + JSON.toJSONString(reportSubmitParams));
        log.info("submitReport_doOperate_excelOpenReportParams:" + JSON.toJSONString(excelOpenReportParams));
        if (plugin != null) {
            // The plugin is both the event source and the handler, and the button name is the item
            // key it dispatches on. The operation key is empty. Because the plugin's view writes
            // into spreadContainer, any dialogs, messages or results it produces land in the map
            // returned at the end.
            ItemClickEvent event = new ItemClickEvent(plugin, reportSubmitParams.getBtnName(), "");
            plugin.itemClick(event);
            // 操作日志记录
            String btnName = reportSubmitParams.getBtnName();
            // Only these four button keys produce an operation-log entry, written once itemClick
            // returns. The description starts as the localized success text, and the branches
            // below replace it when more specific data exists.
            if ("commit".equals(btnName) || "cancelcommit".equals(btnName) || "orgcommit".equals(btnName) || "btn_batchcommit".equals(btnName)) {
                String opName = ResManager.loadKDString("提交", "ApproveBillListPlugin_21", "epm-eb-formplugin");
                String opDescription = ResManager.loadKDString("成功","ApproveBillListPlugin_32", "epm-eb-formplugin");
                if ("cancelcommit".equals(btnName)) {
                    opName = ResManager.loadKDString("撤销","ApproveBillListPlugin_24", "epm-eb-formplugin");
                } else if ("orgcommit".equals(btnName)) {
                    opName = ResManager.loadKDString("按组织提交","ApproveBillListPlugin_31", "epm-eb-formplugin");
                }
                if("btn_batchcommit".equals(btnName) && reportSubmitParams!=null && reportSubmitParams.getExcelReportLists()!=null){
                    // For a batch commit the description is the set of distinct template names
                    // rendered by Set.toString. For example, two reports on template A and one on
                    // B give "[A, B]", in no fixed order.
                    opDescription = reportSubmitParams.getExcelReportLists().stream().map(e->e.getBaseInfo().getTemplateName()).collect(Collectors.toSet())+"";
                }else if("orgcommit".equals(btnName) && reportSubmitParams!=null && reportSubmitParams.getExcelReportLists()!=null){
                    // For a commit by organization the description lists the distinct organization
                    // numbers instead, in the same bracketed set form.
                    opDescription = reportSubmitParams.getExcelReportLists().stream().map(e->e.getBaseInfo().getOrgNumber()).collect(Collectors.toSet())+"";
                }else if(excelOpenReportParams!=null && excelOpenReportParams.getBaseInfo()!=null){
                    opDescription = excelOpenReportParams.getBaseInfo().getTemplateName();
                }
                AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName,opDescription, ApplicationTypeEnum.BGM.getAppnum(),"eb_approvebill");
                OperationLogUtil.log(logInfo);
            }
        }
        return spreadContainer.getOperateMaps();
    }

    /**
     * Turns the approval-bill submit info into a byte-serialized form via ObjectSerialUtil. It
     * hands that to a new ExcelDimRangeSelect and returns the operate map that call produces.
     */
    public LinkedHashMap<String, Object> doSubMit(ApproveBillSubMitInfo rptinfo) {
        return new ExcelDimRangeSelect().doSubMit(ObjectSerialUtil.toByteSerialized(rptinfo)).getOperateMaps();
    }

    /**
     * 获取提交人岗位信息
     */
    public ExcelDimRangeUserInfo getSubmitUserInfo(IFormView view, boolean mainJob) {
        // A standalone data model stands in for a form model so BasicInfoHelper.setFormInfo can
        // fill the user's position, department and company. mainJob is passed straight through to
        // that helper.
        IDataModel model = new ExcelSubMitIDataModel();
        DynamicObject companyInfos = getSubmitUserInfo();
        // If the current user's bos_user record cannot be loaded, an error notification is raised
        // on the given view and null is returned, so callers must handle null.
        if (companyInfos == null) {
            view.showErrorNotification(ResManager.loadKDString("未获取到申请人组织信息", "BasicInfoHelper_5", "epm-eb-common"));
            return null;
        }
        Map<String, Object> userInfos = BasicInfoHelper.setFormInfo(model, view, mainJob, companyInfos);
        ExcelDimRangeUserInfo returns = new ExcelDimRangeUserInfo();
        List<ExcelDimRangeUserInfo.ExcelDimRangeUserInfoEntry> userInfoEntrys = new ArrayList<>(6);
        returns.setUserInfoEntry(userInfoEntrys);
        // Only the keys position, department and company are read; any other key is ignored. The
        // department value is cast to a DynamicObject and the company value to a map holding id,
        // number and name.
        if (userInfos != null) {
            for (Map.Entry<String, Object> userInfo : userInfos.entrySet()) {
                Object entryValue = userInfo.getValue();
                switch (userInfo.getKey()) {
                    case "position":
                        returns.setPosition((String) entryValue);
                        break;
                    case "department":
                        DynamicObject departMent = (DynamicObject) entryValue;
                        returns.setDeptId(departMent.getLong("id"));
                        returns.setDeptNumber(departMent.getString("number"));
                        returns.setDeptName(departMent.getString("name"));
                        break;
                    case "company":
                        Map<String, Object> company = (Map<String, Object>) entryValue;
                        returns.setCompId((Long) company.get("id"));
                        returns.setCompNumber((String) company.get("number"));
                        returns.setCompName((String) company.get("name"));
                        break;
                }
            }
        }
        // The avatar path is requested for the current user only, and the lookup uses the same
        // user id as the key.
        Map<Long, String> userPics = UserServiceHelper.getUserAvatarPath(Collections.singletonList(UserUtils.getUserId()), true);
        returns.setUserPicsUrl(userPics.get(UserUtils.getUserId()));
        // Each row of the user's entryentity becomes one entry. If the collection is null or
        // empty, the returned entry list stays empty but is still set on the result.
        DynamicObjectCollection userEntrys = companyInfos.getDynamicObjectCollection("entryentity");
        if (userEntrys != null && userEntrys.size() > 0) {
            ExcelDimRangeUserInfo.ExcelDimRangeUserInfoEntry userInfoEntry = null;
            DynamicObject department = null, orgstructure = null;
            for (DynamicObject userEntry : userEntrys) {
                userInfoEntry = new ExcelDimRangeUserInfo.ExcelDimRangeUserInfoEntry();
                department = userEntry.getDynamicObject("dpt");
                orgstructure = userEntry.getDynamicObject("orgstructure");
                // The organization structure supplies the company id, name and number and also the
                // department full name. A missing org or department reference yields 0 or an empty
                // string rather than null.
                userInfoEntry.setCompanyId(orgstructure == null ? 0 : orgstructure.getLong("id"));
                userInfoEntry.setCompanyName(orgstructure == null ? "" : orgstructure.getString("name"));
                userInfoEntry.setCompanyNummber(orgstructure == null ? "" : orgstructure.getString("number"));
                userInfoEntry.setDepartmentId(department == null ? 0 : department.getLong("id"));
                userInfoEntry.setDepartmentName(department == null ? "" : department.getString("name"));
                userInfoEntry.setDepartmentNummber(department == null ? "" : department.getString("number"));
                userInfoEntry.setDepartmentFullName(orgstructure == null ? "" : orgstructure.getString("fullname"));
                // Booleans become 1 or 0 for the spreadsheet side, and the same mapping is used
                // for the in-charge flag below.
                userInfoEntry.setIspartjob(userEntry.getBoolean("ispartjob") ? 1 : 0);
                userInfoEntry.setPosition(userEntry.getString("position"));
                userInfoEntry.setIsIncharge(userEntry.getBoolean("isincharge") ? 1 : 0);
                // Marks the row whose department id equals the department chosen by setFormInfo.
                // For example, if that department is 100, every post row in department 100 gets 1
                // and all other rows get 0.
                userInfoEntry.setIsChecked(IDUtils.equals(userInfoEntry.getDepartmentId(), returns.getDeptId()) ? 1 : 0);
                userInfoEntrys.add(userInfoEntry);
            }
        }
        return returns;
    }

    /**
     * Reads the current user from bos_user through the cache, loading only the listed fields. The
     * entryentity fields are the post rows consumed in getSubmitUserInfo.
     */
    private DynamicObject getSubmitUserInfo() {
        String selectFields = "id,number,name,phone," +
                "entryentity.dpt,entryentity.orgstructure,entryentity.fullname,entryentity.position,entryentity.ispartjob,entryentity.isincharge";
        return BusinessDataServiceHelper.loadSingleFromCache(UserUtils.getUserId(), "bos_user", selectFields);
    }

    /**
     * 初始化 插件
     */
    private IBgTaskExecutePlugin getIniPlugin(ExcelReportSubmitEnum submitType, ExcelSpreadContainer spreadContainer, ExcelReportSubMitParams reportSubmitParams,
                                              ExcelOpenReportParams excelOpenReportParams) {
        IBgTaskExecutePlugin plugin = null;
        String formId = null;
        // TASK and TASKORG use the task-execute plugin on eb_executetask. REPORT and REPORTORG use
        // the report-preparation list plugin on bgm_rptpreparation. Any other type returns null
        // before a view is created.
        switch (submitType) {
            case TASK:
            case TASKORG:
                plugin = new ExcelBgTaskExecutePlugin(spreadContainer, reportSubmitParams, excelOpenReportParams);
                formId = "eb_executetask";
                break;
            case REPORT:
            case REPORTORG:
                plugin = new ExcelReportPreparationListPlugin(spreadContainer, reportSubmitParams, excelOpenReportParams);
                formId = "bgm_rptpreparation";
                break;
            default:
                return null;
        }
        // Uses the caller's page cache id when StringUtils.isNotNull accepts it, otherwise one
        // obtained for the form id. The view must be set first, because initPageCache reads the
        // page cache through plugin.getView().
        plugin.setView(ExcelReportSubMitCommon.iniFormView(StringUtils.isNotNull(reportSubmitParams.getPageCacheId()) ? reportSubmitParams.getPageCacheId() : ExcelApiCommon.getPageCacheId(formId), formId, spreadContainer));
        initPageCache(plugin, reportSubmitParams);
        return plugin;
    }

    /**
     * 初始化pagcache
     */
    private void initPageCache(IBgTaskExecutePlugin plugin, ExcelReportSubMitParams reportSubmitParams) {
        // Seeds the keys the list page normally holds, so the plugin's click handling finds its
        // context. With a null or empty report list nothing is written.
        IPageCache pageCache = plugin.getView().getPageCache();
        List<ExcelReportList> excelReportLists = reportSubmitParams.getExcelReportLists();
        if (excelReportLists != null && excelReportLists.size() > 0) {
            // Only the first report is used, even when a batch holds several, so the model, org,
            // template and scheme keys all come from that one entry.
            ExcelReportList excelReportList = excelReportLists.get(0);
            {
                pageCache.put("KEY_MODEL_ID", Long.toString(excelReportList.getBaseInfo().getModelId()));
                // The current task and subtask keys are cleared to empty strings. current_taskp
                // and schemeId both take the parent id.
                pageCache.put("current_task", "");
                pageCache.put("current_taskp", Long.toString(excelReportList.getBaseInfo().getParentId()));
                pageCache.put("subtaskid", "");
                pageCache.put("current_report_id", Long.toString(excelReportList.getBaseInfo().getProcessId()));
                pageCache.put("current_org", Long.toString(excelReportList.getBaseInfo().getOrgId()));
                pageCache.put("current_rpt", Long.toString(excelReportList.getBaseInfo().getTemplateId()));
                pageCache.put("current_processid", Long.toString(excelReportList.getBaseInfo().getTaskProcessId()));
                pageCache.put("current_rpt_type", excelReportList.getBaseInfo().getReportType());
                pageCache.put("CURRENT_ORG_VIEW", Long.toString(excelReportList.getBaseInfo().getOrgViewId()));
                Map<String, String> dimFilterParams = reportSubmitParams.getDimFilterParams();
                // Dimension filter values are copied only when the map is present. A key absent
                // from the map is stored as null.
                if (dimFilterParams != null) {
                    pageCache.put("CURRENT_DATATYPE", dimFilterParams.get("CURRENT_DATATYPE"));
                    pageCache.put("CURRENT_PERIOD", dimFilterParams.get("CURRENT_PERIOD"));
                    pageCache.put("CURRENT_VERSION", dimFilterParams.get("CURRENT_VERSION"));
                    pageCache.put("CURRENT_DATATYPE_NUMBER", dimFilterParams.get("CURRENT_DATATYPE_NUMBER"));
                    pageCache.put("CURRENT_PERIOD_NUMBER", dimFilterParams.get("CURRENT_PERIOD_NUMBER"));
                    pageCache.put("CURRENT_VERSION_NUMBER", dimFilterParams.get("CURRENT_VERSION_NUMBER"));
                }
                pageCache.put("select_org", excelReportList.getBaseInfo().getOrgNumber());
                pageCache.put("filterCache", "notsubmittednum");
            }
            pageCache.put("schemeId", Long.toString(excelReportList.getBaseInfo().getParentId()));
        }
    }
}
