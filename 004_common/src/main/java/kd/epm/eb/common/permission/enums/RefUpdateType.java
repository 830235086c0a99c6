package kd.epm.eb.common.permission.enums;

/**
 * 维表成员依赖项更新类型：
 * <p>
 * 提供三种方式：
 * <ul>
 *     <li>ONLY：只更新依赖项本身
 * 	   <li>ALLCHILD：更新依赖项以及该依赖对象下的所有直属子级
 * 	   <li>ALLPARENT：更新依赖项以及该依赖对象所有上级集合
 */
public enum RefUpdateType {

	/**
	 * 只更新依赖项本身
	 */
	ONLY,

	/**
	 * 更新依赖项以及该依赖对象下的所有直属子级
	 */
	ALLCHILD,

	/**
	 * 更新依赖项以及该依赖对象所有上级集合（向上一直递归查询）
	 */
	ALLPARENT,

}
