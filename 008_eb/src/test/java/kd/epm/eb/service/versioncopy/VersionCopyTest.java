/*
 * Saves a model and a version copy record in status 4 with message 42.7%, then asks the version
 * copy API for its progress. It asks again with record id 1 and expects that call to fail.
 */
package kd.epm.eb.service.versioncopy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The progress of a running version copy is read from its record, as a whole percentage. */
class VersionCopyTest {

    @Test
    void runningCopyReportsItsProgressAnUnknownRecordFails() {
        ORM.clearAll();
        DynamicObject model = save("epm_model", "number", "BM", "shownumber", "BM", "name", "BM");
        DynamicObject record = save("eb_versioncopyrecord", "model", model, "status", "4", "msg", "42.7%");

        // The record is named by its primary key as text, read after the save.
        ApiResult running = DispatchServiceHelper.invokeBizService("epm", "eb", "VersionCopyApiService", "getVersionExecuteProgressV1",
                Map.of("modelNumber", "BM", "recordId", String.valueOf(record.getPkValue())));
        ApiResult unknown = DispatchServiceHelper.invokeBizService("epm", "eb", "VersionCopyApiService", "getVersionExecuteProgressV1",
                Map.of("modelNumber", "BM", "recordId", "1"));

        // 42.7% comes back as 42, so the fraction is dropped rather than rounded, and status 4 is
        // answered with the message 执行中.
        assertEquals(Map.of("progress", 42, "msg", "执行中", "status", "4"), running.getData());
        assertEquals(false, unknown.getSuccess());
    }

    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        // Pairs alternate key and value. The row is saved before it is returned, and callers read
        // its primary key afterwards.
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }
}
