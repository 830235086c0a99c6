/*
 * Adds conditions to a member query filter based on the member model entity. Organization members
 * drop exchange-rate members, and version members drop actual versions. Any other model gets no
 * extra condition.
 */
package kd.epm.eb.ebBusiness.exchangeRate;

import kd.bos.orm.query.QFilter;

public class ExchageRateServiceHelper {

    /**
     * 删除汇率成员方案相关的过滤
     * @param filter
     * @param membermodel
     */
    public static void delExchangeRatePlanFilter(QFilter filter, String membermodel){
        // A null filter is ignored, and nothing is added.
        if(filter == null) return;
        //组织成员：排除汇率成员
        if("epm_entitymembertree".equals(membermodel)){
            filter.and(new QFilter("isexchangerate", "=", "0"));
        }
        //版本成员：隐藏实际版本成员   isactual
        else if("epm_versionmember".equals(membermodel)){
            filter.and(new QFilter("isactual", "!=", "1"));//根据版本过滤
        }
        //版本:所有版本
        else if("epm_versionmembertree".equals(membermodel)){
        }

    }
}
