package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;

public class ReportPreparationListHelper {

    public List<ReportProcess> getCurrentEntityAllReportProcess(Long modelId, Long periodId, Long dataTypeId, Long versionId, IModelCacheHelper modelCacheHelper, Long entityViewId, Long schemeId, Long reportProcessId, Long id, Set exportByOrgTemplateIdSet) {
        // GAP: body to write
        return null;
    }

    public Set<Long> getEntityTreeIdSet(Long modelId, Long schemeId, Long dataSetId, Long entityViewId) {
        // GAP: body to write
        return null;
    }

    public Set<Long> getTemplateTreeIdSet(Long modelId, Long schemeId, Long value, Long value2, Set set, Map map) {
        // GAP: body to write
        return null;
    }

    public List<ReportProcess> getCurrentTemplateAllReportProcess(Long modelId, Long currentPeriodId, Long currentDataTypeId, Long currentVersionId, IModelCacheHelper modelCacheHelper, Long currentEntityViewId, Long schemeId, Long schemeAssignId, Long currentTemplateId, Set hasPermEntityIds) {
        // GAP: body to write
        return null;
    }

    public TreeNode getTemplateRootNode(Long modelId) {
        // GAP: body to write
        return null;
    }

    public TreeNode getEntityRootNode(IModelCacheHelper modelCacheHelper) {
        // GAP: body to write
        return null;
    }

    public Set<Long> parseEntityRangeIdSet(IModelCacheHelper modelCacheHelper, Long schemeOrgViewId, long leftCurrentEntityId, int index) {
        // GAP: body to write
        return null;
    }

    public Set<Long> getQuoteTemplateIdSetInPageDim(IModelCacheHelper modelCacheHelper, Long modelId) {
        // GAP: body to write
        return null;
    }

    public Map<Long, Set<Long>> entityIdQuoteInTemplate(Set filterTemplateIds, IModelCacheHelper modelCacheHelper, Long schemeId, Long currentSchemeAssignId, Long schemeOrgViewId, Long modelId) {
        // GAP: body to write
        return null;
    }

    public boolean canAddReportProcess(Map templateEntityRangeMap, Long templateId, Long entityId, Set quoteTemplateIdSetInPageDim, Map entityIdQuoteInTemplate, IModelCacheHelper modelCacheHelper, Long schemeOrgViewId, Map entityRangeCache, TemplateUserQueryResult userTemplatePermDetails) {
        // GAP: body to write
        return false;
    }
}
