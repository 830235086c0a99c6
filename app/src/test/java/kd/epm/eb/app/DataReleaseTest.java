/*
 * Three tests of data-release schemes. The first opens the scheme list twice, once without a
 * selection and once with R1 selected, and checks the messages and the stored record. The other
 * two build one or two models from seed scripts, run them through a shared Launcher, and then
 * check what was printed, what is stored and what forms reopened with the same launcher show. In
 * the second test a decomposition scheme on model FM releases adjusted cells into sub model SM,
 * and the data-delete form's query reads the result back.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Disabling the selected release scheme stores it disabled; with no scheme selected nothing happens but a tip. */
class DataReleaseTest {

    @Test
    void disablingStoresTheSchemeDisabledAndNeedsASelection() throws Exception {
        Models.reset();
        // R1 starts enabled (status true), so the later false can only come from the disable
        // action.
        DynamicObject scheme = Models.save("eb_datareleasescheme", "number", "R1", "status", true);
        // The printed output is discarded; the checks read each form's shown messages through
        // getShown instead.
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        String plugin = "kd.epm.eb.formplugin.dataUpload.datarelease.DataReleaseSchemeListPlugin";
        List<String> actions = List.of("item:btn_disable");

        // With no row selected, the disable button should only give the tip asking for a
        // selection.
        FormView none = launcher.openForm("eb_datareleaseschemelist", plugin, actions);
        // Here R1 is selected by reference before the disable button is pressed, so this view
        // should show the success text.
        FormView one = launcher.openForm("eb_datareleaseschemelist", plugin, List.of(
                "select:billlistap=@eb_datareleasescheme:R1", "item:btn_disable"));

        assertTrue(none.getShown().toString().contains("请先选择一条数据。"), none.getShown().toString());
        assertTrue(one.getShown().toString().contains("禁用成功。"), one.getShown().toString());
        // R1 is reloaded from the store, so the check covers the saved record and not the form's
        // copy; its number is unchanged, so the record was updated in place and not replaced.
        assertFalse(BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "eb_datareleasescheme").getBoolean("status"));
        assertEquals("R1", BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "eb_datareleasescheme").getString("number"));
    }

    /** The list's search on a main model and its new open the scheme bill on that model; a target card (the sub
     * model, its business model, org view, version and data type) is added, clicked (its dimension mappings) and saved;
     * the saved scheme reopens with it. Enabled on the list (the main model's schemes, not the sub model's), it releases
     * the main model's adjusted cells (two accounts adjusted through the decomposition service, as a report's adjustment
     * saves them) from the decomposition scheme list into the sub model's cube, in the card's version and data type; a
     * release with no scheme selected is refused. */
    @Test
    void newSchemeWithATargetCardReopensAndReleasesIntoTheSubModel(@TempDir Path dir) throws Exception {
        Models.reset();
        String edit = "kd.epm.eb.formplugin.dataUpload.datarelease.DataReleaseSchemeEditPlugin";
        // Each row holds the dimension number, the infix of its member tree form, then its leaf
        // members; the order fixes each dimension's dseq and its index in the dataset and view
        // entries.
        String[][] dims = {{"Entity", "entity", "E1"}, {"Account", "account", "A1", "A2"}, {"Version", "version", "V1"}, {"DataType", "datatype", "Budget"},
            {"BudgetPeriod", "bperiod", "M1"}, {"AuditTrail", "audittrial", "EntityInput"}, {"Currency", "currency", "CNY"}, {"Metric", "metric", "Money"}};
        List<String> seed = new ArrayList<>(List.of("save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save bos_user id=10001L,number=admin,name=Admin"));
        // FM is built with prefix "", and SM with prefix "S" and parentnumber=FM, so both models
        // get the same dimension numbers while their reference keys stay apart.
        for (String m : new String[] {"FM", "SM"}) {
            String p = "SM".equals(m) ? "S" : "";
            seed.add("save epm_model number=" + m + ",shownumber=" + m + ",name=" + m + ",reporttype=7,datasource=@epm_datasource:ds" + ("SM".equals(m) ? ",parentnumber=FM" : ""));
            seed.add("save epm_modelperm model=@epm_model:" + m + ",modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1");
            StringBuilder datasetDims = new StringBuilder();
            StringBuilder viewEntry = new StringBuilder();
            for (int d = 0; d < dims.length; d++) {
                String tree = "epm_" + dims[d][1] + "membertree";
                // The dimension number stays the same in both models, but the name, and with it
                // every "@epm_dimension:" reference below, carries the prefix; in SM that gives
                // SEntity, SAccount and so on.
                String dim = p + dims[d][0];
                seed.add("save epm_dimension model=@epm_model:" + m + ",number=" + dims[d][0] + ",name=" + dim + ",shortnumber=" + dims[d][0] + ",membermodel=" + tree
                        + ",dseq=" + d + ",issysdimension=true");
                seed.add("save " + tree + " model=@epm_model:" + m + ",dimension=@epm_dimension:" + dim + ",number=" + dims[d][0] + ",name=" + dim + ",longnumber="
                        + dims[d][0] + ",level=1,dseq=0,isleaf=false");
                for (int k = 2; k < dims[d].length; k++) {
                    // the sub model receives into its own version and data type
                    String number = !p.isEmpty() && (d == 2 || d == 3) ? p + dims[d][k] : dims[d][k];
                    seed.add("save " + tree + " model=@epm_model:" + m + ",dimension=@epm_dimension:" + dim + ",parent=@" + tree + ":" + dim + ",number=" + number
                            + ",name=" + p + dims[d][k] + ",longnumber=" + dims[d][0] + "!" + number + ",level=2,dseq=" + (k - 1) + ",isleaf=true"
                            + ("Metric".equals(dims[d][0]) ? ",datatype=1,isagg=true" : ""));
                }
                // The dataset and business model entries list all eight dimensions in the same d
                // order.
                datasetDims.append(",entryentity[").append(d).append("].datasetdim=@epm_dimension:").append(dim);
                viewEntry.append(",viewentry[").append(d).append("].dimension=@epm_dimension:").append(dim);
            }
            // The view covers only Entity: a root member and E1, each pointing at that model's
            // entity tree member through its prefixed reference key.
            seed.add("save eb_dimensionview model=@epm_model:" + m + ",dimension=@epm_dimension:" + p + "Entity,number=" + p + "EV,name=" + p + "EV");
            seed.add("save eb_viewmember model=@epm_model:" + m + ",dimension=@epm_dimension:" + p + "Entity,view=@eb_dimensionview:" + p + "EV,memberid=${@epm_entitymembertree:"
                    + p + "Entity}L,number=Entity,name=" + p + "VEntity,longnumber=Entity,level=1,isleaf=false");
            seed.add("save eb_viewmember model=@epm_model:" + m + ",dimension=@epm_dimension:" + p + "Entity,view=@eb_dimensionview:" + p + "EV,memberid=${@epm_entitymembertree:"
                    + p + "E1}L,number=E1,name=" + p + "VE1,longnumber=Entity!E1,parent=@eb_viewmember:" + p + "VEntity,level=2,isleaf=true");
            // viewentry[0].view gives the view to the first view entry, which is Entity only
            // because Entity is first in dims.
            seed.add("save eb_businessmodel model=@epm_model:" + m + ",number=" + p + "BM,name=" + p + "BM" + viewEntry + ",viewentry[0].view=@eb_dimensionview:" + p + "EV");
            seed.add("save eb_dataset model=@epm_model:" + m + ",number=" + p + "D1,name=" + p + "D1,businessmodel=@eb_businessmodel:" + p + "BM" + datasetDims);
            // Accounts are bound to the dataset by their prefixed key, for example SA1 and SA2 in
            // SM.
            for (String account : new String[] {"A1", "A2"}) {
                seed.add("save epm_accountmembertree id=${@epm_accountmembertree:" + p + account + "},dataset=@eb_dataset:" + p + "D1");
            }
            // checkCube is run once for each model, after its dataset and accounts exist.
            seed.add("service OlapCheckService checkCube ${@epm_model:" + m + "}L 0L");
        }
        // Two adjustments are saved on FM's dataset D1 for E1 in M1: 120 on A1 and 30 on A2. These
        // are the amounts expected later in SM's cube.
        for (String[] adjusted : new String[][] {{"A1", "120"}, {"A2", "30"}}) {
            seed.add("service DataDecomposeService saveAdjust ${@epm_model:FM}L ${@eb_dataset:D1}L {\"Entity\":\"E1\",\"Account\":\"" + adjusted[0] + "\",\"Version\":\"V1\","
                    + "\"DataType\":\"Budget\",\"BudgetPeriod\":\"M1\",\"AuditTrail\":\"EntityInput\",\"Currency\":\"CNY\",\"Metric\":\"Money\"} "
                    + "{\"Entity\":\"${@eb_dimensionview:EV}\"} " + adjusted[1] + " 1 0L 0L");
        }
        // R0 belongs to SM. The list filtered on FM should not show it, so its later selection is
        // expected to print the "not among the rows" line.
        seed.addAll(List.of("save eb_datareleasescheme number=R0,name=Other,srcmodel=@epm_model:SM",
                "list eb_datareleasescheme kd.epm.eb.formplugin.dataUpload.datarelease.DataReleaseSchemeListPlugin app:bgmd filter:srcmodel.id=${@epm_model:FM} search op:new",
                "bill eb_datareleasescheme " + edit + " number=R1 name=Release1 click:btn_add srcbizmodel=BM srcorgview=EV click:btn_add",
                "form eb_datarelease_param kd.epm.eb.formplugin.dataUpload.datarelease.DataReleaseParamPlugin tarmodel=SM tarbizmodel=SBM tarorgview=SEV "
                        + "receiveversion=SV1 receivedatatype=SBudget msgreceivers=admin click:btnok",
                "on eb_datareleasescheme row:targetmodelentity=0 item:btn_save",
                "list eb_datareleasescheme kd.epm.eb.formplugin.dataUpload.datarelease.DataReleaseSchemeListPlugin app:bgmd filter:srcmodel.id=${@epm_model:FM} search"
                        + " select:R0 select:R1 item:btn_enable",
                "list eb_decompose_scheme kd.epm.eb.formplugin.decompose.plugin.DecomposeSchemeListPlugin filter:model.name=${@epm_model:FM} search item:decompose_add",
                "bill eb_decompose_scheme kd.epm.eb.formplugin.decompose.plugin.DecomposeSchemeEditPlugin number=DS1 name=Dec1 bizmodel=BM version=V1 datatype=Budget"
                        + " audittrail=EntityInput currency=CNY entityview=EV budgetperiod=${@epm_bperiodmembertree:M1}"
                        + " op:save=kd.epm.eb.formplugin.decompose.plugin.DecomposeSchemeOperationPlugin",
                "on eb_decompose_scheme item:data_release select:DS1 item:data_release"));
        // The data-delete form is opened on SM and its dataset SD1, to query what the release
        // wrote.
        StringBuilder query = new StringBuilder("form eb_datadelete kd.epm.eb.formplugin.datadelete.DataDeletePlugin param:MODELID=${@epm_model:SM}L dataset=SD1");
        // These picks follow the order of dims, so row d of the form's dimensions gets picked[d].
        // Version and DataType take SM's own numbers SV1 and SBudget.
        String[][] picked = {{"E1"}, {"A1", "A2"}, {"SV1"}, {"SBudget"}, {"M1"}, {"EntityInput"}, {"CNY"}, {"Money"}};
        for (int d = 0; d < picked.length; d++) {
            query.append(" row:dimensions=").append(d).append(" closed:selectmembers=[");
            for (int k = 0; k < picked[d].length; k++) {
                // For d = 1 this appends "row:dimensions=1 closed:selectmembers=" followed by two
                // member objects, for A1 and A2, each with scope "10", separated by a comma.
                query.append(k > 0 ? "," : "").append("{\"number\":\"").append(picked[d][k]).append("\",\"name\":\"").append(picked[d][k]).append("\",\"scope\":\"10\"}");
            }
            query.append(']');
        }
        seed.add(query + " item:btnquerydata");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        // Files.write writes each seed entry as its own line of release.txt.
        launcher.runFile(Files.write(dir.resolve("release.txt"), seed).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // Three things are checked here: the tip from the first btn_add, R0 missing from the
        // FM-filtered list, and the card's message receiver shown as the user's name Admin.
        assertTrue(printed.contains("tip: 请先选择源业务模型/源组织视图再操作。") && printed.contains("not among the rows billlistap shows: R0")
                && printed.contains("targetmodelentity.msgreceivers=Admin"), printed);
        // The same launcher reopens R1 by primary key, so the card is read back from the store.
        FormView reopened = launcher.openBill("eb_datareleasescheme", edit, List.of("pk:R1"));
        DynamicObject card = reopened.getModel().getEntryEntity("targetmodelentity").get(0);
        assertEquals("FM 体系：SM 业务模型：SBM 接收版本：SV1", reopened.getModel().getDataEntity().getString("srcmodel.number") + " "
                + card.getString("tarmodelshow") + " " + card.getString("tarbizmodelshow") + " " + card.getString("receiveversionshow"),
                reopened.getShown().toString());
        // No actions are passed; the decomposition scheme form is only read for the messages it
        // has shown so far.
        FormView list = launcher.actOn("eb_decompose_scheme", List.of());
        // Only tips and successes are kept, in order: the refusal with no selection comes first,
        // then the release.
        assertEquals(List.of("tip: 请先选择一条数据。", "success: 数据下达成功。"), list.getShown().stream().filter(x -> x.startsWith("tip") || x.startsWith("success")).toList());
        Map<String, String> cells = new TreeMap<>();
        // The key joins the account, version and data type values as the form rows give them.
        for (DynamicObject row : launcher.actOn("eb_datadelete", List.of()).getModel().getEntryEntity("entryentity")) {
            // stripTrailingZeros().toPlainString() turns a stored 120.00 into "120" rather than
            // "1.2E+2" or "120.00", so the expected text does not depend on scale.
            cells.put(row.getString("account") + " " + row.getString("version") + " " + row.getString("datatype"), row.getBigDecimal("value").stripTrailingZeros().toPlainString());
        }
        // The TreeMap sorts the keys, so A1's entry comes before A2's and the whole map can be
        // compared as one string.
        assertEquals("{SA1 A1 SV1 SV1 SBudget SBudget=120, SA2 A2 SV1 SV1 SBudget SBudget=30}", cells.toString());
    }

    /** A target card edited and confirmed (its values kept) stays the scheme's one card, saved as it was. */
    @Test
    void editingATargetCardKeepsIt(@TempDir Path dir) throws Exception {
        Models.reset();
        String edit = "kd.epm.eb.formplugin.dataUpload.datarelease.DataReleaseSchemeEditPlugin";
        // The param form command is reused for the first card's values and for the confirm during
        // the edit.
        String param = "form eb_datarelease_param kd.epm.eb.formplugin.dataUpload.datarelease.DataReleaseParamPlugin ";
        List<String> seed = new ArrayList<>(List.of("save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save bos_user id=10001L,number=admin,name=Admin"));
        // Each pair is a model number and the prefix of its names; only SM gets parentnumber=FM.
        // No permission rows or datasets are made here.
        for (String[] mp : new String[][] {{"FM", ""}, {"SM", "S"}}) {
            String m = mp[0];
            String p = mp[1];
            seed.add("save epm_model number=" + m + ",shownumber=" + m + ",name=" + m + ",reporttype=7,datasource=@epm_datasource:ds" + (p.isEmpty() ? "" : ",parentnumber=FM"));
            StringBuilder viewEntry = new StringBuilder();
            // Built per model, so Version and DataType members are V1 and Budget in FM but SV1 and
            // SBudget in SM, while Entity stays E1 in both.
            String[][] dims = {{"Entity", "entity", "E1"}, {"Version", "version", p + "V1"}, {"DataType", "datatype", p + "Budget"}};
            for (int d = 0; d < dims.length; d++) {
                // The start of a member-tree save command, shared by the root and the leaf saves
                // below.
                String tree = "save epm_" + dims[d][1] + "membertree model=@epm_model:" + m + ",dimension=@epm_dimension:" + p + dims[d][0];
                seed.add("save epm_dimension model=@epm_model:" + m + ",number=" + dims[d][0] + ",name=" + p + dims[d][0] + ",shortnumber=" + dims[d][0]
                        + ",membermodel=epm_" + dims[d][1] + "membertree,dseq=" + d + ",issysdimension=true");
                seed.add(tree + ",number=" + dims[d][0] + ",name=" + p + dims[d][0] + ",longnumber=" + dims[d][0] + ",level=1,isleaf=false");
                // The leaf's parent is the root, referenced by its prefixed name. In SM this gives
                // the version leaf number SV1, name SSV1 and long number Version!SV1.
                seed.add(tree + ",parent=@epm_" + dims[d][1] + "membertree:" + p + dims[d][0] + ",number=" + dims[d][2] + ",name=" + p + dims[d][2]
                        + ",longnumber=" + dims[d][0] + "!" + dims[d][2] + ",level=2,dseq=1,isleaf=true");
                viewEntry.append(",viewentry[").append(d).append("].dimension=@epm_dimension:").append(p).append(dims[d][0]);
            }
            seed.add("save eb_dimensionview model=@epm_model:" + m + ",dimension=@epm_dimension:" + p + "Entity,number=" + p + "EV,name=" + p + "EV");
            // viewentry[0] is Entity, the first of dims, so EV is attached to the entity
            // dimension.
            seed.add("save eb_businessmodel model=@epm_model:" + m + ",number=" + p + "BM,name=" + p + "BM" + viewEntry + ",viewentry[0].view=@eb_dimensionview:" + p + "EV");
        }
        seed.addAll(List.of("list eb_datareleasescheme kd.epm.eb.formplugin.dataUpload.datarelease.DataReleaseSchemeListPlugin app:bgmd filter:srcmodel.id=${@epm_model:FM} search op:new",
                "bill eb_datareleasescheme " + edit + " number=R1 name=Release1 srcbizmodel=BM srcorgview=EV click:btn_add",
                param + "tarmodel=SM tarbizmodel=SBM tarorgview=SEV receiveversion=SV1 receivedatatype=SBudget msgreceivers=admin click:btnok",
                "on eb_datareleasescheme item:btn_save select:targetmodelentity=0 click:btn_edit", param + "click:btnok", "on eb_datareleasescheme item:btn_save"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("edit.txt"), seed).toString());

        // Exactly one row is expected. A second card from the edit would add a second row, and a
        // changed card would give other numbers.
        assertEquals(List.of("SM SBM SV1"), QueryServiceHelper.query("eb_datareleasescheme", "targetmodelentity.tarmodel.number m,"
                + "targetmodelentity.tarbizmodel.number b,targetmodelentity.receiveversion.number v", null).stream()
                .map(r -> r.getString("m") + " " + r.getString("b") + " " + r.getString("v")).toList(), out.toString(StandardCharsets.UTF_8));
    }
}
