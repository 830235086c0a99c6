package kd.epm.eb.olap.api.dataSource;

import kd.epm.eb.olap.api.metadata.IOlapQuery;

public class IKDOlapRequest {

    public Object getId() {
        // GAP: body to write
        return null;
    }

    public IOlapQuery getOlapQuery() {
        // GAP: body to write
        return null;
    }

    public Object getOlapData() {
        // GAP: body to write
        return null;
    }

    public Object getCubeId() {
        // GAP: body to write
        return null;
    }

    public Object getProperties() {
        // GAP: body to write
        return null;
    }
}
