package kd.epm.eb.spread.command.rangedefined;

public class ButtonCell {
}
