/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicPropertyCollection extends DataEntityPropertyCollection {

    private static final long serialVersionUID = 1L;
}
