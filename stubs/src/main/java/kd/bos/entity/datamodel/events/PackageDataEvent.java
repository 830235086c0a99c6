/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel.events;

public class PackageDataEvent {

    public Object getSource() {
        return null;
    }

    public kd.bos.dataentity.entity.DynamicObject getRowData() {
        return null;
    }

    private Object formatValue;
    public void setFormatValue(String formatValue) {
        this.formatValue = formatValue;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    private final java.util.List<String> noLinkKey = new java.util.ArrayList<>();

    public java.util.List<String> getNoLinkKey() {
        return noLinkKey;
    }
}
