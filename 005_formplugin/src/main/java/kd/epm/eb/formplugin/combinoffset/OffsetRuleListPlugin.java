/*
 * Replaces the list's own bill opening with the rule setting form, passing the model, the business
 * model, the operation and the offset rule as a serialized object. A new rule gets a fresh global
 * id, the list's model and business model, and the level-2 catalog of that business model. An
 * edited rule is built from the stored record's id, number, name, model, business model and
 * catalog.
 */
package kd.epm.eb.formplugin.combinoffset;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.combinoffset.OffsetRule;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 抵销规则列表：新增、修改时把模型、业务模型和抵销规则对象（序列化）传给规则设置页面 eb_offsetrule
 */
public class OffsetRuleListPlugin extends AbstractListPlugin {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter bill = e.getParameter();
        OffsetRule rule = new OffsetRule();
        Object pk = bill.getPkId();
        // No primary key means the list is creating a rule.
        if (pk == null) {
            // 新增：列表的模型、业务模型，业务模型下的抵销规则目录
            rule.setId(GlobalIdUtil.genGlobalLongId());
            // The list's model and business model come from its own custom parameters and are
            // parsed from their text.
            Object modelId = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            Object busModelId = getView().getFormShowParameter().getCustomParam("KEY_BUSMODEL_ID");
            rule.setModelID(Long.valueOf(modelId.toString()));
            rule.setBusmodelID(Long.valueOf(busModelId.toString()));
            // The catalog is the level-2 eb_offsetrulecatalog of the business model, and stays
            // null when there is none.
            DynamicObject catalog = QueryServiceHelper.queryOne("eb_offsetrulecatalog", "id",
                    new QFilter[] {new QFilter("busmodel", "=", rule.getBusmodelID()), new QFilter("level", "=", 2)});
            rule.setCatalogID(catalog == null ? null : catalog.getLong("id"));
        } else {
            // Only these six fields of the stored rule are copied into the rule passed on.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, "eb_offsetrule");
            rule.setId(stored.getLong("id"));
            rule.setNumber(stored.getString("number"));
            rule.setName(stored.getString("name"));
            rule.setModelID(stored.getLong("model.id"));
            rule.setBusmodelID(stored.getLong("busmodel.id"));
            rule.setCatalogID(stored.getLong("offsetrulecatalog.id"));
        }
        // 规则设置页面按传入的规则新建或加载（afterCreateNewData），不作为单据打开
        FormShowParameter page = new FormShowParameter();
        page.setFormId(bill.getFormId());
        page.setCustomParam("KEY_MODEL_ID", String.valueOf(rule.getModelID()));
        page.setCustomParam("KEY_BUSMODEL_ID", String.valueOf(rule.getBusmodelID()));
        page.setCustomParam(OffsetRuleSettingPlugin.OFFSETRULE_INFO, ObjectSerialUtil.toByteSerialized(rule));
        page.setCustomParam("operation", pk == null ? "new" : "edit");
        // The default bill opening is cancelled, and the plain form is shown in its place.
        e.setCancel(true);
        getView().showForm(page);
    }
}
