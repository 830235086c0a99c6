package kd.epm.eb.formplugin.rollingbudget;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.utils.RollBudgetServiceHelper;

/**
 * The roll configuration page (eb_rollconfig): its init button opens the init (eb_rollinit) with the configuration's
 * values, the parameters the init reads from its opener (EbRollInitV2Plugin.afterCreateNewData): the model, start
 * period, source data type and version, the rolling data type of the start period, the rolling and actual versions,
 * the configuration and its templates.
 */
public class EbRollConfigPlugin extends AbstractFormPlugin {

    private static final String BTN_INIT = "btn_init";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (!BTN_INIT.equals(evt.getItemKey())) {
            return;
        }
        DynamicObject config = this.getModel().getDataEntity();
        Long modelId = id(config, "model");
        DynamicObject start = config.getDynamicObject("startdate");
        DynamicObject rollDataType = RollBudgetServiceHelper.getInstance().getDataType(modelId, start.getString("number"));
        List<Long> templateIds = new ArrayList<>(RollBudgetServiceHelper.getInstance().queryTemplateById((Long) config.getPkValue(), modelId));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_rollinit");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("model", modelId);
        param.setCustomParam("startdate", start.getLong("id"));
        param.setCustomParam("datatype", id(config, "datatype"));
        param.setCustomParam("version", id(config, "version"));
        param.setCustomParam("trgdatatype", rollDataType == null ? null : rollDataType.getLong("id"));
        param.setCustomParam("rollversion", id(config, "rollversion"));
        param.setCustomParam("actversion", id(config, "actversion"));
        param.setCustomParam("id", config.getPkValue());
        param.setCustomParam("rollConfigNumber", config.getString("number"));
        param.setCustomParam("rollConfigId", config.getPkValue());
        param.setCustomParam("rolltemplateIds", SerializationUtils.serializeToBase64(templateIds));
        this.getView().showForm(param);
    }

    private static Long id(DynamicObject config, String field) {
        DynamicObject value = config.getDynamicObject(field);
        return value == null ? null : value.getLong("id");
    }
}
