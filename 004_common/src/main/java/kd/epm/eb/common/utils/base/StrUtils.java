/*
 * Offers string helpers: UUID and timestamp IDs, a "{}" template formatter with backslash escapes,
 * substring index search, full-width to half-width conversion, URL-safe Base64, concatenation,
 * joining and left padding. format and append both turn values into text through convertToString.
 * getIndexStringMap builds on indexOfIntegerList, and getTargetLengthString pads through
 * repeatAndJoin.
 */
package kd.epm.eb.common.utils.base;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 
 * <p>类描述：字符串工具类
 *
 */

public class StrUtils {
    
    /**
     * format reads these on every call: the first as the escape character, the second as the brace
     * it writes back for an escaped placeholder.
     */
    public static char BACKSLASH_CHAR = '\\';
    public static char DELIM_START_CHAR = '{';
    
    /**
     * 空json字符串 "{}"
     */
    public static final String EMPTY_JSON_STRING = "{}"; 

    /**
     * 空格
     */
    public static final String  SPACE = " ";
    

    /**
     * 
     * 空字符串
     */
    public static final String  EMPTY_STRING = "";
    
    
    /**
     * 生成唯一ID
     */
    public static String getSimpleUuidIdString() {
        // The 36-character UUID text minus its four hyphens leaves 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
    
    /**
     * 生成唯一ID = 日期_UUID
     */
    public static String getUuidIdWithDataString() {
        // Uses the same pattern as getDataString, so the result is a 19-character time part, an
        // underscore, then 32 hex characters.
        return DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS").format(LocalDateTime.now()) + "_" + StrUtils.getSimpleUuidIdString();
    }

    /**
     * 日期
     */
    public static String getDataString() {
        return DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS").format(LocalDateTime.now());
    }
    
    
    /**
    * 按模板格式化字符串。
    *
    * @param patternString 模板常量，例如：str{}example
    * @param argObjectArray 模板参数数值
    * @return 格式化后的字符串    
    */
   public static String format(String patternString, Object... argObjectArray) {
       // 空值处理。
       // 若没有参数或没有模板字符串，则返回模板字符串
       if (patternString == null || patternString.isEmpty() || argObjectArray == null || argObjectArray.length == 0) {
           // With no arguments the pattern comes back untouched, so backslash escapes in it are
           // not processed.
           return patternString;
       }

       final int patternStringLengthInt = patternString.length();

		// 关键符号“{}”。
		final String DELIM_STR = "{}";
		final int DELIM_STR_LENGTH_INT = DELIM_STR.length();

		// 预估字符串缓冲区大小来初始化，减少拼接时的扩容开销。
       // Extra length is just a quick guess
       int predictStringBufferSizeInt = patternStringLengthInt + 60;

       final StringBuilder stringBuilder = new StringBuilder(predictStringBufferSizeInt);

       // 处理过的字符位置(从头开始，为左闭)
       int handledPositionInt = 0;

       /*
        * 利用JDK函数过滤出关键符号“{}”，替换关键符号“{}”。
        */
       for (int argIndexInt = 0; argIndexInt < argObjectArray.length; argIndexInt++) {

           // 获取“{}”在模板字符串中的位置。
           int delimIndexInt = patternString.indexOf(DELIM_STR, handledPositionInt);

           // 模板中没有“{}”，不再替换。
           if (delimIndexInt == -1) {
               // 从未替换过，直接返回原字符串。
               if (handledPositionInt == 0) {
                   // Only reached when the pattern has no placeholder at all; once one has been
                   // replaced, surplus arguments end in the branch below, e.g. format("a{}", 1, 2)
                   // gives "a1".
                   return patternString;
               }

               // 已经指定的参数替换完毕，但模板字符串剩余的内容还有，加入到stringBuilder。
               // 从最后一次找到并替换的位置到结尾，都是字符串。
               stringBuilder.append(patternString, handledPositionInt, patternStringLengthInt);

               // 拼接完成后直接返回。
               return stringBuilder.toString();
           }

           // 存在转义字符。
           if (delimIndexInt > 0 && patternString.charAt(delimIndexInt - 1) == BACKSLASH_CHAR) {
               // Two backslashes before "{}" keep one backslash and still substitute: pattern
               // a\\{}b with argument x gives a\xb.
               if (delimIndexInt > 1 && patternString.charAt(delimIndexInt - 2) == BACKSLASH_CHAR) {
                   // 特殊情况：
                   // 转义字符也被转义。（反斜杠也被转义）

                   // 处理待替换内容，保留一个反斜杠。
                   stringBuilder.append(patternString, handledPositionInt, delimIndexInt - 1);
                   stringBuilder.append(convertToString(argObjectArray[argIndexInt]));

                   // 更新查找范围，跳过“{}”这2个字符。
                   handledPositionInt = delimIndexInt + DELIM_STR_LENGTH_INT;

               } else {
                   // 仅有一个转义符：“{}”按原样输出，当前参数留给下一个“{}”。
                   argIndexInt--;

                   // 去掉反斜杠，输出“{”。
                   stringBuilder.append(patternString, handledPositionInt, delimIndexInt - 1);
                   // One backslash before "{}" drops the backslash and writes a literal "{"; the
                   // "}" is copied with the next chunk and the same argument is retried, so a\{}b
                   // with x gives a{}b.
                   stringBuilder.append(DELIM_START_CHAR);

                   // 更新替换位置起点
                   handledPositionInt = delimIndexInt + 1;
               }

           } else {
               // 正常转换。
               // 处理待替换内容。
               stringBuilder.append(patternString, handledPositionInt, delimIndexInt);
               // Plain case: text up to the placeholder, then the argument text; e.g. "id={}" with
               // 7 gives "id=7".
               stringBuilder.append(convertToString(argObjectArray[argIndexInt]));

               // 更新查找范围
               handledPositionInt = delimIndexInt + DELIM_STR_LENGTH_INT;
           }
       }

       // 将剩余部分拷贝到stringBuilder
       stringBuilder.append(patternString, handledPositionInt, patternString.length());

       // If arguments run out first, the rest of the pattern is copied with its placeholders
       // intact: format("{}-{}", 1) gives "1-{}".
       return stringBuilder.toString();
   }
   
   
   /**
    * 将Object转换成String。
    * <p>
    * 特殊处理。
    * <ol>
    * <li>null被转换成“null”字符串。
    * <li>String直接返回。
    * <li>数据转换成字符串。
    * </ol>
    *
    * @param object #format() 传入的参数
    * @return 转换后的字符串
    */
   private static String convertToString(Object object) {
       String string;

       // Turns null into the four-letter text "null" instead of throwing, so format and append can
       // take null arguments.
       if (null == object) {
           string = "null";

       } else if (object instanceof String) {
           string = (String) object;

       } else {
           string = object.toString();
       }

       return string;

   }

    
    /**
    * <p>方法描述：获得 目标字符串中keyStringSet各个字符串出现的索引下标和字符串
    * 
    * @param  contentString 目标字符串, 这里不判空
    * @param  keyStringSet 待查字符串集合, 这里不判空;
    * @return  元素格式为: 子字符串每次出现的索引下标 -> 子字符串; 
    *      按索引下标排序;
    */
    public static Map<Integer, String> getIndexStringMap(final String contentString, final Set<String> keyStringSet) {

        // TreeMap keeps entries ordered by index; if two keys start at the same index, the one
        // iterated later in keyStringSet overwrites the earlier.
        final Map<Integer, String> indexMap = new TreeMap<>();

        for (final String keyString : keyStringSet) {

            // 查找目标, 可能有重复
            final List<Integer> indexOfIntegerList = indexOfIntegerList(contentString, keyString);

            if (CollectionUtils.isEmpty(indexOfIntegerList)) {
                continue;
            }

            for (final Integer indexOfInteger : indexOfIntegerList) {
                // E.g. "abcab" with keys "ab" and "c" gives {0=ab, 2=c, 3=ab}.
                indexMap.put(indexOfInteger, keyString); // 存入索引和字符串
            }
        }

        return indexMap;
    }
   
   
   /**
    * 获取子字符串出现的开始索引下标（包含）
    * @param contentString 目标字符串
    * @param keyString 子字符串
    * @return 子字符串每次出现的开始索引下标
    */
   public static List<Integer> indexOfIntegerList(final String contentString, final String keyString) {
       // 初始化数组
       final List<Integer> indexOfIntegerList = new ArrayList<>(10);

       int indexInt = 0;

       // 初始化出现子字符串的开始索引标识为0
       while (indexInt >= 0) {
           // Each search resumes after the previous match, so matches never overlap: "aaaa" with
           // "aa" gives [0, 2]; the loop ends when indexOf returns -1.
           indexInt = contentString.indexOf(keyString, indexInt);

           if (indexInt >= 0) {
               // 获取并存入目标索引
               indexOfIntegerList.add(indexInt);

               // 重新标识检索索引
               indexInt = indexInt + keyString.length();
           }
       }

       return indexOfIntegerList;
   }
   
   
   /**
   * <p> 方法描述:
   * 返回 全角空格替换成半角空格，其他全角字符转换成半角字符
   * @param str 待转换字符串
   * @return String 
   */
   public static String getDbcString(final String str) {
       if (str == null) {
           return null;
       }
       final char[] chars = str.toCharArray();
       for (int i = 0; i < chars.length; i++) {
           // 12288 is U+3000, the ideographic space, which becomes an ASCII space.
           if (chars[i] == 12288) {// 空格
               chars[i] = (char) 32;
               continue;
           }
           // Full-width forms 65281 to 65374 (U+FF01 to U+FF5E) map to ASCII 33 to 126 by
           // subtracting 65248, e.g. 65313 becomes 65 ('A'); every other character is kept.
           if (chars[i] > 65280 && chars[i] < 65375) {
               chars[i] = (char) (chars[i] - 65248);// 转半角
           }
       }
       return new String(chars);
   }
   
   
   /**
   * <p> 方法描述:(base64 URL编码)
   * 
   * @param unEncodeString 待编码字符串
   * @return String
   */
  public static String getBase64EncodeString(final String unEncodeString) {
      // Encodes UTF-8 bytes with the URL-safe alphabet ('-' and '_' instead of '+' and '/'),
      // keeping '=' padding; a null input throws NullPointerException.
      final byte[] bytes = unEncodeString.getBytes(StandardCharsets.UTF_8);

      return new String(Base64.getUrlEncoder().encode(bytes), StandardCharsets.UTF_8);
  }

  /**
   * <p> 方法描述:(base64 URL解码)
   * 
   * @param base64EncodeString 待解码字符串
   * @return String
   */
  public static String getBase64unEncodeString(final String base64EncodeString) {
      // Decoded bytes are read as UTF-8; input that is not valid URL-safe Base64 throws
      // IllegalArgumentException.
      return new String(Base64.getUrlDecoder().decode(base64EncodeString), StandardCharsets.UTF_8);
  }
  
  
  /**
  * <p> 方法描述:(字符串拼接)
  * 
  * @param objectArray 待拼接对象
  * @return String
  */
 @SuppressWarnings("squid:S4041")
 public static String append(final Object... objectArray) {
     // A null or empty array gives null, not an empty string; null elements become "null", so
     // append("a", null, 1) gives "anull1".
     if(ArrayUtils.isEmpty(objectArray)) {
         return null;
     }
     
     return Arrays.stream(objectArray)
             .map(item -> convertToString(item))
             .collect(Collectors.joining());
 }
 
 
 public static <T> String join(final String delimiterString, final Collection<T> collection) {
     // A null or empty collection gives null rather than an empty string.
     if( CollectionUtils.isEmpty(collection)) {
         return null;
     }
     
     return collection
             .stream()
             .map(item -> ObjUtils.getString(item))
             .collect(Collectors.joining(delimiterString));
 }

 
 public static String getTargetLengthString(final String string, final int targetLengthInt) {
     final int lengthInt = string.length();
     // Left-pads with spaces to the target length, e.g. ("ab", 5) gives three spaces then "ab"; a
     // null string throws NullPointerException.
     if (lengthInt == targetLengthInt) {
         return string;
     }
     if (lengthInt > targetLengthInt) {
         // A string longer than the target is never cut: AssertException gets a message with "{}"
         // placeholders plus the string and the target length as arguments.
         throw new AssertException("The length of '" + "{}" + "' is greater than " + "{}" + ".", string,
                 targetLengthInt);
     }

     return repeatAndJoin(SPACE, targetLengthInt - lengthInt) + string;
 }
 
 
 public static String repeatAndJoin(CharSequence str, int count,
         CharSequence delimiter) {
     // A count of zero or less gives the empty string.
     if (count <= 0) {
         return EMPTY_STRING;
     }

     StringBuilder sb = new StringBuilder(str.length() * count);

     // The first copy is written without a delimiter and the loop adds delimiter plus copy count-1
     // times: ("ab", 3, ",") gives "ab,ab,ab"; a null delimiter just repeats.
     sb.append(str);
     --count;
     final boolean isAppendDelimiter = delimiter != null;

     while (count-- > 0) {
         if (isAppendDelimiter) {
             sb.append(delimiter);
         }
         sb.append(str);
     }

     return sb.toString();
 }
 
 
public static String repeatAndJoin(CharSequence str, int count) {
     return repeatAndJoin(str, count, null);
 }
}
