package kd.epm.eb.olap.impl.utils;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.query.kd.param.IParamConfig;
import kd.epm.eb.olap.impl.query.param.QueryParameter;

/**
 * 优化
 */
public class OptimizeUtils {

    /**
     * Returns a fresh instance each call; the class holds no state.
     */
    public static OptimizeUtils get() {
        return new OptimizeUtils();
    }

    /**
     * 已废弃，不做任何处理
     * @param queryParameter 上下文成员
     * @param request        request
     * @param paramConfig    paramConfig
     * @param cube           CUBE
     */
    @Deprecated
    public void optimizeParam(final QueryParameter queryParameter, final IKDOlapRequest request, final IParamConfig paramConfig, final IKDCube cube) {
    }

}
