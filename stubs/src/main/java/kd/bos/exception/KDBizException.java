/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.exception;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class KDBizException extends RuntimeException {

    public KDBizException() {
    }

    public KDBizException(String value) {
        super(value);
    }

    public KDBizException(Object value) {
        super(value == null ? null : String.valueOf(value));
    }

    public KDBizException(ErrorCode errorCode, IOException e) {
        this(e, errorCode, (Object[]) null);
    }

    public KDBizException(ErrorCode errorCode, Object[] values) {
        this((Throwable) null, errorCode, values);
    }

    public KDBizException(ErrorCode errorCode) {
        this((Throwable) null, errorCode, (Object[]) null);
    }

    public KDBizException(Exception e, Object value) {
        this((Throwable) e, value);
    }

    /**
     * These five constructors ignore their arguments in this stub, so the message, cause and error
     * code all stay null. The platform's exception keeps the cause and error code it is given.
     */
    public KDBizException(ClassNotFoundException e, ErrorCode errorCode, Object[] values) {
    }

    public KDBizException(IllegalAccessException e, ErrorCode errorCode, Object[] values) {
    }

    public KDBizException(InstantiationException e, ErrorCode errorCode, Object[] values) {
    }

    public KDBizException(NoSuchMethodException e, ErrorCode errorCode, Object[] values) {
    }

    public KDBizException(InvocationTargetException e, ErrorCode errorCode, Object[] values) {
    }

    public KDBizException(Throwable ex, Object conversionFailed) {
        super(conversionFailed instanceof ErrorCode ? ((ErrorCode) conversionFailed).getMessage()
                : conversionFailed == null ? null : String.valueOf(conversionFailed), ex);
        this.errorCode = conversionFailed instanceof ErrorCode ? (ErrorCode) conversionFailed : null;
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object[] args) {
        super(errorCode == null ? null : errorCode.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public KDBizException(Throwable e, ErrorCode errorCode, String message) {
        super(message, e);
        this.errorCode = errorCode;
    }

    private ErrorCode errorCode;

    /** Its error code: a business error given only a message carries that message under no particular code. */
    public ErrorCode getErrorCode() {
        return errorCode == null ? new ErrorCode(null, getMessage()) : errorCode;
    }
}
