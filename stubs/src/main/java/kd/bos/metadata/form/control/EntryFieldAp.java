/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
/**
 * Keeps only freeze and visibility here; the other setters drop their values, unlike the platform
 * class.
 */
public class EntryFieldAp extends FieldAp {

    public void setLabelDirection(String labelDirection) {
    }

    public void setQuickAddNew(boolean quickAddNew) {
    }

    public void setId(String sign) {
    }

    public void setName(LocaleString name) {
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
    }

    public void setLock(String lock) {
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
    }

    public void setHyperlink(boolean hyperlink) {
    }

    public void setVisible(String visible) {
        super.setVisible(visible);
    }

    private boolean freeze;
    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public void setBackColor(String backColor) {
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setFieldTextAlign(String fieldTextAlign) {
    }

    public void setLabelWidth(LocaleString labelWidth) {
    }

    public void setAlignSelf(String alignSelf) {
    }
}
