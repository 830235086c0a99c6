/*
 * Recognises function calls in rule text and parses them into OtherFun nodes. Two syntaxes are
 * handled: '@Name(...)', for names listed in RuleFunctionEnum, and member-style keys such as
 * 'MBR:[F`name`digits](...)' that match the regex constants. parse tries the '@' branch first,
 * which builds parameters only for Round and returns null for every other '@' name. Otherwise it
 * extracts the bracketed key, takes the name between its two backticks, and parses each
 * comma-separated argument with Parse2RPN.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import java.math.BigDecimal;
import java.util.ArrayList;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;

public class FunctionProxy {
    public static final String FUNCTION_EXPR_TAG1 = "^MBR:\\[F`[a-zA-Z]*`[0-9]*\\]\\(.*?\\)$";
    public static final String FUNCTION_EXPR_TAG2 = "^MBR:\\[F`[a-zA-Z]*`[0-9]*\\]$";
    public static final String FUNCTION_EXPR_TAG3 = "^F`[a-zA-Z]*`[0-9]*";

    public static boolean check(String funcStr) {
    	if (funcStr != null) {
    		for (RuleFunctionEnum function : RuleFunctionEnum.values()) {
        		// A prefix match is enough here; the text after '@Name(' is not checked.
        		if (funcStr.startsWith("@" + function.getName() + "(")) {
        			return true;
        		}
        	}
            return verify(funcStr);
        } else {
            return false;
        }
    }

    public static boolean verify(String functionStr) {
        if (StringUtils.isEmpty(functionStr)) {
            return false;
        }

        return functionStr.trim().matches(FUNCTION_EXPR_TAG1) || functionStr.trim().matches(FUNCTION_EXPR_TAG2);
    }

    public static OtherFun parse(String funcStr) {
        OtherFun funcExpr = new OtherFun(funcStr);

        if (funcStr.startsWith("@")) {
        	int startIndex = funcStr.indexOf('@');
        	int endIndex = funcStr.indexOf('(');
        	int lastIndex = funcStr.lastIndexOf(')');
        	// The name is the text between '@' and the first '('. Example: '@Round(a,2)' gives
        	// 'Round'.
        	String functionName = funcStr.substring(startIndex + 1, endIndex);
            funcExpr.setFunctionName(functionName);
            funcExpr.setFunctionKey(functionName);
            funcExpr.setParams(new ArrayList<>());
            if (functionName.equals("Round")) {
	        	// The last comma splits Round's arguments: the second argument is everything after
	        	// it up to the final ')', and a blank second argument becomes 0.
	        	int lastParamIndex = funcStr.lastIndexOf(',');
	        	String lastPerm = funcStr.substring(lastParamIndex + 1, lastIndex);
	        	if (lastPerm.trim().equals("")) {
	        		lastPerm = "0";
	        	}
            	Parse2RPN parse2RPN = new Parse2RPN(lastPerm);
                parse2RPN.parse();
                IExpress iExpre = parse2RPN.getExpr();
        		if (iExpre instanceof NumberExpr) {
        			BigDecimal val = (BigDecimal)((NumberExpr) iExpre).getNumber();
        			// scale() > 0 rejects a value such as 2.5, and the range check below accepts 0
        			// through 10 inclusive.
        			if (val.scale() > 0) {
            			throw new KDBizException(ResManager.loadKDString("Round函数第二个参数不可为小数", "FunctionProxy_0", "epm-eb-olap"));
            		}
            		if (val.compareTo(BigDecimal.ZERO) < 0 || val.compareTo(BigDecimal.TEN) > 0) {
            			throw new KDBizException(ResManager.loadKDString("Round函数第二个参数的只能大于等于0且小于等于10", "FunctionProxy_1", "epm-eb-olap"));
            		}
            		// The digits argument goes in at index 0 first, and the value argument is
            		// later inserted at index 0 too, so the final order is value, then digits.
            		funcExpr.getParams().add(0, iExpre);
	            	// The first argument is the text from after the first '(' up to the last
	            	// comma, so it may contain commas of its own.
	            	String firstPerm = funcStr.substring(endIndex + 1, lastParamIndex);
	            	if (StringUtils.isEmpty(firstPerm)) {
	            		throw new KDBizException(ResManager.loadKDString("Round函数第一个参数不能为空。", "FunctionProxy_4", "epm-eb-olap"));
	            	}
	            	Parse2RPN parse2RPN1 = new Parse2RPN(firstPerm);
	                parse2RPN1.parse();
	                IExpress iExpre1 = parse2RPN1.getExpr();
	            	if (FunReturnType.Numeric == iExpre1.getReturnType()) {
	            		funcExpr.getParams().add(0, iExpre1);
	            	} else {
	            		throw new KDBizException(ResManager.loadKDString("Round函数第一个参数类型不对", "FunctionProxy_2", "epm-eb-olap"));
	            	}
	            	return funcExpr;
        		} else {
        			throw new KDBizException(ResManager.loadKDString("Round函数第二个参数类型不对", "FunctionProxy_3", "epm-eb-olap"));
        		}
        	}
            
            return null;
        }

        String functionKey = null;
        if (!StringUtils.isEmpty(funcStr)) {
            // The key lies between the first '[' and the first ']'. Example:
            // 'MBR:[F`erate`1](x,y)' gives key 'F`erate`1' and name 'erate'.
            int index1 = funcStr.indexOf('[') + 1;
            int index2 = funcStr.indexOf(']');
            functionKey = funcStr.substring(index1, index2);
            funcExpr.setFunctionKey(functionKey);
            funcExpr.setFunctionName(getFucntionNameFromKey(functionKey));

            index1 = funcStr.indexOf('(') + 1;
            index2 = funcStr.lastIndexOf(')');
            // index1 > 1 needs a '(' after position 0; in the bare 'MBR:[...]' form there is none,
            // so no parameters are parsed.
            if (index1 > 1 && index2 > 0) {
                funcStr = funcStr.substring(index1, index2);//函数的成员及参数
                // The split ignores nesting, so an argument that contains its own comma is cut
                // into separate pieces.
                String[] params = funcStr.split(",");

                for (String param : params) {
                    Parse2RPN parse2RPN = new Parse2RPN(param);
                    parse2RPN.parse();
                    IExpress iExpre = parse2RPN.getExpr();
                    funcExpr.getParams().add(iExpre);
                }
            }
        }

        return funcExpr;
    }

    /**
     * Collects the characters between the first and second backtick. With no backtick the result
     * is empty, and with only one it runs to the end of the key.
     */
    private static String getFucntionNameFromKey(String functionKey) {
        StringBuilder sb = new StringBuilder();
        // F`erate`1
        boolean findFirstSign = false;
        for (char word : functionKey.toCharArray()) {
            if (!findFirstSign) {
                if (word == '`') {
                    findFirstSign = true;
                }
            } else {
                if (word == '`') {
                    break;
                } else {
                    sb.append(word);
                }
            }
        }

        return sb.toString();
    }
}
