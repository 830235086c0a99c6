/*
 * The Qing data source list and edit forms are driven through Launcher and checked on what it
 * prints. The list opened for the bgmd app with no licence must be cancelled. The other three
 * tests start from AdjustBillListTest's budget model script and add a user with permission on M01.
 * They then script the edit page's clicks, picks and callbacks, and two of them also check stored
 * records through QueryServiceHelper.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The Qing data source list of the bgmd app is behind the product licence; without one it does not open. */
class QingAnalysisTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The list is opened with no model setup at all; the assertion needs only the cancellation
        // text.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_qinganalysisds_list", "kd.epm.eb.formplugin.qinganalysis.QingAnalysisDSListPlugin", List.of("app:bgmd"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** A data source over a data set, with a member picked for each text field, the metric dragged to the value pool and
     * its value field configured (what the configuration page returns), is saved and published. */
    @Test
    void aConfiguredDataSourceIsPublished(@TempDir Path dir) throws Exception {
        Models.reset();
        // The returned list is appended to below, so it must be a mutable list of script lines
        // describing model M01.
        List<String> lines = AdjustBillListTest.budgetModel();
        lines.add("save bos_user id=10001L,number=me,name=Me");
        // The permission entry gives user 10001 access to M01.
        lines.add("save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user");
        // The model parameter refers to the M01 record through a ${@...} reference, while dataset
        // and name are given as plain values.
        StringBuilder form = new StringBuilder("form eb_qinganalysisds kd.epm.eb.formplugin.qinganalysis.QingAnalysisDSEditPlugin"
                + " param:model=${@epm_model:M01} dataset=DS1 name=Sales");
        for (String[] picked : new String[][] {{"version", "version", "V1"}, {"entity", "entity", "E1"}, {"account", "account", "A1"},
            {"budgetperiod", "bperiod", "FY2024"}, {"currency", "currency", "CNY"}, {"metric", "metric", "Amount"}}) {
            // Each triple is the field suffix, the member tree's middle name and the member
            // number. For example, {"budgetperiod","bperiod","FY2024"} appends "
            // closed:dimfield_budgetperiod=selected:epm_bperiodmembertree:FY2024".
            form.append(" closed:dimfield_").append(picked[0]).append("=selected:epm_").append(picked[1]).append("membertree:").append(picked[2]);
        }
        // The metric field is dropped on the value pool, the page saved, and the value
        // configuration's close callback fed a config_data string. That string holds a JSON array
        // naming value field v1 "Amount" on Metric member Amount; the page is then saved again and
        // published.
        form.append(" custom:valuepool.drop=[\"valuepool\",\"dimfield_metric\"] item:btn_save click:btn_valueconfig closed:configCloseCallback="
                + "{\"config_data\":\"[{\\\"key\\\":\\\"v1\\\",\\\"name\\\":\\\"Amount\\\",\\\"dims\\\":[{\\\"dimNumber\\\":\\\"Metric\\\","
                + "\\\"members\\\":[{\\\"number\\\":\\\"Amount\\\"}]}]}]\"} item:btn_save item:btn_publish");
        lines.add(form.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("qing.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("success: 发布成功。"), shown);
        // queryOne has no filter here, so it reads the first data source record, which is expected
        // to be the one named Sales.
        assertEquals("Sales", QueryServiceHelper.queryOne("eb_qinganalysisds", "name", null).getString("name"), shown);
    }
    /** The members picked for a hidden field (Version, V1 and V2 in its multi-select picker) are the field's; its picker
     * opened again holds them, and its OK with no other click hands them back. */
    @Test
    void aHiddenFieldsPickerOpensAgainOnTheMembersChosen(@TempDir Path dir) throws Exception {
        Models.reset();
        List<String> lines = AdjustBillListTest.budgetModel();
        String picker = "form eb_memberf7 kd.epm.eb.formplugin.memberf7.newf7.MemberListF7,kd.epm.eb.formplugin.memberf7.newf7.MemberSelectedF7 ";
        // V2, named Forecast, is added under Version. The picker then takes V1 and V2 and
        // confirms, and the field is clicked again so the second picker is confirmed with no row
        // clicked.
        lines.addAll(List.of("save bos_user id=10001L,number=me,name=Me",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user",
                "save epm_versionmembertree model=@epm_model:M01,dimension=@epm_dimension:Version,parent=@epm_versionmembertree:Version,number=V2,name=Forecast,"
                        + "longnumber=Version!V2,level=2,isleaf=true",
                "form eb_qinganalysisds kd.epm.eb.formplugin.qinganalysis.QingAnalysisDSEditPlugin param:model=${@epm_model:M01} dataset=DS1 name=Sales click:dimfield_version",
                picker + "row:billlistap=@epm_versionmembertree:V1 row:billlistap=@epm_versionmembertree:V2 click:btn_sure",
                "on eb_qinganalysisds click:dimfield_version", picker + "click:btn_sure"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        launcher.runFile(Files.write(dir.resolve("hidden.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // The expected text is "returned to parent: [" followed by V1's and V2's ids in number
        // order, then "]".
        String picked = QueryServiceHelper.query("epm_versionmembertree", "id", new QFilter[] {new QFilter("number", "in", List.of("V1", "V2"))}, "number")
                .stream().map(m -> m.getString("id")).collect(java.util.stream.Collectors.joining(", ", "returned to parent: [", "]"));
        // Occurrences are counted as split pieces minus one. Text met twice in mid-output gives
        // three pieces, so 2 means both confirmations returned the same two ids.
        assertEquals(2, shown.split(java.util.regex.Pattern.quote(picked)).length - 1, shown);
        // An empty action list returns the data source page as it stands. Its field holds the
        // picked names joined by a comma, where Forecast is V2's name.
        assertEquals("V1,Forecast", launcher.actOn("eb_qinganalysisds", List.of()).getModel().getValue("dimfield_version"), shown);
    }

    /** A data source with no hidden field (its data set holds Entity, Account and Metric only: Entity E1 and Account A1 as
     * text fields, Amount as the value field) previews the cube's value of its row, 100 on E1/A1. */
    @Test
    void aDataSourceWithoutHiddenFieldsPreviewsItsValue(@TempDir Path dir) throws Exception {
        Models.reset();
        List<String> lines = AdjustBillListTest.budgetModel();
        // Only the dataset line is replaced, by one whose entries list Entity and Metric; every
        // other budget model line is kept.
        lines.replaceAll(l -> l.startsWith("save eb_dataset") ? "save eb_dataset model=@epm_model:M01,number=DS1,name=DS1,businessmodel=@eb_businessmodel:BM1,"
                + "entryentity[0].datasetdim=@epm_dimension:Entity,entryentity[1].datasetdim=@epm_dimension:Metric" : l);
        // The cube is checked for the model before ShrekService writes 100 at E1, A1 and Amount,
        // so the preview has a stored value to read.
        lines.addAll(List.of("save bos_user id=10001L,number=me,name=Me",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user",
                "service OlapCheckService checkCube ${@epm_model:M01}L 0L",
                "service ShrekService save {\"modelNumber\":\"M01\",\"datasetNumber\":\"DS1\",\"dimensions\":[\"Entity\",\"Account\",\"Metric\"],"
                        + "\"data\":[[100,\"E1\",\"A1\",\"Amount\"]]}",
                "form eb_qinganalysisds kd.epm.eb.formplugin.qinganalysis.QingAnalysisDSEditPlugin param:model=${@epm_model:M01} dataset=DS1 name=Sales"
                        + " closed:dimfield_entity=selected:epm_entitymembertree:E1 closed:dimfield_account=selected:epm_accountmembertree:A1"
                        + " click:btn_valueconfig closed:configCloseCallback={\"config_data\":\"[{\\\"key\\\":\\\"v1\\\",\\\"name\\\":\\\"Amount\\\","
                        + "\\\"dims\\\":[{\\\"dimNumber\\\":\\\"Metric\\\",\\\"members\\\":[{\\\"number\\\":\\\"Amount\\\"}]}]}]\"} item:btn_preview"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("preview.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // The preview fills row 2 with E1 in column 0, A1 in column 1 and the cube's 100 in column
        // 2.
        assertTrue(shown.contains("previewspread.updataValue: [[{r=2, v=E1, c=0}, {r=2, v=A1, c=1}, {r=2, v=100, c=2}]]"), shown);
    }
}
