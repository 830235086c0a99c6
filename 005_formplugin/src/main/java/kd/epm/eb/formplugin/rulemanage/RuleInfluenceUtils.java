package kd.epm.eb.formplugin.rulemanage;

import kd.bos.form.IFormView;
import kd.epm.eb.common.pojo.RuleInfluenceModelPojo;

public class RuleInfluenceUtils {

    public static void open(IFormView view, RuleInfluenceModelPojo ruleInfluenceModelPojo) {
        // GAP: body to write
    }
}
