/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.HashMap;
import java.util.Map;

public class CommandInfo {

    private Map<String, String> extProperties = new HashMap<>();

    public Map<String, String> getExtProperties() {
        return extProperties;
    }

    @SuppressWarnings("unchecked")
    public void setExtProperties(Map extProperties) {
        this.extProperties = extProperties;
    }
}
