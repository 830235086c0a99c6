/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        return null;
    }
}
