/*
 * Backs a dialog where the user chooses which dimensions sort a fixed-report area, and in what
 * sort and order. The opener passes a model id, a JSON sortMap with the allowed dimension numbers
 * (dimList) and the area index, and optionally a JSON historyInfo holding earlier choices. On
 * creation, the dimension dropdown is filled from the model cache and the earlier rows are
 * restored. On OK, the entry rows are validated and sent to the parent as a map of areaIndex and
 * dimList, and then the dialog closes.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcessCustomSortPlugin extends AbstractFormPlugin {
    /**
     * Filled lazily from sortMap by getSortDimNumber and then reused. While it stays non-empty,
     * sortMap is parsed for dimensions only once per plugin instance.
     */
    private List<String> sortDimNumber = new ArrayList<>(16);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        List<String> sortDimNumber = getSortDimNumber();
        if (CollectionUtils.isNotEmpty(sortDimNumber)) {
            setDimCombo(sortDimNumber);
        }
        // Each history entry is a map with dimnumber, sortOrder and orderBy, and entries whose
        // dimnumber is not allowed are dropped. For example, allowed [A, B] and history A, C, B
        // restore rows A and B in that order.
        String historyInfoStr = (String)getView().getFormShowParameter().getCustomParam("historyInfo");
        if (StringUtils.isNotEmpty(historyInfoStr)) {
            List<Map<String,Object>> historySortInfo = (List<Map<String,Object>>) SerializationUtils.fromJsonString(historyInfoStr, List.class);
            if (CollectionUtils.isNotEmpty(historySortInfo)) {
                List<Map<String,Object>> temp = new ArrayList<>(16);
                for (int i = 0; i < historySortInfo.size(); i++) {
                    Map<String,Object> map = historySortInfo.get(i);
                    if (sortDimNumber.contains((String) map.get("dimnumber"))) {
                        temp.add(map);
                    }
                }
                // Rows are created in one batch and then filled by index between beginInit and
                // endInit, so the values are written as initial data.
                this.getView().getModel().batchCreateNewEntryRow("entryentity",temp.size());
                this.getModel().beginInit();
                for (int i = 0; i < temp.size(); i++) {
                    Map<String,Object> map = temp.get(i);
                    getModel().setValue("dim_combo",(String) map.get("dimnumber"),i);
                    getModel().setValue("sort_combo", (String) map.get("sortOrder"), i);
                    getModel().setValue("order_combo", (String) map.get("orderBy"), i);
                }
                getModel().endInit();
            }

        }
    }

    /**
     * Only dimension numbers that the model cache resolves become items, each labelled with the
     * dimension's name and keyed by its number. If there is no cache helper for the model id, the
     * dropdown keeps its layout items.
     */
    private void setDimCombo(List<String> sortDimNumber) {

        ComboEdit control = (ComboEdit)getControl("dim_combo");
        List<ComboItem> items = new ArrayList<>();

        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        if (orCreate == null) {
            return;
        }

        for (String dimNumber : sortDimNumber) {
           Dimension dimension = orCreate.getDimension(dimNumber);
           if (dimension != null) {
               items.add(new ComboItem(new LocaleString(dimension.getName()),dimension.getNumber()));
           }
        }
        control.setComboItems(items);
        control.setComboInputable(true);

    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        // Rejects the entry when any row lacks a dimension or when a dimension repeats. For
        // example, rows X, X, Y give a set of size 2 against 3 rows, so an error is shown.
        if ("btn_ok".equals(ctrlKey)) {
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isNotEmpty(entryentity)) {
                Optional<DynamicObject> dim_combo1 = entryentity.stream().filter(x -> x.getString("dim_combo") == null).findFirst();
                if (dim_combo1.isPresent()) {
                    this.getView().showTipNotification(ResManager.loadKDString("维度不能为空。","FixReportProcessCustomSortPlugin_1","epm-eb-formplugin"));
                    return;
                }

                Set<Object> dim_combo = entryentity.stream().map(x -> x.get("dim_combo")).collect(Collectors.toSet());
                if (entryentity.size() > dim_combo.size()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("维度重复，请去除重复项后重试","FixReportProcessCustomSortPlugin_0","epm-eb-formplugin"));
                    return;
                }
                // Each row becomes a DTO holding its sort and order values, its 1-based position
                // as sequence, its dimension number and true. For example, rows A and B get
                // sequences 1 and 2.
                List<FixReportSortDiminfoDto> sortDiminfoDtos = new ArrayList<>(entryentity.size());
                for (int i = 0; i < entryentity.size(); i++) {
                    DynamicObject dynamicObject = entryentity.get(i);
                    FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto(dynamicObject.getString("sort_combo")
                            ,dynamicObject.getString("order_combo"),i + 1,dynamicObject.getString("dim_combo"),true);
                    sortDiminfoDtos.add(temp);
                }
                Map<String,Object> sortInfo = new HashMap<>(2);
                sortInfo.put("areaIndex",getAreaIndex());
                sortInfo.put("dimList",sortDiminfoDtos);
                this.getView().returnDataToParent(sortInfo);
                this.getView().close();
            } else {
                // An empty entry still returns the area index, with an empty dimension list, so
                // the parent always receives a result for the area.
                List<FixReportSortDiminfoDto> sortDiminfoDtos = new ArrayList<>(16);
                Map<String,Object> sortInfo = new HashMap<>(2);
                sortInfo.put("areaIndex",getAreaIndex());
                sortInfo.put("dimList",sortDiminfoDtos);
                this.getView().returnDataToParent(sortInfo);
                this.getView().close();
            }


        }

    }

    @Override
    public Long getModelId() {
        // Returns 0 when the opener passed no modelid, and setDimCombo then uses that value for
        // the cache lookup.
        Object modelid = this.getView().getFormShowParameter().getCustomParam("modelid");
        if (modelid != null) {
            return  IDUtils.toLong(modelid);
        }
        return 0L;
    }

    public List<String> getSortDimNumber() {

        if (CollectionUtils.isEmpty(sortDimNumber)) {
            String sortMap = (String)getView().getFormShowParameter().getCustomParam("sortMap");
            if (sortMap != null) {
                Map<String,Object> temp = (Map<String,Object>) SerializationUtils.fromJsonString(sortMap, Map.class);
                Object dimList = temp.get("dimList");
                if (dimList != null) {
                    sortDimNumber = (List<String>) dimList;
                }
            }
        }
        return sortDimNumber;
    }

    /**
     * Parses sortMap again on each call and returns "" when sortMap or its areaIndex is absent. A
     * present areaIndex must be a string, because it is cast to String.
     */
    private String getAreaIndex() {
        String sortMap = (String)getView().getFormShowParameter().getCustomParam("sortMap");
        if (sortMap != null) {
            Map<String,Object> temp = (Map<String,Object>) SerializationUtils.fromJsonString(sortMap, Map.class);
            Object areaIndex = temp.get("areaIndex");
            if (areaIndex != null) {
                return  (String)areaIndex;
            }
        }
        return "";
    }

}
