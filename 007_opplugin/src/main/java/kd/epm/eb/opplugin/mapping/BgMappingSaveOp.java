/*
 * Clears mapping caches before account or entity mapping records are saved, and afterwards reloads
 * the budget lock cache through the delete operation's shared routine.
 */
package kd.epm.eb.opplugin.mapping;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;

/**
 * 科目/实体映射关系保存
 */
public class BgMappingSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if (datas != null) {
            Set<Long> mappingIds = new HashSet<>();
            for (DynamicObject mapping : datas) {
                // Records whose id is still 0 are left out, so only mappings with a nonzero id
                // have their cache cleared.
                if (mapping.getLong("id") != 0) {
                    mappingIds.add(mapping.getLong("id"));
                }
            }
            BgMemMappingServiceHelper.clearCacheByMapping(mappingIds);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Same entity-only reload, once per model and business model pair, as after a delete.
        BgMappingDeleteOp.reloadLockCache(e);
    }
}
