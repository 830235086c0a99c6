package kd.epm.eb.formplugin.rulemanage;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.epm.eb.common.pojo.RuleReleaseAlertPojo;

public class RuleReleaseAlertUtils {

    public static void open(IFormView view, RuleReleaseAlertPojo ruleReleaseAlertPojo, CloseCallBack closeCallBack) {
        // GAP: body to write
    }
}
