/*
 * Singleton that reacts to model changes by clearing the model's rule cache; after a save it first
 * reloads and resaves the given rules. Each public method returns at once for a null or zero model
 * id.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 维度成员、变量等变化后更新规则：重新整理并保存受影响的规则，清除体系的规则缓存。
 */
public class RuleUpdateServiceImpl {

    private static final Log log = LogFactory.getLog(RuleUpdateServiceImpl.class);

    private static final RuleUpdateServiceImpl INSTANCE = new RuleUpdateServiceImpl();

    private RuleUpdateServiceImpl() {
    }

    public static RuleUpdateServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 成员粘贴（移动）后，成员的上下级关系变了，规则按新的成员树重新展开
     */
    public void updateAfterMemberPaste(Long modelId, Long dimensionId, Set<Long> memberIds) {
        // Nothing happens without a model id or without members; otherwise the call logs the
        // member count and clears the model's rule cache, and the dimension id appears only in the
        // log.
        if (!ObjUtils.notNullOrZero(modelId) || CollectionUtils.isEmpty(memberIds)) {
            return;
        }
        log.info("update rules after member paste, model " + modelId + ", dimension " + dimensionId + ", members " + memberIds.size());
        RuleService.getInstance().deleteRuleFromCacheByModel(modelId);
    }

    /**
     * 变量等保存后，重新整理并保存给定的规则（公式成员、函数、成员引用随之重建），再清除规则缓存
     */
    public void afterSave(Long modelId, Collection<?> ruleIds) {
        if (!ObjUtils.notNullOrZero(modelId)) {
            return;
        }
        if (CollectionUtils.isNotEmpty(ruleIds)) {
            // Ids are converted to Long, dropping null, zero and duplicate values and keeping
            // first-seen order.
            Set<Long> ruleIdSet = new LinkedHashSet<>(ruleIds.size());
            for (Object ruleId : ruleIds) {
                Long id = ObjUtils.getLong(ruleId);
                if (ObjUtils.notNullOrZero(id)) {
                    ruleIdSet.add(id);
                }
            }
            // A failure while reloading or saving is logged and swallowed, and the cache is still
            // cleared below.
            try {
                List<RuleManageRowPojo> rows = RuleManageQueryOp.getRuleManageRowPojoList(ruleIdSet);
                if (CollectionUtils.isNotEmpty(rows)) {
                    RuleUtils.saveRuleManageRowPojoList(rows);
                }
            } catch (RuntimeException e) {
                log.error("update rules after save failed", e);
            }
        }
        // Reached even when ruleIds is null or empty, so any call with a valid model id clears the
        // cache.
        RuleService.getInstance().deleteRuleFromCacheByModel(modelId);
    }
}
