/*
 * Builds entity data properties in code, for fields added to a form at run time. Each builder that
 * returns a property marks it dbIgnore, so its values are kept out of database storage.
 * getFieldProp maps a FieldItemType to one of four builders, passing key as the property name and
 * name as the display caption.
 */
package kd.epm.eb.common.DynamicCreate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

public class CreateItemPropHelper {

    /**
     * Only TEXT, NUMBER, COMBO and DATE are handled; any other type returns null and a null
     * itemType throws NullPointerException. A COMBO property always gets the fixed day, month and
     * year options.
     */
    public static DynamicProperty getFieldProp(String key, String name, FieldItemType itemType) {
        DynamicProperty property = null;
        switch (itemType) {
            case TEXT:
                property = createTextProp(key, name);
                break;
            case NUMBER:
                property = createDecimalProp(key, name);
                break;
            case COMBO:
                property = createComboProp(key, name);
                break;
            case DATE:
                property = createDateProp(key, name);
                break;
                default:
                    break;
        }
        return property;
    }

    public static void createEntryProp(String entryKey){
        EntryProp entryProp = new EntryProp();
    }


     public static TextProp createTextProp(String key,String name){
        TextProp textProp = new TextProp();
        textProp.setName(key);
        textProp.setDisplayName(new LocaleString(name));
        textProp.setDbIgnore(true);
        return textProp;
    }

    /**
     * Adds an empty alias and dbType 0 to the common settings, and turns zeroShow on so that zero
     * values are shown.
     */
    public static DecimalProp createDecimalProp(String key, String name){
        DecimalProp decimalProp = new DecimalProp();
        decimalProp.setName(key);
        decimalProp.setDisplayName(new LocaleString(name));
        decimalProp.setDbIgnore(true);
        decimalProp.setAlias("");
        decimalProp.setDbType(0);
        decimalProp.setZeroShow(true);
        return decimalProp;
    }

    /**
     * Sets only the property name and dbIgnore; no display caption is given.
     */
    public static BooleanProp createCheckBoxProp(String key, String name){
        BooleanProp booleanProp = new BooleanProp();
        booleanProp.setName(key);
        booleanProp.setDbIgnore(true);
        return booleanProp;
    }

    public static DateProp createDateProp(String key,String name){
        DateProp dateProp =new DateProp();
        dateProp.setName(key);
        dateProp.setDisplayName(new LocaleString(name));
        dateProp.setDbIgnore(true);
        dateProp.setAlias("");
        dateProp.setDbType(0);
        return dateProp;
    }

    /**
     * The options do not depend on key: three items whose values and captions are day, month and
     * year, with day as the default and editable set to false.
     */
    public static ComboProp createComboProp(String key,String name){
        ComboProp comboProp =new ComboProp();
        comboProp.setName(key);
        comboProp.setDisplayName(new LocaleString(name));
        comboProp.setDbIgnore(true);
        comboProp.setAlias("");
        comboProp.setDbType(0);
        List<ValueMapItem> list = new ArrayList<>(3);
        ValueMapItem v1 = new ValueMapItem(null,"day",new LocaleString("day"));
        ValueMapItem v2 = new ValueMapItem(null,"month",new LocaleString("month"));
        ValueMapItem v3 = new ValueMapItem(null,"year",new LocaleString("year"));
        list.add(v1);
        list.add(v2);
        list.add(v3);
        comboProp.setComboItems(list);
        comboProp.setDefaultValue("day");
        comboProp.setEditable(false);
        return comboProp;
    }

    public static IntegerProp createIntegerProp(String key,String name){
        IntegerProp integerProp =new IntegerProp();
        integerProp.setName(key);
        integerProp.setDisplayName(new LocaleString(name));
        integerProp.setDbIgnore(true);
        integerProp.setAlias("");
        return integerProp;
    }

    /**
     * Pairs a reference property with a LongProp named key plus "_id" that holds the referenced
     * id, so key "org" gives org and org_id. The target entity type is looked up in
     * EntityMetadataCache by refBaseDataKey on every call, and that key also becomes the base
     * entity id.
     */
    public static BasedataProp createBaseDataProp(String key,String refBaseDataKey){
        BasedataProp basedataProp = new BasedataProp();
        LongProp idprop = new LongProp();
        basedataProp.setDbIgnore(true);
        idprop.setDbIgnore(true);
        idprop.setName(key+"_id");
        basedataProp.setName(key);
        basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(refBaseDataKey));
        basedataProp.setBaseEntityId(refBaseDataKey);
        // Both the id property and its name are registered, linking the reference to its id
        // property.
        basedataProp.setRefIdProp(idprop);
        basedataProp.setRefIdPropName(idprop.getName());
        return basedataProp;
    }

}
