package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J26: an apply template (its row dimensions Entity and Account, an org, an account and an amount column) is published from its
 * form: the publish saves it through the form's save with the entity's save plug-in, which keeps its entry table, and it reopens. */
class J26ApplyTemplateTest {

    @Test
    void publishedTemplateKeepsItsEntryTableAndReopens(@TempDir Path dir) throws Exception {
        Models.reset();
        StringBuilder lines = new StringBuilder("save epm_model number=AT,shownumber=AT,name=AT,reporttype=4\nsave eb_businessmodel model=@epm_model:AT,number=BM1,name=BM1\n");
        String layout = "", columns = "";
        for (String[] dim : new String[][] {{"Entity", "entity", "E1", "Org"}, {"Account", "account", "A1", "Account"}}) {
            String tree = "save epm_" + dim[1] + "membertree model=@epm_model:AT,dimension=@epm_dimension:" + dim[0];
            lines.append("save epm_dimension model=@epm_model:AT,number=").append(dim[0]).append(",name=").append(dim[0]).append(",shortnumber=").append(dim[0])
                    .append(",membermodel=epm_").append(dim[1]).append("membertree\n").append(tree).append(",number=").append(dim[0]).append(",name=")
                    .append(dim[0]).append(",longnumber=").append(dim[0]).append(",level=1\n").append(tree).append(",parent=@epm_").append(dim[1])
                    .append("membertree:").append(dim[0]).append(",number=").append(dim[2]).append(",name=").append(dim[2]).append(",longnumber=").append(dim[0]).append('!').append(dim[2]).append(",level=2,isleaf=true\n");
            layout += (layout.isEmpty() ? "" : ",") + "{\"key\":\"row" + (layout.isEmpty() ? 1 : 2) + "\",\"panel\":\"panel3\",\"flag\":\"" + dim[0]
                    + "\",\"sign\":\"epm_" + dim[1] + "membertree\",\"dimensionId\":\"${@epm_dimension:" + dim[0] + "}\",\"dimensionNumber\":\"" + dim[0] + "\"}";
            columns += "{\"@type\":\"DimensionColumn\",\"dimensionId\":${@epm_dimension:" + dim[0] + "},\"dimNumber\":\"" + dim[0] + "\",\"title\":\"" + dim[3]
                    + "\",\"key\":\"h_" + dim[1] + "\",\"type\":\"Dimension\",\"fieldtype\":\"BaseDataField\",\"BaseEntityId\":\"epm_" + dim[1]
                    + "membertree\",\"category\":\"h\"},";
        }
        String form = "bill eb_applytemplate kd.epm.eb.formplugin.template.ApplyTemplateEditPlugin,kd.epm.eb.formplugin.template.ApplyDialogTemplateEditPlugin "
                + "param:KEY_MODEL_ID=${@epm_model:AT} pk:T1.A";
        lines.append("save eb_dataset model=@epm_model:AT,number=DS1,name=DS1,businessmodel=@eb_businessmodel:BM1").append(",entryentity[0].datasetdim=@epm_dimension:Entity,entryentity[1].datasetdim=@epm_dimension:Account\n")
                .append("op kd.epm.eb.opplugin.applytemplate.ApplyDialogTemplateSaveOp save eb_applytemplate number=T1.A,name=Apply,model=@epm_model:AT,")
                .append("dataset=@eb_dataset:DS1,templatestatus=0,cachedata_tag=[").append(layout).append("],entrycfgjson_tag={\"columns\":[").append(columns)
                .append("{\"@type\":\"MeasureColumn\",\"title\":\"Amount\",\"key\":\"h_amount\",\"type\":\"Measure\",\"fieldtype\":\"NumberField\",")
                .append("\"category\":\"h\",\"scale\":2}],\"entityinfomap\":{\"mainentryentity\":\"\"}}\n").append(form).append(" op:bar_publish\n").append(form);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("apply.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("operation invoked: save") && shown.contains("view eb_applytemplate success: 发布成功。") && !shown.contains("failed:"), shown);
        DynamicObject saved = QueryServiceHelper.queryOne("eb_applytemplate", "templatestatus,entrycfgjson_tag", new QFilter[] {new QFilter("number", "=", "T1.A")});
        assertEquals("1", saved.getString("templatestatus"), shown);
        assertTrue(saved.getString("entrycfgjson_tag").contains("\"mainentryentity\":\"t_eb_ape_"), saved.getString("entrycfgjson_tag"));
    }
}
