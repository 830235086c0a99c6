/*
 * Builds the drop-down of other canvas items that the current item can be linked to, and returns
 * the chosen ids to the parent form. afterCreateNewData parses the evtArgs parameter into the
 * current item and the full item list. initData fills the combo with the eligible items and
 * preselects the current item's existing relations. Clicking btn_ok sends the combo value back
 * under the ids key and closes the form.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description:
 * 诊断对象关联的诊断条件的下拉列表
 *
 */
public class AnalysisCanvasRelateConfigPlugin extends AbstractBasePlugin implements ClickListener {

    /**
     * Key of the combo field that holds the selected target item ids as one comma-joined value.
     */
    private final static String TARGET_ITEM = "targetitem";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // evtArgs must be present and must hold an item object and an items array, or setup fails
        // here before the combo is filled.
        JSONObject jsonObj = JSON.parseObject(params.get("evtArgs").toString());
        CustomItem currItem = jsonObj.getJSONObject("item").toJavaObject(CustomItem.class);
        List<CustomItem> itemList = jsonObj.getJSONArray("items").toJavaList(CustomItem.class);
        this.initData(currItem, itemList);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
    }

    private void initData(CustomItem currItem, List<CustomItem> itemList) {
        List<ComboItem> dataList = new ArrayList<>();

        // 遍历所有的自定义项，图形中找不到的自定义项则不需要
        itemList.forEach(item -> {
            // An item is offered only if it is not the current item, has one of the listed types,
            // both models resolve, both use the same model, and both datasets map to the same
            // business model.
            if (item.getId().equals(currItem.getId())) {
                return;
            }
            if (!item.getType().equals("chart")
                    && !item.getType().equals("bizindicator")
                    && !item.getType().equals("table")
                    && !item.getType().equals("dupontnode")
                    && !item.getType().equals("table2")) {
                return;
            }

            BaseModel currModel = ModelHelper.getModel(currItem);
            BaseModel baseModel = ModelHelper.getModel(item);
            if (currModel == null || baseModel == null) {
                return;
            }
            if (!currModel.getModel().equals(baseModel.getModel())) {
                return;
            }
            // Example: two chart items on the same model whose datasets belong to the same
            // business model are listed; if their datasets map to different business models, the
            // item is left out.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(currModel.getModel()));
            Long currBusModel = modelCache.getBusModelByDataSet(IDUtils.toLong(currModel.getDataset()));
            Long baseBusModel = modelCache.getBusModelByDataSet(IDUtils.toLong(baseModel.getDataset()));
            if (!currBusModel.equals(baseBusModel)) {
                return;
            }

            dataList.add(new ComboItem(new LocaleString(item.getName()), item.getId()));
        });

        ComboEdit comboEdit = this.getControl(TARGET_ITEM);
        comboEdit.setComboItems(dataList);

        // 设置当前选中的值
        BaseModel model = ModelHelper.getModel(currItem);
        if (model != null) {
            // Stored relations are pruned in two passes, first ids missing from itemList, then ids
            // the combo does not offer. Example: relations a, b, c, where b was deleted and c is a
            // table on another model, leave only a.
            List<String> relationId = model.getRelationId();
            if (CollectionUtils.isNotEmpty(relationId)) {
                // 排除已删除的诊断条件
                relationId.removeIf(next -> itemList.stream().noneMatch(item -> item.getId().equals(next)));
                // 排除无法下拉选择的条件
                relationId.removeIf(next -> dataList.stream().noneMatch(item -> item.getValue().equals(next)));

                // The pruning changes the relationId list on the model object in place before it
                // is joined into the preselected value.
                String selectedVal = String.join(",", relationId);
                this.getModel().setValue(TARGET_ITEM, selectedVal);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btn_ok".equals(key)) {
            this.returnData();
        }
    }

    private void returnData() {
        Map<String, Object> returnMap = new HashMap<>();
        // The combo value goes back as the model stores it, so it is the comma-joined id string,
        // or whatever the field holds when nothing is chosen.
        returnMap.put("ids", this.getModel().getValue(TARGET_ITEM));
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }
}
