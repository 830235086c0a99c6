/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field;

import java.util.Map;
public class LargeTextEdit extends TextEdit {

    public void detailClick(Map<String, Object> args) {
    }

    public void setEntryKey(String entryKey) {
    }

    public void setModel(Object model) {
    }

    public void setView(Object view) {
    }

    /** The field that holds the whole text: the field of this key with "_tag" after it. */
    public String getTagFieldKey() {
        return getKey() == null ? null : getKey() + "_tag";
    }
}
