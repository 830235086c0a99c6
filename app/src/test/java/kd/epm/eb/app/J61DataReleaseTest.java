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
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J61: disabling the selected release scheme stores it disabled; with no scheme selected nothing happens but a tip. */
class J61DataReleaseTest {

    @Test
    void disablingStoresTheSchemeDisabledAndNeedsASelection() throws Exception {
        Models.reset();
        DynamicObject scheme = Models.save("eb_datareleasescheme", "number", "R1", "status", true);
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        String plugin = "kd.epm.eb.formplugin.dataUpload.datarelease.DataReleaseSchemeListPlugin";
        List<String> actions = List.of("item:btn_disable");

        FormView none = launcher.openForm("eb_datareleaseschemelist", plugin, actions);
        FormView one = launcher.openForm("eb_datareleaseschemelist", plugin, List.of(
                "select:billlistap=@eb_datareleasescheme:R1", "item:btn_disable"));

        assertTrue(none.getShown().toString().contains("请先选择一条数据。"), none.getShown().toString());
        assertTrue(one.getShown().toString().contains("禁用成功。"), one.getShown().toString());
        assertFalse(BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "eb_datareleasescheme").getBoolean("status"));
        assertEquals("R1", BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "eb_datareleasescheme").getString("number"));
    }

    /** J61: the list's search on a main model and its new open the scheme bill on that model; a target card (the sub
     * model, its business model, org view, version and data type) is added and saved; the saved scheme reopens with it. */
    @Test
    void newSchemeWithATargetCardReopens(@TempDir Path dir) throws Exception {
        Models.reset();
        String edit = "kd.epm.eb.formplugin.dataUpload.datarelease.DataReleaseSchemeEditPlugin";
        String seed = String.join("\n",
                "save epm_model number=FM,shownumber=FM,name=FM,reporttype=7",
                "save epm_dimension model=@epm_model:FM,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree",
                "save eb_dimensionview model=@epm_model:FM,dimension=@epm_dimension:Entity,number=EV,name=EV",
                "save eb_businessmodel model=@epm_model:FM,number=BM,name=BM",
                "save epm_model number=SM,shownumber=SM,name=SM,reporttype=7,parentnumber=FM",
                "save epm_dimension model=@epm_model:SM,number=Entity,name=SEntity,shortnumber=Entity,membermodel=epm_entitymembertree",
                "save epm_dimension model=@epm_model:SM,number=Version,name=SVersion,shortnumber=Version,membermodel=epm_versionmembertree",
                "save epm_dimension model=@epm_model:SM,number=DataType,name=SDataType,shortnumber=DataType,membermodel=epm_datatypemembertree",
                "save epm_versionmembertree model=@epm_model:SM,dimension=@epm_dimension:SVersion,number=SV1,name=SV1,level=2,isleaf=true",
                "save epm_datatypemembertree model=@epm_model:SM,dimension=@epm_dimension:SDataType,number=SBudget,name=SBudget,level=2,isleaf=true",
                "save eb_dimensionview model=@epm_model:SM,dimension=@epm_dimension:SEntity,number=SEV,name=SEV",
                "save eb_businessmodel model=@epm_model:SM,number=SBM,name=SBM",
                "save bos_user id=10001L,number=admin,name=Admin",
                "list eb_datareleasescheme kd.epm.eb.formplugin.dataUpload.datarelease.DataReleaseSchemeListPlugin filter:srcmodel.id=${@epm_model:FM} search op:new",
                "bill eb_datareleasescheme " + edit + " number=R1 name=Release1 click:btn_add srcbizmodel=BM srcorgview=EV click:btn_add",
                "form eb_datarelease_param kd.epm.eb.formplugin.dataUpload.datarelease.DataReleaseParamPlugin tarmodel=SM tarbizmodel=SBM tarorgview=SEV "
                        + "receiveversion=SV1 receivedatatype=SBudget msgreceivers=admin click:btnok",
                "on eb_datareleasescheme item:btn_save");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.runFile(Files.writeString(dir.resolve("scheme.txt"), seed).toString());

        assertTrue(out.toString(StandardCharsets.UTF_8).contains("tip: 请先选择源业务模型/源组织视图再操作。"), out.toString(StandardCharsets.UTF_8));
        FormView reopened = launcher.openBill("eb_datareleasescheme", edit, List.of("pk:R1"));
        DynamicObject card = reopened.getModel().getEntryEntity("targetmodelentity").get(0);
        assertEquals("FM 体系：SM 业务模型：SBM 接收版本：SV1", reopened.getModel().getDataEntity().getString("srcmodel.number") + " "
                + card.getString("tarmodelshow") + " " + card.getString("tarbizmodelshow") + " " + card.getString("receiveversionshow"),
                reopened.getShown().toString());
    }
}
