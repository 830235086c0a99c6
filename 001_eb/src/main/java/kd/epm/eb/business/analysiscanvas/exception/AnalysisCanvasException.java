/*
 * Business exception for analysis canvas errors that carries either a plain message with an
 * optional integer code or a platform ErrorCode with arguments.
 */
package kd.epm.eb.business.analysiscanvas.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class AnalysisCanvasException extends KDBizException {

	private static final long serialVersionUID = 8987758185811893826L;

	/**
	 * Only the message-and-code constructor sets this; the other constructors leave it null.
	 */
	private Integer code;

	public AnalysisCanvasException(String message) {
		super(message);
	}

	public AnalysisCanvasException(String message, int code) {
		super(message);
		this.code = code;
	}

	public AnalysisCanvasException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
	}

	public AnalysisCanvasException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
	}

	public Integer getCode() {
		return code;
	}
}
