/*
 * Runs the release-scheme list plugin twice against one stored scheme. The first run clicks
 * disable with nothing selected; the second selects the scheme by number first. The test then
 * checks the tips each view shows and the scheme reloaded from storage.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J61: disabling the selected release scheme stores it disabled; with no scheme selected nothing happens but a tip. */
class J61DataReleaseTest {

    @Test
    void disablingStoresTheSchemeDisabledAndNeedsASelection() throws Exception {
        Models.reset();
        DynamicObject scheme = Models.save("eb_datareleasescheme", "number", "R1", "status", true);
        // Launcher output goes to a discarded in-memory stream, because the assertions read each
        // view's shown messages instead.
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        String plugin = "kd.epm.eb.formplugin.dataUpload.datarelease.DataReleaseSchemeListPlugin";
        List<String> actions = List.of("item:btn_disable");

        FormView none = launcher.openForm("eb_datareleaseschemelist", plugin, actions);
        // The select action names the row as entity eb_datareleasescheme with number R1, which is
        // the scheme saved above.
        FormView one = launcher.openForm("eb_datareleaseschemelist", plugin, List.of(
                "select:billlistap=@eb_datareleasescheme:R1", "item:btn_disable"));

        assertTrue(none.getShown().toString().contains("请先选择一条数据。"), none.getShown().toString());
        assertTrue(one.getShown().toString().contains("禁用成功。"), one.getShown().toString());
        // Reloading by primary key checks the stored row rather than the in-memory scheme: status
        // has become false while number is still R1.
        assertFalse(BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "eb_datareleasescheme").getBoolean("status"));
        assertEquals("R1", BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "eb_datareleasescheme").getString("number"));
    }
}
