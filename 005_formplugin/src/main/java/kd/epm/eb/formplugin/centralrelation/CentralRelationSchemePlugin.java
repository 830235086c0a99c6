/*
 * Handles creating or editing a central relation scheme opened from another form. Custom show
 * parameters preset the range and the entity, and in edit mode also a default name and number.
 * Before any operation the number rule and a non-blank name are checked. A save is also refused
 * when another scheme of the same model already uses the number. After a successful save the
 * parent is notified, a log entry is written, and the first saved id is returned before the form
 * closes.
 */
package kd.epm.eb.formplugin.centralrelation;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 归口关系方案
 */
public class CentralRelationSchemePlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {

        presetData();

    }

    private void presetData() {

        FormShowParameter formShowParameter = getView().getFormShowParameter();

        String openType = (String) formShowParameter.getCustomParam("openType");

        Long centralRange = (Long) formShowParameter.getCustomParam("centralrange");

        Long entity = (Long) formShowParameter.getCustomParam("entity");

        Long model = (Long) formShowParameter.getCustomParam("model");

        // In edit mode the name and number are filled with defaults, the number coming from the
        // service for this model and entity.
        if ("edit".equals(openType)) {

            String defaultNumber = CentralRelationService.getInstance().getDefaultRelSchemeNumber(model, entity);
            getModel().setValue("name", ResManager.loadKDString("默认归口关系方案", "CentralRelationSettingPlugin_7", "epm-eb-formplugin"));
            getModel().setValue("number", defaultNumber);

        }

        getModel().setValue("centralrange", centralRange);
        getModel().setValue("entity", entity);


    }


    @Override
    public Long getModelId() {
        return (Long) getView().getFormShowParameter().getCustomParam("model");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        FormOperate formOperate = (FormOperate) args.getSource();

        String opType = formOperate.getType();

        DynamicObject dataEntity = getModel().getDataEntity();

        String number = dataEntity.getString("number");

        String name = dataEntity.getString("name");

        // Non-empty text from checkNumberRule is the error message to show. These checks run for
        // every operation, not only save.
        String numberError = NumberCheckUtils.checkNumberRule(number);
        if (StringUtils.isNotEmpty(numberError)) {
            getView().showTipNotification(numberError);
            args.setCancel(true);
            return;
        }


        if (name == null || StringUtils.isEmpty(name.trim())) {
            getView().showTipNotification(ResManager.loadKDString("方案名称不能为空", "CentralRelationSettingPlugin_33", "epm-eb-formplugin"));
            args.setCancel(true);
            return;
        }


        if ("save".equals(opType)) {

            // Uniqueness is limited to the model reached through the scheme's range, so the same
            // number may exist in another model.
            QFilter qFilter = new QFilter("centralrange.model", "=", getModelId()).and("number", "=", number);

            Object id = getModel().getValue("id");

            // When a stored scheme is saved again its own record is excluded, so keeping the same
            // number passes.
            if (IDUtils.isNotNull(IDUtils.toLong(id))) {
                qFilter.and("id", "!=", id);
            }

            boolean exists = QueryServiceHelper.exists("eb_centralrelscheme", qFilter.toArray());

            if (exists) {

                getView().showTipNotification(ResManager.loadKDString("同一体系下归口关系方案编码不能相同。", "CentralRelationSettingPlugin_31", "epm-eb-formplugin"));
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey) && !args.getOperationResult().getSuccessPkIds().isEmpty()) {
            this.getView().getParentView()
                    .showSuccessNotification(ResManager.loadKDString("保存成功。", "CentralRelationSettingPlugin_15", "epm-eb-formplugin"));
            this.writeLog(ResManager.loadKDString("保存", "CentralRangePlugin_14", "epm-eb-formplugin"),
                    ResManager.loadKDString("归口关系方案保存成功", "CentralRangePlugin_18", "epm-eb-formplugin"));

            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            // Only the first saved id goes back to the parent, whose view shows the success
            // message after this form closes.
            getView().returnDataToParent(successPkIds.get(0));
            getView().close();
        }


    }
}
