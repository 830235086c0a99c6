/*
 * Keeps one data string per canvas item and sandbox in the eb_analysiscanvas_boxdata entity, and
 * reads, writes and deletes those rows. Reads go through QueryServiceHelper and become
 * AnalysisCanvasBoxData models via transToModel. Writes go the other way through
 * packageDynamicObject, which either gives a model a new global id or reloads its stored row
 * before SaveServiceHelper saves the batch. save, deleteItemData, deleteByBox and
 * deleteByBoxIdAndItemIds run inside TX.required, mark the transaction for rollback on any
 * Throwable and rethrow it as KDBizException. The service is one shared instance reached through
 * getInstance.
 */
package kd.epm.eb.business.analysiscanvas;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBoxData;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

public class AnalysisCanvasBoxDataService {

    /**
     * Entity used by every query, save and delete here; note that its sandbox field is spelled
     * "sanboxid" in all filters and field lists.
     */
    private static final String ENTITY_NAME = "eb_analysiscanvas_boxdata";

    private static final Log log = LogFactory.getLog(AnalysisCanvasBoxDataService.class);

    /**
     * Holder class: its static field is initialised once, on the first getInstance call, so a
     * single service instance is built lazily.
     */
    private static class InnerClass {

        private static final AnalysisCanvasBoxDataService instance = new AnalysisCanvasBoxDataService();
    }

    public static AnalysisCanvasBoxDataService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so that only the holder class creates the instance.
     */
    private AnalysisCanvasBoxDataService() {

    }

    /**
     * 查询画布沙盒数据并建Map
     * @param sandboxId 沙盒id
     */
    public Map<String, String> load(final Long sandboxId) {
        List<AnalysisCanvasBoxData> dataList = this.querySandboxAllData(sandboxId);
        if (CollectionUtils.isEmpty(dataList)) {
            // No rows gives an empty mutable map, never null.
            return new HashMap<>(4);
        }
        Map<String, String> result = new HashMap<>(dataList.size());
        dataList.forEach(boxData -> {
            // If several rows share an item id, the first one in query order wins and later rows
            // are ignored.
            if (!result.containsKey(boxData.getItemId())) {
                result.put(boxData.getItemId(), boxData.getData());
            }
        });
        return result;
    }

    /**
     * 查询沙盒数据
     * @param sandboxId 沙盒id
     */
    public List<AnalysisCanvasBoxData> querySandboxAllData(Long sandboxId) {
        // Filters on the sandbox alone, so rows from any canvas stored under that sandbox id are
        // returned.
        final DynamicObjectCollection dataList = QueryServiceHelper.query(
                ENTITY_NAME,
                "id,canvasid,sanboxid,itemid,data",
                new QFilter[] {
                        new QFilter("sanboxid", "=", sandboxId)
                });
        if (CollectionUtils.isEmpty(dataList)) {
            return Collections.emptyList();
        }
        return dataList.stream().map(this::transToModel).collect(Collectors.toList());
    }

    public List<AnalysisCanvasBoxData> queryOtherSandBoxItems(Long canvasId, Long sandBoxId, String itemId) {
        // "not in" with a single id excludes only that sandbox; combined with the item and canvas
        // filters, this yields the same item's rows in the same canvas under every other sandbox.
        QFilter qf = new QFilter("sanboxid", "not in", sandBoxId);
        QFilter qf1 = new QFilter("itemid", "=", itemId);
        QFilter qf2 = new QFilter("canvasid", "=", canvasId);

        final DynamicObjectCollection dataList = QueryServiceHelper.query(
                ENTITY_NAME,
                "id,canvasid,sanboxid,itemid,data",
                new QFilter[] {
                        qf , qf1 , qf2});
        if (CollectionUtils.isEmpty(dataList)) {
            return Collections.emptyList();
        }
        return dataList.stream().map(this::transToModel).collect(Collectors.toList());
    }

    /**
     * 查询数据根据沙盒id和针对实体
     * @param boxId 沙盒id
     * @param itemListId 实体id
     */
    public Map<String, AnalysisCanvasBoxData> querySandboxData(final Long boxId, final List<String> itemListId) {
        QFilter qf = new QFilter("sanboxid", "=", boxId);
        QFilter qf1 = new QFilter("itemid", "in", itemListId);

        final DynamicObjectCollection dataList = QueryServiceHelper.query(
                ENTITY_NAME,
                "id,canvasid,sanboxid,itemid,data",
                new QFilter[]{qf,qf1});
        if (dataList.isEmpty()) {
            return new HashMap<>(4);
        }
        // Keyed by item id; for duplicates the merge function keeps the first row, e.g. two rows
        // for item "a" give one entry holding the first.
        return dataList.stream()
                .collect(Collectors.toMap(data -> data.getString("itemid"), this::transToModel , (v1 , v2) -> v1));
    }

    /**
     * 查询多个实体在多个沙盒中沉淀的变动成员
     * @param itemIds 实体ids
     * @param sandboxIds 沙盒ids
     */
    public Map<Long, List<Map<String, Object>>> getItemChangeMembers(List<Long> itemIds, List<Long> sandboxIds) {
        // Either list empty returns an empty map without querying.
        if (CollectionUtils.isEmpty(itemIds) || CollectionUtils.isEmpty(sandboxIds)) {
            return new HashMap<>(4);
        }
        // Starts from a condition that matches nothing, so the OR branches added below decide the
        // result alone; 2 items and 3 sandboxes add 6 branches.
        QFilter qf = new QFilter("1", "=", 0);
        itemIds.forEach(item -> sandboxIds.forEach(sandbox -> {
            // Item ids are compared as strings because itemid is stored and read as a string.
            qf.or(new QFilter("sanboxid", "=", sandbox).and("itemid", "=", item.toString()));
        }));
        Map<Long, List<Map<String, Object>>> itemChangeMembers = new HashMap<>(itemIds.size());
        final DynamicObjectCollection dataList = QueryServiceHelper.query(
                ENTITY_NAME,
                "sanboxid,itemid,data",
                qf.toArray());
        // Rows whose data is not a JSON object, or has no changeMembers array, contribute nothing.
        dataList.forEach(data -> {
            JSONObject jsonObject = JSONObject.parseObject(data.getString("data"));
            if (jsonObject == null) {
                return;
            }
            try{
                JSONArray jsonArray = jsonObject.getJSONArray("changeMembers");
                if (jsonArray == null) {
                    return;
                }
                // Each array element is cast to a map; an element that is not a JSON object throws
                // here and is caught below.
                List<Map<String,Object>> changeMember = jsonArray.stream().map(e -> (Map<String,Object>)e).collect(Collectors.toList());
                // Members for the same item from different sandboxes are appended to one list in
                // query order, keyed by itemid read as a long.
                List<Map<String,Object>> changeMembers = itemChangeMembers.computeIfAbsent(data.getLong("itemid") , v -> new ArrayList<>(16));
                changeMembers.addAll(changeMember);
            }catch (Exception e){
                log.error(e.getMessage(), e);
                return;
            }
        });
        return itemChangeMembers;
    }




    public void save(List<AnalysisCanvasBoxData> models) {

        // Models are turned into dynamic objects before the transaction opens, which includes
        // loading existing rows for models that have an id.
        DynamicObject[] objects = models.stream().map(this::packageDynamicObject).toArray(DynamicObject[]::new);

        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(objects);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    public void deleteNotExistItem(List<CustomItem> itemList, Long canvasId) {
        // Deletes, across all sandboxes of the canvas, the rows whose item is no longer in the
        // given list.
        Set<String> itemIds = itemList.stream().map(CustomItem::getId).collect(Collectors.toSet());
        // An empty item list deletes nothing, instead of matching every row of the canvas.
        if (CollectionUtils.isNotEmpty(itemIds)) {
            QFilter qFilter = new QFilter("itemid", "not in", itemIds);
            qFilter.and("canvasid", "=", canvasId);
            DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{qFilter});
        }
    }

    public void deleteItemData(String itemId, Long canvasId) {
        // Removes the item's rows from every sandbox of the canvas.
        QFilter qFilter = new QFilter("itemid", "=", itemId);
        qFilter.and("canvasid", "=", canvasId);
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{qFilter});
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 清除其他沙盒的此实体数据
     * @param canvasId 画布id
     * @param sandBoxId 沙盒id
     * @param itemId 实体id
     */
    public void clearOtherBoxItemData(Long canvasId, Long sandBoxId, String itemId) {
        List<AnalysisCanvasBoxData> otherSandBoxItems = this.queryOtherSandBoxItems(canvasId, sandBoxId, itemId);
        if (CollectionUtils.isEmpty(otherSandBoxItems)) {
            return;
        }
        // Rows are kept but their data is set to null, so load later maps the item to null instead
        // of dropping it.
        otherSandBoxItems.forEach(boxData -> boxData.setData(null));
        this.save(otherSandBoxItems);
    }

    /**
     * 删除一组沙盒的数据
     * @param boxIds 沙盒ids
     */
    public void deleteByBox(List<Long> boxIds) {
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{
                        new QFilter("sanboxid", "in", boxIds)
                });
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 删除沙盒实体的数据
     * @param boxId 沙盒id
     * @param itemIds 实体ids
     * @param saveItemDataList 要保留的数据
     */
    public void deleteByBoxIdAndItemIds(Long boxId, List<String> itemIds , List<AnalysisCanvasBoxData> saveItemDataList) {
        // Ids of the rows to keep; they are excluded from the delete below.
        List<Long> ids = saveItemDataList.stream().map(AnalysisCanvasBoxData::getId).collect(Collectors.toList());
        try (TXHandle tx = TX.required()) {
            try {
                QFilter qf = new QFilter("sanboxid", "=", boxId);
                QFilter qf1 = new QFilter("itemid", "in", itemIds);
                // Example: itemIds [a, b] with row 7 kept deletes every other row for a or b in
                // this sandbox and leaves row 7.
                QFilter qf2 = new QFilter("id", "not in", ids);
                DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{qf,qf1,qf2});
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }


    /**
     * The id is left unset, so saving this model inserts a new row.
     */
    public AnalysisCanvasBoxData buildModel(Long canvasId, Long sandboxId, String itemId, String data) {
        AnalysisCanvasBoxData model = new AnalysisCanvasBoxData();
        model.setCanvasId(canvasId);
        model.setSanboxId(sandboxId);
        model.setItemId(itemId);
        model.setData(data);
        return model;
    }

    public AnalysisCanvasBoxData transToModel(DynamicObject dynamicObject) {
        AnalysisCanvasBoxData model = new AnalysisCanvasBoxData();
        model.setId(dynamicObject.getLong("id"));
        model.setCanvasId(dynamicObject.getLong("canvasid"));
        model.setSanboxId(dynamicObject.getLong("sanboxid"));
        model.setItemId(dynamicObject.getString("itemid"));
        model.setData(dynamicObject.getString("data"));
        return model;
    }

    /**
     * 把model对象装为动态对象
     *
     * @param model 沙盒数据
     */
    private DynamicObject packageDynamicObject(AnalysisCanvasBoxData model) {
        Long id = model.getId();
        DynamicObject dynamicObject;
        // No id means a new row with a freshly generated global id; otherwise the stored row is
        // loaded and overwritten.
        if (IDUtils.isNull(id)) {
            id = GlobalIdUtil.genGlobalLongId();
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        } else {
            // Loading the existing row makes save update it rather than insert a duplicate.
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        dynamicObject.set("id", id);
        dynamicObject.set("canvasid", model.getCanvasId());
        dynamicObject.set("sanboxid", model.getSanboxId());
        dynamicObject.set("itemid", model.getItemId());
        dynamicObject.set("data", model.getData());
        return dynamicObject;
    }


}
