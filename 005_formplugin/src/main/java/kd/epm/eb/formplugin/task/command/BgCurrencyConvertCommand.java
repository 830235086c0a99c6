/*
 * Runs a currency conversion for the report shown on a budget task page. doExecute gathers each
 * dimension's member numbers from the spread manager and narrows them by the range of the approval
 * bill tied to the page. It then requires exactly one version before calling the conversion
 * service, either by full range or by entity, depending on the key given at construction.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.currencyConvert.CurrencyConvertException;
import kd.epm.eb.business.currencyConvert.CurrencyConvertServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class BgCurrencyConvertCommand extends BgTaskExecuteCommand {
    /**
     * Selects the conversion mode: only "report" and "entity" start a conversion, and any other
     * value does nothing even when one version is present.
     */
    private String paramKey;

    public BgCurrencyConvertCommand(String paramKey) {
        this.paramKey = paramKey;
    }

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        long modelId = formPlugin.getModelId();
        IEbSpreadManager spreadManager = formPlugin.getReportProcessPlugin().getSpreadManager();
        BgTemplate templateBaseInfo = formPlugin.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo();
        Long datasetId = templateBaseInfo.getDatasetID();
        Map<String, Set<String>> allDimensionWithMembers = spreadManager.getAlldimensionWithMembers();
        // Filtering runs before the version check, so an approval range that narrows the versions
        // to one lets the conversion go ahead.
        allDimensionWithMembers = filterRangeByApproveBill(allDimensionWithMembers, modelId, datasetId);
        Set<String> versionSet = allDimensionWithMembers.get(SysDimensionEnum.Version.getNumber());
        // A missing version dimension, an empty version set or several versions all lead to the
        // exception below.
        if (versionSet != null && versionSet.size() == 1) {
            if ("report".equals(paramKey)) {
                CurrencyConvertServiceImpl.getInstance().executeConvertByRange(modelId, datasetId, templateBaseInfo.getNumber(), allDimensionWithMembers);
            } else if ("entity".equals(paramKey)) {
                // entitySet is null if the map has no entity key, and it is passed on unchanged.
                Set<String> entitySet = allDimensionWithMembers.get(SysDimensionEnum.Entity.getNumber());
                CurrencyConvertServiceImpl.getInstance().executeConvertByEntity(modelId, datasetId, templateBaseInfo.getNumber(), versionSet, entitySet);
            }

        } else {
            throw new CurrencyConvertException(ResManager.loadKDString("报表存在多个版本，不允许折算。", "BgCurrencyConvertCommand_0", "epm-eb-formplugin", new Object[0]));
        }


    }

    private Map<String, Set<String>> filterRangeByApproveBill(Map<String, Set<String>> alldimensionWithMembers, Long modelId, Long datasetId) {
        // formView is inherited state, so it must be set before doExecute runs.
        Long refApproveBillId = ApproveBillHelper.getAppBillIdFromPage(formView);
        // 利用审批流范围改变维度成员
        List<Map<String, List<MemberCondition>>> centralDimRange = ApproveUtils.getInstance().getCentralDimRange(refApproveBillId);
        // With no central range, the input map is returned untouched.
        if (centralDimRange.size() > 0) {
            Map<String, Set<String>> newDimMembers = new HashMap<>(16);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Map<String, Set<String>> entityMembersByRange = ApproveUtils.getInstance().getMembersByRange(centralDimRange, datasetId, modelCacheHelper);
            alldimensionWithMembers.forEach((dimNum, memberNumSet) -> {
                // Dimensions with no range keep the page's members, and others keep the
                // intersection; for example, page {A,B} and range {B,C} give {B}. removeIf edits
                // the range set in place.
                Set<String> memberRange = entityMembersByRange.get(dimNum);
                if (memberRange == null) {
                    newDimMembers.put(dimNum, memberNumSet);
                } else {
                    memberRange.removeIf(member -> !memberNumSet.contains(member));
                    newDimMembers.put(dimNum, memberRange);
                }
            });
            alldimensionWithMembers = newDimMembers;
        }

        return alldimensionWithMembers;
    }

}
