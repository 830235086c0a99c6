/*
 * Seeds a model's permission-control-dimension setting. If the model has no record in that entity
 * yet, it saves one whose controlled dimension is the entity dimension number, then clears the
 * entity's business data cache so later reads see the new row. An existing setting is never
 * changed.
 */
package kd.epm.eb.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 权限控制维度
 */
public class PermControlDimUtil {

    /**
     * 预置模型的权限控制维度：模型尚无配置时，按默认只控制组织（实体）维度生成一条配置。
     * 维度编码以 "!" 分隔保存，见 DimMembPermUtil.getPermControlDim。
     */
    public static void prePermControlDim(Long toModelID) {
        // A null or 0 model id means there is no model to seed, so nothing is written.
        if (toModelID == null || toModelID == 0L) {
            return;
        }
        QFilter filter = new QFilter("model", QCP.equals, toModelID);
        // Any existing record for the model stops the method, so repeated calls add no second row.
        if (QueryServiceHelper.exists(BgFormConstant.EB_PERMCONTROLDIM, new QFilter[]{filter})) {
            return;
        }
        DynamicObject permControlDim = BusinessDataServiceHelper.newDynamicObject(BgFormConstant.EB_PERMCONTROLDIM);
        permControlDim.set("model", toModelID);
        permControlDim.set("permcontroldim", SysDimensionEnum.Entity.getNumber());
        SaveServiceHelper.save(new DynamicObject[]{permControlDim});
        // The cache is cleared only after the save, so a read in between could still see the old
        // cached state.
        BusinessDataServiceHelper.removeCache(BgFormConstant.EB_PERMCONTROLDIM);
    }
}
