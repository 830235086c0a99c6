package kd.epm.eb.formplugin.task.command;

public class BgExamineReportCommand {

    public BgExamineReportCommand() {
        // GAP: body to write
    }

    public BgExamineReportCommand(String itemKey) {
        // GAP: body to write
    }

    public void execute(Object value) {
        // GAP: body to write
    }
}
