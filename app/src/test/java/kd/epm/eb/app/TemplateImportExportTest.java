/*
 * Runs two Launcher scripts that share one output stream, with Models.reset between them. The
 * second run therefore sees none of the first run's data except the zip file left in the temp dir.
 * The first run builds model M1 through members, saves two templates that share one area and one
 * blank sheet, and exports them from the list. The second run builds M2 with only E1 under Entity
 * and tries the import, saves E2 and imports again, then exports the imported templates. The
 * checks read the captured text and the stored template rows.
 */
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

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;

/** Templates exported from the template library of one model (the download kept as a file) and uploaded, in another
 * run, into the import form of another model are created there. */
class TemplateImportExportTest {

    @Test
    void exportedTemplatesAreImportedInAnotherRun(@TempDir Path dir) throws Exception {
        Models.reset();
        Path file = dir.resolve("templates.zip");
        // A blank Sheet1, serialized with the spreadsheet library's own JsonSerializerUtil, is
        // stored as both data and rptdata of each template.
        String sheet = JsonSerializerUtil.toJson(new SpreadManager("Sheet1", null));
        // Common part of both template save lines; number, name and the area are appended per
        // template.
        String template = "save eb_templateentity_bg model=@epm_model:M1,templatecatalog=@eb_templatecatalog_bg:C1,templatetype=0,group=0L,"
                + "data=" + sheet + ",rptdata=" + sheet;
        // the templates' area: A1 down its rows, E1 and E2 across
        String area = ",areapositionentry[0].arearange=A1:B2,areapositionentry[0].rowmembdetail[0].rowdimension=@epm_dimension:Account,"
                + "areapositionentry[0].rowmembdetail[0].rowmembid=${@epm_accountmembertree:A1},areapositionentry[0].colmembdetail[0].coldimension="
                + "@epm_dimension:Entity,areapositionentry[0].colmembdetail[0].colmembid=${@epm_entitymembertree:E1},areapositionentry[0].colmembdetail[1]."
                + "coldimension=@epm_dimension:Entity,areapositionentry[0].colmembdetail[1].colmembid=${@epm_entitymembertree:E2}";
        // The same stream collects the output of both runs, so shown later holds the export run's
        // text followed by the import run's.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // the templates of the first model are exported from its library (behind the licence), the download kept
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("export.txt"), String.join("\n",
                "save epm_model number=M1,shownumber=M1,name=M1,reporttype=4", members("M1", "E1", "E2"),
                "save eb_templatecatalog_bg model=@epm_model:M1,number=C1,name=C1,parent=0,longnumber=C1,catalogtype=0",
                template + ",number=T1,name=Plan" + area, template + ",number=T2,name=Cost" + area,
                "form eb_templatelist_bg kd.epm.eb.budget.formplugin.template.TemplateListPlugin app:bgm param:KEY_MODEL_ID=${@epm_model:M1} "
                        + "select:billlistap=T1;T2 item:btn_export download:" + file)).toString());
        // A non-empty file shows the download was written; on failure the message is the run's
        // console text.
        assertTrue(Files.size(file) > 0, out.toString(StandardCharsets.UTF_8));

        // another run: the file is imported into the second model (OK before the upload is refused); the templates
        // imported (created by the current user in the current org) are exported again
        Models.reset();
        Path again = dir.resolve("again.zip");
        // Both import attempts reuse this line, which opens the import form for M2 and its
        // catalogue C9.
        String imports = "form eb_templateimport kd.epm.eb.budget.formplugin.template.util.TemplateImportPlugin param:modelid=${@epm_model:M2}L "
                + "param:templatecatalog=${@eb_templatecatalog_bg:C9}";
        // Order matters here: the first import clicks OK before any upload, then uploads while M2
        // has only E1 under Entity. E2 is saved only after that, so the second upload can resolve
        // the area's E2 column member.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("import.txt"), String.join("\n",
                "save bos_user id=10001L,number=me,name=Me",
                "save epm_model number=M2,shownumber=M2,name=M2,reporttype=4,startfy=28,beginperiod=1",
                "save eb_templatecatalog_bg model=@epm_model:M2,number=C9,name=C9,parent=0,longnumber=C9,catalogtype=0", members("M2", "E1"),
                imports + " click:btnok upload:attachmentpanelap=" + file + " click:btnok",
                "save epm_entitymembertree model=@epm_model:M2,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E2,name=E2,"
                        + "longnumber=Entity!E2,level=2,isleaf=true", imports + " upload:attachmentpanelap=" + file + " click:btnok",
                "form eb_templatelist_bg kd.epm.eb.budget.formplugin.template.TemplateListPlugin app:bgm param:KEY_MODEL_ID=${@epm_model:M2} "
                        + "select:billlistap=T1copy;T2copy item:btn_export download:" + again)).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("请先上传导入数据"), shown);
        // The first upload is refused because the exported area names E2 across its columns, and
        // M2 lacks E2 at that point.
        assertTrue(shown.contains("报表模板T1:当前体系维度：Entity不存在维度成员：E2;"), shown);
        // The query reads the whole table ordered by number, and M1's templates were cleared by
        // the reset, so only the imported rows count.
        DynamicObjectCollection imported = QueryServiceHelper.query("eb_templateentity_bg", "number,model.number", null, "number");
        assertEquals(2, imported.size(), shown);
        // Imported templates are numbered with a copy suffix: T1 becomes T1copy.
        assertEquals("T1copy", imported.get(0).getString("number"));
        assertEquals("M2", imported.get(1).getString("model.number"));
        assertTrue(Files.exists(again), shown);
        // The imported T1copy keeps both column members of its area, E1 and E2, which is why E2
        // had to exist in M2 first.
        assertEquals(2, kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("eb_templateentity_bg", "id", new QFilter("number", "=", "T1copy")
                .toArray()).getDynamicObjectCollection("areapositionentry").get(0).getDynamicObjectCollection("colmembdetail").size(), shown);
    }

    /** The save commands of a model's Entity (its members given), Account (A1), Year (FY2024) and Period (M_M01) dimensions. */
    private static String members(String model, String... orgs) {
        StringBuilder lines = new StringBuilder();
        // Each row holds the dimension number and the lower-case stem of its member tree entity.
        // All rows but Entity also hold one fixed member; Entity alone takes the orgs given.
        for (String[] dim : new String[][] {{"Entity", "entity"}, {"Account", "account", "A1"}, {"Year", "year", "FY2024"}, {"Period", "period", "M_M01"}}) {
            // Shared start of every member save line, e.g. for Account in M1: save
            // epm_accountmembertree model=@epm_model:M1,dimension=@epm_dimension:Account.
            String tree = "save epm_" + dim[1] + "membertree model=@epm_model:" + model + ",dimension=@epm_dimension:" + dim[0];
            // Writes the dimension first, then its root member at level 1 whose number equals the
            // dimension's; the leaves below name that root as their parent.
            lines.append("save epm_dimension model=@epm_model:").append(model).append(",number=").append(dim[0]).append(",name=").append(dim[0])
                    .append(",shortnumber=").append(dim[0]).append(",membermodel=epm_").append(dim[1]).append("membertree\n").append(tree)
                    .append(",number=").append(dim[0]).append(",name=").append(dim[0]).append(",longnumber=").append(dim[0]).append(",level=1");
            // With orgs E1 and E2, the Entity pass writes two leaves, while Account writes only A1
            // whatever orgs holds.
            for (String member : dim.length > 2 ? new String[] {dim[2]} : orgs) {
                // Each leaf sits at level 2, and its long number joins dimension and member with
                // '!', e.g. Entity!E2.
                lines.append('\n').append(tree).append(",parent=@epm_").append(dim[1]).append("membertree:").append(dim[0]).append(",number=").append(member)
                        .append(",name=").append(member).append(",longnumber=").append(dim[0]).append('!').append(member).append(",level=2,isleaf=true");
            }
            lines.append('\n');
        }
        // trim drops the final newline, so the caller's join adds no blank line after the last
        // member.
        return lines.toString().trim();
    }
}
