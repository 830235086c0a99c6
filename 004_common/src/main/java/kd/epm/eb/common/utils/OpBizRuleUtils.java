/*
 * Keeps the platform's operation business-rule sets (bos_opbizruleset) in step with the operations
 * configured on enabled budget control processes (eb_bgcontrolprocess), and reports bills where
 * the two disagree. Both sides are loaded into nested maps keyed by bill number and then by rule
 * name (requestBudget, closeBudget, returnBudget): loadBizRules builds the wanted operations and
 * loadBosRule builds the registered operation entries. updateOpBizRule deletes the registered rule
 * sets, saves the wanted ones and then refreshes the control-process cache. checkOperation loads
 * the same two maps and compares them without saving anything.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务规则工具类
 */
public class OpBizRuleUtils {

    private static final Log log = LogFactory.getLog(OpBizRuleUtils.class);

    /**
     * 更新所有控制过程对应的操作调用服务业务规则集合
     */
    public static void updateOpBizRule() {
        // A null bill set switches off the bill filter in both loaders, so every configured and
        // every registered bill is resynchronized.
        updateOpBizRule(null);
    }

    /**
     * 更新指定控制过程对应的操作调用服务业务规则集合
     * 
     * @param entityNumbers 单据编码集合 为null时更新所有
     */
    public static void updateOpBizRule(Set<String> entityNumbers) {
        Map<String, Map<String, Set<String>>> bizRuleMap = loadBizRules(entityNumbers);
        Map<String, Map<String, Map<String, Long>>> bosRuleMap = loadBosRule(entityNumbers);
        // Deletion runs before saving so the sets just saved are not removed afterwards. A bill
        // that is registered but no longer configured ends with its three budget rule sets deleted
        // and nothing saved in their place.
        removeOpRuleSet(bosRuleMap);
        upOpRuleSet(bizRuleMap);
        //清除绑定过业务规则缓存
        CacheServiceHelper.updateProcessByControl();
    }

    /**
     * 读取业务中对应的操作配置
     * 
     * @param entityNumbers 单据编码集合 为null时更新所有
     * @return {单据编码，{业务规则, [操作]}}
     */
    private static Map<String, Map<String, Set<String>>> loadBizRules(Set<String> entityNumbers) {
        String entityNumber = null;
        Map<String, Map<String, Set<String>>> bizRuleMap = new HashMap<>();
        Map<String, Set<String>> ruleMap = null;
        Set<String> operSet = null;
        QFBuilder builder = new QFBuilder();
        //查询启用的规则
        builder.add(new QFilter("enable", "=", '1'));
        //控制过程启用的所有的单据规则
        String fields = "entryentity.id, entryentity.bill.fieldtable, entryentity.takeoperation, entryentity.runoperation, entryentity.returnoperation, entryentity.clearoperation";
        // The query returns one row per entry of each enabled process. The bill filter is applied
        // in memory below, not in the query filter.
        DynamicObjectCollection rules = QueryServiceHelper.query("eb_bgcontrolprocess", fields, builder.toArrays());
        //规则配置
        for (DynamicObject rule : rules) {
            entityNumber = rule.getString("entryentity.bill.fieldtable");
            //只更新指定单据
            if (entityNumbers != null && !entityNumbers.contains(entityNumber)) {
                continue;
            }
            //获取单据编码对应的规则配置 单据编码-{规则编码, [操作编码]}
            ruleMap = getRuleMap(bizRuleMap, entityNumber);
            //takeoperation 的操作
            if (StringUtils.isNotEmpty(rule.getString("entryentity.takeoperation"))) {
                // The full-width comma is turned into an ASCII comma so both separators split the
                // list. For example "submit，audit, unaudit" yields submit, audit and unaudit after
                // trimming.
                String replace = rule.getString("entryentity.takeoperation").replace("，", ",");
                String[] opers = replace.split(",");
                if (opers != null) {
                    //申请预算 业务规则
                    operSet = getOpers(ruleMap, "requestBudget");
                    for (String operation : opers) {
                        operSet.add(operation.trim());
                    }
                }
            }
            //runoperation 的操作
            if (StringUtils.isNotEmpty(rule.getString("entryentity.runoperation"))) {
                String replace = rule.getString("entryentity.runoperation").replace("，", ",");
                String[] opers = replace.split(",");
                if (opers != null) {
                    //申请预算 业务规则
                    operSet = getOpers(ruleMap, "requestBudget");
                    for (String operation : opers) {
                        operSet.add(operation.trim());
                    }
                }
            }
            //returnoperation 的操作，对应关闭预算业务规则
            if (StringUtils.isNotEmpty(rule.getString("entryentity.returnoperation"))) {
                String replace = rule.getString("entryentity.returnoperation").replace("，", ",");
                String[] opers = replace.split(",");
                if (opers != null) {
                    // The return operations feed the closeBudget rule, not returnBudget.
                    operSet = getOpers(ruleMap, "closeBudget");
                    for (String operation : opers) {
                        operSet.add(operation.trim());
                    }
                }
            }
            //clearoperation 的操作，对应释放预算业务规则
            if (StringUtils.isNotEmpty(rule.getString("entryentity.clearoperation"))) {
                String replace = rule.getString("entryentity.clearoperation").replace("，", ",");
                String[] opers = replace.split(",");
                if (opers != null) {
                    // The clear operations feed the returnBudget rule.
                    operSet = getOpers(ruleMap, "returnBudget");
                    for (String operation : opers) {
                        operSet.add(operation.trim());
                    }
                }
            }
        }
        return bizRuleMap;
    }

    /**
     * 获取单据编码对应的规则配置
     * 
     * @param bizRuleMap  {单据编码, [业务规则, [操作]]}
     * @param bizObj      单据编码
     * @return [业务规则, [操作]]
     */
    private static Map<String, Set<String>> getRuleMap(Map<String, Map<String, Set<String>>> bizRuleMap, String bizObj) {
        // Gets the bill's rule map, creating and storing an empty one the first time the bill is
        // seen. Callers therefore add to the shared structure directly.
        if (bizRuleMap == null || bizObj == null) {
            throw new NullPointerException("rule or operation is null.");
        }

        Map<String, Set<String>> ruleMap = bizRuleMap.get(bizObj);
        if (ruleMap == null) {
            ruleMap = new HashMap<>();
            bizRuleMap.put(bizObj, ruleMap);
        }
        return ruleMap;
    }

    /**
     * 获取业务规则对应的操作
     * 
     * @param ruleMap  [业务规则, [操作]]
     * @param rule     业务规则
     * @return [操作]
     */
    private static Set<String> getOpers(Map<String, Set<String>> ruleMap, String rule) {
        if (ruleMap == null || rule == null) {
            throw new NullPointerException("rule or operation is null.");
        }

        // Same get-or-create pattern one level down: the operation set is created empty and stored
        // under the rule name on first use.
        Set<String> operSet = ruleMap.get(rule);
        if (operSet == null) {
            operSet = new HashSet<>();
            ruleMap.put(rule, operSet);
        }
        return operSet;
    }

    /**
     * 读取平台中对应的操作配置
     * 
     * @param entityNumbers 单据编码集合 为null时更新所有
     * @return {业务对象,{业务规则,{操作编码,ID}}}
     */
    private static Map<String, Map<String, Map<String, Long>>> loadBosRule(Set<String> entityNumbers) {
        String entityNumber = null;
        Map<String, Map<String, Map<String, Long>>> bosRuleMap = new HashMap<>();
        Map<String, Map<String, Long>> ruleMap = null;
        Map<String, Long> operMap = null;
        // Only these three rule types are read, so other rule sets registered on the same bill are
        // neither deleted nor compared.
        Set<String> types = new HashSet<>();
        types.add("requestBudget");
        types.add("returnBudget");
        types.add("closeBudget");
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("opbizrule", "in", types));
        // Each row is one operation entry of a rule set. The bill filter is again applied in
        // memory.
        DynamicObjectCollection opRules = QueryServiceHelper.query("bos_opbizruleset", "opbizrule, objecttype, entryentity.id, entryentity.operationkey", builder.toArrays());
        //规则配置
        for (DynamicObject opRule : opRules) {
            entityNumber = opRule.getString("objecttype");
            //只更新指定单据
            if (entityNumbers != null && !entityNumbers.contains(entityNumber)) {
                continue;
            }
            ruleMap = bosRuleMap.get(entityNumber);
            //规则配置为空，则创建
            if (ruleMap == null) {
                ruleMap = new HashMap<>();
                bosRuleMap.put(entityNumber, ruleMap);
            }
            //获取规则配置
            operMap = ruleMap.get(opRule.getString("opbizrule"));
            //操作配置为空，则创建
            if (operMap == null) {
                operMap = new HashMap<>();
                ruleMap.put(opRule.getString("opbizrule"), operMap);
            }
            //操作配置
            operMap.put(opRule.getString("entryentity.operationkey"), opRule.getLong("entryentity.id"));
        }
        return bosRuleMap;
    }

    /**
     * 新增操作调用服务的业务规则
     * 
     * @param bizRuleMap {单据编码，{业务规则, [操作]}}
     */
    private static void upOpRuleSet(Map<String, Map<String, Set<String>>> bizRuleMap) {
        // An empty map means no enabled process configured any selected bill, so nothing is saved.
        if (bizRuleMap == null || bizRuleMap.isEmpty()) {
            return;
        }
        String entityNumber = null;
        String rule = null;
        Map<String, Set<String>> ruleMap = null;
        Set<String> opers = null;
        Map.Entry<String, Map<String, Set<String>>> entry = null;
        Map.Entry<String, Set<String>> sEntry = null;
        Iterator<Map.Entry<String, Map<String, Set<String>>>> iter = bizRuleMap.entrySet().iterator();
        while (iter.hasNext()) {
            entry = iter.next();
            entityNumber = entry.getKey();
            ruleMap = entry.getValue();
            Iterator<Map.Entry<String, Set<String>>> sIter = ruleMap.entrySet().iterator();
            while (sIter.hasNext()) {
                sEntry = sIter.next();
                rule = sEntry.getKey();
                opers = sEntry.getValue();
                // One save call is made per bill and rule that has at least one operation, passing
                // the operations as a list.
                if (entityNumber != null && rule != null && opers != null && !opers.isEmpty()) {
                    OpBizRuleSetServiceHelper.saveOpBizRuleSet(entityNumber, rule, new ArrayList<>(opers));
                }
            }
        }
    }

    /**
     * 移除操作调用服务的业务规则
     * 
     * @param bosRuleMap {业务对象,{业务规则,{操作编码,ID}}}
     */
    private static void removeOpRuleSet(Map<String, Map<String, Map<String, Long>>> bosRuleMap) {
        // All three budget rule types are deleted for each bill present here, even if only some of
        // them were registered for it.
        if (bosRuleMap == null || bosRuleMap.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, Map<String, Map<String, Long>>>> iter = bosRuleMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Map<String, Map<String, Long>>> entry = iter.next();
            //单据编码
            String entityNumber = entry.getKey();
            OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entityNumber, "requestBudget");
            OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entityNumber, "returnBudget");
            OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entityNumber, "closeBudget");
        }
    }

    /**
     * 检查业务规则配置的操作调用服务的业务规则是否一致
     * @param entityNumber 业务对象编码
     * @return 不一致时的提示信息，一致时为null
     */
    public static String checkOperation(String entityNumber) {
        // An empty bill number is treated as nothing to check, and null means no inconsistency is
        // reported.
        if (StringUtils.isEmpty(entityNumber)) {
            return null;
        }
        Set<String> entityNumbers = new HashSet<>();
        entityNumbers.add(entityNumber);
        return checkOperation(entityNumbers);
    }

    /**
     * Compares configured operations against registered ones for the given bills. Returns null
     * when every configured operation is registered. Otherwise it returns a localized message: a
     * generic one for a single input bill, or one listing the failing bills in the order they were
     * found.
     */
    public static String checkOperation(Set<String> entityNumbers) {
        if (entityNumbers == null || entityNumbers.isEmpty()) {
            return null;
        }
        Map<String, Map<String, Set<String>>> bizRules = loadBizRules(entityNumbers);
        if (bizRules == null || bizRules.isEmpty()) {
            // Bills not configured in any enabled process never appear in bizRules, so they are
            // never reported as inconsistent.
            return null;
        }
        Map<String, Map<String, Map<String, Long>>> bosRules = loadBosRule(entityNumbers);
        String entityNumber = null;
        String budgetOperation = null;
        String billOperation = null;
        //业务规则单据配置
        Map<String, Set<String>> budgetOperBiz = null;
        //平台控制过程配置
        Map<String, Map<String, Long>> budgetOperBos = null;
        //不一致的单据
        Set<String> failNumbers = Sets.newLinkedHashSet();

        for (Map.Entry<String, Map<String, Set<String>>> entityEntry : bizRules.entrySet()) {
            //单据
            entityNumber = entityEntry.getKey();
            budgetOperBiz = entityEntry.getValue();
            if (budgetOperBiz == null || budgetOperBiz.isEmpty()) {
                continue;
            }
            budgetOperBos = bosRules.get(entityNumber);
            // A bill that is configured but has no registered budget rules counts as inconsistent.
            if (budgetOperBos == null || budgetOperBos.isEmpty()) {
                failNumbers.add(entityNumber);
                continue;
            }
            for (Map.Entry<String, Set<String>> budgetOperEntry : budgetOperBiz.entrySet()) {
                //预算操作
                budgetOperation = budgetOperEntry.getKey();
                if (budgetOperEntry.getValue() == null || budgetOperEntry.getValue().isEmpty()) {
                    continue;
                }
                if (budgetOperBos.get(budgetOperation) == null) {
                    failNumbers.add(entityNumber);
                    // The first failing rule ends the checks for this bill, because one failure is
                    // enough to list it.
                    break;
                }
                // Removes the registered keys from the configured set. This changes only the
                // freshly loaded bizRules map. Example: configured {submit, audit} and registered
                // {submit} leave {audit}, so the bill fails. Registered operations that are not
                // configured do not cause a failure.
                budgetOperEntry.getValue().removeAll(budgetOperBos.get(budgetOperation).keySet());
                if (!budgetOperEntry.getValue().isEmpty()) {
                    failNumbers.add(entityNumber);
                    break;
                }
            }
        }
        if (failNumbers.isEmpty()) {
            return null;
        }
        // The choice of message depends on how many bills were asked about, not on how many
        // failed.
        if (entityNumbers.size() == 1) {
            return ResManager.loadKDString("单据的控制过程方案配置的操作与操作服务注册的操作不一致，请检查。", "OpBizRuleUtils_01", "epm-eb-common");
        }
        return ResManager.loadResFormat("单据%1的控制过程方案配置的操作与操作服务注册的操作不一致，请检查。", "OpBizRuleUtils_02", "epm-eb-common", Arrays.toString(failNumbers.toArray()));
    }

}
