package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.template.DistributionPlugin;

/** J23: the template the opener passes, distributed to the org chosen in the member picker, is saved as a distribution row. */
class J23TemplateDistributeTest {

    @Test
    void distributingSavesTemplateOrgRow() {
        Models.reset();
        DynamicObject model = Models.model("TD", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject catalog = Models.save("eb_templatecatalog_bg", "model", model, "name", "C1", "parent", 0L, "longnumber", "C1", "catalogtype", "0");
        DynamicObject template = Models.save("eb_templateentity_bg", "model", model, "number", "T1", "name", "T1", "templatecatalog", catalog,
                "templatetype", "0", "group", 0L);
        DynamicObject e1 = QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter("number", "=", "E1").toArray());

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_distributionentity");
        parameter.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        parameter.setCustomParam("rows", List.of("T1"));
        FormView view = new FormView(parameter);
        DistributionPlugin plugin = new DistributionPlugin();
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        DynamicObjectCollection chosen = new DynamicObjectCollection();
        chosen.add(Models.row("member", "id", e1.getString("id"), "name", "E1", "scope", 10, "pid", 0L));
        plugin.closedCallBack(new ClosedCallBackEvent(view, "selectmember", chosen));
        plugin.itemClick(new ItemClickEvent(view, "btn_distribute", "btn_distribute"));

        DynamicObjectCollection saved = QueryServiceHelper.query("eb_distributionentity", "template,entity,memrangdecombo", new QFilter[0]);
        assertEquals(1, saved.size(), view.getShown().toString());
        assertEquals(template.getPkValue(), saved.get(0).getLong("template"));
        assertEquals(e1.getLong("id"), saved.get(0).getLong("entity"));
        assertTrue(view.getShown().toString().contains("分配成功"), view.getShown().toString());
    }
}
