/*
 * Selects what an export produces: data, a template, or output by organization.
 */
package kd.epm.eb.spread.report.excel.constant;

public enum ReportExportTypeEnum {
    EXPORT_DATA,
    EXPORT_TEMPLATE,
    EXPORT_BY_ORG;
}
