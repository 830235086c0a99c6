/*
 * Five tests of decomposition schemes and adjustments. Two run single operation plugins against
 * OlapMemberService's delete check. Two drive the scheme list with actions and read its shown
 * messages and stored rows. The last two run seed scripts from a temporary file through the
 * Launcher. One starts a newly added scheme and expects a refusal. The other saves an adjustment
 * on a parent entity and reads the cube on that entity's temporary member through OlapService.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** A decompose scheme's version is quoted while the scheme lives; deleting the scheme frees the member. */
class DecomposeTest {

    @Test
    void deletingTheSchemeReleasesTheQuotedVersion() throws Exception {
        Models.reset();
        // A model DM with the Version member V1 is made through the Models helper; the business
        // model B1 is saved on it.
        DynamicObject model = Models.model("DM", "4", new String[][] {{"Version", "V1"}});
        Models.save("eb_businessmodel", "model", model, "number", "B1");
        DynamicObject v1 = QueryServiceHelper.queryOne("epm_versionmembertree", "id,dimension", new QFilter("number", "=", "V1").toArray());
        // The arguments for checkDeleteMember are the model id, V1's dimension id, 0L and a
        // one-element array with V1's id. The same array is used before and after the delete.
        Object[] check = {model.getPkValue(), v1.getLong("dimension"), 0L, new Long[] {v1.getLong("id")}};
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));

        // the scheme's row refers to its model, business model and version by number
        launcher.runOperation("kd.epm.eb.opplugin.decomposeScheme.DecSchemeSaveQuoteOp", "save", "eb_decompose_scheme",
                List.of("id=50,model=@epm_model:DM,bizmodel=@eb_businessmodel:B1,version=@epm_versionmembertree:V1"));
        // While scheme 50 refers to V1, the check on deleting V1 is expected to throw
        // KDBizException.
        assertThrows(KDBizException.class, () -> DispatchServiceHelper.invokeBizService("epm", "eb", "OlapMemberService", "checkDeleteMember", check));
        // Deleting id 50, the same row the save created, should remove the reference, so the same
        // check then passes.
        launcher.runOperation("kd.epm.eb.opplugin.decomposeScheme.DecSchemeDeleteQuoteOp", "delete", "eb_decompose_scheme", List.of("id=50"));

        assertDoesNotThrow(() -> DispatchServiceHelper.invokeBizService("epm", "eb", "OlapMemberService", "checkDeleteMember", check));
    }

    /** On the scheme list (the schemes of the user's models), cancelling needs exactly one selected scheme; the one
     * selected goes back to saved, and deleted then, it leaves the list. */
    @Test
    void cancellingNeedsOneSelectedSchemeAndPutsItBackToSaved() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("DM", "4", new String[][] {{"Version", "V1"}});
        // Both schemes start with status "2".
        Models.save("eb_decompose_scheme", "number", "S1", "name", "S1", "model", model, "status", "2");
        Models.save("eb_decompose_scheme", "number", "S2", "name", "S2", "model", model, "status", "2");

        FormView list = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .openList("eb_decompose_scheme", "kd.epm.eb.formplugin.decompose.plugin.DecomposeSchemeListPlugin",
                        List.of("select:S1;S2", "item:decompose_stop", "select:S1", "item:decompose_stop", "select:S1", "item:decompose_del",
                                "confirm:delete_scheme_confirm=Yes"));

        // The four messages must come in exactly this order, one for each action step plus the
        // delete confirm.
        assertEquals(List.of("tip: 当前操作只允许选择一条数据", "success: 方案取消分解成功。", "confirm: 确认是否删除？", "success: 删除成功"), list.getShown());
        // Only S2 is left on the list after S1's deletion.
        assertEquals(1, ((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().size());
        // Only S2 remains in the store, so this checks that S2 still has status "2"; S1's own
        // status is seen only through the cancel success message.
        assertEquals(List.of("2"), QueryServiceHelper.query("eb_decompose_scheme", "status", null).stream().map(r -> r.getString("status")).toList());
    }

    /** With its model chosen in the list's filter, recalculating the selected scheme opens the recalculation form. */
    @Test
    void recalculatingASchemeOfTheModelChosenOpensTheRecalculation() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("DM", "4", new String[][] {{"Version", "V1"}});
        Models.save("eb_decompose_scheme", "number", "S1", "name", "S1", "model", model, "status", "1");

        FormView list = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .openList("eb_decompose_scheme", "kd.epm.eb.formplugin.decompose.plugin.DecomposeSchemeListPlugin",
                        List.of("filter:model.name=" + model.getPkValue(), "search", "select:S1", "item:btn_recalculate"));

        // Only the first shown message is checked: the recalculation form must have opened.
        assertTrue(list.getShown().get(0).startsWith("form opened: eb_decompose_recalculate"), list.getShown().toString());
    }

    /** A scheme added from the list of a model (the model taken from the list, its business model, version, data type,
     * trail, currency, org view and period typed) is saved as an adjustment decomposition of that model; starting it
     * checks the model's running schemes and, with no approved adjustment to decompose, is refused. */
    @Test
    void addedSchemeOfTheListsModelStartsAndFindsNothingToDecompose(@TempDir Path dir) throws Exception {
        Models.reset();
        // Six dimensions, each with one leaf member under a root numbered like the dimension;
        // Account is not among them.
        String[][] dims = {{"Entity", "entity", "E1"}, {"BudgetPeriod", "bperiod", "M1"}, {"Version", "version", "V1"}, {"DataType", "datatype", "Budget"},
            {"AuditTrail", "audittrial", "EntityInput"}, {"Currency", "currency", "CNY"}};
        // Here the model has no data source, and admin gets model permission so the list shows
        // DM's schemes.
        StringBuilder seed = new StringBuilder("save epm_model number=DM,shownumber=DM,name=DM,reporttype=7\nsave bos_user id=10001L,number=admin,name=Admin\n"
                + "save epm_modelperm model=@epm_model:DM,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1\n");
        for (String[] dim : dims) {
            String tree = "epm_" + dim[1] + "membertree";
            seed.append("save epm_dimension model=@epm_model:DM,number=").append(dim[0]).append(",name=").append(dim[0]).append(",shortnumber=").append(dim[0])
                    .append(",membermodel=").append(tree).append(",issysdimension=true\n");
            seed.append("save ").append(tree).append(" model=@epm_model:DM,dimension=@epm_dimension:").append(dim[0]).append(",number=").append(dim[0])
                    .append(",name=").append(dim[0]).append(",longnumber=").append(dim[0]).append(",level=1,isleaf=false\n");
            seed.append("save ").append(tree).append(" model=@epm_model:DM,dimension=@epm_dimension:").append(dim[0]).append(",parent=@").append(tree).append(':')
                    .append(dim[0]).append(",number=").append(dim[2]).append(",name=").append(dim[2]).append(",longnumber=").append(dim[0]).append('!')
                    .append(dim[2]).append(",level=2,isleaf=true\n");
        }
        seed.append("save eb_dimensionview model=@epm_model:DM,dimension=@epm_dimension:Entity,number=EV,name=EV\n");
        seed.append("save eb_viewmember model=@epm_model:DM,dimension=@epm_dimension:Entity,view=@eb_dimensionview:EV,memberid=${@epm_entitymembertree:Entity}L,"
                + "number=Entity,name=Entity,longnumber=Entity,level=1,isleaf=false\n");
        seed.append("save eb_viewmember model=@epm_model:DM,dimension=@epm_dimension:Entity,view=@eb_dimensionview:EV,memberid=${@epm_entitymembertree:E1}L,"
                + "number=E1,name=E1,longnumber=Entity!E1,parent=@eb_viewmember:Entity,level=2,isleaf=true\n");
        seed.append("save eb_businessmodel model=@epm_model:DM,number=BM,name=BM,viewentry[0].dimension=@epm_dimension:Entity,viewentry[0].view=@eb_dimensionview:EV\n");
        seed.append("list eb_decompose_scheme kd.epm.eb.formplugin.decompose.plugin.DecomposeSchemeListPlugin filter:model.name=${@epm_model:DM} search "
                + "item:decompose_add\n");
        seed.append("bill eb_decompose_scheme kd.epm.eb.formplugin.decompose.plugin.DecomposeSchemeEditPlugin number=D1 name=Dec1 bizmodel=BM version=V1 "
                + "datatype=Budget audittrail=EntityInput currency=CNY entityview=EV budgetperiod=${@epm_bperiodmembertree:M1} "
                + "op:save=kd.epm.eb.formplugin.decompose.plugin.DecomposeSchemeOperationPlugin\n");
        // D1 is selected and started, and the start confirm is answered with Yes.
        seed.append("on eb_decompose_scheme select:D1 item:decompose_start confirm:adjustStart=Yes\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("start.txt"), seed).toString());

        DynamicObject scheme = QueryServiceHelper.queryOne("eb_decompose_scheme", "model.number,type,status", new QFilter("number", "=", "D1").toArray());
        // The stored scheme must belong to DM, with type "2" and status "1".
        assertEquals("DM 2 1", scheme.getString("model.number") + " " + scheme.getString("type") + " " + scheme.getString("status"));
        // Starting D1 is expected to fail with the KDBizException that finds no data to decompose.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("failed: kd.bos.exception.KDBizException: 没有待分解数据。"), out.toString(StandardCharsets.UTF_8));
    }

    /** An adjustment saved on a parent org (its service's saveAdjust: the org Entity, 50 over the 400 of its child E1) goes to
     * the cube on the parent's temporary member Entity._inv, made under it for the decomposition. */
    @Test
    void adjustmentOnAParentReachesTheCubeOnItsTemporaryMember(@TempDir Path dir) throws Exception {
        Models.reset();
        // The base model M01 with dataset DS1 comes from AdjustBillListTest.budgetModel(), and the
        // following lines are appended to it.
        List<String> lines = AdjustBillListTest.budgetModel();
        String cell = "\"Account\":\"A1\",\"BudgetPeriod\":\"FY2024\",\"Version\":\"V1\",\"DataType\":\"Budget\",\"ChangeType\":\"CurrentPeriod\","
                + "\"Currency\":\"CNY\",\"AuditTrail\":\"EntityInput\",\"Metric\":\"Amount\"";
        lines.addAll(List.of("save bos_user id=10001L,number=me,name=Me",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user",
                "service OlapCheckService checkCube ${@epm_model:M01}L 0L",
                "service ShrekService save {\"modelNumber\":\"M01\",\"datasetNumber\":\"DS1\",\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\","
                        + "\"Version\",\"DataType\",\"ChangeType\",\"Currency\",\"AuditTrail\",\"Metric\"],\"data\":[[400,\"E1\",\"A1\",\"FY2024\",\"V1\","
                        + "\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Amount\"]]}",
                "service DataDecomposeService saveAdjust ${@epm_model:M01}L ${@eb_dataset:DS1}L {\"Entity\":\"Entity\"," + cell + "} {} 50 1 0L 0L"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("adjust.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // Exactly one temporary member Entity._inv must exist after the adjustment.
        assertEquals(1, QueryServiceHelper.query("epm_entitymembertree", "id", new QFilter("number", "=", "Entity._inv").toArray()).size(), shown);
        Long modelId = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("number", "=", "M01").toArray()).getLong("id");
        kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo().addMeasures("FMONEY");
        // The cube query is narrowed to the temporary member, with FMONEY as the measure.
        select.addFilter("Entity", "Entity._inv");
        List<kd.epm.eb.olap.api.metadata.IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                kd.epm.eb.olap.impl.utils.KDOlapRequestUtils.of(kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId), modelId, null,
                        QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter("number", "=", "DS1").toArray()).getLong("id"), select, null));
        // The expected value is 50 − 400 = −350: the parent's new total less its child's stored
        // 400. The value goes through BigDecimal and toPlainString so the comparison is made on
        // the plain text "-350".
        assertEquals("-350", new java.math.BigDecimal(String.valueOf(cells.get(0).getValue().getValue())).toPlainString(), shown);
    }
}
