/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.container;

public class Container {

    public Object getKey() {
        return null;
    }

    public Object getItems() {
        return null;
    }
}
