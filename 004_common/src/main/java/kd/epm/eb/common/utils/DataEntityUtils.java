/*
 * Adds fields to an already built form at run time. Each add method builds the property metadata
 * and attaches it either to the main entity type or, when the target container is an entry grid,
 * to that entry's row type. It then puts a matching edit control into the container, bound to the
 * given model and view. Two reflective helpers support this: one pulls a property back out of a
 * type's private _properties collection, found by walking the class hierarchy, and one calls the
 * private setUnmodifiable method with false before the multi-select path adds properties.
 * Reflection failures in both helpers are swallowed, so the add methods carry on without reporting
 * them.
 */
package kd.epm.eb.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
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
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.util.ReflectionUtils;

public class DataEntityUtils {

    /**
     * 移除数据实体中的属性项元数据
     * @param type
     * @param prop
     */
    public static void removeMaimEntityInvalidataPropItem(DynamicObjectType type, DynamicProperty prop) {
        // The collection is reached through the private _properties field, looked up on the
        // runtime class or its superclasses. If no class in the chain declares it, the method
        // returns with the type unchanged.
        Field field = getClassField(type.getClass(), "_properties");
        if (field == null) {
            return;
        }
        ReflectionUtils.makeAccessible(field);
        try {
            // Removal acts on the live collection held by the type, so the property is gone from
            // later getProperties() views. An access failure is caught below and leaves the type
            // as it was.
            DynamicPropertyCollection properties = (DynamicPropertyCollection)field.get(type);
            properties.remove(prop);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // 反射失败时忽略
        }
    }

    /**
     * Searches the declared fields of clazz, then recurses into superclasses up to Object,
     * returning the field with exactly this name from the nearest class that declares one, or
     * null.
     */
    private static Field getClassField(Class<?> clazz, String fieldName) {
        Field field = null;
        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            if (fieldName.equals(f.getName())) {
                field = f;
            }
        }
        if (field == null && clazz != Object.class) {
            field = getClassField(clazz.getSuperclass(), fieldName);
        }
        return field;
    }

    /**
     * 为主实体添加基础资料字段
     * @param targContainer
     * @param targetEntity
     * @param f7key
     * @param basedataEntity
     * @param model
     * @param view
     */
    public static void addBasedataF7ToMainEntity(Container targContainer, MainEntityType targetEntity, String f7key, String basedataEntity, IDataModel model, IFormView view) {
        // The basedata property takes f7key as its name, shows the referenced record's name and
        // uses its number as the number property.
        BasedataProp basedataProp = new BasedataProp();
        basedataProp.setName(f7key);
        basedataProp.setBaseEntityId(basedataEntity);
        basedataProp.setDisplayProp("name");
        basedataProp.setNumberProp("number");

        // Companion id property, e.g. f7key "org" gives "org_id". It is marked dbIgnore and linked
        // below as the reference id property, so the selected record's id is kept beside the
        // basedata value.
        LongProp idprop = new LongProp();
        idprop.setName(f7key + "_id");
        idprop.setDbIgnore(true);

        basedataProp.setRefIdProp(idprop);
        basedataProp.setRefIdPropName(idprop.getName());

        // The property is first added to the entity and given the referenced entity's type, then
        // removed again from the entity's property collection by reflection. The branch below
        // decides where it finally lives.
        targetEntity.addProperty(basedataProp);
        basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(basedataEntity));

        removeMaimEntityInvalidataPropItem(targetEntity, basedataProp);

        // For an entry grid, the grid key must name an EntryProp of targetEntity or the cast
        // fails. Both the basedata and id properties then go into that entry's row type instead of
        // the main entity.
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                .addProperty(basedataProp);
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                .addProperty(idprop);
        } else {
            targetEntity.addProperty(basedataProp);
            targetEntity.addProperty(idprop);
        }

        // Key and field key both equal f7key, so the control binds to the property just added.
        BasedataEdit bsEdit = new BasedataEdit();
        bsEdit.setKey(f7key);
        bsEdit.setFieldKey(f7key);
        bsEdit.setModel(model);
        bsEdit.setView(view);
        bsEdit.setDisplayProp("name");
        targContainer.getItems().add(bsEdit);
    }

    /**
     * 为主实体添加多选基础资料字段
     * @param targContainer 添加字段的容器
     * @param targetEntity 目标实体
     * @param f7key 字段key
     * @param basedataEntity 字段绑定的实体
     * @param model
     * @param view
     */
    public static void addMultiBasedataF7ToMainEntity(Container targContainer, MainEntityType targetEntity, String f7key, String basedataEntity,IDataModel model, IFormView view) {
        // The row type of the multi-select field copies the referenced entity's alias. A blank
        // alias makes it dbIgnore with an empty route key; a non-blank alias keeps it storable and
        // reuses the entity's route key.
        DynamicObjectType originalType = EntityMetadataCache.getDataEntityType(basedataEntity);
        DynamicObjectType multiSelcType = new DynamicObjectType(f7key);
        multiSelcType.setAlias(originalType.getAlias());
        multiSelcType.setDbIgnore(kd.bos.dataentity.utils.StringUtils.isBlank(originalType.getAlias()));//虚拟字段
        multiSelcType.setDBRouteKey(kd.bos.dataentity.utils.StringUtils.isNotBlank(originalType.getAlias()) ? originalType.getDBRouteKey() : "");
        multiSelcType.setExtendName(basedataEntity);
        registerProperties(multiSelcType,basedataEntity);
        MulBasedataProp basedataProp = new MulBasedataProp(f7key, multiSelcType);
        basedataProp.setName(f7key);
        basedataProp.setBaseEntityId(basedataEntity);
        basedataProp.setDisplayProp("name");
        //解除实体及其父实体的不可修改状态
        DataEntityUtils.makeUnmodifiable(targetEntity);
        if(targetEntity.getParent()!=null) {
            DataEntityUtils.makeUnmodifiable(targetEntity.getParent());
        }
        targetEntity.addProperty(basedataProp);

        // As in the single-select method, the property is added, pulled back out of the
        // collection, and then attached by the branch below; no separate id property is added
        // here.
        removeMaimEntityInvalidataPropItem(targetEntity, basedataProp);

        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                    .addProperty(basedataProp);
        } else {
            targetEntity.addProperty(basedataProp);
        }

        MulBasedataEdit bsEdit = new MulBasedataEdit();
        bsEdit.setKey(f7key);
        bsEdit.setFieldKey(f7key);
        bsEdit.setDisplayProp("name");
        bsEdit.setModel(model);
        bsEdit.setView(view);
        targContainer.getItems().add(bsEdit);
    }


    /**
     * Gives a multi-select row type its columns: a primary key pkid with alias Fpkid, and a
     * basedata property fbasedataid whose value is resolved through fbasedataid_id. Both share
     * alias FBasedataId, but the basedata property is dbIgnore, so only the id property is
     * storable; display shows name and number.
     */
    public static void registerProperties(DynamicObjectType type,String basedataEntity) {
        //type中添加主键及基础资料属性
        String pkName = "pkid";
        DynamicSimpleProperty pkProp = new LongProp();
        pkProp.setName(pkName);
        pkProp.setPrimaryKey(true);
        pkProp.setAlias("F" + pkName);
        type.registerSimpleProperty(pkProp);

        BasedataProp baseProp = new BasedataProp();
        baseProp.setBaseEntityId(basedataEntity);
        baseProp.setAlias("FBasedataId");
        baseProp.setName("fbasedataid");
        baseProp.setDbIgnore(true);
        baseProp.setComplexType(EntityMetadataCache.getDataEntityType(basedataEntity));
        baseProp.setDisplayProp("name,number");

        LongProp idprop = new LongProp();
        idprop.setName("fbasedataid_id");
        idprop.setAlias("FBasedataId");

        baseProp.setRefIdProp(idprop);
        baseProp.setRefIdPropName(idprop.getName());

        type.addProperty(baseProp);
        type.addProperty(idprop);
    }

    /**
     * Looks up the private setUnmodifiable(boolean) declared on DynamicObjectType and invokes it
     * with false, which lets later addProperty calls change dt. If dt is not a DynamicObjectType
     * or reflection fails, the exception is dropped and dt keeps its state.
     */
    public static void makeUnmodifiable(IDataEntityType dt) {
        try {
            Method setUnmodifiable = DynamicObjectType.class.getDeclaredMethod("setUnmodifiable",
                    boolean.class);
            ReflectionUtils.makeAccessible(setUnmodifiable);
            setUnmodifiable.invoke(dt, Boolean.FALSE);
        } catch (Exception e) {
            // 反射失败时忽略
        }
    }

    /**
     * 为主实体添加文本字段
     * @param targContainer
     * @param targetEntity
     * @param fieldKey
     * @param model
     * @param view
     */
    public static void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta, String fieldKey, IDataModel model, IFormView view) {
        // The text property is always added to the main entity; for an entry grid it is also added
        // to the entry's row type, with no reflective removal in between.
        TextProp fieldprop = new TextProp();
        fieldprop.setName(fieldKey);
        targetEntity.addProperty(fieldprop);

        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                .addProperty(fieldprop);
        }

        // The layout item uses fieldKey as both key and display name. Its TextField is registered
        // in entityMeta before buildRuntimeControl turns the pair into the runtime control that is
        // added to the container.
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
}
