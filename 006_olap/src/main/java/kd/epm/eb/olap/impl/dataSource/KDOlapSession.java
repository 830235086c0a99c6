/*
 * Runs OLAP requests against the session's cube. Queries and reads go through KDDataQueryAgent
 * after the request's query part passes check() and member permissions are filtered. Writes go
 * through CubeDataAgent after the data part passes check(). query, get and execute each run
 * checkRequest first, record steps in a LogStats and write it to the log in a finally block, so a
 * log line appears even on failure. The multi-request query merges the cell lists of several views
 * into one.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.query.IKDQueryView;
import kd.epm.eb.olap.impl.data.CubeDataAgent;
import kd.epm.eb.olap.impl.data.CubeDataResult;
import kd.epm.eb.olap.impl.query.floatData.FloatValue;
import kd.epm.eb.olap.impl.query.queryData.KDDataQueryAgent;

public class  KDOlapSession extends AbstractKDOlapSession {

    private static final long serialVersionUID = 8114918014108349380L;

    public KDOlapSession(IKDCube cube) {
        super(cube);
    }

    /**
     * Returns null when the query part fails check(). Permission filtering must run before the
     * agent call because it narrows the request the agent reads. Any Throwable is logged and
     * rethrown unchanged.
     */
    @Override
    public IKDQueryView query(IKDOlapRequest request) {
        checkRequest(request);
        LogStats stats = new LogStats("budget-olap-log : ");//request-log
        stats.addInfo("begin-query. sessionId = " + getId() + "; requestId = " + request.getId());

        IKDQueryView view = null;
        try {
            if (request.getOlapQuery().check()) {
                //成员过滤
                filterMemberPermission(request, stats);
                //执行
                view = KDDataQueryAgent.get(stats).query(getCube(), request);
            }
        } catch (Throwable ex) {
            log.error("budget-olap-log : ", ex);//request-log
            throw ex;//内部使用都抛错，然后外部处理
        } finally {
            stats.addInfo("end-query");
            log.info(stats.toString());
        }
        return view;
    }

    @Override
    public IKDQueryView query(IKDOlapRequest[] requests) {
        if (requests == null || requests.length == 0) return null;
        IKDQueryView view = null;
        try {
            if (requests.length == 1) return query(requests[0]);
            for (IKDOlapRequest request : requests) {
                if (view == null) view = query(request);//先执行第一个
                else {
                    IKDQueryView _tmpView = query(request);
                    if (_tmpView != null) view.getCells().addAll(_tmpView.getCells());
                }
            }
            return view;
        } catch (Throwable ex) {
            log.error("budget-olap-log : ", ex);
            throw ex;//内部抛错
        }
    }

    @Override
    public CubeDataResult execute(IKDOlapRequest request) {
        checkRequest(request);
        LogStats stats = new LogStats("budget-data-log : ");
        stats.addInfo("begin-execute. sessionId = " + getId() + "; requestId = " + request.getId());

        CubeDataResult result = null;
        try {
            if (request.getOlapData().check()) {
                result = CubeDataAgent.get().save(getCube(), request);
                stats.add("end-updateData");
            }
        } finally {
            stats.addInfo("end-execute");
            log.info(stats.toString());
        }
        return result;
    }

    @Override
    public IKDQueryView get(IKDOlapRequest request) {
        checkRequest(request);
        LogStats stats = new LogStats("budget-olap-log : ");
        stats.addInfo("begin-getData. sessionId = " + getId() + "; requestId = " + request.getId());

        IKDQueryView view = null;
        try {
            if (request.getOlapQuery().check()) {
                //成员过滤
                filterMemberPermission(request, stats);
                //执行
                view = KDDataQueryAgent.get(stats).get(getCube(), request);
            }
        } catch (Throwable ex) {
            log.error("budget-olap-log : ", ex);
            throw ex;
        } finally {
            stats.addInfo("end-getData");
            log.info(stats.toString());
        }
        return view;
    }

    @Override
    public Map<String, List<List<FloatValue>>> floatData(IKDOlapRequest request) {
        return new HashMap<>();//TODO 暂空
    }

    @Override
    public Map<MembersKey, Object[]> drill(IKDOlapRequest request) {
        return null;
    }
}
