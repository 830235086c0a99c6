/*
 * Creates runtime form controls that bind to data fields by key. getItemControl picks a builder by
 * FieldItemType, then attaches the given form view and data model and, for field editors, the
 * entry key, so one call yields a control wired to the current form. The builders it reaches leave
 * view and model binding to that final step.
 */
package kd.epm.eb.common.DynamicCreate;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;

public class CreateItemCtrlHelper {

    public static TextEdit createTextItemCtrl(String controlKey){
        TextEdit textEdit = new TextEdit();
        textEdit.setKey(controlKey);
        return textEdit;
    }

    /**
     * Beyond the key and field key, marks the editor as a flat field, sets summary to 1 and flags
     * the value as sensitive.
     */
    public static DecimalEdit createNumItemCtrl(String controlKey){
        DecimalEdit decimaledit = new DecimalEdit();
        decimaledit.setKey(controlKey);
        decimaledit.setFlatField(true);
        decimaledit.setFieldKey(controlKey);
        decimaledit.setSummary(1);
        decimaledit.setSensitiveInfo(true);
        return decimaledit;
    }

    public static IntegerEdit createIntItemCtrl(String controlKey){
        IntegerEdit integerEdit = new IntegerEdit();
        integerEdit.setKey(controlKey);
        return integerEdit;
    }

    public static BasedataEdit createBaseDataItemCtrl(String controlKey){
        BasedataEdit bsEdit = new BasedataEdit();
        bsEdit.setKey(controlKey);
        bsEdit.setFieldKey(controlKey);
        return bsEdit;
    }

    public static ComboEdit createComboItemCtrl(String controlKey){
        ComboEdit comboEdit = new ComboEdit();
        comboEdit.setKey(controlKey);
        comboEdit.setFieldKey(controlKey);
        return comboEdit;
    }

    public static DateEdit createDateItemCtrl(String controlKey){
        DateEdit dateEdit =new DateEdit();
        dateEdit.setKey(controlKey);
        dateEdit.setFieldKey(controlKey);
        return dateEdit;
    }

    public static void createEntityItemCtrl(String controlKey){

    }


    /**
     * Binds view and model at creation, unlike the other builders, which get them from
     * getItemControl; the result is a generic FieldEdit, not a type-specific editor.
     */
    public static FieldEdit createCheckBoxItemCtrl(String controlKey, IFormView formView, IDataModel dataModel){
        FieldEdit field = new FieldEdit();
        field.setKey(controlKey);
        field.setFieldKey(controlKey);
        field.setView(formView);
        field.setModel(dataModel);
        return field;
    }


    /**
     * Types without a builder in the switch leave control null, and null is returned without any
     * binding; a null itemType throws NullPointerException at the switch.
     */
    public static Control  getItemControl(String key,String entryKey, IFormView formView, IDataModel dataModel,FieldItemType itemType){
        Control control = null;
        switch (itemType){
            case TEXT:
                control = createTextItemCtrl(key);
                break;
            case NUMBER:
                control = createNumItemCtrl(key);
                break;
            case BASEDATA:
                control = createBaseDataItemCtrl(key);
                break;
            case COMBO:
                control = createComboItemCtrl(key);
                break;
            case DATE:
                control = createDateItemCtrl(key);
                break;
            case CHECKBO:
                break;
            case BUTTON:
                control = createButtonItemCtrl(key);
                break;
                default:
                    break;
        }
        if(control != null){
            control.setModel(dataModel);
            control.setView(formView);
            // Only FieldEdit subclasses take an entry key, so a Button ignores entryKey, and a
            // null entryKey skips this binding.
            if(entryKey != null && control instanceof  FieldEdit ){
                ((FieldEdit)control).setEntryKey(entryKey);
            }
        }
        return control;
    }
    
    /**
     * Sets only the key; view and model are attached when it is reached through getItemControl.
     */
    public static Button createButtonItemCtrl(String key){
         Button button = new Button();
         button.setKey(key);
         return button;
    }

}
