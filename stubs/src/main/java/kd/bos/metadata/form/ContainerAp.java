/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form;

public class ContainerAp<T> extends ControlAp<T> {

    private final java.util.List<ControlAp<?>> items = new java.util.ArrayList<>();

    public java.util.List<ControlAp<?>> getItems() {
        return items;
    }
}
