package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.formplugin.controlParamsSetting.EbParamSettingPlugin;

/** J04: the member F7 parameters chosen in the parameter tree are saved for the model, where the period switch reads them. */
class J04ParamSettingTest {

    @Test
    void savedF7ParametersTurnThePeriodSwitchOnForTheModel() {
        Models.reset();
        DynamicObject model = Models.model("PS", "4", new String[][] {{"Entity", "E1"}});
        Models.save("eb_param_tree", "id", 1L, "code", "root", "name", "参数", "formid", "", "parentid", "0");
        Models.save("eb_param_tree", "id", 15L, "code", "f7", "name", "成员F7", "formid", "eb_f7_param", "parentid", "1");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_paramsetting");
        FormView view = new FormView(parameter);
        TreeView tree = new TreeView();
        tree.setKey("treeviewap");
        view.addControl("treeviewap", tree);
        EbParamSettingPlugin plugin = new EbParamSettingPlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        boolean before = MemberParamsUtils.isPeriodUserDefine((Long) model.getPkValue());

        plugin.treeNodeClick(new TreeNodeEvent(tree, "1", "15"));
        IFormView settings = view.getViewNoPlugin(view.getPageCache().get("settingPageCache"));
        settings.getModel().setValue("model", model);
        settings.getModel().setValue("perioduserdefine", true);
        plugin.itemClick(new ItemClickEvent(view, "btn_save", "btn_save"));

        assertTrue(view.getShown().contains("success: 保存成功"), view.getShown().toString());
        assertFalse(before);
        assertTrue(MemberParamsUtils.isPeriodUserDefine((Long) model.getPkValue()));
    }
}
