/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** A started progress bar is polled by the client again and again, its listeners asked for the progress, until the form
 * stops it or closes (the start polls it after each request: the stand-in's thread pools have run their tasks by then). */
public class ProgressBar extends Control {

    /** The start's hook: a bar started is polled by the client after the request. */
    public static java.util.function.Consumer<ProgressBar> started;

    private final List<ProgresssListener> listeners = new ArrayList<>();

    private boolean polled;

    public void addProgressListener(Object listener) {
        if (listener instanceof ProgresssListener) {
            listeners.add((ProgresssListener) listener);
        }
    }

    public void start() {
        polled = true;
        if (started != null) {
            started.accept(this);
        }
    }

    /** Whether the client polls it: started and not stopped. */
    public boolean isPolled() {
        return polled;
    }

    /** A poll of the client: the listeners give the progress. */
    public void poll() {
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(new ProgressEvent(this));
        }
    }

    public void setPercent(int percent, String text) {
    }


    public void stop() {
        polled = false;
    }
}
