/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.exception;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

public class KDException extends RuntimeException {

    public KDException() {
    }

    public KDException(SQLException e, Object sQL, Object[] values) {
    }

    public KDException(Exception ex, Object systemError) {
    }

    public KDException(Object fulltextException, String value) {
    }

    public KDException(IOException e, Object fulltextException) {
    }

    public KDException(ErrorCode errorCode, String value, Exception e) {
    }

    public KDException(Object systemError, String value, NoSuchAlgorithmException e) {
    }

    public KDException(Object systemError, Exception e) {
    }

    public KDException(Object systemError, Object[] values) {
    }

    public KDException(ErrorCode errorCode) {
    }

    public ErrorCode getErrorCode() {
        return null;
    }

    public KDException(IOException ex, Object systemError, Object[] values) {
    }

    public KDException(String message) {
    }

    public KDException(Exception exp, Object systemError, Object[] values) {
    }

    public KDException(CloneNotSupportedException exp, ErrorCode errorCode, Object[] values) {
    }
}
