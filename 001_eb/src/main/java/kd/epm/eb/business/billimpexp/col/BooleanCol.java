package kd.epm.eb.business.billimpexp.col;

public class BooleanCol {
}
