package kd.epm.eb.olap.impl.execute.impl.expr.panel;

public class ExprPanelType {
    public static Object String;
}
