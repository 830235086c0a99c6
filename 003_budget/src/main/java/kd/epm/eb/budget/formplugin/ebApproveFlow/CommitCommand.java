/*
 * Submits one or more budget report templates for approval from a form plugin. execute gathers the
 * selected templates, their report ids and organizations from one of two sources: the cached
 * selection list when the key is "commitall" (batch mode), or otherwise a serialized report
 * postman passed to the form. It also writes the current org, year, period, version, currency and
 * scenario into the page cache. It then looks up existing approval bills for those templates and
 * drops every template that already has one, recording an error or, in single mode, ending the
 * call with a notification. Remaining templates go to commitCurrReport, which reads the cached
 * values back, builds an ApproveBill with per-template member ranges and opens the dimension range
 * dialog.
 */
package kd.epm.eb.budget.formplugin.ebApproveFlow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.postman.AbstractReportPostman;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;

/**
 * 报表提交
 */
public class CommitCommand {


    /**
     * Page cache keys written by execute in both modes and read back by commitCurrReport, so both
     * sides must use the same key.
     */
    public static final String CURRENT_ORG = "current_org";
    public static final String CURRENT_YEAR = "current_year";
    public static final String CURRENT_PERIOD = "current_period";
    public static final String CURRENT_CURRENCY = "current_currenry";
    public static final String CURRENT_VERSION_ID = "current_version_id";
    public static final String CURRENT_VERSION_NUMBER = "current_version_number";
    public static final String CURRENT_SCENARIO = "current_scenario";

    public static final String CURRENT_REPORT_ID = "current_report_id";

    /**
     * Button key that picks the mode: only the exact value "commitall" selects batch mode, and any
     * other value follows the single-report path.
     */
    private String key;
    private IFormPlugin formPlugin;
    private IFormView formView;
    private IPageCache pageCache;
    /**
     * Action id of the close callback registered on the form plugin when the dimension range
     * dialog opens, so the plugin can tell that dialog's closing apart from others.
     */
    private static final String DIM_FORM_CLOSE = "DIM_FORM_CLOSE";

    /**
     * The view and page cache are taken from the plugin at construction, so the command must be
     * built after the plugin has its view, and it writes into that same page cache.
     */
    public CommitCommand(String key, AbstractFormPlugin formPlugin) {
        this.key = key;
        this.formPlugin = formPlugin;
        this.formView = formPlugin.getView();
        this.pageCache = this.formView.getService(IPageCache.class);
    }

    /**
     * Collects four maps keyed by template id: the report id (the last one wins when a template
     * appears twice), all selected report ids, the selected organizations, and the template name;
     * these drive the bill lookup below and the ApproveBill built later.
     */
    public void execute() {
        List<Long> fixTemplates = new ArrayList<>();
        Map<Long, Set<Long>> fixTemplateWithOrg = new HashMap<>();

        //模板，任务流程
        Map<Long, Long> templateTaskProcessId = new HashMap<>();
        //模板，选中的全部报表(同一模板可选多个组织的报表)
        Map<Long, Set<Long>> templateReportIds = new HashMap<>();

        //模板，名称
        Map<Long, String> tempalteName = new HashMap<>();

        // Remembers batch mode: problems then become warnings in result instead of ending the
        // call, and any entry in result at the end cancels the whole submission.
        boolean commitall = false;
        OperationResult result = new OperationResult();

        //批量提交配置
        if ("commitall".equals(this.key)) {
            // The selection is a JSON list of row maps read with the keys template.id, report.id,
            // entity.id and template.name; template.id is cast straight to Long, while the other
            // ids are parsed from their text.
            List<Map<String, Object>> tempList = SerializationUtils.
                    fromJsonString(this.pageCache.get("selectTemplates"),
                            List.class);
            // A missing cache entry and an empty list both end here with a tip, before anything is
            // cached.
            if (null == tempList || tempList.size() == 0) {
                this.formView.showTipNotification(ResManager.loadKDString("请先选择报表记录。",
                        "CommitCommand_0", "epm-eb-budget"));
                return;
            }
            commitall = true;

            DynamicObject year = (DynamicObject) this.formView.getModel().getValue("year");
            DynamicObject period = (DynamicObject) this.formView.getModel().getValue("period");
            DynamicObject scenario = (DynamicObject) this.formView.getModel().getValue("scenario");
            DynamicObject currency = (DynamicObject) this.formView.getModel().getValue("currency");
            DynamicObject version = (DynamicObject) this.formView.getModel().getValue("version");
            // Year, period, version, currency and scenario are read from the form's model with no
            // null check, so each field must be filled before a batch commit.
            this.pageCache.put(CURRENT_YEAR, year.get("number").toString());
            this.pageCache.put(CURRENT_PERIOD, period.get("number").toString());
            this.pageCache.put(CURRENT_VERSION_NUMBER, version.get("number").toString());
            this.pageCache.put(CURRENT_VERSION_ID, version.get("ID").toString());
            this.pageCache.put(CURRENT_CURRENCY, currency.get("number").toString());
            this.pageCache.put(CURRENT_SCENARIO, scenario.get("number").toString());
            // Only the first selected row's organization becomes the current org, even when rows
            // from several organizations are selected; commitCurrReport builds the bill for that
            // organization alone.
            this.pageCache.put(CURRENT_ORG, tempList.get(0).get("entity.id").toString());
            for (Map<String, Object> temp : tempList) {
                Long templateId = (Long) temp.get("template.id");
                Long reportId = Long.valueOf(temp.get("report.id").toString());
                Long orgId = Long.valueOf(temp.get("entity.id").toString());
                String name = temp.get("template.name").toString();
                // A report id of 0 marks a template whose report has not been edited: it is not
                // added to fixTemplates, but a warning is recorded, which at the end stops the
                // whole batch. Example: three rows where one has report id 0 give one warning, so
                // nothing is submitted and the result dialog shows that row.
                if (reportId != 0) {
                    if (!fixTemplates.contains(templateId)) {
                        fixTemplates.add(templateId);
                    }
                    Set<Long> orgSet = fixTemplateWithOrg.computeIfAbsent(templateId, f -> new HashSet<>());
                    orgSet.add(orgId);
                } else {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setTitle(ResManager.loadKDString("报表未编辑",
                            "CommitCommand_1", "epm-eb-budget"));
                    operateErrorInfo.setMessage(ResManager.loadResFormat("报表%s未编辑",
                            "CommitCommand_2", "epm-eb-budget", name));
                    operateErrorInfo.setLevel(ErrorLevel.Warning);
                    result.addErrorInfo(operateErrorInfo);
                    // This bill count is later overwritten with the template count before the
                    // result is checked.
                    result.setBillCount(result.getAllErrorInfo().size());
                }
                // These maps are filled for unedited rows too, so a template id can appear here
                // without being in fixTemplates.
                templateTaskProcessId.put(templateId, reportId);
                templateReportIds.computeIfAbsent(templateId, f -> new HashSet<>()).add(reportId);
                tempalteName.put(templateId, name);
            }
        } else {
            // Single mode takes the organization from the form's orgId parameter and the
            // template/report pairs from the serialized postman; every pair gets that one
            // organization.
            FormShowParameter formShowParameter = this.formView.getFormShowParameter();
            Long orgId = (Long) formShowParameter.getCustomParam("orgId");
            String reportpostman = (String) formShowParameter.getCustomParam("reportpostman");
            AbstractReportPostman postman = (AbstractReportPostman) ObjectSerialUtil.deSerializedBytes(reportpostman);
            Long yearPK = (Long) postman.getYearPK();
            Long periodPK = (Long) postman.getPeriodPK();
            Long currencyPK = (Long) postman.getCurrencyPK();
            Long scenarioPK = (Long) postman.getScenarioPK();
            List<Pair<Object, Object>> pairs = postman.getPairs();
            for (Pair<Object, Object> pair : pairs) {
                // Each pair holds the template id in p1 and the report id in p2, both parsed from
                // their text form.
                Long templateId = Long.valueOf(pair.p1.toString());
                Long reportId = Long.valueOf(pair.p2.toString());
                // Unlike batch mode there is no duplicate check here, so a template listed twice
                // appears twice in fixTemplates.
                fixTemplates.add(templateId);
                templateTaskProcessId.put(templateId, reportId);
                templateReportIds.computeIfAbsent(templateId, f -> new HashSet<>()).add(reportId);
                fixTemplateWithOrg.computeIfAbsent(templateId, f -> new HashSet<>()).add(orgId);
            }
            this.pageCache.put(CURRENT_ORG, orgId.toString());
            // Period and scenario are looked up by primary key only to get their numbers for the
            // cache.
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("epm_periodmembertree",
                    new QFilter[]{new QFilter("id", "=", periodPK)});
            this.pageCache.put(CURRENT_PERIOD, period.get("number").toString());
            DynamicObject scenario = BusinessDataServiceHelper.loadSingleFromCache("epm_scenemembertree",
                    new QFilter[]{new QFilter("id", "=", scenarioPK)});
            this.pageCache.put(CURRENT_SCENARIO, scenario.get("number").toString());
            // Year, currency and version are read only if the form's entity has those properties;
            // otherwise their cache keys keep whatever value was stored before.
            DynamicObject year = this.formView.getModel().getDataEntity().getDataEntityType().getProperties().
                    containsKey("epm_yearmembertree") ? this.formView.getModel().getDataEntity().
                    getDynamicObject("epm_yearmembertree") : null;
            DynamicObject currency = this.formView.getModel().getDataEntity().getDataEntityType().getProperties().
                    containsKey("epm_currencymembertree") ? this.formView.getModel().getDataEntity().
                    getDynamicObject("epm_currencymembertree") : null;
            DynamicObject version = this.formView.getModel().getDataEntity().getDataEntityType().getProperties().
                    containsKey("epm_versionmembertree") ? this.formView.getModel().getDataEntity().
                    getDynamicObject("epm_versionmembertree") : null;
            if (year != null) {
                this.pageCache.put(CURRENT_YEAR, year.get("number").toString());
            }
            if (currency != null) {
                this.pageCache.put(CURRENT_CURRENCY, currency.get("number").toString());
            }
            if (version != null) {
                this.pageCache.put(CURRENT_VERSION_ID, version.get("id").toString());
                this.pageCache.put(CURRENT_VERSION_NUMBER, version.get("number").toString());
            }
        }

        // The approval bill query takes all templates that have an edited report; each bill entry
        // is then matched back against the selection.
        List<Long> allTemplate = new ArrayList<>(fixTemplates);
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_eb_approvebill",
                "id,entryentity.taskprocessjson,entryentity.tempid,billstatus,billno,eborgid", new QFilter[]{new QFilter("entryentity.tempid", "in", allTemplate),
                });
        Map<Long, List<Map<String, Object>>> templateInfo = new HashMap<>();
        // For each bill entry, the task process ids are deserialized from taskprocessjson, giving
        // an empty set when it is blank. An entry counts only when three checks pass: its template
        // is selected, it shares at least one report id with that template's selected reports, and
        // the bill's organization is among those selected for the template. Example: selected
        // report ids {7, 9} and an entry holding {9, 12} overlap on 9, so the bill is kept if its
        // org matches.
        Arrays.stream(load).forEach(h -> {
            DynamicObjectCollection entryentity = h.getDynamicObjectCollection("entryentity");
            String billStatus1 = h.getString("billstatus");
            for (DynamicObject object : entryentity) {
                Map<String, Object> info = new HashMap<>();
                Set<Long> taskProcessIds = new HashSet<>();
                String json = object.getString("taskprocessjson");
                if (StringUtils.isNotEmpty(json)) {
                    taskProcessIds = (Set) ObjectSerialUtil.deSerializedBytes(json);
                }
                Long tempId = object.getDynamicObject("tempid").getLong("id");

                if (!templateReportIds.containsKey(tempId) ||
                        Collections.disjoint(taskProcessIds, templateReportIds.get(tempId))) {
                    continue;
                }
                Set<Long> orgId = fixTemplateWithOrg.get(tempId);
                //不管选中的其他状态结果如何，都需要判断这张单子的组织在选中的组织范围内
                if (!orgId.contains(h.getLong("eborgid_id"))) {
                    continue;
                }

                // Each matching entry is kept with its bill status, its task process ids and the
                // whole bill under "self", grouped per template id in templateInfo.
                info.put("billstatus", billStatus1);
                info.put("taskProcessIds", taskProcessIds);
                info.put("self", h);

                List<Map<String, Object>> mapList = templateInfo.get(tempId);
                if (mapList != null) {
                    mapList.add(info);
                } else {
                    List<Map<String, Object>> lsInfo = new ArrayList<>();
                    lsInfo.add(info);
                    templateInfo.put(tempId, lsInfo);
                }
            }
        });


        //已经产生审批单的
        List<Long> removed = new ArrayList<>();

        // Templates with no matching bill stay in fixTemplates and go on to be submitted.
        for (Long template : allTemplate) {
            if (!templateInfo.containsKey(template)) {
                continue;
            }
            List<Map<String, Object>> info = templateInfo.get(template);
            // More than one matching bill is an error in both modes, listing every bill number
            // joined with "、"; the template is dropped and the loop goes on.
            if (info.size() > 1) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setTitle(ResManager.loadKDString("报表被提交多次",
                        "CommitCommand_3", "epm-eb-budget"));
                operateErrorInfo.setMessage(ResManager.loadResFormat("当前报表已提交多次，请处理编码为%s的单据",
                        "CommitCommand_4", "epm-eb-budget",
                        info.stream()
                                .map(p -> ((DynamicObject) p.get("self")).getString("billno"))
                                .collect(Collectors.joining("、"))));
                result.addErrorInfo(operateErrorInfo);
                removed.add(template);
            } else if (info.size() == 1) {
                // With exactly one bill, batch mode drops the template whatever its status, and
                // each known status adds a warning; in single mode each known status ends execute
                // at once, without saving or opening the dialog.
                Map<String, Object> stringObjectMap = info.get(0);
                String billStatus = (String) stringObjectMap.get("billstatus");
                String billNo = ((DynamicObject) stringObjectMap.get("self")).getString("billno");
                if (commitall) {
                    removed.add(template);
                }
                switch (billStatus) {
                    case "A":
                        if (commitall) {
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            operateErrorInfo.setTitle(ResManager.loadKDString("已经存在审批单",
                                    "CommitCommand_5", "epm-eb-budget"));
                            operateErrorInfo.setMessage(ResManager.loadResFormat("编码为%s的单据，请提交或者删除",
                                    "CommitCommand_6", "epm-eb-budget", billNo));
                            operateErrorInfo.setLevel(ErrorLevel.Warning);
                            result.addErrorInfo(operateErrorInfo);
                        } else {
                            this.formView.showTipNotification(ResManager.loadResFormat("编码为%s的单据，请提交或者删除",
                                    "CommitCommand_6", "epm-eb-budget", billNo));
                            return;
                        }
                        break;
                    case "B":
                    case "D":
                        if (commitall) {
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            operateErrorInfo.setTitle(ResManager.loadKDString("已经存在审批单",
                                    "CommitCommand_5", "epm-eb-budget"));
                            operateErrorInfo.setMessage(ResManager.loadResFormat("报表%s已经提交，无需重复提交",
                                    "CommitCommand_7", "epm-eb-budget", tempalteName.get(template)));
                            operateErrorInfo.setLevel(ErrorLevel.Warning);
                            result.addErrorInfo(operateErrorInfo);
                        } else {
                            // Single mode returns here with no notification.
                            return;
                        }
                        break;
                    case "C":
                        if (commitall) {
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            operateErrorInfo.setTitle(ResManager.loadKDString("已经存在审批单",
                                    "CommitCommand_5", "epm-eb-budget"));
                            operateErrorInfo.setMessage(ResManager.loadResFormat("编码为%s的单据，报表正在审核中，请等待",
                                    "CommitCommand_8", "epm-eb-budget", billNo));
                            operateErrorInfo.setLevel(ErrorLevel.Warning);
                            result.addErrorInfo(operateErrorInfo);
                        } else {
                            this.formView.showSuccessNotification(ResManager.loadKDString("报表正在审核中，请等待",
                                    "CommitCommand_9", "epm-eb-budget"));
                            return;
                        }
                        break;
                    case "E":
                        if (commitall) {
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            operateErrorInfo.setTitle(ResManager.loadKDString("已经存在审批单",
                                    "CommitCommand_5", "epm-eb-budget"));
                            operateErrorInfo.setMessage(ResManager.loadResFormat("报表%s已审核通过",
                                    "CommitCommand_10", "epm-eb-budget", tempalteName.get(template)));
                            operateErrorInfo.setLevel(ErrorLevel.Warning);
                            result.addErrorInfo(operateErrorInfo);
                        } else {
                            this.formView.showSuccessNotification(ResManager.loadKDString("报表已审核通过",
                                    "CommitCommand_11", "epm-eb-budget"));
                            return;
                        }
                        break;
                    case "H":
                    case "I":
                        if (commitall) {
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            operateErrorInfo.setTitle(ResManager.loadKDString("已经存在审批单",
                                    "CommitCommand_5", "epm-eb-budget"));
                            operateErrorInfo.setMessage(ResManager.loadResFormat("存在编码为%s的废弃或者关闭单据，无法提交",
                                    "CommitCommand_12", "epm-eb-budget", billNo));
                            operateErrorInfo.setLevel(ErrorLevel.Warning);
                            result.addErrorInfo(operateErrorInfo);
                        } else {
                            this.formView.showSuccessNotification(ResManager.loadKDString("该报表已审核通过",
                                    "CommitCommand_13", "epm-eb-budget"));
                            return;
                        }
                        break;
                    // An unknown status aborts the whole command with an exception naming the bill
                    // number and status.
                    default:
                        throw new KDBizException(ResManager.loadResFormat("编码为%1的“我的单据”遇到了错误的单据状态%2",
                                "CommitCommand_14", "epm-eb-budget", billNo, billStatus));
                }

            }
        }

        // Bill count becomes the number of candidate templates, so with at least one template the
        // error check below fires whenever result holds any entry.
        result.setBillCount(allTemplate.size());
        // In single mode the plugin's save button handler runs through a synthetic click before
        // anything is submitted, so the report data is saved first; batch mode skips this.
        if (!commitall) {
            ItemClickEvent event = new ItemClickEvent(this, "btn_save", "donothing");
            this.formPlugin.itemClick(event);
        }
        // Templates with existing bills are dropped before the error check.
        fixTemplates.removeAll(removed);
        // Any entry in result, warning or error, cancels the whole submission: fixTemplates is
        // emptied, the result is shown and an operation log entry lists all messages joined by
        // commas. Example: a batch of four templates where one already has an approved bill yields
        // one warning, so none of the four is submitted.
        if (result.getBillCount() > 0 && result.getAllErrorInfo().size() > 0) {
            fixTemplates.clear();
            this.formView.showOperationResult(result);
            String opName = ResManager.loadKDString("批量提交", "CommitCommand_16", "epm-eb-budget");
            List<String> errInfo = new ArrayList<>(result.getAllErrorInfo().size());
            for (OperateErrorInfo operateErrorInfo : result.getAllErrorInfo()) {
                errInfo.add(operateErrorInfo.getMessage());
            }
            String opDescription = ResManager.loadResFormat("提交失败:%1", "CommitCommand_17", "epm-eb-budget",
                    String.join(",", errInfo));

            OperationLogUtil.log(this.formView.getFormShowParameter().getAppId(),
                    this.formView.getFormShowParameter().getFormId(),
                    opName, opDescription);
        }

        // Reached with templates left only when result is empty or the bill count is zero.
        if (fixTemplates.size() > 0) {
            commitCurrReport(fixTemplates, result, templateTaskProcessId);
        }
    }

    /**
     * Scope value attached to every member pair put into the dimension ranges; it is a non-final
     * static, so changing it affects all instances.
     */
    private static int INCLUDE_SELF_AND_CHILDREN = 50;

    /**
     * Builds the integers from start to end, both inclusive: range(2, 4) gives [2, 3, 4], and a
     * start greater than end gives an empty list.
     */
    ArrayList<Integer> range(int start, int end) {
        ArrayList<Integer> res = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            res.add(i);
        }
        return res;
    }

    /**
     * Builds the approval bill from the values execute cached and from the form's scenario and
     * currency, and gathers each template's page dimension members. It then applies the base
     * dimension overrides and opens the range dialog.
     */
    private void commitCurrReport(List<Long> fixTemplates, OperationResult result, Map<Long, Long> templateTaskProcessId) {
        Map<String, String> templateName = new HashMap<>();
        //生成审批单
        ApproveBill currReportInfo = new ApproveBill();
        // The model id must be in the page cache under KEY_MODEL_ID; Long.valueOf throws when it
        // is missing or not numeric.
        Long modelId = Long.valueOf(pageCache.get("KEY_MODEL_ID"));
        String current_org = this.pageCache.get(CURRENT_ORG);
        // A blank current org ends the call with no dialog and no message.
        if (current_org == null || current_org.trim().length() == 0) return;

        currReportInfo.setModelId(modelId);
        currReportInfo.setEbOrgId(Long.parseLong(current_org));
        currReportInfo.setCreateOrgId(Long.parseLong(current_org));
        String yearNumber = this.pageCache.get(CURRENT_YEAR);
        String versionNumber = this.pageCache.get(CURRENT_VERSION_NUMBER);
        String periodNumber = this.pageCache.get(CURRENT_PERIOD);
        // Begin and end of year and of period are the same single cached number, so the bill
        // covers one year and one period.
        currReportInfo.setDimYearBegin(yearNumber);
        currReportInfo.setDimYearEnd(yearNumber);
        currReportInfo.setDimVersion(versionNumber);
        currReportInfo.setDimVersionID(this.pageCache.get(CURRENT_VERSION_ID));
        currReportInfo.setDimPeriodBegin(periodNumber);
        currReportInfo.setDimPeriodEnd(periodNumber);
        currReportInfo.setTemplateTaskProcessId(templateTaskProcessId);
        // Scenario and currency ids are read from the form's model fields rather than from the
        // page cache, in both modes.
        currReportInfo.setDimScenarioID(((DynamicObject) this.formView.getModel().getValue("scenario")).getLong("id"));
        currReportInfo.setDimCurrencyID(((DynamicObject) this.formView.getModel().getValue("currency")).getLong("id"));

        //准备一些基础维度的时间用于赋值操作
        Map<String, List<String>> variNum = new HashMap<>();
        //年度
        variNum.put(SysDimensionEnum.Year.getNumber(), Collections.singletonList(yearNumber));

        //版本
        variNum.put(SysDimensionEnum.Version.getNumber(), Collections.singletonList(versionNumber));

        //期间
        variNum.put(SysDimensionEnum.Period.getNumber(), Collections.singletonList(periodNumber));
        // 拼接真实维度
        Map<Long, Map<String, List<Pair<String, Integer>>>> templateDimMap = new HashMap<>(16);
        // Each template is loaded from its entity and contributes its name and one member list per
        // page dimension, keyed by dimension number.
        fixTemplates.forEach(templateId -> {
            Map<String, List<Pair<String, Integer>>> dimCollect = new HashMap<>();
            TemplateModel templateModel = loadTemplateById(templateId);
            templateName.put(templateId.toString(), templateModel.getName());
            templateModel.getPageDimensionEntries().forEach(view -> {
                String dimKey = view.getDimension().getNumber();
                // The Entity dimension, matched case-insensitively, ignores the template's own
                // members and takes the members returned for the current org with the value 50;
                // every member number is paired with INCLUDE_SELF_AND_CHILDREN.
                if (dimKey.equalsIgnoreCase("Entity")) {
                    dimCollect.put(view.getDimension().getNumber(), new ArrayList<>(new HashSet<>(ApproveCommon.getListMemberByID(
                            modelId, view.getDimension().getNumber(), Long.valueOf(Long.parseLong(this.pageCache.get(CURRENT_ORG))), 50)
                            .stream()
                            .map(k -> Pair.onePair(k.getString("number"), INCLUDE_SELF_AND_CHILDREN))
                            .collect(Collectors.toList()))));
                } else {
                    // Other dimensions expand each configured member with its own scope, flatten
                    // the results and pair every number with INCLUDE_SELF_AND_CHILDREN; the list
                    // passes through a HashSet, so its order is not kept.
                    dimCollect.put(view.getDimension().getNumber(), new ArrayList<>(
                            new HashSet<>(
                                    view.getMembers().stream()
                                            .map(p -> ApproveCommon.getListMember(modelId, view.getDimension().getNumber(), p.getNumber(), p.getScope()))
                                            .flatMap(Collection::stream)
                                            .map(k -> Pair.onePair(k.getString("number"), INCLUDE_SELF_AND_CHILDREN))
                                            .collect(Collectors.toList()))));

                }

            });
            templateDimMap.put(templateId, dimCollect);

        });
        currReportInfo.setTemplateDimMapWithScope(templateDimMap);

        //检查完成之后对于一些基础维度的赋值操作
        dealWithBaseVariable(currReportInfo, variNum);

        // The map holds one entry per template, so it is empty only when fixTemplates was empty.
        if (templateDimMap.size() > 0) {
            //弹出框
            showDimRangeSelect(Long.toString(modelId), currReportInfo, templateName, result, templateTaskProcessId);
        } else {
            this.formView.showMessage(ResManager.loadKDString("请选择动态报表或者编制中的固定报表",
                    "CommitCommand_15", "epm-eb-budget"));
        }
    }

    /**
     * 对于一些基础维度的处理
     */
    private void dealWithBaseVariable(ApproveBill currReportInfo, Map<String, List<String>> variNum) {
        // For each template, the Year, Version and Period dimensions are replaced by the single
        // cached number paired with INCLUDE_SELF_AND_CHILDREN, but only when the template has
        // them; missing ones are not added. Example: a template with Year and Entity gets Year set
        // to one pair holding the cached year number, keeps Entity unchanged and gets no Period
        // entry.
        Map<Long, Map<String, List<Pair<String, Integer>>>> templateDimMapWithScope = currReportInfo.getTemplateDimMapWithScope();
        for (Map.Entry<Long, Map<String, List<Pair<String, Integer>>>> e : templateDimMapWithScope.entrySet()) {
            Map<String, List<Pair<String, Integer>>> dimInfo = e.getValue();
            for (Map.Entry<String, List<String>> entry : variNum.entrySet()) {
                String vari = entry.getKey();
                if (dimInfo.containsKey(vari)) {
                    dimInfo.put(vari, entry.getValue().stream().map(p -> Pair.onePair(p, INCLUDE_SELF_AND_CHILDREN)).collect(Collectors.toList()));
                }
            }

            // For AuditTrail, the members ADJE, CWP, ManualJournal and AutoJournal are removed by
            // number; this list is the ArrayList built in commitCurrReport, so it can be changed
            // in place.
            if (dimInfo.containsKey(SysDimensionEnum.AuditTrail.getNumber())) {
                dimInfo.get(SysDimensionEnum.AuditTrail.getNumber()).removeIf(p -> Arrays.asList("ADJE", "CWP", "ManualJournal", "AutoJournal").contains(p.p1));
            }
        }
    }

    /**
     * 展示维度范围选择界面
     */
    private void showDimRangeSelect(String modelId, ApproveBill currReportInfo, Map<String, String> templateName, OperationResult result, Map<Long, Long> templateTaskProcessId) {

        // Opens the dimension range dialog modally, passing the model id and template names as
        // they are, and the bill, result and template-to-report map in serialized form.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_dimrangeselect");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("modelId", modelId);
        parameter.setCustomParam("templateName", templateName);
        parameter.setCustomParam("currReportInfo", ObjectSerialUtil.toByteSerialized(currReportInfo));
        parameter.setCustomParam("result", ObjectSerialUtil.toByteSerialized(result));
        parameter.setCustomParam("templateTaskProcessId", ObjectSerialUtil.toByteSerialized(templateTaskProcessId));

        // Closing the dialog is reported to the form plugin under DIM_FORM_CLOSE, not to this
        // command.
        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, DIM_FORM_CLOSE);
        parameter.setCloseCallBack(closeCallBack);
        this.formView.showForm(parameter);
    }

    /**
     * Reads the template record from eb_templateentity_bg by id and converts it into a
     * TemplateModel; being protected, it can be overridden by a subclass.
     */
    protected TemplateModel loadTemplateById(long templateId) {
        DynamicObject dyna = BusinessDataReader.loadSingle(templateId, EntityMetadataCache.getDataEntityType("eb_templateentity_bg"));
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dyna);
        return template;
    }
}
