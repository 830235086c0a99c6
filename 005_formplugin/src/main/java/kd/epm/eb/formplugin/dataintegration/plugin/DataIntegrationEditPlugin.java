/*
 * Completes a data integration scheme right after a successful save: the saved record is reloaded,
 * DataIntegrationService builds a plan, and the plan's table name, trigger and the missing source
 * or target object are written back with a second save. Because a scheme whose trigger is already
 * set is left alone, the plan is built only once per scheme.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationPlan;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 数据集成采集、输出方案：保存后为尚无启动方案的方案生成集成方案（临时表、集成云的数据复制与启动方案）
 */
public class DataIntegrationEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only a successful save continues; other operations and failed saves change nothing.
        if (!"save".equals(args.getOperateKey()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        String entity = getModel().getDataEntityType().getName();
        // The first success primary key is taken as the scheme just saved.
        DynamicObject di = BusinessDataServiceHelper.loadSingle(args.getOperationResult().getSuccessPkIds().get(0), entity);
        if (di.getDynamicObject("triggerid") != null) {
            return;
        }
        DataIntegrationService service = DataIntegrationService.getInstance();
        DataIntegrationPlan plan;
        // The output entity gets its source from the plan, using the data source whose database
        // type is self; any other entity gets its target from the plan.
        if ("eb_integration_out".equals(entity)) {
            // 输出：临时表在本系统的数据源，由启动方案复制到目标对象
            DynamicObject self = BusinessDataServiceHelper.loadSingle("isc_data_source", "id", new QFilter("dblink.database_type", "=", "self").toArray());
            plan = service.createOutPlan(di.getLong("modelid.id"), di.getLong("datasetid.id"), self.getLong("id"), di.getLong("targetobj.id"),
                    di.getDynamicObjectCollection("dimmapentity"), di.getString("srcsinglemetric"), di.getString("pkfield"));
            di.set("sourceobj", plan.getSrcId());
        } else {
            plan = service.createPlan(di.getLong("id"), di.getLong("modelid.id"), di.getLong("datasetid.id"), di.getLong("sourceobj.id"), di.getLong("targetsys.id"));
            di.set("targetobj", plan.getTarId());
        }
        di.set("tablename", plan.getTableName());
        di.set("triggerid", plan.getTriggerId());
        // Persists the table name, trigger and object just set on the reloaded record.
        SaveServiceHelper.save(new DynamicObject[]{di});
    }
}
