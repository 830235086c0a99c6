/*
 * Holds the entity keys of the RPA scheme and task-log forms, plus three enums whose getters give
 * the value that is stored: the export file extension, the log type code written to a task log's
 * logtype field, and the boolean held in a scheme's status field.
 */
package kd.epm.eb.business.rpa;

/**
 * RPA 机器人方案的常量.
 */
public class RpaConstants {

    public static final String RPA_SCHEME = "eb_rpa_scheme";

    public static final String RPA_TASK_LOG = "eb_rpa_task_log";

    /**
     * 导出的 Excel 文件类型.
     */
    public enum FileType {
        XLS("xls"),
        XLSX("xlsx");

        private final String value;

        FileType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 执行日志类型：手动导出、RPA 执行.
     */
    public enum RpaLogType {
        MANUAL("manual"),
        RPA("rpa");

        private final String value;

        RpaLogType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 方案状态.
     */
    public enum Status {
        /**
         * ENABLE maps to true. Copied schemes are saved with DISABLE's false.
         */
        ENABLE(true),
        DISABLE(false);

        private final boolean boolVal;

        Status(boolean boolVal) {
            this.boolVal = boolVal;
        }

        public boolean getBoolVal() {
            return boolVal;
        }
    }
}
