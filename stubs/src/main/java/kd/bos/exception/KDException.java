/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.exception;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

public class KDException extends RuntimeException {

    private ErrorCode errorCode;

    public KDException() {
    }

    public KDException(SQLException e, Object sQL, Object[] values) {
        this(e, sQL);
    }

    public KDException(Exception ex, Object systemError) {
        super(message(systemError), ex);
        this.errorCode = systemError instanceof ErrorCode ? (ErrorCode) systemError : null;
    }

    public KDException(Object fulltextException, String value) {
        super(value);
        this.errorCode = fulltextException instanceof ErrorCode ? (ErrorCode) fulltextException : null;
    }

    public KDException(IOException e, Object fulltextException) {
        this((Exception) e, fulltextException);
    }

    public KDException(ErrorCode errorCode, String value, Exception e) {
        super(value, e);
        this.errorCode = errorCode;
    }

    public KDException(Object systemError, String value, NoSuchAlgorithmException e) {
        this((Exception) e, systemError);
    }

    public KDException(Object systemError, Exception e) {
        this(e, systemError);
    }

    public KDException(Object systemError, Object[] values) {
        this((Exception) null, systemError);
    }

    public KDException(ErrorCode errorCode) {
        this((Exception) null, errorCode);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public KDException(IOException ex, Object systemError, Object[] values) {
        this((Exception) ex, systemError);
    }

    public KDException(String message) {
        super(message);
    }

    public KDException(Exception exp, Object systemError, Object[] values) {
        this(exp, systemError);
    }

    public KDException(CloneNotSupportedException exp, ErrorCode errorCode, Object[] values) {
        this((Exception) exp, errorCode);
    }

    private static String message(Object errorCode) {
        return errorCode instanceof ErrorCode ? ((ErrorCode) errorCode).getMessage() : errorCode == null ? null : String.valueOf(errorCode);
    }
}
