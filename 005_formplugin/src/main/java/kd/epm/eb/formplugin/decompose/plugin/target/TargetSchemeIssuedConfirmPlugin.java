package kd.epm.eb.formplugin.decompose.plugin.target;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.target.service.TargetSchemeService;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.TargetSchemeRecordStatusEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * The issue confirmation of a target scheme record (bgm_targetissuedconfirm, opened by TargetSchemeRecordAddPlugin with
 * the record, its model, data set and business models). On OK the record's targets are issued into a decomposition
 * scheme, started ("1", executetype 1) or stored ("2"), the record is marked issued and the choice goes back to the
 * record page, which reads it.
 */
public class TargetSchemeIssuedConfirmPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        long recordId = IDUtils.toLong(parameter.getCustomParam("recordId"));
        String type = "1".equals(this.getModel().getValue("executetype")) ? "1" : "2";
        TargetSchemeService service = TargetSchemeService.getInstance();
        service.executeTargetSchemeToDecompose(recordId, service.getSrcOlap(recordId), IDUtils.toLong(parameter.getCustomParam("modelId")),
                IDUtils.toLong(parameter.getCustomParam("bizModelId")), IDUtils.toLong(parameter.getCustomParam("srcBizCtrlId")),
                IDUtils.toLong(parameter.getCustomParam("tarBizCtrlId")),
                "1".equals(type) ? DecomposeSchemeStatus.START.getNumber() : DecomposeSchemeStatus.SAVE.getNumber());
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, "bgm_targetschemerecord");
        record.set("status", TargetSchemeRecordStatusEnum.ISSUED.getValue());
        SaveServiceHelper.save(new DynamicObject[] {record});
        this.getView().returnDataToParent(type);
        this.getView().close();
    }
}
