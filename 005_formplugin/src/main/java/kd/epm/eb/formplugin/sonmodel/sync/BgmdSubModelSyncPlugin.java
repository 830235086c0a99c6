package kd.epm.eb.formplugin.sonmodel.sync;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * The sync dialog of the main/sub model list (bgmd_submodelsync): on OK it returns to the list what the list reads back,
 * the main model's id and the sub model's number (from the sub model to main model map the list passes serialized), the
 * type of the sync and the ticked options.
 */
public class BgmdSubModelSyncPlugin extends AbstractFormPlugin {

    private static final String[] OPTIONS = {"syncAdd", "syncDelete", "syncModify", "syncBizRule", "syncExamine", "syncTemplate"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String idMap = (String) getView().getFormShowParameter().getCustomParam("subMainModelIdMap");
        Map<Long, Long> subMainModelIdMap = (Map<Long, Long>) SerializationUtils.deSerializeFromBase64(idMap);
        Map<String, Object> returnData = new HashMap<>(16);
        for (Map.Entry<Long, Long> subMain : subMainModelIdMap.entrySet()) {
            DynamicObject subModel = QueryServiceHelper.queryOne("epm_model", "shownumber", new QFilter("id", "=", subMain.getKey()).toArray());
            returnData.put("subModelNumber", subModel == null ? null : subModel.getString("shownumber"));
            returnData.put("mainModelId", subMain.getValue());
        }
        returnData.put("type", getModel().getValue("type"));
        for (String option : OPTIONS) {
            returnData.put(option, getModel().getValue(option));
        }
        getView().returnDataToParent(returnData);
        getView().close();
    }
}
