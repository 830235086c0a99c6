/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

public class ProgressBar extends Control {

    public void addProgressListener(Object value) {
    }

    public void start() {
    }

    public void setPercent(int value, String value2) {
    }


    public void stop() {
    }
}
