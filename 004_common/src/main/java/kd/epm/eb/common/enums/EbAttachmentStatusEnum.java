/*
 * Encodes the four combinations of annotation and attachment presence as string indexes "1" to
 * "4". Display names are loaded from text resources under the epm-eb-budget project, and
 * getNameByIndex maps a stored index back to its constant.
 */
package kd.epm.eb.common.enums;

public enum EbAttachmentStatusEnum {

	/**
	 * Index order: "1" neither, "2" both, "3" annotation only, "4" attachment only.
	 */
	NO_ANNOTATION_NO_ATTACHMENT (getNO_ANNOTATION_NO_ATTACHMENT (), "1"),
	HAS_ANNOTATION_HAS_ATTACHMENT (getHAS_ANNOTATION_HAS_ATTACHMENT (), "2"),
	HAS_ANNOTATION_NO_ATTACHMENT (getHAS_ANNOTATION_NO_ATTACHMENT (), "3"),
	NO_ANNOTATION_HAS_ATTACHMENT (getNO_ANNOTATION_HAS_ATTACHMENT (), "4");

	private MultiLangEnumBridge name;
	private String index;

	EbAttachmentStatusEnum(MultiLangEnumBridge name, String index) {
		this.name = name;
		this.index = index;
	}

	private static MultiLangEnumBridge getNO_ANNOTATION_NO_ATTACHMENT() {
		return new MultiLangEnumBridge("无附注、附件", "AbstractMultiReportPlugin_113", "epm-eb-budget");
	}

	private static MultiLangEnumBridge getHAS_ANNOTATION_HAS_ATTACHMENT() {
		return new MultiLangEnumBridge("有附注、附件", "AbstractMultiReportPlugin_112", "epm-eb-budget");
	}

	private static MultiLangEnumBridge getHAS_ANNOTATION_NO_ATTACHMENT() {
		return new MultiLangEnumBridge("有附注", "AbstractMultiReportPlugin_111", "epm-eb-budget");
	}

	private static MultiLangEnumBridge getNO_ANNOTATION_HAS_ATTACHMENT() {
		return new MultiLangEnumBridge("有附件", "AbstractMultiReportPlugin_110", "epm-eb-budget");
	}
	
	public String getName() {
		return this.name.loadKDString();
	}

	public String getIndex() {
		return index;
	}
	
	/**
	 * Returns the constant itself, not its text. An unknown or null index, such as "5", throws a
	 * RuntimeException with the index appended.
	 */
	public static EbAttachmentStatusEnum getNameByIndex(String index) {
		for (EbAttachmentStatusEnum e : values()) {
			if (e.getIndex().equals(index)) {
				return e;
			}
		}
		throw new RuntimeException("EbAttachmentStatusEnum error index:" + index);
	}

}
