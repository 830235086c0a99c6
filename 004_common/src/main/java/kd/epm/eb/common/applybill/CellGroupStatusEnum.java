package kd.epm.eb.common.applybill;

/**
 * <h3>枚举:</h3>
 * <p>单元格组的生命周期状态</p>
 *
 * @Description 申报 审批修改历史，需要跟踪单元格的生命周期状态
 */
public enum CellGroupStatusEnum {
	/**
	 * <p>未关闭</p>
	 */
	OPEN,
	/**
	 * <p>已关闭</p>
	 */
	CLOSE,
	/**
	 * <p>不存在</p>
	 */
	NONE
}
