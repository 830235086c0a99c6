/*
 * Opens the report-preparation or task-execution page for one report process record, after
 * checking that the current user may open it. openReoprt loads the eb_reportprocess record.
 * setFormId then picks the target form by process type and runs the permission checks: template
 * and organization read permission for reports, executor or supervisor membership for tasks.
 * openReoprt then fills the custom parameters and page id and shows the form in a new main tab. A
 * failed check throws KDBizException, while a blank or unknown process type is only logged and the
 * open stops quietly.
 */
package kd.epm.eb.formplugin.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.templateperm.TemplatePermCheckHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * Stateless static helper; its only field is the logger, so every method works from its arguments,
 * the database and the request context.
 */
public class ReportOpenUtil {

    private static Log log = LogFactory.getLog(ReportOpenUtil.class);

    /**
     * 报表打开工具类
     *
     * @param view
     * @param pojo
     */
    public static void openReoprt(IFormView view, ReportProcessPojo pojo) {
        // Delegates with a null map, so the page id is built only from the view's page id and the
        // process id.
        openReoprt(view, pojo, null);
    }

    /**
     * 报表打开工具类
     *
     * @param view
     * @param pojo
     * @param dimensionAndMemberNumberMap
     */
    public static void openReoprt(IFormView view, ReportProcessPojo pojo, Map<String, String> dimensionAndMemberNumberMap) {
        // Missing inputs are logged and the method returns without throwing or showing anything.
        if (view == null || pojo == null) {
            log.error("view :{}  ,pojo:{}", view, pojo);
            return;
        }
        log.info("pojo :{} , dimensionAndMemberNumberMap:{}", JSONObject.toJSONString(pojo), dimensionAndMemberNumberMap);
        // Model, entity and template are all read from this loaded record, not from the pojo, so
        // the record must exist before anything else runs.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pojo.getReportProcessIdLong(), "eb_reportprocess");
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("您要读取的报表实例数据在系统中不存在，可能已被删除", "ReportOpenUtil_1", "epm-eb-formplugin"));
        }
        long modelId = dynamicObject.getLong("model.id");
        FormShowParameter formShowParameter = new FormShowParameter();

        // setFormId both validates and sets the form id, and its checks may throw before any
        // parameter is set. A true result means a blank or unrecognized process type, and the open
        // stops here without an error.
        if (setFormId(modelId, pojo, dynamicObject, formShowParameter)) {
            return;
        }
        formShowParameter.setCustomParam("modelid", modelId);
        formShowParameter.setCustomParam("tabkey", "tab_myreport");
        formShowParameter.setCustomParam("relationGraph", "1");
        formShowParameter.setCustomParam("model", String.valueOf(modelId));
        //是否是从任务的角度进入执行
        boolean isFromTask = pojo.getReportProcessTypeString().equals(ProcessTypeEnum.TASK.getNumber());
        // isFromTask matches the TASK branch of setFormId, so the task parameters below are only
        // built after the executor or supervisor check has passed.
        if (isFromTask) {
            // Collects every eb_taskprocess id for this task, organization and template. The list
            // is passed as a JSON array and may be empty.
            QFilter qFilter = new QFilter("task", QCP.equals, pojo.getReportOrTaskIdLong());
            qFilter.and("org", QCP.equals, dynamicObject.getLong("entity.id"));
            qFilter.and("template", QCP.equals, dynamicObject.getLong("template.id"));
            DynamicObjectCollection id = QueryServiceHelper.query("eb_taskprocess", "id", qFilter.toArray());
            List<Long> processIds = id.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
            formShowParameter.setCustomParam("taskProcessIds", SerializationUtils.toJsonString(processIds));
            formShowParameter.setCustomParam("orgid", String.valueOf(dynamicObject.getLong("entity.id")));
            // The template id here comes from the pojo, while the filter above uses the template
            // on the loaded record.
            formShowParameter.setCustomParam("templateId", String.valueOf(pojo.getTemplatePojo().getTemplateIdLong()));
            formShowParameter.setCaption(ResManager.loadKDString("我执行的任务", "ReportOpenUtil_5", "epm-eb-formplugin"));
        } else {
            // For reports the source is the scheme id that setFormId has already checked against
            // eb_schemeassign.
            formShowParameter.setCustomParam("source", pojo.getReportOrTaskIdLong());
            formShowParameter.setCaption(ResManager.loadKDString("报表编制列表", "ReportOpenUtil_6", "epm-eb-formplugin"));
        }

        if (dimensionAndMemberNumberMap != null) {
            formShowParameter.setCustomParam("relationGraphMemberMap", SerializationUtils.toJsonString(dimensionAndMemberNumberMap));
            // The string concatenates the page id, the map hash and the process id; for example,
            // page "p1", hash 42 and process 7 give "p1427". Different member maps for the same
            // process therefore usually get separate page ids.
            String pageKeyString = view.getPageId() + dimensionAndMemberNumberMap.hashCode() + pojo.getReportProcessIdLong();
            formShowParameter.setPageId(pageKeyString);
        } else {
            Long reportProcessIdLong = pojo.getReportProcessIdLong();
            // Without a map, page "p1" and process 7 give "p17", so reopening the same process
            // from the same view produces the same page id.
            String pageKeyString = view.getPageId() + reportProcessIdLong;
            formShowParameter.setPageId(pageKeyString);
        }
        formShowParameter.setCustomParam("BILL_ORGID", dynamicObject.getLong("entity.id"));
        // Passed as a one-element JSON list, for example "[7]", rather than a bare id.
        formShowParameter.setCustomParam("BILL_PROCESSID", SerializationUtils.toJsonString(Collections.singletonList(pojo.getReportProcessIdLong())));

        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(formShowParameter);
    }

    /**
     * Returns false after setting the form id. Returns true only for a blank or unknown type.
     * Throws when the scheme assignment or task process rows are missing or the user lacks
     * permission.
     */
    private static boolean setFormId(Long modelId, ReportProcessPojo pojo, DynamicObject dynamicObject, FormShowParameter formShowParameter) {
        long templateid = dynamicObject.getLong("template.id");
        long entityId = dynamicObject.getLong("entity.id");
        Long userId = getUserId();
        String reportProcessTypeString = pojo.getReportProcessTypeString();
        // A blank type is logged, not thrown, so the caller silently shows nothing.
        if (StringUtils.isEmpty(reportProcessTypeString)) {
            log.error("报表类型为空");
            return true;
        }
        String formId = null;
        //这个时候应该用预算模板权限进行判断对应组织的权限申请问题
        if (reportProcessTypeString.equals(ProcessTypeEnum.REPORT.getNumber())) {
            //说明是编制的编辑
            if (ModelUtil.isBGModel(modelId)) {
                // The form depends on whether ModelUtil.isBGModel reports the model as a BG model;
                // the checks below are the same for both forms.
                formId = "eb_rptpreparation_nbg";
            } else {
                formId = "bgm_rptpreparation";
            }
            // Existence check only: any number of eb_schemeassign rows for the scheme passes, and
            // zero rows throws.
            QFilter qFilter = new QFilter("scheme", QCP.equals, pojo.getReportOrTaskIdLong());
            DynamicObject[] ids = BusinessDataServiceHelper.load("eb_schemeassign", "id", qFilter.toArray());
            if (ids.length == 0) {
                //不存在
                throw new KDBizException(ResManager.loadKDString("您要读取的报表实例数据在系统中不存在，可能已被删除", "ReportOpenUtil_1", "epm-eb-formplugin"));
            }
            // Template permission is checked before organization permission, so a user lacking
            // both sees the template message.
            if (!TemplatePermCheckHelper.checkUserOrUserGroupTemplatePerm(modelId, userId, templateid, entityId)) {
                throw new KDBizException(ResManager.loadKDString("用户没有对应预算模板的操作权限", "ReportOpenUtil_0", "epm-eb-formplugin"));
            }
            if (!checkUserHasOrgPerm(templateid, modelId, entityId)) {
                throw new KDBizException(ResManager.loadKDString("用户没有报表编制组织的权限", "ReportOpenUtil_2", "epm-eb-formplugin"));
            }
        } else if (reportProcessTypeString.equals(ProcessTypeEnum.TASK.getNumber())) {
            //说明是任务的编辑
            formId = "eb_executetask";
            // Unlike the id query in openReoprt, this filter matches task and organization only,
            // not the template.
            QFilter qFilter = new QFilter("task", QCP.equals, pojo.getReportOrTaskIdLong());
            qFilter.and("org", QCP.equals, dynamicObject.getLong("entity.id"));
            DynamicObject[] ids = BusinessDataServiceHelper.load("eb_taskprocess", "id", qFilter.toArray());
            if (ids.length == 0) {
                //不存在
                throw new KDBizException(ResManager.loadKDString("您要读取的报表实例数据在系统中不存在，可能已被删除", "ReportOpenUtil_1", "epm-eb-formplugin"));
            }
            //判断用户是否是所在组织任务的执行人或监督人
            if (!checkDispatchUser(pojo, dynamicObject, formShowParameter)) {
                // When this check passes, checkDispatchUser may already have set the supervisor
                // role parameter on formShowParameter.
                throw new KDBizException(ResManager.loadKDString("当前用户不是任务执行人或监督人", "ReportOpenUtil_3", "epm-eb-formplugin"));
            }
        } else {
            // Any other type string is logged and stops the open, just like a blank one.
            log.error("报表类型不存在：{}", reportProcessTypeString);
            return true;
        }
        // formId is non-null here because each branch that reaches this line assigns it.
        formShowParameter.setFormId(formId);
        return false;
    }


    /**
     * 判断用户是否有所在组织的权限
     *
     * @param templateId
     * @param modelId
     * @param entityId
     * @return
     */
    private static boolean checkUserHasOrgPerm(Long templateId, Long modelId, Long entityId) {
        // Model managers skip the template and data-set lookup entirely and get organization
        // permission for any entity.
        Boolean modelManager = ModelServiceHelper.isModelManager(modelId);
        if (modelManager) {
            return true;
        }
        String selectFields = "id,dataset.businessmodel_id";
        //根据预算模板ID查询其数据集的业务模型
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templateentity", selectFields, new QFilter("id", QCP.equals, templateId).toArray());
        if (dynamicObject == null) {
            return false;
        }
        Set<Long> hasPerm = getHasOrgPerm(dynamicObject.getLong("dataset.businessmodel_id"), modelId);
        //这个预算组织没有对应的权限
        if (hasPerm == null || hasPerm.size() == 0) {
            return false;
        } else {
            //判断有没有包含组织ID
            if (hasPerm.contains(entityId)) {
                return true;
            } else {
                return false;
            }
        }
    }


    private static Set<Long> getHasOrgPerm(Long businessModelId, Long modelId) {
        // Returns the ids of the Entity dimension members the user may read within this model and
        // business model.
        Set<Long> set = DimMembPermHelper.getReadPermMembIds("Entity", modelId, businessModelId, true);
        return set;
    }


    /**
     * Fills the executor and supervisor sets for the task and organization on the pojo. May mark
     * the form as opened in the supervisor role, and returns whether the current user is in either
     * set.
     */
    private static boolean checkDispatchUser(ReportProcessPojo pojo, DynamicObject dynamicObject, FormShowParameter formShowParameter) {
        //获取任务执行人
        Set<Long> executeSet = new HashSet<>(16);
        //获取任务的监督人
        Set<Long> supervisorSet = new HashSet<>(16);
        // Each task process row is left-joined to both its supervisors and its executors, so one
        // process yields supervisors × executors rows; the sets remove the duplicates. The two
        // placeholders are bound in order to the task id and the organization id.
        StringBuilder stringBuilder = new StringBuilder("select  ts.fsupervisorid,te.fbasedataid from t_eb_taskprocess tp left join t_eb_taskprosupervisor ts on ts.fid = tp.fid " +
                "left join t_eb_taskproces_executors te on tp .fid  = te.fid " +
                "where tp.ftaskid = ? and tp.forgid = ? ");
        DB.query(DBRoute.of("epm"), stringBuilder.toString(), new Object[]{pojo.getReportOrTaskIdLong(), dynamicObject.getLong("entity.id")}, rs -> {
            while (rs.next()) {
                supervisorSet.add(rs.getLong("fsupervisorid"));
                executeSet.add(rs.getLong("fbasedataid"));
            }
            // Supervisor role is set only when the user supervises but does not execute, so a user
            // who is both is opened as an executor.
            if (supervisorSet.contains(getUserId()) && !executeSet.contains(getUserId())) {
                formShowParameter.setCustomParam("role", "supervisor");
                formShowParameter.setCaption(ResManager.loadKDString("我监督的任务", "ReportOpenUtil_4", "epm-eb-formplugin"));
            }
            return executeSet.contains(getUserId()) || supervisorSet.contains(getUserId());
        });
        // The result is read from the sets after DB.query has filled them.
        return executeSet.contains(getUserId()) || supervisorSet.contains(getUserId());
    }

    private static Long getUserId() {
        // The user id comes from the current request context and is converted with IDUtils.toLong,
        // so every check in this class applies to the requesting user.
        RequestContext requestContext = RequestContext.getOrCreate();
        Long userId = IDUtils.toLong(requestContext.getUserId());
        return userId;
    }

    /**
     * 按角色判断当前用户是否是任务的监督人或执行人
     *
     * @param processId
     * @param entityId
     * @param role
     * @return
     */
    public static boolean checkDispatchUserByRole(Long processId, Long entityId, String role) {
        //获取任务执行人
        Set<Long> executeSet = new HashSet<>(16);
        //获取任务的监督人
        Set<Long> supervisorSet = new HashSet<>(16);
        // Same executor and supervisor query as checkDispatchUser, but the caller supplies the
        // task and organization ids directly; processId is bound to the task-id column.
        StringBuilder stringBuilder = new StringBuilder("select  ts.fsupervisorid,te.fbasedataid from t_eb_taskprocess tp left join t_eb_taskprosupervisor ts on ts.fid = tp.fid  left join \n" +
                "t_eb_taskproces_executors te on tp .fid  = te.fid " +
                "where tp.ftaskid = ? and tp.forgid = ? ");
        DB.query(DBRoute.of("epm"), stringBuilder.toString(), new Object[]{processId, entityId}, rs -> {
            while (rs.next()) {
                supervisorSet.add(rs.getLong("fsupervisorid"));
                executeSet.add(rs.getLong("fbasedataid"));
            }
            // Only the exact string "supervisor" checks supervisors; any other role, including
            // null, checks executors.
            if ("supervisor".equals(role)) {
                return supervisorSet.contains(getUserId());
            }
            return executeSet.contains(getUserId());
        });
        // The answer is recomputed from the filled sets after the query returns, using the same
        // role rule.
        if ("supervisor".equals(role)) {
            return supervisorSet.contains(getUserId());
        }
        return executeSet.contains(getUserId());
    }


}
