/*
 * Runtime exception for a failed character-type conversion; the message-only constructors inherit
 * InvalidDataException's bracket wrapping.
 */
package kd.epm.eb.ebBusiness.sql.exception;

/**
 * 字符类型转换错误异常
 * 
 *
 */
public class IllegalConversionException extends InvalidDataException {
	private static final long serialVersionUID = 1L;

	public IllegalConversionException() {
		this("Illegal Conversion");
	}
	
    public IllegalConversionException(String msg) {
        super(msg);
    }
    
    public IllegalConversionException(String msg, Throwable cause){
		super(msg,cause);
	}
}
