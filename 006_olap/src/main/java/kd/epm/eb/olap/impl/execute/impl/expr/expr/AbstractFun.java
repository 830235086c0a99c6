/*
 * Base for formula functions: holds a front-end funKey and requires each function to expose its
 * child expressions.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.List;

import kd.epm.eb.olap.impl.execute.face.IExpress;

/**
 * 函数抽象类
 */

public abstract class AbstractFun implements IExpress {

	/**
	 * 公式函数前端唯一标识，用于获取index
	 */
	private String funKey;

	/**
	 * Returns this for chaining.
	 */
	public AbstractFun setFunKey(String funKey) {
		this.funKey = funKey;
		return this;
	}

	public String getFunKey() {
		return funKey;
	}

	/**
	 * 获取所有子节点
	 */
	public abstract List<IExpress> getChildren();

}
