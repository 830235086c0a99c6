/*
 * Holds where an internal-company floating area sits: its base point row and column, the company
 * member's offset from that base point, the expansion direction, the dynamic range and the member
 * whose area contains it. All values are set once in the constructor and only read through
 * getters.
 */
package kd.epm.eb.budget.formplugin.report.model;

public class FloatReportInternalCompanyInfo {

    /**
     * 基点行
     */
    private Integer row;

    /**
     * 基点列
     */
    private Integer col;

    /**
     *   从左向右填列时，公司成员相对于基点列的偏移值。从上向下填列时，公司成员相对于基点行的偏移值
     */
    private Integer offset;

    /**
     * 伸缩方向。
     */
    private Integer direct;

    /**
     * 公司伸缩区域
     */
    private String dynamicRange;
    /**
     * 包含此区域的成员
     */
	private String memberNumber;

	public Integer getRow() {
		return row;
	}

	public Integer getCol() {
		return col;
	}

	public Integer getOffset() {
		return offset;
	}

	public Integer getDirect() {
		return direct;
	}

	public String getDynamicRange() {
		return dynamicRange;
	}

	public String getMemberNumber() {
		return memberNumber;
	}

	public FloatReportInternalCompanyInfo(Integer row, Integer col, Integer offset, Integer direct, String dynamicRange, String memberNumber) {
		this.row = row;
		this.col = col;
		this.offset = offset;
		this.direct = direct;
		this.dynamicRange = dynamicRange;
		this.memberNumber = memberNumber;
	}
}
