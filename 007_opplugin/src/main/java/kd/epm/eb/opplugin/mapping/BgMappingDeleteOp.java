/*
 * Keeps mapping-related caches in step when account or entity mapping records are deleted. Before
 * the transaction, cached data for the affected mapping ids is cleared. After it, the budget lock
 * cache is reloaded for each model and business model pair touched by an entity mapping.
 */
package kd.epm.eb.opplugin.mapping;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;

/**
 * 科目/实体映射关系删除
 */
public class BgMappingDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if (datas != null) {
            Set<Long> mappingIds = new HashSet<>(datas.length);
            for (DynamicObject mapping : datas) {
                mappingIds.add(mapping.getLong("id"));
            }
            BgMemMappingServiceHelper.clearCacheByMapping(mappingIds);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        reloadLockCache(e);
    }

    /**
     * Shared with the save operation. Entity mappings are grouped by model id into sets of
     * business model ids, so duplicates collapse: two mappings on model 1 and business model 9
     * cause one reload for that pair.
     */
    public static void reloadLockCache(AfterOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        if (datas != null) {
            Map<Long, Set<Long>> bussModels = new HashMap<>(datas.length);
            for (DynamicObject mapping : datas) {
                // 实体
                if (SysDimensionEnum.Entity.getNumber().equals(mapping.getString("dimnumber"))) {
                    bussModels.computeIfAbsent(mapping.getLong("model.id"), key -> new HashSet<>(10))
                            .add(mapping.getLong("bussmodel.id"));
                }
            }
            for (Map.Entry<Long, Set<Long>> entry : bussModels.entrySet()) {
                for (Long bussModelId : entry.getValue()) {
                    BgLockCacheServiceHelper.reloadCache(entry.getKey(), bussModelId);
                }
            }
        }
    }
}
