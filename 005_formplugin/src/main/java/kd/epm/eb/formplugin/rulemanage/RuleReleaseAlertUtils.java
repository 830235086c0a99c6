/*
 * Opens the release confirmation form as a 600 by 400 pixel modal child of the given view, sending
 * the alert data as JSON and registering the given close callback on it.
 */
package kd.epm.eb.formplugin.rulemanage;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.epm.eb.common.pojo.RuleReleaseAlertPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 规则发布前的确认提示（数据放大情况）；只读时只能查看不能确认发布
 */
public class RuleReleaseAlertUtils {

    /** 发布确认提示的表单 */
    public static final String eb_rule_release_alert = "eb_rule_release_alert";

    private RuleReleaseAlertUtils() {
    }

    public static void open(IFormView view, RuleReleaseAlertPojo ruleReleaseAlertPojo, CloseCallBack closeCallBack) {
        // Nothing opens when the view or the alert data is null, so in that case the close
        // callback never fires.
        if (view == null || ruleReleaseAlertPojo == null) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(eb_rule_release_alert);
        showParameter.setParentPageId(view.getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("600px");
        styleCss.setHeight("400px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // A blank page title leaves the form's own caption in place.
        if (StringUtils.isNotBlank(ruleReleaseAlertPojo.getPageTitleString())) {
            showParameter.setCaption(ruleReleaseAlertPojo.getPageTitleString());
        }
        showParameter.setCustomParam(RuleReleaseAlertPojo.class.getName(), JsonUtils.getJsonString(ruleReleaseAlertPojo));
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}
