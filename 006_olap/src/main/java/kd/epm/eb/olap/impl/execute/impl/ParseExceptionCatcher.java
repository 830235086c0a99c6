/*
 * Holds the localized messages raised while parsing rule and formula expressions. The throw
 * methods build a message through ResManager and throw it at once as a ParseException. The load
 * methods only return the text, so the caller decides when and how to report it. Each localized
 * message is looked up by a resource key in the epm-eb-olap project, with the Chinese literal as
 * the fallback text. The class holds no state, so its static methods can be called in any order.
 */
package kd.epm.eb.olap.impl.execute.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class ParseExceptionCatcher {
	
	
	/**
	 * Declared void but never returns normally: it always throws, here for a relation function
	 * used outside SumRange.
	 */
	public static void throwException1(){
		throw new ParseException(ResManager.
				loadKDString("关系函数必须嵌套在SumRange函数中使用",
						"ParseExceptionCatcher_1", "epm-eb-olap", new Object[0]));
	}
	
	/**
	 * loadResFormat fills %1 and %2 by position from the array, which lists dimNumber before
	 * parentDimNumber, the reverse of the parameter order. For example, dimNumber "Entity" and
	 * parentDimNumber "Account" give current dimension (Entity) and parent dimension (Account).
	 */
	public static void throwException2(String parentDimNumber,String dimNumber){
		String fmt = ResManager.
				loadResFormat("关系函数嵌套时，维度必须与父函数相同。当前函数维度(%1),父函数维度(%2),",
						"ParseExceptionCatcher_3", "epm-eb-olap", new Object[]{dimNumber,parentDimNumber});
		throw new ParseException(fmt);
	}
	
	
	/**
	 * Thrown when the member range given by the main-dimension member conflicts with the dimension
	 * named in the relation function. throwListException raises the same conflict for List.
	 */
	public static void throwException3(){
		throw new ParseException(ResManager.
				loadKDString("主维度成员指定的成员范围与关系函数中指定的维度有冲突",
						"ParseExceptionCatcher_2", "epm-eb-olap", new Object[0]));
	}
	
	public static void throwException4(){
		throw new ParseException(ResManager.
				loadKDString("当前规则中科目成员所在数据集中不包含关系函数中指定的维度",
						"ParseExceptionCatcher_4", "epm-eb-olap", new Object[0]));
	}
	
	/**
	 * Not localized: the message is plain concatenation, so className "Foo" gives "unsupported
	 * function type:Foo", and a null className gives "unsupported function type:null" under Java
	 * string concatenation.
	 */
	public static void throwParseUtils1(String className){
		throw new ParseException("unsupported function type:"+className);
	}

	/**
	 * Returns the text rather than throwing, so the caller picks the exception or validation
	 * result that carries it.
	 */
	public static String loadNoLink(){
		return ResManager
				.loadKDString("关系函数不能跨数据集", "ParseExceptionCatcher_6", "epm-eb-olap", new Object[0]);

	}
	public static String loadNotDataSetString(){
		return ResManager
				.loadKDString("函数不能跨数据集", "ParseExceptionCatcher_10", "epm-eb-olap", new Object[0]);

	}
	public static String loadNotPeriodOffset(){
		return ResManager
				.loadKDString("SumRange函数不能与期间偏移变量共同使用", "ParseExceptionCatcher_5", "epm-eb-olap", new Object[0]);

	}
	public static String loadSumParam1Error(){
		return ResManager
				.loadKDString("SumRange函数第一个参数必须是成员", "ParseExceptionCatcher_11", "epm-eb-olap", new Object[0]);

	}
	public static String loadSumParam2Error(){
		return ResManager
				.loadKDString("SumRange函数第二个参数必须是关系函数", "ParseExceptionCatcher_12", "epm-eb-olap", new Object[0]);

	}
	public static String loadAttributeParam2Error(){
		return ResManager
				.loadKDString("Attribute函数第二个参数必须返回集合", "ParseExceptionCatcher_13", "epm-eb-olap", new Object[0]);

	}
	public static String loadParentParam2Error(){
		return ResManager
				.loadKDString("Parent函数第二个参数必须返回成员", "ParseExceptionCatcher_14", "epm-eb-olap", new Object[0]);

	}
	public static  String loadRelativeParam2Error(){
		return ResManager
				.loadKDString("Relative函数第二个参数必须返回集合", "ParseExceptionCatcher_15", "epm-eb-olap", new Object[0]);

	}
	public static String loadSiblingParam2Error(){
		return ResManager
				.loadKDString("Sibling函数第二个参数必须返回成员", "ParseExceptionCatcher_16", "epm-eb-olap", new Object[0]);

	}
	/**
	 * The ABS, Month, AVGRange and AVGRangeS messages report a bad argument without saying which
	 * one; the numbered variants further down name the position.
	 */
	public static String loadAbsError(){
		return ResManager.loadKDString("ABS函数参数不正确", "ParseExceptionCatcher_19", "epm-eb-olap", new Object[0]);
	}
	public static String loadMonthError(){
		return ResManager.loadKDString("Month函数参数不正确", "ParseExceptionCatcher_51", "epm-eb-olap", new Object[0]);
	}
	public static String loadAVGRangeError(){
		return ResManager.loadKDString("AVGRange函数参数不正确", "ParseExceptionCatcher_20", "epm-eb-olap", new Object[0]);
	}
	public static String loadAVGRangeSError(){
		return ResManager.loadKDString("AVGRangeS函数参数不正确", "ParseExceptionCatcher_21", "epm-eb-olap", new Object[0]);
	}
	/**
	 * Max and Min accept either a member or a number, unlike the Range variants, whose first
	 * argument must be a member and whose second must be a relation function.
	 */
	public static String loadMaxParam2Error(){
		return ResManager
				.loadKDString("Max函数的参数必须是成员或者数值", "ParseExceptionCatcher_22", "epm-eb-olap", new Object[0]);

	}
	public static String loadMaxRangeParam1Error(){
		return ResManager
				.loadKDString("MaxRange函数第一个参数必须是成员", "ParseExceptionCatcher_23", "epm-eb-olap", new Object[0]);

	}
	public static String loadMaxRangeParam2Error(){
		return ResManager
				.loadKDString("MaxRange函数第二个参数必须是关系函数", "ParseExceptionCatcher_24", "epm-eb-olap", new Object[0]);

	}
	public static String loadMinParam2Error(){
		return ResManager
				.loadKDString("Min函数的参数必须是成员或者数值", "ParseExceptionCatcher_25", "epm-eb-olap", new Object[0]);

	}
	public static String loadMinRangeParam1Error(){
		return ResManager
				.loadKDString("MinRange函数第一个参数必须是成员", "ParseExceptionCatcher_26", "epm-eb-olap", new Object[0]);

	}
	public static String loadMinRangeParam2Error(){
		return ResManager
				.loadKDString("MinRange函数第二个参数必须是关系函数", "ParseExceptionCatcher_27", "epm-eb-olap", new Object[0]);

	}
	public static String loadListError(){
		return ResManager
				.loadKDString("List函数参数不正确", "ParseExceptionCatcher_28", "epm-eb-olap", new Object[0]);

	}
	public static void throwListException(){
		throw new ParseException(ResManager.
				loadKDString("List中主维度成员指定的成员范围与关系函数中指定的维度有冲突",
						"ParseExceptionCatcher_29", "epm-eb-olap", new Object[0]));
	}
	
	public static String loadListParam2Error(){
		return ResManager
				.loadKDString("List函数第二个参数必须返回成员", "ParseExceptionCatcher_30", "epm-eb-olap", new Object[0]);

	}
	public static String loadDateParamError(){
		return ResManager
				.loadKDString("Date函数参数不正确", "ParseExceptionCatcher_30", "epm-eb-olap", new Object[0]);

	}
	
	/**
	 * The general form of throwException1, raised for a relation function placed outside any range
	 * function rather than only outside SumRange.
	 */
	public static void throwRangeException(){
		throw new ParseException(ResManager.
				loadKDString("关系函数必须嵌套在范围函数中使用",
						"ParseExceptionCatcher_31", "epm-eb-olap", new Object[0]));
	}
	
	public static String loadAVGRangeS1Error(){
		return ResManager
				.loadKDString("AVGRangeS函数第一个参数必须是成员或者数值", "ParseExceptionCatcher_32", "epm-eb-olap", new Object[0]);

	}
	public static String loadAVGRangeS2Error(){
		return ResManager
				.loadKDString("AVGRangeS函数第二个参数必须返回集合", "ParseExceptionCatcher_33", "epm-eb-olap", new Object[0]);

	}
	public static String loadAVGRange1Error(){
		return ResManager
				.loadKDString("AVGRange函数第一个参数必须是成员或者数值", "ParseExceptionCatcher_34", "epm-eb-olap", new Object[0]);

	}
	public static String loadAVGRange2Error(){
		return ResManager
				.loadKDString("AVGRange函数第二个参数必须返回集合", "ParseExceptionCatcher_35", "epm-eb-olap", new Object[0]);

	}
	/**
	 * IRR and NPV share keys 37 to 39 with one template per argument position; only the ToolEnum
	 * constant name substituted for %1 differs, so editing one of these translations changes the
	 * message for both functions.
	 */
	public static String loadIRR1Error(){
		return ResManager
				.loadResFormat("%1函数第一个参数必须是成员", "ParseExceptionCatcher_37", "epm-eb-olap", new Object[]{ToolEnum.IRR.name()});

	}
	public static String loadIRR2Error(){
		return ResManager
				.loadResFormat("%1函数第二个参数必须返回集合", "ParseExceptionCatcher_38", "epm-eb-olap", new Object[]{ToolEnum.IRR.name()});

	}
	public static String loadIRR3Error(){
		return ResManager
				.loadResFormat("%1函数第三个参数必须是数值", "ParseExceptionCatcher_39", "epm-eb-olap", new Object[]{ToolEnum.IRR.name()});

	}
	public static String loadNPV1Error(){
		return ResManager
				.loadResFormat("%1函数第一个参数必须是成员", "ParseExceptionCatcher_37", "epm-eb-olap", new Object[]{ToolEnum.NPV.name()});

	}
	public static String loadNPV2Error(){
		return ResManager
				.loadResFormat("%1函数第二个参数必须返回集合", "ParseExceptionCatcher_38", "epm-eb-olap", new Object[]{ToolEnum.NPV.name()});

	}
	/**
	 * Same third-argument template as loadIRR3Error, filled with the NPV name.
	 */
	public static String loadNPV3Error(){
		return ResManager
				.loadResFormat("%1函数第三个参数必须是数值", "ParseExceptionCatcher_39", "epm-eb-olap", new Object[]{ToolEnum.NPV.name()});

	}
}
