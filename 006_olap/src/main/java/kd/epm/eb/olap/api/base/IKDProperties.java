package kd.epm.eb.olap.api.base;

public class IKDProperties {
}
