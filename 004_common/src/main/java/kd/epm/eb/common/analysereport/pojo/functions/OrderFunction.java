/*
 * Function subclass for ordering that exposes typed accessors for its three steps: member filter,
 * display layout and sort order. Each getter reads the shared step container under an enum
 * constant name, and each setter stores the object through the inherited setter. fastjson skips
 * these accessors.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonTypeName;

import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.SortWay;

/**
 * 该实体禁止出现任何业务方法，仅提供各步骤数据的存取
 * */
@JsonTypeName(value = "OrderFunction")
public class OrderFunction extends Function{

    /**
     * 成员筛选条件
     * */
    @JSONField(serialize = false,deserialize = false)
    public MemberFilter getMemberFilter() {
        // The result is cast to MemberFilter; if a different step type were stored under this key,
        // the cast would fail at the call site.
        return getStepData(FunctionStepEnum.MEMBERFILTER.name());
    }
    @JSONField(serialize = false,deserialize = false)
    public void setMemberFilter(MemberFilter memberFilter) {
        setStepData(memberFilter);
    }


    /**
     * 展示设置
     * */
    @JSONField(serialize = false,deserialize = false)
    public ShowLayout getShowLayout() {
        // Display settings are read under the SHOWSETTING key.
        return getStepData(FunctionStepEnum.SHOWSETTING.name());
    }
    @JSONField(serialize = false,deserialize = false)
    public void setShowLayout(ShowLayout showLayout) {
        setStepData(showLayout);
    }

    /**
     * 排序方式
     * */
    @JSONField(serialize = false,deserialize = false)
    public SortWay getSortWay() {
        return getStepData(FunctionStepEnum.SORTWAY.name());
    }
    @JSONField(serialize = false,deserialize = false)
    public void setSortWay(SortWay sortWay) {
        // The container decides the storage key, so this setter and getSortWay pair up only if
        // SortWay is stored under "SORTWAY".
        setStepData(sortWay);
    }
}
