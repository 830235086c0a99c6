package kd.epm.eb.formplugin.multiSelOne;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The dialog that lets the user pick one of several items. The items (key to label) and the
 * title are passed as parameters; the key picked comes back to the opener under "multiSelOne".
 */
public class MultiSelOneFormPlugin {

    public static final String FORM_ID = "eb_multiselone";

    public static final String CALLBACK_ID = "multiSelOne";

    public static FormShowParameter getMultiSelOneFormShowPram(AbstractFormPlugin plugin, Map<String, String> items, String title) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("items", SerializationUtils.toJsonString(items));
        showParameter.setCustomParam("title", title);
        showParameter.setCaption(title);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, CALLBACK_ID));
        return showParameter;
    }
}
