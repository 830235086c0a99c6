/*
 * Selects whether an import handles a single report or a batch.
 */
package kd.epm.eb.spread.report.excel.constant;

public enum ReportImportTypeEnum {
    IMPORT_SINGLE,
    IMPORT_BATCH;
}
