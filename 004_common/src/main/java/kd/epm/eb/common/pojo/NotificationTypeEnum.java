/*
 * Lists the three kinds of notification: error, tip and success.
 */
package kd.epm.eb.common.pojo;

/**
 * 通知类型 枚举类
 */
public enum NotificationTypeEnum {
    Error, Tip, Success
}
