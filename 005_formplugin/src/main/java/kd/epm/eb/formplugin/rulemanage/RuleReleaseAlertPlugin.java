/*
 * getAlert parses the alert JSON fresh on each call from the parameter keyed by the pojo class
 * name. afterCreateNewData shows the message and hides both buttons when the alert is read-only.
 * click returns the clicked button's key as JSON to the opener and closes.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.RuleReleaseAlertPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 规则发布确认提示（RuleReleaseAlertUtils 打开）：显示提示信息；确认发布（或发布并执行）时把所选的操作返回给发布页面，只读时只能查看
 */
public class RuleReleaseAlertPlugin extends AbstractFormPlugin {

    private static final String btn_release = "btn_release";
    private static final String btn_release_and_execute = "btn_release_and_execute";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(btn_release, btn_release_and_execute);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        RuleReleaseAlertPojo alert = getAlert();
        this.getModel().setValue("message", alert.getMessageString());
        if (Boolean.TRUE.equals(alert.getReadOnlyBoolean())) {
            // Hiding the buttons is only visual; click checks the flag again.
            this.getView().setVisible(false, btn_release, btn_release_and_execute);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 只读时不能确认发布
        if (Boolean.TRUE.equals(getAlert().getReadOnlyBoolean())) {
            return;
        }
        ReturnDataToParentPojo returnData = new ReturnDataToParentPojo();
        // Only the two release buttons have listeners, so the opener gets one of their keys and
        // can tell plain release from release-and-execute.
        returnData.setTypeString(((Control) evt.getSource()).getKey());
        this.getView().returnDataToParent(JsonUtils.getJsonString(returnData));
        this.getView().close();
    }

    private RuleReleaseAlertPojo getAlert() {
        String json = (String) this.getView().getFormShowParameter().getCustomParam(RuleReleaseAlertPojo.class.getName());
        return JsonUtils.readValue(json, RuleReleaseAlertPojo.class);
    }
}
