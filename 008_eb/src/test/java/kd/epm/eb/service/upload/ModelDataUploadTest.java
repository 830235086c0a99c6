package kd.epm.eb.service.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.orm.ORM;
import kd.bos.servicehelper.DispatchServiceHelper;

/** A model data upload asked for by service key answers with an error result, not an exception, when its scheme is unknown. */
class ModelDataUploadTest {

    @Test
    void unknownSchemeGivesAnErrorResult() {
        ORM.clearAll();
        String json = "{\"schemeNumber\":\"UP9\",\"periodNumbers\":[\"FY2024\"],\"srcVersion\":\"V1\",\"tarVersion\":\"V1\",\"isLock\":false}";

        String result = DispatchServiceHelper.invokeBizService("epm", "eb", "DataUploadMSService", "interModelDataUpload", json);

        assertEquals("{\"success\":false,\"message\":\"数据上传方案【UP9】数据不存在!\"}", result);
    }
}
