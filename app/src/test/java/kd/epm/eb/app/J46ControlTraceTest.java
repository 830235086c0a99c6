package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** J46: the control-record trace of a model is refused to a user without the view permission, unless the user manages the model. */
class J46ControlTraceTest {

    @Test
    void refusedUnlessTheUserManagesTheModel() throws Exception {
        Models.reset();
        DynamicObject managed = Models.model("CT", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject other = Models.save("epm_model", "number", "OT", "name", "OT");
        String plugin = "kd.epm.eb.formplugin.executeanalyse.RelQueryExecuteRecordPlugin";

        String refused = open(plugin, other);
        String opened = open(plugin, managed);

        assertTrue(refused.contains("open cancelled: 您没有联查执行记录的查看权限！"), refused);
        assertFalse(opened.contains("open cancelled"), opened);
    }

    private static String open(String plugin, DynamicObject model) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_relqueryexecuterecord", plugin, List.of("app:bgm",
                "param:model=" + model.getPkValue(), "control:entryentity1=kd.bos.form.control.EntryGrid",
                "control:entryentity2=kd.bos.form.control.TreeEntryGrid", "control:reportfilterap=kd.bos.report.filter.ReportFilter"));
        return out.toString(StandardCharsets.UTF_8);
    }
}
