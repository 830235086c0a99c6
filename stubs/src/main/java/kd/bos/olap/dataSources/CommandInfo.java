/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.Map;

public class CommandInfo {

    public Map<String, String> getExtProperties() {
        return null;
    }

    public void setExtProperties(Map extendProps) {
    }
}
