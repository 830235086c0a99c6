package kd.epm.eb.common.ebcommon.common.graph;

public class Edge<T> {

    public Edge(String value, String value2) {
        // GAP: body to write
    }
}
