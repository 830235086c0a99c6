/*
 * Copies matching bean properties from orig onto dest with Commons BeanUtils, rethrowing any
 * failure as a KDBizException that carries only the original message.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.exception.KDBizException;

import org.apache.commons.beanutils.BeanUtils;

/**
 *  复制工具
 */
public class BeanCopyUtils {

    public static void copyProperties(Object dest, Object orig) {
        try {
            //浅复制
            BeanUtils.copyProperties(dest, orig);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

}
