package kd.epm.eb.common.pojo.examine;

import kd.epm.eb.common.model.DynamicInfoCollection;

public class ExamineFormulaInfo {

    public void setTemplateId(long templateId) {
        // GAP: body to write
    }

    public void setDynamicInfoCollection(DynamicInfoCollection membInfo) {
        // GAP: body to write
    }
}
