/*
 * Static helpers for the approval flow. One resets a single report process back to temp-save. The
 * others run a commit confirmation that honours a per-model, per-user "do not prompt again" record
 * in eb_userselnotprompt. doEntityCommitClick reads that record through isNoAgainPrompt, and
 * saveUserSelNotPrompt writes it from the data returned by the prompt dialog.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 处理审核流的工具类
 */
public class ApproveBillUtil {
    /**
     * 将对应报表的状态更新为暂存
     *
     * @param modelId 模型id
     * @param processId 流程id
     * @param entityViewId 视图id
     */
    public static void updateReportStatus(Long modelId, Long processId, Long entityViewId) {
        QFilter qFilter = new QFilter("id", "=", processId);

        // Reads the dimensions of one report process by id; an unknown id changes nothing.
        DynamicObject process = QueryServiceHelper.queryOne("eb_reportprocess",
            "template,entity,period,dataType,version", qFilter.toArray());
        if (process != null) {
            Set<Long> templateIdSet = new HashSet<>();
            templateIdSet.add(process.getLong("template"));

            // The request covers only that process's template, entity, period, data type and
            // version, passes 0 for the eighth argument, and targets TEMPSAVE.
            UpdateRptProcessStatusRequest updateRptProcessStatusRequest =
                new UpdateRptProcessStatusRequest(modelId, entityViewId, templateIdSet,
                    process.getLong("entity"), process.getLong("period"), process.getLong("dataType"),
                    process.getLong("version"), (long)0, BgTaskStateEnum.TEMPSAVE);
            ReportProcessAggService.getInstance().updateReportProcessStatus(updateRptProcessStatusRequest);
        }
    }

    /**
     * 根据“实体版本提交时不再提示”参数，提交时不弹框/仍弹框
     *
     * @param rptTemps 待提交数据
     * @param formPlugin 插件
     * @param formView 提示页面，会调用回调
     * @param pageCache 提交缓存
     * @param modelId model
     * @param userId user
     */
    public static void doEntityCommitClick(Collection<ApproveBillRptTemp> rptTemps,
        IBgTaskExecutePlugin formPlugin, IFormView formView, IPageCache pageCache, Long modelId, Long userId,
        String tip, String key) {
        // Returns silently when any required argument is missing. An empty rptTemps also shows no
        // dialog.
        if (formPlugin == null || formView == null || pageCache == null || IDUtils.isEmptyLong(modelId)
            || IDUtils.isEmptyLong(userId)) {
            return;
        }
        if (CollectionUtils.isNotEmpty(rptTemps)) {
            // 是否有未编制：有，继续讨论提示信息，无，直接弹框
            boolean hasUnPrepared = rptTemps.stream().anyMatch(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus()));
            boolean noAgainPrompt = isNoAgainPrompt(modelId, userId);
            // 实体版本提交时是否提示未编制报表
            boolean isUnWeaveReportConfirm = ControlParamsSettingUtil.getUnWeaveReportConfirm(modelId);
            // The special dialog appears only when all three hold: an unprepared report exists,
            // the user has not opted out, and the model setting asks for the prompt. Example: a
            // user who opted out gets the plain YesNo confirm, answered under key.
            if (hasUnPrepared && !noAgainPrompt && isUnWeaveReportConfirm) {
                // 有未编制报表且需要提示时，弹出不再提示确认框
                List<ApproveBillRptTemp> unPreparedList = rptTemps.stream()
                    .filter(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus())).collect(
                        Collectors.toList());
                CommitCommandUtil.showNotPromptConfirmWithCloseCallBack(unPreparedList, formView,
                    "eb_notprompt_confirm", formPlugin, tip, "orgcommit_notpromptconfirm");
            } else {
                formView.showConfirm(tip, MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(key));
            }
        }
    }

    /**
     * 根据模型和用户判断是否不再提示
     *
     * @param modelId 模型
     * @param userId 用户
     * @return boolean
     */
    public static boolean isNoAgainPrompt(Long modelId, Long userId) {
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(userId)) {
            return false;
        }
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter userQf = new QFilter("user", "=", userId);
        QFilter noAgainPromptQf = new QFilter("noagainprompt", "=", true);
        // True only when a row for this model and user exists with noagainprompt set.
        return QueryServiceHelper.exists("eb_userselnotprompt",
            new QFilter[] {modelQf, userQf, noAgainPromptQf});
    }

    /**
     * 保存用户选择
     *
     * @param returnDataMap 返回值
     * @param modelId model
     * @param userId user
     */
    public static void saveUserSelNotPrompt(Map<String, Object> returnDataMap, Long modelId, Long userId) {
        if (returnDataMap == null || IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(userId)) return;

        Boolean noAgainPrompt = (Boolean)returnDataMap.get("noagainprompt");
        String result = (String)returnDataMap.get("result");
        // 下次提交是否询问
        if (noAgainPrompt && "true".equals(result)) {
            // 不再提示，下次不弹框
            QFilter modelQf = new QFilter("model", "=", modelId);
            QFilter userQf = new QFilter("user", "=", userId);
            // Existing rows for the model and user are deleted first, so exactly one opted-out row
            // remains after the save.
            DeleteServiceHelper.delete("eb_userselnotprompt", new QFilter[] {modelQf, userQf});
            DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("eb_userselnotprompt");
            newObj.set("model", modelId);
            newObj.set("user", userId);
            newObj.set("noagainprompt", true);
            SaveServiceHelper.save(new DynamicObject[] {newObj});
        }
    }

}
