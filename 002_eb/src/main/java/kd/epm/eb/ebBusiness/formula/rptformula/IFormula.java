package kd.epm.eb.ebBusiness.formula.rptformula;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A report formula has two evaluation paths. One reads report-list data by template and group; the
 * other reads year, period and report objects. Each implementation supports only one path.
 */
public interface IFormula {

    /**
     * 获取旧的公式解析结果
     * @param express 公式表达式
     * @param templateId 模板id
     * @return
     */
    <T> T getResult(String express,Long templateId,String groupId);

    /**
     * 获取新的公式解析结果
     * @param express 公式表达式
     * @param year 年度
     * @param period 编制期间
     * @param report 编制期间
     * @return
     */
    <T> T getResult(String express,DynamicObject year,DynamicObject period,DynamicObject report);
}
