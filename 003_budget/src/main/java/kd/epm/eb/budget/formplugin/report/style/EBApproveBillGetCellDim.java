/*
 * Asks EBApproveBillQuery whether an approval bill under the given app id contains the style
 * context's task process, passing the template id. The boxed answer is returned as the query gives
 * it.
 */
package kd.epm.eb.budget.formplugin.report.style;

import kd.epm.eb.common.ebcommon.common.util.EBApproveBillQuery;

public class EBApproveBillGetCellDim {

    /**
     * 审批单据是否包含当前模板的任务流程
     *
     * @param styleControlContext 样式配置上下文
     * @param appID               应用ID
     * @return 是否包含
     */
    public Boolean getApproveDim(StyleContext styleControlContext, String appID) {

        Long id = styleControlContext.getTemplate().getId();  //模版id
        Long taskProcessId = styleControlContext.getTaskProcessId();

        EBApproveBillQuery EBBillQuery = new EBApproveBillQuery();
        return EBBillQuery.isApproveBillContainsTaskProcessId(appID, id, taskProcessId);

    }

}
