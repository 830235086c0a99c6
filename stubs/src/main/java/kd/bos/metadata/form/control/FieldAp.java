/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.entity.Tips;

/**
 * Keeps only the key, visibility and field here; the other setters drop their values, unlike the
 * platform class, which records them as field properties.
 */
public class FieldAp extends ControlAp<kd.bos.form.field.FieldEdit> {

    public void setName(LocaleString name) {
    }

    public void setId(String id) {
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
    }

    private Field<?> field;

    public void setField(Object textFiled) {
        this.field = (Field<?>) textFiled;
    }

    public Control createRuntimeControl() {
        return buildRuntimeControl();
    }

    /** The field's edit at run time, of the field's kind, keyed as this one. */
    public Control buildRuntimeControl() {
        Control edit = field instanceof kd.bos.metadata.entity.businessfield.MulBasedataField ? new kd.bos.form.field.MulBasedataEdit()
                : field instanceof kd.bos.metadata.entity.businessfield.BasedataField ? new kd.bos.form.field.BasedataEdit()
                : field instanceof kd.bos.metadata.entity.commonfield.ComboField ? new kd.bos.form.field.ComboEdit()
                : field instanceof kd.bos.metadata.entity.commonfield.DateField ? new kd.bos.form.field.DateEdit()
                : field instanceof kd.bos.metadata.entity.commonfield.DateTimeField ? new kd.bos.form.field.DateTimeEdit()
                : field instanceof kd.bos.metadata.entity.commonfield.DecimalField ? new kd.bos.form.field.DecimalEdit()
                : field instanceof kd.bos.metadata.entity.commonfield.IntegerField ? new kd.bos.form.field.IntegerEdit()
                : field instanceof kd.bos.metadata.entity.commonfield.TextField ? new kd.bos.form.field.TextEdit() : new kd.bos.form.field.FieldEdit();
        edit.setKey(getKey());
        return edit;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
    }

    public void setLabelDirection(String labelDirection) {
    }

    public Field<?> getField() {
        return field;
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setFieldStyle(int fieldStyle) {
    }

    public void setLabelWidth(LocaleString labelWidth) {
    }

    public void setFieldBackColor(String fieldBackColor) {
    }

    public void setQuickAddNew(boolean quickAddNew) {
    }

    public void setCtlTips(Tips tips) {
    }

    public void setVisible(String visible) {
        super.setVisible(visible);
    }

    public void setAlignSelf(String alignSelf) {
    }

    public void setLock(String lock) {
    }
}
