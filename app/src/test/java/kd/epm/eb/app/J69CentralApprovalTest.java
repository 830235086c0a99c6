package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J69: a split scheme that already produced split bills cannot be disabled. */
class J69CentralApprovalTest {

    @Test
    void disablingASchemeWithSplitBillsIsCancelled() throws Exception {
        Models.reset();
        Models.save("eb_bgdecompose", "billno", "D1", "decomposescheme", Models.row("eb_decomposescheme", "id", 5L));

        OperationResult result = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.applybill.BgSplitSchemeEnableOp", "disable", "eb_decomposescheme",
                        List.of("id=5,number=S1", "id=6,number=S2"));

        assertFalse(result.isSuccess());
        assertEquals("方案[S1]已生成分解单，不可禁用", result.getMessage());
    }

    /** J69: a split scheme without split bills is disabled and stored disabled. */
    @Test
    void aSchemeWithoutSplitBillsIsDisabled() throws Exception {
        Models.reset();
        long id = Models.save("eb_decomposescheme", "number", "S3", "enable", "1").getLong("id");
        Models.save("eb_bgdecompose", "billno", "D1", "decomposescheme", Models.row("eb_decomposescheme", "id", id + 1));

        OperationResult result = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.applybill.BgSplitSchemeEnableOp", "disable", "eb_decomposescheme",
                        List.of("id=" + id + ",number=S3"));

        assertTrue(result.isSuccess());
        assertEquals("0", QueryServiceHelper.queryOne("eb_decomposescheme", "enable", new QFilter[] {new QFilter("id", "=", id)}).getString("enable"));
    }
}
