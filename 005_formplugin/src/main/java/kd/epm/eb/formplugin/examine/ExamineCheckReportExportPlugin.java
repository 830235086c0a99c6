package kd.epm.eb.formplugin.examine;

public class ExamineCheckReportExportPlugin {

    public static Object getInstance() {
        // GAP: body to write
        return null;
    }
}
