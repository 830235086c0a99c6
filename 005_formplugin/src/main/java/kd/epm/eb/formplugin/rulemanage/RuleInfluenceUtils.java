/*
 * Opens the influence-range form as a modal child of the given view, handing it the rule influence
 * data as a JSON custom parameter keyed by the pojo's class name.
 */
package kd.epm.eb.formplugin.rulemanage;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.RuleInfluenceModelPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 规则发布的影响范围查看
 */
public class RuleInfluenceUtils {

    /** 影响范围查看的表单 */
    public static final String eb_rule_influence = "eb_rule_influence";

    private RuleInfluenceUtils() {
    }

    public static void open(IFormView view, RuleInfluenceModelPojo ruleInfluenceModelPojo) {
        // A null view or pojo opens nothing, since there is no parent page and no data to show.
        if (view == null || ruleInfluenceModelPojo == null) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(eb_rule_influence);
        showParameter.setParentPageId(view.getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(RuleInfluenceModelPojo.class.getName(), JsonUtils.getJsonString(ruleInfluenceModelPojo));
        view.showForm(showParameter);
    }
}
