/*
 * Runs a batch-edit dialog for central relations: after new data is created it fills the "field"
 * combo with the dimensions of the central range's dimension view plus enable and disable dates,
 * and stores two lookup maps in the page cache as Base64 strings. Choosing a combo entry shows
 * either the member field or the date field, captioned with the entry's name. The member field's
 * F7 opens a single-select member picker limited to that dimension, its view and the range's
 * business model. The OK button sends the chosen field key and its value to the parent and closes
 * the dialog. afterCreateNewData must run before the cache getters are used, since they return
 * empty maps until then.
 */
package kd.epm.eb.formplugin.centralrelation;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 中心-关系-批量编辑
 */
public class CentralRelationBatchSetting extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String EDIT_FIELD = "field";
    private static final String PRE_DIM = "dim_";
    private static final String USER_DEFINE = "userdefine";
    private static final String DIM_ENTITY = "dim_entity";
    private static final String ENABLE_DATE = "enabledate";
    private static final String DISABLE_DATE = "disabledate";
    private static final String PRE_IN_BASE_CLASS_FIELD = "itemclasstypefield";
    private static final String PRE_IN_BASE_DATA_FIELD = "basedatafield";
    private static final String PRE_IN_DATE_FIELD = "datefield";
    private static final String CACHE_FIELD_NAME_MAP = "cache_field_name_map";
    private static final String CACHE_DIM_FIELD_MAP = "cache_dim_field_map";
    private static final String CALL_BACK_DIM_F7 = "dimF7SelectCallBack";
    /**
     * The two value controls that showMappingFiled hides before showing the one that matches the
     * current combo entry; the class-type field is not in this set.
     */
    private static final Set<String> preInFiled = Sets.newHashSet(PRE_IN_BASE_DATA_FIELD, PRE_IN_DATE_FIELD);
    private static final CentralRelationService centralRelationService = CentralRelationService.getInstance();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        // Only basedatafield gets this listener, and beforeF7Select checks the key again before
        // building the member picker.
        BasedataEdit entityControl = this.getControl("basedatafield");
        entityControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        dynamicCreateComboField();
        showMappingFiled();
    }

    /**
     * Builds each combo item's key from the dimension: a preset dimension becomes "dim_" plus its
     * lower-cased number, so Entity becomes dim_entity, while a custom dimension gets a numbered
     * key. Each key is recorded against its caption and its dimension number.
     */
    private void dynamicCreateComboField() {
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();

        Map<String, String> filedNameMap = new HashMap<>(16);
        // holds both directions: dimension number -> field key and field key -> dimension number
        Map<String, String> dimNumberToFieldMap = new HashMap<>(16);

        List<ComboItem> items = new ArrayList<>(10);
        Map<String, Long> centralRangeDimView = centralRelationService.getCentralRangeDimView(this.getCentralRangeId());
        // Counts custom dimensions only, in the view map's iteration order, so two custom
        // dimensions become dim_userdefine1 and dim_userdefine2 while preset ones leave the
        // counter alone.
        int i = 1;
        for (Map.Entry<String, Long> entry : centralRangeDimView.entrySet()) {
            String dimNumber = entry.getKey();
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            // Dimension numbers that the model cache cannot resolve are skipped, so they get no
            // combo item and no map entries.
            if (dimension != null) {
                String dimName = dimension.getName();
                // The Entity dimension is captioned with a localized label instead of its own
                // name, and that caption is also what later labels the value field.
                if ("Entity".equals(dimension.getNumber())) {
                    dimName = ResManager.loadKDString("归口组织", "CentralRelationBatchSetting_1", "epm-eb-formplugin");
                }
                String filedKey;
                if (dimension.isPreset()) {
                    filedKey = PRE_DIM + dimNumber.toLowerCase();
                } else {
                    filedKey = PRE_DIM + USER_DEFINE + i++;
                }
                items.add(new ComboItem(new LocaleString(dimName), filedKey));
                filedNameMap.put(filedKey, dimName);
                dimNumberToFieldMap.put(dimNumber, filedKey);
                dimNumberToFieldMap.put(filedKey, dimNumber);
            }
        }

        String enableDate = ResManager.loadKDString("启用日期", "CentralRelationBatchSetting_2", "epm-eb-formplugin");
        items.add(new ComboItem(new LocaleString(enableDate), ENABLE_DATE));
        filedNameMap.put(ENABLE_DATE, enableDate);

        String disableDate = ResManager.loadKDString("禁用日期", "CentralRelationBatchSetting_3", "epm-eb-formplugin");
        items.add(new ComboItem(new LocaleString(disableDate), DISABLE_DATE));
        filedNameMap.put(DISABLE_DATE, disableDate);

        ComboEdit comboEdit = (ComboEdit) this.getControl(EDIT_FIELD);
        comboEdit.setComboItems(items);
        // Starts on dim_entity; afterCreateNewData then calls showMappingFiled so the layout fits
        // this default.
        getModel().setValue(EDIT_FIELD, DIM_ENTITY);
        this.getPageCache().put(CACHE_FIELD_NAME_MAP, SerializationUtils.serializeToBase64(filedNameMap));
        this.getPageCache().put(CACHE_DIM_FIELD_MAP, SerializationUtils.serializeToBase64(dimNumberToFieldMap));
    }

    /**
     * When nothing is cached, the empty map makes every lookup return null, which makes
     * showMappingFiled throw for a member or date field.
     */
    private Map<String, String> getFiledNameMap() {
        String cache = this.getPageCache().get(CACHE_FIELD_NAME_MAP);
        if (cache != null) {
            return (Map<String, String>) SerializationUtils.deSerializeFromBase64(cache);
        }
        return new HashMap<>(0);
    }

    private Map<String, String> getDimToFieldMap() {
        String cache = this.getPageCache().get(CACHE_DIM_FIELD_MAP);
        if (cache != null) {
            return (Map<String, String>) SerializationUtils.deSerializeFromBase64(cache);
        }
        return new HashMap<>(0);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key.equals(EDIT_FIELD)) {
            // Only the first change in the set is read, and its new value is taken to be the
            // combo's string key.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            this.getPageCache().put(EDIT_FIELD, newValue);
            showMappingFiled();
        }
    }

    private void showMappingFiled() {
        String curBatchEditField = getCurBatchEditField();
        String valueField = getValueField(curBatchEditField);
        // Both value fields are hidden first, so only the one for the current entry stays visible
        // when the choice switches between a dimension and a date.
        this.getView().setVisible(false, preInFiled.toArray(new String[0]));
        if (StringUtils.isNotEmpty(valueField)) {
            this.getView().setVisible(true, valueField);
            Control control = this.getControl(valueField);
            if (control instanceof FieldEdit) {
                String valueFieldName = getFiledNameMap().get(curBatchEditField);
                // A null caption means the combo key is missing from the cached name map, for
                // example when the cache was never written.
                if (valueFieldName == null) {
                    throw new KDBizException(ResManager.loadKDString("未找到对应预制值字段名称。", "CentralRelationBatchSetting_4", "epm-eb-formplugin"));
                }
                ((FieldEdit) control).setCaption(new LocaleString(valueFieldName));
            }
            // For a dimension entry the key is mapped back to its dimension number, and the
            // class-type field is set to the value SysDimensionEnum gives for that number, so the
            // member field refers to that dimension's members.
            if (PRE_IN_BASE_DATA_FIELD.equals(valueField)) {
                String dimNumber = getDimToFieldMap().get(curBatchEditField);
                getModel().setValue(PRE_IN_BASE_CLASS_FIELD, SysDimensionEnum.getMemberTreemodelByNumber(dimNumber));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            returnParentData();
        }
    }

    /**
     * The parent gets the combo key, such as dim_entity or enabledate, together with the raw value
     * of whichever value field matches it.
     */
    private void returnParentData() {
        String curBatchEditField = getCurBatchEditField();
        String valueField = getValueField(curBatchEditField);
        Object value = getModel().getValue(valueField);
        Map<String, Object> data = new HashMap<>(2);
        data.put("curBatchEditField", curBatchEditField);
        data.put("value", value);
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String f7Key = event.getProperty().getName();
        if (PRE_IN_BASE_DATA_FIELD.equals(f7Key)) {
            dimMemberBeforeF7(event);
        }
    }

    /**
     * Builds a single-select member picker for the dimension behind the current combo key, using
     * the range's business model and its view, and preselecting the member already chosen.
     */
    private void dimMemberBeforeF7(BeforeF7SelectEvent event) {
        Long centralRangeId = this.getCentralRangeId();
        String curBatchEditField = this.getCurBatchEditField();
        String valueField = this.getValueField(curBatchEditField);
        String dimNumber = this.getDimToFieldMap().get(curBatchEditField);

        Map<String, Long> centralRangeDimView = centralRelationService.getCentralRangeDimView(centralRangeId);
        // The view id is null when the dimension is not in the range's view, and it is applied
        // only when IDUtils counts it as non-empty.
        Long viewId = centralRangeDimView.get(dimNumber);

        Long modelId = this.getModelId();
        Long bizModelId = centralRelationService.getCentralRangeBizModelId(centralRangeId);

        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        // Root members are not offered for selection.
        f7Param.setCanSelectRoot(false);
        f7Param.setBusModelId(bizModelId);
        if (IDUtils.isNotEmptyLong(viewId)) {
            f7Param.setViewId(viewId);
        }
        // The member already chosen is passed as the preselected id so the picker opens on it.
        DynamicObject value = (DynamicObject) getModel().getValue(valueField);
        if (value != null) {
            f7Param.setSelectId(value.getLong("id"));
        }
        NewF7Utils.openF7(event, f7Param);
    }

    public String getCurBatchEditField() {
        return (String) this.getModel().getValue(EDIT_FIELD);
    }

    /**
     * Any key with the "dim_" prefix, including numbered custom ones such as dim_userdefine1, maps
     * to the member field; the two date keys map to the date field; any other key throws.
     */
    private String getValueField(String field) {
        if (field.startsWith(PRE_DIM)) {
            return PRE_IN_BASE_DATA_FIELD;
        } else if (ENABLE_DATE.equals(field) || DISABLE_DATE.equals(field)) {
            return PRE_IN_DATE_FIELD;
        } else {
            throw new KDBizException(ResManager.loadKDString("未找到对应预制值字段。", "CentralRelationBatchSetting_5", "epm-eb-formplugin"));
        }
    }

    /**
     * Read from the "scheme" form parameter and converted with IDUtils.toLong.
     */
    public Long getSchemeId() {
        return IDUtils.toLong(this.getCustomFormParam("scheme"));
    }

    public Long getCentralRangeId() {
        return IDUtils.toLong(this.getCustomFormParam("centralRangeId"));
    }

    @Override
    public Long getModelId() {
        // Unlike the other ids, the "model" parameter is cast straight to Long, so the caller must
        // pass it as a Long.
        return (Long) this.getCustomFormParam("model");
    }
}
