/*
 * Three decompose-scheme tests. First, a saved scheme quotes its version, so the member-delete
 * check throws until the scheme's delete op has run. Second, the list's cancel action gives a tip
 * when two schemes are selected and resets the status of a single selected scheme. Third,
 * filtering the list by model and clicking recalculate opens the recalculation form.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** J66: a decompose scheme's version is quoted while the scheme lives; deleting the scheme frees the member. */
class J66DecomposeTest {

    @Test
    void deletingTheSchemeReleasesTheQuotedVersion() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("DM", "4", new String[][] {{"Version", "V1"}});
        Models.save("eb_businessmodel", "model", model, "number", "B1");
        DynamicObject v1 = QueryServiceHelper.queryOne("epm_versionmembertree", "id,dimension", new QFilter("number", "=", "V1").toArray());
        // The check arguments are the model key, the version dimension's id, 0 and an array
        // holding V1's id. They are reused unchanged so that only the scheme's existence differs
        // between the two checks.
        Object[] check = {model.getPkValue(), v1.getLong("dimension"), 0L, new Long[] {v1.getLong("id")}};
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));

        // the scheme's row refers to its model, business model and version by number
        launcher.runOperation("kd.epm.eb.opplugin.decomposeScheme.DecSchemeSaveQuoteOp", "save", "eb_decompose_scheme",
                List.of("id=50,model=@epm_model:DM,bizmodel=@eb_businessmodel:B1,version=@epm_versionmembertree:V1"));
        // While scheme 50 exists, the delete check for V1 throws KDBizException.
        assertThrows(KDBizException.class, () -> DispatchServiceHelper.invokeBizService("epm", "eb", "OlapMemberService", "checkDeleteMember", check));
        // The delete op runs on the same id 50 that the save used.
        launcher.runOperation("kd.epm.eb.opplugin.decomposeScheme.DecSchemeDeleteQuoteOp", "delete", "eb_decompose_scheme", List.of("id=50"));

        assertDoesNotThrow(() -> DispatchServiceHelper.invokeBizService("epm", "eb", "OlapMemberService", "checkDeleteMember", check));
    }

    /** J66: on the scheme list, cancelling needs exactly one selected scheme; the one selected goes back to saved. */
    @Test
    void cancellingNeedsOneSelectedSchemeAndPutsItBackToSaved() throws Exception {
        Models.reset();
        // Both schemes start with status "2".
        Models.save("eb_decompose_scheme", "number", "S1", "name", "S1", "status", "2");
        Models.save("eb_decompose_scheme", "number", "S2", "name", "S2", "status", "2");

        // Actions run in order: select both and click cancel, which gives only a tip; then select
        // S1 alone and click cancel again.
        FormView list = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .openList("eb_decompose_scheme", "kd.epm.eb.formplugin.decompose.plugin.DecomposeSchemeListPlugin",
                        List.of("select:S1;S2", "item:decompose_stop", "select:S1", "item:decompose_stop"));

        // One message per click, tip first and then success, shows the two-selection click changed
        // nothing.
        assertEquals(List.of("tip: 当前操作只允许选择一条数据", "success: 方案取消分解成功。"), list.getShown());
        // S1 ends at "1" while S2 keeps its seeded "2".
        assertEquals("1 2", QueryServiceHelper.queryOne("eb_decompose_scheme", "status", new QFilter("number", "=", "S1").toArray()).getString("status")
                + " " + QueryServiceHelper.queryOne("eb_decompose_scheme", "status", new QFilter("number", "=", "S2").toArray()).getString("status"));
    }

    /** J66: with its model chosen in the list's filter, recalculating the selected scheme opens the recalculation form. */
    @Test
    void recalculatingASchemeOfTheModelChosenOpensTheRecalculation() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("DM", "4", new String[][] {{"Version", "V1"}});
        // The scheme is tied to the model that the list filter selects below.
        Models.save("eb_decompose_scheme", "number", "S1", "name", "S1", "model", model, "status", "1");

        // The filter is keyed on model.name but is given the model's primary key; search applies
        // it before S1 is selected.
        FormView list = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .openList("eb_decompose_scheme", "kd.epm.eb.formplugin.decompose.plugin.DecomposeSchemeListPlugin",
                        List.of("filter:model.name=" + model.getPkValue(), "search", "select:S1", "item:btn_recalculate"));

        // Only the first shown message is checked, and it must report the opening of
        // eb_decompose_recalculate.
        assertTrue(list.getShown().get(0).startsWith("form opened: eb_decompose_recalculate"), list.getShown().toString());
    }
}
