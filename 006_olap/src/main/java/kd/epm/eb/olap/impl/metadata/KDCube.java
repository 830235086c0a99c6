package kd.epm.eb.olap.impl.metadata;

import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.metadata.IKDCube;

public class KDCube extends IKDCube {

    public KDCube() {
        // GAP: body to write
    }

    public KDCube(String value, IKDOlapServer server) {
        // GAP: body to write
    }
}
