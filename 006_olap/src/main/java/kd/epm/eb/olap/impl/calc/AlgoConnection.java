package kd.epm.eb.olap.impl.calc;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.Connection;

/**
 * An open calculation connection with what it was built from: the cube schema, the inputs by
 * name, and the members loaded per dimension.
 */
public class AlgoConnection {

    private final String xml;

    private final Map<String, Object> params;

    private final Map<String, Set<String>> connectionMemberMap;

    private final Connection connection;

    public AlgoConnection(String xml, Map<String, Object> params, Map<String, Set<String>> connectionMemberMap,
                          Connection connection) {
        this.xml = xml;
        this.params = params;
        this.connectionMemberMap = connectionMemberMap;
        this.connection = connection;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public String toString() {
        return "AlgoConnection{schema length=" + (xml == null ? 0 : xml.length()) + ", dimensions="
                + (connectionMemberMap == null ? 0 : connectionMemberMap.size()) + '}';
    }
}
