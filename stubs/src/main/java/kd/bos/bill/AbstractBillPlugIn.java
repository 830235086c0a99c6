/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

}
