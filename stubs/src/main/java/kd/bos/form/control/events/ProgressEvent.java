/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** A poll of a progress bar: its listener sets the progress and its text. */
public class ProgressEvent extends EventObject {

    private int progress;
    private String text;

    public ProgressEvent(Object source) {
        super(source);
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
