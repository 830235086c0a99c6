package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.member.f7.MemberParamsUtils;

/** J04: the member F7 parameters filled in on the page of the parameter tree's node (the tree's nodes ship with the
 * application) are saved for the model, where the period switch reads them; the rule parameters are read by their node's code. */
class J04ParamSettingTest {

    @Test
    void savedF7ParametersTurnThePeriodSwitchOnForTheModel() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("PS", "4", new String[][] {{"Entity", "E1"}});
        boolean before = MemberParamsUtils.isPeriodUserDefine((Long) model.getPkValue());
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));

        // the user clicks the member F7 node of the parameter tree (its nodes ship with the application), fills in its page
        // and saves; then the rule node, whose parameters the rules read by the node's code
        launcher.openForm("eb_paramsetting", "kd.epm.eb.formplugin.controlParamsSetting.EbParamSettingPlugin", List.of("node:treeviewap=15"));
        launcher.openForm("eb_f7_param", "kd.epm.eb.formplugin.memberf7.newf7.MemberParamSetPlugin", List.of("model=PS", "perioduserdefine=true"));
        FormView view = launcher.actOn("eb_paramsetting", List.of("item:btn_save", "node:treeviewap=2"));
        launcher.openForm("eb_rule_param", "kd.epm.eb.formplugin.controlParamsSetting.RuleParamShowPlugin", List.of("model=PS", "maxexecutetime=45"));
        launcher.actOn("eb_paramsetting", List.of("item:btn_save"));

        assertTrue(view.getShown().contains("success: 保存成功"), view.getShown().toString());
        assertFalse(before);
        assertTrue(MemberParamsUtils.isPeriodUserDefine((Long) model.getPkValue()));
        assertEquals("45", String.valueOf(kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil.getParamMap((Long) model.getPkValue(),
                kd.epm.eb.common.enums.ParamTreeTypeEnum.BGMD_RULE.getCode()).get("maxexecutetime")), view.getShown().toString());
    }
}
