/*
 * Gives subclasses one shared public static logger named after this class.
 */
package kd.epm.eb.business.expr.expr;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractProxy {
		
	public static final Log logger = LogFactory.getLog(AbstractProxy.class.getName());
	
}
