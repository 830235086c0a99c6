/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form;

public class Border {

    public void setTop(String top) {
    }

    public void setRight(String right) {
    }

    public void setBottom(String bottom) {
    }

    public void setLeft(String left) {
    }
}
