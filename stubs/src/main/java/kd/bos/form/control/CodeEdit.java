/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

public class CodeEdit extends Control {

    public void setText(String crossDimInfo) {
    }
}
