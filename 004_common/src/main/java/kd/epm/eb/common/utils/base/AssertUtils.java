/*
 * Argument checks that throw KDBizException. isBlank rejects a blank string with either a
 * formatted caller message or a default one. maxLength rejects any non-blank value longer than the
 * limit, naming the field in a localized message.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class AssertUtils {
    /**
     * 值为空时抛出异常
     *
     * @param value           判断的值
     * @param patternString 异常消息模板
     * @param argObjects    模板参数
     */
    public static void isBlank(String value, String patternString, Object... argObjects) {
        // Only a non-blank value passes; null, empty and whitespace-only values fall through to
        // the throw below.
        if (StringUtils.isNotBlank(value)) {
            return;
        }
        if (StringUtils.isBlank(patternString)) {
            throw new KDBizException("The value should not be blank.");
        } else {
            throw new KDBizException(StrUtils.format(patternString, argObjects));
        }
    }


    /**
     * String 定义一个最大长度的断言
     *
     * @param errorStartString   errorMsg 语言常量
     * @param maxLengthInteger 检查字符串的最大长度
     * @param values         String
     */
    public static void maxLength(String errorStartString, Integer maxLengthInteger, String... values) {
        if (ArrayUtils.isEmpty(values)) {
            return;
        }
        for (String value : values) {
            // Blank entries are skipped, so the limit applies only to values with content, and a
            // null limit disables the check for every value.
            if (StringUtils.isBlank(value)) {
                continue;
            }
            if (maxLengthInteger != null && value.length() > maxLengthInteger) {
                throw new KDBizException(ResManager.loadResFormat("%1的长度不可超过%2", "AssertUtils_1", "epm-eb-formplugin",
                		errorStartString, maxLengthInteger));
            }
        }
    }
}
