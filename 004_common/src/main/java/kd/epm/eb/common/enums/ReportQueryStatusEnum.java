/*
 * Defines the report query statuses, each pairing a label key, a status number, a tab caption
 * built with a count of zero, and the name of a static formatter method. getMessage finds a
 * constant by key and calls that formatter through reflection to build the caption with a live
 * count. The other lookups map a key to its constant or number, and a number back to its key, by
 * scanning all constants.
 */
package kd.epm.eb.common.enums;

import java.lang.reflect.Method;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 报表查询状态枚举
 */
public enum ReportQueryStatusEnum {

    /**
     * Each caption is computed during class initialization with count 0. The last argument must
     * name a static method of this enum that takes a single int, because getMessage looks it up by
     * that name.
     */
    ALL("lab_all", "-1", getAllMessage(0), "getAllMessage"),
    NOTPREPARED("lab_notprepared", "0", getNotPreparedMessage(0), "getNotPreparedMessage"),
    PREPARED("lab_prepared", "7", getPreparedMessage(0), "getPreparedMessage"),
    SUBMITTED("lab_submitted", "3", getSubmittedMessage(0), "getSubmittedMessage"),
    CHECKED("lab_checked", "5", getCheckedMessage(0), "getCheckedMessage"),
    OVERDUE("lab_overdue", "6", getOverdueMessage(0), "getOverdueMessage"),
	READONLY("lab_readonly", "9", getReadOnlyMessage(0), "getReadOnlyMessage"),
    INCOMPLETE("lab_incomplete", "11", getIncomplete(0), "getIncomplete");

    private String key;

    /* 状态编号：
    -1全部、0未编制、7编制中、3已提交、5已审核、6已逾期、9只读、11审核未通过 */
    private String number;

    /**
     * Zero-count caption that getMessage returns when the reflective call fails.
     */
    private String message;

    /* 对应方法名字
    * getMessage 通过反射调用该方法，获取带数量的tab标签 */
    private String methodName;

    ReportQueryStatusEnum(String key, String number, String message, String methodName) {
        this.key = key;
        this.number = number;
        this.message = message;
        this.methodName = methodName;
    }

    public static String getAllMessage(int num) {
        // The count fills the %1 placeholder, so num 5 gives the loaded label followed by (5).
        return ResManager.loadResFormat("全部(%1)", "ReportQueryStatusEnum_0", "epm-eb-common", new Object[]{num});
    }

    public static String getNotPreparedMessage(int num) {
        return ResManager.loadResFormat("未编制(%1)", "ReportQueryStatusEnum_1", "epm-eb-common", new Object[]{num});
    }

    public static String getPreparedMessage(int num) {
        return ResManager.loadResFormat("编制中(%1)", "ReportQueryStatusEnum_2", "epm-eb-common", new Object[]{num});
    }

    public static String getSubmittedMessage(int num) {
        return ResManager.loadResFormat("已提交(%1)", "ReportQueryStatusEnum_3", "epm-eb-common", new Object[]{num});
    }

    public static String getCheckedMessage(int num) {
        return ResManager.loadResFormat("已审核(%1)", "ReportQueryStatusEnum_4", "epm-eb-common", new Object[]{num});
    }

    public static String getOverdueMessage(int num) {
        return ResManager.loadResFormat("已逾期(%1)", "ReportQueryStatusEnum_6", "epm-eb-common", new Object[]{num});
    }
    
    public static String getReadOnlyMessage(int num) {
        return ResManager.loadResFormat("只读(%1)", "ReportQueryStatusEnum_5", "epm-eb-common", new Object[]{num});
    }

    public static String getIncomplete(int num) {
        return ResManager.loadResFormat("审核未通过(%1)", "ReportQueryStatusEnum_7", "epm-eb-common", new Object[]{num});
    }
    
    public static String getMessage(String key,int num) {
    	for (ReportQueryStatusEnum s : ReportQueryStatusEnum.values()) {
            // Keys are never null, so a null key matches nothing and the method falls through to
            // the empty string.
            if (s.getKey().equals(key)) {
            	Class<ReportQueryStatusEnum> reportQueryStatusEnumClass = ReportQueryStatusEnum.class;
				try {
					// The lookup needs a parameter of type int exactly; a name with no such method
					// throws NoSuchMethodException, which the catch below handles.
					Method getReportStateMessageMethod = reportQueryStatusEnumClass.getDeclaredMethod(s.methodName, int.class);
					String msg = (String) getReportStateMessageMethod.invoke(null, num);
					return msg;
				} catch (Exception e) {
					// On failure the requested count is lost and the caption shows 0.
					return s.getMessage();
				}
            }
        }
        // Unlike the other lookups, an unknown key yields an empty string rather than null.
        return "";
    }

    public static ReportQueryStatusEnum getEnumByKey(String key) {
        for (ReportQueryStatusEnum s : ReportQueryStatusEnum.values()) {
            if (s.getKey().equals(key)) {
                return s;
            }
        }
        return null;
    }

    public static String getNumberByKey(String key) {
        for (ReportQueryStatusEnum s : ReportQueryStatusEnum.values()) {
            if (s.getKey().equals(key)) {
                return s.getNumber();
            }
        }
        return null;
    }

    /**
     * Each constant has its own number, so at most one key can match; for example, "-1" returns
     * "lab_all", and an unknown or null number returns null.
     */
    public static String getKeyByNumber(String number) {
        for (ReportQueryStatusEnum s : ReportQueryStatusEnum.values()) {
            if (s.getNumber().equals(number)) {
                return s.getKey();
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    public String getNumber() {
        return number;
    }

    public String getMessage() {
        return message;
    }

    public String getMethodName() {
        return methodName;
    }
}
