package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

/** J68: an apply bill may be submitted only while it is being created, and only by its creator or a model manager. */
class J68ApplyBillTest {

    @Test
    void submittedBillAndSomeoneElsesBillCannotBeSubmitted() throws Exception {
        Models.reset();

        OperationResult result = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.applybill.BgApplyBillSubmitOp", "submit", "eb_bgapplybill",
                        List.of("id=1,billstatus=C,model.id=3", "id=2,billstatus=A,model.id=3,creater.id=5"));

        assertEquals("只有创建状态的单据可以提交。; 只有体系管理员或单据创建者可以提交单据。", result.getMessage());
    }
}
