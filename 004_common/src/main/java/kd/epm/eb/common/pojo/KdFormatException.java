/*
 * A constructor here never completes normally. Each one throws a different exception instead, so
 * "new KdFormatException(...)" acts as a throw helper, and an exception of this type is never
 * actually thrown.
 */
package kd.epm.eb.common.pojo;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.lang3.StringUtils;

public class KdFormatException extends RuntimeException {
    private static final long serialVersionUID = 1109271820899984619L;

    public KdFormatException(Throwable throwable) {
        // A non-blank message is rethrown as a KDBizException carrying that text. A null or blank
        // message instead wraps the whole throwable in an IllegalArgumentException.
        String messageString = throwable.getMessage();
        if (StringUtils.isNotBlank(messageString)) {
            throw new KDBizException(messageString);
        } else {
            throw new IllegalArgumentException(throwable);
        }
    }

    public KdFormatException(String templateString, Object... paramObjectArray) {
        // StrUtils.format fills the template with the given arguments before the result is thrown
        // as a KDBizException.
        throw new KDBizException(StrUtils.format(templateString, paramObjectArray));
    }

}
