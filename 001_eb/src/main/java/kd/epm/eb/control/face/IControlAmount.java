package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;

/**
 * 控制余额接口
 */
public interface IControlAmount {

    /**
     * 获取业务模型
     * @return
     */
    BizModel getBizModel();

    /**
     * 获取申请或承担 维度对象
     * @param isReq true 申请 false 承担
     * @param key 维度编码
     * @return
     */
    Member getMember(boolean isReq, String key);

    /**
     * 根据设置获取预算父组成员
     * @param userMemByBudget
     * @return
     */
    Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> userMemByBudget);

    /**
     * 获取实占金额
     * @return
     */
    BigDecimal getOccValue();

    /**
     * 预算维度数据信息
     * @return
     */
    String getBgMemberJson();

    /**
     * 申请维度Key
     * @return
     */
    String getReqKey();

    /**
     * 获取申请单位占用维度
     * @return
     */
    Member getReqOrgUnitOcc();

    /**
     * 获取申请科目占用维度
     * @return
     */
    Member getReqAccountOcc();

    /**
     * Overridden in IControlParam, which also adds a setter for this flag.
     */
    boolean isOccupation();
}
