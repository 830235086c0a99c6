package kd.epm.eb.olap;

import java.util.List;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 多维数据服务调用：查询、取数、累加保存
 */
public interface IOlapServiceCaller {

    /**
     * 查询（按请求的查询条件）
     * @param request
     * @return
     */
    List<IKDCell> query(IKDOlapRequest request);

    /**
     * 取数（按请求的成员组合）
     * @param request
     * @return
     */
    List<IKDCell> get(IKDOlapRequest request);

    /**
     * 累加保存：值加到已存的值上
     * @param request
     */
    void saveByAdd(IKDOlapRequest request);
}
