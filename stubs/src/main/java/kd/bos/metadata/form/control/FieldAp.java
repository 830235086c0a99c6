/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.entity.Tips;

public class FieldAp extends ControlAp<kd.bos.form.field.FieldEdit> {

    public void setName(LocaleString name) {
    }

    public void setId(String id) {
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
    }

    public void setField(Object textFiled) {
    }

    public Control createRuntimeControl() {
        return buildRuntimeControl();
    }

    /** The field's control as the host builds it at run time: an edit of its key. */
    public Control buildRuntimeControl() {
        kd.bos.form.field.FieldEdit edit = new kd.bos.form.field.FieldEdit();
        edit.setKey(getKey());
        return edit;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
    }

    public void setLabelDirection(String labelDirection) {
    }

    public Field<?> getField() {
        return null;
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
    }

    public void setAlignSelf(String alignSelf) {
    }

    public void setLock(String lock) {
    }
}
