package kd.epm.eb.formplugin.examine;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.examine.bo.ExamineBaseInfo;
import kd.epm.eb.common.utils.ObjectSerialUtil;

/**
 * The base info dialog of an examine check (eb_examine_base_info). Its openers (the check list's add, the check's
 * base info button) pass the check's base info serialized ("examineBaseInfo") and read back, on its close, the info
 * serialized again with the number, name, dimension, status, influence and explanation the user filled in.
 */
public class ExamineBaseInfoPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ExamineBaseInfo info = getBaseInfo();
        getModel().setValue("number", info.getNumber());
        getModel().setValue("name", info.getName());
        getModel().setValue("maindimension", info.getMainDimension());
        getModel().setValue("status", info.getStatus());
        getModel().setValue("checkinfluence", info.getCheckInfluence());
        getModel().setValue("explain", info.getExplain());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            ExamineBaseInfo info = getBaseInfo();
            info.setNumber((String) getModel().getValue("number"));
            info.setName((String) getModel().getValue("name"));
            info.setMainDimension((String) getModel().getValue("maindimension"));
            info.setStatus((String) getModel().getValue("status"));
            info.setCheckInfluence((String) getModel().getValue("checkinfluence"));
            info.setExplain((String) getModel().getValue("explain"));
            getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(info));
            getView().close();
        }
    }

    private ExamineBaseInfo getBaseInfo() {
        return ObjectSerialUtil.deSerializedBytes((String) getView().getFormShowParameter().getCustomParam("examineBaseInfo"));
    }
}
