package kd.epm.eb.ebSpread.domain;

/**
 * Both implementations throw IllegalArgumentException when no dimension has been added.
 */
public interface ExtendOprt {
	/**
	 * 补全维度
	 * 行为维度: 行= 属性成员数量 * table的排列数的乘积, 列= 维度数量
	 * 列为维度:行= 维度属性的数量, 列= table的排列数的乘积
	 */
	void extendStructure();

}
