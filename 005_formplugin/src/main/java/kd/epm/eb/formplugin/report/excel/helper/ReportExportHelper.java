package kd.epm.eb.formplugin.report.excel.helper;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

public class ReportExportHelper {

    public static ReportExportHelper getInstance() {
        // GAP: body to write
        return null;
    }

    public Map<String, List<Member>> getDimSelectMembersMap(Object view, Long modelId, ProcessTypeEnum processType, Long processId, IModelCacheHelper modelCacheHelper, ITemplateModel templateModel, Long templateId) {
        // GAP: body to write
        return null;
    }

    public Map<String, String> getDimMemberNumberMap(Object value, Map allPageDimMemberMap, Map defaultDimensionNumberIdMap, Long modelId, Long value2, ProcessTypeEnum processType, Long value3, Long value4, Long templateId, String value5) {
        // GAP: body to write
        return null;
    }

    public ITemplateModel getTemplateModel(Long templateId) {
        // GAP: body to write
        return null;
    }

    public Map<String, Long> getDefaultDimMemberIdMap(Map map, IModelCacheHelper modelCacheHelper, ITemplateModel templateModel) {
        // GAP: body to write
        return null;
    }

    public List<IPageDimensionEntry> sortPageDimList(List pagemembentry) {
        // GAP: body to write
        return null;
    }

    public Map<String, String> sortPageDimMap(Map defaultDimMemberMap, List pagemembentry) {
        // GAP: body to write
        return null;
    }
}
