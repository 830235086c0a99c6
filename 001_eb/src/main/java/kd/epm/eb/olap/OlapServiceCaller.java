/*
 * Runs query, get and add-save requests against the cube named in each request. Every call loads
 * that cube and opens a new session, and the instance holds no state between calls.
 */
package kd.epm.eb.olap;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.data.CubeDataAgent;
import kd.epm.eb.olap.impl.dataSource.KDOlapSession;
import kd.epm.eb.olap.impl.utils.CubeManagerUtils;

/**
 * 多维数据服务调用：每次请求在请求的cube（体系）上开一个会话执行
 */
public class OlapServiceCaller implements IOlapServiceCaller {

    /**
     * The cube is loaded again for each call. Nothing is reused across requests.
     */
    private KDOlapSession getSession(IKDOlapRequest request) {
        return new KDOlapSession(CubeManagerUtils.loadCube(request.getCubeId(), null));
    }

    /**
     * Returns an empty list when the query check fails or nothing is found.
     */
    @Override
    public List<IKDCell> query(IKDOlapRequest request) {
        // A null view or null cell list becomes an empty mutable list. Otherwise the view's own
        // list is returned.
        IKDQueryView view = getSession(request).query(request);
        return view == null || view.getCells() == null ? new ArrayList<>(0) : view.getCells();
    }

    @Override
    public List<IKDCell> get(IKDOlapRequest request) {
        IKDQueryView view = getSession(request).get(request);
        return view == null || view.getCells() == null ? new ArrayList<>(0) : view.getCells();
    }

    @Override
    public void saveByAdd(IKDOlapRequest request) {
        // Writes the add-save flag into the caller's request properties before executing. The
        // request keeps that flag afterward if it is reused.
        request.getProperties().setPropertyValue(CubeDataAgent.SAVE_BY_ADD, KDValue.valueOf(Boolean.TRUE.toString()));
        getSession(request).execute(request);
    }
}
