/*
 * Serializable wrapper for the list of per-dimension row sort settings; the list is stored and
 * returned as given, with no copy and no default, so it is null until set.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.io.Serializable;
import java.util.List;

public class RowSortInfoDto implements Serializable {

    private static final long serialVersionUID = 4065313195834366420L;
    private List<FixReportSortDiminfoDto> fixReportSortDiminfoDtos;

    public List<FixReportSortDiminfoDto> getFixReportSortDiminfoDtos() {
        return fixReportSortDiminfoDtos;
    }

    public void setFixReportSortDiminfoDtos(
        List<FixReportSortDiminfoDto> fixReportSortDiminfoDtos) {
        this.fixReportSortDiminfoDtos = fixReportSortDiminfoDtos;
    }
}
