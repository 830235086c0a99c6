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

/** J26: publishing an apply template without a data set is refused with a tip; with its data set chosen, publishing saves
 * it (the publish invokes the form's save) with its dimension layout. */
class J26ApplyTemplateTest {

    @Test
    void publishingSavesTheTemplateWithItsLayout(@TempDir Path dir) throws Exception {
        Models.reset();
        DynamicObject model = Models.model("AT", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}});
        Models.dataset(model, "AT", "Entity", "Account");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("apply.txt"), String.join("\n",
                "form eb_applytemplate kd.epm.eb.formplugin.template.ApplyTemplateEditPlugin param:KEY_MODEL_ID=${@epm_model:AT} "
                        + "number=T1.A name=Apply op:bar_publish dataset=AT op:bar_publish")).toString());
        String shown = out.toString(StandardCharsets.UTF_8);

        assertTrue(shown.contains("tip: 请选择数据集。"), shown);
        assertEquals(1, QueryServiceHelper.query("eb_applytemplate", "id", null).size(), shown);
        DynamicObject saved = QueryServiceHelper.queryOne("eb_applytemplate", "id,cachedata_tag", new QFilter[] {new QFilter("number", "=", "T1.A")});
        assertTrue(String.valueOf(saved.getString("cachedata_tag")).contains("\"dimensionNumber\":\"Account\""), saved.getString("cachedata_tag"));
    }
}
