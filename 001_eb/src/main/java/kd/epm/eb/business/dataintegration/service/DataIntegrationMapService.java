/*
 * Serves dimension member mappings for data integration: it finds which collection and output
 * schemes reference given mappings, and it builds a model's mapping category tree. It is used
 * through one shared instance, which holds no mutable state.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据集成成员映射服务
 */
public class DataIntegrationMapService {

    /**
     * The class has no instance fields, so the one shared instance can serve every caller.
     */
    private static final DataIntegrationMapService INSTANCE = new DataIntegrationMapService();

    /**
     * 引用成员映射的方案：数据采集方案、数据输出方案
     */
    private static final String[] SCHEME_ENTITIES = {"eb_integration", "eb_integration_out"};

    public static DataIntegrationMapService getInstance() {
        return INSTANCE;
    }

    /**
     * 查询成员映射被哪些数据采集、输出方案引用
     * @param mapIds 成员映射ID
     * @return 成员映射ID -> (方案ID -> [方案编码, 方案名称])，未被引用的映射不在结果中
     */
    public Map<Long, Map<Long, String[]>> getMapRefId(Set<Long> mapIds) {
        Map<Long, Map<Long, String[]>> result = new HashMap<>(16);
        if (mapIds == null || mapIds.isEmpty()) {
            return result;
        }
        // Both scheme entities are queried with the same filter, and their hits are merged into
        // one result, so a mapping used by schemes of both kinds lists all of them.
        for (String entity : SCHEME_ENTITIES) {
            QFilter filter = new QFilter("dimmapentity.dimmembmap", "in", mapIds);
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,name,dimmapentity.dimmembmap as mapid", filter.toArray())) {
                Long mapId = row.getLong("mapid");
                // Rows whose map id is null or outside the requested set are skipped.
                if (mapId == null || !mapIds.contains(mapId)) {
                    continue;
                }
                // A scheme that references the same mapping twice keeps one entry, since the later
                // put replaces the earlier one.
                result.computeIfAbsent(mapId, k -> new LinkedHashMap<>(4))
                        .put(row.getLong("id"), new String[]{row.getString("number"), row.getString("name")});
            }
        }
        return result;
    }

    /**
     * 成员映射分类树：根节点（id 0）下按上级分类 parentid 挂接模型的分类（eb_integration_mapcat）
     * @param modelId 体系ID
     * @return 根节点
     */
    public TreeNode getMapCatTree(Long modelId) {
        TreeNode root = new TreeNode("", "0",
                ResManager.loadKDString("维度映射分类", "DataIntegrationMapListPlugin_2", "epm-eb-formplugin"));
        root.setIsOpened(true);
        Map<String, TreeNode> nodes = new LinkedHashMap<>(16);
        Map<String, String> parents = new HashMap<>(16);
        QFilter filter = new QFilter("modelid", "=", modelId);
        // Rows come sorted by number, and the LinkedHashMap keeps that order when children are
        // attached.
        for (DynamicObject row : QueryServiceHelper.query("eb_integration_mapcat", "id,name,parentid", filter.toArray(), "number")) {
            String id = row.getString("id");
            String parentId = row.getString("parentid");
            // A category with no parent points at the root id "0".
            nodes.put(id, new TreeNode(parentId == null ? "0" : parentId, id, row.getString("name")));
            parents.put(id, parentId);
        }
        for (Map.Entry<String, TreeNode> entry : nodes.entrySet()) {
            // A category whose parent is not among this model's categories, including one with no
            // parent, is attached under the root and gets the root's id as its parent.
            TreeNode parent = nodes.get(parents.get(entry.getKey()));
            if (parent == null) {
                entry.getValue().setParentid(root.getId());
                root.addChild(entry.getValue());
            } else {
                parent.addChild(entry.getValue());
            }
        }
        return root;
    }
}
