package kd.epm.eb.olap.impl.utils.check;

public class CheckDimension {
}
