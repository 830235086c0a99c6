/*
 * Gives canvas reports a static shortcut to a template's model and its serialized sheet content.
 */
package kd.epm.eb.formplugin.analysiscanvas.report;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 画布报表的辅助方法
 */
public interface IReportHelper {

    /**
     * 模板的模型和表格内容
     *
     * @param temId 模板 id
     * @return 模板模型和表格序列化内容；模板不存在时为 null
     */
    static Pair<ITemplateModel, String> getTemplateModel(String temId) {
        // Delegates the whole lookup to TemplateModelHelper, keyed by the template id.
        return TemplateModelHelper.getTemplateModel(temId);
    }
}
