/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** A started progress bar asks its listeners for the progress, as the client polls it (once here: the stand-in's
 * thread pools have run their tasks by then). */
public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(Object value) {
        if (value instanceof ProgresssListener) {
            listeners.add((ProgresssListener) value);
        }
    }

    public void start() {
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(new ProgressEvent(this));
        }
    }

    public void setPercent(int value, String value2) {
    }


    public void stop() {
    }
}
