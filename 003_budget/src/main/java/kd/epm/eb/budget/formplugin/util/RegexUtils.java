/*
 * Parses bracketed input strings into parts and collects every regex match in a string.
 */
package kd.epm.eb.budget.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RegexUtils {

    public static final String INPUT_REGEX = "^\\[[\\s\\S]+\\]$";
    public static final String SPLIT_FLAG = "!";
    public static final String SPLIT_FLAG_END = ";";

    public static boolean isMatches(String input) {
        return Pattern.matches(INPUT_REGEX, input);
    }

    private static final String[] _EMPTY_STR_ARRAY = new String[0];

    /**
     * 解析输入字符串, 获取一组字符串, 一般用于将输入字符串进行 split(";")
     */
    public static String[] resolveInput(String input) {
        // Input must be non-empty, contain '!' and be wrapped in brackets. For example,
        // "[a!b;c!d]" gives {"a!b","c!d"}, and anything else gives the shared empty array.
        if(StringUtils.isNotEmpty(input) && input.indexOf('!') > -1 && isMatches(input)) {
            return input.substring(1, input.length() - 1).split(";");
        }
        return _EMPTY_STR_ARRAY;
    }
    /**
     * 根据正则表达式查找字符串中所有匹配的内容.
     * @param source 要匹配的字符串
     * @param pattern 正则表达式
     * @return 返回匹配到的结果
     */
    public static List<String> regexMatch(final String source, final String pattern) {
        List<String> result = new ArrayList<>();
        Matcher matcher = Pattern.compile(pattern).matcher(source);
        while (matcher.find()) {
            // Each match is trimmed before it is stored, and the pattern is compiled again on
            // every call.
            result.add(matcher.group().trim());
        }
        return result;
    }
}
