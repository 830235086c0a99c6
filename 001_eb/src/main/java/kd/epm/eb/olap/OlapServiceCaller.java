package kd.epm.eb.olap;

public class OlapServiceCaller implements IOlapServiceCaller {
}
