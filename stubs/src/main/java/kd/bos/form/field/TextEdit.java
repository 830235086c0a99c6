/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.dataentity.entity.LocaleString;
public class TextEdit extends FieldEdit {

    public void setKey(String key) {
        super.setKey(key);
    }

    public void setModel(Object model) {
    }

    public void setView(IFormView view) {
    }

    public void setEntryKey(String sign) {
    }

    /**
     * The caption is dropped in this stub, while the platform's control shows it as the field's
     * label.
     */
    public void setCaption(LocaleString caption) {
    }

    public void setView(Object view) {
    }

    public void setDraggable(boolean draggable) {
    }

    public void setDroppable(boolean droppable) {
    }

    public void addClickListener(Object templateDimSettingPlugin) {
    }

    public void setFieldKey(String controlKey) {
    }

    public void setVisible(Object key, boolean value) {
    }

    public String getKey() {
        return super.getKey();
    }
}
