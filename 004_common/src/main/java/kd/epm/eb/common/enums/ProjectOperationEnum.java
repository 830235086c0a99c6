/*
 * Defines six preset project operations, each carrying a localized label built from a bridge, a
 * code equal to its constant name, and a string index. No lookup method is declared here, so
 * callers read the three values only through the getters.
 */
package kd.epm.eb.common.enums;

/**
 * <pre>
 *    预置操作的枚举类
 * <pre/>
 * 
 */
public enum ProjectOperationEnum {

    /**
     * Index strings do not follow declaration order: QueryBalance holds "5" and Closeable "4". The
     * resource key suffixes are numbered separately, with Closeable using ProjectOperationEnum_5,
     * so neither position nor key suffix tells the index.
     */
    Submit(getSubmit(), "Submit", "0"), Audit(getAudit(), "Audit", "1"), Auditee(getAuditee(), "Auditee", "2"), Close(getClose(), "Close", "3"), QueryBalance(getQueryBalance(), "QueryBalance", "5"), Closeable(getCloseable(), "Closeable", "4");

	private static MultiLangEnumBridge getCloseable() {
		return new MultiLangEnumBridge("反关闭", "ProjectOperationEnum_5", "epm-eb-common");
	}

	private static MultiLangEnumBridge getQueryBalance() {
		return new MultiLangEnumBridge("查询余额", "ProjectOperationEnum_4", "epm-eb-common");
	}

	private static MultiLangEnumBridge getClose() {
		return new MultiLangEnumBridge("关闭", "ProjectOperationEnum_3", "epm-eb-common");
	}

	private static MultiLangEnumBridge getAuditee() {
		return new MultiLangEnumBridge("反审核", "ProjectOperationEnum_2", "epm-eb-common");
	}

	private static MultiLangEnumBridge getAudit() {
		return new MultiLangEnumBridge("审核", "ProjectOperationEnum_1", "epm-eb-common");
	}

	private static MultiLangEnumBridge getSubmit() {
		return new MultiLangEnumBridge("提交", "ProjectOperationEnum_0", "epm-eb-common");
	}

	private MultiLangEnumBridge name = null;

    private String number = null;

    /**
     * Held as a String, unlike the int indexes of the neighbouring enums, so comparisons against
     * it must use string equality, for example "3" for Close.
     */
    private String index = null;

    ProjectOperationEnum(MultiLangEnumBridge name, String number, String index) {
        this.name = name;
        this.number = number;
        this.index = index;
    }
    public String getName() {
        return name.loadKDString();
    }
    public String getNumber() {
        return this.number;
    }


    public String getIndex() {return this.index;}

}
