package kd.epm.eb.common.dataSet;

public class BusinessModel {
}
