package kd.epm.eb.ebSpread.common.variant;

/**
 * 引用类型变量，例如指向某个单元格
 *
 */
public interface IVarReferences {

	/**
	 * 获取实际数值，如果为单元格引用，则返回单元格数值
	 * 
	 * @return
	 */
	public Variant getActualValue();
}
