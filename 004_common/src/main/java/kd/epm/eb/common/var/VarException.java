/*
 * A business exception of this package built from a message text alone.
 */
package kd.epm.eb.common.var;

import kd.bos.exception.KDBizException;

public class VarException extends KDBizException {
    private static final long serialVersionUID = -51730815441832303L;

    public VarException(String message){
        super(message);
    }
}
