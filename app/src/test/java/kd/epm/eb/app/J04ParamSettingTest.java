package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.formplugin.controlParamsSetting.EbParamSettingPlugin;

/** J04: the member F7 parameters chosen in the parameter tree are saved for the model, where the period switch reads them. */
class J04ParamSettingTest {

    @Test
    void savedF7ParametersTurnThePeriodSwitchOnForTheModel() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("PS", "4", new String[][] {{"Entity", "E1"}});
        Models.save("eb_param_tree", "id", 1L, "code", "root", "name", "参数", "formid", "", "parentid", "0");
        Models.save("eb_param_tree", "id", 15L, "code", "f7", "name", "成员F7", "formid", "eb_f7_param", "parentid", "1");
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .openForm("eb_paramsetting", "kd.epm.eb.formplugin.controlParamsSetting.EbParamSettingPlugin",
                        List.of());
        EbParamSettingPlugin plugin = (EbParamSettingPlugin) view.getService(FormViewPluginProxy.class).getPlugIns().get(0);
        boolean before = MemberParamsUtils.isPeriodUserDefine((Long) model.getPkValue());

        // the user clicks the member F7 node of the parameter tree
        ((TreeView) view.getControl("treeviewap")).treeNodeClick("1", "15");
        IFormView settings = view.getViewNoPlugin(view.getPageCache().get("settingPageCache"));
        settings.getModel().setValue("model", model);
        settings.getModel().setValue("perioduserdefine", true);
        plugin.itemClick(new ItemClickEvent(view, "btn_save", "btn_save"));

        assertTrue(view.getShown().contains("success: 保存成功"), view.getShown().toString());
        assertFalse(before);
        assertTrue(MemberParamsUtils.isPeriodUserDefine((Long) model.getPkValue()));
    }
}
