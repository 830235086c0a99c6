package kd.epm.eb.formplugin.reportscheme.dto;

public class ReportPreparationSchemeAssignFilter {

    public ReportPreparationSchemeAssignFilter() {
        // GAP: body to write
    }

    public ReportPreparationSchemeAssignFilter(Long value, Long value2, Long value3, Long value4, Long value5) {
        // GAP: body to write
    }

    public Long getPeriodId() {
        // GAP: body to write
        return null;
    }

    public Long getVersionId() {
        // GAP: body to write
        return null;
    }

    public Long getDataTypeId() {
        // GAP: body to write
        return null;
    }

    public Long getSchemeId() {
        // GAP: body to write
        return null;
    }

    public Long getSchemeAssignId() {
        // GAP: body to write
        return null;
    }
}
