/*
 * Checks whether a factor name in an expression ends at a given index, judged by the character
 * that follows it.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

public class ExpressionServiceHelper {

	/**
	 * 下一个字符不是大写字母（或已到末尾）时，因子完整
	 */
	public static boolean checkFactorComplete(int index, String expression) {
		if(index == expression.length() - 1) {
			return true;
		} else {
			return (expression.charAt(index + 1) < 65 || expression.charAt(index + 1) > 90);
		}
	}
}
