package kd.epm.eb.common.ebcommon.common.graph;

public class ListDGraph {
}
