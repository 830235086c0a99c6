/*
 * Adds fields to a form's runtime entity metadata and UI while the form runs. Each add method
 * builds a property (basedata, multi-basedata, combo or text) and attaches it to the main entity
 * type, and also to that entry's row type when the container is an entry grid. It then creates a
 * matching edit control bound to the given model and view and appends it to the container.
 * Reflection helpers reach into DynamicObjectType: getClassField finds a private field anywhere up
 * the class chain, removeMaimEntityInvalidataPropItem drops a property from the internal
 * _properties collection, and makeUnmodifiable calls the private setUnmodifiable with false.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;

public class DataEntityUtils {

    /**
     * Looks the entity up in the metadata cache and returns true only when its property collection
     * holds an entry under the given key.
     */
    public static boolean checkExistInherentAttribute(String entity, String properityNum) {
        DataEntityPropertyCollection dy = EntityMetadataCache.getDataEntityType(entity).getProperties();
        return dy.get(properityNum) != null;
    }

    /**
     * Reads the private _properties field of the type, found through getClassField so it may be
     * declared on a superclass, and removes prop from it. If the field is not found the method
     * returns without change, and access errors are swallowed, so the caller gets no signal in
     * either case.
     */
    public static void removeMaimEntityInvalidataPropItem(DynamicObjectType type, DynamicProperty prop) {
        // 移除失效的字段 "_properties"
        Field field = getClassField(type.getClass(), "_properties");
        if (field == null) {
            return;
        }
        ReflectionUtils.makeAccessible(field);
        try {
            DynamicPropertyCollection properties = (DynamicPropertyCollection) field.get(type);
            properties.remove(prop);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // do nothing
        }
    }

    public static Field getClassField(Class<?> clazz, String fieldName) {
        Field field = null;
        // getDeclaredFields returns only fields declared on this exact class and not inherited
        // ones, which is why the search recurses upward below.
        Field[] fields = clazz.getDeclaredFields(); //获取对象中的所有属性值域数组
        for (Field f : fields) {
            if (fieldName.equals(f.getName())) {
                field = f;
                break;
            }
        }
        // Recursion stops at Object, so a name found on no class in the chain yields null.
        if (field == null && clazz != Object.class) {
            field = getClassField(clazz.getSuperclass(), fieldName);
        }
        return field;
    }

    /**
     * Builds a basedata property named f7key with a companion long id property named f7key plus
     * _id, attaches both to the entity or to the entry row type, and adds a BasedataEdit with the
     * same key to the container. For example, f7key org gives properties org and org_id.
     */
    public static void addBasedataF7ToMainEntity(Container targContainer, MainEntityType targetEntity,
                                                 String f7key, String basedataEntity, IDataModel model, IFormView view) {

        //容器内字段附加基础资料字段
        // 添加基础资料字段, id字段和数据字段
        BasedataProp basedataProp = new BasedataProp();
        basedataProp.setName(f7key);
        basedataProp.setBaseEntityId(basedataEntity);
        basedataProp.setDisplayProp("name");
        basedataProp.setNumberProp("number");

        LongProp idprop = new LongProp();
        idprop.setName(f7key + "_id"); //ID字段统一采用_id作为后缀
        // For forms opened under the BGMD application, the id property is flagged to be ignored by
        // the database layer.
        if (ApplicationTypeEnum.BGMD.getAppnum().equals(view.getFormShowParameter().getAppId())) {
            idprop.setDbIgnore(true);
        }
        basedataProp.setRefIdProp(idprop);
        basedataProp.setRefIdPropName(idprop.getName());

        // 设置complexType
        targetEntity.addProperty(basedataProp);
        // The referenced entity's type comes from the metadata cache. The property is then taken
        // out of the entity's internal _properties collection again before it is placed below.
        basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(basedataEntity));
        removeMaimEntityInvalidataPropItem(targetEntity, basedataProp);

        // The entry property is looked up by the container's key. A key with no property on the
        // entity gives a NullPointerException, and a non-entry property gives a
        // ClassCastException.
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(basedataProp);
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(idprop);
        } else {
            //实体子集附加基础资料字段
            targetEntity.addProperty(basedataProp);
            targetEntity.addProperty(idprop);
        }

        // Key and field key both equal f7key, so the control binds to the property added above and
        // shows its name.
        BasedataEdit bsEdit = new BasedataEdit();
        bsEdit.setKey(f7key);
        bsEdit.setFieldKey(f7key);
        bsEdit.setModel(model);
        bsEdit.setView(view);
        bsEdit.setDisplayProp("name");
        targContainer.getItems().add(bsEdit);

    }

    /**
     * Adds a combo property with the given items to the entity, and to the entry row type for a
     * grid. It registers a ComboField in entityMetadata and builds the runtime control from a
     * FieldAp wrapping that field. comboKey serves as property name, field key, control key and
     * caption.
     */
    public static void addComboToMainEntity(Container targContainer, MainEntityType targetEntity, String comboKey,
                                            List<ValueMapItem> valueMapItemList, EntityMetadata entityMetadata, IDataModel model, IFormView view) {
        // 添加ComboProp
        ComboProp comboProp = new ComboProp();
        comboProp.setName(comboKey);
        comboProp.setComboItems(valueMapItemList);

        targetEntity.addProperty(comboProp);
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(comboProp);
        }

        FieldAp fieldAp = new FieldAp();
        fieldAp.setName(new LocaleString(comboKey));
        fieldAp.setKey(comboKey);
        ComboField comboField = new ComboField();
        comboField.setKey(comboKey);
        comboField.setEntityMetadata(entityMetadata);
        entityMetadata.getItems().add(comboField);
        fieldAp.setField(comboField);
        Control control = fieldAp.createRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
    }


    /**
     * Builds a row type named f7key for the selected values, fills it through registerProperties
     * and wraps it in a MulBasedataProp that references basedataEntity.
     */
    public static void addMultiBasedataF7ToMainEntity(Container targContainer, MainEntityType targetEntity, String f7key,
                                                      String basedataEntity, IDataModel model, IFormView view) {

        DynamicObjectType originalType = EntityMetadataCache.getDataEntityType(basedataEntity);

        DynamicObjectType multiSelcType = new DynamicObjectType(f7key);
        multiSelcType.setAlias(originalType.getAlias());
        // When the referenced entity has no table alias, the row type is flagged to be ignored by
        // the database layer and gets an empty route key. Otherwise it takes the referenced
        // entity's route key, and it copies that entity's alias in both cases.
        multiSelcType.setDbIgnore(StringUtils.isBlank(originalType.getAlias()));
        multiSelcType.setDBRouteKey(StringUtils.isNotBlank(originalType.getAlias()) ? originalType.getDBRouteKey() : "");
        multiSelcType.setExtendName(basedataEntity);

        registerProperties(multiSelcType, basedataEntity);
        MulBasedataProp basedataProp = new MulBasedataProp(f7key, multiSelcType);
        basedataProp.setName(f7key);
        basedataProp.setBaseEntityId(basedataEntity);
        basedataProp.setDisplayProp("name");

        // The entity, and for a detail entity also its parent, is made modifiable through
        // reflection before any property is added to it.
        makeUnmodifiable(targetEntity);
        if (targetEntity.getParent() != null) { //明细 实体 挂在父实体上面
            makeUnmodifiable(targetEntity.getParent());
        }

        //实体附加字段
        targetEntity.addProperty(basedataProp);
        // As in the single basedata helper, the property is removed from the internal _properties
        // collection before it is placed on the grid row type or the entity.
        removeMaimEntityInvalidataPropItem(targetEntity, basedataProp);
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(basedataProp);
        } else {
            //实体子集附加基础资料字段
            targetEntity.addProperty(basedataProp);
        }

        //页面附加字段
        MulBasedataEdit bsEdit = new MulBasedataEdit();
        bsEdit.setKey(f7key);
        bsEdit.setFieldKey(f7key);
        bsEdit.setDisplayProp("name");
        bsEdit.setModel(model);
        bsEdit.setView(view);
        targContainer.getItems().add(bsEdit);

    }

    /**
     * Invokes the private DynamicObjectType.setUnmodifiable with false by reflection. Any failure
     * is swallowed and leaves the type as it was, for example a missing method or a dt that is not
     * a DynamicObjectType.
     */
    private static void makeUnmodifiable(IDataEntityType dt) {
        try {
            Method setUnmodifiable = DynamicObjectType.class.getDeclaredMethod("setUnmodifiable", Boolean.TYPE);
            ReflectionUtils.makeAccessible(setUnmodifiable);
            setUnmodifiable.invoke(dt, Boolean.FALSE);
        } catch (Exception e) {

        }
    }

    /**
     * Gives the multi-select row type three columns: a long primary key pkid, a basedata reference
     * fbasedataid pointing at basedataEntity, and that reference's long id property
     * fbasedataid_id.
     */
    public static void registerProperties(DynamicObjectType type, String basedataEntity) {

        String pkName = "pkid";
        DynamicSimpleProperty pkProp = new LongProp();
        pkProp.setName(pkName);
        pkProp.setPrimaryKey(true);
        // The alias is F followed by the name, so the key column alias is Fpkid.
        pkProp.setAlias("F" + pkName);
        type.registerSimpleProperty(pkProp); //当前type主键

        BasedataProp baseProp = new BasedataProp();
        baseProp.setBaseEntityId(basedataEntity);
        baseProp.setAlias("FBasedataId");
        baseProp.setName("fbasedataid");
        baseProp.setDbIgnore(true);
        baseProp.setComplexType(EntityMetadataCache.getDataEntityType(basedataEntity));
        baseProp.setDisplayProp("name,number");

        LongProp idprop = new LongProp();
        String idpropName = baseProp.getName() + "_id";
        idprop.setName(idpropName);
        // The id property takes over the alias FBasedataId, while the basedata property carrying
        // the same alias was flagged to be ignored by the database layer above.
        idprop.setAlias(baseProp.getAlias());
        baseProp.setRefIdProp(idprop);
        baseProp.setRefIdPropName(idprop.getName());
        type.addProperty(baseProp);

        type.addProperty(idprop);


    }


    /**
     * Follows the same steps as the combo helper for a plain text property: property on the entity
     * and, for a grid, on the row type, then a TextField in entityMeta, then a runtime control
     * built from a FieldAp and appended to the container.
     */
    public static void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta,
                                                String fieldKey, IDataModel model, IFormView view) {
        //添加数据字段
        TextProp fieldprop = new TextProp();
        fieldprop.setName(fieldKey);

        //实体附加字段
        targetEntity.addProperty(fieldprop);

        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(fieldprop);
        }

        FieldAp field = new FieldAp();
        field.setName(new LocaleString(fieldKey));
        field.setKey(fieldKey);

        TextField textFiled = new TextField();
        textFiled.setKey(fieldKey);
        textFiled.setEntityMetadata(entityMeta);
        entityMeta.getItems().add(textFiled);

        field.setField(textFiled);
        Control control = field.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
    }

    /*
     * 成员表是否包含共享字段
     */
    public static boolean isIncludeShareField(String dimEntityNum) {
        // Only the process and currency member tree entity numbers return false. Every other value
        // returns true, null included.
        if ("epm_processmembertree".equals(dimEntityNum) || "epm_currencymembertree".equals(dimEntityNum)) {
            return false;
        }
        return true;
    }


    //创建F7控件构造
    public interface IComponentMoreSetting<T> {
        public void setting(T f7);
    }

    /**
     * Builds a BasedataEdit keyed and bound to ctrlKey that displays the name. The filter is
     * applied only when it is non-null. The callback runs last, so its settings override the
     * defaults set here.
     */
    public static BasedataEdit createF7Component(String ctrlKey, IDataModel model, IFormView view,
                                                 QFilter qfilter, IComponentMoreSetting<BasedataEdit> f7) {
        BasedataEdit bsEdit = new BasedataEdit();
        bsEdit.setKey(ctrlKey);
        bsEdit.setModel(model);
        bsEdit.setView(view);
        bsEdit.setFieldKey(ctrlKey);
        bsEdit.setDisplayProp("name");
        if (qfilter != null) {
            bsEdit.setQFilter(qfilter);
        }
        if (f7 != null) {
            f7.setting(bsEdit);
        }
        return bsEdit;
    }


    /**
     * Callback receiving a field handle together with its runtime control and its entry field
     * appearance definition.
     */
    public static interface IRegisterFieldHandle {
        void handleField(IFieldHandle fieldHandle, Control ctrl, EntryFieldAp ctrlDefine);
    }

}
