/*
 * A KDBizException subtype that carries only an error message.
 */
package kd.epm.eb.ebBusiness.exception;

import kd.bos.exception.KDBizException;

public class CvtExchangeException extends KDBizException{

	private static final long serialVersionUID = 1L;

	public CvtExchangeException(String errorMessage) {
        super(errorMessage);
    }
}
