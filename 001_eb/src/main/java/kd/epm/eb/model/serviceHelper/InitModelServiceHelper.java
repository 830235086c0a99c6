/*
 * Makes the current user the creator entry of a model's permission record. The record is loaded by
 * model id and created with new ids and audit fields when none exists. Nothing is saved when the
 * user already has an entry.
 */
package kd.epm.eb.model.serviceHelper;

import java.util.Date;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.ManageTypeEnum;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 模型初始化服务
 */
public class InitModelServiceHelper {

    /**
     * 预置模型权限：新建模型时把当前用户设为模型的创建人（管理员）
     */
    public static void preSetModelPerm(DynamicObject model) {
        if (model == null) {
            return;
        }
        // The model must already carry its id, since the permission record is found and linked by
        // it.
        Long modelId = model.getLong("id");
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        DynamicObject modelPerm = BusinessDataServiceHelper.loadSingle("epm_modelperm",
                "id,model,username,createtime,modifytime,creator,modifier,modelpermentry,modelpermentry.seq,modelpermentry.etype,modelpermentry.eusers,modelpermentry.managetype",
                new QFilter[]{filter});
        Long userId = UserUtils.getUserId();
        Date time = TimeServiceHelper.now();
        // A new record gets a fresh global id plus creator fields. An existing record keeps its
        // original creator and create time.
        if (modelPerm == null) {
            modelPerm = BusinessDataServiceHelper.newDynamicObject("epm_modelperm");
            modelPerm.set("id", DBServiceHelper.genGlobalLongId());
            modelPerm.set("model", modelId);
            modelPerm.set("username", UserUtils.getUserName());
            modelPerm.set("createtime", time);
            modelPerm.set("creator", userId);
        }
        modelPerm.set("modifytime", time);
        modelPerm.set("modifier", userId);

        DynamicObjectCollection permEntrys = modelPerm.getDynamicObjectCollection("modelpermentry");
        // Only user-type entries for this same user count as already preset. Returning here also
        // skips the save, so the modify fields set above are not stored.
        for (DynamicObject entry : permEntrys) {
            DynamicObject user = entry.getDynamicObject("eusers");
            if ("bos_user".equals(entry.getString("etype")) && user != null && userId.equals(user.getLong("id"))) {
                // 已预置
                return;
            }
        }
        DynamicObject permEntry = new DynamicObject(permEntrys.getDynamicObjectType());
        permEntry.set("id", DBServiceHelper.genGlobalLongId());
        // The next sequence follows the current entry count. With two entries the new one gets 3.
        permEntry.set("seq", permEntrys.size() + 1);
        permEntry.set("etype", "bos_user");
        permEntry.set("eusers", userId);
        permEntry.set("managetype", ManageTypeEnum.CREATER.getType());
        permEntrys.add(permEntry);
        // A single save writes the header and the new entry together.
        BusinessDataWriter.save(modelPerm.getDataEntityType(), new Object[]{modelPerm});
    }
}
