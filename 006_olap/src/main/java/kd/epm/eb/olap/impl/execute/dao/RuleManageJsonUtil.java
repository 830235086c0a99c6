/*
 * Reads and writes a rule's scope as JSON, where the scope is a list of FormulaCondition objects.
 */
package kd.epm.eb.olap.impl.execute.dao;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 规则执行范围（scope）的JSON读写：scope 保存为 FormulaCondition 列表
 */
public class RuleManageJsonUtil {

    /**
     * One shared type token keeps the generic element type that JsonUtils needs to build a list of
     * FormulaCondition.
     */
    private static final TypeReference<List<FormulaCondition>> CONDITIONS = new TypeReference<List<FormulaCondition>>() {
    };

    /**
     * 解析作用范围；空串返回空列表
     */
    public static List<FormulaCondition> getConditions2(String scope) {
        // An empty scope is not parsed, and a null parse result also becomes a new empty list.
        if (StringUtils.isEmpty(scope)) {
            return new ArrayList<>();
        }
        List<FormulaCondition> conditions = JsonUtils.readValue(scope, CONDITIONS);
        return conditions == null ? new ArrayList<>() : conditions;
    }

    public static String writeValueAsString(Object value) {
        return JsonUtils.getJsonString(value);
    }
}
