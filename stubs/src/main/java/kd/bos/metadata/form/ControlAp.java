/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form;

public class ControlAp<T> {

    public void setTextAlign(String textAlign) {
    }

    public void setHeight(Object height) {
    }

    public void setFontSize(int fontSize) {
    }

    public void setStyle(Object style) {
    }

    public void setWidth(Object width) {
    }

    /** Visible in every state until set ("" hides the control). */
    private String visible = "init,new,edit,view";
    public void setVisible(String visible) {
        this.visible = visible;
    }
    public Object getVisible() {
        return visible;
    }

    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The control's metadata as the client receives it. */
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> control = new java.util.LinkedHashMap<>();
        control.put("key", getKey());
        return control;
    }
}
