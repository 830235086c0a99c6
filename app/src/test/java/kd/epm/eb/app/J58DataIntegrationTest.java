package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** J58: a member map that an integration scheme uses cannot be deleted. */
class J58DataIntegrationTest {

    @Test
    void deletingAMapUsedByASchemeIsRefused() throws Exception {
        Models.reset();
        DynamicObject scheme = Models.row("eb_integration", "number", "IN1", "name", "GL in");
        scheme.getDynamicObjectCollection("dimmapentity").add(Models.row("dimmapentity", "dimmembmap", Models.row("eb_integration_map", "id", 5L)));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {scheme});

        OperationResult result = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.dataIntegration.MbgDataIntegrationMapDeleteOp", "delete", "eb_integration_map", List.of("id=5"));

        assertFalse(result.isSuccess());
        assertEquals("数据集成成员映射被(IN1-GL in)数据采集或者输出方案引用", result.getMessage());
    }
}
