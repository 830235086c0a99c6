/*
 * Unchecked exception for invalid data.
 */
package kd.epm.eb.ebBusiness.sql.exception;

/**
 * 无效数据异常
 * 
 *
 */
public class InvalidDataException extends RuntimeException {
    
	private static final long serialVersionUID = 1L;

	public InvalidDataException() {
		this("Invalid data");
	}

    /**
     * The message is wrapped in brackets, so "x" reads "[x]"; the constructor with a cause keeps
     * the message as given.
     */
    public InvalidDataException(String msg) {
        super("[" + msg +"]");
    }
    
    public InvalidDataException(String msg, Throwable cause){
		super(msg,cause);
	}

}
