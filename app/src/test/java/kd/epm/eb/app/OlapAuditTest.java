package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mq.MessagePublisher;
import kd.bos.mvc.form.FormView;

/**
 * The user turns the model's data log on in the log parameter settings, then two saves of different cells raise two
 * audit events; delivered to the consumer as the queue does, they are stored on the audit server the start runs, and the
 * audit list's query with an entity filter finds the matching cell's record and not the other's.
 */
class OlapAuditTest {

    @Test
    void auditedSavesAreFoundByTheListsFilter(@TempDir Path dir) throws Exception {
        AuditServer.startIfUnset();
        Models.reset();
        MessagePublisher.PUBLISHED.clear();
        List<String> lines = new ArrayList<>(List.of("save bos_user id=10001L,number=me,name=Me",
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=AU,shownumber=AU,name=AU,reporttype=7,datasource=@epm_datasource:ds",
                "save epm_modelperm model=@epm_model:AU,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user",
                "save eb_businessmodel model=@epm_model:AU,number=default,name=default"));
        String[][] dims = {{"Entity", "entity", "E1", "E2"}, {"Account", "account", "A1"}, {"Metric", "metric", "M1"}};
        for (int i = 0; i < dims.length; i++) {
            String d = dims[i][0];
            lines.add("save epm_dimension model=@epm_model:AU,number=" + d + ",name=" + d + ",shortnumber=" + d + ",membermodel=epm_" + dims[i][1]
                    + "membertree,dseq=" + i + ",issysdimension=true");
            lines.add("save epm_" + dims[i][1] + "membertree model=@epm_model:AU,dimension=@epm_dimension:" + d + ",number=" + d + ",name=" + d
                    + ",longnumber=" + d + ",level=1");
        }
        lines.add("save eb_dataset model=@epm_model:AU,number=default,name=default,businessmodel=@eb_businessmodel:default,"
                + "entryentity[0].datasetdim=@epm_dimension:Entity,entryentity[1].datasetdim=@epm_dimension:Metric");
        for (String[] dim : dims) {
            for (int m = 2; m < dim.length; m++) {
                lines.add("save epm_" + dim[1] + "membertree model=@epm_model:AU,dimension=@epm_dimension:" + dim[0] + ",parent=@epm_" + dim[1]
                        + "membertree:" + dim[0] + ",number=" + dim[m] + ",name=" + dim[m] + ",longnumber=" + dim[0] + "!" + dim[m] + ",level=2,isleaf=true"
                        + ("A1".equals(dim[m]) ? ",dataset=@eb_dataset:default" : ""));
            }
        }
        // the data log switched on in the log parameter settings: its node's page filled, then saved from the settings page
        lines.add("form eb_logparamsetting kd.epm.eb.formplugin.controlParamsSetting.LogParamSettingPlugin node:treeviewap=123454321");
        lines.add("form eb_datalog_param kd.bos.form.plugin.AbstractFormPlugin model=AU opendatalog=true opener:item:btn_save");
        for (String cell : new String[] {"[120,\"E1\",\"A1\",\"M1\"]", "[80,\"E2\",\"A1\",\"M1\"]"}) {
            lines.add("service ShrekService save {\"modelNumber\":\"AU\",\"datasetNumber\":\"default\",\"dimensions\":[\"Entity\",\"Account\",\"Metric\"],"
                    + "\"data\":[" + cell + "]}");
        }
        // the queue delivers the two published events to the audit consumer
        lines.add("mq kd.epm.eb.common.mq.consumer.AuditConsumer");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        launcher.runFile(Files.write(dir.resolve("audit.txt"), lines).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("success: 保存成功") && printed.contains("messages delivered: 2"), printed);
        // the audit list shows both; the server makes what it stored searchable within its refresh interval (a second)
        String form = "kd.epm.eb.formplugin.logmanage.OlapDataAuditLogListPlugin";
        FormView all = null;
        for (long until = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < until
                && (all == null || all.getModel().getEntryRowCount("entryentity") < 2);) {
            Thread.sleep(200);
            all = launcher.openForm("eb_olapdataauditlog", form, List.of("model=AU", "dataset=default", "item:baritemshowlog"));
        }
        assertEquals(2, all.getModel().getEntryRowCount("entryentity"), all.getShown().toString());

        // with the entity E1 picked in the filter, the refresh shows E1's record only
        FormView view = launcher.openForm("eb_olapdataauditlog", form, List.of("model=AU", "dataset=default",
                "closed:ebf7_entity=[{\"mid\":0,\"name\":\"E1\",\"number\":\"E1\",\"scope\":\"10\",\"type\":\"\"}]", "item:baritemshowlog", "item:baritemrefresh"));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size(), out.toString(StandardCharsets.UTF_8));
        assertEquals("E1", rows.get(0).getDynamicObject("entity").getString("number"));
        assertEquals("120.00", rows.get(0).getString("amount"));
    }
}
