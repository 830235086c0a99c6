package kd.epm.eb.business.rejectbill.constant;

public enum RejectStatusEnum {
    ;
    public static Object reject;
    public static Object handled;
}
