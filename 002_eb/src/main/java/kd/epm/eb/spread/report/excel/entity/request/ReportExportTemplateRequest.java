/*
 * Declares no fields or methods, so an instance carries no data.
 */
package kd.epm.eb.spread.report.excel.entity.request;

public class ReportExportTemplateRequest {
}
