package kd.epm.eb.olap.impl.query.floatData;

public class FloatValue {
}
