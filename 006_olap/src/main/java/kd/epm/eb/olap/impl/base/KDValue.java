package kd.epm.eb.olap.impl.base;

public enum KDValue {
    ;

    public static final KDValue TRUE = null;
}
