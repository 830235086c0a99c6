/*
 * Builds form-designer metadata in code: field definitions for text, decimal, combo, date, base
 * data and check box values, plus the display elements that show them (field, label, button, entry
 * and flex panel). Most builders set id and key to the same string, so a display element and its
 * field line up under one key. The four-argument getFieldAp joins the two halves, creating the
 * element and attaching the field that getField picks for a FieldItemType.
 */
package kd.epm.eb.common.DynamicCreate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.epm.eb.common.Pair;

public class CreateItemApHelper {

    public static TextField createTextFiled(String key) {
        TextField textField = new TextField();
        textField.setId(key);
        textField.setKey(key);
        return textField;
    }

    public static DecimalField createNumFiled(String key) {
        DecimalField decimalField = new DecimalField();
        decimalField.setId(key);
        decimalField.setKey(key);
        return decimalField;
    }

    /**
     * Displays the referenced record by its "name" property; no referenced entity type is set
     * here.
     */
    public static BasedataField createBaseDataFiled(String key) {
        BasedataField basedataField = new BasedataField();
        basedataField.setKey(key);
        basedataField.setId(key);
        basedataField.setDisplayProp("name");
        return basedataField;
    }

    /**
     * Each Pair becomes one ComboItem with p2 wrapped as the caption and p1 as the value, numbered
     * by list order from 0; for [(a, A), (b, B)] that gives seq 0 with value a and caption A, then
     * seq 1 with value b and caption B. A null or empty list leaves the field with no added items.
     */
    public static ComboField createComboFiled(String key, List<Pair<String, String>> itemList) {
        ComboField comboStarusField = createComboFiled(key);
        if (itemList != null && itemList.size() > 0) {
            List<ComboItem> comboItems = new ArrayList<>(itemList.size());
            int seq = 0;
            for (Pair<String, String> item : itemList) {
                comboItems.add(new ComboItem(seq, new LocaleString(item.p2), item.p1));
                seq += 1;
            }
            comboStarusField.getItems().addAll(comboItems);
        }
        return comboStarusField;
    }

    public static ComboField createComboFiled(String key) {
        ComboField comboField = new ComboField();
        comboField.setId(key);
        comboField.setKey(key);
        return comboField;
    }

    public static DateField createDateFiled(String key) {
        DateField dateTimeField = new DateField();
        dateTimeField.setId(key);
        dateTimeField.setKey(key);
        return dateTimeField;
    }

    public static CheckBoxField createCheckBoxField(String key) {
        CheckBoxField checkBoxField = new CheckBoxField();
        checkBoxField.setId(key);
        checkBoxField.setKey(key);
        return checkBoxField;
    }

    /**
     * Creates an EntryFieldAp when isEntryField is true, else a FieldAp, and gives it the caption,
     * key and id; update events are switched on so that value changes on this element fire them.
     */
    public static FieldAp getFieldAp(String key, String name,boolean isEntryField) {
        ControlAp ap ;
        if(isEntryField){
            ap = new EntryFieldAp();
        }else {
            ap = new FieldAp();
        }
        ((FieldAp)ap).setName(new LocaleString(name));
        ((FieldAp)ap).setKey(key);
        ((FieldAp)ap).setId(key);
        ((FieldAp)ap).setFireUpdEvt(true);
        return (FieldAp)ap;
    }


    /**
     * Element and field share the same key; for a type getField has no case for, such as BUTTON,
     * the field set here is null.
     */
    public static FieldAp getFieldAp(String key, String name,boolean isEntryField, FieldItemType fieldItemType) {
        FieldAp fieldAp = getFieldAp(key,name,isEntryField);
        Field field = getField(key,fieldItemType);
        fieldAp.setField(field);
        return fieldAp;
    }


    /**
     * Combo fields come back with no items here; the two-argument createComboFiled is the one that
     * adds options.
     */
    public static Field getField(String key,FieldItemType itemType){
        Field field = null;
        // A null itemType throws NullPointerException here, and BUTTON falls to default, so the
        // result is null.
        switch (itemType){
            case TEXT:
                field = createTextFiled(key);
                break;
            case NUMBER:
                field = createNumFiled(key);
                break;
            case COMBO:
                field = createComboFiled(key);
                break;
            case DATE:
                field = createDateFiled(key);
                break;
            case BASEDATA:
                field = createBaseDataFiled(key);
                break;
            case CHECKBO:
                field = createCheckBoxField(key);
                break;
                default:
                    break;
        }
        return field;
    }

    /**
     * Sets only the key, not the id, unlike the field and button builders.
     */
    public static LabelAp createLableAp(String key,String text){
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(text));
        return labelAp;
    }

    public static ButtonAp createButtonAp(String key,String name){
        ButtonAp buttonAp = new ButtonAp();
        buttonAp.setId(key);
        buttonAp.setKey(key);
        buttonAp.setName(new LocaleString(name));
        return buttonAp;
    }

    public static EntryAp createEntryAp(String entityKey){
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entityKey);
        // Allows 10000 rows per page, so entries up to that size are not split across pages.
        entryAp.setPageRow(10000);
        return entryAp;
    }

    public static FlexPanelAp createFlexPanelAp(String key){
        FlexPanelAp flexPanel = new FlexPanelAp();
        flexPanel.setKey(key);
        return flexPanel;
    }



}
