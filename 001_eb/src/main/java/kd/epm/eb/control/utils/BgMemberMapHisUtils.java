/*
 * Saves one eb_membermaphis record per call, noting a member that budget control could not find,
 * together with the model, bill entity, field, current user and time.
 */
package kd.epm.eb.control.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 成员映射历史：记录预算控制时单据取值在体系中找不到的成员
 */
public class BgMemberMapHisUtils {

    private static final Log log = LogFactory.getLog(BgMemberMapHisUtils.class);

    /**
     * 映射历史实体
     */
    public static final String ENTITY = "eb_membermaphis";

    /**
     * Failures to write the history are only logged, so control itself goes on.
     */
    public static void write(Long modelId, String entityNumber, String prop, Member member) {
        // Without a model id or a member there is nothing to record, so the call returns silently.
        if (modelId == null || member == null) {
            return;
        }
        try {
            DynamicObject his = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            his.set("model", modelId);
            his.set("entitynumber", entityNumber);
            his.set("prop", prop);
            // A member without a dimension is stored with a null dimension number.
            his.set("dimension", member.getDimension() == null ? null : member.getDimension().getNumber());
            his.set("membernumber", member.getNumber());
            his.set("membername", member.getName());
            his.set("creator", UserUtils.getUserId());
            his.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{his});
        } catch (Throwable e) {
            // Throwable is caught, so errors as well as exceptions from the save stop here.
            log.info("write-member-map-his-error:" + e.getMessage());
        }
    }
}
