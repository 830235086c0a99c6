/*
 * Opens the apply template edit form twice on one launcher, first with a number containing two
 * dots in a row and then with a valid number, name and data set. The first save must show only the
 * format tip and store nothing, which the count of one stored row confirms. The stored row's
 * cached layout is then searched for the Account dimension.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J26: an apply template whose number has two dots in a row is not saved (the save is cancelled with a tip); a well-formed one
 * with a data set is saved with its dimension layout. */
class J26ApplyTemplateTest {

    @Test
    void wellFormedTemplateIsSavedWithItsLayout() throws Exception {
        Models.reset();
        DynamicObject model = Models.model("AT", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}});
        // The data set AT covers Entity and Account, and the valid save picks it by its number.
        Models.dataset(model, "AT", "Entity", "Account");
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        String form = "eb_applytemplate";
        String plugin = "kd.epm.eb.formplugin.template.ApplyTemplateEditPlugin";

        // T..1 breaks the number rule, no name or data set is given, and the assertion expects the
        // number tip alone.
        FormView refused = launcher.openForm(form, plugin, List.of("param:KEY_MODEL_ID=" + model.getPkValue(), "number=T..1", "op:save"));
        launcher.openForm(form, plugin, List.of("param:KEY_MODEL_ID=" + model.getPkValue(), "number=T1.A", "name=Apply", "dataset=AT", "op:save"));

        assertEquals(List.of("tip: 编码只能以数字、半角字母、小数点组成，且不能存在两个连续的小数点以及以小数点开头和结尾。"), refused.getShown());
        // There is one row in all, because the refused save stored nothing.
        assertEquals(1, QueryServiceHelper.query(form, "id", null).size());
        DynamicObject saved = QueryServiceHelper.queryOne(form, "id,cachedata_tag", new QFilter[] {new QFilter("number", "=", "T1.A")});
        // String.valueOf turns a null field into the text null, so the contains check fails
        // cleanly, and the raw value becomes the failure message.
        assertTrue(String.valueOf(saved.getString("cachedata_tag")).contains("\"dimensionNumber\":\"Account\""), saved.getString("cachedata_tag"));
    }
}
