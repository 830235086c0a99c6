/*
 * Unchecked exception whose message is built from a template and arguments; with no arguments the
 * template is used as given, otherwise both go through StrUtils.format.
 */
package kd.epm.eb.common.utils.base;

public class AssertException extends RuntimeException {

	public AssertException(String templateString, Object... argObjects) {
        super(getMessageString(templateString, argObjects));
    }

    /**
     * 格式化消息内容
     * @param templateString 消息模板
     * @param argObjects 参数
     * @return 格式化后的文本
     */
    public static String getMessageString(String templateString, Object... argObjects) {
        if (argObjects == null || argObjects.length == 0) {
            return templateString;
        }
        return StrUtils.format(templateString, argObjects);
    }
}
