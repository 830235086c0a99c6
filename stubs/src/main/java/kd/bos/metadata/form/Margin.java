/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form;

public class Margin {

    public void setBottom(String bottom) {
    }

    public void setRight(String right) {
    }

    public void setLeft(String left) {
    }

    public void setTop(String top) {
    }
}
