/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.form;

public class ContainerAp<T> extends ControlAp<T> {

    private final java.util.List<ControlAp<?>> items = new java.util.ArrayList<>();

    public java.util.List<ControlAp<?>> getItems() {
        return items;
    }

    /** The control at run time: a container holding its items' controls. */
    public Object buildRuntimeControl() {
        return build(new kd.bos.form.container.Container());
    }

    /** The container given, keyed as this one, holding its items' run-time controls. */
    protected kd.bos.form.container.Container build(kd.bos.form.container.Container container) {
        container.setKey(getKey());
        for (ControlAp<?> item : items) {
            Object control = item instanceof ContainerAp ? ((ContainerAp<?>) item).buildRuntimeControl()
                    : item instanceof kd.bos.metadata.form.control.FieldAp ? ((kd.bos.metadata.form.control.FieldAp) item).buildRuntimeControl()
                    : item instanceof kd.bos.metadata.form.control.ButtonAp ? ((kd.bos.metadata.form.control.ButtonAp) item).buildRuntimeControl() : null;
            if (control == null) {
                control = new kd.bos.form.control.Control();
                ((kd.bos.form.control.Control) control).setKey(item.getKey());
            }
            container.getItems().add((kd.bos.form.control.Control) control);
        }
        return container;
    }
}
