/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

public class RichTextEditor extends Control {

    private String text;

    public void setText(Object text) {
        this.text = text == null ? null : String.valueOf(text);
    }

    public String getText() {
        return text;
    }
}
