package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.form.FormView;

/**
 * J29: a note saved on a cell range of the report being filled goes back to the report (process, range, members, remark)
 * and the note closes; a note with neither remark nor attachment is refused.
 */
class J29ReportFillTest {

    @Test
    void savedCellNoteGoesBackToTheReport() throws Exception {
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        String plugin = "kd.epm.eb.formplugin.report.reportview.ReportAttachmentPlugin";
        String remark = "control:remark=kd.bos.form.field.TextEdit";

        FormView saved = launcher.openForm("eb_reportattachment", plugin, List.of("param:reportprocess=5", "param:type=1",
                "param:arearange=B2:C3", "param:memberskey=E1|A1", remark, "remark=Rates rise in May", "op:save"));
        FormView empty = launcher.openForm("eb_reportattachment", plugin, List.of(remark, "op:save"));

        Map<String, Object> back = SerializationUtils.deSerializeFromBase64((String) saved.getReturnData());
        assertEquals(Map.of("reportprocess", 5L, "type", "1", "arearange", "B2:C3", "memberskey", "E1|A1", "remark", "Rates rise in May"), back);
        assertTrue(saved.getShown().contains("closed: eb_reportattachment"), saved.getShown().toString());
        assertEquals(List.of("error: 附注和附件信息不能同时为空。"), empty.getShown());
    }
}
