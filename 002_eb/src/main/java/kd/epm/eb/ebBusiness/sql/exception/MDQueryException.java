/*
 * Unchecked query exception whose constructors pass message and cause to RuntimeException
 * unchanged.
 */
package kd.epm.eb.ebBusiness.sql.exception;

public class MDQueryException extends RuntimeException {
    
	private static final long serialVersionUID = 1L;

	public MDQueryException() {
		super();
	}

    public MDQueryException(String msg) {
        super(msg);
    }
    
    public MDQueryException(String msg, Throwable cause){
		super(msg,cause);
	}

}
