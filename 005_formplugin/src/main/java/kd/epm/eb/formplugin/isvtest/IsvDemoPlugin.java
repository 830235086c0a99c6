/*
 * Copies the values of the current form's fields whose names end in "_test" onto approval-unit
 * bills when the "btnok" button is clicked. registerListener attaches the click listener.
 * beforeClick then collects the matching values and keeps only the field names that the
 * "eb_approvebill" entity also defines. It loads the bills whose ids are held in the page cache
 * under "toSubmitBills", writes the non-null values onto them and saves them.
 */
package kd.epm.eb.formplugin.isvtest;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class IsvDemoPlugin extends AbstractFormPlugin {
    /**
     * Cache key for the list of bill ids that beforeClick loads and updates.
     */
    private static final String TO_SUBMIT_BILLS = "toSubmitBills";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only the "btnok" key starts the copy; any other click runs just the base handling.
        if ("btnok".equals(key)) {
            Map<String, Object> addValues = new HashMap<>(16);
            DynamicObject dataEntity = getModel().getDataEntity();
            DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
            // 获取所有的属性
            DataEntityPropertyCollection properties = dynamicObjectType.getProperties();

            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                // The match is on the suffix, so a property named "amount_test" is collected with
                // its current value, even when that value is null, while "amount" is skipped.
                if (name.endsWith("_test")) {
                    addValues.put(name, getModel().getValue(name));
                }
            }

            // If the form has no "_test" fields there is nothing to copy, and the cache and
            // metadata are never read.
            if (addValues.size() == 0) {
                return;
            }

            // 获取缓存中的待提交数据
            List<Long> toSubmitBills = getCache(TO_SUBMIT_BILLS, ArrayList.class, () -> new ArrayList<>(16));

            // 获取审批单元的实体元数据
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("eb_approvebill");
            // 获取字段值在审批单元中存在的字段标识
            Set<String> existFields = addValues.keySet().stream()
                    .filter(e -> dataEntityType.getProperty(e) != null)
                    .collect(Collectors.toSet());

            // If none of the collected names is a property of eb_approvebill, no bills are loaded
            // or saved.
            if (existFields.size() == 0) {
                return;
            }

            DynamicObject[] bills = BusinessDataServiceHelper.load(toSubmitBills.toArray(), dataEntityType);
            for (DynamicObject bill : bills) {
                existFields.forEach(e -> {
                    Object toAddValue = addValues.get(e);
                    // Null values are skipped so they leave the bill's existing value in place.
                    if (toAddValue != null) {
                        bill.set(e, toAddValue);
                    }
                });
            }

            // Saves every loaded bill in one call, including bills where all matching values were
            // null and nothing changed.
            SaveServiceHelper.save(bills);
        }
    }

}
