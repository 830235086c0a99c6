package kd.epm.eb.business.expr;

public class Type {
    public static Object Boolean;
    public static Type Number;
    public static Type All;
    public static Object String;
}
