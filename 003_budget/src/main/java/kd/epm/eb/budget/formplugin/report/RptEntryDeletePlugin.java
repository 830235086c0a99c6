/*
 * Dialog for choosing years and periods. The OK button asks for confirmation; on Yes, the chosen
 * year and period ids are returned to the parent and the dialog closes. Both multi-select pickers
 * are limited to base data of the model whose id the opener passed as the KEY_MODEL_ID custom
 * parameter.
 */
package kd.epm.eb.budget.formplugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.convert.Convert;

public class RptEntryDeletePlugin extends AbstractFormPlugin  implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");

        MulBasedataEdit yearF7 =  (MulBasedataEdit)this.getControl("year");
        MulBasedataEdit controlF7 =  (MulBasedataEdit)this.getControl("period");

        // One listener serves both fields, so the same model filter applies to the year and period
        // pickers.
        yearF7.addBeforeF7SelectListener(this);
        controlF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key)) {
            this.getView().showConfirm(ResManager.loadKDString("确定将所选模板、财年、期间的被打回或编制中报表记录状态重置为未编制？", "RptEntryDeletePlugin_0",
                    "epm-eb-budget",new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("del",this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only the Yes answer to the "del" confirmation acts; any other answer leaves the dialog
        // open with nothing returned.
        if ("del".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            DynamicObjectCollection yearColl = (DynamicObjectCollection) getModel().getValue("year");
            DynamicObjectCollection periodColl = (DynamicObjectCollection) getModel().getValue("period");
            // Both a year and a period must be chosen. If either is empty, a tip is shown and the
            // dialog stays open.
            if(yearColl.isEmpty() || periodColl.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("请选择财年期间。","RptEntryDeletePlugin_1",
                        "epm-eb-budget",new Object[0]));
                return ;
            }

            Map<String,List<Object>> map = new HashMap<>();
            map.put("year" , getPKArray(yearColl));
            map.put("period" , getPKArray(periodColl));

            // The map {"year": [ids], "period": [ids]} is set as return data and also sent to the
            // parent before the dialog closes.
            this.getView().setReturnData(map);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }

    }


    private List<Object> getPKArray(DynamicObjectCollection coll){
        List<Object> list = new ArrayList<>();
        // Each multi-select row holds the chosen base data under "fbasedataid". Its id is
        // collected in row order, so two chosen years give a list of two ids.
        coll.forEach(n-> list.add(n.getDynamicObject("fbasedataid").get("id")));
        return list;
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String modelId = (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // The model id string from the opener is converted to a long for the filter.
        QFilter qFilter = new QFilter("model","=", Convert.toLong(modelId));
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        // The cast expects the picker to open as a list. The model filter is set as the list's
        // filter before it opens.
        showParameter.getListFilterParameter().setFilter(qFilter);

    }
}
