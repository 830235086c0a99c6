package kd.epm.eb.olap.impl.query.param;

public class QueryParameter {
}
