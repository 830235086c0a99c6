package kd.epm.eb.olap.impl.calc;

import java.util.Map;
import kd.bos.algo.olap.Connection;

public class AlgoConnection {

    public AlgoConnection() {
        // GAP: body to write
    }

    public AlgoConnection(String xml, Map map, Map connectionMemberMap, Connection connection) {
        // GAP: body to write
    }

    public Object getParams() {
        // GAP: body to write
        return null;
    }

    public Connection getConnection() {
        // GAP: body to write
        return null;
    }
}
