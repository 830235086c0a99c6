/*
 * Builds a tip for reports sitting at a centralised-review node. It reads the "bills" JSON, whose
 * keys are report-process ids, looks up the template names of those processes and writes them into
 * the tip field. The openreport button returns the same JSON unchanged to the parent and closes
 * the dialog.
 */
package kd.epm.eb.formplugin.centralaudit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 提示报表处于归口审核节点，需在归口审核表中审核
 *
 */
public class CentralApproveTipPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addClickListeners("openreport");
    }

    @Override
    public void afterCreateNewData(EventObject e){
        String billObj = (String) this.getView().getFormShowParameter().getCustomParam("bills");
        if (StringUtils.isEmpty(billObj)){
            return;
        }
        Map<String,String> approveMap = SerializationUtils.fromJsonString(billObj, HashMap.class);
        // A missing or empty map leaves the tip at its default text.
        if (approveMap==null||approveMap.size()==0){
            return;
        }
        // A set drops repeated names, so two processes sharing one template list it once. The
        // names are joined in HashSet order, not in input order.
        Set<String> temNames = new HashSet<>(16);
        List<Long> pkIds = approveMap.keySet().stream().map(ConvertUtils::toLong).collect(Collectors.toList());
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_reportprocess",
                "template.name as template",
                    new QFilter[]{new QFilter("id", "in", pkIds)});
        templates.forEach(k->temNames.add(k.getString("template")));
        // If no process row matches, the tip keeps its default text.
        if (temNames.size()!=0){
            this.getModel().setValue("tip", ResManager.loadResFormat("%1报表当前是归口审核节点，需要在归口审核表中进行审核！","","",String.join("、",temNames)));
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if("openreport".equals(controlKey)){
            // The parent receives the raw JSON string exactly as it was passed in.
            this.getView().returnDataToParent(this.getView().getFormShowParameter().getCustomParam("bills"));
            this.getView().close();
        }
    }
}
