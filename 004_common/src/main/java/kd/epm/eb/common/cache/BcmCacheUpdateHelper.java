/*
 * Asks the remote epm/eb BcmCacheUpdateService to clear all caches, but only when the model's
 * report type, read from the cached epm_model record, matches the EB application type. An unknown
 * model id or any other type does nothing, and the model id is not passed to the service.
 */
package kd.epm.eb.common.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class BcmCacheUpdateHelper {

    public static void publishClearAllCacheByType(Long modelId) {

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_model",
                "reporttype", new QFilter[]{new QFilter("id", "=", modelId)});
        if (dynamicObject != null && ApplicationTypeEnum.EB.getIndex()
                .equals(dynamicObject.getString("reporttype"))) {
            DispatchServiceHelper.invokeBizService("epm", "eb",
                    "BcmCacheUpdateService", "publishClearAllCacheByType", new Object[0]);
        }

    }

}
