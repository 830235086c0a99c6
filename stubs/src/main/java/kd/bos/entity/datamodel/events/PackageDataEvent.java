/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel.events;

public class PackageDataEvent {

    public Object getSource() {
        return null;
    }

    public Object getRowData() {
        return null;
    }

    public void setFormatValue(String formatValue) {
    }

    public Object getFormatValue() {
        return null;
    }

    public Object getNoLinkKey() {
        return null;
    }
}
