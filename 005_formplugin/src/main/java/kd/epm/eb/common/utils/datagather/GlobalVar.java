package kd.epm.eb.common.utils.datagather;

public class GlobalVar {
    public static Object splitSize;
    public static Object fetch;
}
