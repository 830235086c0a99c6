package kd.epm.eb.common.rule.ruleFunction;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * Contract for rule functions: render to expression text, resolve referenced members and register
 * member quotes; implementations are Serializable.
 */
public interface IRuleFunction extends Serializable {

    /**
     *
     * @return 函数key标识
     */
    String getFunctionKey();

    void setFunctionKey(String functionKey);

    /**
     *
     * @return 函数唯一标准名称
     */
    String  getFunctionName();

    long getBizRuleId();

    void setBizRuleId(long bizRuleId);

    /**
     *
     * @return 函数展示名称
     */
    String getFunctionShowStr();

    void setFunctionShowStr(String functionShowStr);

    /**
     *
     * @return 函数具体信息key-value json字符串
     */
    String getFunctionInfoStr();


    /**
     * 将具体内容的值，生成表达式的字符串
     * 如：  @property['cny_v1'](EX,'Custom3',客户1)
     * @return 函数表达式字符串
     */
    String genNewFunParseStr();

    /**
     * 函数得到维度映射结构
     * @param leftMembers 左侧各维度的成员范围
     * @param leftModelCache 左模型
     * @param viewMap 可能存在的分页视图
     * @return 维度映射列表
     */
    FunctionRefMember genRefMember(Map<String, Set<String>> leftMembers, IModelCacheHelper leftModelCache, Map<String, Long> viewMap);

    /**
     * 当前成员递归领取对应的成员
     * @param modelCache 模型缓存
     * @param viewMap 可能存在的分页视图
     * @param dimNumber 维度编码
     * @param memNumber 成员编码集合
     * @return 函数解析返回的当前成员集合
     */
    Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> memNumber);

    DynamicObject toDynamicObj();

    Map<String, Object> getAllValues();

    /**
     * 根据函数属性字段取值
     * @param key 属性字段
     * @param <T> 值类型
     * @return 属性值
     */
    <T> T getValue(String key);

    /**
     * 根据函数属性字段赋值
     * @param key 属性字段
     * @param value 属性值
     */
    void setValue(String key,Object value);

    /**
     * 函数对应的静态成员及其维度
     * @param modelId 模型id
     * @param bizctrlrangeidLong 业务范围id
     * @param ruleId 规则
     * @return 返回函数中对对应的静态成员，及其映射的维度
     */
    List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId);
}
