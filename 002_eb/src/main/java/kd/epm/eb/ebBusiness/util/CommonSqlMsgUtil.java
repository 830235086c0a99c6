/*
 * Stamps audit fields on a data object: create sets creator, modifier and both times from the
 * current user and server time, while modifi sets only the modifier and the modify time.
 */
package kd.epm.eb.ebBusiness.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 *
 * 设置修改人 修改时间
 * **/
public class CommonSqlMsgUtil {
    /**
     * 插入公共字段
     * **/
    public static void create(DynamicObject object){
        object.set("modifier", UserUtils.getUserId());
        object.set("creator", UserUtils.getUserId());
        // The two timestamps come from separate now() calls, so they can differ slightly.
        object.set("modifytime", TimeServiceHelper.now());
        object.set("createtime", TimeServiceHelper.now());
    }
    /**
     * 插入修改字段
     * **/
    public static void modifi(DynamicObject object){
        object.set("modifier", UserUtils.getUserId());
        object.set("modifytime", TimeServiceHelper.now());
    }
}
