/*
 * Reads and writes the rows of entity eb_analysiscanvas_var, each of which links a canvas id and
 * an item id to a dimension, a variable and its JSON. query fetches rows and turns each into an
 * AnalysisCanvasVar through transToModel. copyVar reuses query, then builds new rows for another
 * canvas through copyPackageDynamicObject. save replaces the rows of one canvas-item pair inside a
 * transaction, and the two delete methods prune rows by item or by canvas. Callers share one
 * instance obtained from getInstance.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasVar;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description:
 * eb_analysiscanvas_var库操作服务类
 **/
public class AnalysisCanvasVarService {
    private static final String ENTITY_NAME = "eb_analysiscanvas_var";

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and class
     * initialization makes it a single shared object.
     */
    private static class InnerClass {
        private static final AnalysisCanvasVarService instance = new AnalysisCanvasVarService();
    }

    public static AnalysisCanvasVarService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCanvasVarService() {

    }

    /**
     * 获取分析画布图的变量关系
     * @param canvasId
     * 画布分析图id
     * @param itemId
     * 模型id[如果模型id为null:则获取该分析画布图所有的变量关系;
     * 如果模型id不为null：则获取该分析画布图该模型下的所有变量关系]
     * @return List<AnalysisCanvasVar>
     * 变量映射关系集合
     */
    public List<AnalysisCanvasVar> query(Long canvasId,Long itemId){
        QFilter qFilter = new QFilter("canvasid",QCP.equals, canvasId);
        // A null itemId leaves only the canvas condition, so every row of the canvas is returned.
        if(itemId != null){
            qFilter.and("itemid",QCP.equals, itemId);
        }
        DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME,
                "id, canvasid, itemid, dimension, variable, variablejson",
                qFilter.toArray());
        // With no rows, callers get an immutable empty list and must not add to it.
        if(CollectionUtils.isEmpty(dataList)) {
            return Collections.emptyList();
        }
        return dataList.stream().map(this::transToModel).collect(Collectors.toList());
    }

    public void copyVar(Long oldCanvasId,Long newCanvasId,Map<String,String> itemMapping){
        // An empty mapping returns before any query or save runs.
        if (itemMapping.isEmpty()){
            return;
        }
        List<AnalysisCanvasVar> data = query(oldCanvasId, null);
        data.forEach(var->{
            var.setCanvasId(newCanvasId);
            // Mapping keys are old item ids as strings: for example, item 101 with the mapping
            // {"101":"205"} is saved under item 205.
            var.setItemId(IDUtils.toLong(itemMapping.get(var.getItemId().toString())));
        });
        // Fresh objects are built instead of saving the queried models, so the id is not carried
        // over and the source canvas rows stay in place.
        DynamicObject[] vars = data.stream().map(this::copyPackageDynamicObject).toArray(DynamicObject[]::new);
        SaveServiceHelper.save(vars);
    }

    public void save(Long canvasId,Long itemId,DynamicObjectCollection variables) {
        // The input fields are renamed: number goes to dimension, and variablenumber goes to
        // variable.
        DynamicObject[] dynamicObjects = variables.stream().map(v -> {
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            data.set("canvasid", canvasId);
            data.set("itemid", itemId);
            data.set("dimension", v.getString("number"));
            data.set("variable", v.getString("variablenumber"));
            data.set("variablejson", v.getString("variablejson"));
            return data;
        }).toArray(DynamicObject[]::new);
        // Rows of this canvas and item are replaced as a whole, so an empty variables collection
        // simply clears them.
        QFilter qFilter = new QFilter("canvasid", QCP.equals, canvasId).and("itemid",QCP.equals,itemId);
        // Delete and save share one transaction, so a failed save also undoes the delete. Any
        // failure is rethrown as KDBizException carrying only the message.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{qFilter});
                SaveServiceHelper.save(dynamicObjects);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    public void deleteNotExistItem(List<CustomItem> itemList, Long canvasId) {
        Set<Long> itemIds = itemList.stream().map(item->IDUtils.toLong(item.getId())).collect(Collectors.toSet());
        // With an empty item list nothing is deleted, even if the canvas still has rows.
        if(CollectionUtils.isNotEmpty(itemIds)){
            // This removes the canvas rows whose item is absent from the list: given items {1,2},
            // the rows for item 3 are deleted.
            QFilter qFilter = new QFilter("itemid",QCP.not_in,itemIds);
            qFilter.and("canvasid",QCP.equals,canvasId);
            DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{qFilter});
        }
    }

    public void deleteByCanvasIds(List<Long> canvasIds){
        // One delete call covers the rows of every listed canvas.
        QFilter qFilter = new QFilter("canvasid",QCP.in, canvasIds);
        DeleteServiceHelper.delete(ENTITY_NAME,new QFilter[]{qFilter});
    }

    /**
     * Copies the six columns that query selects, so any new field must be added both to the query
     * and to this mapping.
     */
    public AnalysisCanvasVar transToModel(DynamicObject dynamicObject) {
         AnalysisCanvasVar model = new AnalysisCanvasVar();
         model.setId(dynamicObject.getLong("id"));
         model.setCanvasId(dynamicObject.getLong("canvasid"));
         model.setItemId(dynamicObject.getLong("itemid"));
         model.setDimension(dynamicObject.getString("dimension"));
         model.setVariable(dynamicObject.getString("variable"));
         model.setVariableJson(dynamicObject.getString("variablejson"));
         return model;
    }

    /**
     * Builds an unsaved row from a model's canvas, item and variable fields, leaving out the id.
     */
    private DynamicObject copyPackageDynamicObject(AnalysisCanvasVar var){
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        dynamicObject.set("canvasid",var.getCanvasId());
        dynamicObject.set("itemid",var.getItemId());
        dynamicObject.set("dimension",var.getDimension());
        dynamicObject.set("variable",var.getVariable());
        dynamicObject.set("variablejson",var.getVariableJson());
        return dynamicObject;
    }

}
