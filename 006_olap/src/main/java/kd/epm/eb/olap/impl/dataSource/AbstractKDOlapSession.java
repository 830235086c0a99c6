package kd.epm.eb.olap.impl.dataSource;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.query.floatData.FloatValue;

public abstract class AbstractKDOlapSession {
    public Object log;

    public AbstractKDOlapSession() {
        // GAP: body to write
    }

    public AbstractKDOlapSession(IKDCube cube) {
        // GAP: body to write
    }

    public IKDQueryView query(IKDOlapRequest request) {
        // GAP: body to write
        return null;
    }

    public IKDQueryView query(IKDOlapRequest[] requests) {
        // GAP: body to write
        return null;
    }

    public CubeDataResult execute(IKDOlapRequest request) {
        // GAP: body to write
        return null;
    }

    public IKDQueryView get(IKDOlapRequest request) {
        // GAP: body to write
        return null;
    }

    public Map<String, List<List<FloatValue>>> floatData(IKDOlapRequest request) {
        // GAP: body to write
        return null;
    }

    public Map<MembersKey, Object[]> drill(IKDOlapRequest request) {
        // GAP: body to write
        return null;
    }

    public void checkRequest(IKDOlapRequest request) {
        // GAP: body to write
    }

    public Object getId() {
        // GAP: body to write
        return null;
    }

    public void filterMemberPermission(IKDOlapRequest request, LogStats stats) {
        // GAP: body to write
    }

    public Object getCube() {
        // GAP: body to write
        return null;
    }
}
