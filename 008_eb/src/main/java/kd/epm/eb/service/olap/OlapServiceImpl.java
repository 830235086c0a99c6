/*
 * Reads and writes cube cells for an OLAP request. Both operations open a fresh KDOlapSession on
 * the cube named by request.getCubeId(). get turns the resulting view into a cell list, while save
 * returns the session's execute result directly.
 */
package kd.epm.eb.service.olap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.dataSource.KDOlapSession;
import kd.epm.eb.olap.impl.utils.CubeManagerUtils;

/**
 * 多维数据服务：按请求所属的cube读取、保存单元格数据
 */
public class OlapServiceImpl {

    /**
     * 读取请求范围内的单元格
     */
    public List<IKDCell> get(IKDOlapRequest request) {
        IKDQueryView view = openSession(request).get(request);
        // A missing view or a null cell list yields a new empty list, so callers can iterate
        // without null checks.
        return view == null || view.getCells() == null ? new ArrayList<>() : view.getCells();
    }

    /**
     * 保存请求携带的单元格数据
     */
    public CubeDataResult save(IKDOlapRequest request) {
        return openSession(request).execute(request);
    }

    private KDOlapSession openSession(IKDOlapRequest request) {
        // A null request is rejected before any cube is loaded.
        if (request == null) {
            throw new KDBizException("olap request is null.");
        }
        // The cube is loaded again on every call; no session is kept between calls.
        return new KDOlapSession(CubeManagerUtils.loadCube(request.getCubeId(), null));
    }
}
