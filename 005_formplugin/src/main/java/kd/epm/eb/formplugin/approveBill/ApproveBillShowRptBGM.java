/*
 * Opens the reports of an approve bill inside the "reportlist" container of an approval page.
 * showTplReport loads the bill, and setDimId copies the bill's model, period, version, data type,
 * org, org view, source task id and template ids into instance fields. buildCustomParamsMap then
 * assembles the custom parameters. The target form is eb_executetask for task-sourced bills;
 * otherwise it is a report preparation form, fed with the report process ids found by
 * getReportProcess. Because getReportProcess and getTaskProcessIds read these fields, setDimId
 * must succeed on the same instance first.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 审核流 show所有报表
 */
public class ApproveBillShowRptBGM {

    protected static final String CON_CTL_DIMORG = "dim_entity";
    protected static final String CON_CTL_DIMENSTIONJSON = "dimensionjson";
    /**
     * These ids are filled only by setDimId from the bill's referenced rows and stay 0 until it
     * succeeds.
     */
    private long model_id;// model
    private long dimPeriod_id;// period
    private long dimVersion_id;// version
    private long dimDatatype_id;// dataType
    private long org_id;// entityId
    private long orgview_id;// orgviewid
    /**
     * The task list id stored on the bill. setDimId rejects 0, and it also restricts the task
     * process query.
     */
    private long source_id;// 部门任务分录的taskId

    /**
     * Template ids of the bill's entry rows. setDimId adds to this set without clearing it, so an
     * instance reused for a second bill keeps the first bill's templates.
     */
    private Set<Long> temp_id = new HashSet<>(16);// 模板id

    /**
     * 显示所有报表
     *
     * @param view 界面
     * @param auditors 审核人
     * @param curNodeName 当前节点
     * @param billstatus 当前状态
     * @param pluginName 插件名
     * @param isFromAuditPage 是否从待审核显示
     * @param showReport 是否分析界面取报表数据
     */
    public void showTplReport(IFormView view, List<Long> auditors, String curNodeName, String billstatus,
        String pluginName, boolean isFromAuditPage, boolean showReport) {
        IDataModel model = view.getModel();
        // Reloads the full bill by the page's data id, so the referenced rows used by setDimId are
        // available.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(model.getDataEntity().getLong("id")),
            "eb_approvebill");
        // When the bill lacks dimensions, templates or a source task, the report list is hidden
        // and nothing is opened.
        if (!setDimId(bill)) {
            // 未设置维度和taskId时 隐藏报表列表
            view.setVisible(false, new String[] {"reportlist"});
            return;
        }
        // Any process type other than REPORT is treated as coming from a task.
        boolean isFromTask = ProcessTypeEnum.REPORT.getIndex() != bill.getInt("rptProcessType");
        // 自定义参数
        Map<String, Object> paramsMap = buildCustomParamsMap(view, bill, isFromTask);

        // Auditors are serialized as JSON only when the list is non-empty.
        if (auditors != null && auditors.size() != 0) {
            paramsMap.put("auditors", SerializationUtils.toJsonString(auditors));
        }
        paramsMap.put("CurrentAuditNode", curNodeName);
        paramsMap.put("billstatus", billstatus);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("reportlist");
        formShowParameter.setCustomParams(paramsMap);

        if (isFromTask) {
            formShowParameter.setFormId("eb_executetask");
            // The task list id is passed only when the page was opened from the pending-audit
            // list.
            if (isFromAuditPage && source_id != 0) {
                paramsMap.put("taskListId", String.valueOf(source_id));
            }
        } else {
            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
            if (entryentity != null) {
                // BG models open eb_rptpreparation_nbg, and all other models open
                // bgm_rptpreparation.
                if (ModelUtil.isBGModel(model_id)) {
                    formShowParameter.setFormId("eb_rptpreparation_nbg");
                } else {
                    formShowParameter.setFormId("bgm_rptpreparation");
                }
                Set<Long> processIds = new HashSet<>(16);
                List<String> taskProcessIds = new ArrayList<>(16);
                // Fills the list with the ids of eb_reportprocess rows that match the bill's
                // dimensions and templates. The ids are then converted to a Long set, which
                // removes duplicates before they are serialized.
                getReportProcess(view, taskProcessIds);

                taskProcessIds.forEach(e -> processIds.add(Long.parseLong(e)));
                paramsMap.put("BILL_ORGID", org_id);
                paramsMap.put("BILL_PROCESSID", SerializationUtils.toJsonString(processIds));
                if (source_id != 0) {
                    paramsMap.put("source", source_id);
                }
            }
        }

        // Central parameters are added after all other parameters, so they see the final form id
        // and custom params.
        CentralOptimization.getInstance().addCentralParams(view, formShowParameter);

        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, "closePage"));
        // 报表页面设置标题
        formShowParameter.setCaption(ResManager.loadKDString("审核任务", "ApproveBillEditPlugin_12", "epm-eb-formplugin"));
        formShowParameter.setCustomParam("showReport", showReport);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        view.showForm(formShowParameter);
        // The embedded page id is cached under "tplReportPageId" so later code can reach the
        // report page.
        view.getPageCache().put("tplReportPageId", formShowParameter.getPageId());
    }

    /**
     * 设置报表维度和taskId
     *
     * @param bill
     * @return
     */
    public boolean setDimId(DynamicObject bill) {

        DynamicObject modelid = bill.getDynamicObject("modelid");
        DynamicObject dimPeriod = bill.getDynamicObject("dim_period");
        DynamicObject dimVersion = bill.getDynamicObject("dim_version");
        DynamicObject dimDatatype = bill.getDynamicObject("dim_datatype");
        DynamicObject eborgid = bill.getDynamicObject("eborgid");
        DynamicObject orgviewid = bill.getDynamicObject("orgviewid");
        // Read as a Long and compared to 0 below, so a missing source task rejects the bill.
        Long source = bill.getLong("source_id");// 部门任务分录的taskId

        DynamicObjectCollection entryentity = (DynamicObjectCollection)bill.get("entryentity");
        // A bill with no entries is rejected before any field is assigned.
        if (entryentity == null || entryentity.size() == 0) {
            return false;
        }
        DynamicObject tempid;
        for (DynamicObject object : entryentity) {
            tempid = (DynamicObject)object.get("tempid");
            // One entry without a template rejects the bill. Templates from earlier rows are
            // already in temp_id and remain there.
            if (tempid == null) {
                return false;
            }
            temp_id.add(tempid.getLong("id"));
        }

        // Org, model, period, version and data type are required; the org view is optional.
        if (eborgid == null || modelid == null || dimPeriod == null || dimVersion == null || dimDatatype == null
            || source == 0) {
            return false;
        }

        model_id = modelid.getLong("id");
        dimPeriod_id = dimPeriod.getLong("id");
        dimVersion_id = dimVersion.getLong("id");
        dimDatatype_id = dimDatatype.getLong("id");
        org_id = eborgid.getLong("id");

        // An org view of 0 makes getReportProcess use the plain child lookup instead of a
        // view-based one.
        if (orgviewid != null) {
            orgview_id = orgviewid.getLong("id");
        } else {
            orgview_id = 0;
        }

        source_id = source;

        return true;
    }

    /**
     * 获取自定义参数
     * 
     *
     * @param view 报表
     * @param bill 审核流单据
     * @param isFromTask 是否是任务进来的
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public Map<String, Object> buildCustomParamsMap(IFormView view, DynamicObject bill, boolean isFromTask) {
        // 所有的参数
        Map<String, Object> paramsMap = new HashMap<>(16);
        // This list is replaced only in the task branch; otherwise it stays empty and is not added
        // to the map.
        List<String> taskProcessIds = new ArrayList<>(16);
        // 页面dy
        DynamicObject billDy = view.getModel().getDataEntity();

        // The model id is taken from the bill's model reference as a string.
        paramsMap.put("modelid", bill.getString("modelid.id"));

        // 默认打开我的报表
        paramsMap.put("tabkey", "tab_myreport");
        long approveBillId = bill.getLong("id");
        if (isFromTask) {
            // Depends on org_id and source_id, which setDimId has already set.
            taskProcessIds = getTaskProcessIds(view, approveBillId);
            paramsMap.put("taskProcessIds", SerializationUtils.toJsonString(taskProcessIds));
            paramsMap.put("orgid", String.valueOf(org_id));
        }

        paramsMap.put("taskApproveBill", String.valueOf(approveBillId));
        //合并提交的情况，构建 CentralOptimization.PROCESS_BILL_MAP 参数
        ApproveBillInfo approveBillInfo = ApproveBillHelper.queryBill(approveBillId);
        // For a central bill, each report process linked to it maps to a one-item list holding
        // this bill id. Example: processes {11, 12} for bill 5 give {11:[5], 12:[5]}. That map is
        // serialized, then wrapped in a second JSON map under DEFINED_CUSTOMS. Because the keys
        // come from a Set, toMap never meets a duplicate key.
        if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
            Map<String, String> definedCustoms = new HashMap<>(16);
            Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(Sets.newHashSet(approveBillId));
            Map<Long, List<Long>> processBillMap = reportProcessIds.stream()
                    .collect(Collectors.toMap(e -> e, e -> Collections.singletonList(approveBillId)));
            definedCustoms.put(CentralOptimization.PROCESS_BILL_MAP,
                    SerializationUtils.toJsonString(processBillMap));
            paramsMap.put(CentralOptimization.DEFINED_CUSTOMS, SerializationUtils.toJsonString(definedCustoms));
        }
        paramsMap.put("approveBill", "2");// 审核流的单据

        // 从已办进来只读
        if (ApproveUtils.getInstance().isFromHasDealPage(view, bill.getString("billstatus"))) {
            paramsMap.put("wfTaskOnlyView", "true");
        }
        // isWfApp records whether the calling app id is one of EBPermission.wfApps.
        paramsMap.put("isWfApp", String.valueOf(EBPermission.wfApps.contains(view.getFormShowParameter().getAppId())));
        // This model id comes from the page, not the bill, and getParamsMap rejects 0.
        long modelId = getModelId(view);

        paramsMap = getParamsMap(paramsMap, billDy, modelId);

        return paramsMap;
    }

    /**
     * 获取部门任务分录的数据
     * 
     *
     * @param view
     * @param approveBillId 审核流单据主键
     * @return java.util.List<java.lang.String>
     */
    private List<String> getTaskProcessIds(IFormView view, Long approveBillId) {
        List<String> result = new ArrayList<>(16);

        // A null or empty bill id yields an empty list without querying.
        if (IDUtils.isNotNull(approveBillId)) {
            QFilter qFilter = new QFilter("id", "=", approveBillId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_approvebill",
                "eborgid,dim_datatype,dim_period,dim_version,entryentity.tempid", qFilter.toArray());
            if (dynamicObject != null) {
                Long period = dynamicObject.getLong("dim_period.id");
                Long version = dynamicObject.getLong("dim_version.id");
                Long datatype = dynamicObject.getLong("dim_datatype.id");
                // 获取报表
                Set<Long> tempIds = new HashSet<>(16);
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                // Collects the bill's template ids from its entry rows.
                entryentity.forEach(e -> tempIds.add(e.getLong("tempid.id")));

                // 获取内部编制单位
                Set<Long> entityIds = new HashSet<>(16);
                Long entity = dynamicObject.getLong("eborgid.id");
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId(view));
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entity);
                // The entity set is the bill's org together with whatever the model cache returns
                // as its children for flag true.
                List<Member> entitys = modelCacheHelper.getChildren(member, true);
                entitys.forEach(e -> entityIds.add(e.getId()));

                // Matches task processes whose org is in that entity set and whose template
                // belongs to the bill. The task list must also have the bill's year, version and
                // data type and be exactly source_id.
                qFilter = new QFilter("org", "in", entityIds);
                qFilter.and("template", "in", tempIds);
                qFilter.and("task.tasklist.year", "in", period);
                qFilter.and("task.tasklist.version", "in", version);
                qFilter.and("task.tasklist.datatype", "in", datatype);
                qFilter.and("task.tasklist", "=", source_id);

                DynamicObjectCollection ids =
                    QueryServiceHelper.query("eb_taskprocess", "id", qFilter.toArray());
                // Ids are returned as strings, in the order the query returns them.
                ids.forEach(e -> result.add(e.getString("id")));
            }
        }
        return result;
    }

    /**
     * 获取参数信息
     *
     * @param paramsMap
     * @param billDy
     * @param modelId
     * @return
     */
    public Map<String, Object> getParamsMap(Map<String, Object> paramsMap, DynamicObject billDy, long modelId) {
        // A model id of 0 stops the form with a business exception. Otherwise "model" is added to
        // the same map, which is then returned.
        if (modelId == 0) {
            throw new KDBizException(
                ResManager.loadKDString("单据体系为空", "ApproveBillEditPlugin_13", "epm-eb-formplugin"));
        }
        paramsMap.put("model", String.valueOf(modelId));
        return paramsMap;
    }

    /**
     * 当前model，优先取页面缓存
     *
     * @param view 页面
     * @return java.lang.Long
     */
    public static Long getModelId(IFormView view) {
        // The "modelid" page cache entry wins. Without it, the id is read from the data model's
        // "modelId" reference.
        String modelId = view.getPageCache().get("modelid");
        if (modelId == null) {
            DynamicObject model = (DynamicObject) view.getModel().getValue("modelId");
            return model.getLong("id");
        }
        return Long.valueOf(modelId);
    }

    /**
     * 获取报表
     * 
     *
     * @param view
     * @param taskProcessIds
     * @return void
     */
    public void getReportProcess(IFormView view, List<String> taskProcessIds) {
        Set<Long> entityIdSetByView = null;
        Long modelId = getModelId(view);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Without an org view, the entities are the bill org's children in the model cache. With
        // one, MemberHelper resolves them within that view using RangeEnum.VALUE_50.
        if (orgview_id == 0) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), org_id);
            List<Member> children = modelCacheHelper.getChildren(member, true);
            entityIdSetByView = children.stream().map(BaseCache::getId).collect(Collectors.toSet());
        } else {
            entityIdSetByView = MemberHelper.getEntityIdSetByView(modelCacheHelper, orgview_id, org_id,
                RangeEnum.VALUE_50.getValue());
        }

        // Report processes must match the bill's period, data type, version and model, and have an
        // entity in the set and a template in temp_id.
        QFBuilder qfBuilder = new QFBuilder("period", "=", dimPeriod_id);
        qfBuilder.add(new QFilter("datatype", "=", dimDatatype_id));
        qfBuilder.add(new QFilter("version", "=", dimVersion_id));
        qfBuilder.add(new QFilter("model", "=", model_id));
        qfBuilder.add(new QFilter("entity", "in", entityIdSetByView));
        qfBuilder.add(new QFilter("template", "in", temp_id));
        DynamicObject[] fromCache =
            BusinessDataServiceHelper.load("eb_reportprocess", "id,template", qfBuilder.toArrays(), "template.number asc");

        for (DynamicObject dynamicObject : fromCache) {
            // Ids are appended to the caller's list, which is never cleared here.
            taskProcessIds.add(String.valueOf(dynamicObject.getLong("id")));
        }
    }

}
