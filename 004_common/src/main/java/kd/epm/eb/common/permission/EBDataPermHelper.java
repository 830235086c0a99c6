/*
 * Declares only a protected static logger obtained for this class.
 */
package kd.epm.eb.common.permission;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EBDataPermHelper {


    protected static Log log = LogFactory.getLog(EBDataPermHelper.class);


}
