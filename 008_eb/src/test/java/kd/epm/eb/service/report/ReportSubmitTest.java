package kd.epm.eb.service.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;

/** A report submit asked for by service key answers in JSON; an empty request and an unknown submit type are errors. */
class ReportSubmitTest {

    @Test
    void emptyRequestAndUnknownSubmitTypeAreAnsweredWithErrors() {
        String empty = DispatchServiceHelper.invokeBizService("epm", "eb", "ReportSubmitService", "submit", Map.of());
        String unknown = DispatchServiceHelper.invokeBizService("epm", "eb", "ReportSubmitService", "submit",
                Map.of("modelId", 1L, "submitType", "mail"));

        assertTrue(empty.contains("ERROR") && empty.contains("参数为空。"), empty);
        assertTrue(unknown.contains("参数 submitType 不正确。"), unknown);
    }
}
