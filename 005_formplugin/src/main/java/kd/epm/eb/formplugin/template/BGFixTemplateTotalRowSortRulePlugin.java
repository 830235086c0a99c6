/*
 * Backs a dialog that sets which dimensions sort the total rows of a fixed budget template, and in
 * what order. It reads the allowed dimension numbers, the model id and a serialized existing sort
 * list from the form's custom parameters. It then fills the dimension combo and the entry grid
 * from them, and on OK sends the edited rows back to the parent view as sort DTOs. Cancel returns
 * the incoming sort list unchanged, while OK on an emptied grid returns the string "reset" instead
 * of a list.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 预算固定模板合计行排序
 */
public class BGFixTemplateTotalRowSortRulePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok", "btn_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Never null, since the getter falls back to an empty list, so the contains check below is
        // always safe.
        List<String> sortDimNumber = getSortDimNumber();
        if (CollectionUtils.isNotEmpty(sortDimNumber)) {
            setDimCombo(sortDimNumber);
        }
        List<FixReportSortDiminfoDto> sortInfo = getSortInfo();
        if (CollectionUtils.isNotEmpty(sortInfo)) {
            // Keeps only saved entries whose dimension is still allowed, so a dimension dropped
            // from the parameters disappears from the grid.
            List<FixReportSortDiminfoDto> temp=new ArrayList<>(16);
            for (int i = 0; i < sortInfo.size() ; i++) {
                FixReportSortDiminfoDto fixReportSortDiminfoDto = sortInfo.get(i);
                if (sortDimNumber.contains(fixReportSortDiminfoDto.getDimnumber())) {
                    temp.add(fixReportSortDiminfoDto);
                }
            }
            // Creates all rows first so the index-based setValue calls below each hit an existing
            // row; values go in between beginInit and endInit.
            this.getView().getModel().batchCreateNewEntryRow("entryentity", temp.size());
            this.getModel().beginInit();
            for (int i = 0; i < temp.size(); i++) {
                FixReportSortDiminfoDto fixReportSortDiminfoDto = temp.get(i);
                this.getModel().setValue("dim_combo",fixReportSortDiminfoDto.getDimnumber(), i);
                this.getModel().setValue("dim_levelcombo",fixReportSortDiminfoDto.getLevelCombo(), i);
                this.getModel().setValue("sort_combo",fixReportSortDiminfoDto.getSortOrder(), i);
                this.getModel().setValue("order_combo",fixReportSortDiminfoDto.getOrderBy(), i);
            }
            this.getModel().endInit();
        }
    }

    /**
     * Labels come from the model cache's dimension name and values from its number. Numbers the
     * cache does not know are skipped, and with no cache the combo keeps its items untouched.
     */
    private void setDimCombo(List<String> sortDimNumber) {
        ComboEdit control = this.getControl("dim_combo");
        List<ComboItem> items = new ArrayList<>();
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        if (orCreate == null) {
            return;
        }
        for (String dimNumber : sortDimNumber) {
            Dimension dimension = orCreate.getDimension(dimNumber);
            if (dimension == null) {
                continue;
            }
            items.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
        }
        control.setComboItems(items);
        control.setComboInputable(true);
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control)evt.getSource();
        String ctrlKey = ctrl.getKey();
        if ("btn_ok".equals(ctrlKey)) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isNotEmpty(entryentity)) {

                // Rejects the first row whose dimension was left blank before any DTO is built.
                Optional<DynamicObject> dim_combo1 = entryentity.stream().filter(x -> x.getString("dim_combo") == null).findFirst();
                if (dim_combo1.isPresent()) {
                    this.getView().showTipNotification(ResManager.loadKDString("维度不能为空。", "FixReportProcessCustomSortPlugin_1", "epm-eb-formplugin"));
                    return;
                }
                // Detects duplicates by size: rows A, B, A give a set of 2 against 3 rows, so the
                // error shows and nothing is returned.
                Set<Object> dim_combo = entryentity.stream().map(x -> x.get("dim_combo")).collect(Collectors.toSet());
                if (entryentity.size() > dim_combo.size()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("维度重复，请去除重复项后重试", "FixReportProcessCustomSortPlugin_0", "epm-eb-formplugin"));
                    return;
                }
                List<FixReportSortDiminfoDto> sortDiminfoDtos = new ArrayList<>(entryentity.size());
                for (int i = 0; i < entryentity.size(); i++) {
                    DynamicObject dynamicObject = entryentity.get(i);
                    // The sequence passed is i + 1, so the top grid row gets 1 and row order
                    // becomes the sort priority.
                    FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto(dynamicObject.getString("sort_combo"), dynamicObject.getString("order_combo"), i + 1, dynamicObject.getString("dim_combo"), true);
                    temp.setLevelCombo(dynamicObject.getString("dim_levelcombo"));
                    sortDiminfoDtos.add(temp);
                }
                this.getView().returnDataToParent(sortDiminfoDtos);
                this.getView().close();
            } else {
                // An empty grid signals "reset" to the parent rather than an empty list.
                this.getView().returnDataToParent("reset");
                this.getView().close();
            }
        } else {
            // Reached for btn_cancel, the only other registered button, and hands back the
            // original parameter list.
            List<FixReportSortDiminfoDto> sortInfo = getSortInfo();
            this.getView().returnDataToParent(sortInfo);
            this.getView().close();
        }
    }

    private List<String> getSortDimNumber() {
        // Expects a JSON array string; a missing parameter yields an empty list.
        String dimNumbers = (String)getView().getFormShowParameter().getCustomParam("dimNumbers");
        if (dimNumbers != null) {
            return SerializationUtils.fromJsonString(dimNumbers, List.class);
        }
        return new ArrayList<>(16);
    }

    @Override
    public Long getModelId() {
        // Falls back to 0 when the parameter is absent; setDimCombo passes that id to the model
        // cache as is.
        Object modelid = this.getView().getFormShowParameter().getCustomParam("modelid");
        if (modelid != null) {
            return IDUtils.toLong(modelid);
        }
        return 0L;
    }

    private List<FixReportSortDiminfoDto> getSortInfo() {
        Object sortInfo = this.getView().getFormShowParameter().getCustomParam("sortInfo");
        if (sortInfo != null) {
            // Deserialized with ObjectSerialUtil rather than JSON, so the caller must serialize
            // with the matching utility.
            List<FixReportSortDiminfoDto> list = (List<FixReportSortDiminfoDto>) ObjectSerialUtil.deSerializedBytes((String)sortInfo);
            return list;
        }
        return new ArrayList<>(16);
    }
}
