package kd.epm.eb.olap.api.dataSource;

public class IKDOlapServer {
}
