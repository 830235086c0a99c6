/*
 * Saves all rule rows of an audit object in one transaction, then clears the model's rule cache
 * and stores the audit object on the owning plugin.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 规则编辑页面的保存：把规则行整理成规则、公式成员、函数和成员引用后在一个事务中保存，然后清除体系的规则缓存。
 */
public class RuleManageSaveOp {

    private static final Log log = LogFactory.getLog(RuleManageSaveOp.class);

    private final RuleManagePlugin3 plugin;

    public RuleManageSaveOp(RuleManagePlugin3 ruleManagePlugin3) {
        this.plugin = ruleManagePlugin3;
    }

    /**
     * 保存审计对象中的全部规则行；保存后的审计对象留在插件上，供后续步骤使用
     */
    public void saveRuleAuditPojo(RuleAuditPojo ruleAuditPojo) {
        // A missing audit object or model, or an empty row list, returns before any transaction
        // starts.
        if (ruleAuditPojo == null || ruleAuditPojo.getModelPojo() == null) {
            return;
        }
        List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return;
        }
        try (TXHandle tx = TX.required("RuleManageSaveOp.saveRuleAuditPojo")) {
            // Any failure marks the transaction for rollback, is logged and rethrown, so the cache
            // is not cleared and the plugin keeps its previous audit object.
            try {
                RuleUtils.saveRuleGatherPojo(RuleUtils.getRuleGatherPojo(ruleManageRowPojoList));
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e);
                throw e;
            }
        }
        // The model id is taken from the first row only; a null or zero id skips cache clearing
        // but still records the audit object.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        if (ObjUtils.notNullOrZero(modelIdLong)) {
            RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);
        }
        if (this.plugin != null) {
            this.plugin.ruleAuditPojo = ruleAuditPojo;
        }
    }
}
