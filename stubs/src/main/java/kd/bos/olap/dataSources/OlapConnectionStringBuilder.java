/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.LinkedHashMap;
import java.util.Map;

/** "Key=Value;..." connection text: Provider, Data Source, Initial Catalog (the cube), Timeout. */
public class OlapConnectionStringBuilder {

    private final Map<String, String> parts = new LinkedHashMap<>();

    public OlapConnectionStringBuilder() {
    }

    public OlapConnectionStringBuilder(Object connectionString) {
        if (connectionString != null) {
            for (String p : String.valueOf(connectionString).split(";")) {
                int eq = p.indexOf('=');
                if (eq > 0) {
                    parts.put(p.substring(0, eq).trim(), p.substring(eq + 1).trim());
                }
            }
        }
    }

    public void setProvider(String provider) {
        parts.put("Provider", provider);
    }

    public void setDataSource(String dataSource) {
        parts.put("Data Source", dataSource);
    }

    public String getDataSource() {
        return parts.get("Data Source");
    }

    public void setTimeout(int timeout) {
        parts.put("Timeout", String.valueOf(timeout));
    }

    public void setInitialCatalog(String cubeNumber) {
        parts.put("Initial Catalog", cubeNumber);
    }

    public String getInitialCatalog() {
        return parts.get("Initial Catalog");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : parts.entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        return sb.toString();
    }
}
