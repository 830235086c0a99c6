/*
 * Drives the edit form for a configuration setting record, with extra handling for the record
 * numbered CM006. When that record's data is bound, the plugin asks whether the model's cube has
 * dynamic computing enabled; if not, it forces the config value to 0 and locks the field. After a
 * successful save, it reloads the saved row and caches its model, number and config flag. For
 * CM006 it then pushes the saved flag to the model's dynamic computing state.
 */
package kd.epm.eb.budget.formplugin.config;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.budget.formplugin.AbstractBaseBasicPlugIn;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.ebBusiness.olap.dynamic.DynamicOlapHelper;
import kd.epm.eb.ebBusiness.serviceHelper.ConfigServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.DynamicComputingServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

public class ConfigEditPlugin extends AbstractBaseBasicPlugIn {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnsave");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The number check ignores case, so "cm006" also matches.
        if (this.getValue("number").toString().equalsIgnoreCase("CM006")) {
            // The model is loaded by the form's model id, and only its number is read, because the
            // cube check is keyed by model number.
            DynamicObject model = BusinessDataServiceHelper.loadSingle(
                    this.getModelId(),
                    "epm_model",
                    "number");
            boolean isDy = OlapServiceHelper.checkCubeIsEnableDynamic(model.getString("number"));
            if (!isDy) {
                // Setting config to 0 before disabling the field means a later save cannot switch
                // dynamic computing on for a cube that does not support it.
                this.getModel().setValue("config", 0);
                this.getView().setEnable(Boolean.FALSE, "config");
                this.getView()
                        .showTipNotification(ResManager.loadKDString("当前体系关联的OLAP服务没有配置动态计算，请联系系统管理员。", "ConfigEditPlugin_0", "epm-eb-budget"));
            }

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        switch (c.getKey().toLowerCase()) {
            case "btnsave":
                // CM006 dynamic computing is applied in afterDoOperation, once the save succeeds.
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        if (isSuccess && "save".equals(e.getOperateKey())) {
            // Only the first successful primary key is used, so this assumes one record is saved
            // per operation.
            QFBuilder qfBuilder = new QFBuilder("id", "=", e.getOperationResult().getSuccessPkIds().get(0));
            // Reloading from storage makes the cache reflect the persisted config, model and
            // number, not the form's unsaved state.
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("eb_configsetting", "config,model,number", qfBuilder.toArray());
            ConfigServiceHelper.cacheIt(dy.getLong("model.id"), dy.getString("number"), dy.getBoolean("config"));
            // For CM006, enabling ("1") first locks the model for upgrade and then turns
            // dynamic computing on; any other value turns it off. This runs only after a
            // successful save.
            if (this.getValue("number").toString().equalsIgnoreCase("CM006")) {
                // Here the model comes from the form's model field, not from getModelId() as in
                // afterBindData.
                DynamicObject modelObj = (DynamicObject) this.getValue("model");
                long modelId = modelObj.getLong("id");
                if (this.getValue("config").toString().equalsIgnoreCase("1")) {
                    DynamicComputingServiceHelper.lockUpgradeModel(modelObj.getLong("id"));
                    DynamicOlapHelper.setDynamicModel(modelId, null, true);
                } else {
                    DynamicOlapHelper.setDynamicModel(modelId, null, false);
                }
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }


}
