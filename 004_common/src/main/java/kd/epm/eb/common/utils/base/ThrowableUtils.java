/*
 * Returns a throwable's message, or its toString when the message is null, empty or only
 * whitespace; a null throwable throws NullPointerException.
 */
package kd.epm.eb.common.utils.base;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * <p>类描述：异常 工具类 
 *
 */

public class ThrowableUtils {

    /**
    * <p> 方法描述:(获得Throwable 的 messageString)
    * 
    * @param throwable 异常
    */
    public static String getMessageString(final Throwable throwable) {
        final String messageString = throwable.getMessage();
        if ( StringUtils.isNotBlank(messageString)) {
            return messageString;
        }

        return throwable.toString();
    }
    
}
