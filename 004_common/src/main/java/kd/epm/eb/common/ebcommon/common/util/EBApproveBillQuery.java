/*
 * Checks whether a task process id appears in approval bills of a given template for an
 * application. Bills are filtered by entry template and by a status other than A, plus an app
 * filter when getApproveBilFilter returns one. They are loaded from the form chosen by
 * getFormidByAppId. Each entry's stored task process text is deserialized into a set of Long ids
 * and merged into one set.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;

/**
 * 传入的参数，
 * appID 应用编码
 * tempid 模型编码
 * selectFiled select 后面的字段选择
 */

public class EBApproveBillQuery {

    private static final String CON_BILLAPPID = "appindexid";


    /**
     * Returns false when no bill matches. The id set builds up across bills and is tested after
     * each bill, so the method returns true at the first bill by which the id has appeared.
     */
    public Boolean isApproveBillContainsTaskProcessId(String appID, Long tempId, Long taskProcessId){

        QFilter qFilter = new QFilter("entryentity.tempid", "=", tempId)
                .and("billstatus", "!=", "A");

        QFilter qAppFilter = getApproveBilFilter( appID);
        if ( qAppFilter != null ){
            qFilter.and(qAppFilter);
        }

        QFilter[] qfilterArray = {qFilter};
        String selectFiled = "id,dim_datatype,dimensionjson,dim_year,dim_period,dim_version,entryentity.tempid,entryentity.taskprocessjson,entryentity.pagedimjson ";
        DynamicObject[] approvebills =
                BusinessDataServiceHelper.load(getFormidByAppId(appID),
                        selectFiled, qfilterArray);

        Set<Long> taskProcessIdSet = new HashSet<Long>();
        for(DynamicObject doc : approvebills) {
            DynamicObjectCollection dt = (DynamicObjectCollection) doc.get("entryentity");
            for (int i=0;i < dt.size(); i++) {
                String strTaskProcessIdjson = String.valueOf((dt.get(i)).get("taskprocessjson"));
                // String.valueOf turns a null column into the text null, so this check skips both
                // missing values and the literal string null.
                if (!strTaskProcessIdjson.equalsIgnoreCase("null")){
                    Set<Long> taskSet = (Set<Long>) ObjectSerialUtil.deSerializedBytes(strTaskProcessIdjson);
                    taskProcessIdSet.addAll(taskSet);
                }
            }
            if ( taskProcessIdSet.contains(taskProcessId)){
                return true;
            }
        }
        return false;
    }


    /**
     * 按应用编码获取加签单的附加过滤条件，当前不附加过滤，返回null
     * @param appID
     * @return
     */
    public QFilter getApproveBilFilter(String appID) {

        QFilter qFilter = null;
        if (!ApplicationTypeEnum.EB.getAppnum().equalsIgnoreCase(appID) && ApplicationTypeEnum.EB.getOIndex().equalsIgnoreCase(appID)) {

        }
        if (!ApplicationTypeEnum.BGM.getAppnum().equalsIgnoreCase(appID) && ApplicationTypeEnum.BGM.getOIndex().equalsIgnoreCase(appID)) {

        }

        return qFilter;
    }

    /**
     * Maps the EB app number to bcm_eb_approvebill and the BGM number to eb_approvebill. Any other
     * app id yields an empty form id.
     */
    private String getFormidByAppId(String appID){
        String strReturn = "";
        if ( ApplicationTypeEnum.EB.getAppnum().equalsIgnoreCase(appID) ) {
            strReturn = "bcm_eb_approvebill";
        } if ( ApplicationTypeEnum.BGM.getAppnum().equalsIgnoreCase(appID)) {
            strReturn = "eb_approvebill";
        }
        return strReturn;
    }



}
