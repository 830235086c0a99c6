package kd.epm.eb.formplugin.rulemanage;

import java.util.List;
import kd.bos.form.CloseCallBack;
import kd.epm.eb.common.pojo.RuleReleasePojo;

public class RuleReleaseUtils {

    public static void openRuleReleasePlugin(Object view, Object value, CloseCallBack closeCallBack) {
        // GAP: body to write
    }

    public static RuleReleasePojo getRuleReleasePojo(List list) {
        // GAP: body to write
        return null;
    }
}
