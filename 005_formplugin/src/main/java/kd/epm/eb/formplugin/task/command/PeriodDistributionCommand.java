package kd.epm.eb.formplugin.task.command;

public class PeriodDistributionCommand {

    public PeriodDistributionCommand() {
        // GAP: body to write
    }

    public PeriodDistributionCommand(PeriodDistributionCommand.TypeEnum average) {
        // GAP: body to write
    }

    public void execute(Object value) {
        // GAP: body to write
    }

    public enum TypeEnum {
        ;
        public static PeriodDistributionCommand.TypeEnum average;
        public static PeriodDistributionCommand.TypeEnum rate;
    }

}
