/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel.events;

public class BeforeImportDataEventArgs {

    private final java.util.Map<String, Object> sourceData = new java.util.HashMap<>();

    public java.util.Map<String, Object> getSourceData() {
        return sourceData;
    }
}
