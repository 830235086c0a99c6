package kd.epm.eb.common.ebcommon.spread.formula.ptg;

public class GreaterThanPtg {
}
