package kd.epm.eb.formplugin.task.importAndExport;

public class TaskDispatchExportPlugin {

    public static Object getInstance(long currentTaskId, Object view) {
        // GAP: body to write
        return null;
    }
}
