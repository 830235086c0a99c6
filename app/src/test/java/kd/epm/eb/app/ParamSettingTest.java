package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.member.f7.MemberParamsUtils;

/** The member F7 parameters filled in on the page of the parameter tree's node (the tree's nodes ship with the
 * application) are saved for the model, where the period switch reads them; the rule parameters are read by their node's code. */
class ParamSettingTest {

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

    /** The cube node's page (21) is saved, the OLAP client and server meeting the versions it needs, and the approval
     * node's (12), whose reject parameter shows an approval bill's reject button; on the rule node's page a switch of model with an unsaved
     * edit asks first, and Yes saves the edit for the model it was made on. */
    @Test
    void cubeNodeSavedAndAModelSwitchAsksForTheUnsavedEdit(@TempDir Path dir) throws Exception {
        Models.reset();
        String page = "form eb_paramsetting kd.epm.eb.formplugin.controlParamsSetting.EbParamSettingPlugin node:treeviewap=";
        String plugins = " kd.epm.eb.formplugin.controlParamsSetting.";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("params.txt"), String.join("\n",
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=P1,shownumber=P1,name=P1,reporttype=7,datasource=@epm_datasource:ds",
                "save epm_model number=P2,shownumber=P2,name=P2,reporttype=7,datasource=@epm_datasource:ds",
                "save eb_dataset model=@epm_model:P1,number=DS1,name=DS1",
                page + "21", "form epm_cube_param" + plugins + "ShrekParamPlugin model=P1 storelevel=1", "on eb_paramsetting item:btn_save",
                page + "12", "form eb_approve_param" + plugins + "BgmApproveParamPlugin model=P1 rejectopinion=true", "on eb_paramsetting item:btn_save",
                "save eb_approvebill billno=AB1,billstatus=B,modelid=@epm_model:P1",
                "bill eb_approvebill kd.epm.eb.formplugin.workflow.ApproveBillExtraPlugin pk:AB1",
                page + "2", "form eb_rule_param" + plugins + "RuleParamShowPlugin model=P1 maxexecutetime=45 model=P2 confirm:modelChangeConfirm=Yes")).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("view eb_paramsetting success: 保存成功"), shown);
        assertTrue(shown.contains("view eb_rule_param confirm: 检测到您有更改内容，是否保存修改？若不保存，将丢失这些更改？"), shown);
        Long p1 = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("number", "=", "P1").toArray()).getLong("id");
        assertEquals("45", String.valueOf(kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil.getParamMap(p1,
                kd.epm.eb.common.enums.ParamTreeTypeEnum.BGMD_RULE.getCode()).get("maxexecutetime")), shown);
        assertTrue(shown.contains("view eb_approvebill control btn_reject.setVisible: [true]"), shown);
    }
}
