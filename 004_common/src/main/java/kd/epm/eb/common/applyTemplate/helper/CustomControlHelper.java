/*
 * Builds form metadata at run time for dynamically added fields: entry-grid columns with their
 * Field, entry grids, flex panels, field appearances and the matching data properties for text,
 * boolean and base-data values. createEntryFieldAp picks the field kind from a FieldTypeEnum and
 * delegates to the createDynamic* factories, and createDynamicFieldProp does the same for
 * properties. The text, boolean and base-data properties built here are marked dbIgnore. The
 * helper holds no state and has a private constructor, so callers use only its static methods.
 */
package kd.epm.eb.common.applyTemplate.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 动态构建表单控件与字段属性
 */
public class CustomControlHelper {

    private CustomControlHelper() {
    }

    /**
     * Returns an entry column whose appearance carries the lock "new,view" unless the type clears
     * it. TextField gets a TextField and keeps the lock. Boolean and BaseDataField rebuild the
     * appearance without the lock and attach a checkbox or base-data field. Any other type returns
     * the locked appearance with no Field attached.
     */
    public static EntryFieldAp createEntryFieldAp(String fieldKey, String fieldName, FieldTypeEnum fieldTypeEnum) {
        Map<String, String> propMap = new HashMap<>(16);
        // createDynamicEntryFieldAp reads this entry and passes it to setLock.
        propMap.put("lock", "new,view");
        EntryFieldAp entryFieldAp = createDynamicEntryFieldAp(fieldKey, fieldName, propMap);
        switch (fieldTypeEnum) {
            case Boolean:
                // With "lock" removed, the map lookup returns null, so createDynamicEntryFieldAp
                // skips setLock. The locked appearance built before the switch is discarded and
                // replaced.
                propMap.remove("lock");
                entryFieldAp = createDynamicEntryFieldAp(fieldKey, fieldName, propMap);
                entryFieldAp.setLabelDirection("true");
                CheckBoxField dynamicCheckBoxField = createDynamicCheckBoxField(fieldKey, fieldName);
                entryFieldAp.setField((Field) dynamicCheckBoxField);
                break;

            case TextField:
                TextField textField = createDynamicTextField(fieldKey, fieldName);
                entryFieldAp.setField((Field) textField);
                break;

            case BaseDataField:
                propMap.remove("lock");
                entryFieldAp = createDynamicEntryFieldAp(fieldKey, fieldName, propMap);
                // Quick add-new is turned off on the column, and detail viewing on the field, for
                // base-data columns.
                entryFieldAp.setQuickAddNew(false);
                BasedataField basedataField = createDynamicBasedataField(fieldKey, fieldName);
                basedataField.setViewDetail(false);
                entryFieldAp.setField((Field) basedataField);
                break;

            default:
                break;
        }

        return entryFieldAp;
    }


    /**
     * The field is must-input and uses fieldKey as both key and id, the same id
     * createDynamicEntryFieldAp gives the column appearance.
     */
    public static BasedataField createDynamicBasedataField(String fieldKey, String fieldName) {
        BasedataField field = new BasedataField();
        field.setMustInput(true);
        field.setKey(fieldKey);
        field.setId(fieldKey);
        field.setName(new LocaleString(fieldName));
        return field;
    }

    public static CheckBoxField createDynamicCheckBoxField(String fieldKey, String fieldName) {
        CheckBoxField checkBoxField = new CheckBoxField();
        checkBoxField.setKey(fieldKey);
        checkBoxField.setName(new LocaleString(fieldName));
        checkBoxField.setShowStyle(2);
        return checkBoxField;
    }

    /**
     * Builds an entry grid that shows 50 rows per page.
     */
    public static EntryAp createDynamicEntryAp(String entryKey) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entryKey);
        entryAp.setPageRow(50);
        entryAp.setOrderAndFilter(1);
        return entryAp;
    }

    public static FlexPanelAp createDynamicFlexPanelAp(String panelKey) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(panelKey);
        return flexPanelAp;
    }


    /**
     * 动态新增FieldAp
     *
     * @param fieldKey
     * @param fieldName
     * @param propMap
     * @return
     */
    public static FieldAp createDynamicFieldAp(String fieldKey, String fieldName, Map<String, String> propMap) {
        // Sets only key, name and update-event firing; propMap is not consulted here, unlike the
        // entry-column variant.
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(fieldKey);
        fieldAp.setName(new LocaleString(fieldName));

        fieldAp.setFireUpdEvt(true);
        return fieldAp;
    }

    /**
     * 动态新增 EntryFieldAp
     *
     * @param fieldKey
     * @param fieldName
     * @param propMap
     * @return
     */
    public static EntryFieldAp createDynamicEntryFieldAp(String fieldKey, String fieldName, Map<String, String> propMap) {
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setKey(fieldKey);
        entryFieldAp.setId(fieldKey);
        entryFieldAp.setName(new LocaleString(fieldName));

        entryFieldAp.setFireUpdEvt(true);
        //字段锁定状态
        String lock = propMap.get("lock");
        // The lock is applied only when the map holds a non-empty value; otherwise the appearance
        // keeps its default lock setting.
        if (StringUtils.isNotEmpty(lock)) {
            entryFieldAp.setLock(lock);
        }

        return entryFieldAp;
    }

    /**
     * 动态新增TextField
     *
     * @param fieldKey
     * @param fieldName
     * @return
     */
    public static TextField createDynamicTextField(String fieldKey, String fieldName) {
        TextField textField = new TextField();
        textField.setKey(fieldKey);
        textField.setName(new LocaleString(fieldName));
        return textField;
    }

    /**
     * 动态新增TextField 属性
     *
     * @param propName
     * @param displayName
     * @return
     */
    public static TextProp createDynamicTextProp(String propName, String displayName) {
        TextProp textProp = new TextProp();
        textProp.setName(propName);
        textProp.setDisplayName(new LocaleString(displayName));
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        return textProp;
    }

    /**
     * 动态新增BooleanProp 属性
     *
     * @param propName
     * @param displayName
     * @return
     */
    public static BooleanProp createDynamicBooleanProp(String propName, String displayName) {
        BooleanProp booleanProp = new BooleanProp();
        booleanProp.setName(propName);
        booleanProp.setDisplayName(new LocaleString(displayName));
        booleanProp.setDbIgnore(true);
        return booleanProp;
    }

    /**
     * 构建字段属性
     * @param propName
     * @param displayName
     * @param fieldTypeEnum
     * @return
     */
    public static FieldProp createDynamicFieldProp(String propName, String displayName,
                                                   FieldTypeEnum fieldTypeEnum) {
        // Starts as a plain FieldProp. Boolean and TextField replace it with a dbIgnore boolean or
        // text property. Any other type, BaseDataField included, returns the plain FieldProp;
        // base-data properties come from createDynamicBaseDataProp instead.
        FieldProp fieldProp = new FieldProp();
        switch (fieldTypeEnum) {
            case Boolean:
                fieldProp = CustomControlHelper.createDynamicBooleanProp(propName, displayName);
                break;

            case TextField:
                fieldProp = CustomControlHelper.createDynamicTextProp(propName, displayName);
                break;

            default:
                break;
        }
        return fieldProp;
    }


    /**
     * 创建基础资料属性
     *
     * @param key
     * @param refBaseDataKey
     * @return
     */
    public static BasedataProp createDynamicBaseDataProp(String key, String refBaseDataKey) {
        //基础资料 属性
        BasedataProp basedataProp = new BasedataProp();
        // The companion LongProp holds the referenced record's id under key + "_id". For example,
        // key "dept" gives "dept_id", and that name is registered as the ref-id property below.
        LongProp idProp = new LongProp();
        basedataProp.setDbIgnore(true);
        idProp.setDbIgnore(true);
        //设置动态基础资料id属性名
        idProp.setName(key + "_id");
        basedataProp.setName(key);
        // The complex type is looked up in EntityMetadataCache by refBaseDataKey, and the same key
        // is stored as the base entity id.
        basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(refBaseDataKey));
        basedataProp.setBaseEntityId(refBaseDataKey);

        basedataProp.setRefIdProp(idProp);
        basedataProp.setRefIdPropName(idProp.getName());
        return basedataProp;
    }

}
