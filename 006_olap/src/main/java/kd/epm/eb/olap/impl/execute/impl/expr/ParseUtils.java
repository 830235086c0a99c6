/*
 * Shared helpers for the formula parser: character classification for the tokenizer, error
 * raising, reading the dimension number from dimension-bound functions, return-type assertions
 * used by doCheck, and building backquoted member paths.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AttributeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ListFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.ParentFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.RelativeFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.SiblingFun;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 对公式解析的工具方法
 */
public class ParseUtils {


    /**
     * 中文转半角
     * 
     * @param look .
     * @return .
     */
    public static char toDBC(char look) {
        // Delegates to the common ParseUtils.toDBC, where the conversion rules live.
        return kd.epm.eb.common.utils.ParseUtils.toDBC(look);
    }


    /**
     * 默认的预期错误
     */
    public static void expected(String errStr) {
        // Never returns normally; the message is the fixed prefix followed by errStr.
        throw new ParseException(" cannot Parse, sorry : " + errStr);
    }

    /**
     * The comma is classed as an operation, so isOperation also matches the argument separator.
     */
    private static final char OPERATIONS[] = {
	    '+',
	    '-',
	    '*',
	    '/',
	    '=',
	    '<',
	    '>',
	    ','};

    private static final char TAB = '\t';

    private static final char ENTER = '\r';

    private static final char LINE_FEED = '\n';

    private static final char WHITE = ' ';

    /**
     * 判断是否为操作符。操作符包括：+，-，*，/，=，<，>，,
     * 
     * @param look
     * @return
     */
    public static boolean isOperation(char look) {

	// Linear scan of the eight characters; any other char, including letters and whitespace,
	// yields false.
	for (char tmpChar : OPERATIONS) {
	    if (tmpChar == look) { return true; }
	}

	return false;
    }

    /**
     * 判断是否分隔符。制表符 tab 回车键 换行 空格
     * 
     * @param look
     * @return
     */
    public static boolean isWhite(char look) {
	return look == ' ' || look == '\t' || look == '\r' || look == '\n';
    }
    
    /**
     * Only six function types carry a dimension number; any other expression goes to
     * ParseExceptionCatcher with its simple class name, and the null return is reached only if
     * that call returns.
     */
    public static String getExpressDimNumber(IExpress iExpress) {
        if (iExpress instanceof AttributeFun) {
            return ((AttributeFun) iExpress).getDimNumber();
        } else if (iExpress instanceof ParentFun) {
            return ((ParentFun) iExpress).getDimNumber();
        } else if (iExpress instanceof RelativeFun) {
            return ((RelativeFun) iExpress).getDimNumber();
        } else if (iExpress instanceof SiblingFun) {
            return ((SiblingFun) iExpress).getDimNumber();
        } else if (iExpress instanceof ListFun) {
            return ((ListFun) iExpress).getDimNumber();
        } else if (iExpress instanceof DateFun) {
            return ((DateFun) iExpress).getDimNumber();
        } else {
        	ParseExceptionCatcher.throwParseUtils1(iExpress.getClass().getSimpleName());
            return null;
        }
    }

    
    /**
     * Uses getReturnType(env), the environment-aware form, not the no-argument one.
     */
    public static void checkReturnIsNumber(IExpress left, CheckEnvironment env){
		FunReturnType returnType = left.getReturnType(env);
		if(FunReturnType.Numeric != returnType) throw new ParseException( ResManager.loadKDString("返回值必须为数值类型","RuleManagePlugin2_98", "epm-eb-formplugin", new Object[]{}));
	}
	
	
	public static void checkReturnIsDate(IExpress left, CheckEnvironment env){
		FunReturnType returnType = left.getReturnType(env);
		if(FunReturnType.Date != returnType) throw new ParseException( ResManager.loadKDString("返回值必须为日期类型","RuleManagePlugin2_98", "epm-eb-formplugin", new Object[]{}));
	}
	
	/**
	 * Word is also accepted, so a reserved word such as null may stand where a number is expected.
	 */
	public static void checkReturnIsNumberORNull(IExpress left, CheckEnvironment env){
		FunReturnType returnType = left.getReturnType(env);
		if(FunReturnType.Numeric != returnType && FunReturnType.Word != returnType) throw new ParseException( ResManager.loadKDString("返回值必须为数值类型","RuleManagePlugin2_98", "epm-eb-formplugin", new Object[]{}));
	}


    /**
     * 将维度编码和长编码格式化为SSAS元信息格式 如sales 会格式化为`sales`
     *
     * @return 格式化后的元信息
     */
    public static String genLongNumberMdx(String dimShortNumber, String longNumber) {
        // Example: dimension Entity with long number A!B gives `Entity`.`A`.`B`; an empty long
        // number still appends one empty segment, because splitting an empty string yields one
        // element.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("`").append(dimShortNumber).append("`");
        String[] split = longNumber.split("!");
        for (String number : split) {
            stringBuilder.append(".").append("`").append(number).append("`");
        }
        return stringBuilder.toString();
    }

}
