/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.LocaleString;

public class Operation {

    public String getKey() {
        return null;
    }

    public LocaleString getName() {
        return null;
    }
}
