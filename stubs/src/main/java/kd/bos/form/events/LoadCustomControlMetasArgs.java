/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

public class LoadCustomControlMetasArgs {

    private Object source;
    private final java.util.List<java.util.Map<String, Object>> items = new java.util.ArrayList<>();

    public LoadCustomControlMetasArgs() {
    }

    public LoadCustomControlMetasArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public java.util.List<java.util.Map<String, Object>> getItems() {
        return items;
    }
}
