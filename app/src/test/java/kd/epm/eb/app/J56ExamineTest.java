package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.examine.bo.ExamineBaseInfo;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.examine.EbExamineEditPlugin;

/** J56: the examine check list of the bgmd app is behind the product licence; without one it does not open. */
class J56ExamineTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_examinelist", "kd.epm.eb.formplugin.examine.ExamineListPlugin", List.of("app:bgmd"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** J56: saving a check rule on its edit page writes its formula, over the members picked, and its range. */
    @Test
    void savingACheckRuleWritesItsFormulaAndRange() {
        Models.reset();
        DynamicObject model = Models.model("EX", "7", new String[][] {{"Account", "A1", "A2"}, {"Metric", "Money"}, {"Entity", "E1"}});
        DynamicObject busModel = Models.save("eb_businessmodel", "model", model, "number", "BM");
        DynamicObject group = Models.save("eb_examinecategory", "model", model, "businessmodel", busModel, "code", "G1", "name", "G1");
        // the code rule new rules take their numbers from
        Models.save("bos_coderule", "bizobject", "eb_examine_number_agc", "prefix", "000", "serial", 0L);
        ExamineBaseInfo base = new ExamineBaseInfo();
        base.setModelId(model.getLong("id"));
        base.setBizModelId(busModel.getLong("id"));
        base.setGroup(group.getString("id"));
        base.setName("Balance");
        base.setStatus("false");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_examine");
        parameter.setAppId("bgmd");
        parameter.setCustomParam("model", model.getLong("id"));
        parameter.setCustomParam("examineBaseInfo", ObjectSerialUtil.toByteSerialized(base));
        FormView view = new FormView(parameter);
        EbExamineEditPlugin plugin = new EbExamineEditPlugin();
        view.getService(FormViewPluginProxy.class).registerPlugins(List.of(plugin));
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        // a new record's key before it is saved, as the host's new data carries it
        view.getModel().setValue("id", 0L);
        // the formula page puts the members picked for each side into this page's cache
        Map<String, ExamineFormulaInfo> members = new LinkedHashMap<>();
        members.put("formult1", member("A1"));
        members.put("formult2", member("A2"));
        view.getPageCache().put("formulaInfo_cache", SerializationUtils.serializeToBase64(members));

        plugin.itemClick(new ItemClickEvent(view, "barsave", "barsave"));
        plugin.customEvent(new CustomEventArgs(view, "examineformultext", "getNewText", "{\"formult1\"}={\"formult2\"}"));

        assertEquals("\"Account|A1\"=\"Account|A2\"", view.getModel().getValue("formula"), view.getShown().toString());
        assertTrue(String.valueOf(view.getModel().getValue("rangediminfo")).contains("Money"));
    }

    /** J56 from the start (a budget system model, its list opened under the bgm app): the list's add opens the base info
     * dialog with the check's base info; the name and dimension filled in there come back to the list, which opens the
     * check's page with them; the members picked on the embedded formula page make the formula A1 = A2, and the check
     * is saved with it. */
    @Test
    void aCheckIsSavedWithTheFormulaOfItsFormulaPage(@TempDir Path dir) throws Exception {
        Models.reset();
        Path commands = Files.writeString(dir.resolve("examine.txt"), String.join("\n",
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7,datasource=@epm_datasource:ds",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1",
                "save epm_dimension model=@epm_model:M01,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0,issysdimension=true",
                "save epm_dimension model=@epm_model:M01,number=Account,name=Account,shortnumber=Account,membermodel=epm_accountmembertree,dseq=1,issysdimension=true",
                "save epm_dimension model=@epm_model:M01,number=Metric,name=Metric,shortnumber=Metric,membermodel=epm_metricmembertree,dseq=2,issysdimension=true",
                "save eb_businessmodel model=@epm_model:M01,number=B1,name=B1",
                "save eb_dataset model=@epm_model:M01,number=D1,name=D1,businessmodel=@eb_businessmodel:B1,entryentity[0].datasetdim=@epm_dimension:Entity,"
                        + "entryentity[1].datasetdim=@epm_dimension:Metric",
                "save epm_metricmembertree model=@epm_model:M01,dimension=@epm_dimension:Metric,number=Metric,name=Metric,longnumber=Metric,level=1",
                "save epm_metricmembertree model=@epm_model:M01,dimension=@epm_dimension:Metric,parent=@epm_metricmembertree:Metric,number=Money,name=Money,"
                        + "longnumber=Metric!Money,level=2,isleaf=true,datatype=1",
                "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,number=Entity,name=Entity,longnumber=Entity,level=1",
                "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E1,name=East,longnumber=Entity!E1,level=2,isleaf=true",
                "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,number=Account,name=Account,longnumber=Account,level=1",
                "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A1,name=Sales,"
                        + "longnumber=Account!A1,level=2,isleaf=true,dataset=@eb_dataset:D1",
                "save epm_accountmembertree model=@epm_model:M01,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=A2,name=Cost,"
                        + "longnumber=Account!A2,level=2,isleaf=true,dataset=@eb_dataset:D1",
                "save bos_coderule bizobject=eb_examine_number_agc,prefix=000,serial=0L",
                "form eb_examinelist kd.epm.eb.formplugin.examine.ExamineListPlugin app:bgm item:baradd",
                "form eb_examine_base_info kd.epm.eb.formplugin.examine.ExamineBaseInfoPlugin name=Balance maindimension=${@epm_dimension:Account}-Account"
                        + " status=true click:btnok",
                "form eb_examine kd.epm.eb.formplugin.examine.EbExamineEditPlugin custom:examineformultext.isDim={}",
                "form eb_examine_formula_config kd.epm.eb.formplugin.examine.ExamineFormulaSettingPlugin node:treeviewap2=${@epm_accountmembertree:A1}"
                        + " node:treeviewap2=${@epm_accountmembertree:A2}",
                "on eb_examine item:barsave"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        launcher.runFile(commands.toString());
        // the formula editor holds the two members the formula page added; on save it sends its text: A1 = A2
        java.util.regex.Matcher added = java.util.regex.Pattern.compile("\\{\\\\\"(formult\\d+)\\\\\",\\\\\"Account\\|(\\w+)\\\\\"}").matcher(out.toString(StandardCharsets.UTF_8));
        Map<String, String> keys = new LinkedHashMap<>();
        while (added.find()) {
            keys.put(added.group(2), added.group(1));
        }
        FormView check = launcher.actOn("eb_examine", List.of("custom:examineformultext.getNewText={\"" + keys.get("Sales") + "\"}={\"" + keys.get("Cost") + "\"}"));

        String printed = out.toString(StandardCharsets.UTF_8);
        assertEquals("Balance true", check.getModel().getValue("name") + " " + check.getModel().getValue("status"), printed);
        DynamicObject saved = kd.bos.servicehelper.QueryServiceHelper.queryOne("eb_examine", "number,formula", null);
        assertEquals("\"Account|A1\"=\"Account|A2\"", saved == null ? printed : saved.getString("formula"));
    }

    private static ExamineFormulaInfo member(String number) {
        DynamicInfoCollection info = new DynamicInfoCollection("m", new String[] {"id", "number", "name", "dimNum", "templateId", "templateName"});
        info.addInfo(new Object[] {1L, number, number, "Account"});
        ExamineFormulaInfo formula = new ExamineFormulaInfo();
        formula.setDynamicInfoCollection(info);
        return formula;
    }
}
