package kd.epm.eb.spread.command.stylecontroller;

/**
 * @description : Spread样式控制接口
 */
public interface ISpreadStyleControl {

	/**
	 * 模型生成Spread模型时，进行样式控制处理
	 * @param styleControlContext Spread样式控制上下文
	 */
	default void control(SpreadStyleControlContext styleControlContext){

	}

	/**
	 * 模板应用时，进行样式控制处理
	 * @param fixSpreadStyleControlContext Spread样式控制上下文
	 */
	default void controlFix(FixSpreadStyleControlContext fixSpreadStyleControlContext){

	}
}
