package kd.epm.eb.olap.impl.calc;

public class EmptyCubeInput {
}
