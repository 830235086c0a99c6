/*
 * Runs one Launcher script, written to a JUnit temp file, and captures everything it prints. The
 * script saves model TD, catalogue C1 and three templates in C1, then opens the BG template list,
 * selects T1 and T2 and opens the distribution page. On that page the distribute button is clicked
 * once before the member picker closes with E1 and E2, and once after. The printed text is
 * searched for the refusal and success tips, and the distribution rows are then read back from the
 * database.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

/** The two templates selected in the library's list, distributed from the page its distribute button opens to the two
 * orgs the member picker returns (a first click before any org is picked is refused), are saved as four distribution rows. */
class TemplateDistributeTest {

    @Test
    void distributingSavesTemplateOrgRows(@TempDir Path dir) throws Exception {
        Models.reset();
        Models.model("TD", "4", new String[][] {{"Entity", "E1", "E2"}, {"Year", "FY2024"}, {"Period", "M_M01"}});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Script lines run in order, so the first btn_distribute click comes before
        // closed:selectmember has supplied any org. T3 is saved but not selected.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("distribute.txt"), String.join("\n",
                "save eb_templatecatalog_bg model=@epm_model:TD,name=C1,number=C1,longnumber=C1,parent=0,catalogtype=0",
                "save eb_templateentity_bg model=@epm_model:TD,number=T1,name=Plan,templatecatalog=@eb_templatecatalog_bg:C1,templatetype=0,group=0L",
                "save eb_templateentity_bg model=@epm_model:TD,number=T2,name=Cost,templatecatalog=@eb_templatecatalog_bg:C1,templatetype=0,group=0L",
                "save eb_templateentity_bg model=@epm_model:TD,number=T3,name=Other,templatecatalog=@eb_templatecatalog_bg:C1,templatetype=0,group=0L",
                "form eb_templatelist_bg kd.epm.eb.budget.formplugin.template.TemplateListPlugin app:bgm param:KEY_MODEL_ID=${@epm_model:TD} "
                        + "select:billlistap=T1;T2 item:btn_distribution",
                "form eb_template_distribution kd.epm.eb.budget.formplugin.template.DistributionPlugin item:btn_distribute "
                        + "closed:selectmember=[{\"id\":\"${@epm_entitymembertree:E1}\",\"name\":\"E1\",\"scope\":10,\"pid\":0},"
                        + "{\"id\":\"${@epm_entitymembertree:E2}\",\"name\":\"E2\",\"scope\":10,\"pid\":0}] item:btn_distribute")).toString());
        String shown = out.toString(StandardCharsets.UTF_8);

        assertTrue(shown.contains("tip: 请选择要分配的组织。"), shown);
        assertTrue(shown.contains("success: 分配成功。"), shown);
        // A null filter reads every distribution row in the table, so a row for T3 or for an
        // unpicked org would make the set below differ.
        DynamicObjectCollection saved = QueryServiceHelper.query("eb_distributionentity", "template.number,entity.number", null);
        // Each row is reduced to template/entity, for example T2 and E1 give "T2/E1". The set
        // ignores row order: 2 templates times 2 orgs gives the 4 pairs expected.
        Set<String> rows = saved.stream().map(r -> r.getString("template.number") + "/" + r.getString("entity.number")).collect(Collectors.toSet());
        assertEquals(Set.of("T1/E1", "T1/E2", "T2/E1", "T2/E2"), rows, shown);
    }
}
