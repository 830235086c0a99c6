/*
 * Stamps audit fields on a DynamicObject with the current user from UserUtils and the time from
 * TimeServiceHelper.
 */
package kd.epm.eb.common.decompose;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
* 描述 设置创建人、修改人及对应时间
*/
public class DynamicObjectUtil {
    /**
     * Fills both the creator and the modifier fields from one user id and one timestamp, so
     * createdate equals modifydate.
     */
    public static void init4Update(DynamicObject dynamicObject){
        Long userId = UserUtils.getUserId();
        dynamicObject.set("creater", userId);
        dynamicObject.set("modifier", userId);
        Date date = TimeServiceHelper.now();;
        dynamicObject.set("createdate", date);
        dynamicObject.set("modifydate", date);
    }

    /**
    * 描述 对象创建时初始化创建人，创建时间
    * @params [dynamicObject]
    * @return void
    */ 
    public static void init2Create(DynamicObject dynamicObject){
        dynamicObject.set("creater", UserUtils.getUserId());
        dynamicObject.set("createdate", TimeServiceHelper.now());
    }

    /**
     * Only the modifier fields change; the creator fields are left as they are.
     */
    public static void init2Update(DynamicObject dynamicObject){
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        dynamicObject.set("modifier", UserUtils.getUserId());
    }
}
