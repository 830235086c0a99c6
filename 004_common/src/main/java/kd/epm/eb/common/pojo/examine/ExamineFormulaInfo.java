package kd.epm.eb.common.pojo.examine;

import kd.epm.eb.common.model.DynamicInfoCollection;

public class ExamineFormulaInfo {

    public void setTemplateId(long templateId) {
        // GAP: body to write
    }

    public void setDynamicInfoCollection(DynamicInfoCollection membInfo) {
        // GAP: body to write
    }

    public DynamicInfoCollection getDynamicInfoCollection() {
        // GAP: body to write
        return null;
    }

    public boolean getTemplateId() {
        // GAP: body to write
        return false;
    }

    public void setTemplateName(String templateName) {
        // GAP: body to write
    }

    public boolean getTemplateName() {
        // GAP: body to write
        return false;
    }
}
