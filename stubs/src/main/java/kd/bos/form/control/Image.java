/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

public class Image extends Control {

    public void setUrl(String url) {
    }
}
