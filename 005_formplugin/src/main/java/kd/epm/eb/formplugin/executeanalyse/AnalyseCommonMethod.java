/*
 * Builds data for an analysis scheme list: the business models of a model with their datasets, and
 * a category tree that groups them under each analysis type. Implementers supply which dataset ids
 * have execution or multi-dimensional schemes. getRootNode calls getBizModels once and filters its
 * result per type.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dataSet.BusinessModel;
import kd.epm.eb.common.execanalyse.AnalyseType;
import kd.epm.eb.formplugin.executeanalyse.entity.BizModel;

/**
 * 执行分析方案列表的公共方法：业务模型、数据集及方案分类树.
 * 树节点 id 为 "类型"、"类型_业务模型id"、"类型_业务模型id_数据集id".
 */
public interface AnalyseCommonMethod {

    /**
     * 查询体系下的业务模型（可按 id 过滤）及其数据集.
     */
    default List<BizModel> getBizModels(List<Long> bizModelIds, Long modelId) {
        // Always limited to the given model. A null or empty id list means no id filter, so every
        // business model of the model comes back.
        QFilter filter = new QFilter("model", "=", modelId);
        if (bizModelIds != null && !bizModelIds.isEmpty()) {
            filter.and("id", "in", bizModelIds);
        }
        DynamicObjectCollection bizModelObjs = QueryServiceHelper.query("eb_businessmodel", "id,number,name",
                filter.toArray(), "number");
        // LinkedHashMap keeps the number order from the query; if an id repeats, only the last
        // object is kept.
        Map<Long, BizModel> bizModelMap = new LinkedHashMap<>(bizModelObjs.size());
        for (DynamicObject obj : bizModelObjs) {
            bizModelMap.put(obj.getLong("id"), new BizModel(obj.getLong("id"), obj.getString("number"), obj.getString("name")));
        }
        // Skipped when no business model matched, so no "in" filter is built over an empty set.
        if (!bizModelMap.isEmpty()) {
            QFilter dsFilter = new QFilter("model", "=", modelId);
            dsFilter.and("businessmodel", "in", bizModelMap.keySet());
            DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset", "id,number,name,businessmodel",
                    dsFilter.toArray(), "number");
            for (DynamicObject ds : datasets) {
                BizModel bizModel = bizModelMap.get(ds.getLong("businessmodel"));
                // Datasets whose business model is not in the map are ignored.
                if (bizModel != null) {
                    bizModel.getBusModels().add(new BusinessModel(ds.getLong("id"), ds.getString("number"), ds.getString("name")));
                }
            }
        }
        return new ArrayList<>(bizModelMap.values());
    }

    /**
     * 有多维分析方案的数据集 id.
     */
    List<Long> getBusModelIdsByMultiDim();

    /**
     * 有执行分析方案的数据集 id.
     */
    List<Long> getBusModelIdsByExecute();

    /**
     * 方案分类树：全部 -> 分析类型 -> 业务模型 -> 数据集. 每种分析类型下只列出有该类方案的数据集，
     * 以及含这些数据集的业务模型.
     */
    default TreeNode getRootNode(Long modelId, IFormView view) {
        // The root has an empty parent id and the ALL value as its id; its children are EXECUTE,
        // then MULTI_DIM.
        TreeNode root = new TreeNode("", AnalyseType.ALL.getValue(), AnalyseType.ALL.getDesc());
        root.setIsOpened(true);
        List<BizModel> bizModels = getBizModels(null, modelId);
        for (AnalyseType type : new AnalyseType[]{AnalyseType.EXECUTE, AnalyseType.MULTI_DIM}) {
            TreeNode typeNode = new TreeNode(root.getId(), type.getValue(), type.getDesc());
            root.addChild(typeNode);
            List<Long> schemeBusModelIds = AnalyseType.EXECUTE == type ? getBusModelIdsByExecute() : getBusModelIdsByMultiDim();
            for (BizModel bizModel : bizModels) {
                // Node ids chain with underscores: for type value T, business model 5 and dataset
                // 9, the ids are T, T_5 and T_5_9.
                String bizNodeId = type.getValue() + "_" + bizModel.getId();
                TreeNode bizNode = new TreeNode(typeNode.getId(), bizNodeId, bizModel.getName());
                for (BusinessModel busModel : bizModel.getBusModels()) {
                    if (schemeBusModelIds != null && schemeBusModelIds.contains(busModel.getId())) {
                        bizNode.addChild(new TreeNode(bizNodeId, bizNodeId + "_" + busModel.getId(), busModel.getName()));
                    }
                }
                // A business model node is attached only when at least one of its datasets has a
                // scheme of this type, so empty branches are left out; a null id list leaves that
                // type node with no children.
                if (bizNode.getChildren() != null && !bizNode.getChildren().isEmpty()) {
                    typeNode.addChild(bizNode);
                }
            }
        }
        return root;
    }
}
